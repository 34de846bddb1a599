/*
 * Shows the live status of one takeaway order and lets the user share the pickup code, call the
 * branch or open its location in Google Maps. The order id and reset flag pass through newInstance
 * and onCreate as on the delivery screen. onCreateView wires the views and the activity's share
 * button, and every onResume fetches the order again. fillFields stores the pickup code, a geo URI
 * and the branch phone number in fields that onClick reads later. Before the first load, share and
 * location taps do nothing and the call tap passes null. The activity's share button is shown on
 * resume and hidden on stop.
 */
package net.pellavex.garcon.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.SelectRoleActivity;
import net.pellavex.garcon.model.OrderEntity;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.view.ConfirmationCheckmarksPanel;
import net.pellavex.garcon.view.ConfirmationDetailsPanel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * TakeAway order status screen
 */
public class ConfirmationPickupFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_ORDER = "arg_order";
    private static final String ARG_RESET = "arg_reset";
    private long orderID;
    private boolean resetPrefs;
    private MainActivity mainActivity;
    private TextView branchTitle, addressSummary, pickUpCode, middleTimeInfo, pickUpTime;
    private ImageView branchIcon, branchSmallIcon;
    /**
     * Written by fillFields and read by onClick: location only when the branch has a latitude,
     * verifyID on every load, phoneNumber when a branch is present.
     */
    private String phoneNumber, location, verifyID;
    private ConfirmationDetailsPanel detailsPanel;
    private ConfirmationCheckmarksPanel checkmarksPanel;
    /**
     * Belongs to the main activity, not this layout; this fragment sets its listener and toggles
     * its visibility on resume and stop.
     */
    private View shareButton;

    /**
     * orderID is the order id. reset true clears the stored prefs when the view is built and makes
     * home lead to role selection.
     */
    public static ConfirmationPickupFragment newInstance(long orderID, boolean reset) {
        ConfirmationPickupFragment fragment = new ConfirmationPickupFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER, orderID);
        args.putBoolean(ARG_RESET, reset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderID = getArguments().getLong(ARG_ORDER);
            resetPrefs = getArguments().getBoolean(ARG_RESET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmation_pickup, container, false);

        toolbar(R.string.confirmation, false, false, true);
        // The back arrow shows only when reset is false, matching the home button, which goes back
        // in that case.
        activity.toolbarBackButtonShow(!resetPrefs);
        mainActivity = (MainActivity) activity;

        // Clearing runs in onCreateView, so it repeats whenever the view is rebuilt.
        if (resetPrefs)
            SharedPrefs.reset(activity, false); // reset SharedPrefs

        Button homeButton = view.findViewById(R.id.home_button);
        ImageView locationView = view.findViewById(R.id.branch_location);
        View callToBranchView = view.findViewById(R.id.call_to_branch);
        branchTitle = view.findViewById(R.id.branch_title);
        addressSummary = view.findViewById(R.id.branch_address_summary);
        pickUpCode = view.findViewById(R.id.pick_up_code);
        branchIcon = view.findViewById(R.id.branch_icon);
        branchSmallIcon = view.findViewById(R.id.branch_small_icon);
        pickUpTime = view.findViewById(R.id.pick_up_time);
        middleTimeInfo = view.findViewById(R.id.middle_time_info);

        // Setting this fragment as the listener below replaces whatever listener the activity's
        // button had before.
        shareButton = mainActivity.getShareButton();

        homeButton.setOnClickListener(this);
        locationView.setOnClickListener(this);
        callToBranchView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        detailsPanel = view.findViewById(R.id.details_panel);
        checkmarksPanel = view.findViewById(R.id.checkmarks_panel);
        // false selects the pickup set of checkmarks; the delivery screen passes true.
        checkmarksPanel.setType(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the shared button while this screen is resumed, then starts a fresh load.
        if (shareButton != null)
            shareButton.setVisibility(View.VISIBLE);
        getOrder(orderID);
    }

    @Override
    public void onStop() {
        // Hides the shared button before the superclass stop logic runs, so other screens don't
        // show it.
        if (shareButton != null)
            shareButton.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The geo URI is handed only to the Google Maps package, and only when that package
            // can resolve the intent; otherwise the tap does nothing.
            case R.id.branch_location: {// go to Google Maps
                if (location != null) {
                    Uri gmmIntentUri = Uri.parse(location);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(activity.getPackageManager()) != null)
                        startActivity(mapIntent);
                }
                break;
            }
            case R.id.call_to_branch:
                activity.actionDial(phoneNumber);
                break;
            case R.id.share_button: //share pickup code
                // Sends the pickup code as plain text through a system chooser with no title; an
                // empty or missing code does nothing.
                if (verifyID != null && !verifyID.isEmpty()) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, verifyID);
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, null));
                }
                break;
            case R.id.home_button:// go to role selection or back
                // With reset, the main activity is finished and role selection is started; without
                // it, the tap acts as back.
                if (resetPrefs) {
                    Intent activityIntent = new Intent(mainActivity, SelectRoleActivity.class);
                    mainActivity.finish();
                    startActivity(activityIntent);
                } else
                    activity.onBackPressed();
                break;
        }
    }

    /**
     * Loads a remote image URL into the given view, scaled to fit it.
     */
    private void loadLogo(String logo, ImageView view) {
        Picasso.get().load(logo).fit().into(view);
    }

    private void fillFields(OrderEntity order) {
        // Both icons get the vendor logo when the whole branch, vendor and logo chain is present
        // and the logo is non-empty, otherwise both get the placeholder.
        if (order.branch != null && order.branch.vendor != null && order.branch.vendor.logo != null && !order.branch.vendor.logo.isEmpty()) {
            loadLogo(order.branch.vendor.logo, branchSmallIcon);
            loadLogo(order.branch.vendor.logo, branchIcon);
        } else {
            Picasso.get().load(R.drawable.empty_product).fit().into(branchIcon);
            Picasso.get().load(R.drawable.empty_product).fit().into(branchSmallIcon);
        }
        middleTimeInfo.setText(order.status_text);
        // The assignment inside setText also stores the code that the share tap sends.
        pickUpCode.setText(verifyID = order.verify_id);
        pickUpTime.setText(order.display_time);

        if (order.branch != null) {
            // Built only when latitude is non-empty; longitude is not checked. For latitude
            // "29.37", longitude "47.98" and name "Main" the result is "geo:0, 0?q=29.37,
            // 47.98(Main)", always with the English name.
            if (order.branch.address != null && order.branch.address.latitude != null && !order.branch.address.latitude.isEmpty())
                location = "geo:0, 0?q=" + order.branch.address.latitude + ", " + order.branch.address.longitude + "(" + order.branch.name_en + ")";
            // The title uses the name matching the current language, while the map label above
            // always uses the English name.
            branchTitle.setText(selectLang(order.branch.name_en, order.branch.name_ar));
            if (order.branch.address != null)
                addressSummary.setText(order.branch.address.summary);
            phoneNumber = order.branch.contact_number;
        }
        // Marks the reached step in the pickup set of checkmarks chosen in onCreateView.
        checkmarksPanel.setStatus(order.status);

        detailsPanel.fillPanel(order, mainActivity, activity.isEnglish);
    }

    public void getOrder(long id) {
        showProgress(true);
        getApi().getOrder(id, getGuestTokens()).enqueue(new Callback<OrderEntity>() {
            @Override
            public void onResponse(Call<OrderEntity> call, Response<OrderEntity> response) {
                showProgress(false);
                // Unlike the delivery screen, a successful response that arrives while the
                // fragment is not visible also reaches handleError, with Retrofit's null
                // errorBody.
                if (response.isSuccessful() && isVisible()) {
                    OrderEntity detailsData = response.body();
                    if (detailsData != null)
                        fillFields(detailsData);
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<OrderEntity> call, Throwable t) {
                showProgress(false);
                // The exception message is passed on as is, and it may be null.
                handleError(t.getMessage());
            }
        });
    }
}
