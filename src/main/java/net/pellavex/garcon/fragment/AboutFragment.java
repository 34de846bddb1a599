/*
 * Loads the about-us content from the API once the view is created and shows its image and
 * description in the current language. A progress indicator covers the request, and failures go to
 * the shared error handling in BaseFragment.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.AboutUsEntity;
import net.pellavex.garcon.util.RoundedImageTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutFragment extends BaseFragment {

    private ImageView aboutImage;
    private TextView aboutText;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Sets the about-us title and shows the main menu with no back button or cart icon.
        toolbar(R.string.about_us, false, false, true);
        aboutImage = view.findViewById(R.id.about_image);
        aboutText = view.findViewById(R.id.about_text);
        getAboutUs();
        return view;
    }

    private void getAboutUs() {
        showProgress(true);
        getApi().getAboutUs().enqueue(new Callback<AboutUsEntity>() {
            @Override
            public void onResponse(Call<AboutUsEntity> call, Response<AboutUsEntity> response) {
                showProgress(false);
                // A successful reply is shown only while the fragment is visible and is dropped
                // otherwise. An unsuccessful reply is reported whether or not the fragment is
                // visible.
                if (response.isSuccessful() && isVisible()) {
                    AboutUsEntity aboutUs = response.body();
                    if (aboutUs != null) {
                        // A null or empty image field shows the bundled logo, and a failed
                        // download falls back to the same logo.
                        if (aboutUs.image != null && !aboutUs.image.isEmpty()) {
                            // The first two corner values are zero and the last two use the normal
                            // corner radius, so only two corners of the image are rounded.
                            float imageCorner0 = getResources().getInteger(R.integer.corner_zero);
                            float imageCorner = getResources().getInteger(R.integer.corner);
                            Picasso.get().load(aboutUs.image)
                                    .error(R.drawable.about_us_logo)
                                    .transform(new RoundedImageTransformation(imageCorner0, imageCorner0, imageCorner, imageCorner))
                                    .into(aboutImage);
                        } else {
                            aboutImage.setImageResource(R.drawable.about_us_logo);
                        }
                        // Shows the Arabic text unless the host activity is set to English.
                        aboutText.setText(selectLang(aboutUs.description_en, aboutUs.description_ar));
                    }
                } else if (!response.isSuccessful()) {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<AboutUsEntity> call, Throwable t) {
                // The spinner is hidden before the error is reported, so it is not left showing
                // after a network failure.
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

}
