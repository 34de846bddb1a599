/*
 * Builds a restaurant branch's menu screen from server data: an optional today's-special part, one
 * collapsible part per product section and, in standalone (table) mode, a cutlery part plus a
 * call-waiter button. Loading is a chain of asynchronous calls where each response starts the
 * next: standalone mode fetches the branch, then today's specials, then products, then cutlery,
 * while the other mode starts at specials. Each part appends its view to menuPanel when its
 * response is handled, so the screen order follows the chain. partIndex counts section and special
 * parts so that only index 0 starts expanded. Standalone mode also reads the table session and
 * number from SharedPrefs for later product and cutlery requests, and drives the cart and pay
 * controls on MainActivity.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.dialog.TodaysSpecialDialog;
import net.pellavex.garcon.dialog.ViewImageDialog;
import net.pellavex.garcon.model.BasketEntity;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.CutleryEntity;
import net.pellavex.garcon.model.CutleryRequest;
import net.pellavex.garcon.model.ProductEntity;
import net.pellavex.garcon.model.SectionEntity;
import net.pellavex.garcon.util.BranchHandler;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RestaurantMenuFragment extends BaseFragment {

	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_REST_ID = "arg_rest_id";
	private static final String ARG_STANDALONE = "arg_standalone";

	private long branchID;
	/**
	 * Session id from SharedPrefs; it stays 0 outside standalone mode and is sent with every
	 * cutlery request.
	 */
	private long tableSession = 0;
	private boolean isStandalone;
	private MainActivity mainActivity;
	private LinearLayout menuPanel;
	/**
	 * -1 means no part has been added yet. addPart increments it before use, so the first part
	 * gets 0.
	 */
	private int partIndex = -1;
	/**
	 * When onCreateView calls checkStandalone, getBranch has not answered yet, so the toolbar
	 * first gets this empty string. The branch name arrives later through toolbarTitle.
	 */
	private String title = "";
	/**
	 * 0 means no table; getProducts then sends null instead of a table number.
	 */
	private int tableN = 0;

	public RestaurantMenuFragment() {
		// Required empty public constructor
	}

	/**
	 * Arguments go in a Bundle rather than fields so they survive fragment recreation; onCreate
	 * copies them back.
	 */
	public static RestaurantMenuFragment newInstance(long branchID, boolean isStandalone) {
		RestaurantMenuFragment fragment = new RestaurantMenuFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_REST_ID, branchID);
		args.putBoolean(ARG_STANDALONE, isStandalone);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, branchID stays 0 and isStandalone stays false.
		if (getArguments() != null) {
			branchID = getArguments().getLong(ARG_REST_ID);
			isStandalone = getArguments().getBoolean(ARG_STANDALONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// mainActivity is assigned in onCreateView, which the fragment lifecycle runs before
		// onStart, so it is set here.
		if(isStandalone) mainActivity.setCart();
	}

	@Override
	public void onStop() {
		// The cart is shown only between onStart and onStop, and only in standalone mode.
		if(isStandalone) mainActivity.hideCart();
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_restaurant_menu, container, false);

		// Assumes the host activity is MainActivity; the cart, pay, details and order-placed calls
		// all go through this reference.
		mainActivity = ((MainActivity)getActivity());

		// Must follow the mainActivity assignment, because getAllInSession's callback calls setPay
		// and hidePay on it.
		checkStandalone();

		menuPanel = view.findViewById(R.id.menu_panel);

		// Standalone mode starts the chain at getBranch. The other branch below skips straight to
		// specials with the id from the arguments.
		if (isStandalone) {
			getBranch(branchID);
			View tablePanel = view.findViewById(R.id.table_panel);
			TextView tableNum = view.findViewById(R.id.table_number);
			tablePanel.setVisibility(View.VISIBLE);
			// tableSession and tableN are set here, ahead of any response, so getProducts and the
			// cutlery send button read the stored table values.
			tableSession = SharedPrefs.getTableSession(activity);
			tableN = SharedPrefs.getTable(activity);
			tableNum.setText(String.valueOf(tableN));
			View btn = view.findViewById(R.id.call_garcon);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callGarcon();
				}
			});
		}
		else {
			showProgress(true);
			getTodaySpecial(branchID);
		}

		// For the dine-in role the stored branch id is left unchanged.
		if(SharedPrefs.getRole(activity) != Constants.ROLE_DINE_IN) SharedPrefs.setBranchID(activity, branchID);

		return view;
	}

	/**
	 * Stores the branch in BranchHandler and shows its localized name in the toolbar. The chain
	 * then continues with the id from the response, not the argument. The spinner stays up only on
	 * that path; every other outcome hides it.
	 */
	private void getBranch(long branchID) {
		showProgress(true);
		getApi().getBranch(branchID, getDeliveryType()).enqueue(new Callback<BranchEntity>() {
			@Override
			public void onResponse(Call<BranchEntity> call, Response<BranchEntity> response) {
				if(response.isSuccessful()) {
					BranchEntity entity = response.body();
					if(entity != null) {
						BranchHandler.instance.setBranchEntity(entity);
						title = selectLang(entity.name_en, entity.name_ar);
						activity.toolbarTitle(title);

						getTodaySpecial(entity.id);
					} else {
						showProgress(false);
					}
				}
				else {
					showProgress(false);
					handleError(response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<BranchEntity> call, Throwable t) {
				showProgress(false);
				handleError(t.getMessage());
			}
		});
	}

	/**
	 * Final menu step: lays out sections from the product list and, in standalone mode, starts the
	 * cutlery request.
	 */
	private void getProducts(final long branchID) {
		getApi().getProducts(branchID, tableN != 0 ? tableN : null, getDeliveryType()).enqueue(new Callback<List<ProductEntity>>() {
			@Override
			public void onResponse(Call<List<ProductEntity>> call, Response<List<ProductEntity>> response) {
				showProgress(false);
				// If the user has left, nothing is added and no cutlery request is made.
				if (!isVisible()) return;

				if (response.isSuccessful()) {
					// getCutlery is issued before the sections are added below. Its response is
					// handled in a later callback, so the cutlery part lands under the sections.
					if(isStandalone) getCutlery(branchID);

					List<ProductEntity> productEntities = response.body();
					if (productEntities != null && !productEntities.isEmpty()) {
						List<SectionEntity> oldSections = getOldSections(productEntities);
						if(!oldSections.isEmpty()) {
							for(SectionEntity section : oldSections) {
								addPart(section, null, branchID);
							}
							// Reset so a later run of addPart numbers its parts from 0 again.
							partIndex = -1;
						}
					}
				} else {
					handleError(response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<List<ProductEntity>> call, Throwable t) {
				showProgress(false);
				handleError(t.getMessage());
			}
		});
	}

	// Groups the products under the sections they belong to, sorted by section order
	private List<SectionEntity> getOldSections(List<ProductEntity> productEntities) {
		// Keyed by section id, so copies of the same section carried by several products merge,
		// and the last copy seen is kept. For example, product A in sections 1 and 2 and product B
		// in section 2 give section 1 [A] and section 2 [A, B]. Each kept section's products list
		// must be non-null for the add below.
		Map<Object, SectionEntity> idSections = new HashMap<>();
		for(ProductEntity product : productEntities) {
			if(product.sections != null && !product.sections.isEmpty()) {
				for(SectionEntity section : product.sections) {
					idSections.put(section.id, section);
				}
			}
		}
		// The second pass runs only if some product carried at least one section.
		if(!idSections.isEmpty()) {
			for(ProductEntity product : productEntities) {
				if(product.sections == null) continue;
				for(SectionEntity section : product.sections) {
					idSections.get(section.id).products.add(product);
				}
			}
		}
		List<SectionEntity> sections = new ArrayList<>(idSections.values());
		// Order comes from SectionEntity's own Comparable implementation.
		Collections.sort(sections);

		return sections;
	}

	/**
	 * When specials is null the part shows partSection. Otherwise it shows the specials and
	 * partSection is not read. Either way the part counts toward partIndex.
	 */
	private void addPart(SectionEntity partSection, List<ProductEntity> specials, final long branchID) {
		// Incremented first, so the first part is 0. If a specials part came first, sections start
		// at 1 and none of them opens here.
		++partIndex;
		View view = getLayoutInflater().inflate(R.layout.part_list_item, menuPanel, false);
		final LinearLayout partPanel = view.findViewById(R.id.product_part);
		final TextView partName = view.findViewById(R.id.product_part_title);
		final ImageView partBook = view.findViewById(R.id.book_image);
		final View bookPanel = view.findViewById(R.id.book_panel);

		if (specials == null) {
			partName.setText(selectLang(partSection.name_en, partSection.name_ar));
			// Only index 0 is expanded; other section parts keep the layout's initial state.
			if (partIndex == 0) {
				partPanel.setVisibility(View.VISIBLE);
				partBook.setImageResource(R.drawable.ic_open_book);
				bookPanel.setBackgroundResource(R.color.red_title);
				partName.setTextColor(getResources().getColor(android.R.color.white));
			}
		} else {
			partName.setText(R.string.today_s_special);
			partPanel.setVisibility(View.VISIBLE);
			partBook.setImageResource(R.drawable.ic_open_book);
			bookPanel.setBackgroundResource(R.color.red_title);
			partName.setTextColor(getResources().getColor(android.R.color.white));
		}

		bookPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isShown also depends on ancestor visibility. Each tap flips the panel along with
				// the book icon, the background and the title colour.
				boolean visible = partPanel.isShown();
				partPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
				partBook.setImageResource(visible ? R.drawable.ic_closed_book : R.drawable.ic_open_book);
				bookPanel.setBackgroundResource(visible ? android.R.color.white : R.color.red_title);
				partName.setTextColor(getResources().getColor(visible ? R.color.simple_text_on_white : android.R.color.white));
			}
		});

		// An empty or null section product list leaves the part with a header only. A specials
		// list is passed whole and filtered by iterateProduct.
		if (specials == null) {
			if (partSection.products != null && !partSection.products.isEmpty())
				iterateProduct(partPanel, partSection.products, branchID);
		}
		else {
			iterateProduct(partPanel, specials, branchID);
		}

		// Once an order is placed, every part added is collapsed, whatever was set above.
		if(mainActivity.isOrderPlaced()) {
			partPanel.setVisibility(View.GONE);
			partBook.setImageResource(R.drawable.ic_closed_book);
			bookPanel.setBackgroundResource(android.R.color.white);
			partName.setTextColor(getResources().getColor(R.color.simple_text_on_white));
		}

		menuPanel.addView(view);
	}

	private void iterateProduct(LinearLayout partPanel, List<ProductEntity> productEntities, final long branchID) {
		for (ProductEntity product : productEntities) {
			// Products whose branch differs from the given id are skipped.
			if(product.branch == branchID) {
				addProduct(partPanel, product);
			}
		}
	}

	private void addProduct(LinearLayout partPanel, final ProductEntity product) {
		View view = getLayoutInflater().inflate(R.layout.product_list_item, partPanel, false);
		ImageView productImage = view.findViewById(R.id.product_image);
		if (product.image != null && !product.image.isEmpty())
			Picasso.get().load(product.image).error(R.drawable.empty_product).fit().centerCrop().into(productImage);
		TextView title = view.findViewById(R.id.product_title);
		title.setText(selectLang(product.name_en, product.name_ar));
		// The discounted price is used when has_discount is set. For example, price 5.000 and
		// discounted 4.000 show 4.000 as the main price and 5.000 in the full-price field, each
		// followed by the kwd string.
		String price = product.has_discount ? product.discounted_price : product.price;
		if (product.has_discount) {
			View discountPanel = view.findViewById(R.id.discount_panel);
			TextView discountText = view.findViewById(R.id.discount_text);
			discountPanel.setVisibility(View.VISIBLE);
			discountText.setText(product.discount_percentage);
		}
		TextView priceTxt = view.findViewById(R.id.product_price);
		// price_on_selection overrides both prices and hides the full price.
		if (product.price_on_selection) {
			priceTxt.setText(R.string.price_on_selection);
		} else {
			if (product.has_discount) {
				TextView priceFull = view.findViewById(R.id.product_price_full);
				priceFull.setText(String.format("%s %s", product.price, getString(R.string.kwd)));
				priceFull.setVisibility(View.VISIBLE);
			}
			priceTxt.setText(String.format("%s %s", price, getString(R.string.kwd)));
		}
		// A tap opens the image dialog only when the product has a non-empty image URL.
		view.findViewById(R.id.item_image_panel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (product.image != null && !product.image.isEmpty())
					showImageDialog(product.image);
			}
		});
		view.findViewById(R.id.item_info_panel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startMenuItemDetails(product);
			}
		});
		partPanel.addView(view);
	}

	/**
	 * Loads the branch's specials, adds them as a part, and always continues with getProducts when
	 * the request succeeds.
	 */
	private void getTodaySpecial(final long branchID) {
		getApi().getTodaySpecial(branchID, getDeliveryType()).enqueue(new Callback<List<ProductEntity>>() {
			@Override
			public void onResponse(Call<List<ProductEntity>> call, Response<List<ProductEntity>> response) {
				// The progress stays up on success because getProducts carries on the loading. It
				// is hidden here on error, or when the user has left and the chain stops.
				if (!isVisible()) {
					showProgress(false);
					return;
				}
				if (response.isSuccessful()) {
					List<ProductEntity> entities = response.body();
					if (entities != null && !entities.isEmpty()) {
						// The specials part is added only if at least one special belongs to this
						// branch. Otherwise the products still load.
						boolean contains = false;
						for (ProductEntity p : entities) {
							if (p.branch == branchID) {
								contains = true;
								break;
							}
						}
						if (contains) {
							addPart(null, entities, branchID);
							// showTSDialog clears this flag, so the dialog appears once until the
							// flag is set again.
							if (SharedPrefs.isTodaysSpecials(activity)) {
								showTSDialog(entities, branchID);
							}
						}
					}
					// Runs even when the specials list is empty, keeping the spinner up until the
					// products answer.
					getProducts(branchID);
				} else {
					showProgress(false);
					handleError(response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<List<ProductEntity>> call, Throwable t) {
				showProgress(false);
				handleError(t.getMessage());
			}
		});
	}

	private void showTSDialog(List<ProductEntity> entities, long branchID) {
		// The flag is cleared before the dialog shows, so specials on later visits do not reopen
		// it.
		SharedPrefs.setTodaysSpecials(activity, false);

		TodaysSpecialDialog dialog = TodaysSpecialDialog.newInstance(entities, branchID);
		dialog.setSelectSpecialListener(new TodaysSpecialDialog.OnSelectSpecialAction() {
			@Override
			public void onSelectSpecial(ProductEntity entity) {
				startMenuItemDetails(entity);
			}
		});
		dialog.show(getChildFragmentManager(), TodaysSpecialDialog.class.getSimpleName());
	}

	private void showImageDialog(String url) {
		ViewImageDialog dialog = ViewImageDialog.newInstance(url);
		dialog.show(getChildFragmentManager(), ViewImageDialog.class.getSimpleName());
	}

	/**
	 * isStandalone is passed along so the details screen matches this fragment's mode.
	 */
	private void startMenuItemDetails(ProductEntity product) {
		mainActivity.showMenuItemDetails(product, isStandalone);
	}

	/**
	 * Runs only in standalone mode, from getProducts, and appends the cutlery part after the
	 * sections.
	 */
	private void getCutlery(long branch) {
		showProgress(true);
		getApi().getCutlery(branch).enqueue(new Callback<List<CutleryEntity>>() {
			@Override
			public void onResponse(Call<List<CutleryEntity>> call, Response<List<CutleryEntity>> response) {
				// If the fragment is no longer visible, the result is dropped; the spinner is
				// hidden first so it never stays up.
				showProgress(false);
				if (!isVisible()) return;
				if (response.isSuccessful()) {
					List<CutleryEntity> entities = response.body();
					if (entities != null && !entities.isEmpty()) {
						addCutleryPart(entities);
					}
				} else {
					handleError(response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<List<CutleryEntity>> call, Throwable t) {
				showProgress(false);
				handleError(t.getMessage());
			}
		});
	}

	/**
	 * Unlike addPart, it does not touch partIndex. It starts expanded unless an order has been
	 * placed.
	 */
	private void addCutleryPart(List<CutleryEntity> cutleryList) {
		View v = getLayoutInflater().inflate(R.layout.part_list_item, menuPanel, false);
		final LinearLayout partPanel = v.findViewById(R.id.product_part);
		final TextView title = v.findViewById(R.id.product_part_title);
		final ImageView partBook = v.findViewById(R.id.book_image);
		final View bookPanel = v.findViewById(R.id.book_panel);

		title.setText(R.string.cutlery);

		if(!mainActivity.isOrderPlaced()) {
			partPanel.setVisibility(View.VISIBLE);
			partBook.setImageResource(R.drawable.ic_open_book);
			bookPanel.setBackgroundResource(R.color.red_title);
			title.setTextColor(getResources().getColor(android.R.color.white));
		}

		bookPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean visible = partPanel.isShown();
				partPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
				partBook.setImageResource(visible ? R.drawable.ic_closed_book : R.drawable.ic_open_book);
				bookPanel.setBackgroundResource(visible ? android.R.color.white : R.color.red_title);
				title.setTextColor(getResources().getColor(visible ? R.color.simple_text_on_white : android.R.color.white));
			}
		});

		// Entries are matched against the fragment's branchID field, the argument value rather
		// than the id returned by getBranch.
		for (CutleryEntity cutleryEntity : cutleryList) {
			if(cutleryEntity.branch == branchID)
				addCutlery(partPanel, cutleryEntity.cutlery);
		}
		menuPanel.addView(v);
	}

	/**
	 * The quantity lives only in the text field: plus and minus parse and rewrite it, and minus
	 * stops at 0. Send builds a request from tableSession, the item's pk and the quantity, and
	 * only when the quantity is above 0.
	 */
	private void addCutlery(LinearLayout partPanel, final CutleryEntity cutleryEntity) {
		View view = getLayoutInflater().inflate(R.layout.cutlery_list_item, partPanel, false);
		TextView titleTxt = view.findViewById(R.id.cutlery_title);
		titleTxt.setText(selectLang(cutleryEntity.name_en, cutleryEntity.name_ar));

		final TextView quantityField = view.findViewById(R.id.pm_quantity);
		quantityField.setText(String.valueOf(0));
		view.findViewById(R.id.pm_plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int quantity = Integer.parseInt(quantityField.getText().toString());
				quantityField.setText(String.valueOf(quantity + 1));
			}
		});
		view.findViewById(R.id.pm_minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int quantity = Integer.parseInt(quantityField.getText().toString());
				if (quantity > 0)
					quantityField.setText(String.valueOf(quantity - 1));
			}
		});
		view.findViewById(R.id.send_cutlery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int quantity = Integer.parseInt(quantityField.getText().toString());
				if (quantity > 0) {
					CutleryRequest cutleryRequest = new CutleryRequest(tableSession, cutleryEntity.pk, quantity);
					setCutlery(cutleryRequest, quantityField);
				}
			}
		});
		partPanel.addView(view);
	}

	private void setCutlery(CutleryRequest cutleryRequest, final TextView quantityField) {
		showProgress(true);
		getApi().setCutlery(cutleryRequest).enqueue(new Callback<CutleryRequest>() {
			@Override
			public void onResponse(Call<CutleryRequest> call, Response<CutleryRequest> response) {
				showProgress(false);
				if (response.isSuccessful()) {
					CutleryRequest cr = response.body();
					if (cr != null) {
						// The field resets to 0 and the toast shows only when the server returns a
						// body; a successful reply with no body leaves the quantity as it was.
						quantityField.setText(String.valueOf(0));
						Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
					}
				} else {
					handleError(response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<CutleryRequest> call, Throwable t) {
				showProgress(false);
				handleError(t.getMessage());
			}
		});
	}

	/**
	 * Public, and does nothing outside standalone mode. There it sets the toolbar and refreshes
	 * the pay control from the table's baskets.
	 */
	public void checkStandalone() {
		if(isStandalone) {
			toolbar(title, true,false, true);
			getAllInSession();
		}
	}

	private void callGarcon() {
		showProgress(true);
		// The confirmation toast appears only on a successful response; errors go to handleError.
		getApi().callGarcon().enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				// The confirmation toast appears only once the server accepts the call.
				showProgress(false);
				if (response.isSuccessful()) callGarconToast();
				else handleError(response.errorBody());
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				showProgress(false);
				handleError(t.getMessage());
			}
		});
	}

	private void callGarconToast() {
		View layout = getLayoutInflater().inflate(R.layout.call_toast, mainActivity.findViewById(R.id.toast_container));
		TextView text = layout.findViewById(R.id.toast_text);
		text.setText(R.string.call_waiter);

		Toast toast = new Toast(getActivity());
		// A long, vertically centred toast using the custom call_toast layout.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Shows pay if any basket is open and placed. A null or empty list hides it; on an
	 * unsuccessful response Retrofit's body is null, which also hides it. If baskets exist but
	 * none match, neither call is made, and a failed request is ignored.
	 */
	private void getAllInSession() {
		getApi().getTableBaskets().enqueue(new Callback<List<BasketEntity>>() {
			@Override
			public void onResponse(Call<List<BasketEntity>> call, Response<List<BasketEntity>> response) {
				List<BasketEntity> baskets = response.body();
				if (baskets != null && !baskets.isEmpty()) {
					for (BasketEntity basket : baskets) {
						if (basket.status.equals(Constants.STATUS_OPEN) && basket.is_placed) {
							mainActivity.setPay();
							break;
						}
					}
				}
				else mainActivity.hidePay();
			}

			@Override
			public void onFailure(Call<List<BasketEntity>> call, Throwable t) {

			}
		});
	}
}
