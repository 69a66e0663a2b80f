/*
 * Covers screen frames, QoS scaling and input handling with a RelayStub session under native
 * graphics. setUp starts the service against the relay, sets ScreenMode 2, and resets
 * PointEvaluationMgr and the NativeConfig option flag. It then paints a random 240x400 image into
 * an ImageReader, which tests hand to ScreenTranceiver.startCapture. Session tests read the
 * relay's type 20 packets (WIDTH, SIZE) and the JPEGs it saves. The Sink tests instead wire a
 * ConnectionManager to an in-memory stream and call sendFrame directly, with no relay in between.
 * tearDown ends the session and restores the two ERSConfig statics that tests change.
 */
package com.lansabex.emm.rs.network.tranceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lansabex.emm.rs.activity.MediaProjectionActivity;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.common.ERSConstants.ServiceState;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;
import com.lansabex.emm.rs.input.InputHandler;
import com.lansabex.emm.rs.input.evaluation.PointEvaluationMgr;
import com.lansabex.emm.rs.nativesupport.NativeConfig;
import com.lansabex.emm.rs.network.ConnConfig;
import com.lansabex.emm.rs.network.ConnectionManager;
import com.lansabex.emm.rs.network.LoopbackSession;
import com.lansabex.emm.rs.network.PacketSender;
import com.lansabex.emm.rs.network.SocketInfo;
import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.qos.NetworkStatusUtils.NLevel;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.service.ERSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import relay.RelayStub;

