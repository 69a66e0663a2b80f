/*
 * Gives services one call for reporting why a session ended, forwarding the text to CommonUtil's
 * long toast.
 */
package com.lansabex.emm.rs.util;

import android.content.Context;

/**
 * Tells the user why a session ended. The caller is the Service, which has no window to put a
 * dialog on, so the message is shown as a long toast (posted to the main looper).
 */
public class AlertMsgBox {
    public static void showAlert(Context context, String message) {
        CommonUtil.showLongToast(context, message);
    }
}
