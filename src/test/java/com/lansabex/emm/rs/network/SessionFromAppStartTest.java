/*
 * Starts sessions the way a user would: a code typed into ERSActivity and the Start button
 * clicked. The relay address and a validated network are set up before the activity exists. The
 * ERSService built here is handed to the activity's bindService through the shadow application.
 * idle() advances the fake main-looper clock in 20 ms steps alongside 20 ms real sleeps, so looper
 * work and socket threads move on together. Each test ends through LoopbackSession.end.
 */
package com.lansabex.emm.rs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.activity.ERSActivity;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.EnvStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import relay.RelayStub;

/** The code entry of the launcher screen with the relay stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SessionFromAppStartTest
{
    RelayStub relay;
    ERSService service;
    ERSActivity activity;

    @Before
    public void setUp() throws Exception
    {
        relay = new RelayStub(0, Files.createTempDirectory("relay").toFile());
        int port = relay.start();
        Application app = RuntimeEnvironment.getApplication();
        EnvStorage.getInstance(app).setval("ONPREM_IP", "127.0.0.1");
        EnvStorage.getInstance(app).setval("ONPREM_PORT", port);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);

        service = Robolectric.buildService(ERSService.class).create().get();
        // Robolectric performs no real bind. Mapping ERSService's component to this service's
        // binder makes the activity's bindService connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ERSService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(ERSActivity.class).setup().get();
        // One second lets the bind and the activity's startup work run before any test begins.
        idle(1000);
    }

    @After
    public void tearDown() throws Exception
    {
        LoopbackSession.end(relay, service);
    }

    void idle(long ms) throws InterruptedException
    {
        // The loop runs ceil(ms/20) steps; idle(200), for example, makes 10 steps of 20 ms on each
        // clock.
        for (long t = 0; t < ms; t += 20)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    void idleUntil(String what, BooleanSupplier done) throws InterruptedException
    {
        // The deadline is 10 s of real time. done is checked before each step, so a condition that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(20);
        }
    }

    void start(String code) throws InterruptedException
    {
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        activity.findViewById(R.id.startButton).performClick();
        // 200 ms lets the click's work reach the service and the socket threads.
        idle(200);
    }

    String errorText()
    {
        return ((TextView) activity.findViewById(R.id.errorView)).getText().toString();
    }

    @Test
    public void codeStartsTheSessionAndTheScreenCloses() throws Exception
    {
        start("001234");
        // The code "001234" joins room "234", which the relay sees in its type 1 packet.
        assertEquals("234", relay.waitFor(1, 10000).get("ROOMNO"));
        assertNotNull(relay.waitFor(3, 10000));
        relay.command("join");

        // Success shows up as a toast, then the launcher screen finishes itself.
        idleUntil("started", () -> activity.getString(R.string.remoteSupportStarted).equals(ShadowToast.getTextOfLatestToast()));
        idleUntil("screen closed", () -> activity.isFinishing());
    }

    @Test
    public void refusedCodesAndNoRelayShowErrors() throws Exception
    {
        for (String code : new String[] { "003234", "ab1234", "011234" })
        {
            start(code);
            // Each of these codes is rejected with the invalid-code message; the code is the
            // assertion message, so a failure names it.
            assertEquals(code, activity.getString(R.string.invalidCodeErrMsg), errorText());
        }

        // An empty relay IP gives the cannot-connect error and opens the relay settings dialog.
        // The dialog is dismissed so it does not sit over the next start.
        EnvStorage.getInstance(activity).setval("ONPREM_IP", "");
        start("001234");
        assertEquals(activity.getString(R.string.cannot_connect_to_server), errorText());
        assertTrue("relay settings dialog", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        EnvStorage.getInstance(activity).setval("ONPREM_IP", "127.0.0.1");
        // With the relay closed the connection fails later on another thread, so the error text is
        // waited for instead of checked at once.
        relay.close();
        start("001234");
        idleUntil("no relay", () -> activity.getString(R.string.cannot_connect_to_server).equals(errorText()));
    }

    @Test
    public void userStopTellsTheRelayAndTheScreenComesBack() throws Exception
    {
        start("001234");
        assertNotNull(relay.waitFor(3, 10000));
        relay.command("join");
        idleUntil("screen closed", () -> activity.isFinishing());

        // the user opens the app again and stops the session
        activity = Robolectric.buildActivity(ERSActivity.class).setup().get();
        idle(500);
        activity.findViewById(R.id.stopButton).performClick();
        // The stop button asks for confirmation, and clicking the dialog's second button goes on
        // with the stop.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_second_btn).performClick();
        // The relay receives a type 4 packet whose MSG is the user-stop text.
        assertEquals(activity.getString(R.string.disconnect_msg_user_stop_connection), relay.waitFor(4, 5000).get("MSG"));

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        String elapsed = activity.getString(R.string.ers_notification_time_title);
        // The end notification is titled remoteSupportFinished and its text starts with the
        // elapsed-time title.
        idleUntil("session end notification", () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                activity.getString(R.string.remoteSupportFinished).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(elapsed)));
        // started at the end of the session end, after the notification
        idleUntil("screen comes back", () ->
        {
            // getNextStartedActivity removes each intent it returns, so the loop moves past other
            // started activities until ERSActivity appears.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return i != null && ERSActivity.class.getName().equals(i.getComponent().getClassName());
        });
    }
}
