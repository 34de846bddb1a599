/*
 * Shows one restaurant branch passed in through the arguments, with a header, a toolbar titled in
 * the current language, and a two-tab pager holding the branch menu and its info page. onCreate
 * also records the branch in the shared BranchHandler instance. In the pick role, opening the
 * screen reloads the saved basket and warns when the branch is marked busy. The root background
 * turns white while the fragment is resumed and turns back on pause.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.util.BranchHandler;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;
import net.pellavex.garcon.view.RestaurantMainHeader;

public class RestaurantDetailsFragment extends BaseFragment {
    private static final String ARG_REST_BRANCH = "arg_rest_branch";
    private BranchEntity branchEntity;
    private MainActivity mainActivity;

    public static RestaurantDetailsFragment newInstance(BranchEntity branch) {
        RestaurantDetailsFragment fragment = new RestaurantDetailsFragment();
        Bundle args = new Bundle();
        // The branch travels as a Serializable in the arguments so it comes back with the
        // fragment; onCreate reads it under the same key.
        args.putSerializable(ARG_REST_BRANCH, branch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        setRootWhiteColor(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setRootWhiteColor(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            branchEntity = (BranchEntity) getArguments().getSerializable(ARG_REST_BRANCH);
            // Only a non-null branch replaces the one held by BranchHandler.
            if (branchEntity!=null){
                BranchHandler.instance.setBranchEntity(branchEntity);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_data, container, false);
        // Set here rather than in onAttach; the basket call, the busy alert and onStop all rely on
        // the host being a MainActivity.
        mainActivity = (MainActivity) getActivity();
        changeHeader();
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager viewPager = view.findViewById(R.id.pager);
        // The child fragment manager ties the tab pages to this fragment's lifecycle rather than
        // to the activity's.
        SectionPagerAdapter pagerAdapter = new SectionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        RestaurantMainHeader header = view.findViewById(R.id.branch_main_header);
        header.fillView(branchEntity, activity.isEnglish);
        if (isRoleDePick()) {
            long basketId = SharedPrefs.getBasketID(mainActivity);
            // A stored id of 0 is treated as no saved basket, so nothing is fetched.
            if (basketId != 0) {
                mainActivity.getBasket(basketId);
            }
            if (branchEntity.busy) {
                Ui.showMessageAlert(mainActivity, getString(R.string.warning),
                        selectLang(branchEntity.busy_text_en, branchEntity.busy_text_ar), true, android.R.string.ok, null);
            }
        }
        return view;
    }

    @Override
    public void onStop() {
        mainActivity.hideSingleCart();
        super.onStop();
    }

    public void changeHeader() {
        toolbar(selectLang(branchEntity.name_en, branchEntity.name_ar), false, isLogin(), false);
    }

    public class SectionPagerAdapter extends FragmentPagerAdapter {
        SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 gives the info page, while 0 and any other position fall to the menu, so
            // with a count of 2 the menu is the first tab.
            switch (position) {
                case 0:
                default:
                    return RestaurantMenuFragment.newInstance(branchEntity.id, false);
                case 1:
                    return RestaurantInfoFragment.newInstance(branchEntity);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles mirror getItem: position 0 is the menu and every other position is info.
            switch (position) {
                case 0:
                    return getString(R.string.menu);
                default:
                    return getString(R.string.info);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
