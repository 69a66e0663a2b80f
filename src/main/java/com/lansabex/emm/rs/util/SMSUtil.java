package com.lansabex.emm.rs.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;
import com.lansabex.emm.rs.common.ERSCommon;

public class SMSUtil {
    public static PowerManager powerManager;
    public static PowerManager.WakeLock wakeLock;
    public static final String logTag = "ERS_" + SMSUtil.class.getSimpleName();

    public static void PowerOnKeyClick(final Context context) {
        boolean isScreenOn = CommonUtil.isScreenOn(context);
        if (!isScreenOn) {
            RemoteInjection remoteInjection = EnterpriseDeviceManager.getInstance(context).getRemoteInjection();
            int action = KeyEvent.ACTION_DOWN;
            int keyCode = KeyEvent.KEYCODE_POWER;
            long when = SystemClock.uptimeMillis();

            KeyEvent keyEvent = new KeyEvent(when, when, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
            remoteInjection.injectKeyEvent(keyEvent, false);

            action = KeyEvent.ACTION_UP;
            when = SystemClock.uptimeMillis();
            keyEvent = new KeyEvent(when, when, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
            remoteInjection.injectKeyEvent(keyEvent, false);
        }
    }

    public static void screenWakeup(final Context context) {
        try {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null)
                wakeLock = powerManager.newWakeLock(
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        "RemoteSupport:wakeLockTag"
                );

            if (!wakeLock.isHeld())
                wakeLock.acquire(3000); // wakes the screen; it may turn off again as usual
        } catch (Exception e) {
            ERSCommon.Loge(logTag, "screenWakeup failed");
        }
    }
}
