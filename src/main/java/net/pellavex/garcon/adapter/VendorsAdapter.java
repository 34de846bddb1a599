/*
 * Lists vendors in a RecyclerView and filters them by name as the TextWatcher of a search field,
 * keeping all vendors in baseList and the shown ones in filterOutputList. A tap depends on the
 * stored role: other roles push a branches fragment for the vendor, while the delivery role posts
 * a DeliveryBranchEvent on the default EventBus for the vendor's delivery branch. setVendorList
 * replaces the data and shows all of it.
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
import net.pellavex.garcon.fragment.BranchesFragment;
import net.pellavex.garcon.model.CuisineEntity;
import net.pellavex.garcon.model.DeliveryBranchEvent;
import net.pellavex.garcon.model.VendorEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.FragmentBackStack;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.view.RestaurantMainHeader;

import org.greenrobot.eventbus.EventBus;

public class VendorsAdapter extends RecyclerView.Adapter<VendorsAdapter.RestaurantHolder>
        implements TextWatcher {

    private Context context;
    private FragmentBackStack fragmentBackStack;
    private List<VendorEntity> baseList;
    private List<VendorEntity> filterOutputList;
    private List<String> cuisinesForFiltering;
    private boolean isEnglish;

    public VendorsAdapter(Context context, FragmentBackStack backStack,
                          List<VendorEntity> objects,
                          boolean isEnglish) {
        this.context = context;
        this.baseList = objects;
        this.isEnglish = isEnglish;
        this.fragmentBackStack = backStack;
        // A copy, so clearing it while filtering leaves the caller's list in baseList intact.
        filterOutputList = new ArrayList<>(objects);
    }

    @Override
    public RestaurantHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.header_branch_item, parent, false);
        return new RestaurantHolder(view);
    }

    @Override
    public void onBindViewHolder(RestaurantHolder holder, int position) {
        final VendorEntity entity = filterOutputList.get(position);
        holder.header.fillView(entity, isEnglish);
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any role other than delivery browses the vendor's branches, titled with the name
                // in the current language.
                if(SharedPrefs.getRole(context) != Constants.ROLE_DELIVERY) {
                    String vendorName = isEnglish ? entity.name_en : entity.name_ar;
                    fragmentBackStack.push(BranchesFragment.newInstance(entity.id, vendorName));
                } else if(entity.delivery_branch_id != null && entity.delivery_branch_id > 0) {
                    EventBus.getDefault().post(new DeliveryBranchEvent(entity.delivery_branch_id));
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
        for (VendorEntity entity : baseList) {
            String name_en = entity.name_en;
            String name_ar = entity.name_ar;
            // Null names count as empty text, matched only by an empty query; both sides are
            // lower-cased and tested as a substring, so query bur matches Burger Lane.
            String text = isEnglish ? (name_en != null ? entity.name_en.toLowerCase() : "")
                    : (name_ar != null ? entity.name_ar.toLowerCase() : "");
            if (text.contains(query.toString().toLowerCase())) {
                // With cuisines set, a vendor also needs a cuisine whose name in the current
                // language is in the list; the contains check stops a vendor with two such
                // cuisines being added twice.
                if (cuisinesForFiltering != null && !cuisinesForFiltering.isEmpty()) {
                    for (CuisineEntity cuisine : entity.cuisine) {
                        String findCuisine = isEnglish ? cuisine.name_en : cuisine.name_ar;
                        if (cuisinesForFiltering.contains(findCuisine) && !filterOutputList.contains(entity)) {
                            filterOutputList.add(entity);
                        }
                    }
                } else {
                    filterOutputList.add(entity);
                }
            }
        }
        // Rebinds every row, as the shown list may have changed at any position.
        notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * This shows every new vendor; the current search text is applied again only on the next text
     * change.
     */
    public void setVendorList(List<VendorEntity> vendorList) {
        this.baseList = vendorList;
        this.filterOutputList = new ArrayList<>(vendorList);
        notifyDataSetChanged();
    }

    static class RestaurantHolder extends RecyclerView.ViewHolder {

        RestaurantMainHeader header;

        RestaurantHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.branch_main_header);
        }
    }
}
