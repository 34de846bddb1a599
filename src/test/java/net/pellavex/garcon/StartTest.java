/*
 * Robolectric tests of where the app goes on launch and from the tutorial and service screens.
 * Each test stores preferences (token, table session, tutorial flag, role) before it launches,
 * because routing depends on them: the splash then the tutorial on a fresh install, the services
 * screen, the table's menu, or the offers for an offer push. Further tests page through the
 * tutorial and use the role buttons and drawer entries, checking the role and basket stored along
 * the way. ctx() gives the Robolectric application that all preference calls share.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import net.pellavex.garcon.fragment.OffersFragment;
import net.pellavex.garcon.fragment.RestaurantMenuFragment;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallGoesToTheTutorialAfterTheSplash() {
        App app = new App().launch();
        // After 1000 ms the splash must still be on top; only then does until wait for the
        // tutorial.
        app.idle(1000);
        assertTrue(app.top() instanceof SplashActivity);
        app.until(TutorialActivity.class);
        app.untilText("Find a restaurant");
    }

    @Test
    public void storedTokenWithoutTableSessionGoesToServices() {
        SharedPrefs.setToken(RuntimeEnvironment.getApplication(), "abc");
        App app = new App().launch();
        app.until(SelectRoleActivity.class);
        // A stored token with no table session must route to the services with the session still
        // 0.
        assertEquals(0, SharedPrefs.getTableSession(app.top()));
    }

    @Test
    public void startRoutesByTableSessionTutorialAndPushData() {
        // Logged in and seated at table 1: the update check answers no update, then the table's menu.
        App app = new App().loggedIn(1);
        SharedPrefs.setTableSession(ctx(), App.backend().seat(1, "garcon-table-11-1"));
        SharedPrefs.setTable(ctx(), 1);
        SharedPrefs.setBranchID(ctx(), 11);
        app.launch().until(MainActivity.class);
        app.until(() -> app.fragment() instanceof RestaurantMenuFragment);

        // Logged out after the tutorial was seen: the services.
        SharedPrefs.reset(ctx(), true);
        SharedPrefs.setShowTutorial(ctx());
        new App().launch().until(SelectRoleActivity.class);

        // Logged in, opened from a tapped offer notification: the offers.
        App push = new App().loggedIn(1);
        // These extras copy an offer push's data, as a tapped notification would pass them to the
        // splash.
        push.start(new Intent(ctx(), SplashActivity.class).putExtra("notification_type", "offer")
                .putExtra("message_en", "Two for one"));
        push.until(MainActivity.class);
        push.until(() -> push.fragment() instanceof OffersFragment);
    }

    @Test
    public void tutorialPagesThroughToServicesAndReplaysFromTheDrawer() {
        App app = new App().launch();
        app.until(TutorialActivity.class);
        app.untilText("Find a restaurant");
        ViewPager pager = (ViewPager) app.view(R.id.tutorial_viewpager);
        // The tutorial has 3 pages. Two Next clicks reach index 2, the last page, where Next reads
        // "Start" and Skip is hidden but still takes its space (INVISIBLE).
        assertEquals(3, pager.getAdapter().getCount());
        app.click(R.id.next_button).click(R.id.next_button);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Start", app.text(R.id.next_button));
        assertEquals(View.INVISIBLE, app.view(R.id.skip_button).getVisibility());
        app.click(R.id.next_button).until(SelectRoleActivity.class);
        // Finishing the tutorial must set the tutorial flag.
        assertTrue(SharedPrefs.isShowTutorial(ctx()));

        app.click(R.id.skip_service_button).until(MainActivity.class);
        app.drawer(R.id.nav_tutorial).until(TutorialActivity.class);
        // Replaying from the drawer shows the tutorial again, and Skip returns straight to
        // MainActivity.
        app.untilText("Scan your table").click(R.id.skip_button).until(MainActivity.class);
    }

    @Test
    public void serviceChoiceRoutesAndSwitchesFromTheDrawer() {
        App app = new App().loggedIn(1);
        SharedPrefs.setShowTutorial(ctx());
        app.launch().until(SelectRoleActivity.class);
        app.click(R.id.delivery_button).until(AddressModeActivity.class);
        assertEquals(Constants.ROLE_DELIVERY, SharedPrefs.getRole(ctx()));
        app.click(R.id.toolbar_back_arrow).until(SelectRoleActivity.class);
        app.click(R.id.pick_up_button).until(MainActivity.class);
        assertEquals(Constants.ROLE_PICK_UP, SharedPrefs.getRole(ctx()));

        // A stored basket id of 7 must be reset to 0 when the service is switched from the drawer.
        SharedPrefs.setBasketID(ctx(), 7);
        app.drawer(R.id.nav_services).until(SelectRoleActivity.class);
        assertEquals(0, SharedPrefs.getBasketID(ctx()));
        app.click(R.id.dine_in_button).until(ScanActivity.class);
        assertEquals(Constants.ROLE_DINE_IN, SharedPrefs.getRole(ctx()));
        // Switching to dine-in keeps the login: the token is still stored when the scanner opens.
        assertTrue(SharedPrefs.getToken(ctx()).length() > 0);
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }
}
