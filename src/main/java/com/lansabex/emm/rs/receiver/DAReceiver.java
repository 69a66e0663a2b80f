/*
 * Reports device admin state changes from the system to the running main screen. Each callback
 * maps its event to a status code, and sendStatus rebroadcasts that code inside this app, where
 * ERSReceiver turns it into handler message 210718 with the code as its object.
 */
package com.lansabex.emm.rs.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.lansabex.emm.rs.common.ERSCommon;

/**
 * Device admin receiver. Reports enabled (0), disabled (1) and disable requested (2) to the
 * main screen's ERSReceiver.
 */
public class DAReceiver extends DeviceAdminReceiver {

    public static final String TAG = "ERS_" + DAReceiver.class.getSimpleName();

    @Override
    public void onEnabled(Context context, Intent intent) {
        sendStatus(context, 0);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        sendStatus(context, 1);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        sendStatus(context, 2);
        // The status goes out first; the text the base class returns is what the system shows with
        // its confirmation.
        return super.onDisableRequested(context, intent);
    }

    public final void sendStatus(Context context, int status) {
        ERSCommon.Logi(TAG, "device admin status = " + status);
        Intent intent = new Intent(ERSReceiver.ACTION_DEVICE_ADMIN);
        // setPackage limits delivery to this package, so nothing arrives unless ERSReceiver is
        // registered, and a change while the screen is gone is only logged.
        intent.setPackage(context.getPackageName());
        intent.putExtra(ERSReceiver.EXTRA_DEVICE_ADMIN_STATUS, status);
        context.sendBroadcast(intent);
    }
}
