/*
 * Routes share requests to the engine's platform objects and reports outcomes as ShareEvents
 * through the event dispatcher. requestShare swaps the previously registered ShareHandler for the
 * new one, marks the activity as active, then passes the request to the named platform when the
 * platform manager says it is enabled, or dispatches the disabled event otherwise. The protected
 * notify methods dispatch result codes 0 for success with a share id, 1 for failure, 2 for a
 * disabled platform and 3 for an unsupported one.
 */
package com.jaltalor.engine.manager.impl;

import android.app.Activity;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.ShareEvent;
import com.jaltalor.event.handler.ShareHandler;
import com.jaltalor.manager.ShareManager;

import java.util.List;

public class ShareManagerImpl implements ShareManager {

    /**
     * Handler registered by the previous requestShare call, kept so the next call can unregister
     * it.
     */
    protected ShareHandler lastHandler;

    @Override
    public boolean isPlatformEnabled(String platformName) {
        return EngineController.getInstance().getPlatformManager().isPlatformEnabled(platformName);
    }

    protected void notifyPlatformDisabled() {
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(2, null));
    }

    protected void notifyPlatformNotSupport() {
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(3, null));
    }

    protected void notifyShareFailed() {
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(1, null));
    }

    protected void notifyShareSuccess(String shareId) {
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(0, shareId));
    }

    @Override
    public void requestShare(Activity activity, String platformName, ShareRequest shareRequest, ShareHandler shareHandler) {
        // A null shareHandler still unregisters the old handler but leaves it in lastHandler, so a
        // later call unregisters it again.
        if (lastHandler != null) {
            EngineController.getInstance().getEventDispatcher().unregisterEventHandler(lastHandler);
        }
        if (shareHandler != null) {
            EngineController.getInstance().getEventDispatcher().registerEventHandler(shareHandler);
            lastHandler = shareHandler;
        }
        EngineController.getInstance().getLoginActivityManager().setActiveActivity(activity);
        // The enabled check comes first so a disabled platform is never asked to share; the result
        // then reaches the registered handler as a ShareEvent with code 2 and no share id.
        if (EngineController.getInstance().getPlatformManager().isPlatformEnabled(platformName)) {
            EngineController.getInstance().getPlatformManager().getPlatform(platformName).requestShare(shareRequest);
        } else {
            notifyPlatformDisabled();
        }
    }

    @Override
    public List<String> getEnabledPlatformNames() {
        return EngineController.getInstance().getPlatformManager().getEnabledPlatformNames();
    }
}
