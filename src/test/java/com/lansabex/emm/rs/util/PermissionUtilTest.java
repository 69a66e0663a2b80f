package com.lansabex.emm.rs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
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
        assertFalse(PermissionUtil.isCheckedAndroidStoragePermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionUtil.isCheckedAndroidStoragePermission(app));
    }

    @Test
    public void missingWriteSettingsOpensItsScreen() {
        assertFalse(PermissionUtil.isCheckedAndroidSettingPermission(app));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
