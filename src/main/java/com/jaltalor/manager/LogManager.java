package com.jaltalor.manager;

/**
 * Type of the engine's log manager. Declares no methods.
 */
public interface LogManager {
}
