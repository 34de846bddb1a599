/*
 * Loads promotional offers and renders each one as a card with an optional rounded image, a title
 * and an expandable description. Tapping an offer's title or description picks a destination from
 * the table session stored in shared preferences. With a positive session, the branch menu is
 * pushed at once. Otherwise the branch is fetched first and its details screen is pushed. Each
 * network call toggles the progress indicator and routes HTTP errors and failures to handleError.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.OfferEntity;
import net.pellavex.garcon.util.RoundedImageTransformation;
import net.pellavex.garcon.util.SharedPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OffersFragment extends BaseFragment {

    /**
     * Vertical container to which each addOffer call appends one card.
     */
    private LinearLayout offersPanel;

    public OffersFragment() {
        // Required empty public constructor
    }

    public static OffersFragment newInstance() {
        return new OffersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offers, container, false);
        toolbar(R.string.offers, true, false, false);

        offersPanel = view.findViewById(R.id.offers_panel);

        // Offers are fetched on every view creation; no offer list is cached on the instance.
        getOffers();

        return view;
    }

    private void getOffers() {
        showProgress(true);
        getApi().getOffers().enqueue(new Callback<List<OfferEntity>>() {
            @Override
            public void onResponse(@NonNull Call<List<OfferEntity>> call,
                                   @NonNull Response<List<OfferEntity>> response) {
                // A response that arrives once the fragment is no longer visible is dropped before
                // any view is touched; the spinner is hidden first so it never stays up.
                showProgress(false);
                if (!isVisible()) return;
                if (!response.isSuccessful()) {
                    handleError(response.errorBody());
                    return;
                }

                List<OfferEntity> resultList = response.body();
                // A null or empty result leaves the panel blank; no empty-state view is shown
                // here.
                if (resultList == null || resultList.isEmpty()) return;

                for (OfferEntity entity : resultList) {
                    addOffer(entity);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<OfferEntity>> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void addOffer(OfferEntity entity) {
        View convertView = getLayoutInflater().inflate(R.layout.offer_item, offersPanel, false);
        ImageView offerImage = convertView.findViewById(R.id.offer_image);
        TextView offerTitle = convertView.findViewById(R.id.offer_title);
        // Both the expandable text view and its inner expandable_text child are found through the
        // offer_text container; the child is used as a click target below.
        ExpandableTextView expandTextView = convertView.findViewById(R.id.offer_text).findViewById(R.id.expand_text_view);
        View expandableText = convertView.findViewById(R.id.offer_text).findViewById(R.id.expandable_text);

        // The image is loaded only for a non-null, non-empty URL; otherwise the ImageView keeps
        // what its layout defines.
        if (entity.image != null && !entity.image.isEmpty()) {
            // One integer corner resource is used as the radius for all four corners of the
            // transformation.
            float rounded = getResources().getInteger(R.integer.corner);
            Picasso.get()
                    .load(entity.image)
                    .transform(new RoundedImageTransformation(
                            rounded, rounded, rounded, rounded))
                    .into(offerImage);
        }
        offerTitle.setText(entity.title);
        expandTextView.setText(entity.description);
        // Title and description each get their own listener instance, both bound to the same
        // entity, so a tap on either behaves the same.
        offerTitle.setOnClickListener(new OnOfferClickListener(entity));
        expandableText.setOnClickListener(new OnOfferClickListener(entity));

        offersPanel.addView(convertView);
    }

    /**
     * Click handler that captures one offer, so a tap knows which branch to open.
     */
    private class OnOfferClickListener implements View.OnClickListener {

        private OfferEntity offerEntity;

        OnOfferClickListener(OfferEntity entity) {
            offerEntity = entity;
        }

        @Override
        public void onClick(View v) {
            // A stored table session above zero skips the branch fetch and pushes the menu for the
            // offer's branch directly, with true as the second argument; zero or below falls
            // through to getBranch.
            if (SharedPrefs.getTableSession(activity) > 0) {
                getFragmentStack().push(RestaurantMenuFragment.newInstance(offerEntity.branch, true));
                return;
            }

            getBranch(offerEntity.branch);
        }
    }

    /**
     * Fetches the branch with the current delivery type and pushes its details screen. An
     * unsuccessful response goes to handleError, and a null body does nothing.
     */
    private void getBranch(long branchId) {
        showProgress(true);
        getApi().getBranch(branchId, getDeliveryType()).enqueue(new Callback<BranchEntity>() {
            @Override
            public void onResponse(@NonNull Call<BranchEntity> call,
                                   @NonNull Response<BranchEntity> response) {
                showProgress(false);
                if (!response.isSuccessful()) {
                    handleError(response.errorBody());
                    return;
                }

                BranchEntity branchEntity = response.body();
                if (branchEntity == null) {
                    return;
                }

                getFragmentStack().push(RestaurantDetailsFragment.newInstance(branchEntity));
            }

            @Override
            public void onFailure(@NonNull Call<BranchEntity> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }
}
