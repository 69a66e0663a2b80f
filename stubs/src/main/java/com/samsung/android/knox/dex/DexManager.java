/*
 * Plain stand-in for the Samsung Knox SDK's DexManager, which is not served. Samsung DeX runs the
 * device as a desktop, so the desk UI mode of the configuration stands for it here.
 */
package com.samsung.android.knox.dex;

import android.content.Context;
import android.content.res.Configuration;

public class DexManager {
    private final Context context;

    public DexManager(Context context) {
        this.context = context;
    }

    public boolean isDexActivated() {
        // Desk docks also set desk mode, so this can report DeX when DeX is not running.
        int type = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_DESK;
    }
}
