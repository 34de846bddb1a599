/*
 * Base for the tutorial pages; each page is a nested subclass that shows one entry of the tutorial
 * list held by TutorialActivity. onAttach keeps the host, and onCreateView inflates the shared
 * layout, copies the host's list and binds the three views. Each subclass then fills the views in
 * onViewCreated, which runs after onCreateView. Login uses list index 0, QR 1, Order 2, Food 3 and
 * Payment 4. When the list has no entry at that index, the page falls back to a bundled drawable
 * and strings.
 */
package net.pellavex.garcon.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.TutorialActivity;
import net.pellavex.garcon.model.TutorialEntity;

public abstract class TutorialFragment extends Fragment {

    /**
     * Set only when the host is a TutorialActivity. onCreateView and selectLang dereference it, so
     * any other host fails there.
     */
    protected TutorialActivity tutorialActivity;

    protected List<TutorialEntity> tutorialList;

    private ImageView centerImage;
    private TextView textTitle;
    private TextView textInfo;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TutorialActivity) {
            tutorialActivity = (TutorialActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial_base, container, false);
        // Read from the host at each view creation, so a page sees whatever the list holds at that
        // moment.
        tutorialList = tutorialActivity.getTutorialList();

        init(rootView);

        return rootView;
    }

    private void init(View rootView) {

        centerImage = rootView.findViewById(R.id.tutorial_center_image);
        textTitle = rootView.findViewById(R.id.tutorial_text_title);
        textInfo = rootView.findViewById(R.id.tutorial_text_info);
    }

    /**
     * Used by the fallback path with bundled resources.
     */
    void setContent(@DrawableRes int image, String title, String info) {
        centerImage.setImageResource(image);
        textTitle.setText(title);
        textInfo.setText(info);
    }

    /**
     * Used for server entries. With a null or empty URL, the image view keeps whatever it already
     * shows and only the texts change.
     */
    void setContent(String imageUrl, String title, String info) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.get()
                    .load(imageUrl)
                    .into(centerImage);
        }
        textTitle.setText(title);
        textInfo.setText(info);
    }

    /**
     * When isEnglish on the host is true the English text is returned; otherwise the Arabic one.
     */
    public String selectLang(String textEn, String textAr) {
        return tutorialActivity.isEnglish ? textEn : textAr;
    }

    public static class Login extends TutorialFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // With an empty list, this page shows the bundled login content.
            if (tutorialList.size() > 0) {
                setContent(tutorialList.get(0).image,
                        selectLang(tutorialList.get(0).title_en, tutorialList.get(0).title_ar),
                        selectLang(tutorialList.get(0).description_en, tutorialList.get(0).description_ar));
            } else {
                setContent(R.drawable.tutorial_screen_login,
                        getString(R.string.tutorial_login_title),
                        getString(R.string.tutorial_login_info));
            }
        }
    }

    public static class QR extends TutorialFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Index 1 needs at least two entries; with a list of one, QR falls back to the bundled
            // QR content.
            if (tutorialList.size() > 1) {
                setContent(tutorialList.get(1).image,
                        selectLang(tutorialList.get(1).title_en, tutorialList.get(1).title_ar),
                        selectLang(tutorialList.get(1).description_en, tutorialList.get(1).description_ar));
            } else {
                setContent(R.drawable.tutorial_screen_qr,
                        getString(R.string.tutorial_qr_title),
                        getString(R.string.tutorial_qr_info));
            }
        }
    }

    public static class Order extends TutorialFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Index 2 needs at least three entries, otherwise the bundled order content is shown.
            if (tutorialList.size() > 2) {
                setContent(tutorialList.get(2).image,
                        selectLang(tutorialList.get(2).title_en, tutorialList.get(2).title_ar),
                        selectLang(tutorialList.get(2).description_en, tutorialList.get(2).description_ar));
            } else {
                setContent(R.drawable.tutorial_screen_order,
                        getString(R.string.tutorial_order_title),
                        getString(R.string.tutorial_order_info));
            }
        }
    }

    public static class Food extends TutorialFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Index 3 needs at least four entries.
            if (tutorialList.size() > 3) {
                setContent(tutorialList.get(3).image,
                        selectLang(tutorialList.get(3).title_en, tutorialList.get(3).title_ar),
                        selectLang(tutorialList.get(3).description_en, tutorialList.get(3).description_ar));
            } else {
                setContent(R.drawable.tutorial_screen_food,
                        getString(R.string.tutorial_food_title),
                        getString(R.string.tutorial_food_info));
            }
        }
    }

    public static class Payment extends TutorialFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Index 4 needs at least five entries.
            if (tutorialList.size() > 4) {
                setContent(tutorialList.get(4).image,
                        selectLang(tutorialList.get(4).title_en, tutorialList.get(4).title_ar),
                        selectLang(tutorialList.get(4).description_en, tutorialList.get(4).description_ar));
            } else {
                setContent(R.drawable.tutorial_screen_payment,
                        getString(R.string.tutorial_payment_title),
                        getString(R.string.tutorial_payment_info));
            }
        }
    }
}
