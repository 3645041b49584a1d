package com.jaltalor.engine.pingback;

/**
 * Listener kept by a PingbackRegistry. Declares no callbacks.
 */
public interface PingbackListener {
}
