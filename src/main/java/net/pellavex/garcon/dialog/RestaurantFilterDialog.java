/*
 * Shows a full-screen list of cuisine names, each with a checkbox, and returns the names the user
 * ticked. The caller must pass the options, a map from row position to checked state, and a
 * listener before the view is built. Row taps and the "all" row write straight into that map,
 * which the adapter reads when drawing rows and the apply button reads when collecting results.
 * Apply sends the ticked names in list order and closes, while the close image and the top_height
 * view close without applying.
 */
package net.pellavex.garcon.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.pellavex.garcon.R;

public class RestaurantFilterDialog extends DialogFragment {

    private OnApplyFilterListener listener;
    /**
     * The map from position to checked state is shared by reference with the caller, so toggles
     * made here change the caller's map even when apply is never pressed. Every position needs an
     * entry, because getView and isChecked unbox the value and a missing key throws.
     */
    private HashMap<Integer, Boolean> lineCheckedStates;
    private List<String> filterOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate, before the dialog is built, so the no-title full-screen style takes
        // effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filter_dialog, container, false);

        final ListView filterOptionsList = rootView.findViewById(R.id.filter_options_list);

        final RestaurantsFilterAdapter restaurantsFilterAdapter = new RestaurantsFilterAdapter();

        filterOptionsList.setAdapter(restaurantsFilterAdapter);

        filterOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The row's checkbox is flipped by hand and the new state is recorded in the map,
                // so the next getView for this position draws it the same way.
                CheckBox filterCheckbox = view.findViewById(R.id.filter_checkbox);

                if (filterCheckbox.isChecked()) {
                    filterCheckbox.setChecked(false);
                    restaurantsFilterAdapter.notifyItemChecked(i, false);
                } else {
                    filterCheckbox.setChecked(true);
                    restaurantsFilterAdapter.notifyItemChecked(i, true);
                }
            }
        });

        rootView.findViewById(R.id.apply_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                List<String> listFilters = new ArrayList<>();

                // Walks positions 0 to getCount() - 1, so the names keep the order of
                // filterOptions; with nothing ticked the listener gets an empty list.
                for (int i = 0; i < restaurantsFilterAdapter.getCount(); i++) {
                    if (restaurantsFilterAdapter.isChecked(i)) {
                        listFilters.add((String) restaurantsFilterAdapter.getItem(i));
                    }
                }

                listener.applyCuisinesFilter(listFilters);
                dismiss();
            }
        });

        rootView.findViewById(R.id.dialog_close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final CheckBox allFilterCheckbox = rootView.findViewById(R.id.all_filter_checkbox);

        // The all checkbox starts ticked only when no entry in the map is false.
        allFilterCheckbox.setChecked(restaurantsFilterAdapter.isLineCheckedStates());

        rootView.findViewById(R.id.all_cuisines_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the whole list: when every entry is true they all become false,
                // otherwise they all become true. notifyDataSetChanged then redraws the visible
                // rows from the map.
                if (restaurantsFilterAdapter.isLineCheckedStates()) {
                    restaurantsFilterAdapter.resetLineCheckedStates();
                    filterOptionsList.setAdapter(restaurantsFilterAdapter);
                    allFilterCheckbox.setChecked(false);
                } else {
                    restaurantsFilterAdapter.allLineCheckedStates();
                    allFilterCheckbox.setChecked(true);
                }
                restaurantsFilterAdapter.notifyDataSetChanged();
            }
        });

        rootView.findViewById(R.id.top_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }

    public void setListener(OnApplyFilterListener listener) {
        this.listener = listener;
    }

    public void setLineCheckedStates(HashMap<Integer, Boolean> lineCheckedStates) {
        this.lineCheckedStates = lineCheckedStates;
    }

    public void setFilterOptions(List<String> filterOptions) {
        this.filterOptions = filterOptions;
    }

    private class RestaurantsFilterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filterOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return filterOptions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so every field below is set on each call, not
            // only on first inflation.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.filter_restaurant_item, parent, false);
            }

            TextView filterOption = convertView.findViewById(R.id.filter_option);
            filterOption.setText((String) getItem(position));

            CheckBox filterCheckbox = convertView.findViewById(R.id.filter_checkbox);
            filterCheckbox.setChecked(lineCheckedStates.get(position));

            View filterPanel = convertView.findViewById(R.id.filter_panel);
            // Rows alternate background by position: 0, 2 and 4 get toolbar_background, while 1, 3
            // and 5 get black.
            if (position % 2 == 0) {
                filterPanel.setBackgroundResource(R.color.toolbar_background);
            } else {
                filterPanel.setBackgroundResource(android.R.color.black);
            }

            return convertView;
        }

        void notifyItemChecked(int position, boolean checked) {
            lineCheckedStates.put(position, checked);
        }

        boolean isChecked(int position) {
            return lineCheckedStates.get(position);
        }

        /**
         * Writes an entry for every option position, which also fills in any that were missing.
         */
        void resetLineCheckedStates() {
            for (int i = 0; i < filterOptions.size(); i++) {
                lineCheckedStates.put(i, false);
            }
        }

        void allLineCheckedStates() {
            for (int i = 0; i < filterOptions.size(); i++) {
                lineCheckedStates.put(i, true);
            }
        }

        /**
         * True when no value is false, which includes an empty map.
         */
        boolean isLineCheckedStates() {
            return !lineCheckedStates.containsValue(false);
        }
    }

    public interface OnApplyFilterListener {
        void applyCuisinesFilter(List<String> listFilters);
    }
}
