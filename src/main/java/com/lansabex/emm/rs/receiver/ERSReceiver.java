/*
 * Converts system broadcasts into messages on the main screen's Handler, so every state change
 * reaches the screen on the Handler's thread. The screen creates one instance with its Handler,
 * registers it through ersRegisterReceiver (which can also give that Handler to SMSReceiver), and
 * unregisters it itself. onReceive picks a message per action, and licence outcomes are stored
 * through EnterpriseLDManager before the screen is refreshed.
 */
package com.lansabex.emm.rs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;
import com.lansabex.emm.rs.qos.NetworkStatusUtils;

/**
 * Registered by the main screen at run time. Turns network, Knox licence and device admin
 * events into the screen's handler messages: 210722 network down, 210713 network back or
 * licence state changed, 210717 licence refused (its error), 210718 device admin state.
 */
public class ERSReceiver extends BroadcastReceiver {

    public static final String TAG = "ERS_" + ERSReceiver.class.getSimpleName();

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String ACTION_KNOX_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String ACTION_DEVICE_ADMIN = "com.lansabex.emm.rs.intent.action.DEVICE_ADMIN";
    public static final String EXTRA_DEVICE_ADMIN_STATUS = "com.lansabex.emm.rs.intent.extra.DEVICE_ADMIN_STATUS";

    /**
     * Target of every message; when it is null, onReceive drops all broadcasts.
     */
    public final Handler mHandler;

    public ERSReceiver(Handler handler) {
        mHandler = handler;
    }

    /**
     * Registers the receiver on the given context. With pushToScreen, push messages received by
     * SMSReceiver go to the same handler.
     */
    public static void ersRegisterReceiver(Context context, ERSReceiver receiver, boolean pushToScreen) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_LICENSE_STATUS);
        filter.addAction(ACTION_KNOX_LICENSE_STATUS);
        filter.addAction(ACTION_DEVICE_ADMIN);
        // Registered on the caller's context, which owns the registration and has to unregister
        // it.
        context.registerReceiver(receiver, filter);
        if (pushToScreen) {
            SMSReceiver.setHandler(receiver.mHandler);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ERSCommon.Logi(TAG, "onReceive action = " + action);
        if (action == null || mHandler == null) {
            return;
        }

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The state is read again from the device rather than from the intent's extras, so a
            // switch between networks that leaves one alive gives 210713.
            mHandler.sendEmptyMessage(NetworkStatusUtils.isNetworkAlive(context) ? 210713 : 210722);
        } else if (action.equals(ACTION_LICENSE_STATUS)) {
            String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
            int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
            // Any non-zero error wins over the status text; a missing error extra counts as 0
            // here.
            if (errorCode != 0) {
                onLicenseRefused(context, "ELM : " + errorCode);
            } else if ("success".equals(status)) {
                EnterpriseLDManager.setLicenseStatus(context, ERSConfig.SupportAndroidR
                        ? EnterpriseLDManager.LicenseStatus.BCK : EnterpriseLDManager.LicenseStatus.ELM);
                mHandler.sendEmptyMessage(210713);
            }
        } else if (action.equals(ACTION_KNOX_LICENSE_STATUS)) {
            // The default is -1 here, so an intent without the error extra counts as refused,
            // unlike the licence action above.
            int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
            if (errorCode != 0) {
                onLicenseRefused(context, "KPE : " + errorCode);
            } else {
                EnterpriseLDManager.setLicenseStatus(context, EnterpriseLDManager.LicenseStatus.KPE);
                mHandler.sendEmptyMessage(210713);
            }
        } else if (action.equals(ACTION_DEVICE_ADMIN)) {
            Message msg = mHandler.obtainMessage(210718);
            // Without the extra the status falls back to 2, the same code DAReceiver sends for a
            // disable request.
            msg.obj = Integer.valueOf(intent.getIntExtra(EXTRA_DEVICE_ADMIN_STATUS, 2));
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The refresh (210713) brings the licence screen back with its activate button; the error
     * follows 100 ms later so it is shown on that screen (as ERSActivity posts MSG_ERROR).
     */
    public final void onLicenseRefused(Context context, String code) {
        mHandler.sendEmptyMessage(210713);
        Message msg = mHandler.obtainMessage(210717);
        // The code arrives already prefixed, so error 5 on the licence action is formatted as "ELM
        // : 5".
        msg.obj = String.format(context.getString(R.string.ers_err_license), code);
        mHandler.sendMessageDelayed(msg, 100);
    }
}
