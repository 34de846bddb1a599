// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /**
     * Clears nothing, unlike the real client, which signs out.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
