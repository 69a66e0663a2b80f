/*
 * Checks the two permission checks against permissions and app-ops modes set through Robolectric
 * shadows; the settings check also opens a screen as a side effect.
 */
package com.lansabex.emm.rs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storagePermissionFollowsGrant() {
        // The storage check is false until WRITE_EXTERNAL_STORAGE is granted.
        assertFalse(PermissionUtil.isCheckedAndroidStoragePermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionUtil.isCheckedAndroidStoragePermission(app));
    }

    @Test
    public void missingWriteSettingsOpensItsScreen() {
        // With the default app-op mode the check passes and starts no activity.
        assertTrue(PermissionUtil.isCheckedAndroidSettingPermission(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Once OPSTR_WRITE_SETTINGS is errored for this uid and package, the check fails and
        // launches ACTION_MANAGE_WRITE_SETTINGS aimed at this package through a package: URI.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(PermissionUtil.isCheckedAndroidSettingPermission(app));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
