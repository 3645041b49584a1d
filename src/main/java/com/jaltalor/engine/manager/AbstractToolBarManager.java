/*
 * Base for toolbar managers that links account events to the engine's event dispatcher. Subclasses
 * hook in through doRegisterAccountEvent and call notifyAccountChange to broadcast to registered
 * handlers.
 */
package com.jaltalor.engine.manager;

import android.app.Activity;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.AccountEvent;
import com.jaltalor.event.handler.AccountEventHandler;
import com.jaltalor.manager.ToolBarManager;
import com.jaltalor.utils.Debug;

import java.lang.ref.SoftReference;

public abstract class AbstractToolBarManager implements ToolBarManager {
    protected SoftReference<Activity> activityRef;

    protected Activity getActivityContext() {
        // Falls back to the engine's context when no activity was stored or it was reclaimed. That
        // context must be an Activity for the cast to succeed.
        return (Activity) (activityRef == null || activityRef.get() == null ? EngineController.getInstance().getContext() : activityRef.get());
    }

    @Override
    public void registerAccountEvent(Activity activity, AccountEventHandler handler) {
        if (handler != null) {
            EngineController.getInstance().getEventDispatcher().registerEventHandler(handler);
        }
        // Runs whether or not a handler was given.
        doRegisterAccountEvent();
    }

    protected void doRegisterAccountEvent() {
    }

    public void notifyAccountChange() {
        Debug.i("AbstractToolBarManager", "notify Account Change");
        EngineController.getInstance().getEventDispatcher().<AccountEvent>dispatchEvent(new AccountEvent(2));
    }

}
