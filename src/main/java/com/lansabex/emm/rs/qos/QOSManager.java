/*
 * Adapts screen-capture settings to the measured round-trip time of the link. Echoed server
 * timestamps enter through calRTT, become RTT samples in recordRtt, and are folded into avgRTT and
 * a baseline, standardRTT. A Handler on the creating thread runs delayed checks that freeze the
 * baseline, detect stalled probes and pace speed-level evaluation. The getters for JPEG quality,
 * scale level and frame delay turn avgRTT, the cached network speed level and the distance from
 * the baseline into a row of autoTable. One shared instance holds all this state, and
 * removeInstance drops it.
 */
package com.lansabex.emm.rs.qos;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.nativesupport.NativeConfig;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonRTT;
import com.lansabex.emm.rs.screen.ScreenConfig;

import java.util.Hashtable;

public class QOSManager {
    public static final String TAG = "ERS_" + QOSManager.class.getSimpleName();
    /**
     * Outstanding RTT probes keyed by their timestamp string. putRTTMap adds an entry, and the
     * entry is removed when its echo arrives.
     */
    public Hashtable<String, String> rttMap;
    /**
     * -1 means no sample yet; the first sample seeds the average.
     */
    public long avgRTT = -1;

    public static final int DEF_RTT_QUALITY = 70;

    /**
     * When false, avgRTT stays at the first sample, and the quality and scale getters skip the
     * table.
     */
    public boolean auto = false;

    public int scaleLevel = Scale.LEVEL_2_50;
    public int jpegQuality = DEF_RTT_QUALITY;

    public int frameDelay = 1;

    public static final int MANYTIME_RTT_COUNT = 30;
    public static final int DEF_RTT_SCALELEVEL = 2;

    public int rttSampleCount = 0;
    public int networkSpeedLevel = NetworkStatusUtils.NLevel.UNKNOWN;
    public int networkSpeedLevelEvaluation = NetworkStatusUtils.NLevel.UNKNOWN;

    public Handler handler = null;

    /**
     * standardRTT is the baseline RTT. While standardRttFixed is false, the baseline follows
     * avgRTT on every sample; the 210726 message freezes it.
     */
    public boolean standardRttFixed = false;
    public long standardRTT = 0;

    public class Scale {
        public static final int LEVEL_0_AUTO = 0;
        public static final int LEVEL_1_100 = 1; // 100%
        public static final int LEVEL_2_50 = 2; // 50%
        public static final int LEVEL_3_33 = 3; // 33%
        public static final int LEVEL_4_25 = 4; // 25%
    }

    public class JQuality {
        public static final int JPEG_10 = 10;
        public static final int JPEG_20 = 20;
        public static final int JPEG_30 = 30;
        public static final int JPEG_40 = 40;
        public static final int JPEG_50 = 50;
        public static final int JPEG_60 = 60;
        public static final int JPEG_70 = 70;
        public static final int JPEG_80 = 80;
        public static final int JPEG_90 = 90;
        public static final int JPEG_100 = 100;
    }

    // {scale level, jpeg quality, target RTT, ...}
    public final int[][] autoTable = {
            {Scale.LEVEL_3_33, JQuality.JPEG_100, 5, 24511},//0
            {Scale.LEVEL_2_50, JQuality.JPEG_90, 10, 20809},//1
            {Scale.LEVEL_2_50, JQuality.JPEG_80, 20, 16202},//2
            {Scale.LEVEL_2_50, JQuality.JPEG_70, 30, 13955},//3
            {Scale.LEVEL_3_33, JQuality.JPEG_90, 40, 12695},//4
            {Scale.LEVEL_2_50, JQuality.JPEG_60, 50, 12402},//5
            {Scale.LEVEL_2_50, JQuality.JPEG_50, 55, 11463},//6
            {Scale.LEVEL_2_50, JQuality.JPEG_40, 60, 10517},//7
            {Scale.LEVEL_3_33, JQuality.JPEG_80, 65, 10001},//8

            {Scale.LEVEL_2_50, JQuality.JPEG_30, 70, 9290},//9
            {Scale.LEVEL_3_33, JQuality.JPEG_70, 75, 8617},//10
            {Scale.LEVEL_2_50, JQuality.JPEG_20, 80, 7950},//11
            {Scale.LEVEL_3_33, JQuality.JPEG_60, 85, 7710},//12
            {Scale.LEVEL_3_33, JQuality.JPEG_50, 90, 7054},//13
            {Scale.LEVEL_3_33, JQuality.JPEG_40, 100, 6289},//14
            {Scale.LEVEL_2_50, JQuality.JPEG_10, 130, 6105},//15
            {Scale.LEVEL_3_33, JQuality.JPEG_30, 160, 5474},//16
            {Scale.LEVEL_3_33, JQuality.JPEG_20, 180, 4566},//17
            {Scale.LEVEL_3_33, JQuality.JPEG_10, 200, 3396},//18
    };


