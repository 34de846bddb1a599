/*
 * Shows the specials passed in its arguments for one branch, one row per product whose branch
 * matches the branch id, and reports a tapped product to an optional listener before closing. Each
 * row shows an image loaded with Picasso, a title and a description chosen by the parent
 * fragment's selectLang, and a price with a KWD suffix. The dialog must be shown as a child of a
 * RestaurantMenuFragment, because onCreateView casts getParentFragment to that type and every row
 * uses it.
 */
package net.pellavex.garcon.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.fragment.RestaurantMenuFragment;
import net.pellavex.garcon.model.ProductEntity;
import net.pellavex.garcon.util.RoundedImageTransformation;

public class TodaysSpecialDialog extends DialogFragment {

    private static final String ARG_BRANCH_ID = "arg_branch_id";
    private static final String ARG_SPECIAL = "arg_special";

    /**
     * Read from the arguments in onCreate; when it is null or empty no rows are added and only the
     * exit button remains.
     */
    private List<ProductEntity> productList;
    private long branchID;
    private LinearLayout menuPanel;
    private RestaurantMenuFragment parentFragment;
    private OnSelectSpecialAction selectSpecialListener;

    public static TodaysSpecialDialog newInstance(List<ProductEntity> specials, long branchId) {
        TodaysSpecialDialog dialog = new TodaysSpecialDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARG_SPECIAL, (Serializable) specials);
        args.putLong(ARG_BRANCH_ID, branchId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            productList = (List<ProductEntity>)getArguments().getSerializable(ARG_SPECIAL);
            branchID = getArguments().getLong(ARG_BRANCH_ID);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // request a window without the title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // making background transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.dialog_todays_specials, container, false);

        parentFragment = (RestaurantMenuFragment)getParentFragment();

        menuPanel = rootView.findViewById(R.id.ts_menu_panel);

        if (productList != null && !productList.isEmpty()) {
            for (ProductEntity product : productList) {
                // Products of any other branch are skipped, so a list with no match shows an empty
                // panel.
                if (product.branch == branchID) {
                    addItem(product);
                }
            }
        }

        rootView.findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    public void setSelectSpecialListener(@NonNull OnSelectSpecialAction listener) {
        this.selectSpecialListener = listener;
    }

    private void addItem(@NonNull final ProductEntity info) {

        View dineItem = getLayoutInflater().inflate(R.layout.ts_list_item, menuPanel, false);

        ImageView dishImage = dineItem.findViewById(R.id.dish_image);

        // With no image URL nothing is loaded, and the ImageView keeps its layout's default
        // content.
        if (info.image != null && !info.image.isEmpty()) {

            // The four corner values are read from integer resources and passed to
            // RoundedImageTransformation in left, top, right, bottom order.
            float left = getResources().getInteger(R.integer.corner_zero);
            float top = getResources().getInteger(R.integer.corner_zero);
            float right = getResources().getInteger(R.integer.corner);
            float bottom = getResources().getInteger(R.integer.corner);

            // fit() waits until the ImageView has been measured and scales the image to its size;
            // centerCrop then fills the view and crops the overflow.
            Picasso.get()
                    .load(info.image)
                    .fit()
                    .centerCrop()
                    .transform(new RoundedImageTransformation(left, top, right, bottom))
                    .into(dishImage);
        }

        TextView dishTitle = dineItem.findViewById(R.id.dish_title);
        dishTitle.setText(parentFragment.selectLang(info.name_en, info.name_ar));
        
        TextView dishPrice = dineItem.findViewById(R.id.dish_price);
        // %s uses the string form of price, so a price whose string form is 2.500 is shown as
        // "2.500 KWD".
        String priceText = String.format("%s KWD", info.price);
        dishPrice.setText(priceText);
        
        TextView dishDescription = dineItem.findViewById(R.id.dish_info);
        dishDescription.setText(parentFragment.selectLang(info.description_en, info.description_ar));

        dineItem.findViewById(R.id.dish_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is optional, and the dialog closes on a tap either way.
                if (selectSpecialListener != null) {
                    selectSpecialListener.onSelectSpecial(info);
                }

                dismiss();
            }
        });

        // Rows are added in list order, so the specials appear in the order the caller supplied.
        menuPanel.addView(dineItem);
    }

    public interface OnSelectSpecialAction {
        void onSelectSpecial(ProductEntity product);
    }
}
