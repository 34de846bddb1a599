/*
 * Collects sign-up details, checks them on the device, and sends them to the registration
 * endpoint, then logs the user in through the host activity once the server accepts them.
 * onCreateView binds the form and starts loading the area list that fills the spinner. The
 * create-account listener reads the form, validates it field by field, and passes a
 * RegistrationEntity to registration. The email and password fields keep the values typed at
 * submit time so the success callback can build the login request from them. Server-side
 * validation errors come back as per-field messages and are shown on the matching inputs.
 */
package net.pellavex.garcon.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.BaseActivity;
import net.pellavex.garcon.LoginActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.model.AreaEntity;
import net.pellavex.garcon.model.LoginEntity;
import net.pellavex.garcon.model.RegistrationEntity;
import net.pellavex.garcon.model.ServerError;
import net.pellavex.garcon.util.Ui;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterFragment extends BaseFragment {
    //Ui
    private LoginActivity parentActivity;
    /**
     * Bound in onCreateView; the submit listener reads them and showErrors marks them, so neither
     * can run before the view exists.
     */
    private EditText firstNameField, lastNameField, passwordField, confPasswordField, phoneField, emailField;
    private Spinner areaSpinner;
    private CheckBox tosCheckbox;

    //Data
    private String email, password;
    /**
     * Set by getAreas; after a non-empty response it holds only the areas that have a name in the
     * current language, in the same order as the spinner rows.
     */
    private List<AreaEntity> areaList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            // Kept for the terms toast and for the login call made after a successful
            // registration.
            parentActivity = (LoginActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        toolbar(R.string.register, true);
        firstNameField = v.findViewById(R.id.first_name);
        lastNameField = v.findViewById(R.id.last_name);
        emailField = v.findViewById(R.id.email);
        phoneField = v.findViewById(R.id.phone_number);
        passwordField = v.findViewById(R.id.password);
        confPasswordField = v.findViewById(R.id.confirm_password);
        tosCheckbox = v.findViewById(R.id.tos_checkbox);
        Button button = v.findViewById(R.id.create_account);
        button.setOnClickListener(new OnCreateAccountListener());
        areaSpinner = v.findViewById(R.id.area_spinner);
        v.findViewById(R.id.goto_tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentStack().push(TermsFragment.newInstance(true));
            }
        });
        // Starts the area request as soon as the view exists so the spinner can be filled before
        // the user submits; the callback writes to areaSpinner, which is bound above.
        getAreas();
        return v;
    }

    //Actions

    private class OnCreateAccountListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String first_name = firstNameField.getText().toString().trim();
            String last_name = lastNameField.getText().toString().trim();
            // Stored in fields rather than locals because the registration callback later logs in
            // with these exact values.
            email = emailField.getText().toString().trim();
            String phone_number = phoneField.getText().toString().trim();
            password = passwordField.getText().toString().trim();
            String conf_password = confPasswordField.getText().toString().trim();
            // The area id defaults to 0 when the area list has not loaded or came back empty or
            // without names.
            int pos = areaSpinner.getSelectedItemPosition();
            int areaid = 0;
            if (areaList != null && !areaList.isEmpty()){
                AreaEntity areaEntity = areaList.get(pos);
                areaid = areaEntity.id;
            }
            // Checks run in form order and stop at the first failure, so only one field shows an
            // error per tap; the terms check comes last and uses a toast because a checkbox shows
            // no error text.
            if (first_name.isEmpty()) {
                firstNameField.setError(getString(R.string.required_field));
                return;
            }
            if (last_name.isEmpty()) {
                lastNameField.setError(getString(R.string.required_field));
                return;
            }
            if (!Ui.isEmailValid(email)) {
                emailField.setError(getString(R.string.incorrect_email));
                return;
            }
            if (!Ui.isPhoneValid(phone_number)) {
                phoneField.setError(getString(R.string.incorrect_phone));
                return;
            }
            if (!Ui.isPasswordValid(password)) {
                passwordField.setError(getString(R.string.password_error));
                return;
            }
            // Both entries are trimmed before the comparison, so two passwords that differ only in
            // outer spaces still count as a match.
            if (!password.equals(conf_password)) {
                confPasswordField.setError(getString(R.string.passwords_not_match));
                return;
            }
            if (!tosCheckbox.isChecked()) {
                Toast.makeText(parentActivity, R.string.agree_tos, Toast.LENGTH_SHORT).show();
                return;
            }
            // The server gets a single name made of first and last joined by one space, e.g. "A"
            // and "B" give "A B"; the confirmation password is sent as well.
            RegistrationEntity entity = new RegistrationEntity(first_name + " " + last_name, email, phone_number, password, conf_password);
            entity.area = areaid;
            registration(entity);
        }
    }

    //REST

    private void registration(RegistrationEntity entity) {
        // Progress stays on after success because login takes over from here; it is hidden only on
        // the error and failure paths.
        showProgress(true);
        getApi().registration(entity).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Reuses the email and password captured at submit, so the new account signs
                    // in without asking for them again.
                    LoginEntity loginEntity = new LoginEntity(email, password);
                    parentActivity.login(loginEntity);
                } else {
                    showProgress(false);
                    try {
                        ResponseBody responseBody = response.errorBody();
                        if (responseBody != null) {
                            // The error body is read once and parsed as ServerError. If reading
                            // fails, handleError gets the error body instead, and an empty or
                            // non-JSON body goes to it as read.
                            String json = responseBody.string();
                            ServerError error = parseError(json, ServerError.class);
                            if (error != null) showErrors(error);
                            else handleError(json);
                        }
                    } catch (IOException e) {
                        handleError(response.errorBody());
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    /**
     * Puts the first server message for email, phone and password on the matching field; a null or
     * empty list leaves that field unchanged, and the name fields never get a server message here.
     */
    private void showErrors(ServerError error) {
        if (error.email != null && !error.email.isEmpty()) {
            emailField.setError(error.email.get(0));
        }
        if (error.phone_number != null && !error.phone_number.isEmpty()) {
            phoneField.setError(error.phone_number.get(0));
        }
        if (error.password != null && !error.password.isEmpty()) {
            passwordField.setError(error.password.get(0));
        }
    }

    /*Spinner*/

    private void getAreas(){
        showProgress(true);
        getApi().getAreas().enqueue(new Callback<List<AreaEntity>>() {
            @Override
            public void onResponse(Call<List<AreaEntity>> call, Response<List<AreaEntity>> response) {
                // Progress is hidden on every outcome; a successful response with a null or empty
                // body leaves the spinner without an adapter.
                showProgress(false);
                if (response.isSuccessful()){
                    areaList = response.body();
                    if (areaList != null && !areaList.isEmpty()){
                        List<String> data = new ArrayList<>();
                        List<AreaEntity> named = new ArrayList<>();
                        for (AreaEntity areaEntity:areaList){
                            // The label language follows the activity setting, so an area can be
                            // listed in one language and dropped in the other when that name is
                            // null.
                            String name = activity.isEnglish ? areaEntity.name_en : areaEntity.name_ar;
                            if (name != null){
                                data.add(name);
                                named.add(areaEntity);
                            }
                        }
                        // Only the listed areas are kept, so a spinner position is their index.
                        areaList = named;
                        ArrayAdapter<String> areaAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, data);
                        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        areaSpinner.setAdapter(areaAdapter);
                    }
                }else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<List<AreaEntity>> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }
}
