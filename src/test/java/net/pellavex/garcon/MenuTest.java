/*
 * Robolectric tests of browsing restaurants and their menus: search and filters on the vendor
 * list, choosing a branch, the branch screen, offers, the popup with today's special after a
 * check-in, and the item sheet with its live price. Each test sets a role in SharedPrefs, starts
 * MainActivity and reads the screen through the App helper and its static find and row lookups.
 * The data comes from the backend's seed, which some tests change before the screen loads it.
 * Several tests use app.leave to switch screens while a request is still pending, then check that
 * no progress bar remains.
 */
package net.pellavex.garcon;

import static net.pellavex.garcon.App.find;
import static net.pellavex.garcon.App.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.pellavex.garcon.fragment.BranchesFragment;
import net.pellavex.garcon.fragment.RestaurantDetailsFragment;
import net.pellavex.garcon.fragment.VendorsFragment;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The vendors() helper keeps only these names, in the order they appear on screen, so other
     * texts do not affect the list checks.
     */
    private static final List<String> VENDORS = List.of("Burger Barn", "Pasta Piazza", "Cafe Qahwa", "Falafel Corner");
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void restaurantsAreSearchedByNameAndADeliveryGoesToTheVendorsDeliveringBranch() {
        App app = main(new App(), Constants.ROLE_DELIVERY);
        app.untilText("Pasta Piazza");
        // For delivery only these two vendors are listed.
        assertEquals(List.of("Burger Barn", "Pasta Piazza"), vendors(app));
        // The search filters the list by name without regard to case: "pasta" keeps Pasta Piazza.
        app.type(R.id.search_input, "pasta").idle(100);
        assertEquals(List.of("Pasta Piazza"), vendors(app));
        app.tap("Pasta Piazza");
        app.until(() -> app.fragment() instanceof RestaurantDetailsFragment);
        // For delivery, tapping the vendor opens its delivering branch directly, with no branch
        // list in between.
        assertEquals("Pasta Piazza Hawally", app.text(R.id.restaurant_title));
    }

    @Test
    public void restaurantsAreFilteredByCuisineAndSortedByTheServer() {
        App app = main(new App(), Constants.ROLE_PICK_UP);
        // The ratings are added before the list loads, so the server's "Best ratings" sort can use
        // them.
        App.backend().reviews.add(JsonParser.parseString("{branch: 11, rate: 5}").getAsJsonObject());
        App.backend().reviews.add(JsonParser.parseString("{branch: 31, rate: 3}").getAsJsonObject());
        app.untilText("Pasta Piazza");
        app.click(R.id.restaurants_filter).until(this::dialogShown);
        app.click(R.id.preferences_button);
        app.tap("Best ratings");
        app.click(R.id.cuisines_button);
        app.tap("Burgers");
        app.tap("Coffee");
        // Burgers and Coffee together leave out Pasta Piazza; the order of the remaining vendors
        // is the server's.
        app.click(R.id.apply_filter_btn).until(() -> !vendors(app).contains("Pasta Piazza"));
        assertEquals(List.of("Burger Barn", "Cafe Qahwa"), vendors(app));
    }

    @Test
    public void theFilterTappedJustBeforeLeavingTheListNeverOpens() {
        App app = main(new App(), Constants.ROLE_PICK_UP);
        app.untilText("Pasta Piazza");
        // The filter is tapped and the screen left straight away; the checks below show no spinner
        // stays and no dialog opens late.
        app.leave(() -> app.view(R.id.restaurants_filter).performClick(), () -> true, () -> app.drawer(R.id.nav_restaurants));
        app.until(() -> !app.view(R.id.gn_progress_bar).isShown());
        assertFalse(dialogShown());
    }

    @Test
    public void aBranchIsPickedButABusyOneSaysSoAndAVendorWithoutBranchesGoesBack() {
        App app = main(new App(), Constants.ROLE_NOT_SELECTED);
        vendor(app, "Falafel Corner");
        // A vendor without branches shows a dialog, and confirming it leads back to the vendor
        // list.
        app.untilText("No branches are available at the moment").click(android.R.id.button1);
        app.until(() -> app.fragment() instanceof VendorsFragment);

        vendor(app, "Cafe Qahwa");
        app.untilText("Cafe Qahwa Jabriya");
        app.tap("Cafe Qahwa Jabriya");
        // A busy branch refuses the selection and stays on the branch list.
        app.click(R.id.select_button).untilText("We are very busy, please order later.");
        assertTrue(app.fragment() instanceof BranchesFragment);
        // Dismisses the dialog and goes back, so the next vendor search starts from the list.
        app.click(android.R.id.button1).top().onBackPressed();

        openBranch(app, "Burger Barn", "Burger Barn Kuwait City");
        assertEquals("Burger Barn Kuwait City", app.text(R.id.restaurant_title));
    }

    @Test
    public void aBranchScreenShowsItsHeaderMenuAndInfo() {
        App app = main(new App(), Constants.ROLE_PICK_UP);
        openBranch(app, "Burger Barn", "Burger Barn Salmiya");
        app.untilText("Sides");
        // The header shows the branch's cuisine.
        assertEquals("Burgers", app.text(R.id.restaurant_type));
        app.tap("Info");
        app.untilText("Grilled burgers and fries.");
        // Expands the contact, branches and opening hours parts so their texts can be read.
        app.click(R.id.open_contact_part).click(R.id.open_branch_part).click(R.id.open_time_part);
        List<String> texts = app.texts();
        for (String s : new String[]{"+96522000001", "hello@burgerbarn.example", "Burger Barn Salmiya",
                "Burger Barn Kuwait City", "Daily 10:00 AM - 11:00 PM"}) {
            assertTrue(s, texts.contains(s));
        }
    }

    @Test
    public void aMenuLeftBeforeItsSpecialsComeLeavesNoSpinner() {
        App app = main(new App(), Constants.ROLE_PICK_UP);
        vendor(app, "Burger Barn");
        app.untilText("Burger Barn Salmiya");
        app.tap("Burger Barn Salmiya");
        // Leaves as soon as the details screen holds a child fragment, before today's specials
        // arrive.
        app.leave(() -> app.view(R.id.select_button).performClick(), () -> app.fragment() instanceof RestaurantDetailsFragment
                && !app.fragment().getChildFragmentManager().getFragments().isEmpty(), () -> app.drawer(R.id.nav_change_language));
        app.until(() -> !app.view(R.id.gn_progress_bar).isShown());
    }

    @Test
    public void theMenuShowsSectionsWithDiscountsAndEnlargesADishPhoto() {
        App app = main(new App(), Constants.ROLE_PICK_UP);
        openBranch(app, "Burger Barn", "Burger Barn Salmiya");
        app.untilText("Sides");
        ViewGroup menu = (ViewGroup) app.view(R.id.menu_panel);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            parts.add(((TextView) menu.getChildAt(i).findViewById(R.id.product_part_title)).getText().toString());
        }
        // Today's special comes before the menu's own sections.
        assertEquals(List.of("Today's special", "Burgers", "Sides", "Drinks"), parts);
        View special = row(menu, "Chicken Burger", R.id.discount_text);
        assertEquals("20%", text(special, R.id.discount_text));
        assertEquals("1.800 KWD", text(special, R.id.product_price));
        // 20% off 2.250 is 0.450, so the shown price is 1.800 and the full price is kept beside
        // it.
        assertEquals("2.250 KWD", text(special, R.id.product_price_full));

        // Expands the Burgers section so its rows can be read.
        app.tap(menu.getChildAt(1), "Burgers");
        // A dish whose price depends on the choices shows this text instead of a price.
        assertEquals("Price on selection", text(row(menu, "Build Your Burger", R.id.product_price), R.id.product_price));
        // This product is in the seed but must not be listed in the menu.
        assertFalse(app.texts().contains("Old Menu Wrap"));
        row(menu, "Classic Burger", R.id.item_image_panel).findViewById(R.id.item_image_panel).performClick();
        app.until(this::dialogShown);
        // The seed's photo, served by the replacement, fills the enlarged view
        app.until(() -> ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dish_image)).getDrawable() != null);
        app.click(R.id.close_dialog);
        // The close button dismisses the dialog.
        assertFalse(dialogShown());
    }

    @Test
    public void afterACheckInTodaysSpecialPopsUpOnceAndOpensTheDish() {
        App app = new App().loggedIn(1);
        SharedPrefs.setRole(ctx, Constants.ROLE_DINE_IN);
        // Starting the menu with a qr_code extra stands for a check-in at table 1 of branch 11.
        app.start(new Intent(ctx, MainActivity.class).putExtra("net.pellavex.garcon.qr_code", "garcon-table-11-1"));
        app.until(this::dialogShown);
        app.tap("Chicken Burger");
        // Tapping the dish in the popup closes the popup and opens that dish's sheet.
        assertFalse(dialogShown());
        assertEquals("Chicken Burger", text(sheet(app), R.id.product_title));
        assertEquals("Today's special", text(((ViewGroup) app.view(R.id.menu_panel)).getChildAt(0), R.id.product_part_title));

        // The menu again in the same table session: no popup
        app.start(new Intent(ctx, MainActivity.class)).untilText("Sides");
        assertEquals("Today's special", text(((ViewGroup) app.view(R.id.menu_panel)).getChildAt(0), R.id.product_part_title));
        // Opened again within the same session, the menu still shows today's special but no popup.
        assertFalse(dialogShown());
    }

    @Test
    public void anOfferLeadsToItsBranch() {
        App app = main(new App(), Constants.ROLE_PICK_UP);
        MainActivity main = (MainActivity) app.top();
        app.untilText("Pasta Piazza");
        MenuItem offers = ((NavigationView) app.view(R.id.nav_view)).getMenu().findItem(R.id.nav_offers);
        // Left before the offers come: no spinner stays
        app.leave(() -> main.onNavigationItemSelected(offers), () -> true, () -> app.drawer(R.id.nav_change_language));
        app.until(() -> !app.view(R.id.gn_progress_bar).isShown());
        main.onNavigationItemSelected(offers);
        // Both offers must load: one shown as a discount on a dish and one as a code.
        app.untilText("Chicken Burger 20% off").untilText("PASTA20");
        app.tap("PASTA20");
        app.until(() -> app.fragment() instanceof RestaurantDetailsFragment);
        // The offer's code leads to the branch of that offer.
        assertEquals("Pasta Piazza Hawally", app.text(R.id.restaurant_title));
    }

    @Test
    public void itemDetailsKeepChoiceLimitsQuantitiesAndALiveTotal() {
        App app = main(new App(), Constants.ROLE_PICK_UP);
        // a dish the server gives no photo for
        for (JsonElement p : App.backend().seed.getAsJsonArray("products")) {
            // A blank image is set before the menu loads, so this dish has no photo.
            if (p.getAsJsonObject().get("id").getAsLong() == 1001) p.getAsJsonObject().addProperty("image", "");
        }
        openBranch(app, "Burger Barn", "Burger Barn Salmiya");
        app.untilText("Sides");
        ViewGroup menu = (ViewGroup) app.view(R.id.menu_panel);
        app.tap(menu.getChildAt(1), "Burgers");
        app.tap(menu.getChildAt(1), "Classic Burger");
        View sheet = sheet(app);
        assertEquals("2.500 KWD", text(sheet, R.id.pm_price));
        // no photo: the placeholder, as in the menu rows; the quantity shows 1 from the start
        ImageView photo = sheet.findViewById(R.id.product_image);
        // The placeholder is identified by the resource it was created from.
        assertEquals(R.drawable.empty_product, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertEquals("1", text(sheet, R.id.pm_quantity));
        assertTrue(app.texts().contains("(required)"));
        assertTrue(app.texts().contains("(optional)"));
        app.tap(sheet, "Large");
        // Large adds 0.750 to the Regular price: 2.500 becomes 3.250.
        assertEquals("3.250 KWD", text(sheet, R.id.pm_price));
        app.tap(sheet, "Regular");
        // The size choice is single: picking Regular replaces Large and brings the price back to
        // 2.500.
        assertEquals("2.500 KWD", text(sheet, R.id.pm_price));
        app.tap(sheet, "Cheese");
        app.tap(sheet, "Bacon");
        app.tap(sheet, "Jalapeno");
        // The three optional extras together add 0.750.
        assertEquals("3.250 KWD", text(sheet, R.id.pm_price));
        row(sheet, "Cheese", R.id.item_pm_plus).findViewById(R.id.item_pm_plus).performClick();
        // The extra plus on Cheese adds 0.250 more: 3.250 + 0.250 = 3.500.
        assertEquals("3.500 KWD", text(sheet, R.id.pm_price));
        app.click(R.id.pm_plus);
        // The whole line is doubled: 2 × 3.500 = 7.000.
        assertEquals("7.000 KWD", text(sheet, R.id.pm_price));
        app.click(R.id.pm_minus).click(R.id.pm_minus);
        // Two taps on minus from 2 stop at 1: the quantity does not drop below 1.
        assertEquals("1", text(sheet, R.id.pm_quantity));
        assertEquals("3.500 KWD", text(sheet, R.id.pm_price));
        app.click(R.id.open_comment).type(R.id.comment_field, "No onions");
        assertTrue(app.view(R.id.comment_field).isShown());
    }

    @Test
    public void aBrowseOnlyUserPicksAServiceFromADish() {
        App app = main(new App(), Constants.ROLE_NOT_SELECTED);
        openBranch(app, "Burger Barn", "Burger Barn Salmiya");
        app.untilText("Sides");
        app.tap(app.view(R.id.menu_panel), "Chicken Burger");
        View sheet = sheet(app);
        // With no role chosen, the sheet offers the three services instead of an add button.
        assertFalse(sheet.findViewById(R.id.add_to_order_button).isShown());
        assertTrue(sheet.findViewById(R.id.select_dine_in_button).isShown());
        assertTrue(sheet.findViewById(R.id.select_delivery_button).isShown());
        app.click(R.id.select_pickup_button).until(LoginActivity.class);
        // Choosing a service from the sheet stores the role before asking the user to log in.
        assertEquals(Constants.ROLE_PICK_UP, SharedPrefs.getRole(ctx));
    }

    private App main(App app, int role) {
        // The role is set before the activity starts, so the first screen is built for it.
        SharedPrefs.setRole(ctx, role);
        return app.start(new Intent(ctx, MainActivity.class));
    }

    /** Finds the vendor with the search box, as the list may be longer than the screen, and taps it. */
    private static void vendor(App app, String name) {
        // Waits for the vendor list to load before typing, so the search filters loaded data.
        app.until(() -> !((MainActivity) app.top()).vendorList.isEmpty()).type(R.id.search_input, name);
        app.until(() -> find(app.top().getWindow().getDecorView(), name) != null);
        app.tap(name);
    }

    private static void openBranch(App app, String vendor, String branch) {
        vendor(app, vendor);
        app.untilText(branch);
        app.tap(branch);
        app.click(R.id.select_button).until(() -> app.fragment() instanceof RestaurantDetailsFragment);
    }

    private static List<String> vendors(App app) {
        // The copy keeps retainAll from changing the list texts() returned.
        List<String> out = new ArrayList<>(app.texts());
        out.retainAll(VENDORS);
        return out;
    }

    private boolean dialogShown() {
        // The latest dialog may already be dismissed, so isShowing is checked as well as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The item sheet over the menu, once shown. */
    private static View sheet(App app) {
        app.until(() -> {
            // The sheet is the fragment in extra_container; the check waits until it exists and
            // its view has been created.
            Fragment f = ((MainActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.extra_container);
            return f != null && f.getView() != null;
        });
        return ((MainActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.extra_container).getView();
    }

    private static String text(View root, int id) {
        // The view must be a TextView; otherwise the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
