package com.jaltalor.event.handler;

import com.jaltalor.event.ExitEvent;
import com.jaltalor.event.Handle;

/**
 * Receives the answer to the exit dialog: ExitEvent 0 goes to onExit, 1 to onCancel.
 */
public abstract class ExitHandler extends EventHandler {

    @Handle(ExitEvent.class)
    private void routeExitEvent(ExitEvent event) {
        switch (event.getResult()) {
            case 0:
                onExit();
                break;
            case 1:
                onCancel();
                break;
        }
    }

    protected abstract void onExit();

    protected abstract void onCancel();
}
