/*
 * Process-wide static switches read across the agent. rsModeSettings sets the Android Q and R
 * flags from the running SDK level and picks the server setting mode from the build type. It also
 * resets the other feature switches to fixed values. It leaves ScreenMode and the run-time flags
 * alone; isActivityResumed is written by ERSBaseActivity.
 */
package com.lansabex.emm.rs.common;

import android.content.Context;
import android.os.Build;

import com.lansabex.emm.rs.util.ERSUtils;

/**
 * Build and run-time switches of the agent. rsModeSettings sets the ones that depend on the
 * device and the build; ScreenMode is 1 (Knox capture) until the code finds a device without
 * Knox and sets 2 (MediaProjection).
 */
public class ERSConfig {
    public static boolean PerformanceCheck = false;
    public static boolean SupportAndroidQ = false;
    public static boolean SupportAndroidR = false;
    public static boolean SupportMultiSocket = true;
    public static boolean UseAllowAdminSetting = true;
    public static boolean UseServerSettingMode = false;
    public static boolean UseSilentMode = true;
    public static boolean UseZipFile = false;
    public static boolean isActivityResumed = false;
    public static boolean isMainActivityDestroyed = true;
    public static int ScreenMode = 1;

    public static void rsModeSettings(Context context) {
        // A device at R or above sets both flags, since its SDK level is also at least Q.
        SupportAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        SupportAndroidR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        // the on-premise build takes its relay from the user's settings, not from serverinfo.json
        UseServerSettingMode = !ERSUtils.isKMReleaseMode(context);
        UseSilentMode = true;
        UseAllowAdminSetting = true;
        SupportMultiSocket = true;
        PerformanceCheck = false;
    }
}
