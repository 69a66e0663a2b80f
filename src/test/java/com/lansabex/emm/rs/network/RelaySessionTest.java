/*
 * Runs whole sessions between ERSService and RelayStub over loopback. Each test gets a fresh relay
 * and service from LoopbackSession, and tearDown ends both. startSession drives the handshake
 * until the service state is CONNECTED. The main looper runs on Robolectric's fake clock while the
 * socket threads run in real time, so every wait goes through idleUntil, which advances the looper
 * by the real time that has passed. The relay's waitFor(type, ms) and packets(type) look up what
 * the device sent by packet type, where type -1 marks the device closing a socket.
 */
package com.lansabex.emm.rs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.common.ERSConstants.ServiceState;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.screen.ScreenConfig;
import com.lansabex.emm.rs.service.ERSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import relay.RelayStub;

/** A session of the service with the relay stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class RelaySessionTest
{
    /**
     * The prefix of the service's broadcast actions; the tests append names such as
     * START_CONNECTION_SERVICE.
     */
    static final String ACTION = "com.lansabex.emm.rs.intent.action.";

    RelayStub relay;
    ERSService service;
    /**
     * A thread-safe list, because the test thread reads it while the service may append to it from
     * elsewhere.
     */
    final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        relay = new RelayStub(0, Files.createTempDirectory("relay").toFile());
        service = LoopbackSession.service(relay, callbacks);
        // a validated network, so a stop tells the relay
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
    }

    @After
    public void tearDown() throws Exception
    {
        LoopbackSession.end(relay, service);
    }

    /**
     * Replaces the active network's capabilities with exactly those given. Calling it with no
     * arguments leaves a network with no capabilities, which networkLossEndsTheSession uses.
     */
    void setNetwork(int... capabilities)
    {
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilities)
        {
            shadowOf(caps).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
    }

    void idleUntil(String what, BooleanSupplier done) throws InterruptedException
    {
        // last is the real time up to which the looper has already been advanced.
        long start = System.currentTimeMillis(), last = start;
        while (!done.getAsBoolean())
        {
            // The deadline is measured on the real clock, 10 s from the first check.
            assertTrue("timed out waiting for " + what, last - start < 10000);
            Thread.sleep(20);
            // the fake clock (SystemClock) moves only with the looper: keep it with real time
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        // A final idle runs tasks that are already due, so the effects behind the satisfied
        // condition are processed before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The relay's START_CONNECTION_SERVICE path up to the helper's join. */
    void startSession() throws Exception
    {
        // The intent goes straight to the service's receive handler, not through the broadcast
        // system.
        service.onBroadcastReceive(service, new Intent(ACTION + "START_CONNECTION_SERVICE"));
        // The type 3 packet is the device info, sent once the device has its key from the relay.
        assertNotNull("device info", relay.waitFor(3, 10000));
        // The relay answers the join command with what it sent. Any other reply means the join did
        // not go out.
        assertEquals("sent 33", relay.command("join"));
        idleUntil("connected", () -> service.State == ServiceState.CONNECTED);
    }

    /**
     * Scans every posted notification for one whose given extra (title or text) equals the string
     * resource.
     */
    boolean notified(String extra, int resId)
    {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
        {
            if (service.getString(resId).equals(String.valueOf(n.extras.getCharSequence(extra))))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void handshakeJoinsTheRoomAndRttProbesAreEchoed() throws Exception
    {
        startSession();

        // Packets of types 1 and 2 both carry room "234", taken from the code "001234" that
        // LoopbackSession sets.
        RelayStub.Packet room = relay.waitFor(1, 1000);
        assertEquals("234", room.get("ROOMNO"));
        assertEquals("234", relay.waitFor(2, 1000).get("ROOMNO"));
        // the device info came AES-encrypted with the key the relay sent under the device's RSA key
        assertEquals("2.1.0", relay.waitFor(3, 0).get("AGENTVER"));
        // Requires 30 type 11 packets within 5 s. The average RTT, -1 until measured, is then
        // checked.
        assertTrue(relay.waitCount(11, 30, 5000));
        idleUntil("RTT", () -> QOSManager.getInstance().getAvgRTT() != -1);
        assertTrue(notified(Notification.EXTRA_TEXT, R.string.remoteSupportStarted));
    }

    @Test
    public void optionsAndRecordingStateReachTheDevice() throws Exception
    {
        startSession();

        // "options 3" takes QOSManager out of auto mode, and "options 0" below puts it back.
        relay.command("options 3");
        idleUntil("fixed scale", () -> !QOSManager.getInstance().getIsAuto());
        relay.command("rec 1");
        idleUntil("recording", ScreenConfig::isUseRecodingStatus);
        relay.command("options 0");
        // Both commands are sent before any wait, so the final check needs both changes to take
        // effect.
        relay.command("rec 0");
        idleUntil("auto, not recording", () -> QOSManager.getInstance().getIsAuto() && !ScreenConfig.isUseRecodingStatus());
    }

    @Test
    public void stickyRestartWithoutAnIntentStartsNothing()
    {
        // A shared static that other tests may have set, so it is cleared before the restart.
        ERSConfig.isActivityResumed = false;
        // Android passes a null intent when it restarts a sticky service, and the service must
        // then stay STOPPED.
        service.onStartCommand(null, 0, 1);
        assertEquals(ServiceState.STOPPED, service.State);
    }

    @Test
    public void helperDisconnectCodeOneEndsWithSessionTimeOut() throws Exception
    {
        startSession();

        // Disconnect code 1 ends the session with the session-timeout title, returns the service
        // to IDLE and closes the device's sockets.
        relay.command("disconnect 1");
        idleUntil("session end", () -> notified(Notification.EXTRA_TITLE, R.string.remoteSupportFinishedSessionTimeout));
        assertEquals(ServiceState.IDLE, service.State);
        assertNotNull("device closed its sockets", relay.waitFor(-1, 5000));
    }

    @Test
    public void stopConnectionBroadcastClosesTheConnectionsAndStartJoinsOnce() throws Exception
    {
        // A real broadcast is delivered on the main looper, so this test waits with idleUntil and
        // packets(3). A blocking waitFor would never idle the looper.
        service.sendBroadcast(new Intent(ACTION + "START_CONNECTION_SERVICE"));
        idleUntil("device info", () -> !relay.packets(3).isEmpty());
        relay.command("join");
        idleUntil("connected", () -> service.State == ServiceState.CONNECTED);

        service.sendBroadcast(new Intent(ACTION + "STOP_CONNECTION_SERVICE"));
        // Two close records: one for the main connection and one for the file connection.
        idleUntil("main and file closed", () -> relay.packets(-1).size() == 2);
        assertEquals(ServiceState.STOPPED, service.State);
        // Type 4 must have arrived (otherwise get fails), but it carries no MSG key.
        assertNull("silently: no message", relay.waitFor(4, 0).get("MSG"));

        service.sendBroadcast(new Intent(ACTION + "START_CONNECTION_SERVICE"));
        // A second device-info packet means a second join. The close count staying at 2 shows the
        // restart opened one session and closed nothing more.
        idleUntil("joined again", () -> relay.packets(3).size() == 2);
        assertEquals("one session open", 2, relay.packets(-1).size());
    }

    @Test
    public void stopServiceBroadcastClosesTheConnectionsAndStopsTheProjection() throws Exception
    {
        AtomicInteger stops = new AtomicInteger();
        // Consent is granted before the session starts, so a projection exists for the stop to
        // end.
        LoopbackSession.grantScreenCapture(new Intent(), stops);
        startSession();

        service.sendBroadcast(new Intent(ACTION + "STOP_SERVICE"));
        idleUntil("main and file closed", () -> relay.packets(-1).size() == 2);
        // STOP_SERVICE makes the service stop itself; Robolectric records this instead of
        // destroying it.
        assertTrue(shadowOf(service).isStoppedBySelf());
        LoopbackSession.awaitSessionThreads();
        service.onDestroy(); // the system ends the stopped service
        // The projection's stop() is counted exactly once, in onDestroy.
        assertEquals("projection stopped", 1, stops.get());

        service.sendBroadcast(new Intent(ACTION + "START_CONNECTION_SERVICE"));
        // Nothing is expected to happen, so there is no condition to wait for: a fixed 300 ms of
        // real time, then the due looper tasks. A type 1 count still at 1 shows no new join.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("its receivers went with the service", 1, relay.packets(1).size());
    }

    @Test
    public void resetTellsTheRelayAndRejoinsTheSameRoom() throws Exception
    {
        startSession();

        service.onBroadcastReceive(service, new Intent(ACTION + "RESET_CONNECTION_SERVICE"));
        // A reset first sends type 4 with CODE "4" and a message, then joins again. A second type
        // 1 packet carries the same room.
        RelayStub.Packet bye = relay.waitFor(4, 5000);
        assertEquals("4", bye.get("CODE"));
        assertEquals("The agent service will be reset", bye.get("MSG"));
        assertTrue("rejoined", relay.waitCount(1, 2, 10000));
        assertEquals("234", relay.packets(1).get(1).get("ROOMNO"));
    }

    @Test
    public void heartbeatsKeepTheSessionAndTheirStopEndsIt() throws Exception
    {
        // The limit is 1 s, and heartbeats come every 100 ms, about ten per limit. The static
        // limit is restored in LoopbackSession.end.
        ConnConfig.heartBeatLimit = 1000;
        relay.heartbeatMs = 100;
        startSession();

        // the watchdog starts watching 5 s after the join
        long end = System.currentTimeMillis() + 7000;
        // Seven seconds gives the watchdog 2 s past its start, twice the limit, with heartbeats
        // flowing, and the session must still be connected.
        idleUntil("watchdog running", () -> System.currentTimeMillis() > end);
        assertEquals(ServiceState.CONNECTED, service.State);

        // With heartbeats stopped the watchdog ends the session, and the service reports
        // onServiceDisconnectionCompleted.
        relay.command("hb off");
        // the state turns IDLE just before the callbacks run
        idleUntil("watchdog", () -> callbacks.contains("onServiceDisconnectionCompleted"));
        assertEquals(ServiceState.IDLE, service.State);
    }

    @Test
    public void relayErrorCodeAndNewerRequiredVersionReachTheScreen() throws Exception
    {
        // The relay asks for 2.1.1, newer than the device's 2.1.0, so onAgentUpdateCheck:true is
        // expected.
        relay.command("set REQAGENTVER 2.1.1");
        startSession();

        // one-shot callbacks that remove themselves while the service notifies them
        ERSService.EMMRSBinder binder = (ERSService.EMMRSBinder) service.binder;
        List<String> once = new CopyOnWriteArrayList<>();
        for (String name : new String[] { "first", "second" })
        {
            ERSService.IServiceCallback[] self = new ERSService.IServiceCallback[1];
            // The one-element array lets the proxy's handler refer to the proxy itself. equals is
            // answered by identity so removeServiceCallback can find it; every other method
            // returns null.
            self[0] = (ERSService.IServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ERSService.IServiceCallback.class }, (p, m, a) ->
            {
                if (m.getName().equals("onServiceError"))
                {
                    once.add(name);
                    // Removing itself during the notification must not skip the other one-shot
                    // callback or stop the error from reaching the recorded callbacks.
                    binder.removeServiceCallback(self[0]);
                }
                return m.getName().equals("equals") ? p == a[0] : null;
            });
            binder.addServiceCallback(self[0]);
        }

        relay.command("error 2007");
        idleUntil("error callback", () -> callbacks.contains("onServiceError:2007"));
        idleUntil("both one-shot callbacks", () -> once.size() == 2);
        assertTrue(callbacks.contains("onAgentUpdateCheck:true"));
        // The error code arrives as given, and no error callback with code 0 is made.
        assertFalse(callbacks.contains("onServiceError:0"));
    }

    @Test
    public void networkLossEndsTheSession() throws Exception
    {
        startSession();

        // No capabilities means no network. CONNECTIVITY_ACTION is then delivered straight to the
        // receive handler.
        setNetwork();
        service.onBroadcastReceive(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("session end", () -> service.State == ServiceState.IDLE);
        assertNotNull("device closed its sockets", relay.waitFor(-1, 5000));
        // With no network the device sends no type 4 packet to the relay, even though it closes
        // its sockets.
        assertTrue("no network, nothing sent", relay.packets(4).isEmpty());
    }
}
