/*
 * Lists the branches of one vendor in a searchable RecyclerView; the vendor comes from the
 * fragment arguments. newInstance packs the vendor ID and name into the arguments, onCreate reads
 * them back, and onCreateView builds the toolbar and the list and then starts getBranches. The
 * adapter shows the activity's shared branchList, which is cleared on every view creation and
 * refilled from the server response, so each visit to this screen fetches the branches again.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.adapter.RestaurantsAdapter;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RestaurantsFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the vendor ID and onCreate reads it back.
     */
    private static final String ARG_VENDOR_ID = "arg_branch_id";
    private static final String ARG_VENDOR_NAME = "arg_vendor_name";

    private long vendorID;
    private String vendorName;
    private RestaurantsAdapter restaurantsAdapter;
    private List<BranchEntity> branchList;

    public RestaurantsFragment() {
    }

    public static RestaurantsFragment newInstance(long vendorID, String vendorName) {
        RestaurantsFragment fragment = new RestaurantsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_VENDOR_ID, vendorID);
        args.putString(ARG_VENDOR_NAME, vendorName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, vendorID stays 0 and vendorName stays null, because they are only
        // read when getArguments() is not null.
        if (getArguments() != null) {
            vendorID = getArguments().getLong(ARG_VENDOR_ID);
            vendorName = getArguments().getString(ARG_VENDOR_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restaurants, container, false);

        toolbar(vendorName, false, isLogin(), true);

        // The cast requires the host to be MainActivity. Only a logged-in dine-in user gets the QR
        // action; other roles leave the button as it was.
        final MainActivity activity = (MainActivity) this.activity;
        if (isLogin() && SharedPrefs.getRole(getActivity()) == Constants.ROLE_DINE_IN) {
            activity.setFABImage(R.drawable.ic_qr_action);
            activity.setFABListener(true);
        }

        // The activity's list is cleared and reused rather than replaced. The adapter and the
        // activity then hold the same list object, and branches from an earlier vendor are not
        // shown while the request runs.
        branchList = activity.branchList;
        branchList.clear();

        RecyclerView listView = rootView.findViewById(R.id.restaurants_list);
        EditText inputSearch = rootView.findViewById(R.id.search_input);

        // The adapter gets that same list object. It is also registered below as the search
        // field's text watcher, so typing filters this list.
        restaurantsAdapter = new RestaurantsAdapter(this.activity, getFragmentStack(), branchList, this.activity.isEnglish);

        listView.setLayoutManager(new LinearLayoutManager(this.activity));
        listView.setAdapter(restaurantsAdapter);

        // Adding Listener to search EditText for search restaurant
        inputSearch.addTextChangedListener(restaurantsAdapter);

        ImageView btnFilter = rootView.findViewById(R.id.restaurants_filter);
        // The layout is shared with the vendor screen, and its filter button has no use here, so
        // it is hidden.
        btnFilter.setVisibility(View.GONE);

        getBranches();

        return rootView;
    }

    private void getBranches() {
        showProgress(true);

        // The role is read once and reused inside the callback to pick the message for an empty
        // result.
        int userRole = SharedPrefs.getRole(activity);
        // Only the delivery role sends an area ID; every other role sends null. A stored 0 is sent as is
        // here.
        Integer areaID = userRole == Constants.ROLE_DELIVERY ? SharedPrefs.getAreaID(activity) : null;

        getApi().getVendorBranches(vendorID, areaID, getDeliveryType()).enqueue(new Callback<List<BranchEntity>>() {
            @Override
            public void onResponse(@NonNull Call<List<BranchEntity>> call, @NonNull Response<List<BranchEntity>> response) {
                showProgress(false);
                // The spinner is hidden first so it never stays on. After that, a fragment that is
                // no longer visible drops the result.
                if (!isVisible()) return;
                if (response.isSuccessful()) {
                    List<BranchEntity> branchList = response.body();
                    if (branchList != null && !branchList.isEmpty()) {
                        // Appends to the list that onCreateView cleared, then hands it to the
                        // adapter so it refreshes.
                        RestaurantsFragment.this.branchList.addAll(branchList);
                        restaurantsAdapter.setBranchList(RestaurantsFragment.this.branchList);
                    } else {
                        // A null or empty body counts as "nothing to show". Pressing OK navigates
                        // back, and the message differs for the delivery role.
                        String infoMsg = userRole == Constants.ROLE_DELIVERY
                                ? getString(R.string.info_vendor_not_served)
                                : getString(R.string.info_vendor_empty);
                        Ui.showMessageAlert(activity, getString(R.string.info), infoMsg,
                                true, android.R.string.ok, (dialog, which) -> activity.onBackPressed());
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<BranchEntity>> call, @NonNull Throwable t) {
                showProgress(false);
                // Failures skip the visibility check, so handleError runs even after the user has
                // left the screen.
                handleError(t.getMessage());
            }
        });
    }
}
