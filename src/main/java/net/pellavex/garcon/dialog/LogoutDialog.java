/*
 * Confirms a logout. When attached, the dialog takes its host as the listener if the host
 * implements the interface. OK in the AlertDialog it builds then forwards to that host.
 */
package net.pellavex.garcon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.pellavex.garcon.R;

/**
 * Asks before logging out. The host activity must implement OnLogoutDialogAction; OK calls it,
 * Cancel only closes the dialog.
 */
public class LogoutDialog extends DialogFragment {

    private OnLogoutDialogAction logoutListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, the listener stays null and OK only closes
        // the dialog. onAttach runs again for a dialog recreated with a new host, so the listener
        // is set again from that host.
        if (context instanceof OnLogoutDialogAction) {
            logoutListener = (OnLogoutDialogAction) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_question)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This guard covers the null listener left by such a host.
                        if (logoutListener != null) {
                            logoutListener.onLogout();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface OnLogoutDialogAction {
        void onLogout();
    }
}
