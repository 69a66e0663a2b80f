/*
 * Drives screen capture for a session through one shared instance tied to the service.
 * enableScreenTransfer either starts capture with the service's MediaProjection or asks for
 * consent; once the projection arrives, setMediaProjection starts capture if transferEnabled is
 * still set. startCapture builds a VirtualDisplay mirroring the screen into an ImageReader and
 * starts one encoder thread, whose loop ends when captureThread no longer points at it.
 * stopCapture clears that field, interrupts and joins the thread, then releases the display and
 * reader. Changes to the pipeline are synchronized, while screenUpdateEnabled and lastUpdateTime
 * are volatile because the encoder thread reads or writes them.
 */
package com.lansabex.emm.rs.network.tranceiver;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;
import com.lansabex.emm.rs.input.evaluation.PointEvaluationMgr;
import com.lansabex.emm.rs.nativesupport.NativeConfig;
import com.lansabex.emm.rs.network.ConnectionManager;
import com.lansabex.emm.rs.network.PacketSender;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.send.SendJsonScreenInfo;
import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.network.packet.SendPacket;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.AsyncRunner;
import com.lansabex.emm.rs.util.ERSActivityUtil;
import com.lansabex.emm.rs.util.PerformanceCheckUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Sends the screen to the relay. Frames come from the service's MediaProjection through a
 * VirtualDisplay into an ImageReader; each frame is scaled by QOSManager's scale level, JPEG
 * encoded at its quality and sent as 20 (plain JSON {SIZE, WIDTH, HEIGHT}), 21 (JPEG chunks of at
 * most 4090 bytes) and 22 (end), paced by QOSManager's frame delay (ms).
 */
public class ScreenTranceiver
{
    public static final String TAG = "ERS_" + ScreenTranceiver.class.getSimpleName();

    /**
     * One instance per service. createInstance replaces it when the service changes, and destroy
     * clears it.
     */
    public static ScreenTranceiver instance = null;

    public final ERSService service;
    /**
     * Set by enableScreenTransfer or setConnectionManager. sendFrame writes to its socket 0
     * sender, so it must be set before frames flow.
     */
    public ConnectionManager connectionManager = null;

    /**
     * Remembers that a transfer was asked for, so a projection granted later still starts capture.
     */
    public boolean transferEnabled = false;
    /**
     * Cleared from other threads to pause fetching frames without stopping the encoder thread.
     */
    public volatile boolean screenUpdateEnabled = true;
    /**
     * Time of the last fully sent frame, taken from elapsedRealtime so wall-clock changes do not
     * affect it. It starts at the construction time.
     */
    public volatile long lastUpdateTime;
    /**
     * The level applied to frames. It is taken from QOSManager only when capture starts and when
     * NativeConfig's 2 flag is set.
     */
    public int scaleLevel = QOSManager.Scale.LEVEL_2_50;

    /**
     * runCapture keeps looping only while this field is its own thread, so replacing or nulling
     * the field ends the old loop.
     */
    public Thread captureThread = null;
    public ImageReader imageReader = null;
    public VirtualDisplay virtualDisplay = null;
    /**
     * The projection handed to this object, which destroy stops.
     */
    public MediaProjection mediaProjection = null;


    public ScreenTranceiver(final ERSService service)
    {
        this.service = service;
        this.lastUpdateTime = SystemClock.elapsedRealtime();
        // QOSManager's first getInstance must run on a Looper thread: the service creates this
        // on its main thread, the encoder reads QOSManager from its own thread.
        QOSManager.getInstance();
    }


    public static ScreenTranceiver createInstance(final ERSService service)
    {
        // Creates a new instance when none exists or when it belongs to a different service.
        if (instance == null || instance.service != service)
        {
            instance = new ScreenTranceiver(service);
        }
        return instance;
    }


    public static ScreenTranceiver getInstance()
    {
        return instance;
    }


    public void setConnectionManager(final ConnectionManager connectionManager)
    {
        this.connectionManager = connectionManager;
    }


    public void enableScreenTransfer(final ConnectionManager connectionManager, final boolean enable) throws Exception
    {
        ERSCommon.Logi(TAG, "enableScreenTransfer enable = " + enable);
        this.connectionManager = connectionManager;

        // Disabling stops capture but keeps the projection, so a later enable can reuse it.
        if (!enable)
        {
            stopScreenTransfer();
            return;
        }

        // Both flags are set before the projection check. On the consent path, setMediaProjection
        // then sees transferEnabled and starts capture when the grant arrives.
        transferEnabled = true;
        screenUpdateEnabled = true;

        MediaProjection mediaProjection = service.getMediaProjection();
        if (mediaProjection == null)
        {
            ERSCommon.Logi(TAG, "no MediaProjection yet: asking for the screen capture consent");
            ERSActivityUtil.startMediaProjection(service, false);
            return;
        }
        startCapture(mediaProjection);
    }


