/*
 * Shows one image from a URL in a dialog with a transparent background and a close button.
 * newInstance stores the URL in the arguments, onCreate reads it back, and onCreateView loads it
 * with Picasso, scaled to nearly the screen width with every corner rounded.
 */
package net.pellavex.garcon.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import net.pellavex.garcon.R;
import net.pellavex.garcon.util.RoundedImageTransformation;

public class ViewImageDialog extends DialogFragment {

    private static final String ARG_URL = "arg_special";

    private String imageUrl;

    public static ViewImageDialog newInstance(String iconUrl) {
        ViewImageDialog fragment = new ViewImageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, iconUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageUrl = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested while the view is still being built, before it is placed in the dialog,
        // because window features must be requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_view_image, container, false);
        // The fragment's context is cast to Activity to read the display size, so the dialog must
        // be hosted by an Activity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Leaves a 40-pixel margin: on a 1080-pixel-wide screen the image is resized to 1040
        // pixels.
        int imageWidth = (displayMetrics.widthPixels - 40);
        ImageView icon = view.findViewById(R.id.dish_image);
        // The integer resource is widened to float and used for all four corners.
        float corner = getResources().getInteger(R.integer.corner);
        // A height of 0 in resize keeps the aspect ratio, so only the width is fixed.
        Picasso.get()
                .load(imageUrl)
                .resize(imageWidth, 0)
                .centerInside()
                .transform(new RoundedImageTransformation(corner, corner, corner, corner))
                .into(icon);
        view.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

}
