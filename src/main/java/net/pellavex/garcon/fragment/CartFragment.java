/*
 * Loading the basket takes one of two routes, chosen by isRoleDePick. Otherwise, getOldBasket
 * fetches all baskets and renders those that match the stored user and table session. In the
 * isRoleDePick case, the stored basket ID is handed to the activity's getBasket, and passData
 * renders a basket supplied to it. Each row's controls call prepareUpdate/updateBasket,
 * deleteBasketLine or deleteBasket, and every successful change calls getBasket again so the rows
 * are rebuilt from the server.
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
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.model.AdditionItemRequest;
import net.pellavex.garcon.model.BasketEntity;
import net.pellavex.garcon.model.BasketLineEntity;
import net.pellavex.garcon.model.BasketRequest;
import net.pellavex.garcon.model.ItemEntityV2;
import net.pellavex.garcon.model.LineEntity;
import net.pellavex.garcon.model.ProductEntity;
import net.pellavex.garcon.model.RecommendedResponse;
import net.pellavex.garcon.model.SelectionObjEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.RoundedImageTransformation;
import net.pellavex.garcon.util.SharedPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the current basket's lines with quantity and delete controls, plus recommended products.
 * It either places the order (dine-in role) or checks the basket before moving to the next step.
 */
public class CartFragment extends BaseFragment {

    /**
     * ID of the basket currently shown, 0 until getBasket sets it; the place-order and check
     * actions and getRecommended all use whatever value it holds.
     */
    private long basketPK;

    private LinearLayout cartPanel;
    private Button placeOrder;
    private View gotoMenuButton;

    private LinearLayout recommendedLayout;
    private View recommendedPanel;
    private TextView recommendedTitle;

    /**
     * Typed reference to the hosting activity, set in onCreateView; it stays null if no view was
     * ever created, which onDestroy checks for.
     */
    private MainActivity mainActivity;

    public static CartFragment newInstance() {
        return new CartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cart, container, false);

        toolbar(R.string.my_cart, false, false, false);

        mainActivity = (MainActivity) activity;

        final int role = SharedPrefs.getRole(activity);
        cartPanel = view.findViewById(R.id.cart_panel);
        TextView orderAmountTitle = view.findViewById(R.id.order_amount_title);
        placeOrder = view.findViewById(R.id.place_order_button);

        placeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dine-in orders are placed straight from the cart. Every other role first
                // validates the basket with checkBasket, which then moves on to guest info or time
                // selection.
                if (role == Constants.ROLE_DINE_IN) {
                    placeOrder(basketPK);
                } else {
                    checkBasket(basketPK);
                }
            }
        });

        gotoMenuButton = view.findViewById(R.id.add_more_panel);
        gotoMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Outside the isRoleDePick case the menu fragment is raised directly. In that case
                // the stack is searched for the menu first, then for the restaurant list, and
                // plain back navigation is the fallback when neither is present.
                if (!isRoleDePick()) {
                    getFragmentStack().raise(RestaurantMenuFragment.class.getSimpleName());
                } else {
                    if (getFragmentStack().contains(RestaurantMenuFragment.class.getSimpleName())) {
                        getFragmentStack().raise(RestaurantMenuFragment.class.getSimpleName());
                    } else if (getFragmentStack().contains(RestaurantsFragment.class
                            .getSimpleName())){
                        getFragmentStack().raise(RestaurantsFragment.class.getSimpleName());
                    } else {
                        activity.onBackPressed();
                    }
                }
            }
        });

        recommendedPanel = view.findViewById(R.id.recommended_panel);
        recommendedLayout = view.findViewById(R.id.recommended_layout);
        recommendedTitle = view.findViewById(R.id.recommended_title);

        getBasket();

        orderAmountTitle.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onDestroy() {
        // mainActivity is assigned only in onCreateView, so this check covers a fragment destroyed
        // before its view was built.
        if (mainActivity != null) {
            mainActivity.setSingleCart();
        }
        super.onDestroy();
    }

    private void getBasket() {
        if (!isRoleDePick()) {
            getOldBasket();
        } else {
            // In the isRoleDePick case the basket ID stored in preferences is used as it is,
            // including 0 after deleteBasket has cleared it, and the loading itself is left to the
            // activity.
            long basketID = SharedPrefs.getBasketID(activity);
            basketPK = basketID;
            mainActivity.getBasket(basketID);
        }
    }

    private void getOldBasket() {
        showProgress(true);
        // Hides the place-order and add-more buttons until the response contains a basket that
        // belongs to this user and table session.
        emptyBasket(true);
        getApi().getBasket().enqueue(new Callback<List<BasketEntity>>() {

            @Override
            public void onResponse(Call<List<BasketEntity>> call,
                                   Response<List<BasketEntity>> response) {
                if (!isVisible()) {
                    return;
                }

                showProgress(false);

                if (response.isSuccessful()) {
                    int quantity = 0;

                    List<BasketEntity> basketList = response.body();

                    if (basketList != null && !basketList.isEmpty()) {
                        long userID = SharedPrefs.getUserID(activity);

                        cartPanel.removeAllViews();

                        long tableSession = SharedPrefs.getTableSession(activity);

                        for (BasketEntity basket : basketList) {
                            // A basket is shown only if the stored user owns it, its status is
                            // open, it is not yet placed and it belongs to the stored table
                            // session. When several match, all their lines are drawn and basketPK
                            // ends as the ID of the last one.
                            if (basket.owner == userID && basket.status.equals(Constants.STATUS_OPEN)
                                    && !basket.is_placed && basket.tablesession == tableSession) {

                                emptyBasket(false);

                                basketPK = basket.id;

                                if (basket.lines != null && !basket.lines.isEmpty()) {

                                    for (LineEntity line : basket.lines) {
                                        addItem(line, userID, basket.tablesession, basket.id,
                                                basket.lines.size());
                                        // Sums line quantities across every matching basket; for
                                        // lines of 2 and 3 the badge becomes 5.
                                        quantity += line.quantity;
                                    }
                                }
                            }
                        }
                    }

                    mainActivity.setBasketQuantity(quantity);

                    // A positive total loads recommendations for basketPK. A total of 0, including
                    // the case where no basket matched, closes the cart through back navigation.
                    if (quantity > 0) {
                        getRecommended(basketPK);
                    } else {
                        activity.onBackPressed();
                    }
                } else {

                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<List<BasketEntity>> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    /**
     * Redraws the rows from a basket supplied by the caller. Unlike getOldBasket, it does not set
     * the badge; the choice between staying and leaving reads the quantity the activity already
     * holds.
     */
    public void passData(BasketEntity basket) {
        long userID = SharedPrefs.getUserID(activity);

        cartPanel.removeAllViews();

        if (basket.lines != null && !basket.lines.isEmpty()) {
            for (LineEntity line : basket.lines) {
                addItem(line, userID, basket.tablesession, basket.id, basket.lines.size());
            }
        }

        if (mainActivity.getBasketQuantity() > 0) {
            getRecommended(basket.id);
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Toggles the place-order and add-more buttons together; true means there is nothing to order,
     * so both are removed from the layout.
     */
    private void emptyBasket(boolean empty) {
        placeOrder.setVisibility(empty ? View.GONE : View.VISIBLE);
        gotoMenuButton.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void addItem(final LineEntity lineEntity, final long userID, final long tableSession,
                         final long basketID, final int linesSize) {

        // The quantity is captured when the row is built, so the plus button always sends this
        // value plus one. A second tap before the list reloads sends the same number again.
        final int quantity = lineEntity.quantity;


        View view = getLayoutInflater().inflate(R.layout.cart_list_item, cartPanel, false);

        TextView itemTitle = view.findViewById(R.id.cart_item_title);
        TextView itemQuantity = view.findViewById(R.id.pm_quantity);

        itemTitle.setText(selectLang(lineEntity.product.name_en, lineEntity.product.name_ar));
        itemQuantity.setText(String.valueOf(quantity));

        if (lineEntity.comment != null && !lineEntity.comment.isEmpty()) {
            TextView instructions = view.findViewById(R.id.instructions);
            instructions.setText(lineEntity.comment);
            instructions.setVisibility(View.VISIBLE);
        }

        // getToppingsLine condenses the additions into one text line, shown only when the line has
        // any.
        if (lineEntity.basket_items != null && !lineEntity.basket_items.isEmpty()) {
            view.findViewById(R.id.choice_panel).setVisibility(View.VISIBLE);
            TextView augmentedView = view.findViewById(R.id.cart_augmented);

            augmentedView.setText(getToppingsLine(lineEntity.basket_items));
        }


        view.findViewById(R.id.pm_plus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareUpdate(lineEntity, quantity + 1, userID, tableSession);
            }
        });

        final View delete = view.findViewById(R.id.cart_item_trash);
        // The minus button does not lower the quantity; it forwards to the trash button, so it
        // removes the whole line.
        view.findViewById(R.id.pm_minus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                delete.performClick();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // linesSize is the basket's line count at render time. With more than one line,
                // only this line is deleted; the last remaining line deletes the entire basket.
                if (linesSize > 1) {
                    deleteBasketLine(lineEntity.id);
                } else {
                    deleteBasket(basketID);
                }
            }
        });

        cartPanel.addView(view);
    }

    /**
     * Rebuilds the full line with the new quantity for an update request. Each addition becomes an
     * (item id, qty) pair and each selection adds its id. The existing line ID, basket ID, product
     * ID and comment are carried over, so only the quantity differs, for example 2 becoming 3.
     */
    private void prepareUpdate(LineEntity lineEntity, int quantity, long userID, long tableSession){

        List<BasketLineEntity> lines = new ArrayList<>();
        List<AdditionItemRequest> additionItems = new ArrayList<>();
        if (lineEntity.basket_items != null && !lineEntity.basket_items.isEmpty()) {
            for (ItemEntityV2 basketItem : lineEntity.basket_items) {
                additionItems.add(new AdditionItemRequest(basketItem.item.id, basketItem.qty));
            }
        }

        List<Long> choices = new ArrayList<>();
        if (lineEntity.items_with_selections != null && !lineEntity.items_with_selections.isEmpty()) {
            for (SelectionObjEntity selection : lineEntity.items_with_selections) {
                choices.add(selection.id);
            }
        }
        lines.add(new BasketLineEntity(lineEntity.id, lineEntity.basket, lineEntity
                .product.id, quantity, lineEntity.comment, choices, additionItems));

        // The branch stored in preferences and the delivery type from getDeliveryType complete the
        // request, along with the user and table session passed in.
        long branchID = SharedPrefs.getBranchID(activity);

        updateBasket(new BasketRequest(lineEntity.basket, userID, lines, null, tableSession,
                getDeliveryType(), branchID));
    }

    /**
     * On success the progress indicator is left up and getBasket is called so the rows reflect the
     * server's copy. On an error response or a failure the indicator is hidden and the error
     * handled.
     */
    private void updateBasket(BasketRequest basket) {
        showProgress(true);
        getApi().addToBasket(basket).enqueue(new Callback<BasketEntity>() {

            @Override
            public void onResponse(Call<BasketEntity> call, Response<BasketEntity> response) {
                if (response.isSuccessful()) {
                    getBasket();
                } else {
                    showProgress(false);
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<BasketEntity> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void deleteBasketLine(long id) {
        showProgress(true);
        getApi().deleteBasketLine(id).enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    getBasket();
                } else {
                    showProgress(false);
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void deleteBasket(long id) {
        showProgress(true);
        getApi().deleteBasket(id).enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // In the isRoleDePick case the stored basket ID is reset to 0 before
                    // reloading, so getBasket no longer asks the activity for the deleted basket.
                    if (isRoleDePick()) {
                        SharedPrefs.setBasketID(mainActivity, 0L);
                    }
                    getBasket();
                } else {
                    showProgress(false);
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void placeOrder(long basketID) {
        showProgress(true);
        getApi().placeOrder(basketID).enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                showProgress(false);
                // A placed order zeroes the badge, shows a toast, flags the activity with
                // setOrderPlaced(true) and raises the menu fragment already in the stack.
                if (response.isSuccessful()) {
                    mainActivity.setBasketQuantity(0);
                    Toast.makeText(activity, R.string.order_has_been_placed, Toast.LENGTH_LONG)
                            .show();
                    mainActivity.setOrderPlaced(true);
                    getFragmentStack().raise(RestaurantMenuFragment.class.getSimpleName());
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void checkBasket(long basketID) {
        showProgress(true);
        getApi().checkBasket(basketID).enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    // Only a user who is not logged in, in the isRoleDePick case, with no stored
                    // guest ID (0), is sent to the guest info form; everyone else goes to
                    // TimeFragment.
                    if (isRoleDePick() && !isLogin() && SharedPrefs.getGuestID(activity) == 0) {
                        getFragmentStack().push(new GuestInfoPickupFragment());
                    } else {
                        getFragmentStack().push(new TimeFragment());
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void getRecommended(long id) {
        // Does not toggle the progress indicator; the cart rows are already drawn by the time this
        // is called.
        getApi().getRecommended(id).enqueue(new Callback<RecommendedResponse>() {

            @Override
            public void onResponse(Call<RecommendedResponse> call,
                                   Response<RecommendedResponse> response) {
                if (!isVisible()) {
                    return;
                }

                if (response.isSuccessful()) {
                    RecommendedResponse responseBody = response.body();
                    // A null body leaves the panel as it was. A non-empty product list replaces
                    // the panel's contents and shows it, using the server title only when that is
                    // non-empty. An empty list clears and hides the panel.
                    if (responseBody != null) {

                        List<ProductEntity> productList = responseBody.products;

                        if (productList != null && !productList.isEmpty()) {
                            recommendedLayout.removeAllViews();
                            recommendedPanel.setVisibility(View.VISIBLE);

                            if (responseBody.title != null && !responseBody.title.isEmpty()) {
                                recommendedTitle.setText(responseBody.title);
                            }
                            for (ProductEntity product: productList) {
                                fillRecommendedPanel(product);
                            }
                        } else {
                            recommendedLayout.removeAllViews();
                            recommendedPanel.setVisibility(View.GONE);
                        }
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<RecommendedResponse> call, Throwable t) {
                handleError(t.getMessage());
            }
        });
    }

    private void fillRecommendedPanel(final ProductEntity product) {
        View view = getLayoutInflater().inflate(R.layout.recommended_item, recommendedLayout, false);

        ImageView recommendedImage = view.findViewById(R.id.recommended_item_image);

        if (product.image != null && !product.image.isEmpty()) {
            // The corner radius comes from an integer resource and is applied equally to all four
            // corners of the image Picasso loads; without an image URL the view keeps its layout
            // default.
            float corner = getResources().getInteger(R.integer.corner);
            Picasso.get().load(product.image)
                    .fit()
                    .centerCrop()
                    .transform(new RoundedImageTransformation(corner, corner, corner, corner))
                    .into(recommendedImage);
        }

        TextView recommendedTitle = view.findViewById(R.id.recommended_item_title);
        recommendedTitle.setText(selectLang(product.name_en, product.name_ar));

        // Only the image is clickable, not the title; it opens the product details through the
        // activity, with false as the second argument.
        recommendedImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainActivity.showMenuItemDetails(product, false);
            }
        });

        recommendedLayout.addView(view);
    }

}
