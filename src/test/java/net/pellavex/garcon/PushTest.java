/*
 * Robolectric tests of push handling and of the screens that pushes and errors lead to. They cover
 * FCM token registration, notifications built from pushes, taps that open offers or an order,
 * table seating, forced logout after a second login, error responses, and a table session closed
 * by staff. A push is either delivered with app.push or passed straight to
 * FCMService.onMessageReceived, using the data map from App.lastPush. notification() reads the
 * posted notification that has id 42, so each test checks the latest notification with that id.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import net.pellavex.garcon.fragment.ConfirmationPickupFragment;
import net.pellavex.garcon.fragment.OffersFragment;
import net.pellavex.garcon.fragment.RestaurantMenuFragment;
import net.pellavex.garcon.fragment.VendorsFragment;
import net.pellavex.garcon.service.FCMService;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test gets its own service created by
     * Robolectric.
     */
    private final FCMService service = Robolectric.setupService(FCMService.class);

    @Test
    public void tokenSentOnTheNextStartThenAnOfferTapped() {
        App app = new App();
        // onNewToken only stores the token. It reaches the backend on the next logged-in start,
        // which is why the test starts MainActivity and then waits for the device record.
        service.onNewToken("fcm-1");
        assertEquals("fcm-1", SharedPrefs.getFcmToken(context));
        OrdersTest.main(app.loggedIn(1));
        app.until(() -> App.backend().devices.containsKey("fcm-1"));
        // The registered device must be bound to user 1, the logged-in account.
        assertEquals(1, App.backend().devices.get("fcm-1").get("user").getAsLong());

        // pushOffer records an offer push for each registered device, and app.push delivers the
        // one addressed to device:fcm-1.
        App.backend().pushOffer("Two burgers for one today", "برغران بسعر واحد اليوم");
        app.push("device:fcm-1", "offer");
        Notification shown = notification();
        assertEquals("Two burgers for one today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Showing the notification does not change the screen. Only the tap, replayed below by
        // starting the contentIntent's saved Intent, opens the offers.
        assertTrue(app.fragment() instanceof VendorsFragment);
        app.start(shadowOf(shown.contentIntent).getSavedIntent());
        app.until(() -> app.fragment() instanceof OffersFragment);
    }

    @Test
    public void tablePushOpensTheMenuAndLoginPushLogsOut() {
        App app = new App().loggedIn(1);
        OrdersTest.main(app);
        long session = App.backend().seat(1, "garcon-table-11-2");
        // Here the recorded table push goes straight to onMessageReceived as a RemoteMessage built
        // from its data map.
        service.onMessageReceived(new RemoteMessage(App.lastPush("user:1", "table")));
        app.until(() -> app.fragment() instanceof RestaurantMenuFragment);
        // The QR code is for table 2 of branch 11, so the app must store that session, table 2 and
        // branch 11.
        assertEquals("Welcome to table 2.", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(session, SharedPrefs.getTableSession(context));
        assertEquals(2, SharedPrefs.getTable(context));
        assertEquals(11, SharedPrefs.getBranchID(context));

        // A confirmed login of the same account, as from another device, is expected to revoke the
        // app's token and record a login push for user 1. app.push then delivers that push.
        App.call("POST", "api/v2/account/login/", null,
                "{\"email\":\"user@example.com\",\"password\":\"password123\",\"is_confirmed\":true}");
        app.push("user:1", "login");
        app.until(LoginActivity.class);
        // Being logged out clears the stored token and also the table session.
        assertEquals("", SharedPrefs.getToken(context));
        assertEquals(0, SharedPrefs.getTableSession(context));
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("You were logged out"));
    }

    @Test
    public void tappedOrderConfirmationOpensTheGuestOrder() {
        App app = new App();
        JsonObject guest = App.call("POST", "api/v1/account/guest/", null,
                "{\"name\":\"Sam\",\"email\":\"sam@example.com\",\"mobile_number\":\"12345678\"}");
        long order = OrdersTest.order(null, String.format(OrdersTest.BURGER, "pick_up"), ",\"guest\":" + guest.get("id"));
        // Marks the tutorial as seen, so the splash does not route to it.
        SharedPrefs.setShowTutorial(context);
        Bundle extras = new Bundle();
        // The push data is copied into the launch Intent's extras, as when a tapped notification
        // starts the app through SplashActivity.
        for (Map.Entry<String, String> e : App.lastPush("guest:" + guest.get("id"), "order_confirmation").entrySet()) {
            extras.putString(e.getKey(), e.getValue());
        }
        app.start(new Intent(Intent.ACTION_MAIN).setClassName(context, SplashActivity.class.getName()).putExtras(extras));
        app.until(() -> app.fragment() instanceof ConfirmationPickupFragment);
        app.until(() -> app.text(R.id.pick_up_code).equals(App.backend().orders.get(order).get("verify_id").getAsString()));
        // Opening the guest's order must also store the guest token carried in the push.
        assertTrue(SharedPrefs.getGuestTokens(context).contains(guest.get("token").getAsString()));
        assertEquals("Your order " + order + ": Accepted", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void errorsRecoverOrShowTheirMessage() {
        App app = new App();
        OrdersTest.main(app);
        app.drawer(R.id.nav_notifications);
        // Without a login, the notifications request fails, and its message is shown under a
        // "Warning" title.
        app.untilText("Authentication credentials were not provided.");
        assertTrue(app.texts().contains("Warning"));

        // An unknown token is expected to be answered as invalid. The app must then drop the token
        // and send the user to LoginActivity.
        SharedPrefs.setToken(context, "stale");
        app.drawer(R.id.nav_notifications);
        app.until(LoginActivity.class);
        assertEquals("", SharedPrefs.getToken(context));
    }

    @Test
    public void closedTableSessionSendsToTheScanner() {
        App app = new App().loggedIn(1);
        long session = App.backend().seat(1, "garcon-table-11-1");
        // Preferences are set as a dine-in diner seated at table 1 of branch 11, so MainActivity
        // opens on that table's menu.
        SharedPrefs.setTableSession(context, session);
        SharedPrefs.setTable(context, 1);
        SharedPrefs.setBranchID(context, 11);
        SharedPrefs.setRole(context, Constants.ROLE_DINE_IN);
        app.start(new Intent(context, MainActivity.class));
        app.untilText("Chicken Burger");
        // The session is closed after the menu has loaded, so it is adding an item that must find
        // it closed, send the user to the scanner and clear the stored session.
        App.backend().closeSession(session);

        app.near("Chicken Burger", R.id.item_info_panel).performClick();
        app.idle(500).click(R.id.add_to_order_button);
        app.until(ScanActivity.class);
        assertEquals(0, SharedPrefs.getTableSession(context));
    }

    private Notification notification() {
        // The tests read the app's notification by the id 42.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
    }
}
