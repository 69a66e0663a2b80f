package com.lansabex.emm.rs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lansabex.emm.rs.common.ERSConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ERSConfig.rsModeSettings(app);
    }

    @Test
    public void pushTextValidationAndParsing() {
        assertFalse(PushUtil.isValidPushText(null));
        assertFalse(PushUtil.isValidPushText("ROOMNO:001234"));
        assertTrue(PushUtil.isValidPushText("[ROOMNO:001234]"));
        HashMap map = PushUtil.parsePushMap("[ROOMNO:001234;RELAYADDR:127.0.0.1;URL:http://h:1;junk]");
        assertEquals(3, map.size());
        assertEquals("001234", map.get("ROOMNO"));
        assertEquals("http://h:1", map.get("URL"));
    }

    @Test
    public void pushSavesRelayAndHandsRoomToActivity() {
        ERSConfig.UseServerSettingMode = true;
        ERSConfig.UseSilentMode = false;
        final List<Message> got = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        };
        String extra = "com.lansabex.emm.emmagent.intent.extra.MESSAGE";
        PushUtil.ReceivePush(app, new Intent().putExtra(extra, "[ROOMNO:1234;RELAYADDR:127.0.0.1;RELAYPORT:7000]"), handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        assertEquals("127.0.0.1", EnvStorage.getInstance(app).getval("ONPREM_IP", ""));
        assertEquals(7000, EnvStorage.getInstance(app).getval("ONPREM_PORT", -1));

        PushUtil.ReceivePush(app, new Intent().putExtra(extra, "[ROOMNO:001234;RELAYADDR:127.0.0.2]"), handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(210712, got.get(0).what);
        assertEquals("001234", got.get(0).obj);
        assertEquals("127.0.0.2", EnvStorage.getInstance(app).getval("ONPREM_IP", ""));
        assertEquals(-1, EnvStorage.getInstance(app).getval("ONPREM_PORT", 0));
    }
}
