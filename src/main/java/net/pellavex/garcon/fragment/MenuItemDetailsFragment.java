/*
 * Shows one menu product and builds a basket line from the user's choices: its selection groups
 * and their items, an overall quantity and an optional comment. Base price, discount and chosen
 * item prices are combined into the displayed total each time a choice changes, using the shared
 * fields price, augmentedPrice, quantity and totalPrice. For the DePick role (isRoleDePick),
 * add-to-order posts the line straight away with the stored basket ID. Other roles must be logged
 * in; the user's baskets are fetched to find an open one, the line is posted, and the baskets are
 * fetched again to refresh the cart badge before going back. Failed responses are parsed by
 * checkSession, which turns server error fields into dialogs, a rescan or a login prompt.
 */
package net.pellavex.garcon.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pellavex.garcon.LoginActivity;
import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.ScanActivity;
import net.pellavex.garcon.SelectRoleActivity;
import net.pellavex.garcon.model.AdditionItemRequest;
import net.pellavex.garcon.model.BasketEntity;
import net.pellavex.garcon.model.BasketLineEntity;
import net.pellavex.garcon.model.BasketRequest;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.ItemEntity;
import net.pellavex.garcon.model.LineEntity;
import net.pellavex.garcon.model.ProductEntity;
import net.pellavex.garcon.model.SelectionEntity;
import net.pellavex.garcon.model.SelectionObjEntity;
import net.pellavex.garcon.model.ServerErrorMenu;
import net.pellavex.garcon.util.BranchHandler;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.RoundedImageTransformation;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own fixed buttons in onClick; the per-group and per-item listeners are anonymous
 * classes created in addSelections and addItem.
 */
