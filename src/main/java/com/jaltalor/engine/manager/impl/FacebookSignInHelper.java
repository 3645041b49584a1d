/*
 * Connects the Facebook SDK login flow to the engine's event system and backend. init creates the
 * CallbackManager and registers handlers for two events: activity results carrying the Facebook
 * request code are passed to that manager, and user logout signs out of Facebook. init must run
 * before bindLoginButton or registerLoginCallback, because both register this object with the
 * callbackManager that init creates. The SDK then calls onSuccess, onCancel or onError here.
 * Success goes to handleLoginResult, which either binds Facebook to the active guest account or
 * logs in through the backend, and failures are dispatched as UserLoginEvent codes.
 */
package com.jaltalor.engine.manager.impl;

import android.content.Context;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.jaltalor.event.Handle;
import com.jaltalor.event.UserLoginEvent;
import com.jaltalor.event.UserLogoutEvent;
import com.jaltalor.event.exevent.ActivityResultEvent;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.network.BindFacebookRequest;
import com.jaltalor.network.FacebookLoginRequest;
import com.jaltalor.service.FloatButtonPopup;
import com.jaltalor.utils.Debug;

import java.util.HashMap;
import java.util.Map;

public class FacebookSignInHelper implements FacebookCallback {

    /**
     * Tag prefix for every Debug log line written by this class.
     */
    private static String logTag = "TP-FacebookSignInHelper";
    /**
     * Created by init and used both when callbacks are registered and when activity results are
     * forwarded, so results reach the manager the callbacks were registered with.
     */
    private CallbackManager callbackManager;

    public void init() {
        Debug.i(logTag, "init");
        callbackManager = CallbackManager.Factory.create();
        EngineController.getInstance().getEventDispatcher().registerEventHandler(new EventHandler() {
            @Handle(ActivityResultEvent.class)
            private void onActivityResult(ActivityResultEvent event) {
                Debug.i(logTag, "onActivityResult " + event.getRequestCode());
                // Facebook login request code
                if (event.getRequestCode() == 0xface) {
                    // The callback manager hands the result to the registered FacebookCallback,
                    // which leads back to onSuccess, onCancel or onError below.
                    callbackManager.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
                }
            }

            @Handle(UserLogoutEvent.class)
            private void onUserLogout(UserLogoutEvent event) {
                Debug.w(logTag, "onUserLogout");
                // Logs out of the SDK only when a Facebook access token is present.
                if(AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            }
        });
    }

    /**
     * Posts the toast through runOnMainThread so the request callbacks below can call it; the
     * Runnable captures context and message.
     */
    public void showToast(Context context, String message) {
        EngineController.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Registers this object on the LoginManager singleton only while the engine's login type is
     * "facebook".
     */
    public void registerLoginCallback(LoginManager manager, Boolean hasRequestedRead) {
        if (EngineController.getInstance().getLoginType().equals("facebook")) {
            LoginManager.getInstance().registerCallback(callbackManager, this);
        }
    }

    /**
     * Takes the token and user id from AccessToken.getCurrentAccessToken(), and sends the Facebook
     * user id to the backend as "tp_uid".
     */
    public void handleLoginResult(LoginResult result) {
        final String accessToken = AccessToken.getCurrentAccessToken().getToken();
        final String userId = AccessToken.getCurrentAccessToken().getUserId();
        Map<String, String> thirdpartyUserData = new HashMap<>();
        thirdpartyUserData.put("tp_uid", userId);
        // Guest path: the Facebook account is bound to the existing engine account instead of
        // starting a new login; with no active user it returns without dispatching any event.
        if (EngineController.getInstance().getLoginType().equals("guest")) {
            if (EngineController.getInstance().getUserManager().getActiveUser() == null) {
                return;
            }
            final String engineUid = EngineController.getInstance().getUserManager().getActiveUser().getUserId();
            final String engineAccessToken = EngineController.getInstance().getUserManager().getActiveUser().getToken();
            // Sends the engine uid and token together with the Facebook token; on error the
            // server's reason is shown as a toast.
            new BindFacebookRequest(engineUid, engineAccessToken, thirdpartyUserData, accessToken) {
                @Override
                protected void onError(int errorCode, final String reason) {
                    showToast(EngineController.getInstance().getContext(), reason);
                }

                @Override
                protected void onSuccess(String responseStr) {
                    showToast(EngineController.getInstance().getContext(), "bind success");
                    // After a bind the login type becomes "facebook", so later
                    // registerLoginCallback calls do register; the float button popup is refreshed
                    // on the main thread.
                    EngineController.getInstance().setLoginType("facebook");
                    EngineController.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatButtonPopup.getInstance().update();
                        }
                    });
                }
            }.execute();
        } else {
            // Any login type other than "guest" logs in to the backend with the Facebook token; a
            // failure dispatches code 2, the same code the SDK error path uses.
            new FacebookLoginRequest("facebook", accessToken, thirdpartyUserData) {
                @Override
                protected void onError(String error) {
                    EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLoginEvent(2, null));
                }

                @Override
                protected void onLoginSuccess(String userId, String displayName, String loginToken, String thirdPartyProvider, String thirdPartyUid, Map<String, String> moreInfo, boolean isNewUser) {
                    // A new user is recorded before the login is completed, so that login also
                    // tracks REGISTER.
                    if (isNewUser) {
                        EngineController.getInstance().updatePlatformToken(userId, displayName, thirdPartyProvider, thirdPartyUid);
                    }
                    EngineController.getInstance().handleLoginSuccess(userId, displayName, loginToken, thirdPartyProvider, thirdPartyUid, moreInfo);
                }
            }.execute();
        }
    }

    /**
     * Lets a LoginButton widget report to this object through the shared callbackManager; init
     * must have run first.
     */
    public void bindLoginButton(LoginButton loginButton) {
        loginButton.registerCallback(callbackManager, this);
    }

    @Override
    public void onCancel() {
        // Cancellation dispatches code 1, which differs from the code 2 used on every error path.
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLoginEvent(1, null));
    }

    @Override
    public void onError(FacebookException error) {
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLoginEvent(2, null));
    }

    @Override
    public void onSuccess(Object object) {
        // FacebookCallback is used untyped here, so the result arrives as Object and is cast to
        // LoginResult.
        handleLoginResult((LoginResult) object);
    }
}
