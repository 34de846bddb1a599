/*
 * Builds a password prompt as a DialogFragment. newInstance puts the title and message resource
 * ids into the arguments bundle, and the caller then sets a listener. onCreateDialog reads the ids
 * back and builds an AlertDialog around a masked text field. The OK handler reads that field when
 * it is clicked.
 */
package net.pellavex.garcon.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for the current password. OK with a password hands it to the listener; OK with an empty
 * field and Cancel only close the dialog.
 */
public class GetPasswordDialog extends DialogFragment {

    /**
     * Keys shared by newInstance and onCreateDialog. requireArguments throws if the fragment was
     * not created through newInstance, because it then has no arguments.
     */
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MESSAGE = "arg_message";

    private OnPasswordDialogAction passwordListener;

    public static GetPasswordDialog newInstance(int titleRes, int messageRes) {
        GetPasswordDialog dialog = new GetPasswordDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_MESSAGE, messageRes);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Kept only in a field, so a dialog recreated by the system just closes on OK.
     */
    public void setPasswordListener(OnPasswordDialogAction listener) {
        this.passwordListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText passwordField = new EditText(requireContext());
        // The password variation hides the typed characters. It only applies when combined with
        // TYPE_CLASS_TEXT, as it is here.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getInt(ARG_TITLE))
                .setMessage(requireArguments().getInt(ARG_MESSAGE))
                .setView(passwordField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordField.getText().toString();
                        // The field is read when OK is clicked, not when the dialog is built. For
                        // example, "abc" with no listener set, or an empty field with a listener,
                        // only closes the dialog.
                        if (!password.isEmpty() && passwordListener != null) {
                            passwordListener.onPassword(password);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface OnPasswordDialogAction {
        void onPassword(String password);
    }
}
