/*
 * Static wrappers around android.util.Log. Every message passes through String.valueOf, so a null
 * message is logged as the text "null" instead of failing. isDebuggable starts as true, so debug
 * and verbose lines are written until init runs.
 */
package com.lansabex.emm.rs.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log output of the agent. Debug and verbose lines are written only for a debuggable build, once
 * init(Context) has read that flag; the other levels are always written.
 */
public class ERSCommon {
    public static boolean isDebuggable = true;

    public static void init(Context context) {
        // A null context or missing ApplicationInfo leaves isDebuggable as it was.
        if (context != null && context.getApplicationInfo() != null) {
            // Reads the manifest debuggable bit, so a release build stops writing Logd and Logv
            // output.
            isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static void Logd(String tag, String msg) {
        if (isDebuggable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void Logv(String tag, String msg) {
        if (isDebuggable) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void Logi(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void Logw(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void Loge(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void Loge(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
