// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn.
// getSignInIntent() gives an intent with action ACTION_SIGN_IN. The result intent answers the
// sign-in with the String extra EXTRA_ID_TOKEN ("id_token"): present, the task succeeds with an
// account carrying that ID token; absent (or no intent), the task fails with
// ApiException(Status 12501, cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_ID_TOKEN = "id_token";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }
}
