// Stand-in for Google's sign-in screen (the activity GoogleSignInApi.getSignInIntent opens): it
// answers at once, not signed in (RESULT_CANCELED) unless a test put an account in testAccount.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";
    static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";

    /**
     * Test seam, set only by test code: the account the screen signs in with (its id and ID token).
     * While null (the default) the screen answers not signed in. It stays as set until set back.
     */
    public static GoogleSignInAccount testAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = testAccount;
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_ACCOUNT_ID, account.getId());
            data.putExtra(EXTRA_ID_TOKEN, account.getIdToken());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
