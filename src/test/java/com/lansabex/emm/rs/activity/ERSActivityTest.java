/*
 * Drives ERSActivity against a real ERSService bound through Robolectric and, where a connection
 * is needed, a RelayStub listening on a local port whose address is written into EnvStorage before
 * launch. Each test stores settings, launches with an intent and steps the main looper with idle
 * or idleUntil. It then checks visible views, toasts, dialogs, stored settings, service state or
 * the packets the relay received. setUp resets shared static config and marks the network up;
 * tearDown restores the manufacturer and hands the relay and service to LoopbackSession.end. Room
 * codes are six digits: the third selects mode 1 or 2, and the last three reach the relay as
 * ROOMNO.
 */
package com.lansabex.emm.rs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.activity.view.CustomDialog;
import com.lansabex.emm.rs.activity.view.PopupWebView;
import com.lansabex.emm.rs.activity.view.RelayIpPortDialog;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.common.ERSConstants;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;
import com.lansabex.emm.rs.network.ConnConfig;
import com.lansabex.emm.rs.network.DisconnectInfo;
import com.lansabex.emm.rs.network.LoopbackSession;
import com.lansabex.emm.rs.receiver.DAReceiver;
import com.lansabex.emm.rs.receiver.ERSReceiver;
import com.lansabex.emm.rs.receiver.SMSReceiver;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.EnvStorage;
import com.lansabex.emm.rs.util.permission.PermissionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import relay.RelayStub;

/** The main screen started as the launcher does, with the service bound. */
@RunWith(RobolectricTestRunner.class)
public class ERSActivityTest {
    /**
     * Extra key that carries the push text in SMSReceiver.ACTION_PUSH_MESSAGE broadcasts.
     */
    static final String PUSH_EXTRA = "com.lansabex.emm.emmagent.intent.extra.MESSAGE";

