/*
 * Robolectric tests of the information screens opened from the navigation drawer: about, FAQ,
 * terms (both from the drawer and from registration) and contact. The contact test records which
 * activity intent each tap starts, through the Robolectric shadow of the application. Before the
 * tap on the Instagram panel and the tap on the map panel, install() registers a fake app in the
 * shadow package manager, so the test can check whether the intent then targets that package.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import net.pellavex.garcon.fragment.TermsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void aboutUs() {
        App app = new App();
        OrdersTest.main(app);
        app.drawer(R.id.nav_about);
        // The about text comes from the backend, so the check waits until it appears.
        app.untilText("Order at restaurants from your phone: at the table, for pick-up or for delivery.");
    }

    @Test
    public void faqExpandsAnAnswer() {
        App app = new App();
        OrdersTest.main(app);
        app.drawer(R.id.nav_faq);
        app.untilText("How do I order at my table?");
        String answer = "Scan the QR code on your table, add items and place the order.";
        // The answer is hidden until its question is expanded.
        assertFalse(app.texts().contains(answer));
        ExpandableListView list = (ExpandableListView) app.view(R.id.faq_list);
        // A click on group 0 expands the first question, which shows its answer.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        app.untilText(answer);
    }

    @Test
    public void termsFromTheDrawerAndFromRegistration() {
        App app = new App();
        String terms = "By using the app you agree to pay for the orders you place.";
        OrdersTest.main(app);
        app.drawer(R.id.nav_terms);
        app.untilText(terms);
        // Logging out from the drawer leads to LoginActivity, where registration offers the terms
        // link.
        app.drawer(R.id.nav_logout);
        app.until(LoginActivity.class);
        app.click(R.id.sign_up_button).click(R.id.goto_tos);
        // The same terms text must show from both entry points.
        app.until(() -> app.fragment() instanceof TermsFragment).untilText(terms);
    }

    @Test
    public void contactUsCallWhatsAppInstagramAndMap() {
        App app = new App();
        OrdersTest.main(app);
        ((NavigationView) app.view(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_contact_us, 0);
        ((AppCompatActivity) app.top()).getSupportFragmentManager().executePendingTransactions();
        // A tap before the contact details arrive starts nothing and shows the network error
        // toast.
        assertNull(tap(app, R.id.whatsapp_panel));
        assertEquals(app.top().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        // The details come in the replacement's answer: until then a call has no number to dial
        Intent[] call = new Intent[1];
        // Taps again until a dial intent starts, that is, until the details with the number have
        // arrived. The array lets the lambda hand back that intent.
        app.until(() -> (call[0] = tap(app, R.id.call_panel)) != null);
        assertEquals(Intent.ACTION_DIAL, call[0].getAction());
        assertEquals("tel:+96522000000", call[0].getDataString());
        Intent whatsapp = tap(app, R.id.whatsapp_panel);
        assertEquals("https://api.whatsapp.com/send?phone=96550000000", whatsapp.getDataString());
        // With no app registered for the link, the intent carries no package and is left for the
        // system to resolve.
        assertNull(whatsapp.getPackage());
        install("https://www.instagram.com/", "com.instagram.android");
        // Once a handler for the package is registered, the Instagram tap targets that package.
        assertEquals("com.instagram.android", tap(app, R.id.insta_panel).getPackage());
        install("geo:29.3759,47.9774", "com.google.android.apps.maps");
        Intent map = tap(app, R.id.visit_panel);
        assertEquals("geo:29.3759,47.9774", map.getDataString());
        // The map intent carries both the geo location and the registered maps package.
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    /** Taps a view and returns the activity intent that the tap started, or null. */
    private static Intent tap(App app, int id) {
        // getNextStartedActivity removes the intent it returns, so each tap reads only what it
        // started itself.
        app.view(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Installs an app that views uri. */
    private static void install(String uri, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        // A handler only needs a package and an activity name for the package manager to resolve
        // the intent to it.
        info.activityInfo.name = pkg + ".Main";
        // The entry is matched for a VIEW intent limited to pkg, so only that package is seen as
        // able to open the uri.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg), info);
    }
}
