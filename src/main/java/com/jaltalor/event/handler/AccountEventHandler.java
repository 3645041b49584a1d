/*
 * Turns each AccountEvent that the dispatcher delivers into one of three abstract callbacks,
 * chosen by the event's type, so a subclass only implements the callbacks and never sees the
 * routing.
 */
package com.jaltalor.event.handler;

import com.jaltalor.event.AccountEvent;
import com.jaltalor.event.Handle;

/**
 * Receives account notices: AccountEvent 0 goes to onAccountLogin, 1 to onAccountLogout,
 * 2 to onAccountChange.
 */
public abstract class AccountEventHandler extends EventHandler {

    @Handle(AccountEvent.class)
    private void routeAccountEvent(AccountEvent event) {
        // A type other than 0, 1 or 2 matches no case and is dropped without any callback.
        switch (event.getType()) {
            case 0:
                onAccountLogin();
                break;
            case 1:
                onAccountLogout();
                break;
            case 2:
                onAccountChange();
                break;
        }
    }

    protected abstract void onAccountLogin();

    protected abstract void onAccountLogout();

    protected abstract void onAccountChange();
}
