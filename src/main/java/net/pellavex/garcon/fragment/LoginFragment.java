/*
 * Drives the login screen: email and password login, Facebook and Google sign-in, navigation to
 * the reset and sign-up screens, and a skip path. The actual login calls are delegated to the
 * hosting LoginActivity, which this fragment stores in onAttach. The Facebook result returns
 * through the callback manager created in onCreate and fed from onActivityResult. A custom button
 * forwards its click to the SDK login button, and Skip routes by the saved role.
 */
package net.pellavex.garcon.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import net.pellavex.garcon.AddressActivity;
import net.pellavex.garcon.BaseActivity;
import net.pellavex.garcon.LoginActivity;
import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.model.AddressDTO;
import net.pellavex.garcon.model.LoginEntity;
import net.pellavex.garcon.model.SocialLoginEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

/**
 * Fragment for 'Log In' screen.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag used by the Facebook callback messages.
     */
    private static final String TAG = LogUtils.makeLogTag(LoginActivity.class);

    private EditText emailField;
    private EditText passwordField;

    private LoginButton fbLogin;
    private CallbackManager callbackManager;

    /**
     * Set in onAttach and used for every login call. It stays null if the context is not a
     * BaseActivity.
     */
    private LoginActivity parentActivity;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            parentActivity = (LoginActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView registers the Facebook callback with it. It is kept for the
        // fragment's life so onActivityResult can forward results to it.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        toolbar(R.string.login, false);

        emailField = view.findViewById(R.id.login_email);
        passwordField = view.findViewById(R.id.login_password);

        Button loginButton = view.findViewById(R.id.login_button);
        View forgotPasswordButton = view.findViewById(R.id.forgot_password_button);
        View signUpButton = view.findViewById(R.id.sign_up_button);
        View skipButton = view.findViewById(R.id.skip_button);
        View fakeFbLogin = view.findViewById(R.id.fb_fake_login_button);
        loginButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        fakeFbLogin.setOnClickListener(this);

        View googleButton = view.findViewById(R.id.google_login_button);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google sign-in is handled entirely by the activity; this fragment only starts
                // it.
                parentActivity.signInGoogle();
            }
        });

        fbLogin = view.findViewById(R.id.fb_login_button);
        // Requests only the email permission from the SDK.
        fbLogin.setPermissions("email");
        // Binding the button to this fragment makes the SDK deliver its result to this fragment's
        // onActivityResult.
        fbLogin.setFragment(this);
        fbLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A success without an access token is ignored with no message.
                if (loginResult == null || loginResult.getAccessToken() == null) {
                    return;
                }
                String loginToken = loginResult.getAccessToken().getToken();
                LogUtils.LOGD(TAG, "FB login succeeded");
                // Only the token string is passed on; the activity's loginFB handles the rest.
                SocialLoginEntity socialLoginEntity = new SocialLoginEntity(loginToken);
                parentActivity.loginFB(socialLoginEntity);
            }

            @Override
            public void onCancel() {
                // Cancel and error are only logged, so the user sees no message from this
                // fragment.
                LogUtils.LOGW(TAG, "FB onCancel()");
            }

            @Override
            public void onError(FacebookException exception) {
                LogUtils.LOGE(TAG, "FacebookException: %s", exception);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to the callback manager is what lets the Facebook callback above fire.
        // Without this call, the SDK login never reports back here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                login();
                break;
            case R.id.forgot_password_button:
                // Reset and sign-up are pushed onto the fragment stack, so back returns to this
                // screen.
                getFragmentStack().push(new ForgotPasswordFragment());
                break;
            case R.id.sign_up_button:
                getFragmentStack().push(new RegisterFragment());
                break;
            case R.id.skip_button:
                // The saved role picks where Skip leads. The delivery role opens AddressActivity
                // marked as coming from login and finishes; the dine-in role pushes the dine-in
                // guest form and keeps this activity; any other value opens MainActivity and
                // finishes.
                int role = SharedPrefs.getRole(activity);
                if (role == Constants.ROLE_DELIVERY) {
                    AddressDTO addressDTO = new AddressDTO(Constants.FROM_LOGIN_ACTIVITY);
                    Intent intent = new Intent(activity, AddressActivity.class);
                    intent.putExtra(Constants.ADDRESS_EXTRA, addressDTO);
                    startActivity(intent);
                    activity.finish();
                } else if (role == Constants.ROLE_DINE_IN) {
                    getFragmentStack().push(new GuestInfoDineInFragment());
                } else {
                    startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                }
                break;
            case R.id.fb_fake_login_button:
                // Starts the SDK button's login flow from the custom button by simulating a click
                // on it.
                fbLogin.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * Check that email is correct and password is not empty and log in.
     */
    private void login() {

        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // The email is checked before the password. The first check that fails sets its field
        // error and stops.
        if (!Ui.isEmailValid(email)) {
            emailField.setError(getString(R.string.incorrect_email));
            return;
        }

        // Only emptiness is checked here, while the reset screen uses Ui.isPasswordValid.
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.password_error));
            return;
        }

        LoginEntity loginEntity = new LoginEntity(email, password);
        // Both values are trimmed before sending, so leading or trailing spaces in a password are
        // dropped.
        parentActivity.login(loginEntity);

    }

}
