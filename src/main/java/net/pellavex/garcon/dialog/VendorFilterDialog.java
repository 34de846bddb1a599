/*
 * Shows a full-screen filter where the user picks at most one sort order and any number of
 * cuisines, then hands both back through OnApplyFilterListener. newInstance packs the cuisine
 * list, the already-selected IDs, the current ordering and a language flag into the arguments, and
 * onCreate reads them back into fields. onCreateView builds two collapsible panels of rows from
 * those fields. Row click handlers change ordering and cuisineIDs in place, so the apply button
 * sends whatever state the rows left behind. setListener must be called before apply is tapped,
 * because the apply handler calls the listener.
 */
package net.pellavex.garcon.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.CuisineEntity;
import net.pellavex.garcon.model.FilterPrefEntity;

public class VendorFilterDialog extends DialogFragment {

    private static final String ARG_CUISINES_LIST = "arg_cuisines_list";
    private static final String ARG_CUISINES_IDs = "arg_cuisines_ids";
    private static final String ARG_ORDERING = "arg_ordering";
    private static final String ARG_ENGLISH = "arg_english";

    private boolean isEnglish;

    private List<CuisineEntity> cuisineList;

    /**
     * IDs of the checked cuisines; rows add and remove entries in this list in place, and the same
     * list is later passed to applyFilter, so it must be mutable.
     */
    private List<Long> cuisineIDs;

    /**
     * Code of the selected sort preference, or null when no preference row is checked.
     */
    private String ordering;

    private LinearLayout cuisinesPanel, preferencesPanel;

    private OnApplyFilterListener listener;

