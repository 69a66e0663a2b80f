/*
 * Holds the version strings the relay last reported, in static fields shared by the whole process,
 * and sends the user to the app's store listing to update.
 */
package com.lansabex.emm.rs.version;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Versions the relay reports (helper client, agent version it requires) and the way to update.
 */
public class VersionManager {
    /**
     * Both stay null until the matching setter runs, and the latest call wins.
     */
    private static String clientVersion = null;
    private static String reqAgentVersion = null;

    public static void setClientVersion(String version) {
        clientVersion = version;
    }

    public static void setReqAgentVersion(String version) {
        reqAgentVersion = version;
    }

    public static String getReqAgentVersion() {
        return reqAgentVersion;
    }

    /** Opens this app's store page: the market app if one is installed, else the web page. */
    public static void moveToPlayStore(Context context) {
        String packageName = context.getPackageName();
        try {
            // The market scheme is tried first, and the web page opens only when no installed app
            // handles it; if starting the web page also fails, that exception reaches the caller.
            context.startActivity(storeIntent(context, "market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            context.startActivity(storeIntent(context, "https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private static Intent storeIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The platform refuses to start an activity from a service or application context unless
        // the intent asks for a new task; an Activity context starts it in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
