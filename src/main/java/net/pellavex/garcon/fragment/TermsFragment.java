/*
 * Shows the terms and conditions text and an image, both fetched from the server in one request.
 * newInstance stores whether the screen was opened from login, and onCreateView uses that to pick
 * the toolbar variant. The view fields are bound before getTerms starts, and the callback fills
 * them from the first list entry.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.TermsEntity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TermsFragment extends BaseFragment {

    private static final String ARG_FROM_LOGIN = "arg_from_login";

    private boolean fromLogin;

    private TextView termsText;
    private ImageView logoImage;

    public TermsFragment() {
    }

    public static TermsFragment newInstance(boolean fromLogin) {
        TermsFragment fragment = new TermsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_LOGIN, fromLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromLogin = getArguments().getBoolean(ARG_FROM_LOGIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terms, container, false);

        // When opened from login, the two-argument toolbar is used; otherwise the four-argument
        // form is used with explicit flags.
        if (fromLogin)
            toolbar(R.string.terms_and_conditions, true);
        else
            toolbar(R.string.terms_and_conditions, false, false, true);

        termsText = rootView.findViewById(R.id.terms_text);
        logoImage = rootView.findViewById(R.id.tos_logo);


        getTerms();

        return rootView;
    }

    private void getTerms() {
        showProgress(true);
        getApi().getTerms().enqueue(new Callback<List<TermsEntity>>() {
            @Override
            public void onResponse(@NonNull Call<List<TermsEntity>> call, @NonNull Response<List<TermsEntity>> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    List<TermsEntity> termsList = response.body();
                    // A null or empty body leaves the text and image as the layout set them, and
                    // no message is shown.
                    if (termsList != null && !termsList.isEmpty()) {
                        // Only the first entry is read, and selectLang chooses between its English
                        // and Arabic text. The local name shadows the field, hence the qualified
                        // TermsFragment.this.termsText on the next line.
                        String termsText = selectLang(termsList.get(0).terms_en, termsList.get(0).terms_ar);
                        TermsFragment.this.termsText.setText(termsText);
                        String imageUrl = termsList.get(0).image;
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            // fit and centerCrop scale the image to the view's bounds. If the load
                            // fails, the about-us logo is shown instead.
                            Picasso.get()
                                    .load(imageUrl)
                                    .fit()
                                    .centerCrop()
                                    .error(R.drawable.about_us_logo)
                                    .into(logoImage);
                        } else {
                            // With no image URL, the bundled terms drawable is used.
                            logoImage.setImageResource(R.drawable.terms_n_conditions);
                        }
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<TermsEntity>> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

}
