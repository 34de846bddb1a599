/*
 * Builds a Google Sign-In client for the given activity that requests the profile scope, the
 * user's email and an ID token for the configured server client ID.
 */
package net.pellavex.garcon.util;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

public class GoogleClient
{
    /**
     * A new options object and client are built on every call.
     */
    public GoogleSignInClient client(Activity activity)
    {
        // Configure sign-in
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("profile"))
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a Google SignIn client
        return GoogleSignIn.getClient(activity, signInOptions);
    }
}
