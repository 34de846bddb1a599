/*
 * Fills an order confirmation summary with the basket lines, the order total, the delivery charge
 * for delivery orders and the payment details. fillPanel is the entry point. It rebuilds the
 * basket rows, sets the totals, then calls addPayment for the order number, method, date and the
 * optional gateway block. The details button toggles the content panel open and closed and swaps
 * the corner icon to match.
 */
package net.pellavex.garcon.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.ItemEntityV2;
import net.pellavex.garcon.model.LineEntity;
import net.pellavex.garcon.model.OrderEntity;
import net.pellavex.garcon.util.Constants;

public class ConfirmationDetailsPanel extends LinearLayout {


    private TextView orderTotal;
    private TextView orderNumber;
    private TextView paymentMethod;
    private TextView paymentDate;
    private TextView paymentStatus;
    private TextView paymentOrder;
    private TextView paymentReference;
    private TextView paymentAmount;
    private TextView paymentCurrency;
    private TextView paymentGateway;
    private View deliveryChargePanel;
    private TextView deliveryChargeTitle;
    private TextView deliveryChargePrice;
    private LinearLayout basketPanel;
    private LinearLayout knetPanel;
    private View contentPanel;
    private ImageView detailsCorner;

    public ConfirmationDetailsPanel(Context context) {
        super(context, null);
        initView(context);
    }

