/*
 * Collects a one-to-five star rating and optional text for an order and posts it through
 * Api.branchReview. The order id comes from the fragment arguments, while the Api and the
 * completion listener are handed in through setData, which must run before the user can submit.
 * Star taps set a counter of 0 or 1 on each of five RateModel entries, and submit sums those
 * counters into the rating. The dialog closes on a successful post or on cancel. In those cases,
 * or when a reply arrives after the dialog is hidden, a guest dine-in session has its stored data
 * reset.
 */
package net.pellavex.garcon.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.ReviewEntity;
import net.pellavex.garcon.network.Api;
import net.pellavex.garcon.util.SharedPrefs;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddReviewDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle key for the order id; the id survives recreation because it lives in the arguments,
     * not only in a field.
     */
    private static final String ARG_ORDER_ID = "arg_order_id";
    /**
     * Holds one entry per star in left-to-right order; fillPanel addresses them by index 0 to 4.
     */
    private final List<RateModel> starArray = new ArrayList<>();

    private View progressBar;
    private long orderID;
    private Api api;
    private OnReviewDialogAction reviewListener;

    public static AddReviewDialog newInstance(long orderId) {
        AddReviewDialog dialog = new AddReviewDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER_ID, orderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            orderID = getArguments().getLong(ARG_ORDER_ID);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // request a window without the title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // making background transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps do not close the dialog; only the cancel button or a
        // successful post do.
        setCancelable(false);

        View rootView = inflater.inflate(R.layout.dialog_add_review, container, false);

        ImageView star1 = rootView.findViewById(R.id.rate_star_1);
        ImageView star2 = rootView.findViewById(R.id.rate_star_2);
        ImageView star3 = rootView.findViewById(R.id.rate_star_3);
        ImageView star4 = rootView.findViewById(R.id.rate_star_4);
        ImageView star5 = rootView.findViewById(R.id.rate_star_5);

        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        // The last argument is the star's starting counter, so every star begins unlit and an
        // untouched dialog submits a rating of 0.
        starArray.add(new RateModel(star1, R.drawable.rate_1, R.drawable.rate_1r, 0));
        starArray.add(new RateModel(star2, R.drawable.rate_2, R.drawable.rate_2r, 0));
        starArray.add(new RateModel(star3, R.drawable.rate_3, R.drawable.rate_3r, 0));
        starArray.add(new RateModel(star4, R.drawable.rate_4, R.drawable.rate_4r, 0));
        starArray.add(new RateModel(star5, R.drawable.rate_5, R.drawable.rate_5r, 0));

        progressBar = rootView.findViewById(R.id.progress_bar);

        final EditText reviewText = rootView.findViewById(R.id.review_text);

        rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGuestToken();
                dismiss();
            }
        });

        rootView.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = reviewText.getText().toString();

                // Each lit star holds 1 and each unlit one holds 0, so the sum is the number of
                // lit stars; tapping the third star gives 1+1+1+0+0 = 3.
                int rate = 0;
                for (RateModel starModel : starArray) {
                    rate += starModel.counter;
                }

                // An empty text box is sent as null rather than as an empty string.
                branchReview(new ReviewEntity(orderID, rate, text.isEmpty() ? null : text));
            }
        });

        return rootView;
    }

    /**
     * branchReview uses api without a null check, so this must be called before the submit button
     * is pressed.
     */
    public void setData(Api api, OnReviewDialogAction listener) {
        this.api = api;
        this.reviewListener = listener;
    }

    private void branchReview(ReviewEntity review) {
        progressBar.setVisibility(View.VISIBLE);
        api.branchReview(review).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                // When the dialog is no longer shown, its views are left alone, but the guest
                // reset still runs.
                if (!isVisible()) {
                    resetGuestToken();
                    return;
                }

                progressBar.setVisibility(View.GONE);

                if (response.isSuccessful()) {

                    if (reviewListener != null) {
                        // The listener is optional and is told of success before the dialog
                        // dismisses itself.
                        reviewListener.onReviewDone();
                    }

                    resetGuestToken();

                    dismiss();

                } else {

                    try {
                        ResponseBody responseBody = response.errorBody();
                        if (responseBody != null) {
                            // The error body is expected to be a JSON object whose "rate" key
                            // holds an array of messages, and only the first message is shown. A
                            // missing key, an empty array or a body that is not JSON throws, and
                            // the catch shows the exception message instead.
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            JSONArray error = jsonObject.getJSONArray("rate");
                            Toast.makeText(getActivity(), error.getString(0), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception ex) {
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                if (!isVisible()) {
                    resetGuestToken();
                    return;
                }

                // A network failure leaves the dialog open with the stars and text intact, so
                // submit can be pressed again.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View view) {

        // Each case first unlights the stars after the tapped one, then lights the tapped star and
        // those before it. For the second star, fillPanel(2, 0, 0) unlights indices 2 to 4, and
        // fillPanel(0, 3, 1) lights indices 0 and 1 because the loop stops at 5 - 3 = 2. The fifth
        // star needs a single call, since fillPanel(0, 0, 1) lights all five.
        switch (view.getId()) {
            case R.id.rate_star_1:
                fillPanel(1, 0, 0);
                fillPanel(0, 4, 1);
                break;
            case R.id.rate_star_2:
                fillPanel(2, 0, 0);
                fillPanel(0, 3, 1);
                break;
            case R.id.rate_star_3:
                fillPanel(3, 0, 0);
                fillPanel(0, 2, 1);
                break;
            case R.id.rate_star_4:
                fillPanel(4, 0, 0);
                fillPanel(0, 1, 1);
                break;
            case R.id.rate_star_5:
                fillPanel(0, 0, 1);
                break;
        }
    }

    /**
     * Shows the on image for any positive counter and the off image otherwise.
     */
    private void setStar(ImageView view, int off, int on, int counter) {
        int image = off;
        if (counter > 0) image = on;

        view.setImageResource(image);
    }

    /**
     * Sets the counter on entries from index from up to, but not including, size() - size, then
     * redraws each one; size counts the entries skipped at the end.
     */
    private void fillPanel(int from, int size, int counter) {

        for (int i = from; i < starArray.size() - size; i++) {

            RateModel starModel = starArray.get(i);
            starModel.counter = counter;

            setStar(starModel.imageView, starModel.resOff, starModel.resOn, starModel.counter);
        }
    }

    /**
     * Pairs a star view with its unlit and lit drawables and with a counter of 0 or 1 that the
     * submit handler sums.
     */
    class RateModel {
        ImageView imageView;
        int resOff;
        int resOn;
        int counter;

        RateModel(ImageView imageView, int resOff, int resOn, int counter) {
            this.imageView = imageView;
            this.resOff = resOff;
            this.resOn = resOn;
            this.counter = counter;
        }
    }

    /**
     * Runs the reset only for a guest dine-in session; other users keep their stored data.
     */
    private void resetGuestToken() {
        if (SharedPrefs.isGuestDineIn(getActivity())) {
            SharedPrefs.reset(getActivity(), false);
        }
    }

    public interface OnReviewDialogAction {
        void onReviewDone();
    }
}
