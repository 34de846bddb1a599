/*
 * Robolectric tests of the order screens that MainActivity opens for the pick-up role: order
 * history with its service filters, order details, pick-up tracking, rating an order, and the
 * notifications list. Each test first creates its data with plain REST calls through App.call,
 * some of them backend hooks through App.backend(). It then starts the activity with main, opens a
 * drawer entry and polls with until for the expected fragment, row count or text. The static
 * helpers order, line, orders and main are also used by PushTest. Any order made through order is
 * paid in cash, so it exists as soon as the call returns.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;

import net.pellavex.garcon.fragment.ConfirmationPickupFragment;
import net.pellavex.garcon.fragment.OrderDetailsFragment;
import net.pellavex.garcon.fragment.OrderHistoryFragment;
import net.pellavex.garcon.fragment.RatingsFragment;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Basket body for String.format: the single %s takes the delivery_type ("pick_up" or
     * "delivery"). The body asks for one product 1001 in branch 11, with item 5012 and item 5021
     * at quantity 2. The details screen is later expected to show this line as "Large\nCheese 2"
     * and "3.750 KWD".
     */
    static final String BURGER = "{\"delivery_type\":\"%s\",\"branch\":11,\"basket_lines\":[{\"product\":1001,"
            + "\"quantity\":1,\"items\":[{\"id\":5012},{\"id\":5021,\"qty\":2}]}]}";

    @Test
    public void historyTabsDetailsAndTracking() {
        // The REST calls below send token1, and the history assertions expect the orders they make
        // to belong to the user that loggedIn(1) signs in.
        App app = new App().loggedIn(1);
        String token = "token1";
        long pickUp = order(token, String.format(BURGER, "pick_up"), "");
        // A delivery checkout needs an address, so one is saved first. Its id is spliced into the
        // checkout body through order's third argument.
        JsonObject address = App.call("POST", "api/v2/account/address/", token, "{\"mobile_number\":\"12345678\",\"block\":\"1\","
                + "\"building\":\"2\",\"address_type\":\"home\",\"area\":\"1\",\"latitude\":\"29.3\",\"longitude\":\"47.9\"}");
        order(token, String.format(BURGER, "delivery"), ",\"address\":" + address.get("id"));
        // Seats user 1 at the table with this QR code. The session id it returns is used as the
        // tablesession of the dine-in basket.
        long session = App.backend().seat(1, "garcon-table-11-1");
        JsonObject basket = App.call("POST", "api/v2/basket/basket/", token, "{\"delivery_type\":\"dine_in\",\"tablesession\":"
                + session + ",\"basket_lines\":[{\"product\":1003,\"quantity\":1}]}");
        // A dine-in basket is placed, then its only line is paid by dinerPays. This makes a third
        // order, next to the pick-up and delivery ones.
        App.call("POST", "api/v2/basket/basket/" + basket.get("id") + "/place/", token, "{}");
        App.backend().dinerPays(1, line(basket));

        main(app);
        app.drawer(R.id.nav_order_history);
        // There is one order for each service, so the first tab and each filter tab are all
        // expected to list exactly one row.
        app.until(() -> orders(app) == 1);
        assertTrue(app.texts().contains("Burger Barn Salmiya"));
        app.click(R.id.order_filter_delivery_button);
        assertEquals(1, orders(app));
        app.click(R.id.order_filter_dinein_button);
        assertEquals(1, orders(app));
        // Switching back to pick-up puts the pick-up order in row 0. Its verify_id is compared
        // with the tracking screen's code further down.
        app.click(R.id.order_filter_pickup_button);

        ((ViewGroup) app.view(R.id.order_panel)).getChildAt(0).findViewById(R.id.view_order).performClick();
        app.until(() -> app.fragment() instanceof OrderDetailsFragment);
        assertTrue(app.texts().contains("Large\nCheese 2"));
        assertTrue(app.texts().contains("3.750 KWD"));
        app.click(R.id.track_order_button);
        app.until(() -> app.fragment() instanceof ConfirmationPickupFragment);
        // The pick-up code is waited for with until rather than asserted, and must equal the
        // verify_id that the backend stored for that order.
        app.until(() -> app.text(R.id.pick_up_code).equals(
                App.backend().orders.get(pickUp).get("verify_id").getAsString()));
        app.click(R.id.details_button).untilText("Large\nCheese 2");
    }

    @Test
    public void guestSeesTheOrdersOfTheirTokens() {
        App app = new App();
        // Two guests each get a pick-up order, but only Sam's token is stored below. With no
        // login, the history must show just Sam's order.
        JsonObject guest = App.call("POST", "api/v1/account/guest/", null,
                "{\"name\":\"Sam\",\"email\":\"sam@example.com\",\"mobile_number\":\"12345678\"}");
        order(null, String.format(BURGER, "pick_up"), ",\"guest\":" + guest.get("id"));
        JsonObject other = App.call("POST", "api/v1/account/guest/", null,
                "{\"name\":\"Kim\",\"email\":\"kim@example.com\",\"mobile_number\":\"12345678\"}");
        order(null, String.format(BURGER, "pick_up"), ",\"guest\":" + other.get("id"));
        SharedPrefs.setGuestToken(RuntimeEnvironment.getApplication(), guest.get("token").getAsString());

        main(app);
        app.drawer(R.id.nav_order_history);
        app.until(() -> orders(app) == 1);
    }

    @Test
    public void rateAnOrderFromTheHistory() {
        App app = new App().loggedIn(1);
        String token = "token1";
        long id = order(token, String.format(BURGER, "pick_up"), "");
        main(app);
        app.drawer(R.id.nav_order_history);
        app.until(() -> orders(app) == 1);
        ((ViewGroup) app.view(R.id.order_panel)).getChildAt(0).findViewById(R.id.rate_order).performClick();
        app.until(() -> app.fragment() instanceof RatingsFragment);
        // The rating form is expected in a dialog, so the test waits until the latest Robolectric
        // dialog exists and is showing.
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Submitting before a star is chosen must be refused with this toast.
        app.click(R.id.submit_button).until(() -> "Please choose a rating from 1 to 5.".equals(ShadowToast.getTextOfLatestToast()));
        // Chooses 4 stars, types a review and submits.
        app.click(R.id.rate_star_4).type(R.id.review_text, "Juicy").click(R.id.submit_button);
        // Success closes the dialog and lists the new review text.
        app.until(() -> !ShadowDialog.getLatestDialog().isShowing() && app.texts().contains("Juicy"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The backend's first recorded review must point at the order by its id and carry the
        // chosen rate.
        JsonObject review = App.backend().reviews.get(0);
        assertEquals(id, review.get("object_id").getAsLong());
        assertEquals(4, review.get("rate").getAsInt());
        ListView list = (ListView) app.view(R.id.review_list);
        // The new review is the last row of the list. Its RatingBar shows 4 stars and is an
        // indicator, so it cannot be changed there.
        RatingBar bar = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.rating_bar);
        assertEquals(4f, bar.getRating(), 0);
        assertTrue(bar.isIndicator());
    }

    @Test
    public void notificationsListedAndClearedAll() {
        App app = new App().loggedIn(1);
        String token = "token1";
        long id = order(token, String.format(BURGER, "pick_up"), "");
        main(app);
        app.drawer(R.id.nav_notifications);
        // A cash order is accepted at checkout, so its notification reads "Your order <id>:
        // Accepted". The test expects the order id as the number in that message.
        app.untilText("Your order " + id + ": Accepted");
        assertFalse(app.view(R.id.empty_list_warn).isShown());
        // Clear all must both show the empty warning and empty the backend's list, and the old
        // message must be gone.
        app.click(R.id.clear_all).until(() -> app.view(R.id.empty_list_warn).isShown());
        assertTrue(App.backend().notifications.isEmpty());
        assertFalse(app.texts().contains("Your order " + id + ": Accepted"));
    }

    /**
     * Gives the row count of order_panel only while OrderHistoryFragment is shown, and -1 on any
     * other screen. This keeps until(() -> orders(app) == 1) from passing on the wrong fragment.
     */
    static int orders(App app) {
        return app.fragment() instanceof OrderHistoryFragment ? ((ViewGroup) app.view(R.id.order_panel)).getChildCount() : -1;
    }

    /** MainActivity as the pick-up role reaches it, as logged in (or as a guest). */
    static void main(App app) {
        Context context = RuntimeEnvironment.getApplication();
        // The role is stored before the activity starts, so MainActivity finds the pick-up role
        // when it opens.
        SharedPrefs.setRole(context, Constants.ROLE_PICK_UP);
        app.start(new Intent(context, MainActivity.class));
        // Gives the start 500 ms of idle time before the test acts on the screen.
        app.idle(500);
    }

    /** A basket made and paid in cash through the replacement's routes: the order id. */
    static long order(String token, String basket, String checkout) {
        // Creates the basket, then checks out only its first line in cash. The checkout argument
        // is spliced in just before the closing brace, so it must be empty or begin with a comma,
        // as in ",\"guest\":" + id. The order id comes from the "order" field of the checkout
        // answer.
        JsonObject b = App.call("POST", "api/v2/basket/basket/", token, basket);
        return App.call("POST", "api/v1/order/checkout/", token, "{\"basket\":" + b.get("id") + ",\"basket_lines\":["
                + line(b) + "],\"payment_method\":\"cash\"" + checkout + "}").get("order").getAsLong();
    }

    static long line(JsonObject basket) {
        // Id of the basket's first line. Each basket built from BURGER or in these tests has one
        // line.
        return basket.getAsJsonArray("lines").get(0).getAsJsonObject().get("id").getAsLong();
    }
}
