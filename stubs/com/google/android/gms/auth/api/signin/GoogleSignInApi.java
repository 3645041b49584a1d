// Stand-in for Google Play services' sign-in API (com.google.android.gms.auth.api.signin, reached
// as Auth.GoogleSignInApi): the sign-in screen is the stand-in SignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    /** Opens the stand-in sign-in screen; its answer comes back as the activity result. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInActivity.class);
    }

    /** Reads the sign-in screen's answer; no data or no account in it means not signed in. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInActivity.EXTRA_ACCOUNT_ID)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInActivity.EXTRA_ACCOUNT_ID),
                data.getStringExtra(SignInActivity.EXTRA_ID_TOKEN)));
    }

    /** The stand-in screen keeps no signed-in account, so signing out always succeeds (status 0). */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
