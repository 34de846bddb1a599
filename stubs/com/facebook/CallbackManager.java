// Stand-in for com.facebook.CallbackManager. It answers the sign-in LoginButton starts (request
// code REQUEST_CODE = 64206): RESULT_OK with the String extra EXTRA_ACCESS_TOKEN ("access_token")
// gives onSuccess(LoginResult), RESULT_CANCELED gives onCancel(), any other result onError().
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Called by LoginButton.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Login failed, result code " + resultCode));
        }
        return true;
    }
}
