package com.jaltalor.event.handler;

import com.jaltalor.entity.User;
import com.jaltalor.event.Handle;
import com.jaltalor.event.UserLoginEvent;

/**
 * Receives the outcome of a login: UserLoginEvent 0 goes to onLoginSuccess with the user,
 * 1 to onUserCancel, 2 to onLoginFailed.
 */
public abstract class UserLoginHandler extends EventHandler {

    @Handle(UserLoginEvent.class)
    private void routeLoginEvent(UserLoginEvent event) {
        switch (event.getResult()) {
            case 0:
                onLoginSuccess(event.getUser());
                break;
            case 1:
                onUserCancel();
                break;
            case 2:
                onLoginFailed();
                break;
        }
    }

    protected abstract void onLoginSuccess(User user);

    protected abstract void onUserCancel();

    protected abstract void onLoginFailed();

    /**
     * A third-party login failed with the given message. No UserLoginEvent code leads here.
     */
    protected abstract void onTPLoginFailed(String errorMsg);
}
