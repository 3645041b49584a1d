// Stand-in for the Facebook SDK's GameRequestDialog (com.facebook.share.widget): a game request screen answering at once
// through the activity's result (request code 0xface + 3); cancelled unless a test says otherwise.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

    private static final String TAG = "GameRequestDialog";
    static final int REQUEST_CODE = 0xface + 3;
    private static final String EXTRA_RECIPIENTS = "com.facebook.stub.REQUEST_RECIPIENTS";

    /**
     * Test seam, set only by test code: the game request screen's answer, successAnswer(recipients)
     * or CallbackManager.Answer.error(message). While null (the default) the request is cancelled.
     * It stays as set until set back.
     */
    public static CallbackManager.Answer testAnswer = null;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /** A request answered as sent to these recipients (user ids). */
    public static CallbackManager.Answer successAnswer(List<String> recipients) {
        return new CallbackManager.Answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RECIPIENTS, new ArrayList<>(recipients)));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler<Result>(callback) {
            @Override
            protected Result readResult(Intent data) {
                return new Result(data.getStringArrayListExtra(EXTRA_RECIPIENTS));
            }
        });
    }

    public void show(GameRequestContent content) {
        Log.d(TAG, "request " + content);
        CallbackManager.returnResult(activity, REQUEST_CODE, testAnswer);
    }

    /** The outcome of a game request: the user ids it went to. */
    public static final class Result {

        private final List<String> requestRecipients;

        private Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