    /**
     * Called by MediaProjectionActivity with the granted projection: the service keeps it, and a
     * transfer waiting for it starts.
     */
    public void setMediaProjection(final MediaProjection mediaProjection)
    {
        this.mediaProjection = mediaProjection;
        service.setMediaProjection(mediaProjection);
        // The callback runs on the main looper. It clears and stops only when the service still
        // holds this same projection, so an older projection stopping cannot end a newer capture.
        mediaProjection.registerCallback(new MediaProjection.Callback()
        {
            @Override
            public void onStop()
            {
                ERSCommon.Logi(TAG, "MediaProjection stopped");
                if (service.getMediaProjection() == mediaProjection)
                {
                    service.setMediaProjection(null);
                    stopCapture();
                }
            }
        }, new Handler(Looper.getMainLooper()));

        // Starts only if a transfer was requested before the grant.
        if (transferEnabled)
        {
            startCapture(mediaProjection);
        }
    }


    public synchronized void startCapture(final MediaProjection mediaProjection)
    {
        // Real metrics give the full screen size, so the virtual display matches it one to one.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);

        // maxImages 2 lets the display fill one buffer while the encoder holds the other.
        ImageReader reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        // Releases the previous thread, display and reader, so only one capture pipeline exists.
        stopCapture();
        // AUTO_MIRROR makes the virtual display copy the default display into the reader's
        // surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("ERS_Screen", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        // The ImageReader overload starts the encoder thread. stopCapture has just set imageReader
        // to null, so that overload does not stop anything again.
        startCapture(reader);
    }


    /**
     * Starts the encoder thread on the frames of reader (the VirtualDisplay's, or any surface's).
     */
    synchronized void startCapture(final ImageReader reader)
    {
        // The same reader with a thread already set means nothing to do, so repeated calls never
        // start a second encoder.
        if (reader == imageReader && captureThread != null)
        {
            return;
        }
        // A different reader replaces the current pipeline. stopCapture also releases any
        // VirtualDisplay here, so callers that build their own display must reach this with
        // imageReader already null, as startCapture(MediaProjection) does.
        if (imageReader != null && imageReader != reader)
        {
            stopCapture();
        }
        imageReader = reader;
        captureThread = new Thread(new Runnable()
        {
            public void run()
            {
                runCapture(reader);
            }
        }, "ERS_ScreenCapture");
        captureThread.start();
    }


    public final void runCapture(final ImageReader reader)
    {
        ERSCommon.Logi(TAG, "screen capture started");
        // Takes the current QOS level and clears the 2 flag, so sendFrame switches level only for
        // changes made after this start.
        scaleLevel = QOSManager.getInstance().getScaleLevel();
        NativeConfig.setScreenOptionChangedFlag(NativeConfig.getScreenOptionChangedFlag() & ~2);

        try
        {
            // Ends as soon as stopCapture nulls the field, even before the interrupt takes effect.
            while (captureThread == Thread.currentThread())
            {
                // While updates are paused no image is taken. acquireNextImage returns null when
                // no frame is ready, and either case polls again after 10 ms.
                Image image = screenUpdateEnabled ? reader.acquireNextImage() : null;

                if (image == null)
                {
                    Thread.sleep(10);
                    continue;
                }

                try
                {
                    sendFrame(image);
                }
                finally
                {
                    // Closed in finally so a failed frame still returns its buffer. With maxImages
                    // 2, acquiring a third image while two are open would fail.
                    image.close();
                }

                // The QOS delay in ms is read on every frame, so a change applies from the next
                // frame on.
                Thread.sleep(QOSManager.getInstance().getFrameDelay());
            }
        }
        catch (InterruptedException e)
        {
            // The interrupt from stopCapture ends the thread quietly.
            ERSCommon.Logi(TAG, "screen capture interrupted");
        }
        catch (Exception e)
        {
            // Any other exception, such as a failed send, is logged and ends the thread.
            ERSCommon.Loge(TAG, "screen capture stopped by " + e);
        }
        ERSCommon.Logi(TAG, "screen capture ended");
    }


    /**
     * One frame: scale (the new level once NativeConfig's bit 2 is set), JPEG, packets 20/21/22.
     */
    void sendFrame(final Image image) throws Exception
    {
        // The level is read on every frame but adopted only when the flag is set. For example, QOS
        // level 3 with the flag clear keeps frames at the previous level.
        int level = QOSManager.getInstance().getScaleLevel();
        if ((NativeConfig.getScreenOptionChangedFlag() & 2) != 0)
        {
            ERSCommon.Logi(TAG, "scale level changed " + scaleLevel + " -> " + level);
            scaleLevel = level;
            NativeConfig.setScreenOptionChangedFlag(NativeConfig.getScreenOptionChangedFlag() & ~2);
        }

        Image.Plane plane = image.getPlanes()[0];
        int width = image.getWidth();
        int height = image.getHeight();
        // The bitmap width is rowStride / pixelStride, which is wider than the image when rows are
        // padded. For example, a 1080-pixel row with a 4352-byte stride gives 1088 columns, and
        // scaleFrame crops that back to 1080.
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());

