package com.jaltalor.engine.manager.impl;

import com.jaltalor.engine.PlatformConfig;
import com.jaltalor.engine.manager.EventDispatcher;
import com.jaltalor.event.Event;
import com.jaltalor.event.Handle;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.utils.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each event synchronously, on the dispatching thread, to every registered handler in
 * registration order. A handler receives an event through each of its methods annotated
 * {@code @Handle(X.class)} where the event is an X or a subclass of X; private methods count, and
 * the whole class chain of the handler is searched. Handlers may register or unregister handlers
 * while an event is being delivered; that takes effect from the next event.
 */
public class EventDispatcherImpl implements EventDispatcher {

	private static final String TAG = "EventDispatcherImpl";

	private final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

	@Override
	public void init(PlatformConfig config) {
	}

	@Override
	public void release() {
		handlers.clear();
	}

	/**
	 * Registering the same handler twice keeps one registration.
	 */
	@Override
	public void registerEventHandler(EventHandler handler) {
		if (handler != null) {
			handlers.addIfAbsent(handler);
		}
	}

	@Override
	public void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * An exception thrown by one handler method is logged and does not stop delivery to the others.
	 */
	@Override
	public <T extends Event> void dispatchEvent(T event) {
		Debug.d(TAG, "dispatchEvent " + event.getClass().getSimpleName());
		for (EventHandler handler : handlers) {
			deliver(handler, event);
		}
	}

	private void deliver(EventHandler handler, Event event) {
		for (Class<?> cls = handler.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
			for (Method method : cls.getDeclaredMethods()) {
				Handle handle = method.getAnnotation(Handle.class);
				if (handle == null || !handle.value().isAssignableFrom(event.getClass())) {
					continue;
				}
				try {
					method.setAccessible(true);
					method.invoke(handler, event);
				} catch (InvocationTargetException e) {
					Debug.w(TAG, "handler " + cls.getName() + "." + method.getName() + " threw");
					Debug.w(e.getCause());
				} catch (Exception e) {
					Debug.w(TAG, "cannot call " + cls.getName() + "." + method.getName());
					Debug.w(e);
				}
			}
		}
	}
}
