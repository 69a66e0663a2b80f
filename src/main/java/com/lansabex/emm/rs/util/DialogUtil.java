/*
 * Builds the app's blocking question dialogs and styles their buttons. AlertDialogBTNs is meant
 * for a dialog that is already shown, because before that getButton gives null and nothing is
 * coloured.
 */
package com.lansabex.emm.rs.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.lansabex.emm.ors.R;

public class DialogUtil {
    /** A question that must be answered with its buttons: back and outside touches don't close it. */
    public static AlertDialog.Builder makeAlertDialogBuilder(Context context, int msgResId) {
        return new AlertDialog.Builder(context).setMessage(msgResId).setCancelable(false);
    }

    /** Colours the buttons of a shown dialog: the positive one in the accent colour. */
    public static void AlertDialogBTNs(Context context, DialogInterface dialogInterface) {
        // The cast needs an android.app.AlertDialog; any other DialogInterface throws
        // ClassCastException.
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // A dialog without this button gives null, so dialogs with a single button work too.
        if (positive != null) {
            positive.setTextColor(context.getColor(R.color.ers_color_6670fa));
        }
        if (negative != null) {
            negative.setTextColor(context.getColor(R.color.ers_color_666666));
        }
    }
}
