/*
 * Renders the information tab for one branch: the vendor description, a contact list with phone
 * and email, the working hours, and the names of the branches that share its vendor. Each list
 * sits under a panel whose clicks this fragment handles itself, and every tap flips that section
 * between shown and hidden through toggleSection. The branch names come from the list already held
 * by MainActivity rather than from a network call, so nothing appears there while that list is
 * null or empty.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.model.BranchEntity;

public class RestaurantInfoFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_REST_BRANCH = "arg_rest_branch";
    //Ui
    private LinearLayout phoneList, branchList, timeList;
    private TextView contactTitle, branchTitle, timeTitle;
    private View contactPanel, branchPanel, timePanel;
    private ImageView contactIcon, branchIcon, timeIcon;
    private ImageView contactCorner, branchCorner, timeCorner;
    //Data
    private BranchEntity branchEntity;

    public static RestaurantInfoFragment newInstance(BranchEntity branch) {
        RestaurantInfoFragment fragment = new RestaurantInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_REST_BRANCH, branch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            branchEntity = (BranchEntity) getArguments().getSerializable(ARG_REST_BRANCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_info, container, false);
        TextView info = view.findViewById(R.id.restaurant_info);
        phoneList = view.findViewById(R.id.phone_list);
        branchList = view.findViewById(R.id.branch_list);
        timeList = view.findViewById(R.id.time_list);
        contactTitle = view.findViewById(R.id.contact_title);
        branchTitle = view.findViewById(R.id.our_restaurants_title);
        timeTitle = view.findViewById(R.id.time_title);
        contactPanel = view.findViewById(R.id.open_contact_part);
        branchPanel = view.findViewById(R.id.open_branch_part);
        timePanel = view.findViewById(R.id.open_time_part);
        contactIcon = view.findViewById(R.id.contact_icon);
        branchIcon = view.findViewById(R.id.branch_icon);
        timeIcon = view.findViewById(R.id.time_icon);
        info.setText(selectLang(branchEntity.vendor.description_en, branchEntity.vendor.description_ar));
        // Phone and email go into the same contact list, one row each and in that order, because
        // setListText appends.
        setListText(phoneList, branchEntity.vendor.phone);
        setListText(phoneList, branchEntity.vendor.email);
        setListText(timeList, branchEntity.working_hours);
        contactCorner = view.findViewById(R.id.contact_corner);
        contactPanel.setOnClickListener(this);
        branchCorner = view.findViewById(R.id.branch_corner);
        branchPanel.setOnClickListener(this);
        timeCorner = view.findViewById(R.id.time_corner);
        timePanel.setOnClickListener(this);
        getBranches();
        return view;
    }

    /**
     * Reads the current state through isShown, then switches every part of the look at once. A
     * shown list is hidden and gets the closed-book corner, a white panel and a red icon. A hidden
     * list is shown and gets the open-book corner, a red panel, and a white title and icon.
     */
    private void toggleSection(ImageView corner, LinearLayout list, TextView title, View panel, ImageView icon) {
        boolean visible = list.isShown();
        list.setVisibility(visible ? View.GONE : View.VISIBLE);
        corner.setImageResource(visible ? R.drawable.ic_closed_book : R.drawable.ic_open_book);
        panel.setBackgroundResource(visible ? android.R.color.white : R.color.red_title);
        title.setTextColor(getResources().getColor(visible ? R.color.simple_text_on_white : android.R.color.white));
        icon.setColorFilter(visible ? ContextCompat.getColor(activity, R.color.red_main_text) : ContextCompat.getColor(activity, android.R.color.white));
    }

    private void setListText(LinearLayout list, String text) {
        // Inflated with the list as parent but not attached, so the layout params come from the
        // list; the row is then added at the end, one row per call.
        View listItem = getLayoutInflater().inflate(R.layout.branch_info_item, list, false);
        TextView tv = listItem.findViewById(R.id.text_field);
        tv.setText(text);
        list.addView(listItem);
    }

    @Override
    public void onClick(View v) {
        // Each panel id maps to its own section; a click from any other view does nothing.
        switch (v.getId()){
            case R.id.open_branch_part:{
                toggleSection(branchCorner, branchList, branchTitle, branchPanel, branchIcon);
                break;
            }
            case R.id.open_contact_part:{
                toggleSection(contactCorner, phoneList, contactTitle, contactPanel, contactIcon);
                break;
            }
            case R.id.open_time_part:{
                toggleSection(timeCorner, timeList, timeTitle, timePanel, timeIcon);
                break;
            }
        }
    }

    private void getBranches(){
        List<BranchEntity> branchEntities = ((MainActivity) activity).branchList;
        if (branchEntities != null && !branchEntities.isEmpty()){
            // Read before the loop because the loop variable shadows the field; the current branch
            // matches its own vendor, so it is listed too.
            long vendor_id = branchEntity.vendor.id;
            for (BranchEntity branchEntity:branchEntities){
                if (vendor_id == branchEntity.vendor.id){
                    setListText(branchList, selectLang(branchEntity.name_en, branchEntity.name_ar));
                }
            }
        }
    }
}
