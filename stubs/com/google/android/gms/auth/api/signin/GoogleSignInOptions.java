// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions. The stand-in sign-in
// reads none of the options.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        /**
         * Gives fresh empty options, so requested ID token and email are dropped.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
