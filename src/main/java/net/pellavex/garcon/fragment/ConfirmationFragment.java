/*
 * Shows the receipt for a finished order and ends the ordering flow. onCreateView hides the cart
 * and pay controls and turns the main activity's select-all button into a Done button that
 * restarts MainActivity. It then starts loading the order and clears stored prefs unless the user
 * is a dine-in guest. When the order arrives, the callback adds one row per basket line with
 * alternating backgrounds, sets the total and, if it differs, the full price, fills the payment
 * section and opens the review dialog. The view passed into getOrder is captured by the callback,
 * which looks up the payment fields in it. The payment header toggles the payment details open and
 * shut on each tap.
 */
package net.pellavex.garcon.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.dialog.AddReviewDialog;
import net.pellavex.garcon.model.LineEntity;
import net.pellavex.garcon.model.OrderEntity;
import net.pellavex.garcon.util.SharedPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Order confirmation screen
 */
public class ConfirmationFragment extends BaseFragment {
    /**
     * Same key string as the status screens' order argument.
     */
    private static final String ARG_ORDER = "arg_order";
    private long orderID;
    /**
     * The basket list, total fields and full-price panel are looked up in onCreateView and written
     * only by the order callback.
     */
    private LinearLayout basketPanel;
    private TextView orderTotal, totalAmount;
    private View fullPricePanel;

    public static ConfirmationFragment newInstance(long orderId) {
        ConfirmationFragment fragment = new ConfirmationFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the order id stays 0.
        if (getArguments() != null)
            orderID = getArguments().getLong(ARG_ORDER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);

        toolbar(R.string.confirmation, false, false, true);
        // The back arrow is always hidden here, so Done is the visible way out.
        activity.toolbarBackButtonShow(false);

        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.hideCart();
        mainActivity.hidePay();

        basketPanel = view.findViewById(R.id.basket_panel);
        orderTotal = view.findViewById(R.id.order_total);
        View orderItemPanel = view.findViewById(R.id.order_item_panel);
        // The item panel gets a white background with padding_main on the sides and the _30dp
        // dimension above and below.
        orderItemPanel.setBackgroundResource(android.R.color.white);
        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_main);
        int paddingLarge = getResources().getDimensionPixelOffset(R.dimen._30dp);
        orderItemPanel.setPadding(padding, paddingLarge, padding, paddingLarge);

        fullPricePanel = view.findViewById(R.id.full_price_panel);
        totalAmount = view.findViewById(R.id.total_amount);

        // The request is enqueued before the prefs reset below runs; its callback fills the views
        // later.
        getOrder(view, orderID);

        TextView selectAllButton = mainActivity.getSelectAllButton();
        selectAllButton.setText(R.string.done);
        selectAllButton.setVisibility(View.VISIBLE);