    /**
     * Default autoTable row for each NLevel: UNKNOWN and SLOW start at row 18, MIDDLE at row 11
     * and FAST at row 5. The array must have one entry per NLevel value.
     */
    public final int[] levelToRowIndex = {18, 18, 11, 5};

    public static QOSManager instance = null;

    /**
     * new Handler() binds to the constructing thread's Looper, so the first getInstance call must
     * run on a thread that has a Looper.
     */
    public QOSManager() {

        if (rttMap == null) {
            rttMap = new Hashtable<>();
            handler = createHandler();
        }
    }

    public static QOSManager getInstance() {

        if (instance == null) {
            instance = new QOSManager();
        }

        return instance;
    }

    /**
     * Removing the pending check first means the check fires one second after the most recent
     * response, not after the first.
     */
    public final void scheduleRttCheck() {
        if (handler != null) {
            // 210723: check RTT
            handler.removeMessages(210723);
            handler.sendEmptyMessageDelayed(210723, 1000);
        }
    }

    /**
     * Unfreezes the baseline at once and freezes it again after delay ms. A new call cancels the
     * pending freeze, which pushes it further out.
     */
    public final void scheduleRttReset(int delay) {
        if (handler != null) {

            standardRttFixed = false;

            // 210726: reset standard RTT
            handler.removeMessages(210726);
            handler.sendEmptyMessageDelayed(210726, delay);
        }
    }

    /**
     * Moves the given level at most one step, by comparing rtt with the target RTT of the level's
     * default row, and stores the result in networkSpeedLevelEvaluation. A pending 210727 message
     * blocks reruns, so evaluation happens at most once per five seconds; in between, the previous
     * result stands.
     */
    public final void evaluateNetworkSpeedLevel(final int networkSpeedLevel, final long rtt) {
        // 210727: network speed level evaluation
        if (!handler.hasMessages(210727)) {

            int nextNetworkSpeedLevel = networkSpeedLevel;
            int[] levelData = autoTable[levelToRowIndex[nextNetworkSpeedLevel]];

            // Targets: SLOW uses row 18's 200, MIDDLE uses row 11's 80 and FAST uses row 5's 50.
            int targetRtt = levelData[2];

            switch (nextNetworkSpeedLevel) {

                case NetworkStatusUtils.NLevel.SLOW:

                    // SLOW rises to MIDDLE only when rtt is 125 or less.
                    if (rtt > targetRtt - 75) {
                        nextNetworkSpeedLevel = networkSpeedLevel;
                    } else {
                        nextNetworkSpeedLevel = NetworkStatusUtils.NLevel.MIDDLE;
                    }

                    break;

                case NetworkStatusUtils.NLevel.MIDDLE:

                    // MIDDLE rises to FAST at an rtt of 55 or less and falls to SLOW at 155 or
                    // more.
                    if (rtt <= targetRtt - 25) {
                        nextNetworkSpeedLevel = NetworkStatusUtils.NLevel.FAST;
                    } else {
                        nextNetworkSpeedLevel = networkSpeedLevel;
                    }
                    targetRtt += 75;
                    if (rtt >= targetRtt) {
                        nextNetworkSpeedLevel = NetworkStatusUtils.NLevel.SLOW;
                    }

                    break;

                case NetworkStatusUtils.NLevel.FAST:

                    // FAST falls to MIDDLE at an rtt of 75 or more. UNKNOWN has no case and stays
                    // UNKNOWN.
                    targetRtt += 25;
                    if (rtt >= targetRtt) {
                        nextNetworkSpeedLevel = NetworkStatusUtils.NLevel.MIDDLE;
                    }

                    break;
            }

            if (nextNetworkSpeedLevel != networkSpeedLevel) {
                networkSpeedLevelEvaluation = nextNetworkSpeedLevel;
            } else {
                networkSpeedLevelEvaluation = networkSpeedLevel;
            }

            handler.sendEmptyMessageDelayed(210727, 5000);
        }
    }

    /**
     * The baseline is copied before blending, so an unfixed standardRTT lags avgRTT by one sample.
     * The average is exponential, keeping 90% of the old value and truncating: an average of 100
     * followed by a 200 sample gives 110. rttSampleCount stops at 31, one past MANYTIME_RTT_COUNT,
     * which is the point where the getters switch to RTT-driven rows.
     */
    public final void updateAvgRTT(long rtt) {
        if (avgRTT == -1) {
            avgRTT = rtt;
            // The baseline freezes 2.5 seconds after the first sample.
            scheduleRttReset(2500);
        }

        if (!standardRttFixed) {
            standardRTT = avgRTT;
        }

        if (rttSampleCount <= MANYTIME_RTT_COUNT) {
            rttSampleCount++;
        }

        if (auto) {
            avgRTT = (long) (avgRTT * 0.9 + rtt * (1 - 0.9));
        }
    }

