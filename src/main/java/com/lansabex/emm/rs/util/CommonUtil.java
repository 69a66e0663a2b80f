/*
 * Small helpers shared by screens and services. They read intent extras while tolerating a null
 * intent, check the screen state and wrap sleep, and every toast call funnels into one private
 * method that posts to the main looper.
 */
package com.lansabex.emm.rs.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

public class CommonUtil {
    public static boolean getIntentBoolean(Intent intent, String key) {
        // A null intent or a missing key gives false.
        return intent != null && intent.getBooleanExtra(key, false);
    }

    public static String getIntentString(Intent intent, String key) {
        return intent == null ? null : intent.getStringExtra(key);
    }

    public static Bundle getIntentBundle(Intent intent) {
        // Never returns null: a null intent or one without extras gives an empty Bundle, so
        // callers can read from it directly.
        Bundle bundle = intent == null ? null : intent.getExtras();
        return bundle == null ? new Bundle() : bundle;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the screen is reported as off.
        return pm != null && pm.isInteractive();
    }

    public static void sleep(long millis) throws InterruptedException {
        // An interruption is passed on to the caller, not swallowed.
        Thread.sleep(millis);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    /** Toasts are asked for from worker threads too: they are always shown on the main looper. */
    private static void showToast(Context context, final String msg, final int duration) {
        // The application context keeps a posted toast from holding a finished Activity; the toast
        // appears after the main thread's current work.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, duration).show();
            }
        });
    }
}
