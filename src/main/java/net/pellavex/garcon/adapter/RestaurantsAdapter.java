/*
 * Lists branches in a RecyclerView and narrows them as the user types, by acting as the
 * TextWatcher of a search field. baseList holds every branch and filterOutputList the ones shown;
 * onTextChanged rebuilds the latter from the former and remembers the query so setBranchList can
 * reapply it to new data. Tapping a row pushes a fragment on the shared back stack, chosen by
 * whether a table session is stored.
 */
package net.pellavex.garcon.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.fragment.RestaurantDetailsFragment;
import net.pellavex.garcon.fragment.RestaurantMenuFragment;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.CuisineEntity;
import net.pellavex.garcon.util.FragmentBackStack;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.view.RestaurantMainHeader;

public class RestaurantsAdapter extends RecyclerView.Adapter<RestaurantsAdapter.RestaurantHolder>
        implements TextWatcher {

    private Context context;
    private FragmentBackStack fragmentBackStack;
    /**
     * All branches as given; filtering never changes it.
     */
    private List<BranchEntity> baseList;
    /**
     * Cleared and refilled by filtering; positions and item count come from it.
     */
    private List<BranchEntity> filterOutputList;
    /**
     * When null or empty, no cuisine test is applied.
     */
    private List<String> cuisinesForFiltering;
    private boolean isEnglish;
    private CharSequence currentQuery;

    public RestaurantsAdapter(Context context, FragmentBackStack backStack,
                              List<BranchEntity> objects,
                              boolean isEnglish) {
        this.context = context;
        this.baseList = objects;
        this.isEnglish = isEnglish;
        this.fragmentBackStack = backStack;
        // A copy, so clear() in onTextChanged never empties the caller's list held in baseList.
        filterOutputList = new ArrayList<>(objects);
        currentQuery = "";
    }

    @Override
    public RestaurantHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.header_branch_item, parent, false);
        return new RestaurantHolder(view);
    }

    @Override
    public void onBindViewHolder(RestaurantHolder holder, int position) {
        final BranchEntity entity = filterOutputList.get(position);
        holder.header.fillView(entity, isEnglish);
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long tableSession = SharedPrefs.getTableSession(context);
                // A positive stored table session opens the branch menu directly; zero or less
                // opens its details.
                if(tableSession > 0) {
                    fragmentBackStack.push(RestaurantMenuFragment.newInstance(entity.id, true));
                } else {
                    fragmentBackStack.push(RestaurantDetailsFragment.newInstance(entity));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterOutputList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onTextChanged(CharSequence query, int start, int before, int count) {
        filterOutputList.clear();
        currentQuery = query;
        for (BranchEntity branch : baseList) {
            String name_en = branch.name_en;
            String name_ar = branch.name_ar;
            // A null name becomes empty text, which only an empty query matches. Matching is a
            // case-insensitive substring test: query GAR matches Green Garden, and an empty query
            // matches every branch.
            String text = isEnglish ? (name_en != null ? branch.name_en.toLowerCase() : "")
                    : (name_ar != null ? branch.name_ar.toLowerCase() : "");
            if (text.contains(query.toString().toLowerCase())) {
                if (cuisinesForFiltering != null && !cuisinesForFiltering.isEmpty()) {
                    for (CuisineEntity entity : branch.cuisine) {
                        String findCuisine = isEnglish ? entity.name_en : entity.name_ar;
                        // A branch with several wanted cuisines is met more than once in this
                        // loop; the contains check keeps it listed once.
                        if (cuisinesForFiltering.contains(findCuisine) && !filterOutputList.contains(branch)) {
                            filterOutputList.add(branch);
                        }
                    }
                } else {
                    filterOutputList.add(branch);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void setBranchList(List<BranchEntity> branchList) {
        this.baseList = branchList;
        this.filterOutputList = new ArrayList<>(branchList);
        // The search already typed applies to the new list too.
        onTextChanged(currentQuery, 0, 0, 0);
    }

    static class RestaurantHolder extends RecyclerView.ViewHolder {

        RestaurantMainHeader header;

        RestaurantHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.branch_main_header);
        }
    }
}
