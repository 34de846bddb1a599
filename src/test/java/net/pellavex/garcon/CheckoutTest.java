/*
 * Drives the app end to end under Robolectric through App, against the one backend replacement,
 * across cart, proceed, checkout, payment and the two confirmation screens. Each test first builds
 * a fresh App through user, branch or delivery, which also sets the app field the other helpers
 * use. The helpers chain: branch opens the menu, add fills the cart, and toCheckout goes on to the
 * checkout screen. The tests then check both what the screens show and what the replacement
 * recorded (lines, baskets, guests, orders). Paying by KNET settles an order only through
 * markPaid, which stands in for the gateway's answer.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pellavex.garcon.fragment.CheckoutFragment;
import net.pellavex.garcon.fragment.ConfirmationDeliveryFragment;
import net.pellavex.garcon.fragment.ConfirmationPickupFragment;
import net.pellavex.garcon.fragment.GuestInfoPickupFragment;
import net.pellavex.garcon.fragment.RestaurantDetailsFragment;
import net.pellavex.garcon.fragment.TimeFragment;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.Backend;

/** Cart, proceed, checkout, online payment, pick-up and delivery confirmation. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * SharedPrefs reads and writes go through this application context, the same one App uses.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The per-JVM replacement; the tests read its maps directly to check what the app sent.
     */
    private final Backend backend = App.backend();
    /**
     * Set only by branch, so each test must call user, delivery or branch before any other helper.
     */
    private App app;

    @Test
    public void cartChangesQuantitiesRemovesLinesAndRecommends() {
        user(Constants.ROLE_PICK_UP);
        add("Classic Burger", "Regular", "Cheese");
        add("Fries");
        app.click(R.id.single_cart_button).untilText("Fries");
        // The line with extras shows them; recommendations list what is not in the cart yet
        assertTrue(app.texts().contains("Regular\nCheese 1"));
        app.untilText("You may also like");
        assertTrue(app.texts().contains("Chicken Burger"));
        app.near("Chicken Burger", R.id.recommended_item_image).performClick();
        app.until(() -> shown(R.id.add_to_order_button));
        app.click(R.id.add_to_order_button);
        // Three rows once Chicken Burger is in; waiting on both the rows and the replacement's
        // lines keeps the next taps from racing its answer.
        app.until(() -> rows() == 3 && backend.lines.size() == 3);
        app.near("Fries", R.id.pm_plus).performClick();
        app.until(() -> "2".equals(((TextView) app.near("Fries", R.id.pm_quantity)).getText().toString()));
        // Burger 1 + Fries 2 + Chicken Burger 1 = 4 in the basket quantity.
        assertEquals(4, SharedPrefs.getBasketQuantity(ctx));
        app.near("Fries", R.id.pm_minus).performClick();
        app.until(() -> rows() == 2 && backend.lines.size() == 2);
        app.near("Chicken Burger", R.id.cart_item_trash).performClick();
        app.until(() -> rows() == 1 && backend.lines.size() == 1);
        // Add more goes back to the branch; the last line's bin empties the cart and closes it
        app.click(R.id.add_more_panel);
        app.until(() -> app.fragment() instanceof RestaurantDetailsFragment);
        app.click(R.id.single_cart_button).untilText("Classic Burger");
        app.near("Classic Burger", R.id.cart_item_trash).performClick();
        // Emptying the last line removes the basket on the replacement; the stored basket id then
        // reads 0.
        app.until(() -> backend.baskets.isEmpty() && app.fragment() instanceof RestaurantDetailsFragment);
        assertEquals(0, SharedPrefs.getBasketID(ctx));
    }

    @Test
    public void proceedRefusesUnderMinimumThenTakesGuestDetailsAndTime() {
        branch(new App(), Constants.ROLE_PICK_UP);
        add("Fries");
        app.click(R.id.single_cart_button);
        app.until(() -> rows() == 1);
        proceed();
        // Fries alone falls under the 3.000 KWD minimum, so Proceed shows this alert instead of
        // moving on.
        app.untilText("The minimum order for this restaurant is 3.000 KWD.");
        ok();
        app.click(R.id.add_more_panel);
        menu();
        // Burger and fries together come to 3.250 KWD, over the minimum.
        add("Classic Burger", "Regular");
        app.click(R.id.single_cart_button);
        app.until(() -> rows() == 2);
        // A guest gives contact details before the time
        proceed();
        app.until(() -> app.fragment() instanceof GuestInfoPickupFragment);
        app.type(R.id.address_name, "Sara").type(R.id.address_email, "sara@example.com")
                .type(R.id.address_mobile, "+96550000000").click(R.id.confirm_button);
        app.until(() -> app.fragment() instanceof TimeFragment);
        // The guest record the confirm step created; its id is what the app keeps as the guest id.
        JsonObject guest = backend.guests.values().iterator().next();
        assertEquals("sara@example.com", guest.get("email").getAsString());
        assertEquals(guest.get("id").getAsLong(), SharedPrefs.getGuestID(ctx));
        assertTrue(app.texts().containsAll(Arrays.asList("Pickup time", "Specify pickup time")));
        app.click(R.id.confirm_button);
        // Confirm with neither a time nor right away ticked only shows this alert.
        app.untilText("Please specify a time");
        ok();
        app.click(R.id.checkbox_right_away).click(R.id.confirm_button);
        app.until(() -> app.fragment() instanceof CheckoutFragment && app.texts().contains("3.250 KWD"));
    }

    @Test
    public void checkoutTakesVoucherShowsDeliveryChargeAndPaysCash() {
        delivery();
        add("Classic Burger", "Regular");
        add("Fries");
        app.click(R.id.single_cart_button);
        app.until(() -> rows() == 2);
        proceed();
        app.until(() -> app.fragment() instanceof TimeFragment && app.texts().contains("Delivery time"));
        TimePicker picker = (TimePicker) app.view(R.id.time_picker);
        picker.setHour(13);
        picker.setMinute(5);
        app.click(R.id.confirm_button);
        // The 0.500 KWD delivery charge is added to the 3.250 KWD cart: 3.750 KWD.
        app.until(() -> app.texts().containsAll(Arrays.asList("Cash", "KNET", "0.500 KWD", "3.750 KWD")));
        app.click(R.id.pay_now_button);
        app.untilText("Please select a payment type");
        ok();
        app.type(R.id.enter_coupon, "NOPE").click(R.id.apply_coupon_button);
        app.untilText("This voucher code is not valid.");
        app.type(R.id.enter_coupon, "SAVE10").click(R.id.apply_coupon_button);
        // SAVE10 takes 10% of the 3.250 KWD cart, not of the charge: 0.325 off, so 3.750 − 0.325 =
        // 3.425 KWD.
        app.until(() -> app.texts().containsAll(Arrays.asList("Voucher applied: 0.325 KWD off.", "3.425 KWD")));
        // The coupon field is disabled once a voucher is applied.
        assertFalse(app.view(R.id.enter_coupon).isEnabled());
        app.tap("Cash");
        app.click(R.id.pay_now_button);
        // The picker's 13 and 5 show as 13:05 on the delivery confirmation.
        app.until(() -> app.fragment() instanceof ConfirmationDeliveryFragment && app.texts().contains("13:05"));
        JsonObject order = backend.orders.values().iterator().next();
        assertEquals("cash", order.get("payment_method").getAsString());
        assertEquals("accepted", order.get("status").getAsString());
        assertEquals("3.425", order.get("price").getAsString());
        assertEquals("13:05", order.get("requested_time").getAsString());
        // The order carries address 500, the one delivery() saved.
        assertEquals(500, order.get("address").getAsLong());
    }

    @Test
    public void knetPageOpensClosesAndOnlyTheGatewayMarksPaid() {
        user(Constants.ROLE_PICK_UP);
        toCheckout();
        app.tap("KNET");
        app.click(R.id.pay_now_button);
        app.until(() -> app.top() instanceof WebActivity);
        JsonObject order = backend.orders.values().iterator().next();
        long id = order.get("id").getAsLong();
        WebView web = (WebView) ((ViewGroup) app.view(R.id.web_panel)).getChildAt(0);
        // The web screen loads the replacement's payment page for this order: base URL +
        // "pay/<id>/".
        assertEquals(backend.url() + "pay/" + id + "/", shadowOf(web).getLastLoadedUrl());
        // Opening the payment page leaves the order pending with no payment record; only markPaid
        // settles it.
        assertEquals("pending", order.get("status").getAsString());
        assertTrue(order.get("payment").isJsonNull());
        markPaid(id);
        // On the web screen this button reads Close, and tapping it leads to the confirmation.
        assertEquals("Close", app.text(R.id.select_all_button));
        app.click(R.id.select_all_button);
        app.until(() -> app.fragment() instanceof ConfirmationPickupFragment && app.texts().contains("Accepted"));
    }

    @Test
    public void payingPartOfTheBasketLeavesTheRestToPay() {
        user(Constants.ROLE_PICK_UP);
        toCheckout();
        app.tap("Fries");
        // Tapping Fries leaves it out of this payment: 3.250 − 0.750 = 2.500 KWD.
        app.until(() -> app.text(R.id.order_total).equals("2.500 KWD"));
        app.tap("Cash");
        app.click(R.id.pay_now_button);
        // After the first payment only the Fries line is left to pay, at 0.750 KWD.
        app.until(() -> ((ViewGroup) app.view(R.id.my_orders_panel)).getChildCount() == 1 && app.text(R.id.order_total).equals("0.750 KWD"));
        assertTrue(app.texts().contains("Fries"));
        app.tap("Cash");
        app.click(R.id.pay_now_button);
        app.until(() -> app.fragment() instanceof ConfirmationPickupFragment);
        // Paying in two parts makes two orders.
        assertEquals(2, backend.orders.size());
    }

    @Test
    public void pickUpConfirmationTracksStatusSharesMapsAndCalls() {
        user(Constants.ROLE_PICK_UP);
        toCheckout();
        app.tap("Cash");
        app.click(R.id.pay_now_button);
        app.until(() -> app.fragment() instanceof ConfirmationPickupFragment && app.texts().contains("Accepted"));
        JsonObject order = backend.orders.values().iterator().next();
        long id = order.get("id").getAsLong();
        String code = order.get("verify_id").getAsString();
        // The confirmation shows the verification code, the order's display time and the branch
        // name.
        assertTrue(app.texts().containsAll(Arrays.asList(code, order.get("display_time").getAsString(), "Burger Barn Salmiya")));
        // Stage 3 keeps its layout icon on the pick-up screen
        assertEquals(R.drawable.ic_white_dot, icon(R.id.icon_stage_3));
        // Each round moves the order one status on, then hands the app the replacement's latest
        // push to user 1 for it.
        for (String status : new String[]{"Preparing", "Prepared", "Ready for pick-up", "Completed"}) {
            backend.advanceOrder(id);
            app.push("user:1", "order_confirmation");
            app.until(() -> app.texts().contains(status));
        }
        app.idle(2000);
        // After Completed, every stage from 0 to 4 shows the checked mark.
        for (int stage : new int[]{R.id.icon_stage_0, R.id.icon_stage_1, R.id.icon_stage_2, R.id.icon_stage_3, R.id.icon_stage_4}) {
            assertEquals(R.drawable.ic_checked_mark, icon(stage));
        }
        // performClick rather than App.click: App's time steps also take the next started intent
        // and drop any from other packages, so started() would find nothing.
        app.view(R.id.share_button).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(code, share.getStringExtra(Intent.EXTRA_TEXT));
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0, 0?q=29.3375, 48.0758(Burger Barn Salmiya)"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        // Without this entry Robolectric's package manager has no activity that answers the maps
        // intent.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(map, maps);
        app.view(R.id.branch_location).performClick();
        assertEquals(map.getData(), started().getData());
        app.view(R.id.call_to_branch).performClick();
        // The branch's phone number as a tel: URI.
        assertEquals("tel:+96522000011", started().getDataString());
    }

    @Test
    public void deliveryConfirmationShowsAddressChargeCarAndCalls() {
        delivery();
        toCheckout();
        app.tap("Cash");
        app.click(R.id.pay_now_button);
        app.until(() -> app.fragment() instanceof ConfirmationDeliveryFragment && app.texts().contains("Accepted"));
        app.click(R.id.details_button);
        // The details panel lists the saved address, the charge and the total.
        assertTrue(app.texts().containsAll(Arrays.asList("Home", "Salmiya, Block 5, Building 3", "0.500 KWD", "3.750 KWD")));
        // Delivery shows a car at stage 3 where pick-up keeps its white dot.
        assertEquals(R.drawable.ic_delivery_car, icon(R.id.icon_stage_3));
        long id = backend.orders.keySet().iterator().next();
        // Delivery follows its own sequence of statuses; "On the way" takes the place of the
        // pick-up ones.
        for (String status : new String[]{"Preparing", "Prepared", "On the way"}) {
            backend.advanceOrder(id);
            app.push("user:1", "order_confirmation");
            app.until(() -> app.texts().contains(status));
        }
        app.view(R.id.call_to_branch).performClick();
        assertEquals("tel:+96522000011", started().getDataString());
    }

    /** The delivery user as choosing an address leaves them: a saved address in area 1 (Salmiya) chosen. */
    private void delivery() {
        // Gson's lenient parser accepts the unquoted keys and values here.
        JsonObject address = JsonParser.parseString("{id: 500, user: 1, nick_name: Home, mobile_number: '+96550000001',"
                + " address_type: home, block: '5', building: '3', latitude: '29.33', longitude: '48.07', area: 1}").getAsJsonObject();
        // Created before the address is stored and the prefs are set, so the fresh-install reset
        // in App's constructor comes first.
        App app = new App();
        backend.addresses.put(500L, address);
        // Address 500 chosen with area 1.
        SharedPrefs.setAddressAreaID(ctx, 500, 1);
        user(app, Constants.ROLE_DELIVERY);
    }

    /** Burger and fries (3.250 KWD) in the cart, Proceed, right away: the checkout screen. */
    private void toCheckout() {
        add("Classic Burger", "Regular");
        add("Fries");
        app.click(R.id.single_cart_button);
        app.until(() -> rows() == 2);
        proceed();
        app.until(() -> app.fragment() instanceof TimeFragment);
        app.click(R.id.checkbox_right_away).click(R.id.confirm_button);
        // Waits until the total reads as a number followed by KWD, so later reads see a priced
        // checkout.
        app.until(() -> app.texts().contains("Cash") && app.text(R.id.order_total).matches("[0-9.]+ KWD"));
    }

    /** The cart's Proceed (Main's own bottom bar has a button of the same id). */
    private void proceed() {
        app.fragment().requireView().findViewById(R.id.place_order_button).performClick();
        app.idle(100);
    }

    /** The KNET gateway's answer, which only a test gives: its payment record, then the order settled. */
    private void markPaid(long id) {
        // Holds the replacement's lock, the one App holds while the replacement must not answer,
        // so the payment record and the paid state land together.
        synchronized (backend) {
            JsonObject order = backend.orders.get(id);
            order.add("payment", JsonParser.parseString("{invoice_id: INV" + id + ", reference_no: REF" + id + ", order_no: '" + id
                    + "', amount: '" + order.get("price").getAsString() + "', status: paid, gateway: knet, payment_gateway: KNET, currency: KWD}"));
            // paid runs after the payment record is added, so the settled order already carries
            // it.
            backend.paid(id);
        }
    }

    /** The outside activity the app just started (Robolectric records it). */
    private Intent started() {
        // Robolectric removes each intent it hands out, so every call returns the next one
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int icon(int id) {
        // The resource id the ImageView's drawable was created from.
        return shadowOf(((ImageView) app.view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Presses the positive button of the latest alert, which must be an AppCompat AlertDialog.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** User 1 as login leaves them, role chosen, on Main. */
    private void user(int role) {
        user(new App(), role);
    }

    private void user(App app, int role) {
        // Logs in user 1 with token "token1" before the branch is chosen.
        branch(app.loggedIn(1), role);
    }

    private void branch(App app, int role) {
        this.app = app;
        SharedPrefs.setRole(ctx, role);
        // Starts Main directly, not through the splash screen.
        app.start(new Intent(ctx, MainActivity.class));
        app.untilText("Burger Barn");
        app.tap("Burger Barn");
        // Only roles other than delivery pick a branch and press select; delivery goes straight to
        // the menu.
        if (role != Constants.ROLE_DELIVERY) {
            app.untilText("Burger Barn Salmiya");
            app.tap("Burger Barn Salmiya");
            app.click(R.id.select_button);
        }
        menu();
    }

    /** The branch screen's menu with its Burgers and Sides sections opened. */
    private void menu() {
        app.until(() -> app.fragment() instanceof RestaurantDetailsFragment && app.texts().contains("Drinks"));
        // Opens the Burgers and Sides sections so their dishes can be tapped.
        app.tap("Burgers");
        app.tap("Sides");
    }

    /** From the branch screen: opens the dish, ticks the choices and adds it. */
    private void add(String dish, String... choices) {
        app.tap(dish);
        app.until(() -> shown(R.id.add_to_order_button));
        for (String c : choices) app.tap(c);
        int before = SharedPrefs.getBasketQuantity(ctx);
        app.click(R.id.add_to_order_button);
        // Waits for the quantity to rise and the extras panel to close, so the next tap lands on
        // the menu.
        app.until(() -> SharedPrefs.getBasketQuantity(ctx) > before && !app.view(R.id.extra_container).isShown());
    }

    private boolean shown(int id) {
        View v = app.top().findViewById(id);
        return v != null && v.isShown();
    }

    private int rows() {
        // One child of cart_panel per cart line.
        return ((ViewGroup) app.view(R.id.cart_panel)).getChildCount();
    }
}
