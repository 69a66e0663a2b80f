/*
 * Checks how push texts are validated and parsed, and what a push does next: it stores the relay
 * address, and with a valid room it either hands the room to a handler or starts ERSService. The
 * last test runs the whole path against a RelayStub on a free local port. It sets the config
 * statics as a fresh process has them and checks that the room reaches the relay in the device's
 * first main packet.
 */
package com.lansabex.emm.rs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.network.LoopbackSession;
import com.lansabex.emm.rs.receiver.SMSReceiver;
import com.lansabex.emm.rs.service.ERSService;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import relay.RelayStub;

@RunWith(RobolectricTestRunner.class)
public class PushUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RelayStub relay;
    private ERSService service;

    @After
    public void tearDown() throws Exception {
        // The tests change ERSConfig statics; rsModeSettings and ScreenMode 1 put them back, and a
        // session that was started is ended against its relay.
        ERSConfig.rsModeSettings(app);
        ERSConfig.ScreenMode = 1;
        if (service != null) {
            LoopbackSession.end(relay, service);
        }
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
        // The 4-digit room is not handed on, but the relay address and port are stored all the
        // same.
        assertTrue(got.isEmpty());
        assertEquals("127.0.0.1", EnvStorage.getInstance(app).getval("ONPREM_IP", ""));
        assertEquals(7000, EnvStorage.getInstance(app).getval("ONPREM_PORT", -1));

        PushUtil.ReceivePush(app, new Intent().putExtra(extra, "[ROOMNO:001234;RELAYADDR:127.0.0.2]"), handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(210712, got.get(0).what);
        assertEquals("001234", got.get(0).obj);
        assertEquals("127.0.0.2", EnvStorage.getInstance(app).getval("ONPREM_IP", ""));
        // This push has no RELAYPORT, and reading with a default of 0 still gives -1. So -1 was
        // stored, and the 7000 saved before is replaced.
        assertEquals(-1, EnvStorage.getInstance(app).getval("ONPREM_PORT", 0));
    }

    @Test
    public void pushToANewProcessStoresTheRelayAndStartsTheRoom() throws Exception {
        // the statics as a new process has them: no screen has run rsModeSettings
        ERSConfig.UseServerSettingMode = false;
        ERSConfig.SupportAndroidQ = false;
        ERSConfig.ScreenMode = 1;
        ERSConfig.isActivityResumed = false;
        ERSConfig.isMainActivityDestroyed = true;
        relay = new RelayStub(0, Files.createTempDirectory("relay").toFile());
        int port = relay.start();
        String extra = "com.lansabex.emm.emmagent.intent.extra.MESSAGE";

        app.sendBroadcast(new Intent(SMSReceiver.ACTION_PUSH_MESSAGE).putExtra(extra, "[ROOMNO:02731;RELAYADDR:127.0.0.1;RELAYPORT:" + port + "]"));
        shadowOf(Looper.getMainLooper()).idle();
        // A 5-digit room starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(SMSReceiver.ACTION_PUSH_MESSAGE).putExtra(extra, "[ROOMNO:002731;RELAYADDR:127.0.0.1;RELAYPORT:" + port + "]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", EnvStorage.getInstance(app).getval("ONPREM_IP", ""));
        assertEquals(port, EnvStorage.getInstance(app).getval("ONPREM_PORT", -1));
        Intent start = shadowOf(app).getNextStartedService();
        // The service gets only the last three digits of 002731, the same split ConfigUtil makes
        // for 001234.
        assertEquals("731", start.getStringExtra("ROOMNO"));

        service = Robolectric.buildService(ERSService.class, start).create().startCommand(0, 1).get();
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertTrue(consent.getBooleanExtra("JOIN_ROOM", false));
        // The service first asks for consent through an activity with JOIN_ROOM set; packet type 1
        // reaches the relay only after that request is granted.
        LoopbackSession.grantScreenCapture(consent, new AtomicInteger());
        assertEquals("731", relay.waitFor(1, 10000).get("ROOMNO"));
    }
}
