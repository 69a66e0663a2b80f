/*
 * Checks the room-code rules and the on-premises relay settings stored in EnvStorage, from which
 * ConfigUtil sets ConnConfig and starts ERSService for a room.
 */
package com.lansabex.emm.rs.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lansabex.emm.rs.network.ConnConfig;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.EnvStorage;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void roomCodeValidation() {
        StringBuilder site = new StringBuilder();
        // A valid code writes its site prefix, "00", into the builder. 002345 is valid as well,
        // while 003234 and the 5-digit 00123 are refused.
        assertTrue(ConfigUtil.isValidRoomNumber("001234", site));
        assertEquals("00", site.toString());
        assertTrue(ConfigUtil.isValidRoomNumber("002345", new StringBuilder()));
        assertFalse(ConfigUtil.isValidRoomNumber("003234", new StringBuilder()));
        assertFalse(ConfigUtil.isValidRoomNumber("00123", new StringBuilder()));
    }

    @Test
    public void onPremRelayComesFromStoredSettings() {
        // A setting is still needed until both ONPREM_IP and ONPREM_PORT are stored.
        assertTrue(ConfigUtil.isNeedSetting(app));
        EnvStorage.getInstance(app).setval("ONPREM_IP", "127.0.0.1");
        assertTrue(ConfigUtil.isNeedSetting(app));
        EnvStorage.getInstance(app).setval("ONPREM_PORT", 7000);
        assertFalse(ConfigUtil.isNeedSetting(app));

        // For site 00 the stored port serves both the main and the file connection, so both read
        // 7000; sites 01 and ab are refused.
        assertTrue(ConfigUtil.settingServerIP(app, "00", new HashMap()));
        assertEquals("127.0.0.1", ConnConfig.getRelayServerIP());
        assertEquals(7000, ConnConfig.getRelayServerPort());
        assertEquals(7000, ConnConfig.getRelayServerFilePort());
        assertFalse(ConfigUtil.settingServerIP(app, "01", new HashMap()));
        assertFalse(ConfigUtil.settingServerIP(app, "ab", new HashMap()));
    }

    @Test
    public void codeStartsServiceWithItsRoom() {
        EnvStorage.getInstance(app).setval("ONPREM_IP", "127.0.0.1");
        EnvStorage.getInstance(app).setval("ONPREM_PORT", 7000);
        // Site 01 starts nothing, while 001234 starts ERSService with only its last three digits,
        // 234.
        ConfigUtil.startServiceForRoom(app, "011234", new HashMap());
        assertNull(shadowOf(app).getNextStartedService());

        ConfigUtil.startServiceForRoom(app, "001234", new HashMap());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ERSService.class.getName(), started.getComponent().getClassName());
        assertEquals("234", started.getStringExtra("ROOMNO"));
    }
}
