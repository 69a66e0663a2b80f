/*
 * Entry point for push messages, which can arrive whether or not the main screen exists. The
 * screen stores its Handler through setHandler (via ERSReceiver.ersRegisterReceiver) and clears it
 * with resetHandler. Each push goes to PushUtil with that Handler, or with null when there is no
 * live screen.
 */
package com.lansabex.emm.rs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.util.PushUtil;

/**
 * Receives the management agent's push (action PUSH_MESSAGE, extra
 * com.lansabex.emm.emmagent.intent.extra.MESSAGE) and hands it to PushUtil, with the main
 * screen's handler while the screen has registered it.
 */
public class SMSReceiver extends BroadcastReceiver {

    public static final String TAG = "ERS_" + SMSReceiver.class.getSimpleName();

    public static final String ACTION_PUSH_MESSAGE = "com.lansabex.emm.rs.intent.action.PUSH_MESSAGE";

    /**
     * Static so that every instance of this receiver sees the Handler the screen set.
     */
    private static Handler sHandler = null;

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    public static void resetHandler() {
        ERSCommon.Logi(TAG, "resetHandler");
        sHandler = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ERSCommon.Logi(TAG, "onReceive action = " + intent.getAction());
        if (!ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            return;
        }
        // a push may be the first thing of a new process: the app's start order, as in ConfigUtil.initStartConfigAndRun
        ERSConfig.rsModeSettings(context);
        ERSCommon.init(context);
        // The destroyed flag is checked as well, so a Handler left behind by a screen that is gone
        // is never passed on.
        Handler handler = ERSConfig.isMainActivityDestroyed ? null : sHandler;
        PushUtil.ReceivePush(context, intent, handler);
    }
}
