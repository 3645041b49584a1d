package com.jaltalor.engine.manager;

import com.jaltalor.engine.PlatformConfig;

/**
 * Lifecycle methods shared by manager instances.
 */
public interface Lifecycle {
    /**
     * Receives the platform config before the manager is used.
     */
    public void init(PlatformConfig config);
    public void release();
}
