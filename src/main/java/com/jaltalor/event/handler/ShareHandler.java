package com.jaltalor.event.handler;

import com.jaltalor.event.Handle;
import com.jaltalor.event.ShareEvent;

/**
 * Receives the outcome of a share: ShareEvent 0 goes to onShareSuccess with the share data,
 * 1 to onShareFailed, 2 to onPlatformDisabled, 3 to onPlatformNotSupport, 4 to onUserCancel.
 */
public abstract class ShareHandler extends EventHandler {

    @Handle(ShareEvent.class)
    private void routeShareEvent(ShareEvent event) {
        switch (event.getResult()) {
            case 0:
                onShareSuccess(event.getData());
                break;
            case 1:
                onShareFailed();
                break;
            case 2:
                onPlatformDisabled();
                break;
            case 3:
                onPlatformNotSupport();
                break;
            case 4:
                onUserCancel();
                break;
        }
    }

    protected abstract void onShareSuccess(String data);

    protected abstract void onShareFailed();

    protected abstract void onPlatformDisabled();

    protected abstract void onPlatformNotSupport();

    protected abstract void onUserCancel();
}
