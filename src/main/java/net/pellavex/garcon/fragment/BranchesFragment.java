/*
 * Lists the branches of one vendor, whose ID and name arrive through fragment arguments, and lets
 * the user pick one and continue. onCreateView clears the activity's shared branch list and starts
 * getBranches, whose callback fills that list and calls fillPanel to draw the logo and one
 * checkbox row per branch through addBranchItem. Row taps store the chosen branch in the branch
 * field. The select button reads that field to pick the next screen: a busy warning, the menu when
 * a table session exists, or the branch details otherwise.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BranchesFragment extends BaseFragment {

    private static final String ARG_VENDOR_ID = "arg_branch_id";
    private static final String ARG_VENDOR_NAME = "arg_vendor_name";

    private long vendorID;
    private String vendorName;

    private LinearLayout branchesPanel;
    private ImageView vendorLogo;
    private List<BranchEntity> branchList;
    private BranchEntity branch;

    /**
     * Packs the vendor ID and name into the arguments bundle that onCreate reads back; a fragment
     * created any other way keeps vendorID at 0 and vendorName null.
     */
    public static BranchesFragment newInstance(long vendorID, String vendorName) {
        BranchesFragment fragment = new BranchesFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_VENDOR_ID, vendorID);
        args.putString(ARG_VENDOR_NAME, vendorName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            vendorID = getArguments().getLong(ARG_VENDOR_ID);
            vendorName = getArguments().getString(ARG_VENDOR_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_branches, container, false);

        toolbar(vendorName, false, isLogin(), true);

        final MainActivity activity = (MainActivity) this.activity;
        // Dine-in needs both a logged-in user and a stored role of ROLE_DINE_IN; only then is the
        // activity's floating button switched to the QR image and its listener enabled.
        boolean isDineIn = isLogin() && SharedPrefs.getRole(getActivity()) == Constants.ROLE_DINE_IN;

        if (isDineIn) {
            activity.setFABImage(R.drawable.ic_qr_action);
            activity.setFABListener(true);
        }

        // branchList refers to the activity's own list, so it is cleared on each view creation;
        // otherwise a recreated view would append the server's branches onto an earlier load.
        branchList = activity.branchList;
        branchList.clear();

        vendorLogo = view.findViewById(R.id.vendor_logo);
        branchesPanel = view.findViewById(R.id.branches_panel);
        Button selectButton = view.findViewById(R.id.select_button);

        selectButton.setOnClickListener(v -> {
            // Nothing happens until a row is chosen. A busy branch blocks only when the table
            // session is 0; with a session above 0 the menu opens even for a busy branch, and
            // without one a free branch opens its details.
            if (branch != null) {
                if (branch.busy && SharedPrefs.getTableSession(activity) == 0) {
                    Ui.showMessageAlert(activity, getString(R.string.warning),
                            selectLang(branch.busy_text_en, branch.busy_text_ar),
                            true, android.R.string.ok, null);
                } else if (SharedPrefs.getTableSession(activity) > 0) {
                    getFragmentStack().push(RestaurantMenuFragment.newInstance(branch.id, true));
                } else {
                    getFragmentStack().push(RestaurantDetailsFragment.newInstance(branch));
                }
            }
        });

        getBranches();

        return view;
    }

    /**
     * Inflates one selectable row for a branch, where position sets the alternating background and
     * selected sets the initial check state.
     */
    private void addBranchItem(BranchEntity branch, int position, boolean selected) {
        View view = getLayoutInflater().inflate(R.layout.filter_restaurant_item, branchesPanel,
                false);
        TextView branchNameText = view.findViewById(R.id.filter_option);
        final CheckBox branchCheck = view.findViewById(R.id.filter_checkbox);

        branchCheck.setChecked(selected);
        branchNameText.setText(selectLang(branch.name_en, branch.name_ar));

        // Taps toggle a single selection. Tapping the checked row clears the branch field. Tapping
        // another row unchecks every row in the panel and then checks this one, so at most one box
        // ends up checked.
        view.setOnClickListener(view1 -> {
            if (branchCheck.isChecked()) {
                this.branch = null;
                branchCheck.setChecked(false);
            } else {
                this.branch = branch;
                unselectAllItems(branchesPanel);

                branchCheck.setChecked(true);
            }
        });

        // Even positions get the toolbar colour and odd ones black, so rows 0, 1 and 2 show
        // toolbar, black, toolbar.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.color.toolbar_background);
        } else {
            view.setBackgroundResource(android.R.color.black);
        }

        branchesPanel.addView(view);
    }

    /**
     * Each child of the panel must contain a filter_checkbox view, which holds because every row
     * is inflated by addBranchItem from the same layout.
     */
    private void unselectAllItems(LinearLayout panel) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            View view = panel.getChildAt(i);
            CheckBox branchCheck = view.findViewById(R.id.filter_checkbox);
            branchCheck.setChecked(false);
        }
    }

    /**
     * Redraws the panel from branchList and rechecks the row whose id equals the stored branch;
     * with no stored branch every row starts unchecked. The list must be non-empty because
     * showLogo reads element 0.
     */
    private void fillPanel() {
        showLogo();

        branchesPanel.removeAllViews();

        int position = 0;
        boolean selected = false;
        for (BranchEntity branch : branchList) {
            if (this.branch != null) {
                selected = this.branch.id == branch.id;
            }
            addBranchItem(branch, position, selected);
            position++;
        }
    }

    /**
     * The logo comes only from the vendor of the first branch. Picasso loads it when the URL is
     * present and non-empty; otherwise the image view is left unchanged.
     */
    private void showLogo() {
        BranchEntity branch = branchList.get(0);

        if (branch != null && branch.vendor != null && branch.vendor.logo != null &&
                !branch.vendor.logo.isEmpty()) {
            Picasso.get()
                    .load(branch.vendor.logo)
                    .fit()
                    .centerCrop()
                    .into(vendorLogo);
        }
    }

    private void getBranches() {
        showProgress(true);

        final int role = SharedPrefs.getRole(activity);
        // The area ID is sent only for the delivery role. Every other role passes null.
        final Integer areaID = role == Constants.ROLE_DELIVERY ?
                Integer.valueOf(SharedPrefs.getAreaID(activity)) : null;

        getApi().getVendorBranches(vendorID, areaID, getDeliveryType())
                .enqueue(new Callback<List<BranchEntity>>() {

                    @Override
                    public void onResponse(Call<List<BranchEntity>> call,
                                           Response<List<BranchEntity>> response) {
                        showProgress(false);
                        // The response can arrive after the fragment is no longer shown. Returning
                        // here keeps the callback from touching views or opening dialogs, though
                        // the progress indicator has already been hidden.
                        if (!isVisible()) {
                            return;
                        }

                        if (response.isSuccessful()) {
                            List<BranchEntity> responseBody = response.body();

                            // An empty or missing result shows a notice that depends on the role:
                            // not served in this area for delivery, no branches otherwise. Its OK
                            // button leaves the screen through back navigation.
                            if (responseBody == null || responseBody.isEmpty()) {
                                String message = role == Constants.ROLE_DELIVERY ?
                                        getString(R.string.info_vendor_not_served) :
                                        getString(R.string.info_vendor_empty);

                                Ui.showMessageAlert(activity, getString(R.string.info), message,
                                        true, android.R.string.ok, (dialog, which) ->
                                                activity.onBackPressed());

                            } else {
                                branchList.addAll(responseBody);

                                fillPanel();
                            }
                        } else {
                            handleError(response.errorBody());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<BranchEntity>> call, Throwable t) {
                        showProgress(false);
                        handleError(t.getMessage());
                    }
                });
    }
}
