// Stand-in for com.facebook.login.widget.LoginButton. A click starts, through the fragment given
// to setFragment, an activity for result with an implicit intent of action ACTION_LOGIN and
// request code CallbackManager.REQUEST_CODE; see CallbackManager for the result it expects.
package com.facebook.login.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private Fragment fragment;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> fragment.startActivityForResult(new Intent(ACTION_LOGIN),
                CallbackManager.REQUEST_CODE));
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }
}
