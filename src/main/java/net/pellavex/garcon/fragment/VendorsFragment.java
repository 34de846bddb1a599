/*
 * Shows the vendor list with search and a cuisine and ordering filter, using the activity's shared
 * vendorList as a cache. onCreateView sets up the toolbar, the floating button by role, the list
 * and the filter button. It fetches vendors only when the cached list is empty. The filter button
 * loads cuisines once, then opens a dialog whose result is stored in cuisineIDs and ordering and
 * sent to getVendors. getDeliveryBranch fetches one branch and opens its details.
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

import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.adapter.VendorsAdapter;
import net.pellavex.garcon.dialog.RestaurantFilterDialog;
import net.pellavex.garcon.dialog.VendorFilterDialog;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.CuisineEntity;
import net.pellavex.garcon.model.VendorEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VendorsFragment extends BaseFragment {

    private VendorsAdapter vendorsAdapter;
    private List<VendorEntity> vendorList;
    private List<CuisineEntity> cuisineList;
    /**
     * Copied from the activity at view creation and passed to the filter dialog.
     */
    private boolean isEnglish;

    /**
     * Starts empty, so the first dialog shows no cuisine selected and the emptiness check in
     * applyFilter works. Each applied selection replaces it.
     */
    private List<Long> cuisineIDs = new ArrayList<>();
    /**
     * Null until a filter is applied. It is passed back into the dialog so the dialog opens with
     * the last choice.
     */
    private String ordering;

    public static VendorsFragment newInstance() {
        return new VendorsFragment();
    }

    public VendorsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restaurants, container, false);

        toolbar(R.string.restaurants, true, isLogin(), true);

        final MainActivity activity = (MainActivity) this.activity;
        int userRole = SharedPrefs.getRole(getActivity());
        // A logged-in dine-in user gets the QR button and a user with no role selected gets the
        // other image. All other roles leave the button as it was.
        if (isLogin() && userRole == Constants.ROLE_DINE_IN) {
            activity.setFABImage(R.drawable.ic_qr_action);
            activity.setFABListener(true);
        } else if (userRole == Constants.ROLE_NOT_SELECTED) {
            activity.setFABImage(R.drawable.ic_fab_depic);
            activity.setFABListener(false);
        }

        // Shared with the activity, so the list outlives this fragment's view and is shown again
        // without a new request.
        vendorList = activity.vendorList;
        isEnglish = activity.isEnglish;

        RecyclerView listView = rootView.findViewById(R.id.restaurants_list);
        EditText inputSearch = rootView.findViewById(R.id.search_input);

        vendorsAdapter = new VendorsAdapter(this.activity, getFragmentStack(), vendorList, this.activity.isEnglish);

        listView.setLayoutManager(new LinearLayoutManager(this.activity));
        listView.setAdapter(vendorsAdapter);

        // Adding Listener to search EditText for search restaurant
        inputSearch.addTextChangedListener(vendorsAdapter);

        ImageView btnFilter = rootView.findViewById(R.id.restaurants_filter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cuisines are fetched only once. After a non-empty response they are kept in
                // cuisineList, and later taps open the dialog straight away.
                if (cuisineList != null && !cuisineList.isEmpty()) {
                    showFilterDialog(cuisineList);
                } else {
                    getCuisines();
                }
            }
        });

        // A first load with no ordering and no cuisine filter; a non-empty cached list skips the
        // request.
        if (vendorList.isEmpty()) {
            getVendors(null, null, getAreaID());
        }

        return rootView;
    }

    private void getVendors(String ordering, String cuisineIDs, Integer areaID) {
        showProgress(true);
        getApi().getVendors(ordering, cuisineIDs, areaID, getDeliveryType()).enqueue(new Callback<List<VendorEntity>>() {
            @Override
            public void onResponse(@NonNull Call<List<VendorEntity>> call, @NonNull Response<List<VendorEntity>> response) {
                showProgress(false);
                if (!isVisible()) return;
                if (response.isSuccessful()) {
                    List<VendorEntity> vendors = response.body();
                    // The list is cleared before refilling, so a successful response replaces the
                    // old content. Vendors whose is_hidden is set are dropped.
                    vendorList.clear();
                    if (vendors != null && !vendors.isEmpty()) {
                        for (VendorEntity vendor : vendors) {
                            if (!vendor.is_hidden)
                                vendorList.add(vendor);
                        }
                    }
                    // The adapter is refreshed even when the result is empty, so a filter that
                    // matches nothing clears the screen.
                    vendorsAdapter.setVendorList(vendorList);
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<VendorEntity>> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void getCuisines() {
        showProgress(true);
        getApi().getCuisines().enqueue(new Callback<List<CuisineEntity>>() {
            @Override
            public void onResponse(@NonNull Call<List<CuisineEntity>> call, @NonNull Response<List<CuisineEntity>> response) {
                showProgress(false);
                // The dialog is not opened once the user has left the screen.
                if (!isVisible()) return;
                if (response.isSuccessful()) {
                    // The body is kept even when it is null or empty. In that case the filter
                    // button requests cuisines again on the next tap.
                    cuisineList = response.body();
                    if (cuisineList != null && !cuisineList.isEmpty())
                        showFilterDialog(cuisineList);
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<CuisineEntity>> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void showFilterDialog(List<CuisineEntity> cuisineList) {
        VendorFilterDialog dialog = VendorFilterDialog.newInstance(cuisineList, cuisineIDs, ordering, isEnglish);
        dialog.setListener(new VendorFilterDialog.OnApplyFilterListener() {
            @Override
            public void applyFilter(String ordering, List<Long> selectedCuisines) {
                cuisineIDs = selectedCuisines;
                VendorsFragment.this.ordering = ordering;
                // An empty selection is sent as null, so no cuisine filter is applied; the
                // ordering is sent as chosen.
                getVendors(VendorsFragment.this.ordering, cuisineIDs.isEmpty() ? null : joinIDs(cuisineIDs), getAreaID()); // Get filtered vendors
            }
        });
        // The fragment tag is the simple class name of RestaurantFilterDialog.
        dialog.show(getChildFragmentManager(), RestaurantFilterDialog.class.getSimpleName());
    }

    /**
     * Builds a comma-separated string from List.toString. For example, [3, 7, 12] becomes
     * "[3,7,12]" once spaces are removed, then "3,7,12" once the brackets are removed.
     */
    private String joinIDs(List<Long> ids) {
        String s = ids.toString();
        s = s.replace(" ", "");
        s = s.replace("[", "");
        s = s.replace("]", "");
        return s.trim();
    }

    /**
     * Only the delivery role sends an area; a stored 0 becomes null, so no area filter is applied.
     */
    private Integer getAreaID() {
        int userRole = SharedPrefs.getRole(activity);
        Integer areaID = null;
        if (userRole == Constants.ROLE_DELIVERY) {
            areaID = SharedPrefs.getAreaID(activity);
            // For example, a stored area of 0 returns null and a stored 5 returns 5.
            if (areaID == 0)
                areaID = null;
        }
        return areaID;
    }

    /**
     * Public entry point that loads one branch by ID for the current delivery type and pushes its
     * details screen. A null body does nothing, and unlike getVendors no visibility check is made.
     */
    public void getDeliveryBranch(long branchID) {
        showProgress(true);
        getApi().getBranch(branchID, getDeliveryType()).enqueue(new Callback<BranchEntity>() {
            @Override
            public void onResponse(@NonNull Call<BranchEntity> call, @NonNull Response<BranchEntity> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    BranchEntity branch = response.body();
                    if (branch != null) {
                        getFragmentStack().push(RestaurantDetailsFragment.newInstance(branch));
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(@NonNull Call<BranchEntity> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }
}