    public ConfirmationDetailsPanel(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context);
    }

    public ConfirmationDetailsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.layout_confirmation_bottom_details, this);

        orderTotal = rootView.findViewById(R.id.order_total);
        basketPanel = rootView.findViewById(R.id.basket_panel);
        orderNumber = rootView.findViewById(R.id.order_number);
        paymentMethod = rootView.findViewById(R.id.payment_method);
        paymentDate = rootView.findViewById(R.id.payment_date);
        knetPanel = rootView.findViewById(R.id.knet_info_panel);
        paymentStatus = rootView.findViewById(R.id.payment_status);
        paymentOrder = rootView.findViewById(R.id.payment_order_no);
        paymentReference = rootView.findViewById(R.id.payment_reference_no);
        paymentAmount = rootView.findViewById(R.id.payment_amount);
        paymentCurrency = rootView.findViewById(R.id.payment_currency);
        paymentGateway = rootView.findViewById(R.id.payment_gateway);
        contentPanel = rootView.findViewById(R.id.details_content_panel);
        detailsCorner = rootView.findViewById(R.id.details_corner);

        // Only the click listener is needed here, so the button itself is not kept in a field.
        rootView.findViewById(R.id.details_button).setOnClickListener(new OnDetailsButtonListener());

        deliveryChargePanel = rootView.findViewById(R.id.delivery_charge_panel);
        deliveryChargePrice = rootView.findViewById(R.id.delivery_charge_price);
        deliveryChargeTitle = rootView.findViewById(R.id.delivery_charge_title);
    }

    /**
     * Clearing basketPanel first lets fillPanel be called again without stacking duplicate rows. A
     * null or empty basketlines leaves the panel empty.
     */
    public void fillPanel(OrderEntity orderEntity, Activity activity, boolean isEnglish) {
        basketPanel.removeAllViews();
        if(orderEntity.basketlines != null && !orderEntity.basketlines.isEmpty()) {
            for(LineEntity itemEntity : orderEntity.basketlines) {
                addItem(itemEntity, activity, isEnglish);
            }
        }

        // Each amount is shown as the raw value followed by the currency string, so a price of
        // 4.250 becomes "4.250 " plus that string.
        orderTotal.setText(String.format("%s %s", orderEntity.price, activity.getString(R.string.kwd)));

        // delivery_type must be non-null here, or equals throws. For other types the charge panel
        // keeps whatever visibility it already had, because this code only ever makes it visible.
        if(orderEntity.delivery_type.equals(Constants.DELIVERY_TYPE_DELIVERY)) {
            deliveryChargePanel.setVisibility(VISIBLE);
            deliveryChargeTitle.setTextColor(activity.getResources().getColor(R.color.red_title));
            deliveryChargePrice.setTextColor(activity.getResources().getColor(android.R.color.white));
            deliveryChargePrice.setText(String.format("%s %s", orderEntity.delivery_charge, activity.getString(R.string.kwd)));
        }

        addPayment(orderEntity);
    }

    private void addItem(LineEntity itemEntity, Activity activity, boolean english) {
        // Inflating with basketPanel as parent but not attached gives the row that parent's layout
        // params. The row is added at the end, once every field is set.
        View itemView = activity.getLayoutInflater().inflate(R.layout.checkout_list_item, basketPanel, false);

        TextView title = itemView.findViewById(R.id.checkout_item_title);
        title.setText(english ? itemEntity.product.name_en : itemEntity.product.name_ar);

        TextView price = itemView.findViewById(R.id.checkout_item_price);
        price.setText(String.format("%s %s", itemEntity.price, activity.getString(R.string.kwd)));

        TextView quantity = itemView.findViewById(R.id.quantity_field);
        quantity.setText(String.valueOf(itemEntity.quantity));

        // The dish selector in the shared item layout is hidden for these rows.
        ImageView select_dish = itemView.findViewById(R.id.select_dish);
        select_dish.setVisibility(GONE);

        // The toppings line appears only when the line has extra items. Otherwise that view keeps
        // its layout visibility.
        if(itemEntity.basket_items != null && !itemEntity.basket_items.isEmpty()) {

            TextView cartAugmented = itemView.findViewById(R.id.cart_augmented);
            cartAugmented.setVisibility(VISIBLE);
            cartAugmented.setText(getToppingsLine(itemEntity.basket_items, english));
        }

        // Special instructions are shown only for a non-null, non-empty comment.
        if(itemEntity.comment != null && !itemEntity.comment.isEmpty()) {
            TextView instructions = itemView.findViewById(R.id.instructions);
            instructions.setText(itemEntity.comment);
            instructions.setVisibility(VISIBLE);
        }

        basketPanel.addView(itemView);
    }

    private void addPayment(OrderEntity orderEntity) {
        orderNumber.setText(orderEntity.number);
        paymentMethod.setText(orderEntity.payment_method);
        paymentDate.setText(orderEntity.created_date_formatted);

        // The gateway block is shown only when a payment record exists and is not empty. The order
        // number, method and date above are set either way.
        if(orderEntity.payment != null && !orderEntity.payment.isEmpty()) {
            knetPanel.setVisibility(VISIBLE);
            paymentStatus.setText(orderEntity.payment.status);
            paymentOrder.setText(orderEntity.payment.order_no);
            paymentReference.setText(orderEntity.payment.reference_no);
            paymentAmount.setText(orderEntity.payment.amount);
            paymentCurrency.setText(orderEntity.payment.currency);
            paymentGateway.setText(orderEntity.payment.payment_gateway);
        }
    }

    /**
     * Builds one line per extra item, adding the quantity only for items flagged has_qty, then
     * drops the last line break. For example, item A with quantity 2 and has_qty set, plus item B
     * without it, gives "A 2\nB\n", which is returned as "A 2\nB". An empty list returns an empty
     * string.
     */
    String getToppingsLine(List<ItemEntityV2> items, boolean isEnglish) {
        String toppings = "";
        for(ItemEntityV2 itemEntity : items) {

            if(itemEntity.item.has_qty) {
                toppings = toppings + String.format(Locale.getDefault(), "%s %s\n",
                        isEnglish ? itemEntity.item.name_en : itemEntity.item.name_ar,
                        itemEntity.qty);
            } else {
                toppings = toppings + String.format("%s\n", isEnglish ? itemEntity.item.name_en : itemEntity.item.name_ar);
            }
        }

        // drop the trailing line break
        return !toppings.isEmpty() ? toppings.substring(0, toppings.length()-1) : toppings;
    }

    private class OnDetailsButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // isShown also requires every ancestor to be visible, so if any ancestor is hidden the
            // panel counts as hidden and is made visible. The corner shows the closed book after
            // hiding and the open book after showing.
            boolean shown = contentPanel.isShown();
            contentPanel.setVisibility(shown ? GONE : VISIBLE);
            detailsCorner.setImageResource(shown ? R.drawable.ic_closed_book : R.drawable.ic_open_book);
        }
    }
}