    Application app;
    ERSService service;
    ActivityController<ERSActivity> controller;
    ERSActivity activity;
    /**
     * Stays null in tests that start no relay; tearDown passes it on either way.
     */
    RelayStub relay;
    /**
     * Read when the test instance is created, before any test overwrites Build.MANUFACTURER, so
     * tearDown can put the real value back.
     */
    String manufacturer = Build.MANUFACTURER;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static settings outlive a single test, so they are set to known values here before each
        // one.
        ERSConfig.ScreenMode = 1;
        ConnConfig.roomNo = "";
        // Every test starts with a validated internet connection; only
        // networkDownWhileConnectingStopsConnection drops it.
        setNetwork(true);
        service = Robolectric.buildService(ERSService.class).create().get();
        // Registering the binder lets the activity's bindService connect to this same service
        // object, whose State the tests read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ERSService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        LoopbackSession.end(relay, service);
    }

    /**
     * Going down replaces the active network's capabilities with an empty set. It sends no
     * broadcast, so callers send CONNECTIVITY_ACTION themselves.
     */
    void setNetwork(boolean up) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the relay stand-in and stores it as the relay setting. */
    int startRelay() throws Exception {
        // start returns the port the relay listens on, and that port and the loopback address
        // become the stored relay setting the app connects to.
        relay = new RelayStub(0, Files.createTempDirectory("relay").toFile());
        int port = relay.start();
        env().setval("ONPREM_IP", "127.0.0.1");
        env().setval("ONPREM_PORT", port);
        return port;
    }

    EnvStorage env() {
        return EnvStorage.getInstance(app);
    }

    /**
     * A null intent means the launcher's own intent. setup takes the activity through create,
     * start and resume, then 600 ms of looper time lets startup messages run.
     */
    ERSActivity launch(Intent intent) throws Exception {
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        controller = Robolectric.buildActivity(ERSActivity.class, intent).setup();
        activity = controller.get();
        idle(600);
        return activity;
    }

    /**
     * Each 20 ms looper step is followed by a short real sleep, so work on other threads, such as
     * the relay socket, can post its results. idle(600) is 30 steps and about 150 ms of wall time.
     */
    void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * The 10 s deadline is wall-clock time, checked between idle(40) rounds, and a timeout fails
     * with the name of what was awaited.
     */
    void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(40);
        }
    }

    /**
     * Only a Dialog or an ERSActivity is accepted as root, and the view found must be a TextView.
     */
    String text(Object root, int id) {
        View v = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((ERSActivity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Setting the text fires the field's watchers, which enable or disable the start button.
     */
    void typeCode(String code) {
        ((EditText) activity.findViewById(R.id.code)).setText(code);
    }

    Intent roomIntent(String code) {
        return new Intent(app, ERSActivity.class).putExtra("ROOM_NUMBER", code);
    }

    // The code entry at launch, and the code field rule.
    @Test
    public void launchShowsCodeEntryWithLinksVersionAndMenu() throws Exception {
        env().setval("ONPREM_IP", "127.0.0.1");
        env().setval("ONPREM_PORT", 7000);
        launch(null);
        // Layout status 2 is the code entry view: the room and bottom layouts show and the licence
        // layout is hidden.
        assertEquals(2, activity.getLayoutStatus());
        assertTrue(shown(R.id.ers_base_room) && shown(R.id.bottom_layout) && !shown(R.id.ers_base_elm));
        assertTrue(shown(R.id.eula_link) && shown(R.id.opensoure_link));
        assertEquals(activity.getString(R.string.ers_version) + " 2.1.0(210)", text(activity, R.id.version_text_view));
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_silentmoderun).isVisible() && menu.findItem(R.id.action_settingrun).isVisible());

        // Start is enabled only for a six-digit code; "00123" has five digits and "abc" has none,
        // so both leave it disabled.
        View start = activity.findViewById(R.id.startButton);
        assertFalse(start.isEnabled());
        typeCode("00123");
        assertFalse(start.isEnabled());
        typeCode("001234");
        assertTrue(start.isEnabled());
        typeCode("abc");
        assertFalse(start.isEnabled());
    }

    // The licence screen on a Samsung device; no key, then a refused licence status.
    @Test
    public void samsungShowsLicenceScreenThatNoKeyPasses() throws Exception {
        // Set before launch so the activity takes the licence path.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        launch(null);
        assertEquals(1, activity.getLayoutStatus());
        assertTrue(shown(R.id.ers_base_elm) && !shown(R.id.ers_base_room));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activateButton).getVisibility());
        // The toast appears at launch, before any licence broadcast arrives.
        assertEquals(activity.getString(R.string.checking_license_activation), ShadowToast.getTextOfLatestToast());

        // A failed licence status keeps the licence screen up and leaves the licence unchecked.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 201));
        idle(400);
        assertEquals(1, activity.getLayoutStatus());
        assertTrue(shown(R.id.elmerrorView) && shown(R.id.activateButton));
        assertEquals(String.format(activity.getString(R.string.ers_err_license), "ELM : 201"), text(activity, R.id.elmerrorView));
        assertFalse(EnterpriseLDManager.isLicenseChecked(app));
    }

    // Rule: the licence screen leaves only when Knox reports both licences (R+: KPE and BCK).
    @Test
    public void licenceSuccessBroadcastsRecordStatusAndOpenCodeEntry() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        env().setval("ONPREM_IP", "127.0.0.1");
        env().setval("ONPREM_PORT", 7000);
        launch(null);
        // The first licence result alone is not enough: layout status stays 1 until the second one
        // arrives.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0));
        idle(300);
        assertEquals(1, activity.getLayoutStatus());
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "success")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0));
        idle(600);
        // Both flags are stored together as one bit mask in LICENSE_STATUS.
        assertEquals(EnterpriseLDManager.LicenseStatus.KPE | EnterpriseLDManager.LicenseStatus.BCK, env().getval("LICENSE_STATUS", 0));
        assertEquals(2, activity.getLayoutStatus());
        assertTrue(shown(R.id.ers_base_room) && !shown(R.id.ers_base_elm));
    }

    // Relay settings, its checks, and the next connect using them.
    @Test
    public void relayDialogChecksStoresAndNextConnectUsesIt() throws Exception {
        launch(null);
        // No relay address was stored, so the relay dialog opened by itself at launch.
        Dialog auto = ShadowDialog.getLatestDialog();
        assertTrue("opens by itself with no relay stored", auto instanceof RelayIpPortDialog && auto.isShowing());
        auto.dismiss();

        // Values stored after launch are read again when the menu opens the dialog, which fills
        // both fields with them.
        env().setval("ONPREM_IP", "127.0.0.2");
        env().setval("ONPREM_PORT", 7000);
        shadowOf(activity).clickMenuItem(R.id.action_settingrun);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != auto && dialog.isShowing());
        EditText ip = dialog.findViewById(R.id.edittext);
        EditText port = dialog.findViewById(R.id.edittextPort);
        View ok = dialog.findViewById(R.id.general_ok_btn);
        assertEquals("127.0.0.2", ip.getText().toString());
        assertEquals("7000", port.getText().toString());
        // An empty port disables OK outright, while an out-of-range port such as 70000, above
        // 65535, is rejected only on click, with a toast.
        port.setText("");
        assertFalse(ok.isEnabled());
        port.setText("70000");
        ok.performClick();
        idle(20);
        assertEquals(activity.getString(R.string.ers_ipport_invalid_port), ShadowToast.getTextOfLatestToast());
        // Builds a 129-character address of 'a's; it is refused and the dialog stays open.
        ip.setText(new String(new char[129]).replace('\0', 'a'));
        port.setText("7000");
        ok.performClick();
        idle(20);
        assertEquals(activity.getString(R.string.ers_ipport_invalid_address), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        relay = new RelayStub(0, Files.createTempDirectory("relay").toFile());
        int relayPort = relay.start();
        ip.setText("127.0.0.1");
        port.setText(String.valueOf(relayPort));
        // Valid values close the dialog and are stored at once, so the next start connects to the
        // relay just started.
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("127.0.0.1", env().getval("ONPREM_IP", ""));
        assertEquals(relayPort, env().getval("ONPREM_PORT", -1));

        typeCode("001234");
        activity.findViewById(R.id.startButton).performClick();
        // Code "001234" reaches the relay as ROOMNO "234".
        assertEquals("234", relay.waitFor(1, 10000).get("ROOMNO"));
    }

    // The silent mode screen stores the switch at once.
    @Test
    public void silentModeScreenStoresTheSwitch() throws Exception {
        startRelay();
        launch(null);
        shadowOf(activity).clickMenuItem(R.id.action_silentmoderun);
        // The menu item starts SilentModeActivity, which Robolectric records rather than runs, so
        // the test builds it from that intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SilentModeActivity.class.getName(), next.getComponent().getClassName());
        SilentModeActivity silent = Robolectric.buildActivity(SilentModeActivity.class, next).setup().get();
        Switch sw = silent.findViewById(R.id.silentmode_switch);
        assertFalse(sw.isChecked());
        // Each click stores the new value at once. The defaults passed to getval are the opposite
        // of the expected value, so only a stored value passes.
        sw.performClick();
        assertTrue(env().getval("SILENTMODE", false));
        sw.performClick();
        assertFalse(env().getval("SILENTMODE", true));
    }

    // 210712 rules: mode 1 starts only in silent mode, otherwise fills the code.
    @Test
    public void mode1CodeStartsOnlyInSilentMode() throws Exception {
        startRelay();
        env().setval("SILENTMODE", false);
        // With SILENTMODE false, a mode-1 code only fills the field: the service stays STOPPED and
        // the relay receives nothing.
        launch(roomIntent("001234"));
        assertEquals("001234", text(activity, R.id.code));
        assertEquals(ERSConstants.ServiceState.STOPPED, service.State);
        assertTrue(relay.packets(1).isEmpty());

        env().setval("SILENTMODE", true);
        // newIntent delivers a second code to the running activity; with silent mode now on it
        // connects, and no forced start is marked.
        controller.newIntent(roomIntent("001235"));
        idle(400);
        assertEquals("235", relay.waitFor(1, 10000).get("ROOMNO"));
        assertFalse(env().getval("FORCE_START_MODE", false));
    }

    // 210712 rules: mode 2 starts even with silent mode off, and marks a forced start.
    @Test
    public void mode2CodeForcesStart() throws Exception {
        startRelay();
        // SILENTMODE is not set here, yet the mode-2 code connects and sets FORCE_START_MODE.
        launch(roomIntent("002234"));
        assertEquals("234", relay.waitFor(1, 10000).get("ROOMNO"));
        assertTrue(env().getval("FORCE_START_MODE", false));
    }

    // EULA and open-source licences in the popup web view.
    @Test
    public void linksOpenAssetPagesAndClose() throws Exception {
        env().setval("ONPREM_IP", "127.0.0.1");
        env().setval("ONPREM_PORT", 7000);
        launch(null);
        // Each row holds the link's key, the asset URL the popup loads and the popup title.
        String[][] links = {
                { "eula", "file:///android_asset/eula/rs_onprem_eula.html", activity.getString(R.string.userAggreement) },
                { "license", "file:///android_asset/license/rs_license_texts.html", activity.getString(R.string.TitleOpenSourceLicense) } };
        for (String[] link : links) {
            activity.findViewById(link[0].equals("eula") ? R.id.eula_link : R.id.opensoure_link).performClick();
            idle(100);
            PopupWebView popup = link[0].equals("eula") ? activity.mEulaPopup : activity.mLicensePopup;
            assertTrue(popup.isVisible());
            View view = ReflectionHelpers.getField(popup, "popupView");
            assertEquals(link[2], ((TextView) view.findViewById(R.id.popupTitle)).getText().toString());
            assertEquals(link[1], shadowOf((WebView) view.findViewById(R.id.contentsView)).getLastLoadedUrl());
            // Opening the asset with the prefix stripped proves the page is packaged, not only
            // requested.
            assertNotNull(app.getAssets().open(link[1].substring("file:///android_asset/".length())));

            // a link that no app opens is kept from the popup and nothing crashes; the close button's rect is its own
            shadowOf(app).checkActivities(true);
            WebView web = view.findViewById(R.id.contentsView);
            WebViewClient client = shadowOf(web).getWebViewClient();
            assertTrue(client.shouldOverrideUrlLoading(web, "nothing-opens:x"));
            // The request overload is called through a dynamic proxy that answers every method
            // with the URI, so getUrl returns it.
            assertTrue(client.shouldOverrideUrlLoading(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> Uri.parse("nothing-opens:x"))));
            View close = view.findViewById(R.id.closePopupButton);
            // The rect the popup reports must match the laid-out size of its close button.
            Rect rect = popup.getButtonRect();
            assertTrue(close.getWidth() > 0);
            assertEquals(close.getWidth() + "x" + close.getHeight(), rect.width() + "x" + rect.height());

            close.performClick();
            assertFalse(popup.isVisible());
        }
    }

    // NEED_UPDATE asks; yes opens the store page and closes, no closes.
    @Test
    public void needUpdateAsksAndAnswers() throws Exception {
        env().setval("ONPREM_IP", "127.0.0.1");
        env().setval("ONPREM_PORT", 7000);
        // Each answer gets a fresh launch, because both answers finish the activity.
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            launch(new Intent(app, ERSActivity.class).putExtra("NEED_UPDATE", true));
            AlertDialog dialog = activity.mAlertDialog;
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.ers_newversion_q), shadowOf(dialog).getMessage().toString());
            // Clearing drops the activities started during launch, so the next check sees only
            // what the click started.
            shadowOf(app).clearNextStartedActivities();
            dialog.getButton(button).performClick();
            idle(40);
            Intent store = shadowOf(app).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Robolectric does not check for a handler by default, so the market URI is
                // started and the web fallback is never reached.
                assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
            } else {
                assertNull(store);
            }
            assertTrue(activity.isFinishing());
        }
    }

    // A push while the screen is up stores the relay and starts the room; bad pushes do not.
    @Test
    public void pushWhileScreenUpStoresRelayAndStarts() throws Exception {
        relay = new RelayStub(0, Files.createTempDirectory("relay").toFile());
        int port = relay.start();
        env().setval("ONPREM_IP", "127.0.0.2");
        env().setval("ONPREM_PORT", 7000);
        // Silent mode is on so that the room code in the valid push starts a connection.
        env().setval("SILENTMODE", true);
        launch(null);
        shadowOf(app).clearNextStartedActivities();

        // One push lacks the brackets and the other carries a five-digit code; neither starts an
        // activity.
        for (String bad : new String[] { "ROOMNO:001234", "[ROOMNO:01234;RELAYADDR:127.0.0.1;RELAYPORT:" + port + "]" }) {
            app.sendBroadcast(new Intent(SMSReceiver.ACTION_PUSH_MESSAGE).putExtra(PUSH_EXTRA, bad));
            idle(100);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        app.sendBroadcast(new Intent(SMSReceiver.ACTION_PUSH_MESSAGE)
                .putExtra(PUSH_EXTRA, "[ROOMNO:001234;RELAYADDR:127.0.0.1;RELAYPORT:" + port + "]"));
        idle(100);
        assertEquals("127.0.0.1", env().getval("ONPREM_IP", ""));
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals("001234", up.getStringExtra("ROOM_NUMBER"));
        // The started intent is only recorded, so the test hands it to the running activity
        // itself.
        controller.newIntent(up);
        idle(400);
        assertEquals("234", relay.waitFor(1, 10000).get("ROOMNO"));
    }

    // Network loss while connecting brings the start view back.
    @Test
    public void networkDownWhileConnectingStopsConnection() throws Exception {
        startRelay();
        launch(null);
        typeCode("001234");
        activity.findViewById(R.id.startButton).performClick();
        // The first relay packet shows the connection attempt has reached the relay.
        assertNotNull(relay.waitFor(1, 10000));
        idleUntil("connecting", () -> service.State == ERSConstants.ServiceState.CONNECTING);
        assertFalse(shown(R.id.startButton));

        // Changing the capabilities alone notifies nothing; the broadcast makes the app read them
        // again.
        setNetwork(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The state may settle on either IDLE or STOPPED, and both count as stopped.
        idleUntil("stopped", () -> service.State == ERSConstants.ServiceState.IDLE || service.State == ERSConstants.ServiceState.STOPPED);
        idleUntil("start view", () -> shown(R.id.startButton) && shown(R.id.code_layout)); // the callbacks come after the state
        assertEquals(activity.getString(R.string.requestConnectionCodeMessage), text(activity, R.id.room_text));
    }

    // Rule: a joined session shows the connect layout; its stop question ends the session.
    @Test
    public void joinedSessionShowsConnectLayoutAndStopDialog() throws Exception {
        startRelay();
        launch(null);
        typeCode("001234");
        activity.findViewById(R.id.startButton).performClick();
        // Waits on the relay before sending join, so the command arrives for a session already
        // under way.
        assertNotNull(relay.waitFor(3, 10000));
        relay.command("join");
        // Layout status 3 is the connected layout.
        idleUntil("connected layout", () -> activity.getLayoutStatus() == 3);
        assertTrue(shown(R.id.ers_base_connect) && !shown(R.id.ers_base_room));

        activity.findViewById(R.id.stopButton).performClick();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ers_question_remotesupport_exit), text(dialog, R.id.custom_dialog_title));
        assertEquals(activity.getString(R.string.ers_question_remotesupport_exit_no), text(dialog, R.id.custom_dialog_first_btn));
        // The first button keeps the session and the second ends it, after which the service
        // returns to IDLE.
        dialog.findViewById(R.id.custom_dialog_second_btn).performClick();
        assertFalse(dialog.isShowing());
        idleUntil("disconnected", () -> service.State == ERSConstants.ServiceState.IDLE);
    }

    // A disconnect with a message brings the screen back showing it.
    @Test
    public void disconnectMessageBringsScreenBack() throws Exception {
        env().setval("ONPREM_IP", "127.0.0.1");
        env().setval("ONPREM_PORT", 7000);
        // A disconnect that carries a message makes the service start ERSActivity; the test
        // launches with that recorded intent to see the message in errorView.
        service.onDisconnectionCompleted(null, false, new DisconnectInfo(0, "Helper ended the session"));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(ERSActivity.class.getName(), back.getComponent().getClassName());
        launch(back);
        assertTrue(shown(R.id.errorView));
        assertEquals("Helper ended the session", text(activity, R.id.errorView));
    }

    // Below Android M the launch's 210724 shows PermissionDialog (ers_permission_dialog) once.
    @Test
    public void belowMPermissionDialogPath() throws Exception {
        env().setval("ONPREM_IP", "127.0.0.1");
        env().setval("ONPREM_PORT", 7000);
        launch(null);
        // Every permission the app requests gets one group and the platform's OK label, so the
        // dialog's list has known, non-empty lines.
        for (String name : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.group = "group.app";
            info.labelRes = android.R.string.ok;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "group.app";
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
        try {
            // SDK_INT is lowered only while the message is handled, and the finally block restores
            // it even if that step fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
            activity.mHandler.sendEmptyMessage(210724);
            idle(40);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        assertEquals(String.format(activity.getString(R.string.ers_perm_dialog_intro), activity.getString(R.string.app_name)),
                text(dialog, R.id.tv_perm_intro));
        assertTrue(text(dialog, R.id.tv_perm_content).startsWith("- " + activity.getString(android.R.string.ok)));
        // Next closes the dialog and records the confirmation in PERMISSION_CONFIRM.
        dialog.findViewById(R.id.button_next).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(env().getval("PERMISSION_CONFIRM", false));
    }

    // DAReceiver's events reach the screen's handler through ERSReceiver as 210718 0/1/2.
    @Test
    public void deviceAdminEventsReachTheScreenHandler() throws Exception {
        final List<Object> got = new ArrayList<Object>();
        // Records each message as what:obj, in arrival order.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what + ":" + msg.obj);
            }
        };
        ERSReceiver.ersRegisterReceiver(app, new ERSReceiver(handler), false);
        DAReceiver admin = new DAReceiver();
        // The three callbacks run in this order and arrive as objects 0, 1 and 2.
        admin.onEnabled(app, new Intent());
        admin.onDisabled(app, new Intent());
        admin.onDisableRequested(app, new Intent());
        idle(40);
        assertEquals(Arrays.asList("210718:0", "210718:1", "210718:2"), got);
    }
}
