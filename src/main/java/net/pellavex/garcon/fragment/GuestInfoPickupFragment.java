/*
 * Collects a name, email and mobile number for a pickup guest and registers them with the server,
 * together with the stored push token. The mobile field is prefilled from the saved phone number.
 * On success the returned guest token and id are saved, and the time screen is pushed onto the
 * fragment stack. A rejected request is parsed into per-field errors so each field can show the
 * server's first message; other errors go to the shared handler.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.GuestPickupRequest;
import net.pellavex.garcon.model.GuestPickupResponse;
import net.pellavex.garcon.model.ServerErrorAddress;
import net.pellavex.garcon.util.SharedPrefs;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for "Guest Info Pickup" screen.
 */
public class GuestInfoPickupFragment extends BaseFragment {

    private EditText addressName;
    private EditText addressEmail;
    private EditText addressMobile;

    public GuestInfoPickupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_info_pickup, container, false);
        toolbar(R.string.guest_profile, false, false, false);

        addressName = view.findViewById(R.id.address_name);
        addressEmail = view.findViewById(R.id.address_email);
        addressMobile = view.findViewById(R.id.address_mobile);

        // A null saved number leaves the field empty. A prefilled value can still be edited before
        // confirming.
        String myNumber = SharedPrefs.getPhoneNumber(activity);

        if (myNumber != null) {
            addressMobile.setText(myNumber);
        }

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
        // The fields are sent untrimmed and unchecked. Validation relies on the server's per-field
        // errors, which showErrors displays.
        String name = addressName.getText().toString();
        String email = addressEmail.getText().toString();
        String mobile = addressMobile.getText().toString();
        // The push token is read from preferences at submit time and sent with whatever value they
        // return.
        String fcmToken = SharedPrefs.getFcmToken(activity);

        GuestPickupRequest guestPickup = new GuestPickupRequest(name, email, mobile, fcmToken);

        guestRequest(guestPickup);
    }

    private void guestRequest(GuestPickupRequest guestPickup) {
        showProgress(true);
        getApi()
                .guestPickupRegister(guestPickup)
                .enqueue(new Callback<GuestPickupResponse>() {
                    @Override
                    public void onResponse(Call<GuestPickupResponse> call, Response<GuestPickupResponse> response) {
                        showProgress(false);
                        if (response.isSuccessful()) {
                            GuestPickupResponse guestResponse = response.body();
                            // A success with no body stops here, with no message and no
                            // navigation.
                            if (guestResponse == null) {
                                return;
                            }
                            // A missing or empty token keeps any guest token saved earlier, while
                            // the id on the next line is overwritten on every successful response
                            // with a body.
                            if (guestResponse.token != null && !guestResponse.token.isEmpty()) {
                                SharedPrefs.setGuestToken(activity, guestResponse.token);
                            }
                            SharedPrefs.setGuestID(activity, guestResponse.id);
                            // Unlike the dine-in flow, this stays in the same activity and adds
                            // the next step to the fragment stack.
                            getFragmentStack().push(new TimeFragment());
                        } else {
                            try {
                                ResponseBody body = response.errorBody();
                                if (body != null) {
                                    // Read once into a string, because the body stream can be
                                    // consumed only once.
                                    String errorBody = body.string();
                                    // An empty or non-JSON body goes to the generic handler.
                                    ServerErrorAddress errors = parseError(errorBody, ServerErrorAddress.class);
                                    if (errors != null) showErrors(errors);
                                    else handleError(errorBody);
                                }
                            } catch (IOException e) {
                                handleError(response.errorBody());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GuestPickupResponse> call, Throwable t) {
                        showProgress(false);
                        // A network failure keeps the form and its text, so the user can confirm
                        // again.
                        handleError(t.getMessage());
                    }
                });
    }

    /**
     * Each field is checked on its own, so several fields can show errors at once. Only the first
     * message per field is used.
     */
    private void showErrors(ServerErrorAddress errors) {
        if (errors.mobile_number != null && !errors.mobile_number.isEmpty()) {
            addressMobile.setError(errors.mobile_number.get(0));
        }
        if (errors.name != null && !errors.name.isEmpty()) {
            addressName.setError(errors.name.get(0));
        }
        if (errors.email != null && !errors.email.isEmpty()) {
            addressEmail.setError(errors.email.get(0));
        }
    }

}
