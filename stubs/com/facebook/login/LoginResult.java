// Stand-in for the Facebook SDK's LoginResult (com.facebook.login): the outcome of a successful
// login, the access token it gave (also the current AccessToken).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
