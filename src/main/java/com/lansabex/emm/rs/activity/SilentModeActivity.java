/*
 * Shows one switch bound to the persistent boolean SILENTMODE in EnvStorage. onCreate loads the
 * stored value, false when unset, into the switch, and every toggle logs the new value and writes
 * it back at once. Because this is an ERSBaseActivity, it also keeps ERSConfig.isActivityResumed
 * current while shown.
 */
package com.lansabex.emm.rs.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.util.EnvStorage;

/**
 * Silent mode setting. The one writer of EnvStorage "SILENTMODE": a room code of mode 1
 * starts by itself only while it is on.
 */
public class SilentModeActivity extends ERSBaseActivity {

    public static final String TAG = "ERS_" + SilentModeActivity.class.getSimpleName();

    public Switch mSilentModeSwitch = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ers_silentmode);
        setTitle(R.string.ers_silentmode_title);

        mSilentModeSwitch = (Switch) findViewById(R.id.silentmode_switch);
        // The stored value is loaded before the listener is attached, so loading it does not write
        // it back or log a change.
        mSilentModeSwitch.setChecked(EnvStorage.getInstance(this).getval("SILENTMODE", false));
        mSilentModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ERSCommon.Logi(TAG, "SILENTMODE = " + isChecked);
                EnvStorage.getInstance(SilentModeActivity.this).setval("SILENTMODE", isChecked);
            }
        });
    }
}
