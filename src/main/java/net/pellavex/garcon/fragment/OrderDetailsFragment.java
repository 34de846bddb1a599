/*
 * Shows one past order read-only: vendor name and logo, its basket lines, total, payment detail
 * rows and, for delivery orders, the delivery charge. newInstance stores the order as a
 * Serializable argument and onCreate reads it back, so onCreateView relies on orderEntity being
 * set by then. Sections depend on the order's delivery type: dine-in hides the button panel,
 * delivery shows the charge panel, and the track button opens either the delivery or the pickup
 * confirmation screen. Tapping a header toggles the order panel open and closed.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Map;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.LineEntity;
import net.pellavex.garcon.model.OrderEntity;
import net.pellavex.garcon.util.Constants;

public class OrderDetailsFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the order and onCreate reads it back.
     */
    private static final String ARG_ORDER = "arg_order_id";

    private OrderEntity orderEntity;

    private LinearLayout basketPanel, paymentPanel;

    public OrderDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the order through arguments rather than a field lets the framework restore it when
     * it recreates the fragment.
     */
    public static OrderDetailsFragment newInstance(OrderEntity entity) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ORDER, entity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, once, before onCreateView uses orderEntity.
        if (getArguments() != null) {
            orderEntity = (OrderEntity) getArguments().getSerializable(ARG_ORDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        toolbar(R.string.order_details, false, false, false);

        TextView vendor = view.findViewById(R.id.restaurant_name);
        vendor.setText(selectLang(orderEntity.branch.name_en, orderEntity.branch.name_ar));

        ImageView vendorLogoView = view.findViewById(R.id.vendor_logo);
        // Falls back to the bundled empty_product drawable when the vendor logo URL is null or
        // empty; both images are fitted to the view.
        if (orderEntity.branch.vendor.logo != null && !orderEntity.branch.vendor.logo.isEmpty()) {
            Picasso.get().load(orderEntity.branch.vendor.logo).fit().into(vendorLogoView);
        } else {
            Picasso.get().load(R.drawable.empty_product).fit().into(vendorLogoView);
        }

        basketPanel = view.findViewById(R.id.basket_panel);
        paymentPanel = view.findViewById(R.id.payment_details);

        for (LineEntity entity : orderEntity.basketlines) {
            addItem(entity);
        }

        TextView orderTotal = view.findViewById(R.id.order_total);
        // Formatted as the amount, a space, then the kwd string; for example, a price of 4.250
        // gives "4.250" followed by that text.
        orderTotal.setText(String.format("%s %s", orderEntity.price, getString(R.string.kwd)));

        for (Map<String, String> detail : orderEntity.details) {
            // Null or empty detail maps are skipped, so no blank payment rows appear.
            if (detail == null || detail.isEmpty()) continue;
            addPaymentItem(detail);
        }

        View openOrderPart = view.findViewById(R.id.open_order_part);
        final View orderPanel = view.findViewById(R.id.order_panel);
        final ImageView orderCorner = view.findViewById(R.id.order_corner);
        openOrderPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is true only when the panel and all its ancestors are visible. In that
                // case the panel collapses and the arrow becomes ic_red_forward; otherwise the
                // panel expands and the arrow becomes ic_red_down.
                boolean shown = orderPanel.isShown();
                orderPanel.setVisibility(shown? View.GONE: View.VISIBLE);
                orderCorner.setImageResource(shown? R.drawable.ic_red_forward: R.drawable.ic_red_down);
            }
        });

        View buttonPanel = view.findViewById(R.id.button_panel);
        // Dine-in orders get no button panel.
        if (orderEntity.delivery_type.equals(Constants.DELIVERY_TYPE_DINE_IN)) {
            buttonPanel.setVisibility(View.GONE);
        }

        // Only delivery orders reveal the charge panel, formatted the same way as the total.
        if (orderEntity.delivery_type.equals(Constants.DELIVERY_TYPE_DELIVERY)) {
            view.findViewById(R.id.delivery_charge_panel).setVisibility(View.VISIBLE);
            TextView chargePrice = view.findViewById(R.id.delivery_charge_price);
            chargePrice.setText(String.format("%s %s",
                    orderEntity.delivery_charge, getString(R.string.kwd)));
        }

        Button trackOrderButton = view.findViewById(R.id.track_order_button);
        trackOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type other than delivery, pickup included, opens the pickup confirmation;
                // both branches pass false as the second argument.
                if (orderEntity.delivery_type.equals(Constants.DELIVERY_TYPE_DELIVERY)) {
                    getFragmentStack().push(ConfirmationDeliveryFragment.newInstance(orderEntity.id, false));
                    return;
                }

                getFragmentStack().push(ConfirmationPickupFragment.newInstance(orderEntity.id, false));
            }
        });

        return view;
    }

    /**
     * Builds one read-only basket row from the shared checkout layout: localized product name,
     * line price, quantity, and optional toppings and comment lines.
     */
    private void addItem(LineEntity entity) {
        View viewItem = getLayoutInflater().inflate(R.layout.checkout_list_item, basketPanel, false);
        viewItem.setBackgroundResource(R.color.toolbar_background);

        TextView titleTextView = viewItem.findViewById(R.id.checkout_item_title);
        String title = selectLang(entity.product.name_en, entity.product.name_ar);
        titleTextView.setText(title);

        TextView priceTextView = viewItem.findViewById(R.id.checkout_item_price);
        priceTextView.setText(String.format("%s %s", entity.price, getString(R.string.kwd)));

        TextView quantityTextView = viewItem.findViewById(R.id.quantity_field);
        // String.valueOf stops a numeric quantity from being read by setText as a resource id.
        quantityTextView.setText(String.valueOf(entity.quantity));

        ImageView selectedView = viewItem.findViewById(R.id.select_dish);
        // The row's selection image is hidden because this screen does not edit the basket.
        selectedView.setVisibility(View.GONE);

        // The toppings line appears only when the line has basket items, and its text comes from
        // getToppingsLine.
        if (entity.basket_items != null && !entity.basket_items.isEmpty()) {
            TextView augmentedTextView = viewItem.findViewById(R.id.cart_augmented);
            augmentedTextView.setVisibility(View.VISIBLE);
            augmentedTextView.setText(getToppingsLine(entity.basket_items));
        }

        if (entity.comment != null && !entity.comment.isEmpty()) {
            TextView commentTextView = viewItem.findViewById(R.id.instructions);
            commentTextView.setText(entity.comment);
            commentTextView.setVisibility(View.VISIBLE);
        }

        basketPanel.addView(viewItem);
    }

    private void addPaymentItem(Map<String, String> detail) {
        View convertView = getLayoutInflater().inflate(R.layout.history_payment_item, paymentPanel,
                false);

        // Only the first entry yielded by the map's iterator becomes the row. A map with two
        // entries still produces one row, and which entry wins follows the map's iteration order.
        String keyString = null, valueString = null;
        for (Map.Entry<String, String> item : detail.entrySet()) {
            keyString = item.getKey();
            valueString = item.getValue();
            break;
        }

        TextView key = convertView.findViewById(R.id.payment_key);
        key.setText(keyString);

        TextView value = convertView.findViewById(R.id.payment_value);
        value.setText(valueString);

        paymentPanel.addView(convertView);
    }
}
