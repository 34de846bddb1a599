/*
 * Runs the login screen. It shows LoginFragment, sends email, Facebook or Google credentials to
 * the server, stores the returned token and user id, then opens the next screen according to the
 * role already stored. Before each request, the login methods record their entity and type in
 * loginStorage. When handleError later posts a DoubleLoginEvent, the confirm dialog resends that
 * last attempt with its extra flag set to true. Google sign-in leaves through
 * startActivityForResult and returns through onActivityResult into loginGoogle.
 */
package net.pellavex.garcon;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import net.pellavex.garcon.fragment.LoginFragment;
import net.pellavex.garcon.model.DoubleLoginEvent;
import net.pellavex.garcon.model.DoubleLoginStorage;
import net.pellavex.garcon.model.LoginEntity;
import net.pellavex.garcon.model.LoginResponse;
import net.pellavex.garcon.model.SocialLoginEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.GoogleClient;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A login screen that offers login via email/password, Facebook and Google.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(LoginActivity.class);

    /**
     * These type codes tell onMessageEvent which kind of request loginStorage holds.
     */
    private final int COMMON_LOGIN = 1;
    private final int FB_LOGIN = 2;
    private final int GOOGLE_LOGIN = 3;

    /**
     * Holds only the latest attempt; each login method overwrites it, and the social entity is
     * shared by Facebook and Google.
     */
    private final DoubleLoginStorage loginStorage = new DoubleLoginStorage();

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code tying the launch in signInGoogle to its result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 314;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        toolbarBackButton();

        fragmentBackStack.replace(new LoginFragment());

        // Configure Google Sign In
        mGoogleSignInClient = new GoogleClient().client(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, so a DoubleLoginEvent posted while
        // the activity is stopped does not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivers on the UI thread, which the dialog needs, wherever the event was posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DoubleLoginEvent doubleLogin) {
        Ui.showMessageAlertYesNo(this,
                getString(R.string.warning),
                doubleLogin.message,
                false,
                R.string.confirm, android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Repeat the last login attempt, confirming the double login
                        switch (loginStorage.loginType) {
                            case COMMON_LOGIN:
                                login(new LoginEntity(loginStorage.loginEntity.email, loginStorage.loginEntity.password, true));
                                break;
                            case FB_LOGIN:
                                loginFB(new SocialLoginEntity(loginStorage.socialLoginEntity.access_token, true));
                                break;
                            case GOOGLE_LOGIN:
                                loginGoogle(new SocialLoginEntity(loginStorage.socialLoginEntity.access_token, true));
                                break;
                        }
                    }
                }, null);
    }

    public void signInGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // Only results for RC_SIGN_IN are handled, and any result, including a cancelled one,
            // goes through handleSignInResult.
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in did not succeed; its status code replaces
            // the -1 passed on success.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully, show authenticated UI.
            updateUI(account, -1);
        } catch (ApiException e) {
            updateUI(null, e.getStatusCode());
        }
    }

    private void updateUI(GoogleSignInAccount account, int statusCode) {
        LogUtils.LOGI(TAG, "GoogleSignInAccount:" + account);
        if (account != null) {
            // The log records only whether an ID token exists, never its value.
            LogUtils.LOGD(TAG, "G getIdToken present:" + (account.getIdToken() != null));
            loginGoogle(new SocialLoginEntity(account.getIdToken()));
        } else {
            String errorMessage = "Google StatusCode:" + statusCode;
            // A null account means failure, and its status code is shown in a dialog that can be
            // dismissed.
            Ui.showMessageAlert(this, getString(R.string.warning), errorMessage, true, android.R.string.ok, null);
        }
    }

    private void loginAction(Response<LoginResponse> response) {
        LoginResponse loginResponse = response.body();
        // A successful response with no body does nothing: no token is stored and the login screen
        // stays.
        if (loginResponse != null) {
            SharedPrefs.setToken(this, loginResponse.token);
            SharedPrefs.setUserID(this, loginResponse.user_id);

            // Role 3 is delivery, role 1 is dine-in
            int stateRole = SharedPrefs.getRole(this);
            if (stateRole == Constants.ROLE_DELIVERY) {
                startActivity(new Intent(this, AddressModeActivity.class));
            } else if (stateRole == Constants.ROLE_DINE_IN) {
                startActivity(new Intent(this, ScanActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            // Finishing keeps back from returning to the login screen after success.
            finish();
        }
    }

    public void login(LoginEntity entity) {
        // The progress bar is shown before the request and hidden first in both callbacks.
        showProgress(true);

        // The attempt is stored before enqueueing, so a double-login event caused by this request
        // repeats this attempt.
        loginStorage.loginEntity = entity;
        loginStorage.loginType = COMMON_LOGIN;

        getApi().login(entity).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                showProgress(false);

                if (response.isSuccessful()) {
                    loginAction(response);
                } else {
                    // Error bodies go to handleError, which is where an invalid token, a table
                    // session error or a double-login popup is recognised.
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                showProgress(false);
                // A transport failure passes the exception message; a null message becomes the
                // generic "Server error" text.
                handleError(t.getMessage());
            }
        });
    }

    public void loginFB(SocialLoginEntity entity) {
        showProgress(true);

        loginStorage.socialLoginEntity = entity;
        loginStorage.loginType = FB_LOGIN;

        getApi().loginFacebook(entity).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                showProgress(false);

                if (response.isSuccessful()) {
                    // The Facebook flag is stored only after a successful response and before
                    // loginAction navigates.
                    SharedPrefs.setFBLogin(LoginActivity.this, true);
                    loginAction(response);
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    public void loginGoogle(SocialLoginEntity entity) {
        showProgress(true);

        loginStorage.socialLoginEntity = entity;
        loginStorage.loginType = GOOGLE_LOGIN;

        getApi().loginGoogle(entity).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                showProgress(false);

                if (response.isSuccessful()) {
                    // The Google flag is stored only after a successful response and before
                    // loginAction navigates.
                    SharedPrefs.setGoogleLogin(LoginActivity.this, true);
                    loginAction(response);
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }
}
