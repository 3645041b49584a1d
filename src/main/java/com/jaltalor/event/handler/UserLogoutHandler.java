package com.jaltalor.event.handler;

import com.jaltalor.entity.User;
import com.jaltalor.event.Handle;
import com.jaltalor.event.UserLogoutEvent;

/**
 * Receives the outcome of a logout: UserLogoutEvent 0 goes to onLogoutSuccess with the user that
 * was logged out, 1 to onUserNotLogin.
 */
public abstract class UserLogoutHandler extends EventHandler {

    @Handle(UserLogoutEvent.class)
    private void routeLogoutEvent(UserLogoutEvent event) {
        switch (event.getResult()) {
            case 0:
                onLogoutSuccess(event.getUser());
                break;
            case 1:
                onUserNotLogin();
                break;
        }
    }

    protected abstract void onLogoutSuccess(User user);

    protected abstract void onUserNotLogin();
}