        Bitmap scaled = scaleFrame(bitmap, width, height, scaleLevel);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, QOSManager.getInstance().getJpegQuality(), out);
        byte[] jpeg = out.toByteArray();

        // SIZE equals the total data of the 21 packets that follow, and WIDTH and HEIGHT are the
        // scaled dimensions.
        byte[] info = JsonData.objToJson(new SendJsonScreenInfo(String.valueOf(jpeg.length),
                String.valueOf(scaled.getWidth()), String.valueOf(scaled.getHeight())), false);
        // Both bitmaps are recycled once the JPEG and the scaled size have been taken.
        scaled.recycle();
        bitmap.recycle();

        PacketSender sender = connectionManager.getSocketInfoList().get(0).getPacketSender();
        // Holds the sender's output stream lock, so a packet from other code using the same lock
        // cannot land between 20, the 21 chunks and 22.
        synchronized (sender.outStream)
        {
            sender.sendPacket(new SendPacket(20, info, info.length));
            // For example, a 10000-byte JPEG goes as chunks of 4090, 4090 and 1820 bytes.
            for (int offset = 0; offset < jpeg.length; offset += RecvPacket.MAX_DATA_SIZE)
            {
                int length = Math.min(RecvPacket.MAX_DATA_SIZE, jpeg.length - offset);
                sender.sendPacket(new SendPacket(21, Arrays.copyOfRange(jpeg, offset, offset + length), length));
            }
            sender.sendPacket(new SendPacket(22, null, 0));
        }

        // Stamped only after all of the frame's packets are written.
        lastUpdateTime = SystemClock.elapsedRealtime();
        if (ERSConfig.PerformanceCheck)
        {
            PerformanceCheckUtil.sendScreenFrame();
        }
        if (PointEvaluationMgr.isFirstImgSend())
        {
            ERSCommon.Logi(TAG, "first frame of the session sent");
            PointEvaluationMgr.setFirstImgSend(false);
        }
    }


    /**
     * Crops the bitmap to width x height (the row padding of the image) and scales it by level
     * (1 = 100 %, 2 = 50 %, 3 = 33 %, 4 = 25 %).
     */
    public static Bitmap scaleFrame(final Bitmap bitmap, final int width, final int height, final int level)
    {
        // Math.max keeps level 0 or below from dividing by zero. For example, level 2 gives scale
        // 0.5, so a 1080 x 2400 crop becomes 540 x 1200.
        float scale = 1f / Math.max(1, level);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The 0, 0, width, height source rectangle drops the padding columns, and filter true
        // smooths the downscale.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }


    public synchronized void stopCapture()
    {
        // The field is cleared first, so the running loop sees it is no longer current and stops.
        Thread thread = captureThread;
        captureThread = null;

        // The thread is not joined from itself, which would wait on itself forever. The join waits
        // at most 1000 ms.
        if (thread != null && thread != Thread.currentThread())
        {
            thread.interrupt();
            try
            {
                thread.join(1000);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }

        // The display goes before the reader whose surface it writes into.
        if (virtualDisplay != null)
        {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }
    }


    public void stopScreenTransfer()
    {
        ERSCommon.Logi(TAG, "stopScreenTransfer");
        // Cleared so a projection granted later does not restart capture.
        transferEnabled = false;
        stopCapture();
    }


    public void setScreenUpdateEnabled(final boolean enabled)
    {
        // Pauses or resumes frame fetching while the encoder thread keeps running.
        screenUpdateEnabled = enabled;
    }


    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }


    public void setScreenOnAsync(final boolean on)
    {
        // The work runs on AsyncRunner, not the caller's thread.
        AsyncRunner.start(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (on)
                    {
                        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "RemoteSupport:screenOn");
                        // The wake lock turns the screen on and releases itself after 3000 ms.
                        wakeLock.acquire(3000);
                        ERSCommon.Logi(TAG, "screen on");
                    }
                    else if (EnterpriseLDManager.isAdminActive(service))
                    {
                        ((DevicePolicyManager) service.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
                        // lockNow runs only when EnterpriseLDManager reports an active admin;
                        // otherwise the request is only logged.
                        ERSCommon.Logi(TAG, "screen off (lockNow)");
                    }
                    else
                    {
                        ERSCommon.Logi(TAG, "screen off needs an active device admin: skipped");
                    }
                }
                catch (Exception e)
                {
                    // Any failure is printed and never reaches the caller.
                    e.printStackTrace();
                }
            }
        });
    }


    public void destroy()
    {
        ERSCommon.Logi(TAG, "destroy");
        // Capture stops before the projection does, so the encoder thread is gone first.
        stopScreenTransfer();

        // the granted projection, which the service may already have let go of (onDestroy)
        if (mediaProjection != null)
        {
            // The service reference is cleared before stop, so the onStop callback sees a
            // different projection and skips its own stopCapture.
            service.setMediaProjection(null);
            mediaProjection.stop();
            mediaProjection = null;
        }

        connectionManager = null;
        // Clears the static instance only if it is still this one, so destroying a replaced
        // instance leaves the newer one in place.
        if (instance == this)
        {
            instance = null;
        }
    }
}
