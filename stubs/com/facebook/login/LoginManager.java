// Stand-in for the Facebook SDK's LoginManager (com.facebook.login): a login screen that answers
// at once, through the activity's result (request code 0xface); cancelled unless a test says else.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager";
    static final int REQUEST_CODE = 0xface;
    private static final String EXTRA_USER_ID = "com.facebook.stub.USER_ID";
    private static final String EXTRA_TOKEN = "com.facebook.stub.ACCESS_TOKEN";
    private static final LoginManager instance = new LoginManager();

    /**
     * Test seam, set only by test code: the login screen's answer, successAnswer(userId, token) or
     * CallbackManager.Answer.error(message). While null (the default) the login is cancelled. It
     * stays as set until set back.
     */
    public static CallbackManager.Answer testAnswer = null;

    public static LoginManager getInstance() {
        return instance;
    }

    /** A login answered with this Facebook user id and access token. */
    public static CallbackManager.Answer successAnswer(String userId, String token) {
        return new CallbackManager.Answer(Activity.RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_TOKEN, token));
    }

    /** Login results reaching callbackManager go to callback; a success first sets the current AccessToken. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler<LoginResult>(callback) {
            @Override
            protected LoginResult readResult(Intent data) {
                AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID)));
                return new LoginResult();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d(TAG, "login asks " + permissions);
        CallbackManager.returnResult(activity, REQUEST_CODE, testAnswer);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
