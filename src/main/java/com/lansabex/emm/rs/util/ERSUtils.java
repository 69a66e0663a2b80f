/*
 * Device and build checks used by the screens: which release the running package is, how to show
 * an activity over the lock screen on older and newer Android versions, and whether the display is
 * tablet-sized.
 */
package com.lansabex.emm.rs.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class ERSUtils {
    /** Package of the on-premise build, which takes its relay from the user's settings. */
    public static final String ON_PREMISE_PACKAGE = "com.lansabex.emm.ors";

    /**
     * True for the KM (cloud) release, which reads its relays from serverinfo.json and uses the
     * cloud EULA and licence keys; false for the on-premise build.
     */
    public static boolean isKMReleaseMode(Context context) {
        // Decided only by the package name: every package other than the on-premise one counts as
        // the KM release.
        return !ON_PREMISE_PACKAGE.equals(context.getPackageName());
    }

    /** Shows the activity over the lock screen, wakes the screen and asks to dismiss the keyguard. */
    public static void DismissKeyGuard(Activity activity, Window window) {
        // From API 27 the Activity methods replace the window flags, and the window argument is
        // only used below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                // The callback is empty, so the outcome of the dismiss request is not reported.
                km.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() { });
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE count as a tablet; SMALL and NORMAL don't.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
