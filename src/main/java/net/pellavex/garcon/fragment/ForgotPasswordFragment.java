/*
 * Runs a two-step password reset on one screen with a single send button. The first step validates
 * an email and posts it; only on success does the email panel hide and the confirm panel appear.
 * The same button then validates a token and a new password and posts them. Success shows a done
 * toast and goes back. Which step runs depends on whether the email panel is shown, so panel
 * visibility is the only state that tracks progress.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.PasswordResetConfirmRequest;
import net.pellavex.garcon.model.PasswordResetRequest;
import net.pellavex.garcon.util.Ui;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for Forgot Password screen.
 */
public class ForgotPasswordFragment extends BaseFragment {

    /**
     * The visibility of these two panels is the step state. passwordReset switches them after the
     * first call succeeds.
     */
    private LinearLayout mailPanel;
    private LinearLayout confirmPanel;

    private EditText emailField;
    private EditText tokenField;
    private EditText passwordField;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        toolbar(R.string.forgot_password_title, true);

        mailPanel = view.findViewById(R.id.mail_panel);
        confirmPanel = view.findViewById(R.id.confirm_panel);

        emailField = view.findViewById(R.id.email_field);
        tokenField = view.findViewById(R.id.token_field);
        passwordField = view.findViewById(R.id.password_field);

        Button sendButton = view.findViewById(R.id.send_button);

        // One listener handles both steps and picks one from panel visibility at click time.
        sendButton.setOnClickListener(new OnSendListener());

        return view;
    }

    /**
     * Check that email is correct and send it to server.
     */
    private class OnSendListener implements View.OnClickListener {
        public void onClick(View v) {

            // isShown also requires the panel's parents to be visible and attached. While the
            // email panel is shown, the token and password fields are ignored.
            if (mailPanel.isShown()) {
                String email = emailField.getText().toString().trim();

                // An invalid email sets the field error and stops before any network call.
                if (!Ui.isEmailValid(email)) {
                    emailField.setError(getString(R.string.incorrect_email));
                    return;
                }

                PasswordResetRequest request = new PasswordResetRequest(email);

                passwordReset(request);
            } else {

                String token = tokenField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();

                // Only emptiness is checked for the token; any non-empty token is sent.
                if (token.isEmpty()) {
                    tokenField.setError(getString(R.string.required_field));
                    return;
                }
                // The password rules come from Ui.isPasswordValid. A failing password sets the
                // field error and nothing is sent.
                if (!Ui.isPasswordValid(password)) {
                    passwordField.setError(getString(R.string.password_error));
                    return;
                }

                PasswordResetConfirmRequest request = new PasswordResetConfirmRequest(token, password);

                passwordResetConfirm(request);
            }
        }
    }

    /**
     * Make a REST API call to reset Password.
     */
    private void passwordReset(PasswordResetRequest passwordReset) {
        showProgress(true);
        getApi()
                .passwordReset(passwordReset)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        showProgress(false);
                        if (response.isSuccessful()) {
                            // Switching panels here moves the next click of the send button to the
                            // confirm step. On failure the email step stays active, so the same
                            // request can be sent again.
                            mailPanel.setVisibility(View.GONE);
                            confirmPanel.setVisibility(View.VISIBLE);
                        } else {
                            handleError(response.errorBody());
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        showProgress(false);
                        // A network failure leaves the panels unchanged, so the user stays on the
                        // current step.
                        handleError(t.getMessage());
                    }
                });
    }

    /**
     * Make a REST API call to confirm reset Password.
     */
    private void passwordResetConfirm(PasswordResetConfirmRequest resetConfirm) {
        showProgress(true);
        getApi()
                .passwordResetConfirm(resetConfirm)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        showProgress(false);
                        if (response.isSuccessful()) {
                            Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                            // Once the reset is confirmed, this leaves the screen the same way the
                            // back key would.
                            activity.onBackPressed();
                        } else {
                            handleError(response.errorBody());
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        showProgress(false);
                        // The token and password fields keep their text after a failure, so the
                        // confirm request can be retried as is.
                        handleError(t.getMessage());
                    }
                });
    }
}
