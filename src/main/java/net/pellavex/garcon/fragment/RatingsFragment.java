/*
 * Shows the reviews of one order under a header that describes its branch, and asks for a review
 * when the current user has none. newInstance stores the branch and order ID in the arguments,
 * onCreate reads them back, and onCreateView builds the list and starts the review request. The
 * reply fills the list. If no review in it belongs to the stored user ID, AddReviewDialog opens.
 * Finishing that dialog reloads the reviews, so the prompt returns only if the reloaded list still
 * lacks the user's review.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.adapter.ReviewAdapter;
import net.pellavex.garcon.dialog.AddReviewDialog;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.ReviewResponse;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.view.RestaurantMainHeader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment for the reviews of an order
 */
public class RatingsFragment extends BaseFragment {
    private static final String ARG_BRANCH = "arg_branch";
    private static final String ARG_ORDER_ID = "arg_fragment_order_id";
    private ListView reviewListView;
    private BranchEntity branchEntity;
    private long orderID;


    public RatingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param branchEntity branchEntity
     * @param orderID      orderID
     * @return A new instance of fragment RatingsFragment.
     */
    public static RatingsFragment newInstance(BranchEntity branchEntity, long orderID) {
        RatingsFragment fragment = new RatingsFragment();
        Bundle args = new Bundle();
        // The branch is stored as a Serializable so that it can be placed in the argument bundle.
        args.putSerializable(ARG_BRANCH, branchEntity);
        args.putLong(ARG_ORDER_ID, orderID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            branchEntity = (BranchEntity) getArguments().getSerializable(ARG_BRANCH);
            orderID = getArguments().getLong(ARG_ORDER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ratings, container, false);
        // Relies on branchEntity having been set in onCreate; its localized name becomes the
        // title.
        toolbar(selectLang(branchEntity.name_en, branchEntity.name_ar), false, false, false);

        // Retrofit posts the reply to the main thread, which is busy with this method until it
        // returns. So reviewListView is assigned before the callback uses it.
        getOrderReview(orderID);


        RestaurantMainHeader header = new RestaurantMainHeader(activity);
        header.fillView(branchEntity, activity.isEnglish);

        reviewListView = view.findViewById(R.id.review_list);
        // Added with no data and as non-selectable, so it sits above the reviews and does not
        // respond to clicks as a list item.
        reviewListView.addHeaderView(header, null, false);


        return view;
    }

    private void getOrderReview(long orderID) {
        showProgress(true);
        getApi().getOrderReview(orderID).enqueue(new Callback<List<ReviewResponse>>() {
            @Override
            public void onResponse(Call<List<ReviewResponse>> call, Response<List<ReviewResponse>> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    List<ReviewResponse> list = response.body();
                    if (list != null && !list.isEmpty()) {
                        long userID = SharedPrefs.getUserID(activity);
                        ReviewAdapter reviewAdapter = new ReviewAdapter(activity, list);
                        reviewListView.setAdapter(reviewAdapter);
                        // For example, with stored user ID 7 and reviews from users 3 and 7, the
                        // flag becomes true and no dialog opens. With reviews only from user 3,
                        // the dialog opens.
                        boolean previousReview = false;
                        for (ReviewResponse entity : list) {
                            if (userID == entity.user)
                                previousReview = true;
                        }
                        if (!previousReview)
                            addReview();
                    } else {
                        // Removes any earlier adapter before prompting, because an empty reply
                        // means nobody, this user included, has reviewed the order.
                        reviewListView.setAdapter(null);
                        addReview();
                    }
                } else
                    handleError(response.errorBody());
            }

            @Override
            public void onFailure(Call<List<ReviewResponse>> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void addReview() {
        // The dialog is given the API instance. Its onReviewDone callback reloads the same order,
        // which either shows the new review or prompts again.
        AddReviewDialog reviewDialog = AddReviewDialog.newInstance(orderID);
        reviewDialog.setData(getApi(), new AddReviewDialog.OnReviewDialogAction() {
            @Override
            public void onReviewDone() {
                getOrderReview(orderID);
            }
        });
        reviewDialog.show(getChildFragmentManager(), AddReviewDialog.class.getSimpleName());
    }

}
