package com.jaltalor.event.handler;

/**
 * Base type of everything registered on the EventDispatcher. It declares nothing: a subclass
 * receives events through its methods annotated with @Handle (private ones included; the
 * dispatcher also looks in the superclasses).
 */
public abstract class EventHandler {
}
