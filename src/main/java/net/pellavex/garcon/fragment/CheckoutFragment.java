/*
 * Runs the checkout screen for unpaid basket lines: the user picks lines, picks a payment method,
 * may apply a voucher, and submits. Each load follows one chain: getBasket (or passData, which
 * takes one basket) builds the selection, then getPaymentMethods fills the payment list, then
 * calculateDiscount asks the server for totals, and checkDiscountLines merges the returned prices
 * and redraws the rows. basketLinesUser holds the selected line ids and is shared by row taps, the
 * discount request and checkout. isSelectYour and isSelectOther decide which unpaid lines the next
 * load preselects. orderIDCreditCard keeps the order id from checkout so that later reloads can
 * move on to confirmation.
 */
package net.pellavex.garcon.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.WebActivity;
import net.pellavex.garcon.model.BasketEntity;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.CheckoutEntity;
import net.pellavex.garcon.model.CheckoutResponse;
import net.pellavex.garcon.model.DiscountEntity;
import net.pellavex.garcon.model.DiscountsEntity;
import net.pellavex.garcon.model.LineEntity;
import net.pellavex.garcon.model.PaymentMethod;
import net.pellavex.garcon.model.TimeDataEntity;
import net.pellavex.garcon.util.BranchHandler;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckoutFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = LogUtils.makeLogTag(CheckoutFragment.class);
	/**
	 * Bundle key under which newInstance stores the TimeDataEntity that onCreate reads back.
	 */
	private static final String ARG_FROM_TIME = "arg_from_time";

	private EditText enterCouponField;
	private Button applyCouponButton;
	private TextView totalDiscountField;
	private TextView discountMessageView;
	private View deliveryChargePanel;
	private TextView deliveryChargePrice;

	private List<BasketEntity> basketList;
	private MainActivity mainActivity;
	private String currentPayType;
	private TextView selectAllButton;
	private LinearLayout paymentMethodsPanel;

	private long basketID;
	private long userID;
	/**
	 * Id of the order returned by the last successful checkout; 0 means none yet. While it is 0,
	 * onResume calls getBasket(false), so no payment check runs.
	 */
	private long orderIDCreditCard = 0;

    /**
     * Lines being shown: those of all placed baskets (from getBasket) or of the single basket
     * given to passData. checkDiscountLines writes server prices into these objects in place.
     */
    private List<LineEntity> basketLines;
    /**
     * Ids of the lines selected for payment. Row taps toggle them, calculateDiscount sends them,
     * and prepareCheckout turns them into the order.
     */
    private final List<Long> basketLinesUser = new ArrayList<>();
    private LinearLayout myOrdersPanel;
    private LinearLayout otherOrdersPanel;
    private View otherOrdersTitle;
    /**
     * Set only by checkCoupon and null until then. Once set it is sent with every later discount
     * request.
     */
    private String voucherCode;
    private TimeDataEntity timeData;
    /**
     * Number of unpaid rows drawn by the last render; setSelectButton compares it with the
     * selection size.
     */
    private int qtyAllOrders = 0;
    /**
     * Preselection flags for the next load: when true, unpaid lines of the user's own baskets
     * (isSelectYour) or of other owners' baskets (isSelectOther) are added to the selection.
     */
    private boolean isSelectYour;
    private boolean isSelectOther;

    /**
     * Keeping timeData in the arguments bundle lets it survive the fragment being recreated;
     * onCreate restores it from there.
     */
    public static CheckoutFragment newInstance(TimeDataEntity timeData) {
		CheckoutFragment fragment = new CheckoutFragment();
        Bundle args = new Bundle();
		args.putSerializable(ARG_FROM_TIME, timeData);
        fragment.setArguments(args);
        return fragment;
    }

    public CheckoutFragment () {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
			// timeData stays null when no arguments were set; prepareCheckout checks for null
			// before using it.
			timeData = (TimeDataEntity) getArguments().getSerializable(ARG_FROM_TIME);
			LogUtils.LOGD(TAG,"TimeData: %s", timeData);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_checkout, container, false);

		toolbar(R.string.checkout, false, false, false);
		// The host must be a MainActivity; the cast throws ClassCastException for any other
		// activity.
		mainActivity = (MainActivity) activity;
		myOrdersPanel = view.findViewById(R.id.my_orders_panel);
		otherOrdersPanel = view.findViewById(R.id.other_orders_panel);
		otherOrdersTitle = view.findViewById(R.id.other_orders_title);
		enterCouponField = view.findViewById(R.id.enter_coupon);
		deliveryChargePanel = view.findViewById(R.id.delivery_charge_panel);
		deliveryChargePrice = view.findViewById(R.id.delivery_charge_price);
		// The select-all button sits in the activity, not in this layout. Its taps come to onClick
		// here until onDestroy detaches the listener.
		selectAllButton = mainActivity.getSelectAllButton();
		selectAllButton.setOnClickListener(this);

		TextView totalTitle = view.findViewById(R.id.order_amount_title);
		totalTitle.setText(getString(R.string.total_after_discount));
		totalDiscountField = view.findViewById(R.id.order_total);

		View payNow = view.findViewById(R.id.pay_now_button);
		applyCouponButton = view.findViewById(R.id.apply_coupon_button);

		payNow.setOnClickListener(this);
		applyCouponButton.setOnClickListener(this);

		paymentMethodsPanel = view.findViewById(R.id.payment_method_panel);
		discountMessageView = view.findViewById(R.id.discount_message);

		basketID = SharedPrefs.getBasketID(activity);
		userID = SharedPrefs.getUserID(activity);

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets preselection to the user's own unpaid lines, so other owners' lines
        // start unselected.
        isSelectYour = true;
        isSelectOther = false;
		// The isRoleDePick branch asks the activity to load basketID, while the other branch
		// fetches the table baskets itself. paymentCheck is true only after checkout has stored an
		// order id.
		if(!isRoleDePick())
			getBasket(orderIDCreditCard>0);
		else
			mainActivity.getBasket(basketID);
		if(selectAllButton != null) selectAllButton.setVisibility(View.VISIBLE);
    }

	@Override
	public void onPause() {
		super.onPause();
		if(selectAllButton != null) selectAllButton.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		// The button belongs to the activity and has this fragment as its listener. Dropping the
		// reference, and the button's reference to this fragment, keeps later calls and taps from
		// touching it once the fragment is gone.
		if(selectAllButton != null) selectAllButton.setOnClickListener(null);
		selectAllButton = null;
		super.onDestroy();
	}

    /**
     * Also clears the selection; getBasket needs this before it rebuilds the selection from fresh
     * data.
     */
    private void resetValues() {
        myOrdersPanel.removeAllViews();
        otherOrdersPanel.removeAllViews();
        qtyAllOrders = 0;
        basketLinesUser.clear();
    }

	/**
	 * Keeps the selection, because it runs before rows are redrawn from the current selection
	 * after a discount response.
	 */
	private void smallResetValues() {
		myOrdersPanel.removeAllViews();
		otherOrdersPanel.removeAllViews();
		qtyAllOrders = 0;
	}

    /**
     * Fetches the table baskets and collects the lines of placed, non-empty baskets into
     * basketLines. Unpaid lines are preselected according to the two flags. With paymentCheck,
     * control passes to backToMenu when mainActivity.paymentStatusOK accepts the list, or when the
     * list comes back empty. Otherwise the chain continues to getPaymentMethods.
     */
    private void getBasket(final boolean paymentCheck) {
        showProgress(true);
        LogUtils.LOGD(TAG, "paymentCheck: "+paymentCheck);
        getApi().getTableBaskets().enqueue(new Callback<List<BasketEntity>>() {
            @Override
            public void onResponse(Call<List<BasketEntity>> call, Response<List<BasketEntity>> response) {
                // A response that arrives after the fragment stops being visible only hides the
                // progress; no view is touched.
                if (response.isSuccessful() && isVisible()) {
                    basketList = response.body();
                    if (basketList != null && !basketList.isEmpty()) {
                        resetValues();
                        if (paymentCheck && mainActivity.paymentStatusOK(basketList, userID)) {
                            backToMenu(orderIDCreditCard);
                            return;
                        }
                        basketLines = new ArrayList<>();
                        boolean othersUnpaid = false;
                        for (BasketEntity basket : basketList) {
                            if (basket.lines != null && !basket.lines.isEmpty() && basket.is_placed) {
                                basketLines.addAll(basket.lines);
                                for (LineEntity lineEntity : basket.lines) {
                                    if (lineEntity.payment_status.equals(Constants.STATUS_NOT_PAID)) {
                                        // The owner id is compared with the stored user id to
                                        // split lines into the user's own and others'.
                                        if (userID == basket.owner) {
                                            if (isSelectYour)
                                                basketLinesUser.add(lineEntity.id);
                                        } else {
                                            othersUnpaid = true;
                                            if (isSelectOther)
                                                basketLinesUser.add(lineEntity.id);
                                        }
                                    }
                                }
                            }
                        }
                        // Shown when at least one placed basket of another owner has an unpaid
                        // line.
                        if (othersUnpaid) otherOrdersTitle.setVisibility(View.VISIBLE);
                    } else if(paymentCheck) {
						backToMenu(orderIDCreditCard);
                    }
                    showProgress(false);
                    getPaymentMethods(); // next
                } else {
                    showProgress(false);
                    if (!response.isSuccessful()) handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<List<BasketEntity>> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

	public void passData(BasketEntity basketEntity) {
		int role = SharedPrefs.getRole(activity);
		// Confirmation needs both a stored order and no unpaid line. The pick-up role goes to
		// pickup confirmation, every other role to delivery.
		if(orderIDCreditCard>0 && checkPaymentOK(basketEntity)) {
			if(role == Constants.ROLE_PICK_UP) {
				getFragmentStack().replace(ConfirmationPickupFragment.newInstance(orderIDCreditCard, true));
			} else {
				getFragmentStack().replace(ConfirmationDeliveryFragment.newInstance(orderIDCreditCard, true));
			}
		} else {
			// The whole basket counts as the user's own here, so only isSelectYour decides whether
			// its unpaid lines are preselected.
			basketLinesUser.clear();
			if (basketEntity.lines != null) {
				basketLines = basketEntity.lines;
				for (LineEntity line : basketLines) {
					if (line.payment_status.equals(Constants.STATUS_NOT_PAID) && isSelectYour) {
						basketLinesUser.add(line.id);
					}
				}
			}
			// This path skips resetValues; the panels are cleared later by smallResetValues when
			// the rows are redrawn.
			getPaymentMethods(); // next
		}
	}

	/**
	 * Draws every unpaid line of basketLines into the own-orders panel, numbered from 1 for
	 * striping. Example: lines unpaid, paid, unpaid give rows 1 and 2, and qtyAllOrders becomes 2.
	 */
	private void addDePickLine() {
    	smallResetValues();
		int qty = 0;
		if(basketLines != null) {
			for (LineEntity lineEntity : basketLines) {
				if (lineEntity.payment_status.equals(Constants.STATUS_NOT_PAID)) {
					qty++;
					addItem(myOrdersPanel, lineEntity, basketLinesUser.contains(lineEntity.id), qty);
				}
			}
		}
		qtyAllOrders = qty;
    	setSelectButton();
	}


	/**
	 * Numbers rows separately in each panel. Example: two own unpaid lines and three of other
	 * owners give own rows 1–2 and other rows 1–3, so qtyAllOrders is 5.
	 */
	private void addDineInLine() {
    	smallResetValues();
		int qtyMY = 0;
		int qtyOTHER = 0;
		if(basketList != null) {
			for (BasketEntity basketEntity : basketList) {
				// As in getBasket, only placed baskets with lines are payable.
				if (!basketEntity.is_placed || basketEntity.lines == null) continue;
				for (LineEntity lineEntity : basketEntity.lines) {
					if (lineEntity.payment_status.equals(Constants.STATUS_NOT_PAID)) {
						if (userID == basketEntity.owner) {
							qtyMY++;
							addItem(myOrdersPanel, lineEntity, basketLinesUser.contains(lineEntity.id), qtyMY);
						} else {
							qtyOTHER++;
							addItem(otherOrdersPanel, lineEntity, basketLinesUser.contains(lineEntity.id), qtyOTHER);
						}
					}
				}
			}
		}
		qtyAllOrders = qtyOTHER + qtyMY;
		setSelectButton();
	}

	/**
	 * True when no line is unpaid; a basket with null or empty lines also counts as paid.
	 */
	private boolean checkPaymentOK(BasketEntity basket) {
		if (basket.lines != null && !basket.lines.isEmpty()) {
			for (LineEntity lineEntity : basket.lines) {
				if (lineEntity.payment_status.equals(Constants.STATUS_NOT_PAID)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * rowNumber is the 1-based row number within its panel. Odd rows get the toolbar background
	 * and even rows black, so row 1 is toolbar-coloured and row 2 black.
	 */
	private void addItem(LinearLayout linearLayout, final LineEntity lineEntity, boolean isSelected, int rowNumber) {
		View view = getLayoutInflater().inflate(R.layout.checkout_list_item, linearLayout, false);

		TextView titleField = view.findViewById(R.id.checkout_item_title);
		titleField.setText(selectLang(lineEntity.product.name_en, lineEntity.product.name_ar));

		TextView oldPrice = view.findViewById(R.id.pm_price_full);
		TextView itemPrice = view.findViewById(R.id.checkout_item_price);

		// Discounted lines show the discounted price, and the full price appears in the old-price
		// field.
		String price = lineEntity.has_discount?
				lineEntity.discounted_price:
				lineEntity.price;
		// Complimentary lines show a label instead of a price and skip the discount badge.
		if (!lineEntity.is_complementary) {
			if (lineEntity.has_discount) {
				oldPrice.setText(String.format("%s %s", lineEntity.price, getString(R.string.kwd)));
				View squareBackground = view.findViewById(R.id.discount_square);
				View textBackground = view.findViewById(R.id.discount_panel);
				TextView discountValue = view.findViewById(R.id.discount_text);
				squareBackground.setVisibility(View.VISIBLE);
				textBackground.setVisibility(View.VISIBLE);
				discountValue.setText(lineEntity.discount_percentage);
			}
			itemPrice.setText(String.format("%s %s", price, getString(R.string.kwd)));
		} else {
			itemPrice.setText(R.string.complementary);
		}
		TextView itemQuantity = view.findViewById(R.id.quantity_field);
		itemQuantity.setText(String.valueOf(lineEntity.quantity));

		final ImageView checkItem = view.findViewById(R.id.select_dish);
		// Only unselected rows change the image here; selected rows keep the image set in the
		// layout.
		if(!isSelected) checkItem.setImageResource(R.drawable.ic_white_dot);

		if (lineEntity.basket_items != null && !lineEntity.basket_items.isEmpty()) {
			TextView cartAugmented = view.findViewById(R.id.cart_augmented);
			cartAugmented.setVisibility(View.VISIBLE);
			cartAugmented.setText(getToppingsLine(lineEntity.basket_items));
		}
		TextView instructions = view.findViewById(R.id.instructions);
		if (lineEntity.comment != null && !lineEntity.comment.isEmpty()) {
			instructions.setText(lineEntity.comment);
			instructions.setVisibility(View.VISIBLE);
		}

		View basketLine = view.findViewById(R.id.basket_line);
		// A tap toggles the id in the selection and then recalculates. When that succeeds every
		// row is redrawn, so the dot set here is replaced by the redraw.
		basketLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(basketLinesUser.contains(lineEntity.id)) {
					basketLinesUser.remove(lineEntity.id);
					checkItem.setImageResource(R.drawable.ic_white_dot);
				} else {
					basketLinesUser.add(lineEntity.id);
					checkItem.setImageResource(R.drawable.ic_red_dot);
				}
				calculateDiscount();
			}
		});
		if (rowNumber % 2 == 0) {
			basketLine.setBackgroundResource(android.R.color.black);
		} else {
			basketLine.setBackgroundResource(R.color.toolbar_background);
		}
		linearLayout.addView(view);
	}

	/**
	 * The panel appears only for a parseable value above zero. Null, empty, "0" or unparsable
	 * input leaves it as it was, and a parse failure is only logged.
	 */
	private void setDeliveryCharge(String total) {
		if (total != null && !total.isEmpty()) {
			try {
				double delivery = Double.parseDouble(total);
				if (delivery > 0) {
					deliveryChargePanel.setVisibility(View.VISIBLE);
					deliveryChargePrice.setText(String.format("%s %s", total, activity.getString(R.string.kwd)));
				}
			} catch (Exception e) {
				LogUtils.LOGE(TAG, "DeliveryCharge", e);
			}
		}
	}

	/**
	 * The progress indicator was turned on in prepareCheckout and is turned off when the response
	 * arrives. With a payment_url, WebActivity opens that URL, and the next onResume sees a stored
	 * order id and calls getBasket(true). Without one, the basket is reloaded at once with the
	 * payment check.
	 */
	private void checkout(CheckoutEntity checkoutEntity) {
		getApi().checkout(checkoutEntity).enqueue(new Callback<CheckoutResponse>() {
			@Override
			public void onResponse(Call<CheckoutResponse> call, Response<CheckoutResponse> response) {
                showProgress(false);
                if (response.isSuccessful()) {
					CheckoutResponse checkoutResponse = response.body();
                    if (checkoutResponse != null) {
						// Stored before branching, so both paths can later confirm with this order
						// id.
						orderIDCreditCard = checkoutResponse.order;
						enterCouponField.setText(null);
                        if (checkoutResponse.payment_url != null) {
                            Intent intent = new Intent(activity, WebActivity.class);
                            intent.putExtra(Constants.WEB_URL_EXTRA, checkoutResponse.payment_url);
                            startActivity(intent);
                        } else {
                            Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
							if(!isRoleDePick()) getBasket(true);
							else mainActivity.getBasket(basketID);
                        }
                    }
                } else {
                    handleError(response.errorBody());
                }
			}

			@Override
			public void onFailure(Call<CheckoutResponse> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
			}
		});
	}

	/**
	 * Hands the order id to the activity's setConfirmation.
	 */
	private void backToMenu(long order) {
		mainActivity.setConfirmation(order);
	}

	@Override
    public void onClick(View v) {
        // One listener serves the pay, apply-coupon and select-all buttons.
        switch (v.getId()) {
            case R.id.pay_now_button:
                prepareCheckout();
                break;
            case R.id.apply_coupon_button:
                Ui.hideSoftKeyboard(activity, v);
                checkCoupon();
                break;
			// Select-all does not change the selection itself. It reloads with the flags last set
			// by setSelectButton, so the reload selects either every unpaid line or none.
			case R.id.select_all_button:
				if(!isRoleDePick())
					getBasket(false);
				else
					mainActivity.getBasket(basketID);
				break;
        }
    }

	/**
	 * Example: 5 rows with 5 selected makes isAll true, clears both flags and shows "unselect
	 * all", so the next tap reloads with nothing selected. With 4 of 5 selected, both flags are
	 * set. Zero rows with zero selected also counts as all.
	 */
	private void setSelectButton() {
		boolean isAll = qtyAllOrders == basketLinesUser.size();
		if(isAll) {
			isSelectYour = false;
			isSelectOther = false;
		}
		else {
			isSelectYour = true;
			isSelectOther = true;
		}
		if(selectAllButton != null) {
			selectAllButton.setText(isAll? R.string.unselect_all : R.string.select_all);
			selectAllButton.setTextColor(isAll? getResources().getColor(R.color.simple_text) : getResources().getColor(R.color.red_title));
		}
	}

	/**
	 * Needs at least one selected line and a chosen payment type, and shows an alert for whichever
	 * is missing. The voucher comes from the field text, not voucherCode, so a code typed but
	 * never applied is still sent, and blank text becomes null.
	 */
	private void prepareCheckout() {
    	if(basketLinesUser.size()==0) {
			Ui.showMessageAlert(activity, getString(R.string.warning),
					getString(R.string.order_empty),
					true, android.R.string.ok, null);
			return;
		}
        if (currentPayType != null && !currentPayType.isEmpty()) {
            showProgress(true);
			CheckoutEntity checkoutEntity = new CheckoutEntity(currentPayType, basketLinesUser);
			String voucher = enterCouponField.getText().toString().trim();
			checkoutEntity.voucher_code = voucher.isEmpty()? null: voucher;
			// Only the isRoleDePick branch sends the basket, a requested time (hour and minute
			// joined with a colon, when not right away), and the guest and address ids when they
			// are positive.
			if(isRoleDePick()) {
				checkoutEntity.basket = basketID;
				if(timeData!=null && !timeData.isRightAway)
					checkoutEntity.requested_time = timeData.hour+":"+timeData.min;
				long guestID = SharedPrefs.getGuestID(activity);
				if(guestID>0) checkoutEntity.guest = guestID;
				long addressID = SharedPrefs.getAddressID(activity);
				if(addressID>0) checkoutEntity.address = addressID;
			}
			checkout(checkoutEntity);
        } else {
			Ui.showMessageAlert(activity, getString(R.string.warning),
					getString(R.string.select_payment_type),
					true, android.R.string.ok, null);
        }
    }

    /**
     * Blank input is ignored and the earlier voucherCode is kept.
     */
    private void checkCoupon() {
        if(basketLinesUser.size()==0) {
			Toast.makeText(activity, R.string.order_empty, Toast.LENGTH_SHORT).show();
			return;
		}
        String voucher = enterCouponField.getText().toString().trim();
        if (!voucher.isEmpty()) {
            voucherCode = voucher;
            calculateDiscount();
        }
    }

	/**
	 * Returning early when the fragment is not visible ends the load chain, so no discount request
	 * or redraw follows. The list is rebuilt from the branch held by BranchHandler; currentPayType
	 * is left unchanged.
	 */
	private void getPaymentMethods() {
		if(!isVisible()) return;
		BranchEntity branchEntity = BranchHandler.instance.getBranchEntity();
		if (branchEntity != null && branchEntity.payment_method != null) {
            paymentMethodsPanel.removeAllViews();
			for (PaymentMethod paymentMethod : branchEntity.payment_method) {
				setPaymentMethod(paymentMethod);
			}
		}
		calculateDiscount(); // next
	}

	/**
	 * A tap stores the method code, clears every mark through unselectAllPayments, then marks this
	 * row.
	 */
	private void setPaymentMethod(final PaymentMethod paymentMethod) {
		View view = getLayoutInflater().inflate(R.layout.payment_method_item, paymentMethodsPanel, false);
		final ImageView checkMark = view.findViewById(R.id.payment_m_check);
		TextView title = view.findViewById(R.id.payment_m_title);
		title.setText(selectLang(paymentMethod.name_en, paymentMethod.name_ar));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                currentPayType = paymentMethod.code;
				unselectAllPayments();
				checkMark.setImageResource(R.drawable.ic_red_dot);
			}
		});
		paymentMethodsPanel.addView(view);
	}

	/**
	 * Every child of the panel must contain payment_m_check, since the lookup result is used
	 * without a null check.
	 */
	private void unselectAllPayments() {
        for(int i=0; i < paymentMethodsPanel.getChildCount(); i++) {
            View view = paymentMethodsPanel.getChildAt(i);
			ImageView checkMark = view.findViewById(R.id.payment_m_check);
			checkMark.setImageResource(R.drawable.ic_white_dot);
        }
	}

	/**
	 * Sends the selected ids and voucherCode. On success the totals are shown and
	 * checkDiscountLines redraws the rows; a null body, an error or a failure leaves the rows as
	 * they were.
	 */
	private void calculateDiscount() {
		showProgress(true);
		getApi().calculateDiscount(basketLinesUser, voucherCode).enqueue(new Callback<DiscountEntity>() {
			@Override
			public void onResponse(Call<DiscountEntity> call, Response<DiscountEntity> response) {
                showProgress(false);
				if (response.isSuccessful()) {
					DiscountEntity discount = response.body();
                    if (discount != null) {
						setServerOrderField(discount);
						checkDiscountLines(discount.discounts); // next
                    }
				} else {
                    handleError(response.errorBody());
                }
			}

			@Override
			public void onFailure(Call<DiscountEntity> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
			}
		});
	}

    /**
     * Matches server entries to lines by id. Only entries with has_discount true overwrite price,
     * discounted price and percentage, and other lines keep their previous values. The rows are
     * redrawn even when no discounts came back.
     */
    private void checkDiscountLines(List<DiscountsEntity> discounts) {
	    if(discounts != null && !discounts.isEmpty() && basketLines != null && !basketLines.isEmpty()) {
			for (LineEntity line : basketLines) {
				for (DiscountsEntity discount : discounts) {
					if (line.id == discount.line) {
						if (discount.has_discount) {
							line.price = discount.price;
							line.discounted_price = discount.discounted_price;
							line.discount_percentage = discount.discount_percentage;
						}
					}
				}
			}
		}
		if(isRoleDePick())
			addDePickLine();
		else
			addDineInLine();
	}

	/**
	 * The message view is shown only for a non-empty message. A voucher discount disables the
	 * coupon input, and the total shown includes delivery.
	 */
	private void setServerOrderField(DiscountEntity entity) {
		if (entity.message != null && !entity.message.isEmpty()) {
			discountMessageView.setText(entity.message);
			discountMessageView.setVisibility(View.VISIBLE);
		} else {
			discountMessageView.setVisibility(View.GONE);
		}
		if (entity.voucher_discount != null) {
			if (entity.voucher_discount.has_voucher_discount) {
				enterCouponField.setEnabled(false);
				applyCouponButton.setEnabled(false);
			}
		}
		setDeliveryCharge(entity.delivery_charge);
		totalDiscountField.setText(String.format("%s %s", entity.total_include_delivery, getString(R.string.kwd)));
	}
}
