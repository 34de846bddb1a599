/*
 * Shows and edits the signed-in user's profile. On creation it loads the area list. Only after
 * that succeeds does it request the account data and the country list, both at once. The account
 * reply fills the form and hides the progress indicator. Tapping gender, area, residence or
 * nationality opens a SpinnerDialog over the matching list, and setField stores the choice as
 * gender, area ID or country code. Saving checks name and phone, then sends those stored values
 * with the formatted birthday; changing the email asks for the password and sends a separate
 * request through the same updateUser call.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.pellavex.garcon.R;
import net.pellavex.garcon.dialog.DatePickerFragment;
import net.pellavex.garcon.dialog.GetPasswordDialog;
import net.pellavex.garcon.dialog.SpinnerDialog;
import net.pellavex.garcon.model.ProfileSpecEntity;
import net.pellavex.garcon.model.RegistrationEntity;
import net.pellavex.garcon.model.RegistrationRequest;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment for user profile
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(ProfileFragment.class);
    /**
     * Filled by getAreas. If it is still empty when tapped, showSpinner shows a network warning
     * instead of a picker.
     */
    private final List<ProfileSpecEntity> areaList = new ArrayList<>();
    private final List<ProfileSpecEntity> countryList = new ArrayList<>();
    /**
     * Built from the two fixed values on the first gender tap rather than fetched from the server.
     */
    private final List<ProfileSpecEntity> genderList = new ArrayList<>();
    private TextView genderField, nationalityField, countryField, dateField, areaField;
    /**
     * The email as loaded from the server, which updateEmail compares against to skip an unchanged
     * address. It stays null until the profile arrives, so before then any valid entry counts as a
     * change.
     */
    private String emailAddress;
    private EditText userNameField, emailField, mobileField;

    /**
     * These values are sent by updateUserInfo. The country codes stay null, and gender stays
     * NO_GENDER, until the profile or a dialog sets them.
     */
    private String residenceAlpha, nationalityAlpha, gender = NO_GENDER;
    private long userID;

    /**
     * The month has no zero padding. Day 5 of month 3 shows as "05/3/" plus the four-digit year,
     * while serverDate gives the year, then "-03-05", in Western digits whatever the language.
     */
    private SimpleDateFormat humanDate = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
    private SimpleDateFormat serverDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Stays 0 until the profile or the area dialog sets it, and is sent as it stands.
     */
    private int areaID;
    /**
     * Null until loaded or picked, and a null birthday is sent as null.
     */
    private Date birthdayDate;

    private static final String GENDER_MALE = "male";
    private static final String GENDER_FEMALE = "female";
    /**
     * Marks an unset gender; setGender shows the hint instead of this text.
     */
    private static final String NO_GENDER = "na";

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ProfileFragment.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        toolbar(R.string.profile, false, false, true);

        // Read once here, and used by every profile load and update request in this fragment.
        userID = SharedPrefs.getUserID(activity);

        View changePasswordButton = view.findViewById(R.id.change_password_button);
        View saveButton = view.findViewById(R.id.save_change_button);
        dateField = view.findViewById(R.id.profile_age);
        changePasswordButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        userNameField = view.findViewById(R.id.profile_name);
        emailField = view.findViewById(R.id.profile_email);
        mobileField = view.findViewById(R.id.profile_mobile);
        genderField = view.findViewById(R.id.profile_gender);
        nationalityField = view.findViewById(R.id.profile_nationality);
        countryField = view.findViewById(R.id.profile_country);
        areaField = view.findViewById(R.id.profile_area);
        View cancelButton = view.findViewById(R.id.cancel_profile_button);
        View birthdayButton = view.findViewById(R.id.bday_button);

        nationalityField.setOnClickListener(this);
        countryField.setOnClickListener(this);
        genderField.setOnClickListener(this);
        areaField.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        birthdayButton.setOnClickListener(this);

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's Done action or a hardware Enter press submits. Only the
                // key-down event counts, so one Enter press does not submit twice. Returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    updateEmail();
                    return true;
                }
                return false;
            }
        });

        // Starts the load chain, in which the account and country requests wait for the area
        // reply.
        getAreas();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_password_button:
                getFragmentStack().push(ChangePasswordFragment.newInstance());
                break;

            case R.id.save_change_button:
                updateUserInfo();
                break;

            case R.id.cancel_profile_button:
                activity.onBackPressed();
                break;

            case R.id.bday_button:
                showDatePicker();
                break;

            case R.id.profile_gender:
                // The isEmpty check stops repeated taps from adding the two values again.
                if (genderList.isEmpty()) {
                    genderList.add(new ProfileSpecEntity(GENDER_MALE));
                    genderList.add(new ProfileSpecEntity(GENDER_FEMALE));
                }
                // The dialog types must match showSpinner and setField. Residence (COUNTRY_TYPE)
                // and nationality (NATIONALITY_TYPE) share countryList.
                showSpinner(Constants.GENDER_TYPE, genderList);
                break;

            case R.id.profile_area:
                showSpinner(Constants.AREA_TYPE, areaList);
                break;

            case R.id.profile_country:
                showSpinner(Constants.COUNTRY_TYPE, countryList);
                break;

            case R.id.profile_nationality:
                showSpinner(Constants.NATIONALITY_TYPE, countryList);
                break;

        }
    }

    private void showDatePicker() {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setInitDateAndListener(new DatePickerFragment.OnDateListener() {
            @Override
            public void onSelectedDate(Date date) {
                // The date is kept as a Date for display; serverDate converts it only when saving.
                birthdayDate = date;
                dateField.setText(humanDate.format(birthdayDate));
            }
        }, birthdayDate);
        datePicker.show(getChildFragmentManager(), DatePickerFragment.class.getSimpleName());
    }


    private void getAreas() {
        showProgress(true);
        getApi().getProfileAreas().enqueue(new Callback<List<ProfileSpecEntity>>() {
            @Override
            public void onResponse(Call<List<ProfileSpecEntity>> call, Response<List<ProfileSpecEntity>> response) {
                if (response.isSuccessful()) {
                    // Cleared before adding, so a reload replaces the list rather than appending
                    // to it. A null or empty body leaves it empty.
                    areaList.clear();
                    List<ProfileSpecEntity> list = response.body();
                    if (list != null && !list.isEmpty()) {
                        areaList.addAll(list);
                    }
                    // Both requests run at the same time. A successful country reply does not
                    // touch the progress indicator, so the account reply or a failure turns it
                    // off.
                    getAccountInformation(userID);
                    getCountry();
                } else {
                    // On error neither follow-up request is made, so the form and country list
                    // stay empty.
                    showProgress(false);
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<List<ProfileSpecEntity>> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    public void getAccountInformation(long userID) {
        getApi().getAccountInformation(userID).enqueue(new Callback<RegistrationEntity>() {
            @Override
            public void onResponse(Call<RegistrationEntity> call, Response<RegistrationEntity> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    RegistrationEntity profile = response.body();
                    if (profile != null)
                        fillUserProfile(profile);
                } else
                    handleError(response.errorBody());
            }

            @Override
            public void onFailure(Call<RegistrationEntity> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void fillUserProfile(RegistrationEntity profile) {
        userNameField.setText(profile.name);

        // Each group is applied only when the server sent it with a name. A missing group keeps
        // the current field text and stored code.
        if (profile.nationality != null && profile.nationality.name != null)
            setNationality(profile.nationality.name, profile.nationality.alpha_3);
        if (profile.country_of_residence != null && profile.country_of_residence.name != null)
            setResidence(profile.country_of_residence.name, profile.country_of_residence.alpha_3);
        // The area is applied when either the English or the Arabic name is present, and
        // selectLang picks which one to show.
        if (profile.area_object != null && (profile.area_object.name_en != null || profile.area_object.name_ar != null))
            setArea(selectLang(profile.area_object.name_en, profile.area_object.name_ar), profile.area_object.id);
        emailAddress = profile.email;
        emailField.setText(emailAddress);
        mobileField.setText(profile.phone_number);
        setGender(profile.gender);

        if (profile.date_of_birth != null) {
            try {
                // A date that fails to parse is ignored and leaves birthdayDate as it was, so a
                // first load with a bad date shows no birthday.
                birthdayDate = serverDate.parse(profile.date_of_birth);
            } catch (ParseException ignored) {
            }
        }
        if (birthdayDate != null)
            dateField.setText(humanDate.format(birthdayDate));
    }

    private void updateUserInfo() {
        String name = userNameField.getText().toString().trim();
        // Only a loaded or picked date is sent; otherwise birthday stays null.
        String birthday = null;
        if (birthdayDate != null)
            birthday = serverDate.format(birthdayDate);
        String phone = mobileField.getText().toString().trim();

        // Checking stops at the first failing field and marks only that field.
        if (name.isEmpty()) {
            userNameField.setError(getString(R.string.required_field));
            return;
        }

        if (!Ui.isPhoneValid(phone)) {
            mobileField.setError(getString(R.string.incorrect_phone));
            return;
        }

        // The second argument is null in this request; email changes go through confirmPassword
        // instead.
        RegistrationRequest request = new RegistrationRequest(name, null, phone, areaID, birthday, gender, nationalityAlpha, residenceAlpha);
        updateUser(request);
    }

    public void updateUser(RegistrationRequest request) {
        showProgress(true);
        getApi().updateUser(userID, request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                showProgress(false);
                // The full save and the email change both end here, and on success they leave the
                // fragment through back navigation.
                if (response.isSuccessful()) {
                    Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                    activity.onBackPressed();
                } else
                    handleError(response.errorBody());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void updateEmail() {
        final String newEmail = emailField.getText().toString().trim();
        // An unchanged address only closes the keyboard, and no request is made.
        if (newEmail.equals(emailAddress)) {
            Ui.hideSoftKeyboard(activity, emailField);
            return;
        }

        if (!Ui.isEmailValid(newEmail)) {
            emailField.setError(getString(R.string.incorrect_email));
            return;
        }

        confirmPassword(newEmail);
    }

    /**
     * The request is built only when the dialog calls onPassword with the password it collected.
     */
    private void confirmPassword(final String newEmail) {
        GetPasswordDialog dialog = GetPasswordDialog.newInstance(R.string.confirmation, R.string.change_email);
        dialog.setPasswordListener(new GetPasswordDialog.OnPasswordDialogAction() {
            @Override
            public void onPassword(String password) {
                RegistrationRequest request = new RegistrationRequest(newEmail, password);
                updateUser(request);
            }
        });
        dialog.show(getChildFragmentManager(), GetPasswordDialog.class.getSimpleName());
    }

    public void getCountry() {
        getApi().getCountry().enqueue(new Callback<List<ProfileSpecEntity>>() {
            @Override
            public void onResponse(Call<List<ProfileSpecEntity>> call, Response<List<ProfileSpecEntity>> response) {
                if (response.isSuccessful()) {
                    countryList.clear();
                    List<ProfileSpecEntity> list = response.body();
                    if (list != null && !list.isEmpty())
                        countryList.addAll(list);
                } else
                    handleError(response.errorBody());
            }

            @Override
            public void onFailure(Call<List<ProfileSpecEntity>> call, Throwable t) {
                // A failure here also hides the progress indicator, which the account reply may
                // already have hidden.
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    // dialogType: AREA_TYPE, COUNTRY_TYPE (country of residence), GENDER_TYPE or NATIONALITY_TYPE
    private void showSpinner(int dialogType, final List<ProfileSpecEntity> list) {
        // An empty list means the matching load failed or returned nothing, so a warning replaces
        // the picker.
        if (list.isEmpty()) {
            Ui.showMessageAlert(activity, getString(R.string.warning), getString(R.string.network_error), true,
                    android.R.string.ok, null);
            return;
        }

        SpinnerDialog dialog = SpinnerDialog.newInstance(dialogType, list, activity.isEnglish);
        dialog.setListener(new SpinnerDialog.OnSpinnerDialogResult() {
            @Override
            public void onSpinnerDone(int type, String title, String code) {
                // The dialog reports the type it was opened with, and setField uses that type to
                // route the choice.
                setField(type, title, code);
            }
        });
        dialog.show(getChildFragmentManager(), SpinnerDialog.class.getSimpleName());
    }

    private void setField(int type, String title, String code) {
        LogUtils.LOGD(TAG, "type: %d, title: %s, code: %s", type, title, code);

        switch (type) {
            case Constants.GENDER_TYPE:
                setGender(code);
                break;

            case Constants.AREA_TYPE:
                // For areas the code must be a numeric string, which becomes the stored area ID.
                setArea(title, Integer.valueOf(code));
                break;

            case Constants.COUNTRY_TYPE:
                setResidence(title, code);
                break;

            case Constants.NATIONALITY_TYPE:
                setNationality(title, code);
                break;
        }
    }

    private void setGender(String gender) {
        this.gender = gender;
        // A real value such as male is shown as raw text, while NO_GENDER keeps the stored value
        // and shows the hint instead.
        if (!gender.equals(NO_GENDER))
            genderField.setText(gender);
        else
            genderField.setHint(R.string.profile_hint_gender);
    }

    private void setArea(String area, int areaID) {
        this.areaID = areaID;
        areaField.setText(area);
    }

    private void setResidence(String residence, String residenceAlpha) {
        this.residenceAlpha = residenceAlpha;
        countryField.setText(residence);
    }

    private void setNationality(String nationality, String nationalityAlpha) {
        this.nationalityAlpha = nationalityAlpha;
        nationalityField.setText(nationality);

    }
}
