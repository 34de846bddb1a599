/*
 * Robolectric tests of signing in and registering. atLogin starts each test from the app's
 * launcher with the tutorial already seen. It goes through the service chooser to LoginFragment;
 * the button picked there decides where a successful login leads (MainActivity,
 * AddressModeActivity or ScanActivity). Facebook and Google sign-in are completed by answer(),
 * which delivers the outside screen's result to the activity on top. Each test then checks the
 * stored token and user id against the backend's token map and user records, and registration
 * tests check the field errors and the terms gate in their order.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pellavex.garcon.fragment.GuestInfoDineInFragment;
import net.pellavex.garcon.fragment.LoginFragment;
import net.pellavex.garcon.fragment.RegisterFragment;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void wrongPasswordShowsTheServersMessageThenTheRightOneLogsIn() {
        // Pick-up is chosen, so a successful login leads to MainActivity.
        App app = atLogin(R.id.pick_up_button);
        logIn(app, "user@example.com", "wrong-password");
        // The server's own error text is shown in a dialog, which must be dismissed before trying
        // again.
        app.untilText("Unable to log in with provided credentials.").click(android.R.id.button1);
        logIn(app, "user@example.com", "password123").until(MainActivity.class);
        // The stored token has a six-character prefix ahead of the key the backend maps to user 1.
        assertEquals(Long.valueOf(1), App.backend().tokens.get(SharedPrefs.getToken(ctx()).substring(6)));
        assertEquals(1, SharedPrefs.getUserID(ctx()));
    }

    @Test
    public void loginActiveElsewhereAsksThenConfirmsAndGoesToTheAddressMode() {
        App app = atLogin(R.id.delivery_button);
        // A token already held by user 1 makes the backend report the account as logged in on
        // another device.
        App.backend().tokens.put("elsewhere", 1L);
        logIn(app, "user@example.com", "password123");
        app.untilText("You are logged in on another device. Log out there and log in here?");
        app.click(android.R.id.button1).until(AddressModeActivity.class);
        // Confirming logs the other device out: its token is gone and a new one belongs to the
        // user.
        assertFalse(App.backend().tokens.containsKey("elsewhere"));
        assertEquals(Long.valueOf(1), App.backend().tokens.get(SharedPrefs.getToken(ctx()).substring(6)));
    }

    @Test
    public void facebookSignInLogsInAndGoesToTheScanner() {
        App app = atLogin(R.id.dine_in_button);
        app.click(R.id.fb_fake_login_button);
        // Delivers a successful result carrying access token fb-1 to the Facebook login request,
        // as the Facebook screen would.
        answer(app, new Intent(LoginButton.ACTION_LOGIN), Activity.RESULT_OK,
                new Intent().putExtra(CallbackManager.EXTRA_ACCESS_TOKEN, "fb-1"));
        app.until(ScanActivity.class);
        assertTrue(SharedPrefs.isFBLogin(ctx()));
        // The backend creates a user from the Facebook token, and the app stores that user's id.
        JsonObject user = App.backend().user("fb-1@facebook.example");
        assertEquals(user.get("id").getAsLong(), SharedPrefs.getUserID(ctx()));
    }

    @Test
    public void cancelledGoogleSignInShowsItsStatusThenSignInLogsIn() {
        App app = atLogin(R.id.pick_up_button);
        app.click(R.id.google_login_button);
        answer(app, new Intent(GoogleSignIn.ACTION_SIGN_IN), Activity.RESULT_CANCELED, null);
        // A cancelled result is shown as a dialog with the sign-in status code; dismissing it
        // allows another try.
        app.untilText("Google StatusCode:12501").click(android.R.id.button1);
        app.click(R.id.google_login_button);
        answer(app, new Intent(GoogleSignIn.ACTION_SIGN_IN), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-1"));
        app.until(MainActivity.class);
        assertTrue(SharedPrefs.isGoogleLogin(ctx()));
        // A successful Google result creates the matching user on the backend.
        assertNotNull(App.backend().user("g-1@google.example"));
    }

    @Test
    public void registerWithAnAreaAfterReadingTheTermsLogsIn() {
        App app = atRegister();
        app.click(R.id.goto_tos).untilText("By using the app you agree to pay for the orders you place.");
        // An area the server names in Arabic only is not listed in English, and the others keep their ids
        JsonArray areas = JsonParser.parseString("[{id: 9, name_ar: 'الشويخ', governorate: 1}]").getAsJsonArray();
        // The Arabic-only area is put first and the seed areas follow, so the list keeps its
        // positions only if that entry is left out.
        areas.addAll(App.backend().seed.getAsJsonArray("areas"));
        App.backend().seed.add("areas", areas);
        // Going back from the terms reloads the register screen, which fetches the areas changed
        // just above.
        app.top().onBackPressed();
        app.until(() -> app.fragment() instanceof RegisterFragment);
        Spinner area = (Spinner) app.view(R.id.area_spinner);
        app.until(() -> area.getCount() == 4);
        // Position 1 must give area id 2 (checked below), which shows the skipped entry did not
        // move the ids.
        area.setSelection(1);
        fill(app, "Jane", "jane@example.com", "secret123", "secret123");
        ((CheckBox) app.view(R.id.tos_checkbox)).setChecked(true);
        app.unreachable(R.id.create_account);
        app.click(R.id.create_account).until(MainActivity.class);
        JsonObject user = App.backend().user("jane@example.com");
        // The first and last name are joined into one name on the backend.
        assertEquals("Jane Doe", user.get("name").getAsString());
        assertEquals(2, user.get("area").getAsLong());
        assertEquals(user.get("id").getAsLong(), SharedPrefs.getUserID(ctx()));
    }

    @Test
    public void registerStopsAtEachFieldCheckWithItsMessage() {
        App app = atRegister();
        fill(app, "", "jane@example.com", "secret123", "secret123");
        // Each call of fill fixes the field that failed before and breaks the next one, so the
        // checks run in this order: first name, email, password length, password match.
        assertEquals("This field is required", app.click(R.id.create_account).error(R.id.first_name));
        fill(app, "Jane", "jane@", "secret123", "secret123");
        assertEquals("Incorrect email", app.click(R.id.create_account).error(R.id.email));
        fill(app, "Jane", "jane@example.com", "secret", "secret");
        // Six characters are too few; the password must have at least 8.
        assertEquals("Password must be at least 8 characters", app.click(R.id.create_account).error(R.id.password));
        fill(app, "Jane", "jane@example.com", "secret123", "secret124");
        assertEquals("Passwords do not match", app.click(R.id.create_account).error(R.id.confirm_password));
        fill(app, "Jane", "jane@example.com", "secret123", "secret123");
        app.click(R.id.create_account).idle(500);
        // With every field valid but the terms unchecked, a toast is the only result.
        assertEquals("Please agree to the terms and conditions", ShadowToast.getTextOfLatestToast());
        // No account is created when the form is refused.
        assertNull(App.backend().user("jane@example.com"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatLogsIn() {
        App app = atLogin(R.id.pick_up_button);
        app.click(R.id.forgot_password_button).type(R.id.email_field, "user@example.com").click(R.id.send_button);
        app.until(() -> app.view(R.id.confirm_panel).isShown());
        // The reset token is read from the backend in place of an email sent to the user.
        app.type(R.id.token_field, App.backend().resetToken("user@example.com"))
                .type(R.id.password_field, "newpass123").click(R.id.send_button);
        // A successful reset leads back to the login screen with a "Done" toast.
        app.until(() -> app.fragment() instanceof LoginFragment);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        logIn(app, "user@example.com", "newpass123").until(MainActivity.class);
    }

    @Test
    public void skipWithoutAnAccountIsRoutedByService() {
        // Skipping without an account depends on the service: pick-up goes to the main screen,
        // delivery goes to address entry.
        atLogin(R.id.pick_up_button).click(R.id.skip_button).until(MainActivity.class);
        atLogin(R.id.delivery_button).click(R.id.skip_button).until(AddressActivity.class);
        App app = atLogin(R.id.dine_in_button).click(R.id.skip_button);
        app.until(() -> app.fragment() instanceof GuestInfoDineInFragment);
        // Dine-in as a guest asks for guest details and stores no token.
        assertEquals("", SharedPrefs.getToken(ctx()));
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** From the app's start (tutorial seen, no account) to the login screen through a service. */
    private static App atLogin(int service) {
        // Marks the tutorial as seen, so the launch goes on to the service chooser.
        SharedPrefs.setShowTutorial(ctx());
        App app = new App().launch();
        app.until(SelectRoleActivity.class);
        // The service button both records the choice and opens the login screen.
        app.click(service).until(LoginActivity.class);
        app.until(() -> app.fragment() instanceof LoginFragment);
        return app;
    }

    private static App atRegister() {
        App app = atLogin(R.id.pick_up_button).click(R.id.sign_up_button);
        app.until(() -> app.fragment() instanceof RegisterFragment);
        return app;
    }

    private static App logIn(App app, String email, String password) {
        // Returns the App so the caller can chain the check on where the login leads.
        return app.type(R.id.login_email, email).type(R.id.login_password, password).click(R.id.login_button);
    }

    private static void fill(App app, String first, String email, String password, String confirm) {
        app.type(R.id.first_name, first).type(R.id.last_name, "Doe").type(R.id.email, email)
                .type(R.id.phone_number, "99998888").type(R.id.password, password).type(R.id.confirm_password, confirm);
    }

    /** The outside sign-in screen answers the request the login screen started. */
    private static void answer(App app, Intent request, int result, Intent data) {
        // receiveResult pairs the result with the request the activity started, so this only works
        // after the sign-in button has started that request.
        shadowOf(app.top()).receiveResult(request, result, data);
        // A short idle lets the activity handle the result before the caller's checks.
        app.idle(100);
    }
}
