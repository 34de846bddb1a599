/*
 * Lists the user's past orders filtered by delivery type, with three filter buttons for pickup,
 * delivery and dine-in. Orders are fetched with the guest tokens and cached in orderList on the
 * fragment instance. showOrders redraws the panel from that cache whenever the view is created
 * again or a filter is chosen, without another request. deliveryType holds the filter state,
 * starting at pickup; showOrders highlights the matching filter and keeps only orders of that type
 * with a non-empty basket. Each row opens either the order details or the rating screen for that
 * order's branch.
 */
package net.pellavex.garcon.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.OrderEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.Ui;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderHistoryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Cache of the last successful fetch. It outlives the view, so a non-empty list skips the
     * network on the next onCreateView.
     */
    private List<OrderEntity> orderList = new ArrayList<>();
    private LinearLayout ordersPanel;

    /**
     * Current filter. Only pickup and delivery are compared explicitly when highlighting; any
     * other value highlights dine-in.
     */
    private String deliveryType = Constants.DELIVERY_TYPE_PICK_UP;

    private ImageView filterIconPickup, filterIconDelivery, filterIconDineIn;
    private TextView filterTitlePickup, filterTitleDelivery, filterTitleDineIn;

    public OrderHistoryFragment() {
        // Required empty public constructor
    }

    public static OrderHistoryFragment newInstance() {
        return new OrderHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        toolbar(R.string.order_history, false, false, false);

        ordersPanel = view.findViewById(R.id.order_panel);
        View filterPickup = view.findViewById(R.id.order_filter_pickup_button);
        View filterDelivery = view.findViewById(R.id.order_filter_delivery_button);
        View filterDineIn = view.findViewById(R.id.order_filter_dinein_button);

        filterPickup.setOnClickListener(this);
        filterDelivery.setOnClickListener(this);
        filterDineIn.setOnClickListener(this);

        filterIconPickup = view.findViewById(R.id.order_filter_pickup_icon);
        filterIconDelivery = view.findViewById(R.id.order_filter_delivery_icon);
        filterIconDineIn = view.findViewById(R.id.order_filter_dinein_icon);

        filterTitlePickup = view.findViewById(R.id.order_filter_pickup_title);
        filterTitleDelivery = view.findViewById(R.id.order_filter_delivery_title);
        filterTitleDineIn = view.findViewById(R.id.order_filter_dinein_title);

        // An empty cache triggers a fetch, so a fetch that returned no orders leads to another
        // fetch the next time the view is created.
        if (orderList.isEmpty()) {
            getOrders(getGuestTokens());
        } else {
            showOrders();
        }

        return view;
    }

    private void getOrders(List<String> guestTokens) {
        showProgress(true);

        getApi().getOrders(guestTokens).enqueue(new Callback<List<OrderEntity>>() {
            @Override
            public void onResponse(@NonNull Call<List<OrderEntity>> call,
                                   @NonNull Response<List<OrderEntity>> response) {
                showProgress(false);
                // After the spinner is hidden, results that arrive once the fragment is no longer
                // visible are dropped without touching orderList or the views.
                if (!isVisible()) return;

                // A null body is handled like an HTTP error, so orderList keeps its previous
                // contents.
                if (!response.isSuccessful() || response.body() == null) {
                    handleError(response.errorBody());
                    return;
                }

                // The list is replaced rather than appended to, so a refetch never duplicates
                // orders.
                orderList.clear();
                orderList.addAll(response.body());

                showOrders();
            }

            @Override
            public void onFailure(@NonNull Call<List<OrderEntity>> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void showOrders() {
        // Cleared first so that switching filters replaces the rows instead of stacking them.
        ordersPanel.removeAllViews();

        // The highlight is applied before the empty check, so the chosen filter is marked even
        // when no orders are listed.
        if (deliveryType.equals(Constants.DELIVERY_TYPE_PICK_UP)) {
            applyFilter(filterTitlePickup, filterIconPickup);
        } else if (deliveryType.equals(Constants.DELIVERY_TYPE_DELIVERY)) {
            applyFilter(filterTitleDelivery, filterIconDelivery);
        } else {
            applyFilter(filterTitleDineIn, filterIconDineIn);
        }

        if (orderList.isEmpty()) return;

        for (final OrderEntity order : orderList) {
            if (order.basketlines == null)
                continue;

            // An order is kept only when it has basket lines and its delivery_type equals the
            // filter. For example, with the delivery filter, a pickup order or one with an empty
            // basket is skipped.
            if (order.basketlines.isEmpty() ||
                    !order.delivery_type.equals(deliveryType))
                continue;

            addOrder(order);
        }
    }

    private void addOrder(final OrderEntity order) {
        View viewItem = getLayoutInflater().inflate(R.layout.order_list_item, ordersPanel, false);
        ImageView logoImage = viewItem.findViewById(R.id.logo_image);
        // The banner loads only for a non-empty URL, and a failed load shows empty_product
        // instead.
        if (order.branch.banner_image != null && !order.branch.banner_image.isEmpty()) {
            Picasso.get().load(order.branch.banner_image).fit().centerCrop()
                    .error(R.drawable.empty_product).into(logoImage);
        }

        TextView branchName = viewItem.findViewById(R.id.branch_title);
        branchName.setText(selectLang(order.branch.name_en, order.branch.name_ar));

        TextView branchCuisines = viewItem.findViewById(R.id.branch_cuisines);
        // Cuisine text is built by Ui.processCuisines with the activity's language flag.
        branchCuisines.setText(Ui.processCuisines(order.branch.cuisine, activity.isEnglish));

        TextView orderDate = viewItem.findViewById(R.id.order_date);
        orderDate.setText(order.created_date_formatted);

        viewItem.findViewById(R.id.view_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's own order is captured, so each button opens the order it was drawn
                // for.
                getFragmentStack().push(OrderDetailsFragment.newInstance(order));
            }
        });

        viewItem.findViewById(R.id.rate_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rating opens for the order's branch together with the order id.
                getFragmentStack().push(RatingsFragment.newInstance(order.branch, order.id));
            }
        });

        ordersPanel.addView(viewItem);
    }

    @Override
    public void onClick(View v) {
        // Each filter button sets deliveryType and redraws from the cached list without a request;
        // clicks from any other view fall to default and do nothing.
        switch (v.getId()) {
            case R.id.order_filter_pickup_button:
                deliveryType = Constants.DELIVERY_TYPE_PICK_UP;
                showOrders();
                break;

            case R.id.order_filter_delivery_button:
                deliveryType = Constants.DELIVERY_TYPE_DELIVERY;
                showOrders();
                break;

            case R.id.order_filter_dinein_button:
                deliveryType = Constants.DELIVERY_TYPE_DINE_IN;
                showOrders();
                break;

            default:
                break;
        }
    }

    /**
     * Resets all three filters to white first, then tints only the given title and icon red_title,
     * so exactly one filter looks selected.
     */
    private void applyFilter(TextView title, ImageView icon) {
        resetFilterViews();
        title.setTextColor(getResources().getColor(R.color.red_title));
        ImageViewCompat.setImageTintList(icon,
                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.red_title)));
    }

    /**
     * Titles are reset through their text color and icons through a tint list.
     */
    private void resetFilterViews() {
        filterTitlePickup.setTextColor(getResources().getColor(android.R.color.white));
        filterTitleDelivery.setTextColor(getResources().getColor(android.R.color.white));
        filterTitleDineIn.setTextColor(getResources().getColor(android.R.color.white));

        ImageViewCompat.setImageTintList(filterIconPickup,
                ColorStateList.valueOf(ContextCompat.getColor(activity, android.R.color.white)));
        ImageViewCompat.setImageTintList(filterIconDelivery,
                ColorStateList.valueOf(ContextCompat.getColor(activity, android.R.color.white)));
        ImageViewCompat.setImageTintList(filterIconDineIn,
                ColorStateList.valueOf(ContextCompat.getColor(activity, android.R.color.white)));
    }
}
