package com.jaltalor.event;

/**
 * Base type of everything passed to EventDispatcher.dispatchEvent.
 */
public abstract class Event {
}
