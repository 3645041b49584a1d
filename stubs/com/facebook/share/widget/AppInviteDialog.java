// Stand-in for the Facebook SDK's AppInviteDialog (com.facebook.share.widget): an invite screen answering at once
// through the activity's result (request code 0xface + 2); cancelled unless a test says otherwise.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    private static final String TAG = "AppInviteDialog";
    static final int REQUEST_CODE = 0xface + 2;

    /**
     * Test seam, set only by test code: the invite screen's answer, a RESULT_OK Answer whose extras
     * are the data it gives back, or CallbackManager.Answer.error(message). While null (the
     * default) the invite is cancelled. It stays as set until set back.
     */
    public static CallbackManager.Answer testAnswer = null;

    private final Activity activity;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler<Result>(callback) {
            @Override
            protected Result readResult(Intent data) {
                return new Result(data.getExtras());
            }
        });
    }

    public void show(AppInviteContent content) {
        Log.d(TAG, "invite " + content);
        CallbackManager.returnResult(activity, REQUEST_CODE, testAnswer);
    }

    /** The outcome of an invite: the data the invite screen gave back. */
    public static final class Result {

        private final Bundle data;

        private Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }
}
