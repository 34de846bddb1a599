/*
 * Lists ProfileSpecEntity entries as tappable lines and reports the tapped line's title and code,
 * together with the list type, to the listener, then closes. The type, language flag and list come
 * from the arguments. The type picks which field becomes the code, and for types outside the four
 * named ones the shown name follows isEnglish. The listener is set through setListener and must be
 * set before a line is tapped, since the tap handler calls it without a null check.
 */
package net.pellavex.garcon.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;
import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.ProfileSpecEntity;
import net.pellavex.garcon.util.Constants;

public class SpinnerDialog extends DialogFragment {

    private static final String ARG_TYPE = "arg_type";
    private static final String ARG_LIST = "arg_list";
    private static final String ARG_LANG = "arg_lang";

    private List<ProfileSpecEntity> list;

    private OnSpinnerDialogResult resultListener;
    /**
     * Holds one of the Constants type values; it selects how lines are built and is passed back
     * unchanged in the result.
     */
    private int type;

    private boolean isEnglish;

    private LinearLayout spinnerPanel;

    public static SpinnerDialog newInstance(int type, List<ProfileSpecEntity> list, boolean isEnglish) {
        SpinnerDialog dialog = new SpinnerDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        // The list is cast to Serializable, so the caller must pass a list class that implements
        // it, such as ArrayList, or this line throws ClassCastException.
        args.putSerializable(ARG_LIST, (Serializable) list);
        args.putBoolean(ARG_LANG, isEnglish);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not kept when the dialog is recreated, after a rotation or a restored
        // process, so a recreated dialog closes and is opened again from the screen.
        if (savedInstanceState != null) dismiss();

        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt(ARG_TYPE);
            isEnglish = args.getBoolean(ARG_LANG);
            // The list is read only when arguments exist, and the loops in onCreateView iterate it
            // without a null check.
            list = (List<ProfileSpecEntity>)args.getSerializable(ARG_LIST);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // request a window without the title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // making background transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.dialog_spinner, container, false);

        spinnerPanel = rootView.findViewById(R.id.spinner_panel);

        // GENDER_TYPE has no code, so the title is returned as the code when tapped.
        if (type == Constants.GENDER_TYPE) {
            for (ProfileSpecEntity item : list) {
                addLine(item.name, null);
            }
        }

        else if (type == Constants.ADDRESS_TYPE) {
            // ADDRESS_TYPE uses the entry's code field.
            for (ProfileSpecEntity item : list) {
                addLine(item.name, item.code);
            }
        }

        else if ((type == Constants.COUNTRY_TYPE) || (type == Constants.NATIONALITY_TYPE)) {
            // COUNTRY_TYPE and NATIONALITY_TYPE use the entry's alpha_3 field.
            for (ProfileSpecEntity item : list) {
                addLine(item.name, item.alpha_3);
            }
        }

        else {

            // Each entry falls back to the other language when its own name is missing: with
            // name_en null and name_ar set, both eng and ara hold the Arabic name. Entries with
            // both names null are skipped, and the code is the numeric id as text.
            for (ProfileSpecEntity item : list) {
                String eng = null;
                if (item.name_en != null) eng = item.name_en;
                else if (item.name_ar != null) eng = item.name_ar;

                String ara = null;
                if (item.name_ar != null) ara = item.name_ar;
                else if (item.name_en != null) ara = item.name_en;

                // ara is set whenever eng is, so name is never null here.
                if (eng != null) {
                    String name = isEnglish ? eng : ara;

                    addLine(name, String.valueOf(item.id));
                }
            }
        }

        return rootView;
    }

    public void setListener(OnSpinnerDialogResult listener) {
        this.resultListener = listener;
    }

    private void addLine(final String title, final String code) {

        // Inflated against spinnerPanel for its layout parameters but attached only by the addView
        // at the end, which gives one line per entry in list order.
        View panel = getLayoutInflater().inflate(R.layout.spinner_list_item, spinnerPanel, false);
        TextView line = panel.findViewById(R.id.item_title);
        line.setText(title);

        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String realCode = code;
                // Covers GENDER_TYPE and any entry whose code field is null.
                if (code == null) realCode = title;

                resultListener.onSpinnerDone(type, title, realCode);

                dismiss();
            }
        });

        spinnerPanel.addView(panel);
    }

    public interface OnSpinnerDialogResult {
        void onSpinnerDone(int type, String value, String code);
    }
}
