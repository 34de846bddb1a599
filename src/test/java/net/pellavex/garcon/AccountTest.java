/*
 * Robolectric tests that drive account flows through the App helper. They check what the screens
 * show and what App.backend() records: guest dine-in and pick-up details, logout and guest login
 * from the drawer, profile edits, email and password changes, and the language switch. Several
 * tests begin from loggedIn() or from profile(), which goes on to the profile once user 1's name
 * has loaded. The private helpers at the end read the drawer menu, choose picker entries, find and
 * fill the password prompt, and read or parse Gson objects.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;

import net.pellavex.garcon.fragment.CartFragment;
import net.pellavex.garcon.fragment.ChangePasswordFragment;
import net.pellavex.garcon.fragment.GuestInfoDineInFragment;
import net.pellavex.garcon.fragment.GuestInfoPickupFragment;
import net.pellavex.garcon.fragment.ProfileFragment;
import net.pellavex.garcon.fragment.TimeFragment;
import net.pellavex.garcon.model.LoginEntity;
import net.pellavex.garcon.network.Api;
import net.pellavex.garcon.network.ServiceGenerator;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Robolectric runs the activities, dialogs and toasts on the JVM, so ShadowDialog and ShadowToast
 * can inspect them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void guestDinesInByNameAndAnEndedGuestSessionReturnsToServices() {
        SharedPrefs.setShowTutorial(ctx);
        App app = new App().launch();
        app.until(SelectRoleActivity.class);
        app.click(R.id.dine_in_button).until(LoginActivity.class);
        app.click(R.id.skip_button).until(() -> app.fragment() instanceof GuestInfoDineInFragment);
        // Confirming with an empty name must put an error on the name field; the test waits for
        // that error before checking its text.
        app.click(R.id.confirm_button).until(() -> app.error(R.id.address_name) != null);
        assertEquals("This field may not be blank.", app.error(R.id.address_name));

        app.type(R.id.address_name, "Sam").unreachable(R.id.confirm_button);
        app.click(R.id.confirm_button);
        ScanActivity scan = app.until(ScanActivity.class);
        // The guest's name is read from the backend user record under the user ID the app stored.
        assertEquals("Sam", str(App.backend().users.get(SharedPrefs.getUserID(ctx)), "name"));
        assertTrue(SharedPrefs.isGuestDineIn(ctx));

        // barcodeResult is called directly with a QR_CODE result, so no camera is involved.
        // ScanActivity passes the result's text to MainActivity and finishes.
        scan.barcodeResult(new BarcodeResult(new com.google.zxing.Result("garcon-table-11-1", null, null,
                BarcodeFormat.QR_CODE), null));
        app.until(MainActivity.class);
        app.untilText("Today's special").click(R.id.exit_button);
        // Only a positive table session ID is required, which shows the check-in stored one.
        assertTrue(SharedPrefs.getTableSession(ctx) > 0);

        // Staff closes the table; on the next start the guest session is refused.
        App.backend().closeSession(SharedPrefs.getTableSession(ctx));
        app.top().finish();
        // button1 is the positive button of the alert. Confirming it must bring back role
        // selection.
        app.launch().untilText("Your guest session has ended").click(android.R.id.button1);
        app.until(SelectRoleActivity.class);
    }

    @Test
    public void guestGivesPickupDetailsFromTheCart() {
        // Nothing is launched yet. The backend and preferences are seeded first, then MainActivity
        // is started directly.
        App app = new App();
        // A guest's pick-up basket at Burger Barn Salmiya, as adding dishes leaves it.
        Backend b = App.backend();
        b.baskets.put(900L, json("{id:900,owner:0,tablesession:0,branch:11,delivery_type:'pick_up',status:'open',"
                + "is_placed:false,lines:[901]}"));
        b.lines.put(901L, json("{id:901,basket:900,product:1003,quantity:5,payment_status:'not-paid',"
                + "is_complementary:false,order:0,items:[]}"));
        // The role, branch 11 and basket 900 match the seeded records, so the cart opens without a
        // login or a branch choice.
        SharedPrefs.setRole(ctx, Constants.ROLE_PICK_UP);
        SharedPrefs.setBranchID(ctx, 11);
        SharedPrefs.setBasketID(ctx, 900);
        MainActivity main = app.start(new Intent(ctx, MainActivity.class)).until(MainActivity.class);
        // The cart is pushed straight onto MainActivity's fragment stack. Waiting for "Fries"
        // confirms the cart has shown its content.
        main.getFragmentStack().push(new CartFragment());
        app.untilText("Fries");
        app.fragment().getView().findViewById(R.id.place_order_button).performClick();
        app.until(() -> app.fragment() instanceof GuestInfoPickupFragment);

        // Only the email is malformed here ("sam"), so the test waits for an error on that field
        // and checks its text.
        app.type(R.id.address_name, "Sam").type(R.id.address_email, "sam").type(R.id.address_mobile, "+96551234567");
        app.click(R.id.confirm_button).until(() -> app.error(R.id.address_email) != null);
        assertEquals("Enter a valid email address.", app.error(R.id.address_email));

        app.type(R.id.address_email, "sam@example.com").unreachable(R.id.confirm_button);
        app.click(R.id.confirm_button).until(() -> app.fragment() instanceof TimeFragment);
        // The guest record is found by the guest ID the app stored. Its token must be among the
        // tokens the app kept.
        JsonObject guest = b.guests.get(SharedPrefs.getGuestID(ctx));
        assertEquals("sam@example.com", str(guest, "email"));
        assertTrue(SharedPrefs.getGuestTokens(ctx).contains(str(guest, "token")));
    }

    @Test
    public void logoutFromTheDrawerThenLoginFromItAsAGuest() {
        App app = loggedIn();
        // Confirming the logout must remove token1 from the backend and leave the stored token
        // empty.
        app.drawer(R.id.nav_logout);
        app.untilText("Do you want to log out?").click(android.R.id.button1);
        app.until(SelectRoleActivity.class);
        assertFalse(App.backend().tokens.containsKey("token1"));
        assertEquals("", SharedPrefs.getToken(ctx));

        // Skipping the service lands on MainActivity with no login. The drawer's logout item then
        // reads Login and addresses are hidden, and choosing that item opens LoginActivity.
        app.click(R.id.skip_service_button).until(MainActivity.class);
        assertEquals("Login", menu(app).findItem(R.id.nav_logout).getTitle().toString());
        assertFalse(menu(app).findItem(R.id.nav_addresses).isVisible());
        app.drawer(R.id.nav_logout);
        app.until(LoginActivity.class);
    }

    @Test
    public void profileIsReadEditedAndSavedButNotWithoutAName() {
        App app = profile();
        // Before any edit, user 1's area shows as Salmiya.
        assertEquals("Salmiya", app.text(R.id.profile_area));
        // A name made of one space is rejected like an empty one.
        app.type(R.id.profile_name, " ").click(R.id.save_change_button);
        assertEquals("This field is required", app.error(R.id.profile_name));

        app.type(R.id.profile_name, "Tess User");
        pick(app, R.id.profile_gender, "female");
        pick(app, R.id.profile_area, "Hawally");
        pick(app, R.id.profile_country, "Egypt");
        pick(app, R.id.profile_nationality, "India");
        app.click(R.id.bday_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May. The label reads 15/5/1990 and the
        // saved date is 1990-05-15.
        picker.updateDate(1990, 4, 15);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        app.idle(100);
        assertEquals("15/5/1990", app.text(R.id.profile_age));
        app.click(R.id.save_change_button).until(() -> !(app.fragment() instanceof ProfileFragment));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        JsonObject u = App.backend().users.get(1L);
        // The six fields are joined into one string for a single comparison. Hawally is saved as
        // area 2, and country and nationality are saved as alpha-3 codes.
        assertEquals("Tess User|female|2|EGY|IND|1990-05-15", String.join("|", str(u, "name"), str(u, "gender"),
                str(u, "area"), str(u, "country_of_residence"), str(u, "nationality"), str(u, "date_of_birth")));
    }

    @Test
    public void emailChangeAsksForThePassword() {
        App app = profile();
        app.type(R.id.profile_email, "new@example.com");
        // A wrong password brings up the error alert and leaves the email on the backend
        // unchanged.
        password(app, "wrong");
        app.untilText("Wrong password.").click(android.R.id.button1);
        assertEquals("user@example.com", str(App.backend().users.get(1L), "email"));

        // password123 is user 1's password on the backend, so the change goes through and the
        // profile closes.
        password(app, "password123");
        app.until(() -> !(app.fragment() instanceof ProfileFragment));
        assertEquals("new@example.com", str(App.backend().users.get(1L), "email"));
    }

    @Test
    public void passwordChangeRetiresTheOldPassword() throws Exception {
        App app = profile();
        app.click(R.id.change_password_button).until(() -> app.fragment() instanceof ChangePasswordFragment);
        // Only the old password is wrong, so the error is expected on that field alone.
        app.type(R.id.old_password, "wrongpass").type(R.id.new_password, "newpass456").type(R.id.confirm_password, "newpass456");
        app.click(R.id.confirm_changes_button).until(() -> app.error(R.id.old_password) != null);
        assertEquals("Your old password was entered incorrectly.", app.error(R.id.old_password));

        app.type(R.id.old_password, "password123").unreachable(R.id.confirm_changes_button);
        app.click(R.id.confirm_changes_button).until(() -> app.fragment() instanceof ProfileFragment);
        // The backend record must now hold the new password.
        assertEquals("newpass456", str(App.backend().users.get(1L), "password"));
        // A direct login through the Retrofit service with the old password must be refused. The
        // error body is also the assertion message, so a failure prints what the server said.
        String refused = ServiceGenerator.createService(Api.class)
                .login(new LoginEntity("user@example.com", "password123")).execute().errorBody().string();
        assertTrue(refused, refused.contains("Unable to log in"));
    }

    @Test
    public void languageSwitchesToArabicAndBack() {
        App app = loggedIn();
        // Nationality KWT and a leap-day birthday are set on the record before the profile is
        // loaded in Arabic.
        App.backend().users.get(1L).addProperty("nationality", "KWT");
        App.backend().users.get(1L).addProperty("date_of_birth", "1992-02-29");
        app.drawer(R.id.nav_change_language);
        // The test waits for the Arabic screen text, then for the user's language on the backend
        // to become ar.
        app.click(R.id.ar_button).untilText("المطاعم");
        app.until(() -> "ar".equals(str(App.backend().users.get(1L), "language")));
        // The country names come from the replacement in the language the requests now ask for.
        app.drawer(R.id.nav_profile);
        app.untilText("الكويت").untilText("الملف الشخصي");
        // The app supports right to left: the profile reads right to left, the birthday apart from its label
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.view(R.id.bday_button).getLayoutDirection());
        // The birthday goes out in Western digits, as the server reads dates
        app.click(R.id.save_change_button).until(() -> !(app.fragment() instanceof ProfileFragment));
        // 1992 is a leap year, so 1992-02-29 is a valid date and must come back unchanged.
        assertEquals("1992-02-29", str(App.backend().users.get(1L), "date_of_birth"));

        app.drawer(R.id.nav_change_language);
        app.click(R.id.en_button).untilText("Restaurants");
        app.until(() -> "en".equals(str(App.backend().users.get(1L), "language")));
    }

    /** User 1 logged in for pick-up, as a login leaves it, on the vendor list. */
    private App loggedIn() {
        App app = new App().loggedIn(1);
        SharedPrefs.setRole(ctx, Constants.ROLE_PICK_UP);
        app.start(new Intent(ctx, MainActivity.class)).until(MainActivity.class);
        return app;
    }

    /**
     * The wait also needs the name field to read Test User, so the record has loaded before a test
     * edits fields.
     */
    private App profile() {
        App app = loggedIn();
        app.drawer(R.id.nav_profile);
        return app.until(() -> app.fragment() instanceof ProfileFragment && app.text(R.id.profile_name).equals("Test User"));
    }

    /**
     * The drawer's menu, used to read item titles and visibility.
     */
    private static android.view.Menu menu(App app) {
        return ((NavigationView) app.view(R.id.nav_view)).getMenu();
    }

    /** Opens a picker and taps the entry with that text. */
    private static void pick(App app, int field, String entry) {
        // The field must then show the chosen text, which confirms the pick took effect.
        app.picker(field, entry).tap(entry);
        assertEquals(entry, app.text(field));
    }

    /** The first field under v. */
    private static EditText field(View v) {
        // Depth-first search, children in order. It returns null when no EditText is under v. For
        // the password prompt it finds its single field.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /** Presses Done on the e-mail field and answers the password prompt. */
    private static void password(App app, String password) {
        ((EditText) app.view(R.id.profile_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The short idle lets the prompt open before its window is searched. button1 is its OK
        // button.
        app.idle(100);
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(password);
        app.click(android.R.id.button1);
    }

    private static String str(JsonObject o, String k) {
        // A missing key and a JSON null both give null. Numbers come back as text, for example
        // area 2 as "2".
        return o.get(k) == null || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    /**
     * Gson parses leniently here, so the fixtures' unquoted keys and single-quoted strings are
     * accepted.
     */
    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }
}
