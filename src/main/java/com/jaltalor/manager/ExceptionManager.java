package com.jaltalor.manager;

/**
 * Type of the engine's exception manager. Declares no methods.
 */
public interface ExceptionManager {
}
