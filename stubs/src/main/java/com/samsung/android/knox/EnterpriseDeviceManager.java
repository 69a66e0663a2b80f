/*
 * Plain stand-in for the Samsung Knox SDK (com.samsung.android.knox), which is not served by any
 * public registry. It holds only the members this app calls; see the other stand-ins beside it.
 */
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.dex.DexManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;

public class EnterpriseDeviceManager {
    /** Knox API level this stand-in reports (a Knox 3.x level). */
    public static final int KNOX_API_LEVEL = 33;

    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    /**
     * Always 33 here, whatever the device; real Knox reports the level of the Knox installed on
     * the device.
     */
    public static int getAPILevel() {
        return KNOX_API_LEVEL;
    }

    public RemoteInjection getRemoteInjection() {
        return new RemoteInjection();
    }

    public DexManager getDexManager() {
        return new DexManager(context);
    }
}
