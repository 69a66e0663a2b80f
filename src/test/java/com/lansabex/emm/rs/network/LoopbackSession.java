package com.lansabex.emm.rs.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;

import com.lansabex.emm.rs.activity.MediaProjectionActivity;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.filemanager.FileSender;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.EnvStorage;
import com.lansabex.emm.rs.util.config.ConfigUtil;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import relay.RelayStub;

/** Test helper: a service set to the relay stand-in on loopback, and the end of all a test started (tests share the statics). */
public class LoopbackSession
{
    /** Starts the relay; a created service set to it and room 001234, its callbacks recorded as "name:arg". */
    public static ERSService service(RelayStub relay, List<String> callbacks) throws Exception
    {
        awaitSessionThreads(); // of an earlier test that did not wait for its end
        // start() returns the port the relay listens on, which is stored below as ONPREM_PORT.
        int port = relay.start();
        QOSManager.getInstance(); // its handler needs the main looper
        ERSService service = Robolectric.buildService(ERSService.class).create().get();
        ERSConfig.rsModeSettings(service);
        EnvStorage.getInstance(service).setval("ONPREM_IP", "127.0.0.1");
        EnvStorage.getInstance(service).setval("ONPREM_PORT", port);
        // Applying the stored IP and port must succeed. Otherwise the test fails here instead of
        // timing out later on a connection.
        assertTrue(ConfigUtil.settingServerIP(service, "00", new HashMap()));
        // Every relay test then expects room "234" in the join packets.
        ConnConfig.setRoomNo("001234");
        ((ERSService.EMMRSBinder) service.binder).addServiceCallback((ERSService.IServiceCallback) Proxy.newProxyInstance(
                LoopbackSession.class.getClassLoader(), new Class<?>[] { ERSService.IServiceCallback.class }, (proxy, method, args) ->
                {
                    // Each callback is recorded as its method name, plus ":" and the first
                    // argument if there is one, for example "onServiceError:2007" or
                    // "onServiceDisconnectionCompleted". Returning null suits the void callbacks.
                    callbacks.add(method.getName() + (args == null ? "" : ":" + args[0]));
                    return null;
                }));
        return service;
    }

    /**
     * Gives MediaProjectionActivity (started with intent) the system's consent: a projection
     * whose stop() calls are counted in stops.
     */
    public static void grantScreenCapture(Intent intent, AtomicInteger stops)
    {
        // attachInterface makes queryLocalInterface on this Binder return the proxy itself, so the
        // side that receives the extra gets the fake IMediaProjection directly.
        Binder binder = new Binder();
        binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(LoopbackSession.class.getClassLoader(),
                new Class<?>[] { IMediaProjection.class }, (proxy, method, args) ->
                {
                    switch (method.getName())
                    {
                        case "stop": stops.incrementAndGet(); return null;
                        case "asBinder": return binder;
                        // Returning null from a proxy method with a primitive return type throws a
                        // NullPointerException, so int and boolean methods get 0 and false.
                        default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                }), IMediaProjection.class.getName());
        Activity consent = Robolectric.buildActivity(MediaProjectionActivity.class, intent).setup().get();
        // The activity asks for consent with startActivityForResult. That same request is answered
        // with RESULT_OK and the binder in the projection extra.
        Intent ask = shadowOf(consent).getNextStartedActivityForResult().intent;
        shadowOf(consent).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder));
    }

    /** Closes the relay, waits for the session threads, then destroys the service. */
    public static void end(RelayStub relay, ERSService service) throws InterruptedException
    {
        // relay is null when setup failed before it was created.
        if (relay != null)
        {
            relay.close();
        }
        awaitSessionThreads();
        // The service is destroyed only after its threads have stopped, so none of them runs
        // against a destroyed service.
        service.onDestroy();
        // heartBeatLimit is static and a heartbeat test lowers it to 1000, so 15000 is put back
        // for the next test.
        ConnConfig.heartBeatLimit = 15000;
    }

    /** Waits until the app's session threads (receivers, watchdog, RTT probes, file sender) have ended. */
    static void awaitSessionThreads() throws InterruptedException
    {
        // A 10-second real-time deadline. After it the assertion fails instead of hanging the
        // build.
        long end = System.currentTimeMillis() + 10000;
        // Session threads are recognised either by the name "AsyncRunner" or by their class.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AsyncRunner")
                || t instanceof PacketReceiver || t instanceof FileSender.FileSendThread))
        {
            assertTrue("session threads still running", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