/**
 * Screen frames and input with the relay stand-in. Robolectric grants no MediaProjection: the
 * VirtualDisplay's part is played by drawing into an ImageReader's surface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSharingTest
{
    /**
     * Half scale gives 120x200, a quarter 60 wide, and a third 80x133 (400 / 3 = 133.3, rounded).
     */
    static final int W = 240, H = 400;

    ERSService service;
    ScreenTranceiver st;
    /**
     * Room for two queued images; each draw queues one, and sendOne closes what it acquires.
     */
    ImageReader reader = ImageReader.newInstance(W, H, PixelFormat.RGBA_8888, 2);
    RelayStub relay;
    /**
     * Read when the test instance is built, so tearDown can put back the statics that setUp and
     * knoxPathInjectsTouchAndKey overwrite.
     */
    final int screenMode = ERSConfig.ScreenMode;
    final boolean supportR = ERSConfig.SupportAndroidR;

    @Before
    public void setUp() throws Exception
    {
        relay = new RelayStub(0, Files.createTempDirectory("relay").toFile());
        service = LoopbackSession.service(relay, new CopyOnWriteArrayList<>());
        ERSConfig.ScreenMode = 2; // this host is not a Samsung device
        st = service.mScreenTranceiver;
        // Static evaluation and option-flag state is reset: unchecked, scale level 0, no level
        // pending, flag 0.
        PointEvaluationMgr.setChecked(false);
        PointEvaluationMgr.setScaleLevel(0);
        PointEvaluationMgr.setIsSetOptLevel(false);
        NativeConfig.setScreenOptionChangedFlag(0);
        draw();
    }

    @After
    public void tearDown() throws Exception
    {
        LoopbackSession.end(relay, service);
        ERSConfig.ScreenMode = screenMode;
        ERSConfig.SupportAndroidR = supportR;
    }

    /** A noisy picture (so JPEG quality matters) as the screen's content. */
    void draw()
    {
        int[] px = new int[W * H];
        Random r = new Random(1);
        for (int i = 0; i < px.length; i++)
        {
            // Opaque random colours from a fixed seed, the same picture on every run.
            px[i] = 0xff000000 | r.nextInt(0x1000000);
        }
        // Locking, drawing and posting on the reader's surface queues one image for the capture or
        // for sendOne.
        Canvas c = reader.getSurface().lockHardwareCanvas();
        c.drawBitmap(Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888), 0, 0, null);
        reader.getSurface().unlockCanvasAndPost(c);
    }

    /**
     * Same polling as in FileTranceiverTest, but with a 10 s limit and no final idle.
     */
    void idleUntil(String what, BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void startSession() throws Exception
    {
        // Starts the connection directly with the configured room instead of through a broadcast,
        // then waits for type 3 before "join".
        service.startConnectionForRoom(ConnConfig.getRoomNo());
        relay.waitFor(3, 10000);
        relay.command("join");
        idleUntil("connected", () -> service.State == ServiceState.CONNECTED);
    }

    /** Waits for a frame of the given size at the relay and opens the JPEG it saved (renamed into place whole) with the JDK. */
    void awaitFrame(int width, int height) throws Exception
    {
        // Waits for the latest type 20 to report this width. With n type 20s seen so far, the
        // matching file is frames/frame-n.jpg.
        idleUntil("frame " + width, () -> lastFrame().equals(String.valueOf(width)));
        int n = relay.packets(20).size();
        File saved = new File(relay.saveDir, "frames/frame-" + n + ".jpg");
        idleUntil("saved " + n, saved::exists);
        // The saved file's length must equal the SIZE the frame info announced, before the JDK
        // decodes it.
        assertEquals(relay.packets(20).get(n - 1).get("SIZE"), String.valueOf(saved.length()));
        BufferedImage img = ImageIO.read(saved);
        assertEquals(width, img.getWidth());
        assertEquals(height, img.getHeight());
    }

    String lastFrame()
    {
        List<RelayStub.Packet> info = relay.packets(20);
        // Empty string until a type 20 arrives, so the width comparison stays false.
        return info.isEmpty() ? "" : info.get(info.size() - 1).get("WIDTH");
    }

    @Test
    public void framesReachTheRelayAsJpegsAtHalfThenAtTheHeldOptionScale() throws Exception
    {
        startSession();
        // no projection yet: the session asks for the consent
        Intent consent = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(MediaProjectionActivity.class.getName(), consent.getComponent().getClassName());
        // The consent activity is started with JOIN_ROOM false.
        assertFalse(consent.getBooleanExtra("JOIN_ROOM", true));

        st.startCapture(reader);
        awaitFrame(W / 2, H / 2);

        // options 3 is held until the evaluation is checked, then applied once
        relay.command("options 3");
        // "options 3" is recorded in PointEvaluationMgr.scaleLevel but not applied yet.
        idleUntil("held scale", () -> PointEvaluationMgr.scaleLevel == 3);
        int n = relay.packets(20).size();
        // Waiting for two more frames guarantees at least one was produced after the command; it
        // must still be 120 wide.
        idleUntil("more frames", () -> relay.packets(20).size() > n + 1);
        assertEquals(String.valueOf(W / 2), lastFrame());

        PointEvaluationMgr.setChecked(true);
        PointEvaluationMgr.checkSetOptLevel();
        // Marking the evaluation checked and calling checkSetOptLevel applies level 3: 240 / 3 =
        // 80 and 400 / 3 ≈ 133.
        awaitFrame(W / 3, Math.round(H / 3f));
    }

    @Test
    public void stoppingTheSessionStopsTheCapture() throws Exception
    {
        startSession();
        st.startCapture(reader);
        awaitFrame(W / 2, H / 2);
        Thread capture = st.captureThread;

        service.stopConnectionService("stop");
        capture.join(3000);
        assertFalse(capture.isAlive());
        // Stopping the service ends the capture thread and drops the tranceiver's ImageReader.
        assertNull(st.imageReader);
    }

    @Test
    public void tapAndKeyFromTheRelayReachInputHandlerAndAreDroppedWithoutKnox() throws Exception
    {
        startSession();
        relay.command("tap 10 20");
        relay.command("key 4");
        // Without injection, the tap and the key are only logged as dropped, and nothing is logged
        // under the KnoxStandIn tag.
        idleUntil("input", () -> logs(InputHandler.TAG).contains("key dropped (no injection) action = 1, keyCode = 4"));
        assertTrue(logs(InputHandler.TAG).contains("touch dropped (no injection) action = 1, x = 10, y = 20"));
        assertEquals("", logs("KnoxStandIn"));
    }

    @Test
    public void knoxPathInjectsTouchAndKey()
    {
        // ScreenMode 1, SupportAndroidR false and license status 2 together select the injecting
        // path, which logs the exact coordinates and key code.
        ERSConfig.ScreenMode = 1;
        ERSConfig.SupportAndroidR = false;
        EnterpriseLDManager.setLicenseStatus(service, 2); // the ELM state a licensed Knox device records
        InputHandler.createInstance(service).injectTouch(0, 10, 20);
        InputHandler.getInstance().injectKey(0, 4);
        String knox = logs("KnoxStandIn");
        assertTrue(knox, knox.contains("injectPointerEvent") && knox.contains("x[0]=10.0, y[0]=20.0"));
        assertTrue(knox, knox.contains("injectKeyEvent") && knox.contains("action=ACTION_DOWN, keyCode=4"));
        // The license status is removed again so later tests see the unlicensed path.
        EnterpriseLDManager.removeLicenseStatus(service, 2);
    }

    @Test
    public void deniedConsentLeavesTheServiceWithoutProjectionOrJoin()
    {
        MediaProjectionActivity activity = Robolectric.buildActivity(MediaProjectionActivity.class,
                new Intent().putExtra("JOIN_ROOM", true)).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled consent finishes the activity and leaves the service STOPPED with no
        // projection.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(service.getMediaProjection());
        assertEquals(ServiceState.STOPPED, service.State);
    }

    @Test
    public void theServiceEndStopsTheGrantedProjection()
    {
        AtomicInteger stops = new AtomicInteger();
        LoopbackSession.grantScreenCapture(new Intent(), stops);
        service.onDestroy();
        // onDestroy stops the granted projection exactly once.
        assertEquals(1, stops.get());
    }

    @Test
    public void touchOnThePointViewChecksTheEvaluationAndAppliesTheHeldScaleOnce()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View point = new View(activity);
        point.setId(7);
        activity.setContentView(point, new ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        PointEvaluationMgr.setUIPoint(activity, 7);
        PointEvaluationMgr.setScaleLevel(QOSManager.Scale.LEVEL_3_33);
        int[] at = new int[2];
        point.getLocationInWindow(at);
        // The view is 100x100, so +50,+50 lands inside it; the +150 x used below is past its right
        // edge.
        MotionEvent inside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 50, at[1] + 50, 0);

        assertFalse("outside", PointEvaluationMgr.onTouchEvaluation(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 150, at[1] + 50, 0)));
        // The first touch inside is consumed: it marks the evaluation checked and applies the held
        // LEVEL_3_33, so the QOS scale level becomes 3.
        assertTrue(PointEvaluationMgr.onTouchEvaluation(inside));
        assertTrue(PointEvaluationMgr.isChecked());
        assertEquals(3, QOSManager.getInstance().getScaleLevel());
        QOSManager.getInstance().setScaleLevel(QOSManager.Scale.LEVEL_2_50);
        PointEvaluationMgr.checkSetOptLevel();
        // Once applied, a later checkSetOptLevel must not reapply 3 over the 2 set just before.
        assertEquals("applied once", 2, QOSManager.getInstance().getScaleLevel());
        assertFalse("checked: not consumed", PointEvaluationMgr.onTouchEvaluation(inside));
    }

    static String logs(String tag)
    {
        StringBuilder sb = new StringBuilder();
        // Joins every message for the tag, one per line; empty when none was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /** Keeps the JPEGs a PacketSender writes (packets 20-22), with the time each ends. */
    static class Sink extends OutputStream
    {
        /**
         * Collects the bytes written since the last flush.
         */
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final List<byte[]> jpegs = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        /**
         * The JPEG being assembled from type 21 payloads until a type 22 closes it.
         */
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();

        public void write(int b)
        {
            buf.write(b);
        }

        public synchronized void flush()
        {
            // Treats everything written since the last flush as one packet, so it depends on the
            // PacketSender flushing once per packet; byte 1 is read as the type. Other types, such
            // as 20, are discarded.
            byte[] p = buf.toByteArray();
            buf.reset();
            if (p[1] == 21)
            {
                jpeg.write(p, RecvPacket.HEADER_SIZE, p.length - RecvPacket.HEADER_SIZE);
            }
            else if (p[1] == 22)
            {
                // Type 22 closes the current JPEG and stamps its end time, which the pacing test
                // compares.
                jpegs.add(jpeg.toByteArray());
                times.add(System.currentTimeMillis());
                jpeg.reset();
            }
        }

        int width(int i) throws Exception
        {
            return ImageIO.read(new ByteArrayInputStream(jpegs.get(i))).getWidth();
        }
    }

    Sink attachSink()
    {
        Sink sink = new Sink();
        // A SocketInfo with no socket, used only to carry a PacketSender that writes into the
        // sink.
        SocketInfo si = new SocketInfo(null, 0);
        si.setPacketSender(new PacketSender(new BufferedOutputStream(sink)));
        // A separate ConnectionManager whose only socket is the sink; once set on the tranceiver,
        // sendFrame output reaches the sink.
        ConnectionManager cm = new ConnectionManager(service, st, true);
        cm.socketInfoList = new ArrayList<>(List.of(si));
        st.setConnectionManager(cm);
        return sink;
    }

    void sendOne() throws Exception
    {
        // Takes the image queued by draw; closing it frees the reader slot for the next draw.
        Image image = reader.acquireNextImage();
        st.sendFrame(image);
        image.close();
    }

    @Test
    public void scaleChangesOnlyWithTheScaleBitWhichTheFrameClears() throws Exception
    {
        Sink sink = attachSink();
        // Assigning the field directly leaves the option flag unset, so the first frame stays at
        // half width, 120.
        QOSManager.getInstance().scaleLevel = QOSManager.Scale.LEVEL_4_25; // no bit: the frame keeps its scale
        sendOne();
        QOSManager.getInstance().setScaleLevel(QOSManager.Scale.LEVEL_4_25);
        // setScaleLevel raises the scale bit (value 2). The next sendFrame clears it and encodes
        // at a quarter: 60 wide.
        assertEquals(2, NativeConfig.getScreenOptionChangedFlag());
        sendOne();
        assertEquals(0, NativeConfig.getScreenOptionChangedFlag());
        assertEquals(W / 2, sink.width(0));
        assertEquals(W / 4, sink.width(1));
    }

    @Test
    public void jpegShrinksWithTheQualityQosChooses() throws Exception
    {
        Sink sink = attachSink();
        QOSManager qos = QOSManager.getInstance();
        qos.setAuto(true);
        qos.networkSpeedLevel = NLevel.FAST; // JPEG 60
        sendOne();
        qos.networkSpeedLevel = NLevel.SLOW; // JPEG 10
        sendOne();
        // The quality changes but the scale does not; the SLOW JPEG must be under half the size of
        // the FAST one.
        assertEquals(sink.width(0), sink.width(1));
        assertTrue(sink.jpegs.get(1).length * 2 < sink.jpegs.get(0).length);
    }

    @Test
    public void framesArePacedByTheFrameDelayOfASlowRtt() throws Exception
    {
        Sink sink = attachSink();
        QOSManager.getInstance().updateAvgRTT(600);
        // With an average RTT of 600, the QOS frame delay becomes 301.
        assertEquals(301, QOSManager.getInstance().getFrameDelay());
        st.startCapture(reader);
        idleUntil("3 frames", () -> sink.times.size() >= 3);
        st.stopScreenTransfer();
        // Only the gap between the second and third frames is checked, and it must be at least 290
        // ms.
        assertTrue(sink.times.get(2) - sink.times.get(1) >= 290);
    }
}
