/*
 * Plain stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager (KPE), which is not
 * served. There is no licence server here: every activation is refused with the KPE licence
 * status broadcast carrying a non-zero error code.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String key) {
        activateLicense(key, context.getPackageName());
    }

    /**
     * Both arguments are ignored and the refusal is broadcast at once, where real KPE checks the
     * key online first.
     */
    public void activateLicense(String key, String packageName) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(intent);
    }
}
