/*
 * Turns the helper's remote touch and key actions into local input events. Each call first asks
 * getRemoteInjection, which gives a Knox RemoteInjection only in ScreenMode 1 with a checked
 * licence. That check is repeated for every event, so it follows mode or licence changes. Without
 * injection, the event is logged and dropped. One instance is kept statically from createInstance
 * until removeInstance.
 */
package com.lansabex.emm.rs.input;

import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;

/**
 * Injects the helper's touch and key input. The only injection the app has is Knox RemoteInjection
 * (ScreenMode 1 with a checked licence); on the MediaProjection path (ScreenMode 2) input is
 * logged and dropped.
 */
public class InputHandler {
    public static final String TAG = "ERS_" + InputHandler.class.getSimpleName();

    /**
     * Process-wide instance; getInstance gives null before createInstance and after
     * removeInstance.
     */
    public static InputHandler instance = null;

    public final Context context;
    /**
     * Start time of the current gesture; every MotionEvent of a gesture carries the time of its
     * ACTION_DOWN.
     */
    public long downTime = 0;

    public InputHandler(Context context) {
        this.context = context;
    }

    public static InputHandler createInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the instance never holds on to an activity.
            instance = new InputHandler(context.getApplicationContext());
        }
        return instance;
    }

    public static InputHandler getInstance() {
        return instance;
    }

    public static void removeInstance() {
        instance = null;
    }

    public final RemoteInjection getRemoteInjection() {
        if (ERSConfig.ScreenMode != 1 || !EnterpriseLDManager.isLicenseChecked(context)) {
            return null;
        }
        return EnterpriseDeviceManager.getInstance(context).getRemoteInjection();
    }

    public void injectTouch(int action, int x, int y) {
        RemoteInjection remoteInjection = getRemoteInjection();
        if (remoteInjection == null) {
            ERSCommon.Logi(TAG, "touch dropped (no injection) action = " + action + ", x = " + x + ", y = " + y);
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Only a down starts a new gesture; moves and ups reuse its time. E.g. a down at 1000 ms
        // and an up at 1150 ms give an up event with downTime 1000 and eventTime 1150.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Single-pointer event at the helper's coordinates with no meta keys.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        // Marked as coming from a touchscreen, so the system handles it as touch input.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        remoteInjection.injectPointerEvent(event, false);
        ERSCommon.Logi(TAG, "touch injected action = " + action + ", x = " + x + ", y = " + y);
        // Recycling returns the event to MotionEvent's pool, so it must not be used after this
        // line.
        event.recycle();
    }

    public void injectKey(int action, int keyCode) {
        RemoteInjection remoteInjection = getRemoteInjection();
        if (remoteInjection == null) {
            ERSCommon.Logi(TAG, "key dropped (no injection) action = " + action + ", keyCode = " + keyCode);
            return;
        }

        long when = SystemClock.uptimeMillis();
        // Down time and event time are the same moment, with repeat count 0, no meta state and the
        // virtual keyboard device; each key action is injected as its own event.
        remoteInjection.injectKeyEvent(new KeyEvent(when, when, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD), false);
        ERSCommon.Logi(TAG, "key injected action = " + action + ", keyCode = " + keyCode);
    }
}
