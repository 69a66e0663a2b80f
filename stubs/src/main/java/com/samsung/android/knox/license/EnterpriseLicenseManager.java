/*
 * Plain stand-in for the Samsung Knox SDK's EnterpriseLicenseManager (ELM), which is not served.
 * There is no licence server here: every activation is refused with the licence status broadcast
 * ("fail" and a non-zero error code), as Knox answers an invalid key.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

public class EnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String key) {
        activateLicense(key, context.getPackageName());
    }

    /**
     * Both arguments are ignored and the refusal is broadcast at once, where real ELM checks the
     * key with the licence server and answers later.
     */
    public void activateLicense(String key, String packageName) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(intent);
    }

    /** Knox APIs called by the admin app: none went through Knox here. */
    public JSONArray getApiCallDataByAdmin(String packageName) {
        return new JSONArray();
    }
}
