/*
 * Shared base for the app's screens. It builds a fragment back stack on the fragment_container
 * view, decides English or Arabic from the saved preference or the device locale, and copies that
 * choice into the static ServiceGenerator.language. Subclasses call the toolbar, progress and
 * floating button helpers after setContentView, because each helper looks its view up by id in the
 * current layout. Failed requests from Retrofit callbacks go through handleError. It logs them to
 * Firebase Analytics and reads known JSON fields. Then it either shows a dialog or takes over
 * navigation: it logs out, sends the user to rescan, or posts a DoubleLoginEvent on the EventBus.
 */
package net.pellavex.garcon;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Locale;

import net.pellavex.garcon.model.DoubleLoginEvent;
import net.pellavex.garcon.model.ServerError;
import net.pellavex.garcon.network.Api;
import net.pellavex.garcon.network.ServiceGenerator;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.FragmentBackStack;
import net.pellavex.garcon.util.SharedPrefs;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * One Retrofit service and one Gson instance are static, so every activity shares them through
     * getApi and getGson.
     */
    private static final Api API = ServiceGenerator.createService(Api.class);
    private static final Gson GSON = new Gson();

    /**
     * Both locales come from the application singleton when the activity object is constructed, so
     * GarconApplication.onCreate must already have set it; checkEnglish compares them.
     */
    private final Locale currentLocale = GarconApplication.getInstance().getCurrentLocale();
    private final Locale arabicLocale = GarconApplication.getInstance().getArabicLocale();

    /**
     * Subclasses push their fragments through this stack, as LoginActivity does with
     * LoginFragment.
     */
    protected FragmentBackStack fragmentBackStack;
    /**
     * Set once in onCreate and not updated by changeLang, so a language change only shows in
     * activities created afterwards.
     */
    public boolean isEnglish;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentBackStack = new FragmentBackStack(getSupportFragmentManager(), R.id.fragment_container);
        isEnglish = checkEnglish();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // ServiceGenerator.language is a static shared by every activity, so the most recently
        // created activity sets it for the whole process.
        ServiceGenerator.language = isEnglish ? Constants.EN : Constants.AR;
    }

    public boolean isLogin() {
        // A null or empty stored token both count as logged out.
        String token = SharedPrefs.getToken(this);
        return token != null && !token.isEmpty();
    }

    // Role 1 is dine-in
    public boolean isRoleDePick() {
        // Returns true for any stored role that is not the dine-in one, so pick-up and delivery
        // both give true.
        return SharedPrefs.getRole(this) != Constants.ROLE_DINE_IN;
    }

    public FragmentBackStack getFragmentStack() {
        return fragmentBackStack;
    }

    /**
     * On a main screen the menu button shows and the back arrow hides, elsewhere the reverse; the
     * floating button flag is still filtered by role.
     */
    public void showMainMenu(boolean isMain, boolean showFAB) {
        toolbarMainMenuShow(isMain);
        toolbarBackButtonShow(!isMain);
        floatingActionButtonShow(showFAB);
    }

    public void toolbarTitle(int strId) {
        // Requires toolbar_title in the current layout, since findViewById returns null otherwise.
        final TextView titleView = findViewById(R.id.toolbar_title);
        titleView.setText(strId);
    }

    public void toolbarTitle(String string) {
        final TextView titleView = findViewById(R.id.toolbar_title);
        titleView.setText(string);
    }

    public void setRootWhiteColor(boolean value) {
        View rootView = findViewById(R.id.root_layout);
        // True gives a white background, false a black one.
        rootView.setBackgroundResource(value ? android.R.color.white : android.R.color.black);
    }

    public void toolbarMainMenu(View.OnClickListener onClickListener) {
        View mainMenuButton = findViewById(R.id.toolbar_main_menu);
        // Showing the button here and attaching the listener lets toolbarMainMenuShow hide it
        // later without clearing the listener.
        mainMenuButton.setVisibility(View.VISIBLE);
        mainMenuButton.setOnClickListener(onClickListener);
    }

    public void toolbarMainMenuShow(boolean value) {
        findViewById(R.id.toolbar_main_menu).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void toolbarBackButton() {
        View backButton = findViewById(R.id.toolbar_back_arrow);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow goes through onBackPressed, so it follows the same path as the system
                // back key.
                onBackPressed();
            }
        });
    }

    public void toolbarBackButtonShow(boolean value) {
        findViewById(R.id.toolbar_back_arrow).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void floatingActionButtonShow(boolean value) {
        // The role is read on every call, so a role stored after onCreate takes effect on the next
        // call.
        int role = SharedPrefs.getRole(this);
        FloatingActionButton fab = findViewById(R.id.fab);
        // The button is only available for the dine-in role
        if (role == Constants.ROLE_DINE_IN) {
            if (value) {
                // The isShown checks skip show or hide when the button is already in the requested
                // state.
                if (!fab.isShown()) {
                    fab.show();
                }
            } else {
                if (fab.isShown()) {
                    fab.hide();
                }
            }
        } else {
            // Any role other than dine-in hides the button, whatever value was passed.
            fab.hide();
        }
    }

    public Api getApi() {
        return API;
    }

    public Gson getGson() {
        return GSON;
    }

    /**
     * The error body read as type, or null when it is empty or not JSON, such as a gateway's page.
     */
    public <T> T parseError(String body, Class<T> type) {
        try {
            return GSON.fromJson(body, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public void handleError(final ResponseBody response) {
        try {
            // Reading the body as a string consumes it; the text goes to the String overload only
            // while the activity is alive, and a read failure ends the call with nothing shown.
            String string = response.string();
            if (!isDestroyed()) {
                handleError(string);
            }
        } catch (Exception ignored) {

        }
    }

    private boolean isJSONValid(String response) {
        try {
            // Only a JSON object passes; a JSON array or plain text fails, so such bodies reach
            // the dialog unchanged.
            new JSONObject(response);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public void handleError(String errorStr) {
        // A destroyed activity cannot host a dialog, so nothing is logged or shown after
        // destruction.
        if (isDestroyed()) {
            return;
        }

        String errorMessage = errorStr;
        if (errorMessage == null || errorMessage.isEmpty()) {
            // A null or empty input is replaced so that analytics and the dialog always get some
            // text.
            errorMessage = "Server error";
        }

        if (mFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            // The whole response text is logged before any parsing, under the api_failure event.
            params.putString("full_response", errorMessage);
            mFirebaseAnalytics.logEvent("api_failure", params);
        }

        // Fields are checked in a fixed order and only the first non-empty one counts. For
        // example, {"detail":"x","email":["y"]} shows x. Three fields trigger actions instead of a
        // dialog: a detail equal to INVALID_TOKEN, tablesession and show_popup. A JSON object that
        // matches no field is shown as its raw text.
        if (isJSONValid(errorMessage)) {
            ServerError error = getGson().fromJson(errorMessage, ServerError.class);

            if (error.detail != null && !error.detail.isEmpty()) {
                if (error.detail.equals(Constants.INVALID_TOKEN)) {
                    // Returning here means no dialog is opened over an activity that is finishing.
                    logoutAction();
                    return;
                } else {
                    errorMessage = error.detail;
                }
            } else if (error.non_field_errors != null && !error.non_field_errors.isEmpty()) {
                // List fields contribute only their first entry.
                errorMessage = error.non_field_errors.get(0);
            } else if (error.tablesession != null && !error.tablesession.isEmpty()) {
                qrAction();
                return;
            } else if (error.Email != null && !error.Email.isEmpty()) {
                errorMessage = error.Email.get(0);
            } else if (error.email != null && !error.email.isEmpty()) {
                errorMessage = error.email.get(0);
            } else if (error.current_password != null && !error.current_password.isEmpty()) {
                errorMessage = error.current_password.get(0);
            } else if (error.error != null && !error.error.isEmpty()) {
                errorMessage = error.error;
            } else if (error.basket_lines != null && !error.basket_lines.isEmpty()) {
                errorMessage = error.basket_lines.get(0);
            } else if (error.pk != null && !error.pk.isEmpty()) {
                errorMessage = error.pk;
            } else if (error.message != null && !error.message.isEmpty()) {
                errorMessage = error.message;
            } else if (error.show_popup != null && !error.show_popup.isEmpty()) {
                // LoginActivity subscribes to this event and offers to repeat the last login with
                // confirmation.
                EventBus.getDefault().post(new DoubleLoginEvent(error.show_popup.get(0)));
                return;
            } else if (error.phone_number != null && !error.phone_number.isEmpty()) {
                errorMessage = error.phone_number.get(0);
            }
        }

        // The dialog cannot be dismissed by back or an outside tap, only by its OK button.
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private void logoutAction() {
        // Stored preferences are reset with the flag true; finish keeps back from returning to a
        // screen that needs the cleared token.
        SharedPrefs.reset(this, true);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void qrAction() {
        Toast.makeText(this, R.string.please_scan, Toast.LENGTH_LONG).show();
        // Dine-in data is reset before ScanActivity opens, so the user starts a fresh table
        // session by scanning.
        SharedPrefs.dineInReset(this);
        startActivity(new Intent(this, ScanActivity.class));
        finish();
    }

    public void showProgress(boolean value) {
        // Requires gn_progress_bar in the current layout.
        findViewById(R.id.gn_progress_bar).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void actionDial(String phoneNo) {
        // A null or empty number shows a toast instead. ACTION_DIAL opens the dialer with the
        // number filled in but does not place the call. An exception from startActivity, such as
        // no app handling the intent, is shown as a toast.
        if (phoneNo != null && !phoneNo.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNo));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.incorrect_phone, Toast.LENGTH_LONG).show();
        }
    }

    public void changeLang(String lang) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The code is lower-cased first, so "AR" becomes the locale ar. Both the JVM default and
        // the resources configuration change, and only resources loaded afterwards use it.
        Locale locale = new Locale(lang.toLowerCase());
        Locale.setDefault(locale);
        conf.setLocale(locale);
        res.updateConfiguration(conf, dm);
    }

    public boolean checkEnglish() {
        String fromPrefs = SharedPrefs.getLanguage(this);
        // A stored DEFAULT defers to the device locale captured at app start, giving English
        // unless it equals the Arabic locale. Any other stored value gives English unless it
        // equals AR exactly.
        if (fromPrefs.equals(Constants.DEFAULT)) {
            return !currentLocale.equals(arabicLocale);
        } else {
            return !fromPrefs.equals(Constants.AR);
        }
    }
}
