/*
 * Plain stand-in for the Samsung Knox SDK's RemoteInjection, which is not served. Key injection
 * into other apps needs Knox on a Samsung device: here it is refused and logged.
 */
package com.samsung.android.knox.remotecontrol;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class RemoteInjection {
    /**
     * Real Knox injects and returns true on success; here nothing is injected.
     */
    public boolean injectKeyEvent(KeyEvent event, boolean sync) {
        Log.w("KnoxStandIn", "injectKeyEvent not available without Knox: " + event);
        return false;
    }

    public boolean injectPointerEvent(MotionEvent event, boolean sync) {
        Log.w("KnoxStandIn", "injectPointerEvent not available without Knox: " + event);
        return false;
    }
}