        // Done finishes the current activity and starts a new MainActivity with no extras.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(activity, MainActivity.class);
                activity.finish();
                startActivity(activityIntent);
            }
        });

        // A dine-in guest keeps the stored prefs; everyone else has them cleared once this view is
        // built.
        if (!SharedPrefs.isGuestDineIn(activity)) //not DineIn guest
            SharedPrefs.reset(activity, false); // reset SharedPrefs

        return view;
    }

    private void getOrder(final View view, long id) {
        showProgress(true);
        // Passes null instead of guest tokens, unlike the two status screens.
        getApi().getOrder(id, null).enqueue(new Callback<OrderEntity>() {
            @Override
            public void onResponse(Call<OrderEntity> call, Response<OrderEntity> response) {
                showProgress(false);
                // As the else is written, an unsuccessful response, or a successful one while the
                // fragment is not visible, goes to handleError; for a successful response
                // Retrofit's errorBody is null.
                if (response.isSuccessful() && isVisible()) {
                    OrderEntity detailsData = response.body();
                    if (detailsData != null) {
                        // Pre-incrementing gives the first row 1, which is odd and gets
                        // toolbar_background, and the second row 2, which gets black, and so on
                        // alternately.
                        int count = 0;
                        // The loop needs basketlines to be non-null; an empty list just adds no
                        // rows.
                        for (LineEntity line : detailsData.basketlines)
                            addItem(line, ++count);
                        orderTotal.setText(String.format("%s %s", detailsData.price, getString(R.string.kwd)));
                        // The full-price panel appears only when price and price_full are not
                        // equal by equals; for example price "4.500" and price_full "5.000" shows
                        // "5.000" followed by the currency string. This also needs price to be
                        // non-null.
                        if (!detailsData.price.equals(detailsData.price_full)) {
                            totalAmount.setText(String.format("%s %s", detailsData.price_full, getString(R.string.kwd)));
                            fullPricePanel.setVisibility(View.VISIBLE);
                        }
                        // The payment fields and the review dialog follow each successful load, so
                        // a rebuilt view shows the dialog again.
                        addPayment(view, detailsData);
                        addReview(detailsData.id);
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<OrderEntity> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    /**
     * Inflates one read-only basket row, fills the name in the current language, price and
     * quantity, and appends it to basketPanel.
     */
    private void addItem(LineEntity line, int count) {
        View linePanel = getLayoutInflater().inflate(R.layout.checkout_list_item, basketPanel, false);
        ((TextView) linePanel.findViewById(R.id.checkout_item_title)).setText(selectLang(line.product.name_en, line.product.name_ar));
        ((TextView) linePanel.findViewById(R.id.checkout_item_price)).setText(String.format("%s %s", line.price, getString(R.string.kwd)));
        ((TextView) linePanel.findViewById(R.id.quantity_field)).setText(String.valueOf(line.quantity));
        // The dish selector in the shared row layout is hidden, since rows here cannot be edited.
        linePanel.findViewById(R.id.select_dish).setVisibility(View.GONE);

        // The toppings line and the comment are each shown only when present and non-empty;
        // otherwise they keep the layout's visibility.
        if (line.basket_items != null && !line.basket_items.isEmpty()) {
            TextView toppingsView = linePanel.findViewById(R.id.cart_augmented);
            toppingsView.setVisibility(View.VISIBLE);
            toppingsView.setText(getToppingsLine(line.basket_items));
        }

        if (line.comment != null && !line.comment.isEmpty()) {
            TextView comment = linePanel.findViewById(R.id.instructions);
            comment.setText(line.comment);
            comment.setVisibility(View.VISIBLE);
        }

        View basketLine = linePanel.findViewById(R.id.basket_line);
        if (count % 2 == 0)//every second row has dark background
            basketLine.setBackgroundResource(android.R.color.black);
        else
            basketLine.setBackgroundResource(R.color.toolbar_background);
        // Rows are appended in call order, so they follow the order of basketlines.
        basketPanel.addView(linePanel);
    }

    private void addReview(long orderID) {
        AddReviewDialog dialog = AddReviewDialog.newInstance(orderID);
        // The dialog gets the API client and null as its second value before it is shown.
        dialog.setData(getApi(), null);
        dialog.show(getChildFragmentManager(), AddReviewDialog.class.getSimpleName());
    }

    private void addPayment(View view, OrderEntity detailsData) {
        ((TextView) view.findViewById(R.id.order_number)).setText(String.format("%s %s", getString(R.string.order_number), detailsData.number));
        ((TextView) view.findViewById(R.id.payment_method)).setText(String.format("%s %s", getString(R.string.payment_method), detailsData.payment_method));
        ((TextView) view.findViewById(R.id.payment_date)).setText(String.format("%s %s", getString(R.string.payment_date), detailsData.created_date_formatted));
        // The card-payment block is made visible only when payment is present and non-empty; the
        // order number, method and date above are always written.
        if (detailsData.payment != null && !detailsData.payment.isEmpty()) { //show Knet info
            view.findViewById(R.id.knet_info_panel).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.payment_status)).setText(String.format("%s %s", getString(R.string.payment_status), detailsData.payment.status));
            ((TextView) view.findViewById(R.id.payment_order_no)).setText(String.format("%s %s", getString(R.string.payment_order_no), detailsData.payment.order_no));
            ((TextView) view.findViewById(R.id.payment_reference_no)).setText(String.format("%s %s", getString(R.string.payment_reference_no), detailsData.payment.reference_no));
            ((TextView) view.findViewById(R.id.payment_amount)).setText(String.format("%s %s %s", getString(R.string.payment_amount), detailsData.payment.amount, getString(R.string.kwd)));
        }

        View openPaymentPart = view.findViewById(R.id.open_payment_part);
        View paymentPanel = view.findViewById(R.id.payment_panel);
        ImageView paymentCorner = view.findViewById(R.id.payment_corner);

        // isShown is true only when the panel and all its ancestors are visible. A shown panel is
        // hidden and gets the forward icon; otherwise it is shown and gets the down icon.
        openPaymentPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isShown = paymentPanel.isShown();
                paymentPanel.setVisibility(isShown ? View.GONE : View.VISIBLE);
                paymentCorner.setImageResource(isShown ? R.drawable.ic_red_forward : R.drawable.ic_red_down);
            }
        });
    }
}
