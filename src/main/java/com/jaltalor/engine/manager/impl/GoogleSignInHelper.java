/*
 * Connects Google Sign-In to the engine's events and backend. init builds sign-in options that
 * request an ID token for the server client id and the email, and builds the GoogleApiClient with
 * this object as its connection listener. It then registers handlers: activity start connects the
 * client, platform release disconnects it, user logout signs out while connected, and activity
 * results with request code 9002 are parsed. startSignIn launches the sign-in intent with that
 * same code, so init must run first to create the client. A successful result's ID token and
 * account id go to GoogleLoginRequest, whose success completes the engine login; the failure paths
 * dispatch UserLoginEvent code 2.
 */
package com.jaltalor.engine.manager.impl;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.jaltalor.event.Handle;
import com.jaltalor.event.PlatformReleaseEvent;
import com.jaltalor.event.UserLoginEvent;
import com.jaltalor.event.UserLogoutEvent;
import com.jaltalor.event.exevent.ActivityResultEvent;
import com.jaltalor.event.exevent.ActivityStartEvent;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.network.GoogleLoginRequest;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignInHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Tag prefix for this class's Debug log lines.
     */
    private static String logTag = "GoogleSignInHelper";
    /**
     * Built in init and used by startSignIn and the registered handlers; start and release events
     * connect and disconnect it.
     */
    private GoogleApiClient googleApiClient;

    public void init(Activity context) {
        Debug.i(logTag, "init");
        // Requesting an ID token for the server client id is what lets getIdToken return the token
        // sent to GoogleLoginRequest below.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(TR.string.server_client_id))
                .requestEmail()
                .build();
        // Connection callbacks and failures are routed to this object, whose handlers below only
        // log.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        EngineController.getInstance().getEventDispatcher().registerEventHandler(new EventHandler() {
            @Handle(ActivityResultEvent.class)
            private void onActivityResult(ActivityResultEvent event) {
                Debug.i(logTag, "onActivityResult");
                // Google sign-in request code
                if (event.getRequestCode() == 9002) {
                    // Parses the returned intent; a result that is not a success goes to the else
                    // branch and dispatches code 2.
                    GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(event.getData());
                    if (googleSignInResult.isSuccess()) {
                        String googleToken = googleSignInResult.getSignInAccount().getIdToken();
                        GoogleSignInAccount acct = googleSignInResult.getSignInAccount();
                        // The Google account id is sent as "tp_uid", the same key the Facebook
                        // flow uses.
                        Map<String, String> thirdpartyUserData = new HashMap<>();
                        thirdpartyUserData.put("tp_uid", acct.getId());
                        // Logs in to the backend under provider "google" with the ID token; a
                        // backend error is logged and dispatched as code 2.
                        new GoogleLoginRequest("google", googleToken, thirdpartyUserData) {
                            @Override
                            protected void onError(String error) {
                                Debug.w(logTag, "onLoginFailed = " + error);
                                EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLoginEvent(2, null));
                            }

                            @Override
                            protected void onLoginSuccess(String userId, String displayName, String loginToken, String thirdPartyProvider, String thirdPartyUid, Map<String, String> moreInfo, boolean isNewUser) {
                                if (isNewUser) {
                                    // A new user is recorded before the login is completed, so
                                    // that login also tracks REGISTER.
                                    EngineController.getInstance().updatePlatformToken(userId, displayName, thirdPartyProvider, thirdPartyUid);
                                }
                                // Completes the engine login with the backend's user data, after
                                // any new-user update above.
                                EngineController.getInstance().handleLoginSuccess(userId, displayName, loginToken, thirdPartyProvider, thirdPartyUid, moreInfo);
                            }
                        }.execute();
                    } else {
                        EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLoginEvent(2, null));
                    }
                }
            }

            @Handle(ActivityStartEvent.class)
            private void onActivityStart(ActivityStartEvent event) {
                Debug.i(logTag, "onActivityStart");
                // Connects only when not already connected, so repeated start events do not
                // connect again.
                if (googleApiClient != null && !googleApiClient.isConnected()) {
                    Debug.i(logTag, "onActivityStart Call Connect");
                    googleApiClient.connect();
                }
            }

            @Handle(PlatformReleaseEvent.class)
            private void onPlatformRelease(PlatformReleaseEvent event) {
                Debug.i(logTag, "PlatformReleaseEvent");
                // Disconnects on release only when connected.
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    Debug.i(logTag, "PlatformReleaseEvent Call DisConnect");
                    googleApiClient.disconnect();
                }
            }

            @Handle(UserLogoutEvent.class)
            private void onUserLogout(UserLogoutEvent event) {
                Debug.i(logTag, "onUserLogout is connect \uff1f" + googleApiClient.isConnected());
                // signOut is only called on a connected client; when it is not connected, logout
                // leaves the Google session as it is.
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                            new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    // The sign-out status is only logged and nothing else is
                                    // updated.
                                    Debug.i(logTag, "GoogleLogout" + status.toString());
                                }
                            });
                }
            }
        });
    }

    /**
     * The request code 9002 must match the check in the activity-result handler, or the result is
     * never parsed.
     */
    public void startSignIn(Activity context) {
        context.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 9002);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Connection success only logs; sign-in does not wait on this callback.
        Debug.i(logTag, "onConnected");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Connection failures are logged with message and code but not retried or reported to the
        // engine.
        Debug.i(logTag, "onConnectionFailed" + connectionResult.getErrorMessage() + " , " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension is only logged; reconnection is left to the next activity start event.
        Debug.i(logTag, "onConnectionSuspended");
    }
}
