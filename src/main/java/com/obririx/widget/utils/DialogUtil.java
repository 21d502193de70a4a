package com.obririx.widget.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Shows the app's dialogs, one at a time.
 */
public class DialogUtil {

    /**
     * The one dialog shown across the app at a time, with its owning activity set.
     */
    private static AlertDialog dialog = null;

    /**
     * A dialog with two buttons; either button calls its listener and the dialog is gone after it.
     */
    public static void showWeuiDoubleBtnDialog(Activity activity, String title, String message,
                                               String leftText, View.OnClickListener leftListener,
                                               String rightText, View.OnClickListener rightListener) {
        // Only this activity's earlier dialog is dismissed; one owned by another activity is just
        // replaced here.
        dismissDialog(activity);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(leftText, onButton(activity, leftListener))
                .setPositiveButton(rightText, onButton(activity, rightListener))
                .create();
        // dismissDialog compares this owner, so it must be set before the dialog can be dismissed.
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    private static DialogInterface.OnClickListener onButton(final Activity activity, final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Both listeners must be non-null; each receives the Button that was pressed.
                listener.onClick(((AlertDialog) dialogInterface).getButton(which));
                // AlertDialog buttons also dismiss on their own; this call clears the static
                // reference too.
                dismissDialog(activity);
            }
        };
    }

    /**
     * Dismisses the dialog shown for this activity, if any.
     */
    public static void dismissDialog(Activity activity) {
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
