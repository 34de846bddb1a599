/*
 * Shows the live status of one delivery order. newInstance stores the order id and a reset flag as
 * arguments, and onCreate reads them back. onCreateView wires the views and, when reset is set,
 * clears stored prefs. Every onResume fetches the order again, and fillFields writes the branch
 * logo, user address, status text, time and the two panels from the result. The branch phone
 * number is kept in a field that the call tap reads later. The home tap either finishes the main
 * activity and opens role selection, when reset was requested, or simply goes back.
 */
package net.pellavex.garcon.fragment;

import android.content.Intent;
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
 * Delivery order status screen
 */
public class ConfirmationDeliveryFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument keys for newInstance and onCreate; the pickup status screen uses the same strings.
     */
    private static final String ARG_ORDER = "arg_order";
    private static final String ARG_RESET = "arg_reset";
    /**
     * Both default to 0 and false when the fragment is created without arguments, since onCreate
     * only reads a non-null bundle.
     */
    private long orderID;
    private boolean resetPrefs;
    /**
     * Holds the host activity cast in onCreateView, so the host must be a MainActivity or the cast
     * throws.
     */
    private MainActivity mainActivity;
    private TextView addressSummary, addressTitle, middleTimeInfo, pickUpTime, undergroundInfo;
    private ImageView branchIcon;
    /**
     * Set only by fillFields when the order has a branch, so it stays null until the first
     * successful load and then keeps the last branch number.
     */
    private String phoneNumber;
    private ConfirmationDetailsPanel detailsPanel;
    private ConfirmationCheckmarksPanel checkmarksPanel;

    /**
     * orderID is the order id to load. reset true clears the stored prefs when the view is built
     * and sends the home button to role selection.
     */
    public static ConfirmationDeliveryFragment newInstance(long orderID, boolean reset) {
        ConfirmationDeliveryFragment fragment = new ConfirmationDeliveryFragment();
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
        View view = inflater.inflate(R.layout.fragment_confirmation_delivery, container, false);

        toolbar(R.string.confirmation, false, false, true);
        // The toolbar back arrow shows only when reset is false, which is the case where the home
        // button also goes back.
        activity.toolbarBackButtonShow(!resetPrefs);
        mainActivity = (MainActivity) activity;

        // Runs in onCreateView, so the prefs are cleared every time the view is rebuilt, not once
        // per fragment.
        if (resetPrefs)
            SharedPrefs.reset(activity, false); // reset SharedPrefs

        Button homeButton = view.findViewById(R.id.home_button);
        View callToBranchView = view.findViewById(R.id.call_to_branch);
        addressTitle = view.findViewById(R.id.address_title);
        addressSummary = view.findViewById(R.id.address_summary);
        branchIcon = view.findViewById(R.id.branch_icon);
        pickUpTime = view.findViewById(R.id.time);
        middleTimeInfo = view.findViewById(R.id.middle_time_info);
        undergroundInfo = view.findViewById(R.id.underground_info);

        homeButton.setOnClickListener(this);
        callToBranchView.setOnClickListener(this);
        detailsPanel = view.findViewById(R.id.details_panel);
        checkmarksPanel = view.findViewById(R.id.checkmarks_panel);
        // true selects the delivery set of checkmarks; the pickup screen passes false.
        checkmarksPanel.setType(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the status when the user returns, and each resume
        // starts a new request.
        getOrder(orderID);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.call_to_branch:
                activity.actionDial(phoneNumber);
                break;
            // With reset, the main activity is finished and role selection is started from this
            // fragment; without it, the tap behaves like the system back key.
            case R.id.home_button: {// go to role selection or back
                if (resetPrefs) {
                    Intent activityIntent = new Intent(mainActivity, SelectRoleActivity.class);
                    mainActivity.finish();
                    startActivity(activityIntent);
                } else
                    activity.onBackPressed();
            }
        }
    }

    private void fillFields(OrderEntity order) {
        // Every link of the branch, vendor and logo chain must be present and the logo non-empty,
        // or the placeholder drawable is loaded instead.
        if (order.branch != null && order.branch.vendor != null && order.branch.vendor.logo != null && !order.branch.vendor.logo.isEmpty())
            Picasso.get().load(order.branch.vendor.logo).fit().into(branchIcon);
        else
            Picasso.get().load(R.drawable.empty_product).fit().into(branchIcon);

        // Without a user address, the title and summary keep whatever the layout gave them.
        if (order.user_address != null) {
            if (order.user_address.nick_name != null && !order.user_address.nick_name.isEmpty())
                addressTitle.setText(order.user_address.nick_name);
            else
                addressTitle.setVisibility(View.GONE);
            addressSummary.setText(order.user_address.summary);
        }

        // The same status text goes into two separate views.
        middleTimeInfo.setText(order.status_text);
        undergroundInfo.setText(order.status_text);
        pickUpTime.setText(order.display_time);
        if (order.branch != null)
            phoneNumber = order.branch.contact_number;
        checkmarksPanel.setStatus(order.status);

        // The details panel gets the whole order plus the activity and its language flag, and
        // fills itself.
        detailsPanel.fillPanel(order, mainActivity, activity.isEnglish);
    }

    public void getOrder(long id) {
        // The spinner started here is stopped in both callbacks, whatever the outcome.
        showProgress(true);
        getApi().getOrder(id, getGuestTokens()).enqueue(new Callback<OrderEntity>() {
            @Override
            public void onResponse(Call<OrderEntity> call, Response<OrderEntity> response) {
                showProgress(false);
                // A successful body that arrives while the fragment is not visible is dropped
                // without an error; only an unsuccessful response reaches handleError.
                if (response.isSuccessful() && isVisible()) {
                    OrderEntity detailsData = response.body();
                    if (detailsData != null)
                        fillFields(detailsData);
                } else if (!response.isSuccessful()) {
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
