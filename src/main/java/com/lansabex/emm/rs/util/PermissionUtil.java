package com.lansabex.emm.rs.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.lansabex.emm.rs.common.ERSCommon;

public class PermissionUtil {
    public static final String logTag = "ERS_" + PermissionUtil.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasExternalStoragePermission(final Context context) {
        final int checkExternalStorage = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ERSCommon.Logv(logTag, "checkMOverPermission checkExternalStorage = " + checkExternalStorage);
        switch (checkExternalStorage) {
            case PackageManager.PERMISSION_DENIED: // -1
                return false;
            case PackageManager.PERMISSION_GRANTED: // 0
                return true;
            default:
                return true;
        }
    }

    public static boolean isCheckedAndroidStoragePermission(final Context context) {
        boolean checkedAndroidPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasExternalStoragePermission(context))
                checkedAndroidPermission = false;
        }
        return checkedAndroidPermission;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasWriteSettingsPermission(final Context context) {
        if(!Settings.System.canWrite(context)) {
            ERSActivityUtil.moveToSettingPermission(context);
            return false;
        } else {
            return true;
        }
    }

    public static boolean isCheckedAndroidSettingPermission(final Context context) {
        boolean checkedAndroidPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasWriteSettingsPermission(context))
                checkedAndroidPermission = false;
        }
        return checkedAndroidPermission;
    }
}
