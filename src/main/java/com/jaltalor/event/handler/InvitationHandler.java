package com.jaltalor.event.handler;

import com.jaltalor.event.Handle;
import com.jaltalor.event.InvitationEvent;

import java.util.List;

/**
 * Receives the outcome of an invitation: InvitationEvent 0 goes to onInvitationSuccess with the
 * recipient ids, 1 to onInvitationFailed, 2 to onInvitationCancel.
 */
public abstract class InvitationHandler extends EventHandler {

    @Handle(InvitationEvent.class)
    private void routeInvitationEvent(InvitationEvent event) {
        switch (event.getResult()) {
            case 0:
                onInvitationSuccess(event.getIds());
                break;
            case 1:
                onInvitationFailed();
                break;
            case 2:
                onInvitationCancel();
                break;
        }
    }

    protected abstract void onInvitationSuccess(List<String> ids);

    protected abstract void onInvitationFailed();

    protected abstract void onInvitationCancel();
}