    /**
     * RTT is the local time now minus the echoed timestamp, so the two clocks must share a base.
     * The probe is looked up by the timestamp's decimal string, which must match the key passed to
     * putRTTMap.
     */
    public final void recordRtt(long currentServerTime, long currentSystemTime) {
        String currentServerTimeStr = String.valueOf(currentServerTime);
        long RTT = currentSystemTime - currentServerTime;
        updateAvgRTT(RTT);
        removeRttEntry(currentServerTimeStr);
        scheduleRttCheck();
    }

    public final void removeRttEntry(String key) {
        rttMap.remove(key);
    }

    public void putRTTMap(String key) {
        rttMap.put(key, key);
    }

    /**
     * Clears state and drops the shared instance; the next getInstance builds a fresh one with
     * counters and levels at their defaults.
     */
    public void removeInstance() {
        clearState();
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Cancels all three pending messages so none of them runs against the cleared state. Only
     * rttMap, handler and avgRTT are reset here.
     */
    public final void clearState() {
        if (rttMap != null) {
            rttMap.clear();
            rttMap = null;
        }

        if (handler != null) {
            handler.removeMessages(210723);
            handler.removeMessages(210726);
            handler.removeMessages(210727);
            handler = null;
        }

        avgRTT = -1;
    }


    public final Handler createHandler() {

        if (handler == null) {
            return new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                        // Freezes the baseline at the current average.
                        case 210726: {
                            standardRttFixed = true;
                            standardRTT = avgRTT;
                            break;
                        }

                        case 210727: {
                            ERSCommon.Loge(TAG, "handleMessage ERSConstants.MSG.QOS_NET_SPEEDLEVELEVALUATION getNetworkSpeedLevelEvaluation() = " + getNetworkSpeedLevelEvaluation());
                            break;
                        }

                        // Two or more probes still unanswered a second after the last response
                        // count as a stall. A 500 ms sample is fed into the average, and the
                        // probes are forgotten.
                        case 210723: {
                            if (rttMap == null || rttMap.isEmpty() || rttMap.size() < 2) {
                                break;
                            }

                            int size = rttMap.size();
                            ERSCommon.Loge(TAG, "handleMessage CHECK_RTT size = " + size);

                            updateAvgRTT(500);

                            rttMap.clear();

                            break;
                        }

                    }
                }
            };
        }

        return handler;
    }

    /**
     * The server time field is parsed with Long.valueOf, which throws NumberFormatException on a
     * non-numeric value.
     */
    public void calRTT(String jData) {
        RecvJsonRTT rcJRTT = (RecvJsonRTT) JsonData.jStringToObj(jData, RecvJsonRTT.class);
        long currentServerTime = Long.valueOf(rcJRTT.getCURRNETTIMEMILLIS());
        long currentSystemTime = System.currentTimeMillis();
        recordRtt(currentServerTime, currentSystemTime);
    }

    /**
     * Refreshes the cached level that getAutoTableIndex and the getters read; until this is
     * called, the level stays UNKNOWN.
     */
    public void checkNetworkSpeedLevel(final Context context) {

        networkSpeedLevel = NetworkStatusUtils.getNetworkSpeedLevel(context);
        ERSCommon.Loge(TAG, "checkNetworkSpeedLevel mNetworkSpeedLevel = " + networkSpeedLevel);
    }

    public final int getNetworkSpeedLevel() {
        return networkSpeedLevel;
    }

    /**
     * Chooses an autoTable row. The evaluated level gives a default row. Each full 10 ms that rtt
     * sits above the baseline then moves one row toward higher target RTT, and each 10 ms below
     * moves one row back, clamped to 0 to 18. Example: FAST, baseline 40, rtt 90. Evaluation drops
     * the level to MIDDLE, which gives row 11, and adding 5 gives row 16.
     */
    public int getAutoTableIndex(final long rtt) {
        int index = DEF_RTT_QUALITY;

        int networkSpeedLevel = getNetworkSpeedLevel();
        evaluateNetworkSpeedLevel(networkSpeedLevel, rtt);

        networkSpeedLevel = getNetworkSpeedLevelEvaluation();
        // The cast applies to the difference before the division, and integer division truncates
        // toward zero, so -15 gives -1.
        int adjust = (int) (rtt - standardRTT) / 10;
        index = levelToRowIndex[networkSpeedLevel];

        boolean resetStandardRTT = false;

        // An rtt more than 100 ms below the baseline resets it at any level; MIDDLE also resets
        // past 50 ms below, and FAST past 25 ms below.
        if ((rtt - standardRTT) < -100) {
            resetStandardRTT = true;
        } else {
            switch (networkSpeedLevel) {

                case NetworkStatusUtils.NLevel.SLOW:
                    break;

                case NetworkStatusUtils.NLevel.MIDDLE:
                    if ((rtt - standardRTT) < -50) {
                        resetStandardRTT = true;
                    }
                    break;

                case NetworkStatusUtils.NLevel.FAST:
                    if ((rtt - standardRTT) < -25) {
                        resetStandardRTT = true;
                    }
                    break;
            }
        }

        if (resetStandardRTT) {
            scheduleRttReset(1250);
        }

        index += adjust;

        if (index >= autoTable.length) {
            index = autoTable.length - 1;
        }

        if (index < 0) {
            index = 0;
        }

        return index;
    }

    public long getAvgRTT() {
        return avgRTT;
    }

    /**
     * While recording, the delay is pinned to 1.
     */
    public void setFrameDelay(int value) {
        if (ScreenConfig.isUseRecodingStatus()) {
            value = 1;
        }

        this.frameDelay = value;
    }

    /**
     * Only the last row, 18, slows frames: the delay becomes half the average RTT plus one, so 300
     * ms gives 151, and every other row gives 1. The table lookup also runs evaluation and may
     * schedule a baseline reset.
     */
    public int getFrameDelay() {
        int tableIndex = getAutoTableIndex(getAvgRTT());
        if (tableIndex == 18) {
            frameDelay = (int) getAvgRTT() / 2 + 1;
        } else {
            frameDelay = 1;
        }
        return frameDelay;
    }

    public boolean getIsAuto() {
        return auto;
    }

    public void setAuto(boolean value) {
        auto = value;
    }

    public void setJpegQuality(int value) {
        this.jpegQuality = value;
    }

    /**
     * Each call recomputes and stores the quality. It is 70 when auto is off or while recording.
     * Otherwise it comes from the default row for the cached level until more than 30 samples
     * exist, and from the RTT-driven row after that.
     */
    public int getJpegQuality() {

        int result = DEF_RTT_QUALITY;

        if (getIsAuto() && !ScreenConfig.isUseRecodingStatus()) {
            if (rttSampleCount > MANYTIME_RTT_COUNT) {
                int autoTableIndex = getAutoTableIndex(getAvgRTT());
                result = autoTable[autoTableIndex][1];
            } else {
                int networkSpeedLevel = getNetworkSpeedLevel();
                int tablerowIndex = levelToRowIndex[networkSpeedLevel];
                result = autoTable[tablerowIndex][1];
            }
        }
        jpegQuality = result;

        return jpegQuality;
    }

    public int getNetworkSpeedLevelEvaluation() {
        return networkSpeedLevelEvaluation;
    }

    /**
     * In manual mode, a change ORs 2 into the native screen-option flag and keeps its other bits.
     */
    public void setScaleLevel(int value) {
        this.scaleLevel = value;

        if (!getIsAuto()) {
            int before = NativeConfig.getScreenOptionChangedFlag();
            NativeConfig.setScreenOptionChangedFlag(before | 2);
        }
    }

    /**
     * In auto mode, recording pins the scale to level 2. Otherwise the row's scale is used, and
     * after more than 30 samples a change of scale also sets flag bit 2. Before that point, rows
     * taken from the cached level do not touch the flag.
     */
    public int getScaleLevel() {
        if (ScreenConfig.isUseRecodingStatus()) {
            if (getIsAuto()) {
                scaleLevel = DEF_RTT_SCALELEVEL;
            }
        } else {
            if (getIsAuto()) {
                if (rttSampleCount > MANYTIME_RTT_COUNT) {
                    int autoTableIndex = getAutoTableIndex(getAvgRTT());
                    int newScaleLevel = autoTable[autoTableIndex][0];
                    if (scaleLevel != newScaleLevel) {
                        int before = NativeConfig.getScreenOptionChangedFlag();
                        NativeConfig.setScreenOptionChangedFlag(before | 2);
                    }
                    scaleLevel = newScaleLevel;
                } else {
                    int networkSpeedLevel = getNetworkSpeedLevel();
                    int tablerowIndex = levelToRowIndex[networkSpeedLevel];
                    scaleLevel = autoTable[tablerowIndex][0];
                }
            }
        }

        return scaleLevel;
    }

    public long getStandardRTT() {
        return standardRTT;
    }

}
