package com.jaltalor.manager;

import android.app.Activity;

import com.jaltalor.event.handler.InvitationHandler;

/**
 * Invites friends; the outcome reaches the handler as an InvitationEvent.
 */
public interface InvitationManager {

    public void requestInvitation(Activity activity, String title, String message, InvitationHandler invitationHandler);
}
