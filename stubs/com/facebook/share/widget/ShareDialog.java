// Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget): a share screen answering at once
// through the activity's result (request code 0xface + 1); cancelled unless a test says otherwise.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    private static final String TAG = "ShareDialog";
    static final int REQUEST_CODE = 0xface + 1;
    private static final String EXTRA_POST_ID = "com.facebook.stub.POST_ID";

    /**
     * Test seam, set only by test code: the share screen's answer, successAnswer(postId) or
     * CallbackManager.Answer.error(message). While null (the default) the share is cancelled. It
     * stays as set until set back.
     */
    public static CallbackManager.Answer testAnswer = null;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** A share answered with the id of the post it made (may be null). */
    public static CallbackManager.Answer successAnswer(String postId) {
        return new CallbackManager.Answer(Activity.RESULT_OK, new Intent().putExtra(EXTRA_POST_ID, postId));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler<Sharer.Result>(callback) {
            @Override
            protected Sharer.Result readResult(Intent data) {
                return new Sharer.Result(data.getStringExtra(EXTRA_POST_ID));
            }
        });
    }

    public void show(ShareLinkContent content) {
        open(content.toString());
    }

    public void show(SharePhotoContent content) {
        open(content.toString());
    }

    private void open(String content) {
        Log.d(TAG, "share " + content);
        CallbackManager.returnResult(activity, REQUEST_CODE, testAnswer);
    }
}
