/*
 * Drives one QOSManager through round-trip-time averaging, speed-level steps, the auto table index
 * and the JPEG quality and scale choice. To put the manager in a given state, the tests set its
 * package-visible fields directly. Every test starts from a fresh singleton and a cleared
 * screen-option flag. Timed steps happen only when idle advances the paused main looper, so the
 * waits are simulated time, not real time.
 */
package com.lansabex.emm.rs.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.lansabex.emm.rs.nativesupport.NativeConfig;
import com.lansabex.emm.rs.qos.NetworkStatusUtils.NLevel;
import com.lansabex.emm.rs.screen.ScreenConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QOSManagerTest {
    private QOSManager q;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new manager, so averages,
        // baselines and throttle times cannot carry over from an earlier test.
        QOSManager.instance = null;
        q = QOSManager.getInstance();
        NativeConfig.setScreenOptionChangedFlag(0);
    }

    @After
    public void tearDown() {
        q.removeInstance();
        // The recording status is static, and jpegQualityAndScaleChoice turns it on; if it stayed
        // on, later tests would be forced to quality 70 and LEVEL_2_50.
        ScreenConfig.setUseRecodingStatus(false);
    }

    private void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // span, so idle(5000) stands for five seconds passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void rttIsAveragedAndBaselineFrozen() {
        q.setAuto(true);
        q.updateAvgRTT(100);
        q.updateAvgRTT(200);
        // The second sample moves the average only from 100 to 110, so one new sample weighs far
        // less than the history; the baseline is still the first sample, 100.
        assertEquals(110, q.getAvgRTT());
        assertEquals(100, q.getStandardRTT());
        // After 2.5 s the baseline is taken from the average at that moment, 110, and the 300
        // sample that follows no longer moves it.
        idle(2500);
        assertEquals(110, q.getStandardRTT());
        q.updateAvgRTT(300);
        assertEquals(110, q.getStandardRTT());

        // two probes unanswered for 1 s count as a 500 ms sample and are dropped
        q.putRTTMap("1");
        q.putRTTMap("2");
        q.scheduleRttCheck();
        idle(1000);
        assertEquals(166, q.getAvgRTT());
        assertTrue(q.rttMap.isEmpty());
    }

    @Test
    public void rttReplyIsMatchedAndKeptAsFirstSampleOutsideAuto() {
        long sent = System.currentTimeMillis() - 40;
        q.putRTTMap(String.valueOf(sent));
        q.calRTT("{\"CURRNETTIMEMILLIS\":\"" + sent + "\"}");
        assertTrue(q.rttMap.isEmpty());
        long first = q.getAvgRTT();
        assertTrue(first >= 40 && first < 1000);
        // Auto mode was never turned on in this test: a later sample 400 ms slower leaves the
        // average at the first measured value.
        q.updateAvgRTT(first + 400);
        assertEquals(first, q.getAvgRTT());
    }

    @Test
    public void speedLevelEvaluationMovesOneStepAndIsThrottled() {
        // Each call passes the current level and an RTT, and the result moves at most one step.
        // SLOW at 100 ms rises to MIDDLE; a second call made at once keeps MIDDLE even at 300 ms,
        // because changes are throttled until 5 s of looper time pass.
        q.evaluateNetworkSpeedLevel(NLevel.SLOW, 100);
        assertEquals(NLevel.MIDDLE, q.getNetworkSpeedLevelEvaluation());
        q.evaluateNetworkSpeedLevel(NLevel.SLOW, 300);
        assertEquals(NLevel.MIDDLE, q.getNetworkSpeedLevelEvaluation());
        idle(5000);
        q.evaluateNetworkSpeedLevel(NLevel.MIDDLE, 200);
        assertEquals(NLevel.SLOW, q.getNetworkSpeedLevelEvaluation());
        idle(5000);
        q.evaluateNetworkSpeedLevel(NLevel.MIDDLE, 50);
        assertEquals(NLevel.FAST, q.getNetworkSpeedLevelEvaluation());
        idle(5000);
        q.evaluateNetworkSpeedLevel(NLevel.FAST, 80);
        assertEquals(NLevel.MIDDLE, q.getNetworkSpeedLevelEvaluation());
    }

    @Test
    public void aNetworkGoneBetweenItsLookupsHasAnUnknownSpeedLevel() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is still there but its capabilities read null; the speed level must
        // then come out as UNKNOWN instead of failing.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        assertEquals(NLevel.UNKNOWN, NetworkStatusUtils.getNetworkSpeedLevel(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void autoTableIndexFollowsRttAndIsClamped() {
        q.networkSpeedLevel = NLevel.MIDDLE;
        q.standardRTT = 80;
        q.standardRttFixed = true;
        assertEquals(15, q.getAutoTableIndex(120));
        assertEquals(18, q.getAutoTableIndex(1000));
        assertTrue(q.standardRttFixed);
        // A baseline of 500 ms, far above a 100 ms sample, clamps the index at 0 and un-fixes the
        // baseline, which 120 ms and 1000 ms against 80 ms did not.
        q.standardRTT = 500;
        assertEquals(0, q.getAutoTableIndex(100));
        assertFalse(q.standardRttFixed);
    }

    @Test
    public void jpegQualityAndScaleChoice() {
        q.networkSpeedLevel = NLevel.FAST;
        assertEquals(70, q.getJpegQuality());
        q.setAuto(true);
        assertEquals(60, q.getJpegQuality());
        assertEquals(QOSManager.Scale.LEVEL_2_50, q.getScaleLevel());
        assertEquals(0, NativeConfig.getScreenOptionChangedFlag());

        q.networkSpeedLevel = NLevel.SLOW;
        q.rttSampleCount = 31;
        q.avgRTT = 300;
        q.standardRTT = 100;
        q.standardRttFixed = true;
        assertEquals(10, q.getJpegQuality());
        assertEquals(QOSManager.Scale.LEVEL_3_33, q.getScaleLevel());
        assertEquals(2, NativeConfig.getScreenOptionChangedFlag());
        assertEquals(151, q.getFrameDelay());

        ScreenConfig.setUseRecodingStatus(true);
        assertEquals(70, q.getJpegQuality());
        assertEquals(QOSManager.Scale.LEVEL_2_50, q.getScaleLevel());

        // A manual scale change adds 2 to a flag already at 1, so the flag reads 3 and the earlier
        // change is kept.
        q.setAuto(false);
        NativeConfig.setScreenOptionChangedFlag(1);
        q.setScaleLevel(QOSManager.Scale.LEVEL_4_25);
        assertEquals(3, NativeConfig.getScreenOptionChangedFlag());
        assertEquals(QOSManager.Scale.LEVEL_4_25, q.getScaleLevel());
    }
}
