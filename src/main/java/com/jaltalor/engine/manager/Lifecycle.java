package com.jaltalor.engine.manager;

import com.jaltalor.engine.EngineContext;

/**
 * Lifecycle methods shared by manager instances.
 */
public interface Lifecycle {
    /**
     * Receives the engine context before the manager is used.
     */
    public void init(EngineContext engineContext);
    public void release();
}
