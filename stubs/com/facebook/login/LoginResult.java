// Stand-in for the Facebook SDK's LoginResult (com.facebook.login): the outcome of a successful
// login; the app reads the access token it gave from AccessToken.getCurrentAccessToken().
package com.facebook.login;

public class LoginResult {

    LoginResult() {
    }
}
