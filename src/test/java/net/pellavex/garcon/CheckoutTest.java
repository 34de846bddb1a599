package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pellavex.garcon.fragment.CartFragment;
import net.pellavex.garcon.fragment.RestaurantDetailsFragment;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Jobs 34-39: cart, proceed, checkout, online payment, pick-up and delivery confirmation. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Backend backend = App.backend();

    @Test
    public void cartChangesQuantitiesRemovesLinesAndRecommends() throws IOException {
        App app = user(2);
        add(app, "Classic Burger", "Regular", "Cheese");
        add(app, "Fries");
        app.click(R.id.single_cart_button); until(app, () -> app.texts().contains("Fries"));
        // The line with extras shows them; recommendations list what is not in the cart yet
        assertTrue(app.texts().contains("Regular\nCheese 1"));
        until(app, () -> app.texts().contains("You may also like"));
        assertTrue(app.texts().contains("Chicken Burger"));
        near(app, "Chicken Burger", R.id.recommended_item_image).performClick();
        until(app, () -> shown(app, R.id.add_to_order_button));
        app.click(R.id.add_to_order_button);
        until(app, () -> rows(app) == 3 && backend.lines.size() == 3);
        near(app, "Fries", R.id.pm_plus).performClick();
        until(app, () -> "2".equals(((TextView) near(app, "Fries", R.id.pm_quantity)).getText().toString()));
        assertEquals(4, SharedPrefs.getBasketQuantity(ctx));
        near(app, "Fries", R.id.pm_minus).performClick();
        until(app, () -> rows(app) == 2 && backend.lines.size() == 2);
        near(app, "Chicken Burger", R.id.cart_item_trash).performClick();
        until(app, () -> rows(app) == 1 && backend.lines.size() == 1);
        // Add more goes back to the branch; the last line's bin empties the cart and closes it
        app.click(R.id.add_more_panel);
        until(app, () -> app.fragment() instanceof RestaurantDetailsFragment);
        app.click(R.id.single_cart_button); until(app, () -> app.texts().contains("Classic Burger"));
        near(app, "Classic Burger", R.id.cart_item_trash).performClick();
        until(app, () -> backend.baskets.isEmpty() && app.fragment() instanceof RestaurantDetailsFragment);
        assertEquals(0, SharedPrefs.getBasketID(ctx));
    }

    /** The user as login leaves them (token from the replacement's login route), role chosen, on Main. */
    private App user(int role) throws IOException {
        App app = new App();
        RequestBody body = RequestBody.create(MediaType.get("application/json"),
                "{\"email\":\"user@example.com\",\"password\":\"password123\"}");
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(backend.url() + "api/v2/account/login/").post(body).build()).execute()) {
            JsonObject login = JsonParser.parseString(r.body().string()).getAsJsonObject();
            SharedPrefs.setToken(ctx, login.get("token").getAsString());
            SharedPrefs.setUserID(ctx, login.get("user_id").getAsLong());
        }
        return branch(app, role);
    }

    private App branch(App app, int role) {
        SharedPrefs.setRole(ctx, role);
        // Answers wait until Main is up, as a network slower than the screen's start would.
        synchronized (backend) {
            app.start(new Intent(ctx, MainActivity.class));
        }
        until(app, () -> app.texts().contains("Burger Barn"));
        tap(app, "Burger Barn");
        if (role != 3) {
            until(app, () -> app.texts().contains("Burger Barn Salmiya"));
            tap(app, "Burger Barn Salmiya");
            app.click(R.id.select_button);
        }
        until(app, () -> app.fragment() instanceof RestaurantDetailsFragment && app.texts().contains("Drinks"));
        tap(app, "Burgers");
        tap(app, "Sides");
        return app;
    }

    private static void until(App app, java.util.function.BooleanSupplier done) {
        try { app.until(done); } catch (AssertionError e) { System.out.println("TEXTS " + app.texts() + " dlg=" + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); throw e; }
    }

    /** From the branch screen: opens the dish, ticks the choices and adds it. */
    private void add(App app, String dish, String... choices) {
        tap(app, dish);
        until(app, () -> shown(app, R.id.add_to_order_button));
        for (String c : choices) tap(app, c);
        int before = SharedPrefs.getBasketQuantity(ctx);
        app.click(R.id.add_to_order_button);
        until(app, () -> SharedPrefs.getBasketQuantity(ctx) > before && !app.view(R.id.extra_container).isShown());
    }

    private static boolean shown(App app, int id) {
        View v = app.top().findViewById(id);
        return v != null && v.isShown();
    }

    private static int rows(App app) {
        return ((ViewGroup) app.view(R.id.cart_panel)).getChildCount();
    }

    /** The view with that id in the row (or panel) that shows the text. */
    private static View near(App app, String text, int id) {
        View v = find(app.top().getWindow().getDecorView(), text);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /** Taps the shown text as a finger would: the nearest clickable view holding it. */
    private static void tap(App app, String text) {
        View v = find(app.top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on " + app.describe());
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        app.idle(100);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
