/*
 * Robolectric tests of the address flows. They cover choosing between the current-location form
 * and saved addresses, selecting a saved address to filter vendors, and adding, editing and
 * deleting an address through the map form. Geocoder is shadowed by Geo, so each test decides the
 * place that every lookup returns. Helpers seed backend address records, build geocoder results
 * and fetch the form's GoogleMap once it is ready.
 */
package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import net.pellavex.garcon.fragment.AddressesFragment;
import net.pellavex.garcon.fragment.VendorsFragment;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Config applies the Geo shadow to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressTest.Geo.class)
public class AddressTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    /**
     * The geocoder's answer for every point. Robolectric's ShadowGeocoder keeps its answer per
     * instance, and the app makes a new Geocoder for each lookup, so the answer is set here.
     */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * A test assigns this list before the lookups it steers. A later assignment changes what
         * each new Geocoder returns, as happens before the map pick.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The point and max are ignored, so every location gets the same list.
            return found;
        }
    }

    @Test
    public void deliveryAddressModeOffersTheCurrentLocationFormOrTheSavedAddresses() {
        App app = new App().loggedIn(1);
        SharedPrefs.setRole(ctx, Constants.ROLE_DELIVERY);
        app.start(new Intent(ctx, AddressModeActivity.class));
        // The current-location choice opens AddressActivity with the use/save button panel
        // visible.
        app.click(R.id.current_location_button).until(AddressActivity.class);
        assertEquals(View.VISIBLE, app.view(R.id.use_save_button_panel).getVisibility());
        // Back from the form returns to the mode screen, and Back again returns to role selection.
        app.top().onBackPressed();
        app.until(AddressModeActivity.class).onBackPressed();
        app.until(SelectRoleActivity.class);
        app.click(R.id.delivery_button).until(AddressModeActivity.class);
        // Saved addresses opens MainActivity on the address list, and the stored role stays
        // delivery.
        app.click(R.id.saved_addresses_button).until(MainActivity.class);
        app.until(() -> app.fragment() instanceof AddressesFragment);
        assertEquals(Constants.ROLE_DELIVERY, SharedPrefs.getRole(ctx));
    }

    @Test
    public void savedAddressSelectedForDeliveryFiltersTheVendorsByItsArea() {
        App app = new App().loggedIn(1);
        // Address 7, nicknamed Office, for user 1 in area 3.
        address(7, "Office", 3);
        SharedPrefs.setRole(ctx, Constants.ROLE_DELIVERY);
        app.start(new Intent(ctx, AddressModeActivity.class));
        app.click(R.id.saved_addresses_button).until(MainActivity.class);
        app.untilText("Office");
        app.tap("Office");
        // After the choice, Pasta Piazza is listed and Burger Barn is not.
        app.until(() -> app.fragment() instanceof VendorsFragment).untilText("Pasta Piazza");
        assertFalse(app.texts().contains("Burger Barn"));
        // The toast spells out the chosen address.
        assertEquals("Kuwait City, Block 1, Building 2", ShadowToast.getTextOfLatestToast());
        // The chosen address and its area are stored as the current delivery target.
        assertEquals(7, SharedPrefs.getAddressID(ctx));
        assertEquals(3, SharedPrefs.getAreaID(ctx));
    }

    @Test
    public void addressesAreAddedFromTheMapWithFieldErrorsThenEditedAndDeleted() {
        App app = new App().loggedIn(1);
        // The fine-location permission and a last known GPS fix give the form a current location
        // to geocode.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(29.3375);
        here.setLongitude(48.0758);
        shadowOf(ctx.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The answer for the current-location lookup.
        Geo.found = places("Salem Al Mubarak St", "Salmiya");
        MainActivity main = app.start(new Intent(ctx, MainActivity.class)).until(MainActivity.class);
        // The test waits for the vendor list before using the drawer.
        app.until(() -> !main.vendorList.isEmpty());
        MenuItem addresses = ((NavigationView) app.view(R.id.nav_view)).getMenu().findItem(R.id.nav_addresses);
        // Left before the addresses come: no spinner stays
        app.leave(() -> main.onNavigationItemSelected(addresses), () -> true, () -> app.drawer(R.id.nav_change_language));
        app.until(() -> !app.view(R.id.gn_progress_bar).isShown());
        main.onNavigationItemSelected(addresses);
        app.until(() -> app.fragment() instanceof AddressesFragment).idle(300);
        app.click(R.id.add_address_button);
        AddressActivity form = app.until(AddressActivity.class);
        // The current location: its street reaches the form
        app.until(() -> app.text(R.id.address_street).equals("Salem Al Mubarak St"));
        // The areas that a geocoded place is matched against come in their own answer
        app.picker(R.id.address_area, "Hawally");
        // It closes without a choice. Opening the picker only shows the area list has arrived.
        ShadowDialog.getLatestDialog().dismiss();

        // A point picked on the map: its geocoded street and area
        Geo.found = places("Tunis St", "Hawally");
        app.click(R.id.map_sensor);
        // A map click followed by confirm must put the new geocoder answer into the street and
        // area fields.
        map(app, form).click(new LatLng(29.3326, 48.0289));
        app.click(R.id.confirm_marker_button);
        assertEquals("Tunis St", app.text(R.id.address_street));
        assertEquals("Hawally", app.text(R.id.address_area));

        // Use with several fields empty. The test waits for the mobile error, then checks the
        // block, building and type errors from the same attempt.
        app.click(R.id.use_button).until(() -> app.error(R.id.address_mobile) != null);
        assertEquals("This field may not be blank.", app.error(R.id.address_block));
        assertEquals("This field may not be blank.", app.error(R.id.address_building));
        assertEquals("Please choose an address type.", app.error(R.id.address_type));
        app.type(R.id.address_mobile, "+96550000009").type(R.id.address_block, "4").type(R.id.address_building, "30");
        app.click(R.id.address_type);
        app.tap("Home");
        // Saving must put a MainActivity other than main on top.
        app.click(R.id.use_button).until(() -> app.top() instanceof MainActivity && app.top() != main);
        // Only one address exists, so the first value is the new one. Area 2 is Hawally, the
        // latitude keeps the clicked value, and the type is saved in lower case.
        JsonObject saved = App.backend().addresses.values().iterator().next();
        assertEquals("Tunis St", saved.get("street").getAsString());
        assertEquals(2, saved.get("area").getAsLong());
        assertEquals("29.3326", saved.get("latitude").getAsString());
        assertEquals("home", saved.get("address_type").getAsString());

        // Back on the list: edit the block, then delete
        app.top().onBackPressed();
        // Back returns to main, whose list line combines area, block, street and building.
        app.until(() -> app.top() == main).untilText("Hawally, Block 4, Street Tunis St, Building 30");
        app.tap("Hawally, Block 4, Street Tunis St, Building 30");
        app.until(AddressActivity.class);
        app.until(() -> app.text(R.id.address_block).equals("4"));
        // A rotation closes an open picker, which keeps no listener
        app.click(R.id.address_type).rotate();
        Dialog open = ShadowDialog.getLatestDialog();
        assertFalse(open != null && open.isShowing());
        app.until(() -> app.text(R.id.address_block).equals("4"));
        // Only the block changes, from 4 to 5, so the new list line differs just there.
        app.type(R.id.address_block, "5").unreachable(R.id.save_address_button);
        app.click(R.id.save_address_button);
        app.until(() -> app.top() == main).untilText("Hawally, Block 5, Street Tunis St, Building 30");
        app.tap("Hawally, Block 5, Street Tunis St, Building 30");
        app.until(AddressActivity.class);
        // Deleting returns to main, the list panel empties and no address is left on the backend.
        app.click(R.id.delete_address_button).until(() -> app.top() == main)
                .until(() -> ((ViewGroup) app.view(R.id.addresses_panel)).getChildCount() == 0);
        assertTrue(App.backend().addresses.isEmpty());
    }

    /**
     * Seeds an office-type address for user 1 with fixed block, building, mobile and coordinates.
     */
    private static void address(long id, String nick, long area) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("user", 1);
        a.addProperty("nick_name", nick);
        a.addProperty("mobile_number", "+96550000001");
        a.addProperty("address_type", "office");
        a.addProperty("block", "1");
        a.addProperty("building", "2");
        a.addProperty("latitude", "29.37");
        a.addProperty("longitude", "47.97");
        a.addProperty("area", area);
        App.backend().addresses.put(id, a);
    }

    /**
     * A single Locale.US Address. The form shows its thoroughfare as the street and its locality
     * as the area.
     */
    private static List<Address> places(String street, String locality) {
        Address a = new Address(Locale.US);
        a.setThoroughfare(street);
        a.setLocality(locality);
        List<Address> list = new ArrayList<>();
        list.add(a);
        return list;
    }

    /**
     * getMapAsync hands the map to a callback. The one-slot array carries it out of the lambda,
     * and the test waits until it is set.
     */
    private static GoogleMap map(App app, AddressActivity form) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) form.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        app.until(() -> map[0] != null);
        return map[0];
    }
}
