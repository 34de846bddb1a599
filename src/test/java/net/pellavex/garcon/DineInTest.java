/*
 * Robolectric tests of ordering at the table and for pick-up. Each test drives the App helper
 * through the screens and then checks two things: the records the backend from App.backend() has
 * kept (baskets, lines, sessions, waiter calls, cutlery requests, orders) and the values stored in
 * SharedPrefs. Most tests begin with seated(), which logs in user 1 with the dine-in role, scans
 * the code for table 1 of branch 11 and closes the popup that follows. The pick-up test and the
 * login-first test reach the menu through branchMenu instead. The helpers build on each other:
 * openDish opens a dish sheet, add also adds the dish and waits for the sheet to close, and
 * placeOrder goes through the cart and back to the menu.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import net.pellavex.garcon.fragment.CartFragment;
import net.pellavex.garcon.fragment.ConfirmationFragment;
import net.pellavex.garcon.fragment.RestaurantMenuFragment;
import net.pellavex.garcon.fragment.VendorsFragment;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DineInTest {
    /**
     * The application context, used to read the same SharedPrefs the app writes and to look up
     * expected strings.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * loggedIn sets this field, so tests that call seated() and drop its return value still reach
     * the running app here.
     */
    private App app;

    @Test
    public void addsADishWithItsChoicesAtTheTable() {
        seated();
        openDish(app, "Burgers", "Classic Burger");
        app.tap("Large");
        app.tap("Cheese");
        app.tapIn("Cheese", R.id.item_pm_plus);
        // Large puts the dish at 3.250 and each Cheese adds 0.250, so two Cheese give 3.250 +
        // 0.500 = 3.750.
        assertEquals("3.750 KWD", app.text(R.id.pm_price));
        app.click(R.id.add_to_order_button);
        // The add is finished once the sheet in extra_container is hidden; only then does the cart
        // bar show the new quantity.
        app.until(() -> !app.view(R.id.extra_container).isShown());
        assertEquals("1", app.text(R.id.item_quantity));
        JsonObject basket = only(App.backend().baskets);
        // The basket is tied to the table session stored on check-in, not to a basket id.
        assertEquals(SharedPrefs.getTableSession(ctx), basket.get("tablesession").getAsLong());
        assertEquals("dine_in", basket.get("delivery_type").getAsString());
        JsonObject line = only(App.backend().lines);
        assertEquals(1001, line.get("product").getAsLong());
        // The choices are sent as id and quantity pairs in the order they were picked: Large once,
        // then Cheese twice because of the extra plus tap.
        assertEquals("[{\"id\":5012,\"qty\":1},{\"id\":5021,\"qty\":2}]", line.get("items").toString());
    }

    @Test
    public void addsADishWithItsChoicesForPickUp() {
        // With the pick-up role, loggedIn opens MainActivity instead of the scanner.
        loggedIn(1, Constants.ROLE_PICK_UP);
        branchMenu(app);
        openDish(app, "Burgers", "Classic Burger");
        app.tap("Regular");
        app.tap("Bacon");
        app.click(R.id.add_to_order_button);
        // For pick-up the cart appears as a corner badge rather than the table's cart bar.
        app.until(() -> app.view(R.id.single_cart_corner).isShown());
        assertEquals("1", app.text(R.id.single_cart_item_quantity));
        JsonObject basket = only(App.backend().baskets);
        // For pick-up the basket id is stored in SharedPrefs, whereas at the table the session
        // identifies the basket.
        assertEquals(basket.get("id").getAsLong(), SharedPrefs.getBasketID(ctx));
        assertEquals("pick_up", basket.get("delivery_type").getAsString());
        // Regular and Bacon each have quantity 1, since no plus was tapped.
        assertEquals("[{\"id\":5011,\"qty\":1},{\"id\":5022,\"qty\":1}]", only(App.backend().lines).get("items").toString());
    }

    @Test
    public void dineInWithoutLoginAsksToLogInFirst() {
        // Only the role is set, with no logged-in user, so the add below has no account to attach
        // the basket to.
        SharedPrefs.setRole(ctx, Constants.ROLE_DINE_IN);
        app = new App().start(new Intent(ctx, MainActivity.class));
        branchMenu(app);
        openDish(app, "Sides", "Fries");
        app.click(R.id.add_to_order_button);
        // Adding without an account opens a dialog asking to log in; its positive button leads to
        // LoginActivity.
        app.untilText(ctx.getString(R.string.login_first));
        app.click(android.R.id.button1);
        app.until(LoginActivity.class);
        // No basket may reach the backend before the user logs in.
        assertTrue(App.backend().baskets.isEmpty());
    }

    @Test
    public void checkInByQrOpensTheTableMenu() {
        loggedIn(1, Constants.ROLE_DINE_IN);
        // A code of no table: told so, and the scanner again
        ScanActivity scanner = (ScanActivity) app.top();
        // This code names no known table, so the app shows the bad_qr toast and opens a new
        // scanner.
        scan(app, "garcon-table-99-9");
        // The check needs a fresh ScanActivity instance, not merely any scanner on top, to prove
        // the scanner was reopened.
        app.until(() -> app.top() instanceof ScanActivity && app.top() != scanner);
        assertEquals(ctx.getString(R.string.bad_qr), ShadowToast.getTextOfLatestToast());

        scan(app, "garcon-table-11-1");
        // The cutlery entry "Fork and knife" appearing marks the table menu as loaded.
        app.untilText("Fork and knife");
        assertEquals("1", app.text(R.id.table_number));
        // The session the backend opened on this scan must be the same one the app stored.
        long session = App.backend().sessions.keySet().iterator().next();
        assertEquals(session, SharedPrefs.getTableSession(ctx));
        assertEquals(11, SharedPrefs.getBranchID(ctx));

        // Seated at table 1, a scan of table 2 joins table 1 with the server's word
        app.start(new Intent(ctx, ScanActivity.class));
        // A second table of the same branch while already seated: the server answers with a
        // message naming table 1.
        scan(app, "garcon-table-11-2");
        app.untilText("You are already checked in at table 1.");
        app.untilText("Fork and knife");
        assertEquals("1", app.text(R.id.table_number));
        assertEquals(session, SharedPrefs.getTableSession(ctx));
        // The second scan opens no new session; the app stays on the first one.
        assertEquals(1, App.backend().sessions.size());
    }

    @Test
    public void callsTheWaiter() {
        seated();
        app.click(R.id.call_garcon);
        // The confirmation is a toast with a custom view, so its text is read from toast_text
        // rather than through getTextOfLatestToast.
        app.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(ctx.getString(R.string.call_waiter), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_text)).getText().toString());
        JsonObject call = only(App.backend().waiterCalls);
        // The call carries the table number and user id of the seated diner.
        assertEquals(1, call.get("table_number").getAsLong());
        assertEquals(1, call.get("user").getAsLong());

        // The table closed by the restaurant: the server refuses the call, and the app says so
        App.backend().closeSession(SharedPrefs.getTableSession(ctx));
        // Reset so the assertNull below proves the refusal shows no toast, only the text message.
        ShadowToast.reset();
        app.click(R.id.call_garcon).untilText("Please scan your table's QR code first.");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void requestsCutlery() {
        seated();
        // The menu left while its cutlery is on its way: no spinner stays
        app.drawer(R.id.nav_change_language);
        // Goes from the menu to another drawer screen while the cutlery request is pending; the
        // spinner check below shows the late answer leaves no progress bar behind.
        app.leave(() -> app.top().onBackPressed(), () -> app.find("Sides", true) != null,
                () -> app.drawer(R.id.nav_change_language));
        app.until(() -> !app.view(R.id.gn_progress_bar).isShown());
        app.top().onBackPressed();
        app.untilText("Fork and knife");

        // Nothing chosen: nothing sent
        app.tapIn("Fork and knife", R.id.send_cutlery);
        // A pause long enough for any request to go out, so the empty check that follows means
        // something.
        app.idle(500);
        // Sending with every quantity at zero must not reach the backend.
        assertTrue(App.backend().cutleryRequests.isEmpty());

        // Two taps on plus set Napkins to 2, the quantity the request below must carry.
        app.tapIn("Napkins", R.id.pm_plus);
        app.tapIn("Napkins", R.id.pm_plus);
        app.tapIn("Napkins", R.id.send_cutlery);
        // The Napkins counter returning to 0 marks the request as finished.
        app.until(() -> "0".equals(((TextView) app.near("Napkins", R.id.pm_quantity)).getText().toString()));
        JsonObject request = only(App.backend().cutleryRequests);
        assertEquals(2, request.get("cutlery").getAsLong());
        assertEquals(2, request.get("quantity").getAsLong());
        // The request is tied to the stored table session.
        assertEquals(SharedPrefs.getTableSession(ctx), request.get("tablesession").getAsLong());
        assertEquals(ctx.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placesTheBasketThenStartsANewOne() {
        seated();
        add(app, "Sides", "Fries");
        placeOrder(app);
        // The confirmation toast is checked right after placeOrder returns, before any later step
        // can replace it.
        assertEquals(ctx.getString(R.string.order_has_been_placed), ShadowToast.getTextOfLatestToast());
        JsonObject placed = only(App.backend().baskets);
        // The first basket is kept and flagged as placed rather than removed.
        assertTrue(placed.get("is_placed").getAsBoolean());
        // Once an order is placed, the pay corner appears.
        app.until(() -> app.view(R.id.pay_corner).isShown());

        add(app, "Drinks", "Cola");
        assertEquals("1", app.text(R.id.item_quantity));
        // The second add creates a new basket beside the placed one, two in total.
        assertEquals(2, App.backend().baskets.size());
        // Exactly one of the two is open, so later adds go to the new basket.
        assertEquals(1, App.backend().baskets.values().stream().filter(b -> !b.get("is_placed").getAsBoolean()).count());
    }

    @Test
    public void paysOwnAndOtherDinersLines() throws Exception {
        seated();
        add(app, "Sides", "Fries");
        placeOrder(app);
        // Cola goes into a new, unplaced basket that the pay screen must leave out.
        add(app, "Drinks", "Cola");
        // A second diner at the table orders a Chicken Burger (2.250, 20% off)
        long session = App.backend().seat(2, "garcon-table-11-1");
        // Maps token2 to user 2 so App.call below acts as the second diner.
        App.backend().tokens.put("token2", 2L);
        long basket = App.call("POST", "api/v2/basket/basket/", "token2", "{delivery_type:'dine_in',tablesession:" + session
                + ",branch:11,basket_lines:[{product:1002,quantity:1}]}").get("id").getAsLong();
        // Places that diner's basket, so its line becomes payable by others at the table.
        App.call("POST", "api/v2/basket/basket/" + basket + "/place/", "token2", "{}");

        app.until(() -> app.view(R.id.pay_corner).isShown());
        app.click(R.id.pay_corner_button);
        // Waits for the other diner's line and for the Fries price; both come from the backend.
        app.until(() -> app.texts().contains("Chicken Burger") && app.texts().contains("0.750 KWD"));
        // Mine preselected, the other diner's listed apart; the basket not yet placed is not payable
        assertEquals(1, ((ViewGroup) app.view(R.id.my_orders_panel)).getChildCount());
        assertEquals(1, ((ViewGroup) app.view(R.id.other_orders_panel)).getChildCount());
        // The button still reads "select all" because only the user's own lines start out
        // selected.
        assertEquals(ctx.getString(R.string.select_all), app.text(R.id.select_all_button));

        app.click(R.id.select_all_button);
        // Fries at 0.750 plus the Chicken Burger at 2.250 less 20% (1.800) gives 2.550.
        app.until(() -> app.text(R.id.order_total).equals("2.550 KWD"));
        assertEquals(ctx.getString(R.string.unselect_all), app.text(R.id.select_all_button));
        app.tap("Cash");
        app.click(R.id.pay_now_button);
        app.until(() -> ctx.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject order = only(App.backend().orders);
        assertEquals("2.550", order.get("price").getAsString());
        // One order pays for both lines, the user's and the other diner's.
        assertEquals(2, order.getAsJsonArray("lines").size());
    }

    @Test
    public void sessionClosedByTheRestaurantBringsTheBillAndReview() {
        seated();
        add(app, "Sides", "Fries");
        placeOrder(app);
        app.until(() -> app.view(R.id.pay_corner).isShown());
        app.click(R.id.pay_corner_button);
        app.untilText("0.750 KWD");
        app.tap("Cash");
        app.click(R.id.pay_now_button);
        // After paying the app goes back to the menu, with the session still open.
        app.until(() -> app.fragment() instanceof RestaurantMenuFragment);
        app.untilText("Cutlery");

        App.backend().closeSession(SharedPrefs.getTableSession(ctx));
        // The push for user 1 with the session kind is what makes the app see the closing done on
        // the backend just before.
        app.push("user:1", "session");
        app.untilText("Thank you for dining with us. Your table is closed.");
        app.click(android.R.id.button1);
        // Confirming the closing dialog opens the bill with its review form.
        app.until(() -> app.fragment() instanceof ConfirmationFragment);
        app.until(() -> app.texts().contains("Fries") && app.view(R.id.submit_button).isShown());
        // The bill lists what was paid at this table: the single Fries line.
        assertEquals("0.750 KWD", app.text(R.id.order_total));
    }

    @Test
    public void anotherDinerPayingBringsThePaidForYouNotice() {
        seated();
        add(app, "Sides", "Fries");
        placeOrder(app);
        App.backend().seat(2, "garcon-table-11-1");
        // User 2 pays for user 1's single line, using the line id the backend gave it.
        App.backend().dinerPays(2, only(App.backend().lines).get("id").getAsLong());
        app.push("user:1", "payment");
        app.untilText(ctx.getString(R.string.thank_you_paid_for));
        app.click(android.R.id.button1);
        // Confirming the notice leads back to the restaurants list.
        app.until(() -> app.fragment() instanceof VendorsFragment);
        // The stored table session is cleared to 0, so the user is no longer seated.
        assertEquals(0, SharedPrefs.getTableSession(ctx));
    }

    /**
     * A fresh install where user id has logged in (token known to the replacement) with that role
     * chosen: the scanner for dine-in, else the main screen.
     */
    private App loggedIn(long userId, int role) {
        app = new App().loggedIn(userId);
        SharedPrefs.setRole(ctx, role);
        // Dine-in starts at the scanner, because a table must be scanned first; every other role
        // starts on the main screen.
        return role == Constants.ROLE_DINE_IN ? app.start(new Intent(ctx, ScanActivity.class)) : app.start(new Intent(ctx, MainActivity.class));
    }

    /** The scanner on top reads qr, as the camera would. */
    private void scan(App app, String qr) {
        ((ScanActivity) app.top()).barcodeResult(new BarcodeResult(new Result(qr, null, null, BarcodeFormat.QR_CODE), null));
    }

    /** Checked in at table 1 of Burger Barn Salmiya as user 1, today's specials closed. */
    private App seated() {
        App app = loggedIn(1, Constants.ROLE_DINE_IN);
        // Table 1 of branch 11: the same code the check-in test expects to store branch 11 and
        // table number 1.
        scan(app, "garcon-table-11-1");
        app.untilText("Fork and knife");
        // Closes the popup shown over the fresh table menu so the dish list can be tapped.
        app.click(R.id.exit_button);
        return app;
    }

    /** From the restaurants list to the menu of Burger Barn Salmiya. */
    private void branchMenu(App app) {
        // Vendor first, then its branch, then select_button opens that branch's menu.
        app.untilText("Burger Barn");
        app.tap("Burger Barn");
        app.untilText("Burger Barn Salmiya");
        app.tap("Burger Barn Salmiya");
        app.click(R.id.select_button);
        // the menu's section, not the branch's cuisine that shows first
        app.until(() -> app.find("Burgers", true) != null);
    }

    private void openDish(App app, String section, String dish) {
        // A dish already visible is tapped directly; otherwise its section is tapped first to show
        // it. Tapping an open section could close it again.
        if (app.find(dish, true) == null) app.tap(section);
        app.tap(dish);
        // The sheet is ready once its add button shows.
        app.until(() -> app.view(R.id.add_to_order_button).isShown());
    }

    /** Adds the dish (no choices) at the table and waits for the sheet to close. */
    private void add(App app, String section, String dish) {
        openDish(app, section, dish);
        app.click(R.id.add_to_order_button);
        // A closed sheet means the add went through and the cart bar has been updated.
        app.until(() -> !app.view(R.id.extra_container).isShown());
    }

    /** Cart bar, then Place order in the cart, back on the menu. */
    private void placeOrder(App app) {
        // This is the cart bar's button on the menu screen; it opens CartFragment.
        app.click(R.id.place_order_button);
        app.until(() -> app.fragment() instanceof CartFragment
                && ((ViewGroup) app.fragment().getView().findViewById(R.id.cart_panel)).getChildCount() > 0);
        // The cart has its own place_order_button; it is found through the fragment's view because
        // the same id also exists in the menu's cart bar.
        app.fragment().getView().findViewById(R.id.place_order_button).performClick();
        app.until(() -> app.fragment() instanceof RestaurantMenuFragment);
        // Back on the menu, the cutlery section being shown marks the screen as ready for the next
        // step.
        app.untilText("Cutlery");
    }

    private static JsonObject only(Map<Long, JsonObject> map) {
        // Fails unless exactly one record exists, so the tests also prove no duplicates were
        // created.
        assertEquals(1, map.size());
        return map.values().iterator().next();
    }

    private static JsonObject only(List<JsonObject> list) {
        // The list version for records kept in order, with the same exactly-one check.
        assertEquals(1, list.size());
        return list.get(0);
    }
}
