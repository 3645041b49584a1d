/*
 * Shows a Facebook game request dialog to invite friends and reports the outcome as an
 * InvitationEvent through the engine's event dispatcher. requestInvitation swaps the previously
 * registered handler for the new one, records the activity as active, creates the CallbackManager
 * through init on the first call, then builds and shows the dialog. Each dialog callback is bound
 * to that CallbackManager, and init's handler forwards every ActivityResultEvent into it, so
 * dialog results reach the callback only after init has run.
 */
package com.jaltalor.engine.manager.impl;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.Handle;
import com.jaltalor.event.InvitationEvent;
import com.jaltalor.event.exevent.ActivityResultEvent;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.event.handler.InvitationHandler;
import com.jaltalor.manager.InvitationManager;
import com.jaltalor.utils.Debug;

import java.util.List;

public class FacebookInvitationManagerImpl implements InvitationManager {

    private static String TAG = "TP-FacebookInvitationManagerImpl";
    private CallbackManager callbackManager;
    /**
     * Holds the handler registered by the previous requestInvitation call so the next call can
     * unregister it before registering its own.
     */
    protected InvitationHandler lastHandler;

    @Override
    public void requestInvitation(Activity activity, String title, String message, InvitationHandler invitationHandler) {
        // A null invitationHandler still unregisters the previous one but leaves lastHandler
        // pointing at it, so the next call unregisters that same handler again.
        if (lastHandler != null) {
            EngineController.getInstance().getEventDispatcher().unregisterEventHandler(lastHandler);
        }
        if (invitationHandler != null) {
            EngineController.getInstance().getEventDispatcher().registerEventHandler(invitationHandler);
            lastHandler = invitationHandler;
        }
        EngineController.getInstance().getLoginActivityManager().setActiveActivity(activity);
        // The null check makes init run only for the first request; later requests reuse the same
        // CallbackManager and forwarding handler.
        if (callbackManager == null) init();
        inviteFriends(activity, title, message);
    }

    private void inviteFriends(Activity activity, String title, String message) {

        // A new dialog and callback are created on each call, and each registers on the shared
        // callbackManager.
        GameRequestDialog requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(callbackManager, new FacebookCallback() {

            /**
             * Dispatches a successful invitation event with the ids of the invited recipients.
             */
            public void handleResult(GameRequestDialog.Result result) {

                List<String> ids = result.getRequestRecipients();
                // Success dispatches result code 0 with the recipient id list; onCancel dispatches
                // 2 and onError 1, both without ids.
                EngineController.getInstance().getEventDispatcher().dispatchEvent(new InvitationEvent(0, ids));

            }
            @Override
            public void onSuccess(Object result) {

                // The callback is a raw FacebookCallback, so onSuccess receives Object and the
                // cast relies on the dialog delivering a GameRequestDialog.Result.
                handleResult((GameRequestDialog.Result) result);

            }
            @Override
            public void onCancel() {

                EngineController.getInstance().getEventDispatcher().dispatchEvent(new InvitationEvent(2, null));

            }
            @Override
            public void onError(FacebookException error) {

                EngineController.getInstance().getEventDispatcher().dispatchEvent(new InvitationEvent(1, null));

            }
        });

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setTitle(title)
                .build();

        requestDialog.show(content);
    }

    public void init(){
        Debug.i(TAG, "init");
        // Each call replaces the field and registers one more forwarding handler, so each result
        // would reach the callback once per call: requestInvitation calls it only once.
        callbackManager = CallbackManager.Factory.create();
        EngineController.getInstance().getEventDispatcher().registerEventHandler(new EventHandler() {
            @Handle(ActivityResultEvent.class)
            private void onActivityResult(ActivityResultEvent event) {
                Debug.i(TAG, "onActivityResult " + event.getRequestCode());
                // Passes request code, result code and intent to the Facebook SDK, which routes
                // the dialog's result to the callback registered in inviteFriends.
                callbackManager.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
            }
        });
    }
}
