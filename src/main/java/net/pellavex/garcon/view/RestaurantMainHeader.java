/*
 * Fills a restaurant header from either a branch or a vendor, setting the banner, logo, name,
 * cuisine line, rating and a busy notice. Both fillView overloads take the same steps. A given
 * banner URL goes through setPicasso, which rounds the image and also blurs it when the place is
 * busy. A missing banner falls back to a bundled interior image that is rounded and center-cropped
 * but never blurred. The logo falls back to a bundled placeholder when it is empty.
 */
package net.pellavex.garcon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.VendorEntity;
import net.pellavex.garcon.util.RoundedImageTransformation;
import net.pellavex.garcon.util.Ui;

public class RestaurantMainHeader extends FrameLayout {

    private ImageView restaurantMainImg;
    private ImageView restaurantLogo;
    private TextView restaurantTitle;
    private TextView restaurantType;
    private TextView restaurantRating;
    private TextView busyInfo;
    /**
     * Created once in initView and reused by every blurred banner load.
     */
    private BlurTransformation blurTransformation;

    public RestaurantMainHeader(Context context) {
        super(context, null);
        initView(context);
    }

    public RestaurantMainHeader(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context);
    }

    public RestaurantMainHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.restaurant_layout, this);

        restaurantMainImg = rootView.findViewById(R.id.restaurant_main_img);
        restaurantLogo = rootView.findViewById(R.id.restaurant_logo);
        restaurantTitle = rootView.findViewById(R.id.restaurant_title);
        restaurantType = rootView.findViewById(R.id.restaurant_type);
        restaurantRating = rootView.findViewById(R.id.restaurant_rating);
        busyInfo = rootView.findViewById(R.id.busy_info);

        blurTransformation = new BlurTransformation(context);
    }

    public void fillView(BranchEntity branchEntity, boolean isEnglish) {
        // Both corner radii come from integer resources and are widened to float. The start value
        // is used for the first two corners and the end value for the last two.
        float startCorner = getResources().getInteger(R.integer.corner_zero);
        float endCorner = getResources().getInteger(R.integer.restaurant_corner);

        busyInfo.setVisibility(branchEntity.busy ? VISIBLE : GONE);

        // The end radius is passed before the start radius, which matches setPicasso's parameter
        // order.
        if(branchEntity.banner_image != null && !branchEntity.banner_image.isEmpty()) {
            setPicasso(branchEntity.banner_image, branchEntity.busy, restaurantMainImg,
                    endCorner, startCorner);
        } else {
            Picasso.get().load(R.drawable.cafe_interior).fit()
                    .transform(new RoundedImageTransformation(startCorner, startCorner, endCorner, endCorner))
                    .fit().centerCrop()
                    .into(restaurantMainImg);
        }

        // The logo comes from the branch's vendor, so branchEntity.vendor must be non-null.
        if(branchEntity.vendor.logo != null && !branchEntity.vendor.logo.isEmpty()) {
            Picasso.get().load(branchEntity.vendor.logo).fit().into(restaurantLogo);
        } else {
            Picasso.get().load(R.drawable.empty_product).fit().into(restaurantLogo);
        }

        restaurantTitle.setText(isEnglish ? branchEntity.name_en : branchEntity.name_ar);
        restaurantType.setText(Ui.processCuisines(branchEntity.cuisine, isEnglish));
        // overall_rate is converted with String.valueOf, while the vendor overload sets its rating
        // field directly.
        restaurantRating.setText(String.valueOf(branchEntity.overall_rate));
    }

    /**
     * Takes the same steps as the branch overload, but reads the logo and rating from the vendor
     * itself.
     */
    public void fillView(VendorEntity vendorEntity, boolean isEnglish) {
        float startCorner = getResources().getInteger(R.integer.corner_zero);
        float endCorner = getResources().getInteger(R.integer.restaurant_corner);

        busyInfo.setVisibility(vendorEntity.busy ? VISIBLE : GONE);

        if(vendorEntity.banner_image != null && !vendorEntity.banner_image.isEmpty()) {
            setPicasso(vendorEntity.banner_image, vendorEntity.busy, restaurantMainImg,
                    endCorner, startCorner);
        } else {
            Picasso.get().load(R.drawable.cafe_interior).fit()
                    .transform(new RoundedImageTransformation(startCorner, startCorner, endCorner, endCorner))
                    .fit().centerCrop()
                    .into(restaurantMainImg);
        }

        if(vendorEntity.logo != null && !vendorEntity.logo.isEmpty()) {
            Picasso.get().load(vendorEntity.logo).fit().into(restaurantLogo);
        } else {
            Picasso.get().load(R.drawable.empty_product).fit().into(restaurantLogo);
        }

        restaurantTitle.setText(isEnglish ? vendorEntity.name_en : vendorEntity.name_ar);
        restaurantType.setText(Ui.processCuisines(vendorEntity.cuisine, isEnglish));
        restaurantRating.setText(vendorEntity.rating);
    }

    /**
     * Both branches load with fit and the same rounding. When blur is true, the shared blur
     * transformation is applied after the rounding.
     */
    private void setPicasso(String subject, boolean blur, ImageView imageView, float endCorner, float startCorner) {
        if(blur) {
            Picasso.get().load(subject).fit()
                    .transform(new RoundedImageTransformation(startCorner, startCorner, endCorner, endCorner))
                    .transform(blurTransformation)
                    .into(imageView);
        }else {
            Picasso.get().load(subject).fit()
                    .transform(new RoundedImageTransformation(startCorner, startCorner, endCorner, endCorner))
                    .into(imageView);
        }
    }
}
