/*
 * Starts this app's screens from contexts without a window, such as services and receivers, which
 * is why every intent carries FLAG_ACTIVITY_NEW_TASK. The main screen is reached through
 * SilentRunableActivity for joins and through startMainActivity after a disconnect. The other two
 * methods open this package's write-settings page and the screen capture consent.
 */
package com.lansabex.emm.rs.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lansabex.emm.rs.activity.ERSActivity;
import com.lansabex.emm.rs.activity.MediaProjectionActivity;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.network.DisconnectInfo;

public class ERSActivityUtil {
    public static final String TAG = "ERS_" + ERSActivityUtil.class.getSimpleName();

    /**
     * Brings up the main screen. withRoom: the room is a full 6-character code the screen runs
     * by its mode (push, ConfigUtil). Without it (the service after a refused licence, holding
     * only the 3-digit room it joins itself) the screen comes up without a code.
     */
    public static void SilentRunableActivity(Context context, String roomNo, boolean withRoom) {
        ERSCommon.Logi(TAG, "SilentRunableActivity roomNo = " + roomNo + ", withRoom = " + withRoom);
        Intent intent = new Intent(context, ERSActivity.class);
        // SINGLE_TOP lets a main screen already on top take the intent through onNewIntent instead
        // of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (withRoom) {
            // Without withRoom no ROOM_NUMBER extra is added, so the screen sees the key as absent
            // rather than empty.
            intent.putExtra("ROOM_NUMBER", roomNo);
        }
        context.startActivity(intent);
    }

    /**
     * Brings the main screen back after a disconnect, with the disconnect's message to show.
     */
    public static void startMainActivity(Context context, DisconnectInfo disconnectInfo) {
        Intent intent = new Intent(context, ERSActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null or empty message adds no extra, so the screen comes back without an error to
        // show.
        if (disconnectInfo != null && disconnectInfo.getMsg() != null && disconnectInfo.getMsg().length() > 0) {
            intent.putExtra("ACTIVITY_ERROR_MSG", disconnectInfo.getMsg());
        }
        context.startActivity(intent);
    }

    public static void moveToSettingPermission(Context context) {
        // The package: URI opens this app's own entry in the write-settings list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the screen capture consent; with joinAfter the service joins its room once granted.
     */
    public static void startMediaProjection(Context context, boolean joinAfter) {
        Intent intent = new Intent(context, MediaProjectionActivity.class);
        // Always added, so false is an explicit "don't join" and not a missing key.
        intent.putExtra("JOIN_ROOM", joinAfter);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
