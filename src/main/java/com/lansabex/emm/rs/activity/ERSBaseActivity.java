/*
 * Keeps the shared flag ERSConfig.isActivityResumed in step with whether any screen built on this
 * class is in the foreground.
 */
package com.lansabex.emm.rs.activity;

import android.app.Activity;

import com.lansabex.emm.rs.common.ERSConfig;

/**
 * Base of the app's screens: a framework Activity with the action bar.
 * ERSConfig.isActivityResumed stays true while one of them is resumed.
 */
public class ERSBaseActivity extends Activity {

    public static final String TAG = "ERS_" + ERSBaseActivity.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();
        // Set only after super.onResume, so the flag turns true once the framework has resumed the
        // screen.
        ERSConfig.isActivityResumed = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so anything reading the flag during the pause already sees
        // false.
        ERSConfig.isActivityResumed = false;
        super.onPause();
    }
}
