/*
 * Registers and removes event handlers and sends typed events to them; init and release come from
 * Lifecycle.
 */
package com.jaltalor.engine.manager;

import com.jaltalor.event.Event;
import com.jaltalor.event.handler.EventHandler;

public interface EventDispatcher extends Lifecycle {
    public void unregisterEventHandler(EventHandler handler);

    public <T extends Event> void dispatchEvent(T event);

    public void registerEventHandler(EventHandler handler);
}
