/*
 * Collects a guest name and registers a dine-in guest session with the server. On success it saves
 * the returned token and user id, marks the guest as dine-in in shared preferences, and replaces
 * this activity with the scan screen. A rejected request has its error body parsed into per-field
 * errors, so the name field can show the server's first message. Bodies that do not parse, and
 * network failures, go to the shared handler.
 */
package net.pellavex.garcon.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import net.pellavex.garcon.R;
import net.pellavex.garcon.ScanActivity;
import net.pellavex.garcon.model.GuestDineInRequest;
import net.pellavex.garcon.model.LoginResponse;
import net.pellavex.garcon.model.ServerErrorAddress;
import net.pellavex.garcon.util.SharedPrefs;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for "Guest Info" screen.
 */
public class GuestInfoDineInFragment extends BaseFragment {

    private EditText addressName;

    public GuestInfoDineInFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_info_dine_in, container, false);
        toolbar(R.string.guest_profile, true);

        // Read when the user confirms, and also used to show the server's name error.
        addressName = view.findViewById(R.id.address_name);

        Button confirmButton = view.findViewById(R.id.confirm_button);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guestRegister();
            }
        });

        return view;
    }

    private void guestRegister() {
        // The name is sent as typed, with no trim and no local check. Any validation message comes
        // from the server's error reply.
        String name = addressName.getText().toString();
        GuestDineInRequest request = new GuestDineInRequest(name);
        guestRequest(request);
    }

    private void guestRequest(GuestDineInRequest guestDineIn) {
        showProgress(true);
        getApi()
                .guestDineIn(guestDineIn)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        showProgress(false);
                        if (response.isSuccessful()) {
                            LoginResponse loginResponse = response.body();
                            // A success with no body or an empty token is treated as a failure:
                            // nothing is saved and the screen stays open.
                            if (loginResponse == null || loginResponse.token == null || loginResponse.token.isEmpty()) {
                                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // All three preferences are written before the scan activity starts.
                            // finish then removes this activity, so back does not return to the
                            // form.
                            SharedPrefs.setToken(activity, loginResponse.token);
                            SharedPrefs.setUserID(activity, loginResponse.id);
                            SharedPrefs.setGuestDineIn(activity, true);

                            startActivity(new Intent(activity, ScanActivity.class));
                            activity.finish();
                        } else {
                            try {
                                // An OkHttp body can be read only once, so its text is kept in a
                                // string and that copy is passed on.
                                ResponseBody body = response.errorBody();
                                if (body != null) {
                                    String errorBody = body.string();
                                    // An empty or non-JSON body goes to the generic handler.
                                    ServerErrorAddress errors = parseError(errorBody, ServerErrorAddress.class);
                                    if (errors != null) showErrors(errors);
                                    else handleError(errorBody);
                                }
                            } catch (IOException e) {
                                // If reading the body throws, the response's error body is passed
                                // to the generic handler instead.
                                handleError(response.errorBody());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        showProgress(false);
                        handleError(t.getMessage());
                    }
                });
    }

    /**
     * Only the first message for the name field is shown; no other field of the parsed error is
     * used here.
     */
    private void showErrors(ServerErrorAddress errors) {
        if (errors.name != null && !errors.name.isEmpty()) {
            addressName.setError(errors.name.get(0));
        }
    }

}
