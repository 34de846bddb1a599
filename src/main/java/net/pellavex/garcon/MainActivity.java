/*
 * Hosts the app's main screen: a navigation drawer over a fragment back stack, bottom cart and pay
 * panels, a floating action button and an overlay container that shows item details above the
 * current screen. On creation it picks the first screen from a scanned QR code extra, a stored
 * table session, or the vendor list, then sends any stored FCM token and handles pending push
 * data. Push payloads are taken from FCMHandler, shown as system notifications and turned into
 * actions such as seating the user at a table, closing a session, checking payments or showing
 * order confirmations. Table session, branch, basket quantity and order id are kept in
 * SharedPrefs, so they outlive the activity and are shared with fragments that call the public
 * methods here.
 */
package net.pellavex.garcon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.pellavex.garcon.dialog.LogoutDialog;
import net.pellavex.garcon.fragment.AboutFragment;
import net.pellavex.garcon.fragment.AddressesFragment;
import net.pellavex.garcon.fragment.CartFragment;
import net.pellavex.garcon.fragment.ChangeLanguageFragment;
import net.pellavex.garcon.fragment.CheckoutFragment;
import net.pellavex.garcon.fragment.ConfirmationDeliveryFragment;
import net.pellavex.garcon.fragment.ConfirmationFragment;
import net.pellavex.garcon.fragment.ConfirmationPickupFragment;
import net.pellavex.garcon.fragment.ContactUsFragment;
import net.pellavex.garcon.fragment.FAQFragment;
import net.pellavex.garcon.fragment.MenuItemDetailsFragment;
import net.pellavex.garcon.fragment.NotificationsFragment;
import net.pellavex.garcon.fragment.OffersFragment;
import net.pellavex.garcon.fragment.OrderHistoryFragment;
import net.pellavex.garcon.fragment.ProfileFragment;
import net.pellavex.garcon.fragment.RestaurantDetailsFragment;
import net.pellavex.garcon.fragment.RestaurantMenuFragment;
import net.pellavex.garcon.fragment.TermsFragment;
import net.pellavex.garcon.fragment.VendorsFragment;
import net.pellavex.garcon.model.BasketEntity;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.DeliveryBranchEvent;
import net.pellavex.garcon.model.FCMData;
import net.pellavex.garcon.model.FCMRequest;
import net.pellavex.garcon.model.LineEntity;
import net.pellavex.garcon.model.MessageEvent;
import net.pellavex.garcon.model.ProductEntity;
import net.pellavex.garcon.model.QRCodeResponse;
import net.pellavex.garcon.model.ServerError;
import net.pellavex.garcon.model.VendorEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.FCMHandler;
import net.pellavex.garcon.util.GoogleClient;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, LogoutDialog.OnLogoutDialogAction {

    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);

    public final List<BranchEntity> branchList = new ArrayList<>();
    public final List<VendorEntity> vendorList = new ArrayList<>();
    private FloatingActionButton fab;
    private TextView selectAllButton;
    private Menu navMenu;
    private boolean isLogin;
    /**
     * Set by onCheckBackPressed; while true, the next removeMenuItemDetails also pops a
     * CartFragment on top of the stack, then clears the flag.
     */
    private boolean checkCart = false;
    private View shareButton;
    private View singleCartPanel;
    private View singleCartButton;
    private TextView singleCartQuantity;
    private View itemDetailsContainer;
    private NotificationManager mNotificationManager;
    private static final String CHANNEL_ID = "Garcon Channel";
    /**
     * Keys and type values read from FCM payloads. Because these final fields are initialised with
     * string literals they are constant expressions, which is what lets doFCMAction use them as
     * case labels in a switch.
     */
    final String keyType = "notification_type";
    final String keyMessageEn = "message_en";
    final String keyMessageAr = "message_ar";
    final String typeOffer = "offer";
    final String typeTable = "table";
    final String typeSession = "session";
    final String typePayment = "payment";
    final String typeLogin = "login";
    final String typeConfirmation = "order_confirmation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        fab = findViewById(R.id.fab);
        // The button starts hidden; it appears only after setFABImage is called.
        fab.hide();

        // Login state is read once here and cached; the drawer, profile, logout and
        // confirmationAction all use this cached value rather than asking again.
        isLogin = isLogin();

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        disableNavigationViewScrollbars(navigationView);
        navMenu = navigationView.getMenu();

        toolbarMainMenu(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        toolbarBackButton();

        selectAllButton = findViewById(R.id.select_all_button);
        itemDetailsContainer = findViewById(R.id.extra_container);

        shareButton = findViewById(R.id.share_button);

        singleCartPanel = findViewById(R.id.single_cart_corner);
        singleCartButton = findViewById(R.id.single_cart_button);
        singleCartQuantity = findViewById(R.id.single_cart_item_quantity);

        // The start screen is chosen in priority order: a QR code extra wins, then a stored table
        // session above 0 resumes that branch's menu, and only otherwise is the vendor list shown.
        Intent intent = getIntent();
        String qrCode = intent.getStringExtra(Constants.QR_CODE_EXTRA);
        int fromAddressMode = intent.getIntExtra(Constants.ADDRESS_EXTRA, 0);

        if (qrCode != null) {
            LogUtils.LOGD(TAG, "qrCode: %s", qrCode);

            sendQR(qrCode);
        } else if (SharedPrefs.getTableSession(this) > 0) {
            long branchID = SharedPrefs.getBranchID(this);
            // Dine-in at a table hides the restaurant, offers, logout and services drawer entries
            // via showRestaurantItem(false).
            getFragmentStack().replace(RestaurantMenuFragment.newInstance(branchID, true));
            showRestaurantItem(false);
        } else {
            fragmentBackStack.replace(VendorsFragment.newInstance());
            showRestaurantItem(true);
            if (fromAddressMode == 1) {
                fragmentBackStack.push(AddressesFragment.newInstance(true));
                // reset the extra so the addresses screen is not opened again for this intent
                intent.putExtra(Constants.ADDRESS_EXTRA, 0);
                setIntent(intent);
            }
        }

        // Guests see the logout entry relabelled as login, and the addresses entry is hidden.
        if (!isLogin) {
            navMenu.findItem(R.id.nav_logout).setTitle(R.string.login);
            navMenu.findItem(R.id.nav_addresses).setVisible(false);
        }

        // get registration token
        String fcmToken = SharedPrefs.getFcmToken(this);
        if (fcmToken != null) {
            // send it to server
            sendRegistrationToServer(fcmToken);
        }

        // Passing false means confirmationAction may push a new confirmation screen; the EventBus
        // path passes true instead.
        processingFCMData(false);

        // Runs only when SharedPrefs marks the guest as dining in; a server error message then
        // sends the user back to role selection.
        if (SharedPrefs.isGuestDineIn(this)) {
            checkGuestDineIn();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions are active only between onStart and onStop, so events posted while the
        // activity is stopped do not reach onMessageEvent or onDeliveryBranchEvent; pending FCM
        // data stays in FCMHandler until the next processingFCMData call.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows or hides four drawer entries together; every table-session path in this class passes
     * false, the vendor-list start passes true.
     */
    private void showRestaurantItem(boolean show) {
        navMenu.findItem(R.id.nav_restaurants).setVisible(show);
        navMenu.findItem(R.id.nav_offers).setVisible(show);
        navMenu.findItem(R.id.nav_logout).setVisible(show);
        navMenu.findItem(R.id.nav_services).setVisible(show);
    }

    /**
     * Recomputes the bottom panel from the stored basket quantity each time it is called and
     * re-attaches the place-order listener.
     */
    public void setCart() {
        View cartPanel = findViewById(R.id.bottom_corners_panel);
        findViewById(R.id.place_order_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The details overlay is dismissed first so the cart screen is not covered by it.
                if (itemDetailsContainer.isShown()) {
                    removeMenuItemDetails();
                }
                fragmentBackStack.push(new CartFragment());
            }
        });

        TextView quantity = findViewById(R.id.item_quantity);
        View cart = findViewById(R.id.place_order_corner);

        int items = getBasketQuantity();

        // Example: quantity 0 with an order placed shows the panel but makes the cart corner
        // INVISIBLE, keeping its layout space while hiding it; quantity 3 shows the corner with
        // "3"; quantity 0 and no order hides the whole panel.
        if (items > 0 || isOrderPlaced()) {
            cartPanel.setVisibility(View.VISIBLE);
            if (items > 0) {
                cart.setVisibility(View.VISIBLE);
                quantity.setText(String.valueOf(getBasketQuantity()));
                quantity.setVisibility(View.VISIBLE);
            } else {
                cart.setVisibility(View.INVISIBLE);
                quantity.setText(null);
                quantity.setVisibility(View.GONE);
            }
        } else {
            cartPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Forces the shared bottom panel visible and wires the pay button to open checkout; hidePay
     * later only hides the pay corner, not the panel.
     */
    public void setPay() {
        View cartPanel = findViewById(R.id.bottom_corners_panel);

        cartPanel.setVisibility(View.VISIBLE);

        View pay = findViewById(R.id.pay_corner);
        pay.setVisibility(View.VISIBLE);

        pay = findViewById(R.id.pay_corner_button);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentStack().push(new CheckoutFragment());
            }
        });
    }

    /**
     * Hides the entire bottom panel, including the pay corner if it was shown.
     */
    public void hideCart() {
        View cartPanel = findViewById(R.id.bottom_corners_panel);

        cartPanel.setVisibility(View.GONE);
    }

    public void hidePay() {
        View pay = findViewById(R.id.pay_corner);
        pay.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing unless isRoleDePick() is true; otherwise shows the corner cart with the stored
     * item count when it is above 0, and hides it at 0.
     */
    public void setSingleCart() {
        if (!isRoleDePick()) return;
        int items = getBasketQuantity();
        if (items > 0) {
            singleCartPanel.setVisibility(View.VISIBLE);
            singleCartQuantity.setText(String.valueOf(items));

            singleCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemDetailsContainer.isShown()) {
                        removeMenuItemDetails();
                    }
                    fragmentBackStack.push(new CartFragment());
                }
            });
        } else {
            singleCartPanel.setVisibility(View.GONE);
        }
    }

    public void hideSingleCart() {
        singleCartPanel.setVisibility(View.GONE);
    }

    /**
     * The flag must be set before onBackPressed so that removeMenuItemDetails, reached when the
     * details overlay is shown, sees it and pops the cart as well. If the overlay is not shown,
     * the flag stays set until the next removeMenuItemDetails call.
     */
    public void onCheckBackPressed() {
        checkCart = true;
        onBackPressed();
    }

    /**
     * Back closes things in order: an open drawer first, then the item details overlay, and only
     * then the normal back behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (itemDetailsContainer.isShown()) {
            removeMenuItemDetails();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Restaurants and offers use replace, while the other entries push onto the back stack.
        if (id == R.id.nav_about) {
            fragmentBackStack.push(AboutFragment.newInstance());
        } else if (id == R.id.nav_notifications) {
            fragmentBackStack.push(NotificationsFragment.newInstance());
        }  else if (id == R.id.nav_contact_us) {
            fragmentBackStack.push(ContactUsFragment.newInstance());
        } else if (id == R.id.nav_restaurants) {
            fragmentBackStack.replace(VendorsFragment.newInstance());
        } else if (id == R.id.nav_addresses) {
            fragmentBackStack.push(AddressesFragment.newInstance(false));
        } else if (id == R.id.nav_order_history) {
            fragmentBackStack.push(OrderHistoryFragment.newInstance());
        } else if (id == R.id.nav_change_language) {
            fragmentBackStack.push(ChangeLanguageFragment.newInstance());
        } else if (id == R.id.nav_offers) {
            fragmentBackStack.replace(OffersFragment.newInstance());
        } else if (id == R.id.nav_profile) {
            // Without a login, profile and logout both lead to the login screen, which finishes
            // this activity.
            if (isLogin) {
                fragmentBackStack.push(ProfileFragment.newInstance());
            } else {
                gotoLogin();
            }
        } else if (id == R.id.nav_faq) {
            fragmentBackStack.push(FAQFragment.newInstance());
        } else if (id == R.id.nav_tutorial) {
            gotoTutorial();
        } else if (id == R.id.nav_services) {
            gotoServices();
        } else if (id == R.id.nav_terms) {
            fragmentBackStack.push(TermsFragment.newInstance(false));
        } else if (id == R.id.nav_logout) {
            if (isLogin) {
                logout();
            } else {
                gotoLogin();
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled, so the NavigationView shows it as selected.
        return true;
    }

    /**
     * Sends the scanned code and shows a progress indicator until the reply or failure arrives.
     */
    private void sendQR(String qrCode) {
        showProgress(true);

        getApi().sendQR(qrCode).enqueue(new Callback<QRCodeResponse>() {
            @Override
            public void onResponse(Call<QRCodeResponse> call, Response<QRCodeResponse> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    QRCodeResponse resp = response.body();
                    if (resp != null) {
                        // On success the new session, table and branch are stored so a later
                        // onCreate can resume this table's menu.
                        fillPrefs(resp.tablesession, resp.table_number, resp.branch_id);

                        SharedPrefs.setTodaysSpecials(MainActivity.this, true);
                        getFragmentStack().replace(RestaurantMenuFragment.newInstance(resp.branch_id, true));
                        showRestaurantItem(false);
                    }
                } else {
                    // A non-success reply is still parsed as a QRCodeResponse. A branch_id of 0 is
                    // treated as an unusable code and the user is sent back to scanning; any other
                    // branch seats the user using valid_session_pk as the session and shows the
                    // server's message.
                    try {
                        String error = response.errorBody().string();
                        QRCodeResponse resp = getGson().fromJson(error, QRCodeResponse.class);
                        if (resp.branch_id == 0) {
                            Toast.makeText(MainActivity.this, R.string.bad_qr, Toast.LENGTH_LONG).show();
                            startScan();
                        } else {
                            fillPrefs(resp.valid_session_pk, resp.table_number, resp.branch_id);

                            getFragmentStack().replace(RestaurantMenuFragment.newInstance(resp.branch_id, true));
                            handleError(resp.message);
                            showRestaurantItem(false);
                        }
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, "sendQR", e);
                        Toast.makeText(MainActivity.this, R.string.bad_qr, Toast.LENGTH_LONG).show();
                        startScan();
                    }
                }
            }

            @Override
            public void onFailure(Call<QRCodeResponse> call, Throwable t) {
                showProgress(false);
                // A network failure leaves the user on the vendor list instead of a menu.
                fragmentBackStack.replace(VendorsFragment.newInstance());
                handleError(t.getMessage());
            }
        });
    }

    /**
     * Stores the three values that define dine-in state; onCreate treats a stored table session
     * above 0 as an active table.
     */
    private void fillPrefs(long table_session, int table, long branch) {
        SharedPrefs.setTableSession(this, table_session);
        SharedPrefs.setTable(this, table);
        SharedPrefs.setBranchID(this, branch);
    }

    /**
     * Finishing this activity means back from the scanner does not return to it.
     */
    private void startScan() {
        Intent intent = new Intent(this, ScanActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The dialog reports confirmation through onLogout, as this class implements
     * LogoutDialog.OnLogoutDialogAction.
     */
    private void logout() {
        LogoutDialog dialog = new LogoutDialog();
        dialog.show(getSupportFragmentManager(), LogoutDialog.class.getSimpleName());
    }

    @Override
    public void onLogout() {
        logoutRequest();
    }

    private void logoutRequest() {
        showProgress(true);

        getApi().logout("").enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // onResponse runs for any server reply, including error status codes, so local
                // sign-out happens whenever the server answers; only onFailure keeps the user
                // signed in.
                if (SharedPrefs.isFBLogin(MainActivity.this)) {
                    SharedPrefs.setFBLogin(MainActivity.this, false);
                    LoginManager.getInstance().logOut();
                } else if (SharedPrefs.isGoogleLogin(MainActivity.this)) {
                    SharedPrefs.setGoogleLogin(MainActivity.this, false);
                    new GoogleClient().client(MainActivity.this).signOut();
                }

                // Social sign-out happens before the prefs are reset, because the reset would
                // clear the flags that tell which provider was used.
                SharedPrefs.reset(MainActivity.this, true);
                showProgress(false);
                startActivity(new Intent(MainActivity.this, SelectRoleActivity.class));
                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void gotoLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void gotoTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra(Constants.TUTORIAL_EXTRA, true);
        startActivity(intent);
    }

    /**
     * Prefs are reset with false before role selection opens; reload(true) performs this same
     * reset and then a second reset with true.
     */
    private void gotoServices() {
        Intent intent = new Intent(this, SelectRoleActivity.class);
        SharedPrefs.reset(this, false);
        startActivity(intent);
        finish();
    }

    public TextView getSelectAllButton() {
        return selectAllButton;
    }

    public View getShareButton() {
        return shareButton;
    }

    /**
     * The button is looked up again and hidden then shown so it appears with the new image even if
     * it was hidden before.
     */
    public void setFABImage(int image) {
        fab = findViewById(R.id.fab);
        fab.setImageResource(image);

        fab.hide();
        fab.show();
    }

    /**
     * true makes the button open the scanner; false makes it open role selection.
     */
    public void setFABListener(boolean baseAction) {
        if (baseAction) {
            fab.setOnClickListener(new OnFABClickListener(1));
        } else {
            fab.setOnClickListener(new OnFABClickListener(42));
        }
    }

    /**
     * Called on each onCreate that finds a stored token; both outcomes are ignored, so a failed
     * upload is simply retried on a later start.
     */
    private void sendRegistrationToServer(String token) {
        FCMRequest fcmRequest = new FCMRequest(token);

        getApi().sendFcmToken(fcmRequest).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // All is good
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // An error occurred...
            }
        });
    }

    /**
     * The details fragment lives in its own container outside fragmentBackStack, so it is
     * dismissed through onBackPressed or removeMenuItemDetails, not by popping the stack.
     */
    public void showMenuItemDetails(ProductEntity product, boolean setCart) {
        itemDetailsContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.extra_container, MenuItemDetailsFragment.newInstance(product))
                .commit();

        if (setCart) {
            setCart();
        }
    }

    /**
     * After dismissing the overlay, the screen under it is told to refresh: the menu fragment
     * re-checks its standalone state and the restaurant details fragment redraws its header.
     */
    public void removeMenuItemDetails() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.extra_container);
        if (frag != null) {
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
        }

        itemDetailsContainer.setVisibility(View.GONE);

        if (checkCart) {
            checkCart = false;
            // peek returns the simple class name of the top screen, which is why stack checks here
            // compare against getSimpleName().
            if (fragmentBackStack.peek().equals(CartFragment.class.getSimpleName())) {
                fragmentBackStack.pop();
            }
        }

        if (fragmentBackStack.peek().equals(RestaurantMenuFragment.class.getSimpleName())) {
            RestaurantMenuFragment fragment = (RestaurantMenuFragment)fragmentBackStack.getTopFragment();
            if (fragment != null) {
                fragment.checkStandalone();
            }
        } else if (fragmentBackStack.peek().equals(RestaurantDetailsFragment.class.getSimpleName())) {
            RestaurantDetailsFragment fragment = (RestaurantDetailsFragment)fragmentBackStack.getTopFragment();
            if (fragment != null) {
                fragment.changeHeader();
            }
        }
    }

    /**
     * The payload is copied and then cleared in FCMHandler so the same data is not handled twice,
     * for example by both onCreate and a later MessageEvent.
     */
    private void processingFCMData(boolean inProcess) {
        Map<String, Object> data = new TreeMap<>(FCMHandler.instance.getFCMData());
        FCMHandler.instance.clearFCMData();

        if (!data.isEmpty()) {
            if (data.containsKey(keyType)) {
                String key = (String) data.get(keyType);
                if (key != null) {
                    // Session and payment payloads get no generic notification here; session shows
                    // its own alert in doFCMAction, payment only triggers a basket check. A
                    // payload without a type is only shown as a notification.
                    if (!key.equals(typeSession) && !key.equals(typePayment)) {
                        showFCMMessage(data, false);
                    }
                    doFCMAction(key, data, inProcess);
                }
            } else {
                showFCMMessage(data, false);
            }
        }
    }

    /**
     * Picks the message in the current language and falls back to the other one. Example:
     * isEnglish true, message_en missing, message_ar present, so the Arabic text is shown; if both
     * are missing nothing is shown.
     */
    private void showFCMMessage(Map<String, Object> data, boolean tapable) {
        String messageEn = null;
        String messageAr = null;

        if (data.containsKey(keyMessageEn)) {
            messageEn = (String) data.get(keyMessageEn);
        }

        if (data.containsKey(keyMessageAr)) {
            messageAr = (String) data.get(keyMessageAr);
        }

        String message = (isEnglish) ? messageEn : messageAr;

        if (message != null) {
            showPush(message, tapable);
        } else if (messageEn != null) {
            showPush(messageEn, tapable);
        } else if (messageAr != null) {
            showPush(messageAr, tapable);
        }
    }

    private void doFCMAction(String key, Map<String, Object> data, boolean inProcess) {
        // Maps the type string to a mode; an unknown type leaves -1, which matches no case below,
        // so nothing happens.
        int mode = -1;
        switch (key) {
            case typeTable:
                mode = 0; break;
            case typeSession:
                mode = 1; break;
            case typePayment:
                mode = 2; break;
            case typeOffer:
                mode = 3; break;
            case typeLogin:
                mode = 4; break;
            case typeConfirmation:
                mode = 5; break;
        }

        switch (mode) {
            case 0://table
                String strSession = (String) data.get("session_id");
                String strBranch = (String) data.get("branch_id");
                String strTable = (String) data.get("table_number");

                // Missing or empty fields become 0 instead of being parsed.
                long session = (strSession != null && !strSession.isEmpty()) ? Long.valueOf(strSession) : 0;
                long branch = (strBranch != null && !strBranch.isEmpty()) ? Long.valueOf(strBranch) : 0;
                int table = (strTable != null && !strTable.isEmpty()) ? Integer.valueOf(strTable) : 0;

                fillPrefs(session, table, branch);

                getFragmentStack().replace(RestaurantMenuFragment.newInstance(branch, true));
                showRestaurantItem(false);

                break;
            case 1://session
                // Only a close value that Boolean.valueOf reads as true, such as "true" in any
                // letter case, shows the alert; anything else does nothing.
                String close = (String) data.get("close");

                if (close != null && !close.isEmpty() && Boolean.valueOf(close)) {
                    String messageEn = null;
                    String messageAr = null;

                    if (data.containsKey(keyMessageEn)) {
                        messageEn = (String) data.get(keyMessageEn);
                    }

                    if (data.containsKey(keyMessageAr)) {
                        messageAr = (String) data.get(keyMessageAr);
                    }

                    // Unlike showFCMMessage, there is no fallback here, so the alert text is null
                    // when the current language's message is absent.
                    String message = (isEnglish) ? messageEn : messageAr;

                    Ui.showMessageAlert(MainActivity.this, getString(R.string.notifications),
                            message, false, android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // After the alert, a stored order id above 0 opens its
                                    // confirmation; otherwise the activity restarts through
                                    // reload(false).
                                    if (getOrderID() > 0) {
                                        getFragmentStack().replace(ConfirmationFragment.newInstance(getOrderID()));
                                    } else {
                                        reload(false);
                                    }
                                }
                            });
                }

                break;
            case 2://payment
                String userId = (String) data.get("user_id");
                String orderId = (String) data.get("order_id");
                processingData(new FCMData(userId, orderId));
                break;
            case 3://offer
                // When not from the background, the data is put back into FCMHandler and a
                // tappable notification is shown; tapping it starts MainActivity, whose onCreate
                // reads that data again through processingFCMData.
                if (FCMHandler.instance.isFromBackground()) {
                    fragmentBackStack.replace(OffersFragment.newInstance());
                } else {
                    FCMHandler.instance.setFCMData(data);
                    showFCMMessage(data, true);
                }
                break;
            case 4://login required
                reload(true);
                break;
            case 5://order confirmation after payment online
                confirmationAction(data, inProcess);
                break;
        }
    }

    /**
     * Delivered on the main thread while the activity is started; passes true so
     * confirmationAction only refreshes an open confirmation screen and never pushes a new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        processingFCMData(true);
    }

    /**
     * The branch is forwarded only when the vendor list is on top; otherwise the event is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeliveryBranchEvent(DeliveryBranchEvent event) {
        if (fragmentBackStack.peek().equals(VendorsFragment.class.getSimpleName())) {
            VendorsFragment fragment = (VendorsFragment)fragmentBackStack.getTopFragment();
            if (fragment != null) {
                fragment.getDeliveryBranch(event.branchID);
            }
        }
    }

    private void processingData(FCMData fcmData) {
        // A table session above 0 means the user is dining in at a table.
        long tableSession = SharedPrefs.getTableSession(this);
        // if user is dine in perform checking if status of order is "not-paid"
        if (tableSession > 0) {
            long userID = SharedPrefs.getUserID(this);
            // Example: own user id 7 and payload user_id "12" gives 12, which differs, so the
            // table baskets are fetched; payload "7" does nothing, and an empty or missing id
            // becomes 0.
            long userClientID = (fcmData.user_id != null && !fcmData.user_id.isEmpty())
                    ? Long.valueOf(fcmData.user_id) : 0;
            // payment notification from another user at the table
            if (userID != userClientID) {
                getBaskets(userID);
            }
        }
    }

    private void getBaskets(long userID) {
        getApi().getTableBaskets().enqueue(new Callback<List<BasketEntity>>() {
            @Override
            public void onResponse(Call<List<BasketEntity>> call, Response<List<BasketEntity>> response) {
                if (response.isSuccessful()) {
                    List<BasketEntity> basketList = response.body();

                    // The thank-you alert appears only when no basket owned by this user still has
                    // an unpaid line; confirming it restarts the activity.
                    if (paymentStatusOK(basketList, userID)) {
                        Ui.showMessageAlert(MainActivity.this, getString(R.string.info),
                                getString(R.string.thank_you_paid_for), false, android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        reload(false);
                                    }
                                });
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<List<BasketEntity>> call, Throwable t) {
                handleError(t.getMessage());
            }
        });
    }

    /**
     * Returns false as soon as a line in a basket owned by userID has the not-paid status; a null
     * or empty list, baskets without lines, and baskets of other owners all count as paid.
     * Example: owner 7 with lines paid and not paid gives false for user 7 and true for user 9.
     */
    public boolean paymentStatusOK(List<BasketEntity> basketList, long userID) {
        if (basketList != null && !basketList.isEmpty()) {
            for (BasketEntity basket : basketList) {
                if (basket.lines != null && !basket.lines.isEmpty()) {
                    for (LineEntity line : basket.lines) {
                        if ((userID == basket.owner) && line.payment_status.equals(Constants.STATUS_NOT_PAID)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * false restarts MainActivity after a reset with false; true resets with false and then with
     * true before opening login. The activity is finished before the new one starts.
     */
    private void reload(boolean login) {
        SharedPrefs.reset(this, false);

        Intent intent = null;
        if (!login) {
            intent = new Intent(this, MainActivity.class);
        } else {
            SharedPrefs.reset(this, true);
            intent = new Intent(this, LoginActivity.class);
        }
        finish();
        startActivity(intent);
    }

    /**
     * Every call creates or updates the channel on Android O and later, since notifications there
     * need a channel, and posts under the same fixed id, so a new push replaces the previous one
     * shown by this method.
     */
    private void showPush(String message, boolean tapable) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            setupChannels();
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_push)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri);

        // Only tappable pushes open MainActivity; FLAG_ONE_SHOT makes that pending intent usable
        // once.
        if (tapable) {
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        mNotificationManager.notify(42, notificationBuilder.build());
    }

    /**
     * Relies on showPush having set mNotificationManager before calling it; the null check skips
     * channel creation if the service lookup returned null.
     */
    private void setupChannels() {
        CharSequence adminChannelName = "Global Garcon Channel";

        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel(CHANNEL_ID,
                adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);

        adminChannel.setDescription("Garcon Notifications");
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * Stores a guest token when not logged in, then routes by delivery type: the delivery constant
     * goes to the delivery confirmation and any other value to pickup.
     */
    private void confirmationAction(Map<String, Object> data, boolean inProcess){
        String deliveryType = (String) data.get("delivery_type");
        String orderID = (String) data.get("order_id");
        String token =(String) data.get("token");

        if (!isLogin && token != null && !token.isEmpty())
            SharedPrefs.setGuestToken(this, token);

        if (deliveryType != null && orderID != null) {
            // Both fields must be present; an order id that is not a number makes parseLong throw.
            long order = Long.parseLong(orderID);
            if (deliveryType.equals(Constants.DELIVERY_TYPE_DELIVERY)) {
                // If the matching confirmation screen is already on top it reloads the order;
                // otherwise a new screen is pushed only when not inProcess, that is, only from the
                // onCreate path.
                if (fragmentBackStack.peek().equals(ConfirmationDeliveryFragment.class.getSimpleName())) {
                    ConfirmationDeliveryFragment fragment = (ConfirmationDeliveryFragment)fragmentBackStack.getTopFragment();
                    if (fragment != null) {
                        fragment.getOrder(order);
                    }
                } else if (!inProcess ){
                    fragmentBackStack.push(ConfirmationDeliveryFragment.newInstance(order, false));
                }
            } else {
                if (fragmentBackStack.peek().equals(ConfirmationPickupFragment.class.getSimpleName())) {
                    ConfirmationPickupFragment fragment = (ConfirmationPickupFragment)fragmentBackStack.getTopFragment();
                    if (fragment != null) {
                        fragment.getOrder(order);
                    }
                } else if (!inProcess) {
                    fragmentBackStack.push(ConfirmationPickupFragment.newInstance(order, false));
                }
            }
        }
    }

    /**
     * Persisted in SharedPrefs, so setCart still shows the bottom panel after a restart while an
     * order is placed.
     */
    public boolean isOrderPlaced() {
        // whether an order has been placed
        return SharedPrefs.isOrderPlaced(this);
    }

    public void setOrderPlaced(boolean placed) {
        SharedPrefs.setOrderPlaced(this, placed);
    }

    /**
     * The first child of a NavigationView is the view that holds its menu, so turning off its
     * vertical scrollbar hides the drawer's scrollbar; both null checks make this a no-op if the
     * layout differs.
     */
    private void disableNavigationViewScrollbars(NavigationView navigationView) {
        if (navigationView != null) {
            View navigationMenuView = navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    public int getBasketQuantity() {
        return SharedPrefs.getBasketQuantity(this);
    }

    public void setBasketQuantity(int items) {
        SharedPrefs.setBasketQuantity(this, items);
    }

    /**
     * Stores the order id read later by the session-close alert, then goes back as if the user
     * pressed back.
     */
    public void setConfirmation(long orderID) {
        SharedPrefs.setOrderID(this, orderID);
        onBackPressed();
    }

    public long getOrderID() {
        return SharedPrefs.getOrderID(this);
    }

    /**
     * A basket id of 0 means there is no basket: an open cart screen is popped, the corner cart
     * hidden, and the quantity stored as 0 without any request.
     */
    public void getBasket(long basketID) {
        if (basketID == 0) {
            if (fragmentBackStack.peek().equals(CartFragment.class.getSimpleName())) {
                fragmentBackStack.pop();
            }

            hideSingleCart();
            setBasketQuantity(0);

            showProgress(false);
            return;
        }

        showProgress(true);
        getApi().getBasket(basketID).enqueue(new Callback<BasketEntity>() {
            @Override
            public void onResponse(Call<BasketEntity> call, Response<BasketEntity> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    BasketEntity basket = response.body();

                    if (basket != null) {
                        // The stored quantity is refreshed before any panel is updated, so
                        // setSingleCart below shows the new count.
                        calculateBasketQuantity(basket);
                        // With the details overlay open, it is removed without the checkCart and
                        // header refresh done by removeMenuItemDetails, and the basket goes only
                        // to a cart screen on top; otherwise it goes to a cart or checkout screen
                        // on top.
                        if (itemDetailsContainer.isShown()) {

                            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.extra_container);

                            if (fragment != null) {
                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                            }

                            itemDetailsContainer.setVisibility(View.GONE);

                            if (fragmentBackStack.peek().equals(CartFragment.class.getSimpleName())) {
                                CartFragment cart = (CartFragment)fragmentBackStack.getTopFragment();
                                if (cart != null) {
                                    cart.passData(basket);
                                }
                            }
                        } else if (fragmentBackStack.peek().equals(CartFragment.class.getSimpleName())){
                            CartFragment cart = (CartFragment)fragmentBackStack.getTopFragment();
                            if (cart != null) {
                                cart.passData(basket);
                            }
                        } else if (fragmentBackStack.peek().equals(CheckoutFragment.class.getSimpleName())){
                            CheckoutFragment checkout = (CheckoutFragment)fragmentBackStack.getTopFragment();
                            if (checkout != null) {
                                checkout.passData(basket);
                            }
                        }

                        // The corner cart is shown only on restaurant details whose stored branch
                        // matches the basket's branch; every other screen hides it.
                        if (fragmentBackStack.peek().equals(RestaurantDetailsFragment.class.getSimpleName())) {
                            long branchID = SharedPrefs.getBranchID(MainActivity.this);
                            RestaurantDetailsFragment details = (RestaurantDetailsFragment)fragmentBackStack.getTopFragment();
                            if ((details != null) && (basket.branch == branchID)) {
                                setSingleCart();
                            } else {
                                hideSingleCart();
                            }
                        } else {
                            hideSingleCart();
                        }
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<BasketEntity> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    /**
     * Counts only baskets with the open status. Example: lines of quantity 2 and 3 give 5; a
     * basket with any other status stores 0.
     */
    private void calculateBasketQuantity(BasketEntity basket) {
        int qty = 0;

        if (basket.status.equals(Constants.STATUS_OPEN)) {
            if (basket.lines != null && !basket.lines.isEmpty()) {
                for (LineEntity line : basket.lines) {
                    qty += line.quantity;
                }
            }
        }

        setBasketQuantity(qty);
    }

    private void checkGuestDineIn() {
        getApi().checkGuestDineIn().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A successful reply needs no action; only an error with a message shows a warning
                // whose OK button sends the user to role selection.
                if (!response.isSuccessful()) {
                    try {
                        ResponseBody errorBody = response.errorBody();
                        if (errorBody != null) {
                            String errorString = errorBody.string();
                            ServerError errorResponse = getGson().fromJson(errorString, ServerError.class);
                            if (errorResponse.message != null) {
                                Ui.showMessageAlert(MainActivity.this, getString(R.string.warning),
                                        errorResponse.message, false, android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                gotoServices();
                                            }
                                        });
                            }
                        }
                    } catch (Exception e) {
                        handleError(response.errorBody());
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                handleError(t.getMessage());
            }
        });
    }

    /**
     * Holds the chosen action: 1 opens the scanner and finishes this activity; any other value
     * goes to role selection.
     */
    private class OnFABClickListener implements View.OnClickListener {

        private final int action;

        OnFABClickListener(int baseAction) {
            this.action = baseAction;
        }

        @Override
        public void onClick(View view) {
            if (action == 1) {
                startScan();
            } else {
                gotoServices();
            }
        }
    }
}
