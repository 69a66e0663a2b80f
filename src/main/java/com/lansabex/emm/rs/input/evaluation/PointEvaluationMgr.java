/*
 * Keeps all evaluation state in static fields shared by the connection code and the UI. A scale
 * level that arrives while unchecked is stored by setScaleLevel. checkSetOptLevel passes it to
 * QOSManager only once checked is true, and only once until isSetOptLevel is reset, then clears
 * the stored level. onTouchEvaluation reaches the point view registered by setUIPoint through a
 * weak reference, so a closed screen simply stops the touch check.
 */
package com.lansabex.emm.rs.input.evaluation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.qos.QOSManager;

import java.lang.ref.WeakReference;

/**
 * Session evaluation state. A scale level the helper sets before the evaluation is checked is held
 * here and applied once by checkSetOptLevel. The evaluation is checked by a touch on the connected
 * screen's point view (setUIPoint), when the main screen closes, or at once in silent mode.
 */
public class PointEvaluationMgr {
    public static final String TAG = "ERS_" + PointEvaluationMgr.class.getSimpleName();

    // true until the first frame of a session is sent (ScreenTranceiver clears it)
    public static boolean firstImgSend = true;
    public static boolean checked = false;
    /**
     * Set once a held level has been applied; while it is true, checkSetOptLevel does nothing
     * until setIsSetOptLevel(false).
     */
    public static boolean isSetOptLevel = false;
    // held scale level, 0 = none
    public static int scaleLevel = 0;

    /**
     * Weak, so registering a screen does not keep its activity alive after it closes.
     */
    public static WeakReference<Context> uiContext = null;
    public static int uiViewId = 0;

    public static void setFirstImgSend(boolean value) {
        firstImgSend = value;
    }

    public static boolean isFirstImgSend() {
        return firstImgSend;
    }

    public static void setChecked(boolean value) {
        checked = value;
    }

    public static boolean isChecked() {
        return checked;
    }

    public static void setIsSetOptLevel(boolean value) {
        isSetOptLevel = value;
    }

    public static void setScaleLevel(int value) {
        scaleLevel = value;
    }

    /**
     * Synchronized on the class, so two callers of this method cannot both see the level as
     * unapplied and apply it twice.
     */
    public static synchronized void checkSetOptLevel() {
        // All three conditions must hold. E.g. checked true, isSetOptLevel false and scaleLevel 3
        // apply level 3 and leave scaleLevel 0, so a second call does nothing.
        if (checked && !isSetOptLevel && scaleLevel > 0) {
            ERSCommon.Logi(TAG, "apply held scale level = " + scaleLevel);
            QOSManager.getInstance().setScaleLevel(scaleLevel);
            scaleLevel = 0;
            isSetOptLevel = true;
        }
    }

    public static void setUIPoint(Context context, int viewId) {
        uiContext = new WeakReference<Context>(context);
        uiViewId = viewId;
    }

    /**
     * A touch inside the point view while unchecked is consumed; its release checks the evaluation
     * and applies the held scale.
     */
    public static boolean onTouchEvaluation(MotionEvent event) {
        Context context = (uiContext == null) ? null : uiContext.get();
        // Once checked, or when the registered context is gone or is not an Activity, touches pass
        // through unhandled.
        if (checked || !(context instanceof Activity)) {
            return false;
        }

        View view = ((Activity) context).findViewById(uiViewId);
        Rect rect = new Rect();
        // A missing or hidden view, a view with no visible area, or a touch outside its visible
        // rectangle is not handled.
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(rect)
                || !rect.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }

        // A down or move inside the view is consumed with no effect; only the release marks the
        // evaluation checked.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setChecked(true);
            checkSetOptLevel();
        }
        return true;
    }
}