    public static VendorFilterDialog newInstance(List<CuisineEntity> cuisineList,
                                                 List<Long> cuisineIDs, String ordering, boolean english) {
        VendorFilterDialog fragment = new VendorFilterDialog();
        Bundle args = new Bundle();
        // Both lists must already be Serializable implementations such as ArrayList; otherwise
        // this cast throws ClassCastException.
        args.putSerializable(ARG_CUISINES_LIST, (Serializable) cuisineList);
        args.putSerializable(ARG_CUISINES_IDs, (Serializable) cuisineIDs);
        args.putString(ARG_ORDERING, ordering);
        args.putBoolean(ARG_ENGLISH, english);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate, before the dialog is built, so the no-title full-screen style takes
        // effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
        if (getArguments() != null) {
            // Unchecked casts: element types are not verified, so a wrong list type fails only
            // later, when elements are used.
            cuisineList = (List<CuisineEntity>) getArguments().getSerializable(ARG_CUISINES_LIST);
            cuisineIDs = (List<Long>) getArguments().getSerializable(ARG_CUISINES_IDs);
            ordering = getArguments().getString(ARG_ORDERING);
            isEnglish = getArguments().getBoolean(ARG_ENGLISH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_filter_vendor, container, false);
        cuisinesPanel = view.findViewById(R.id.cuisines_panel);
        preferencesPanel = view.findViewById(R.id.preferences_panel);
        View prefButton = view.findViewById(R.id.preferences_button);
        View cuisineButton = view.findViewById(R.id.cuisines_button);
        ImageView prefArrowIV = view.findViewById(R.id.preferences_arrow);
        ImageView cuisineArrowIV = view.findViewById(R.id.cuisines_arrow);
        TextView prefTitleTV = view.findViewById(R.id.preferences_title);
        TextView cuisinesTitleTV = view.findViewById(R.id.cuisines_title);
        // Each header button toggles only its own panel, arrow and title, so both panels can be
        // open at once.
        prefButton.setOnClickListener(view1 -> panelAction(prefButton, preferencesPanel, prefArrowIV, prefTitleTV));
        cuisineButton.setOnClickListener(view1 -> panelAction(cuisineButton, cuisinesPanel, cuisineArrowIV, cuisinesTitleTV));
        Button applyBtn = view.findViewById(R.id.apply_filter_btn);
        applyBtn.setOnClickListener(view2 -> {
            // ordering may be null here, meaning no sort order was chosen.
            listener.applyFilter(ordering, cuisineIDs);
            dismiss();
        });
        // Tapping the area above the panels closes the dialog without calling the listener, so
        // changes are discarded.
        View topHeight = view.findViewById(R.id.top_height);
        topHeight.setOnClickListener(view1 -> dismiss());

        // The first argument of each entry is the code stored in ordering and compared with the
        // incoming value. The order of this list sets the display order and the stripe colours.
        List<FilterPrefEntity> preferences = new ArrayList<>();
        preferences.add(new FilterPrefEntity("-recommended", getString(R.string.recommended)));
        preferences.add(new FilterPrefEntity("rating", getString(R.string.best_ratings)));
        preferences.add(new FilterPrefEntity("name", getString(R.string.a_to_z)));
        preferences.add(new FilterPrefEntity("min_amount", getString(R.string.min_order_amount)));
        preferences.add(new FilterPrefEntity("preparation_time", getString(R.string.fastest_delivery)));
        int counter = 0;
        for (FilterPrefEntity pref : preferences) {
            addPreferenceItem(pref, counter++);
        }

        counter = 0;
        // cuisineList and cuisineIDs must both be non-null here, but onCreate sets them only when
        // arguments exist.
        for (CuisineEntity cuisine : cuisineList) {
            addCuisineItem(cuisine, counter++, cuisineIDs.contains(cuisine.id));
        }
        return view;
    }

    private void panelAction(View button, View content, ImageView arrow, TextView title) {
        // isShown is true only if the panel and all its ancestors are visible. An open panel is
        // therefore hidden and gets the closed arrow, a white background and dark text. A hidden
        // panel is shown with the open arrow, a red background and white text.
        boolean isShowing = content.isShown();
        content.setVisibility(isShowing ? View.GONE : View.VISIBLE);
        arrow.setImageResource(isShowing ? R.drawable.ic_closed_book : R.drawable.ic_open_book);
        button.setBackgroundResource(isShowing ? android.R.color.white : R.color.red_title);
        title.setTextColor(getResources().getColor(isShowing ? R.color.simple_text_on_white : android.R.color.white));
    }

    private void addCuisineItem(CuisineEntity cuisine, int counter, boolean isCheck) {
        View item = getLayoutInflater().inflate(R.layout.filter_restaurant_item, cuisinesPanel, false);
        TextView label = item.findViewById(R.id.filter_option);
        CheckBox checkBox = item.findViewById(R.id.filter_checkbox);
        checkBox.setChecked(isCheck);
        label.setText(isEnglish ? cuisine.name_en : cuisine.name_ar);
        item.setOnClickListener(view -> {
            // The tap toggles membership: an absent ID is added and the box checked, a present one
            // is removed and the box cleared, so the list and the checkbox stay in step.
            if (!cuisineIDs.contains(cuisine.id)) {
                cuisineIDs.add(cuisine.id);
                checkBox.setChecked(true);
            } else {
                cuisineIDs.remove(cuisine.id);
                checkBox.setChecked(false);
            }
        });
        // Rows alternate colours by position: counter 0, 1, 2 gives toolbar_background, black,
        // toolbar_background.
        if (counter % 2 == 0) {
            item.setBackgroundResource(R.color.toolbar_background);
        } else {
            item.setBackgroundResource(android.R.color.black);
        }
        cuisinesPanel.addView(item);
    }

    private void addPreferenceItem(FilterPrefEntity pref, int counter) {
        View item = getLayoutInflater().inflate(R.layout.filter_restaurant_item, preferencesPanel, false);
        TextView label = item.findViewById(R.id.filter_option);
        CheckBox checkBox = item.findViewById(R.id.filter_checkbox);
        // Pre-checks only the row whose code equals the incoming ordering; a null or unknown
        // ordering leaves every row unchecked.
        if (ordering != null && ordering.equals(pref.code)) checkBox.setChecked(true);
        label.setText(pref.name);
        item.setOnClickListener(view -> {
            // Single-select rule. Tapping the checked row clears ordering. Tapping another row
            // clears every box in the panel first and then checks this one; in the reverse order
            // this row would be cleared too.
            if (checkBox.isChecked()) {
                ordering = null;
                checkBox.setChecked(false);
            } else {
                ordering = pref.code;
                unselectAllItems(preferencesPanel);
                checkBox.setChecked(true);
            }
        });
        if (counter % 2 == 0) {
            item.setBackgroundResource(R.color.toolbar_background);
        } else {
            item.setBackgroundResource(android.R.color.black);
        }
        preferencesPanel.addView(item);
    }

    public void setListener(OnApplyFilterListener listener) {
        this.listener = listener;
    }

    /**
     * Expects every child of parent to contain a filter_checkbox. That holds for preferencesPanel,
     * whose rows all come from addPreferenceItem.
     */
    private void unselectAllItems(LinearLayout parent) {
        for (int x = 0; x < parent.getChildCount(); x++) {
            CheckBox checkBox = parent.getChildAt(x).findViewById(R.id.filter_checkbox);
            checkBox.setChecked(false);
        }
    }

    /**
     * Receives the final sort code, which may be null, and the list of checked cuisine IDs when
     * the user taps apply.
     */
    public interface OnApplyFilterListener {
        void applyFilter(String ordering, List<Long> cuisineIDs);
    }

}