public class MenuItemDetailsFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_PROD_ITEM = "arg_prod_item";
    /**
     * IDs of selection groups that have at least one chosen item; sent as the line's selections
     * and kept in step with counters by the title-panel listener in addItem.
     */
    private final List<Long> selectionsList = new ArrayList<>();
    /**
     * IDs of chosen selection items in the order they were picked; createAdditionList turns each
     * into an addition request. An ID is only added when absent, so it appears at most once.
     */
    private final List<Long> itemsList = new ArrayList<>();
    /**
     * Keyed by the 1-based position of a selection group as added in fillProductFields, holding
     * how many of its items are currently chosen; compared with max_selection to cap choices.
     */
    private final Map<Integer, Integer> counters = new HashMap<>();
    /**
     * Item quantities only for items whose count was changed with plus or minus; getAdditionQty
     * treats a missing entry as 1, and the entry is removed when the item is unselected.
     */
    private final Map<Long, Integer> additionsQty = new HashMap<>();

    private ImageView productImage, commentCorner;
    private TextView priceField, productTitle, productInfo, quantityField, discountText, priceFieldFull;
    private EditText commentField;
    private LinearLayout selectionsPanel;
    private View selectDeliveryButton, selectPickupButton, selectDineInButton, discountPanel, discountSquare;
    private Animation expandAnimation;
    private Animation rollUpAnimation;
    private MainActivity mainActivity;
    private ProductEntity mProduct;
    /**
     * Taken from price_on_selection; lets a zero total show a price-on-selection label instead of
     * an amount.
     */
    private boolean isPriceOnSelection;
    /**
     * mainCounter numbers selection groups from 1; discountPercent is a whole percentage from
     * discount_value; quantity is the product count and never goes below 1.
     */
    private int mainCounter, discountPercent, quantity;
    /**
     * price is the base unit price; augmentedPrice is the sum, per single product, of chosen item
     * prices times their quantities; totalPrice is (price + augmentedPrice) * quantity as last
     * shown.
     */
    private double price, totalPrice, augmentedPrice;


    /**
     * The product travels as a Serializable argument so onCreate can read it back, including after
     * the system recreates the fragment.
     */
    public static MenuItemDetailsFragment newInstance(final ProductEntity item) {
        final MenuItemDetailsFragment fragment = new MenuItemDetailsFragment();

        final Bundle args = new Bundle();
        args.putSerializable(ARG_PROD_ITEM, item);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments mProduct stays null, and onCreateView reads from it right away, so the
        // fragment has to be created through newInstance.
        if (getArguments() != null)
            mProduct = (ProductEntity) getArguments().getSerializable(ARG_PROD_ITEM);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_menu_item_details, container, false);
        // The cast requires the host to be MainActivity; mainActivity is used for back navigation,
        // cart updates, basket reloads and finishing.
        mainActivity = (MainActivity) getActivity();
        toolbar("", false, false, false);

        productImage = view.findViewById(R.id.product_image);
        productTitle = view.findViewById(R.id.product_title);
        productInfo = view.findViewById(R.id.product_info);
        quantityField = view.findViewById(R.id.pm_quantity);
        priceField = view.findViewById(R.id.pm_price);
        commentField = view.findViewById(R.id.comment_field);
        commentCorner = view.findViewById(R.id.comment_corner);
        selectionsPanel = view.findViewById(R.id.selections_panel);
        discountSquare = view.findViewById(R.id.discount_square);
        priceFieldFull = view.findViewById(R.id.pm_price_full);
        discountPanel = view.findViewById(R.id.discount_panel);
        discountText = view.findViewById(R.id.discount_text);
        final FrameLayout toolbarPanel = view.findViewById(R.id.toolbar_panel);
        toolbarPanel.setBackground(null);
        final View arrow = view.findViewById(R.id.toolbar_back_arrow);
        arrow.setVisibility(View.VISIBLE);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onBackPressed();
            }
        });
        expandAnimation = AnimationUtils.loadAnimation(activity, R.anim.panel_expand);
        rollUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.panel_roll_up);
        final Button addToOrderButton = view.findViewById(R.id.add_to_order_button);
        final View quantityPlusButton = view.findViewById(R.id.pm_plus);
        final View quantityMinusButton = view.findViewById(R.id.pm_minus);
        final View openCommentButton = view.findViewById(R.id.open_comment);
        selectDeliveryButton = view.findViewById(R.id.select_delivery_button);
        selectPickupButton = view.findViewById(R.id.select_pickup_button);
        selectDineInButton = view.findViewById(R.id.select_dine_in_button);
        addToOrderButton.setOnClickListener(this);
        quantityPlusButton.setOnClickListener(this);
        quantityMinusButton.setOnClickListener(this);
        openCommentButton.setOnClickListener(this);
        selectDeliveryButton.setOnClickListener(this);
        selectPickupButton.setOnClickListener(this);
        selectDineInButton.setOnClickListener(this);
        // The view can be created again for the same fragment instance, for example when returning
        // from the back stack, while these fields keep their values; resetting them here keeps
        // counters and chosen items in line with the freshly inflated, unselected rows.
        quantity = 1;
        augmentedPrice = 0.00;
        mainCounter = 1;
        itemsList.clear();
        selectionsList.clear();
        additionsQty.clear();
        counters.clear();
        // Both values must be set before fillProductFields, since setPriceValue and the discount
        // panel read them.
        isPriceOnSelection = mProduct.price_on_selection;
        discountPercent = mProduct.discount_value;

        // Also inflates the selection groups, which register their counters entries starting at
        // the mainCounter value set above.
        fillProductFields(mProduct);
        // Without a selected role the product shows without ordering controls. Instead the
        // branch's service types are offered, and picking one restarts at role selection.
        if (SharedPrefs.getRole(activity) == Constants.ROLE_NOT_SELECTED) {
            final View contentPanel = view.findViewById(R.id.content_panel);
            final View dePicPanel = view.findViewById(R.id.de_pic_panel);

            contentPanel.setVisibility(View.GONE);
            addToOrderButton.setVisibility(View.GONE);
            dePicPanel.setVisibility(View.VISIBLE);

            // With no branch loaded, no service button is made visible here.
            final BranchEntity branchEntity = BranchHandler.instance.getBranchEntity();
            if (branchEntity != null) {
                final List<String> types = branchEntity.delivery_type;
                showServiceButtons(types);
            }
        }
        return view;
    }

    /**
     * Only the buttons whose service type the branch lists are made visible; a null or empty list
     * leaves their visibility unchanged.
     */
    private void showServiceButtons(final List<String> types) {
        if (types != null && !types.isEmpty()) {
            if (types.contains(Constants.DELIVERY_TYPE_DINE_IN))
                selectDineInButton.setVisibility(View.VISIBLE);
            if (types.contains(Constants.DELIVERY_TYPE_DELIVERY))
                selectDeliveryButton.setVisibility(View.VISIBLE);
            if (types.contains(Constants.DELIVERY_TYPE_PICK_UP))
                selectPickupButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per view creation; besides text and image it sets price and totalPrice and builds
     * one expandable panel per selection group.
     */
    private void fillProductFields(final ProductEntity entity) {
        activity.toolbarTitle(selectLang(entity.name_en, entity.name_ar));
        productTitle.setText(selectLang(entity.name_en, entity.name_ar));
        productInfo.setText(selectLang(entity.description_en, entity.description_ar));
        // entity.price has to be a numeric string; totalPrice starts equal to it, matching a
        // quantity of 1 with nothing chosen.
        price = Double.valueOf(entity.price);
        totalPrice = price;
        setPriceValue(price);
        // No image request is made for a null or empty URL; a load that fails shows empty_product
        // instead.
        if (entity.image != null && !entity.image.isEmpty()) {
            // Zero radius is passed for the first two corners and the R.integer.corner radius for
            // the other two.
            float none = getResources().getInteger(R.integer.corner_zero);
            float corner = getResources().getInteger(R.integer.corner);
            Picasso.get()
                    .load(entity.image)
                    .error(R.drawable.empty_product)
                    .fit()
                    .centerCrop()
                    .transform(new RoundedImageTransformation(none, none, corner, corner))
                    .into(productImage);
        }
        // The panel shows the server's discount_percentage text, while the arithmetic in
        // checkPercentage uses discount_value.
        if (discountPercent > 0) {
            discountSquare.setVisibility(View.VISIBLE);
            discountPanel.setVisibility(View.VISIBLE);
            discountText.setText(entity.discount_percentage);
        }
        final List<SelectionEntity> list = entity.selections;
        if (list != null && !list.isEmpty()) {
            selectionsPanel.setVisibility(View.VISIBLE);
            for (SelectionEntity item : list) {
                addSelections(item, mainCounter);
                // Each group starts with a count of 0 under the same number passed to
                // addSelections, which its item listeners use as their key.
                counters.put(mainCounter, 0);
                mainCounter++;
            }
        }
    }

    /**
     * Decides how a total is displayed; a positive value is always shown as an amount, with the
     * discount applied when there is one.
     */
    private void setPriceValue(double value) {
        if (value > 0) {
            if (discountPercent > 0)
                checkPercentage(value);
            else
                priceField.setText(Ui.formatPrice(value, getString(R.string.kwd)));
        } else {
            // A zero total on a price-on-selection product, such as base price 0 with nothing
            // chosen, shows a label and blanks the full-price field.
            if (isPriceOnSelection) {
                priceField.setText(R.string.price_on_selection);
                priceFieldFull.setText("");
            } else {
                if (discountPercent > 0)
                    checkPercentage(value);
                else
                    priceField.setText(Ui.formatPrice(value, getString(R.string.kwd)));
            }
        }
    }

    /**
     * Shows the undiscounted value in priceFieldFull and the reduced one in priceField. Example:
     * value 10.000 with discountPercent 20 gives a cut of 2.000 and a shown price of 8.000.
     */
    private void checkPercentage(double value) {
        // get percent from price
        double priceCut = value * ((float) discountPercent / 100);
        // subtract percent from price
        double newPrice = value - priceCut;
        priceFieldFull.setText(Ui.formatPrice(value, getString(R.string.kwd)));
        priceField.setText(Ui.formatPrice(newPrice, getString(R.string.kwd)));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_to_order_button:
                // The DePick role posts right away with the basket ID kept in SharedPrefs; other
                // roles go through login and a basket lookup first.
                if (isRoleDePick())
                    prepareItem();
                else
                    addToOrder();
                break;
            case R.id.open_comment:
                // Visibility before the toggle decides both the animation and the corner icon, so
                // the two always match the new state together.
                final boolean isShown = commentField.isShown();
                commentField.setVisibility(isShown ? View.GONE : View.VISIBLE);
                commentField.startAnimation(isShown ? expandAnimation : rollUpAnimation);
                commentCorner.setImageResource(isShown ? R.drawable.ic_red_forward : R.drawable.ic_red_down);
                break;
            case R.id.pm_plus:
                setQuantity(true);
                break;
            case R.id.pm_minus:
                setQuantity(false);
                break;
            case R.id.select_delivery_button:
                selectMode(Constants.DELIVERY_TYPE_DELIVERY);
                break;
            case R.id.select_pickup_button:
                selectMode(Constants.DELIVERY_TYPE_PICK_UP);
                break;
            case R.id.select_dine_in_button:
                selectMode(Constants.DELIVERY_TYPE_DINE_IN);
                break;
        }
    }

    /**
     * Passes the chosen service type to SelectRoleActivity as an extra and finishes MainActivity,
     * so the user restarts from role selection instead of coming back here.
     */
    private void selectMode(final String mode) {
        Toast.makeText(activity, R.string.select_service_from_product, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(mainActivity, SelectRoleActivity.class);
        intent.putExtra(Constants.SERVICE_EXTRA, mode);
        startActivity(intent);
        mainActivity.finish();
    }

    /**
     * Only logged-in users reach the basket lookup; getBasket(false) finds an open basket and then
     * calls prepareItem with it.
     */
    private void addToOrder() {
        if (isLogin()) {
            getBasket(false);
        } else
            pleaseLoginAlert();
    }

    /**
     * Used by the DePick role; a stored ID of 0 or less ends up as a null basket in the request.
     */
    private void prepareItem() {
        final long basketID = SharedPrefs.getBasketID(activity);
        prepareItem(basketID);
    }

    /**
     * Builds a request with a single basket line from the current screen state: product, quantity,
     * comment, chosen group IDs and additions, plus user, table session and branch from
     * SharedPrefs and the delivery type from getDeliveryType.
     */
    private void prepareItem(final long basketID) {
        // prepare item
        final long userID = SharedPrefs.getUserID(activity);
        final long sessionID = SharedPrefs.getTableSession(activity);
        final long branchID = SharedPrefs.getBranchID(activity);
        List<BasketLineEntity> lines = new ArrayList<>();
        final String comment = commentField.getText().toString();
        // A non-positive ID means no basket is known, so null is sent; an empty comment is
        // likewise sent as null rather than as an empty string.
        final Long basket = basketID > 0 ? basketID : null;
        final String lineComment = comment.isEmpty() ? null : comment;
        // prepare addition list
        final List<AdditionItemRequest> additionsList = createAdditionList();
        lines.add(new BasketLineEntity(basket, mProduct.id, quantity, lineComment, selectionsList, additionsList));
        final BasketRequest request = new BasketRequest(userID, lines, null, sessionID, getDeliveryType(),
                branchID);
        // right now add item to basket
        addToBasket(request);
    }

    /**
     * One request per chosen item in pick order, each with its quantity from getAdditionQty; an
     * empty itemsList yields an empty list, not null.
     */
    private List<AdditionItemRequest> createAdditionList() {
        final List<AdditionItemRequest> list = new ArrayList<>();
        if (!itemsList.isEmpty()) {
            for (long item : itemsList) {
                final int qty = getAdditionQty(item);
                list.add(new AdditionItemRequest(item, qty));
            }
        }
        return list;
    }

    /**
     * Plus recomputes the total from the full formula; minus subtracts one unit from the stored
     * total and does nothing at quantity 1.
     */
    private void setQuantity(boolean isPlus) {
        if (isPlus) {
            ++quantity;
            quantityField.setText(String.valueOf(quantity));
            // Example: price 2.500 with one 0.500 item at quantity 2 gives augmentedPrice 1.000;
            // going from quantity 2 to 3 shows (2.500 + 1.000) * 3 = 10.500.
            double totalPrice = (price + augmentedPrice) * quantity;
            setPriceValue(totalPrice);
            this.totalPrice = totalPrice;
        } else {
            if (quantity > 1) {
                --quantity;
                quantityField.setText(String.valueOf(quantity));
                // Same example going back from 3 to 2: 10.500 - 3.500 = 7.000, equal to the full
                // formula while totalPrice is in step with it.
                this.totalPrice -= price + augmentedPrice;
                setPriceValue(this.totalPrice);
            }
        }
    }

    /**
     * On success the DePick role stores the returned basket and reloads it through MainActivity;
     * other roles fetch the basket list again with itemAdded true to refresh the badge and leave.
     * Both failure paths hide progress first.
     */
    private void addToBasket(BasketRequest request) {
        getApi().addToBasket(request).enqueue(new Callback<BasketEntity>() {
            @Override
            public void onResponse(Call<BasketEntity> call, Response<BasketEntity> response) {
                if (response.isSuccessful()) {
                    if (isRoleDePick()) {
                        BasketEntity basket = response.body();
                        if (basket != null) {
                            // Storing the ID lets the next add from this role post to the same
                            // basket via prepareItem().
                            SharedPrefs.setBasketID(activity, basket.id);
                            mainActivity.getBasket(basket.id);
                        }
                    } else
                        getBasket(true);
                } else {
                    showProgress(false);
                    checkSession(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<BasketEntity> call, Throwable ex) {
                showProgress(false);
                handleError(ex.getMessage());
            }
        });
    }

    /**
     * Reads the error body once as text, parses it with Gson into ServerErrorMenu and takes the
     * first matching branch in the order written; a read or parse failure, or a branch that
     * throws, goes to handleError.
     */
    private void checkSession(ResponseBody body) {
        String errorText = null;
        try {
            errorText = body.string();
            final ServerErrorMenu errorMenu = getGson().fromJson(errorText, ServerErrorMenu.class);
            // The exact "This session is closed" message is tested before the general
            // non_field_errors branch, which would otherwise take it; a match clears dine-in state
            // and sends the user to ScanActivity without asking.
            if (errorMenu.non_field_errors != null && !errorMenu.non_field_errors.isEmpty() &&
                    errorMenu.non_field_errors.get(0).equals("This session is closed")) {
                SharedPrefs.dineInReset(activity);
                final Intent intent = new Intent(activity, ScanActivity.class);
                activity.finish();
                startActivity(intent);
            } else if (errorMenu.non_field_errors != null && !errorMenu.non_field_errors.isEmpty()) {
                // Any other first non-field error is shown as the server wrote it.
                Ui.showMessageAlert(mainActivity, getString(R.string.warning), errorMenu.non_field_errors.get(0), true, android.R.string.ok, null);
            } else if (errorMenu.tablesession != null && !errorMenu.tablesession.isEmpty()) {
                // A tablesession error asks first; only the scan button clears dine-in state and
                // opens ScanActivity, while cancel leaves the screen as it is.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.please_scan)
                        .setPositiveButton(R.string.scan, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SharedPrefs.dineInReset(activity);
                                final Intent intent = new Intent(activity, ScanActivity.class);
                                activity.finish();
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
            } else if (errorMenu.detail != null && !errorMenu.detail.isEmpty()) {
                // A detail error and an owner error both lead to the login prompt.
                pleaseLoginAlert();
            } else if (errorMenu.owner != null && !errorMenu.owner.isEmpty()) {
                pleaseLoginAlert();
            } else if (errorMenu.basket_lines != null && errorMenu.basket_lines.get(0) != null) {
                // Shows the first non-field error of the first basket line; if that entry has no
                // such list, the exception ends up in the catch below.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.warning)
                        .setMessage(errorMenu.basket_lines.get(0).non_field_errors.get(0))
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } else {
                // When none of the known fields is filled, the raw body text is shown.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.warning)
                        .setMessage(errorText)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }
        } catch (Exception e) {
            // The body is read already, so the generic handler gets the text as read.
            handleError(errorText);
        }
    }

    /**
     * With itemAdded true and a non-empty list, only the cart badge is refreshed and the screen
     * goes back. Otherwise the first basket owned by this user that is open and not placed is
     * chosen, and the item is added to it. basketID stays 0 when none matches.
     */
    private void getBasket(final boolean itemAdded) {
        // For the add flow, progress stays shown through the chained prepareItem and addToBasket
        // calls and is hidden by whichever callback ends the chain.
        showProgress(true);
        getApi().getBasket().enqueue(new Callback<List<BasketEntity>>() {
            @Override
            public void onResponse(Call<List<BasketEntity>> call, Response<List<BasketEntity>> response) {
                if (response.isSuccessful()) {
                    // Stays 0 when nothing matches, which prepareItem then sends as a null basket.
                    long basketID = 0;
                    final List<BasketEntity> list = response.body();
                    if (list != null && !list.isEmpty()) {
                        if (itemAdded) {
                            showProgress(false);
                            showCart(list);
                            mainActivity.onCheckBackPressed();
                            return;
                        }

                        // Only the user's own baskets count; the first one that is open and not
                        // placed wins and later ones are ignored.
                        final long userID = SharedPrefs.getUserID(activity);
                        for (BasketEntity basket : list) {
                            if (basket.owner == userID) {
                                if (basket.status.equals(Constants.STATUS_OPEN) && !basket.is_placed) {
                                    basketID = basket.id;
                                    break;
                                }
                            }
                        }
                    }
                    // After an add the item is already in the basket: an empty list only leaves,
                    // so the item is never posted again.
                    if (itemAdded) {
                        showProgress(false);
                        mainActivity.onCheckBackPressed();
                        return;
                    }
                    // Continues the add flow with the found basket, or with 0 after a null or
                    // empty list.
                    prepareItem(basketID);
                } else {
                    showProgress(false);
                    checkSession(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<List<BasketEntity>> call, Throwable ex) {
                showProgress(false);
                handleError(ex.getMessage());
            }
        });

    }

    /**
     * Sums line quantities across baskets that are open and not placed. Example: lines of 2 and 1
     * in such a basket set the badge to 3.
     */
    private void showCart(List<BasketEntity> list) {
        final long sessionID = SharedPrefs.getTableSession(activity);
        int quantity = 0;
        // count items of open, unplaced baskets (of the current table session, if there is one)
        for (BasketEntity basket : list) {
            // A session ID of 0 or less means no table session, so baskets from any session count.
            final boolean showFlag = sessionID > 0 ? basket.status.equals(Constants.STATUS_OPEN) && !basket.is_placed &&
                    basket.tablesession == sessionID : basket.status.equals(Constants.STATUS_OPEN) && !basket.is_placed;
            if (showFlag && basket.lines != null && !basket.lines.isEmpty()) {
                for (LineEntity line : basket.lines) {
                    quantity += line.quantity;
                }
            }
        }

        mainActivity.setBasketQuantity(quantity);
        mainActivity.setCart();
    }

    /**
     * Inflates one collapsible group with its title, an optional or required tag and a row per
     * item; counter is the group's key in counters, shared by all its rows.
     */
    private void addSelections(SelectionEntity entity, final int counter) {
        // add selections
        final LayoutInflater inflater = getLayoutInflater();
        final View selection = inflater.inflate(R.layout.selections_part_item, selectionsPanel, false);

        final SelectionObjEntity selectionObj = entity.selections;
        final LinearLayout partPanel = selection.findViewById(R.id.product_part);
        final TextView partTitle = selection.findViewById(R.id.product_part_title);
        final TextView maxValue = selection.findViewById(R.id.max_value);
        final ImageView partCorner = selection.findViewById(R.id.item_corner);

        partTitle.setText(selectLang(selectionObj.name_en, selectionObj.name_ar));
        maxValue.setText(String.format(Locale.getDefault(), "(%s)",
                entity.is_optional ? getString(R.string.optional) : getString(R.string.required)));

        // The header toggles the item panel and swaps the corner icon based on visibility before
        // the tap.
        selection.findViewById(R.id.open_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean isShown = partPanel.isShown();
                partPanel.setVisibility(isShown ? View.GONE : View.VISIBLE);
                partCorner.setImageResource(isShown ? R.drawable.ic_red_forward : R.drawable.ic_red_down);
            }
        });

        if (selectionObj.items != null && !selectionObj.items.isEmpty()) {
            for (ItemEntity product : selectionObj.items) {
                // Each row gets its group's whole item list so a single-choice tap can find and
                // drop the previously chosen sibling.
                addItem(partPanel, product, selectionObj.id, entity.max_selection, counter, selectionObj.items);
            }
        }
        selectionsPanel.addView(selection);
    }

    /**
     * Builds one selectable row. Tapping the title panel selects or unselects the item within the
     * group's max_selection; items with has_qty also get plus and minus buttons that act only
     * while the item is chosen.
     */
    private void addItem(final LinearLayout panel, final ItemEntity product, final long selectionID,
                         final int maxSelection, final int counter, final List<ItemEntity> items) {
        final LayoutInflater inflater = getLayoutInflater();
        final View item = inflater.inflate(R.layout.selection_list_item, panel, false);
        final ImageView checkImage = item.findViewById(R.id.item_check);
        final TextView title = item.findViewById(R.id.product_title);
        final TextView price = item.findViewById(R.id.product_price);
        title.setText(selectLang(product.name_en, product.name_ar));
        // Shows the raw price string, not formatted, next to the currency label.
        price.setText(String.format("%s %s", product.price, getString(R.string.kwd)));
        final TextView qtyValue = item.findViewById(R.id.item_pm_quantity);
        if (product.has_qty) {
            final View panelPlusMinus = item.findViewById(R.id.item_pm_panel);
            panelPlusMinus.setVisibility(View.VISIBLE);
            final View plusButton = item.findViewById(R.id.item_pm_plus);
            final View minusButton = item.findViewById(R.id.item_pm_minus);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An unselected item ignores plus; the first plus on a newly chosen item reads
                    // the default 1 and stores 2.
                    if (itemsList.contains(product.id)) {
                        int qty = getAdditionQty(product.id);
                        additionsQty.put(product.id, ++qty);
                        qtyValue.setText(String.valueOf(qty));
                        // Plus and minus move augmentedPrice by one unit price, since only one
                        // unit was added or removed.
                        updateAugmentedPrice(product.price, qty, true, true, true);
                    }
                }
            });
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemsList.contains(product.id)) {
                        int qty = getAdditionQty(product.id);
                        // Minus never takes the quantity below 1; unselecting the row is the way
                        // to drop the item.
                        if (qty > 1) {
                            additionsQty.put(product.id, --qty);
                            qtyValue.setText(String.valueOf(qty));
                            updateAugmentedPrice(product.price, qty, false, true, false);
                        }
                    }
                }
            });
        }
        final View titlePanel = item.findViewById(R.id.title_panel);
        titlePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Number of items currently chosen in this row's group, set to 0 for each group in
                // fillProductFields.
                int count = counters.get(counter);
                // *** single choice ***
                if (maxSelection == 1 && count > 0) {
                    // In a single-choice group with an item already chosen, tapping a different
                    // item swaps the choice instead of being blocked by the limit.
                    if (!itemsList.contains(product.id)) {
                        // clear "singleChoice" selection (see "unselectAllItems")
                        for (ItemEntity item : items) {
                            if (itemsList.contains(item.id)) {
                                itemsList.remove(item.id);
                                // Subtracts the old item's whole contribution, price times its
                                // quantity, before its quantity entry is removed.
                                updateAugmentedPrice(item.price, getAdditionQty(item.id), false, false, false);
                                additionsQty.remove(item.id);
                                break;
                            }
                        }
                        // clear "singleChoice" panel
                        unselectAllItems(panel);
                        // The group now holds nothing, so the selection below goes ahead and
                        // stores a count of 1.
                        count = 0;
                    }
                }

                // select item or unselect
                if (!itemsList.contains(product.id)) {
                    // A group at its limit ignores further picks: with max_selection 2 and two
                    // items chosen, a third tap does nothing.
                    if (count < maxSelection) {
                        itemsList.add(product.id);
                        checkImage.setImageResource(R.drawable.ic_red_dot);
                        qtyValue.setText(String.valueOf(1));
                        counters.put(counter, ++count);
                        // Adds a single unit price, because a newly chosen item has no stored
                        // quantity and so counts as 1.
                        updateAugmentedPrice(product.price, getAdditionQty(product.id), true, false, true);
                    }
                } else {
                    // Unselecting subtracts price times the current quantity, then removes the
                    // stored quantity so choosing it again starts at 1.
                    itemsList.remove(product.id);
                    checkImage.setImageResource(R.drawable.ic_white_dot);
                    counters.put(counter, --count);
                    updateAugmentedPrice(product.price, getAdditionQty(product.id), false, false, false);
                    additionsQty.remove(product.id);
                    qtyValue.setText(String.valueOf(0));
                }
                // keep the selection listed only while at least one of its items is chosen
                if (!selectionsList.contains(selectionID))
                    selectionsList.add(selectionID);
                // Example: choosing the first item of a group lists its ID; unselecting the last
                // chosen one brings count to 0 and drops the ID again.
                if (count < 1)
                    selectionsList.remove(selectionID);
            }
        });

        panel.addView(item);
    }

    /**
     * Adjusts augmentedPrice for one change and redraws the total. A select or unselect moves it
     * by quantity times unit price, a plus or minus by one unit price; the total is then (price +
     * augmentedPrice) * quantity.
     */
    private void updateAugmentedPrice(String price, int quantity, boolean isSelection, boolean isPlusMinus, boolean isPlus) {
        // Items without a price leave augmentedPrice and the total untouched.
        if (price == null || price.isEmpty()) return;
        try {
            double unitPrice = Double.valueOf(price);
            double sum = quantity * unitPrice;
            // calculate price
            if (!isPlusMinus) {
                if (isSelection)
                    augmentedPrice += sum;
                else
                    augmentedPrice -= sum;
            } else {
                if (isPlus)
                    augmentedPrice += unitPrice;
                else
                    augmentedPrice -= unitPrice;
            }
            double totalPrice = (this.price + augmentedPrice) * this.quantity;
            setPriceValue(totalPrice);
            this.totalPrice = totalPrice;
        } catch (Exception ex) {
            // A non-numeric item price is shown as a short toast and the total is not changed.
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets only the row visuals of one group: every check becomes the empty dot and every
     * quantity reads 0; the caller updates the shared lists and maps.
     */
    private void unselectAllItems(LinearLayout panel) {
        int count = panel.getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = panel.getChildAt(i);
            final ImageView image = view.findViewById(R.id.item_check);
            image.setImageResource(R.drawable.ic_white_dot);
            final TextView quantity = view.findViewById(R.id.item_pm_quantity);
            quantity.setText(String.valueOf(0));
        }
    }

    /**
     * Returns the stored quantity, or 1 for items whose quantity was never changed; used both for
     * price updates and for the addition requests.
     */
    private int getAdditionQty(long id) {
        if (additionsQty.containsKey(id)) {
            Integer qty = additionsQty.get(id);
            if (qty != null)
                return qty;
        }
        return 1;
    }

    /**
     * Offers login; confirming calls SharedPrefs.reset with true, finishes the current activity
     * and opens LoginActivity, while cancel only closes the dialog.
     */
    private void pleaseLoginAlert() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(R.string.login_first)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPrefs.reset(activity, true);
                        final Intent intent = new Intent(activity, LoginActivity.class);
                        activity.finish();
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }
}
