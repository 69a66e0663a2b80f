package com.lansabex.emm.rs.util;

import com.lansabex.emm.rs.common.ERSCommon;

public class PerformanceCheckUtil {
    public static final String logTag = "ERS_" + PerformanceCheckUtil.class.getSimpleName();

    public static long startTime = 0;
    public static float frameCount = 0;
    public static long totalFileSize = 0;

    public static void startPerformanceCheck() {
        startTime = System.currentTimeMillis();
        frameCount = 0;
    }

    public static void sendScreenFrame() {
        frameCount++;
    }

    public static void setTotalFileSize(final long totalFileSize) {
        PerformanceCheckUtil.totalFileSize = totalFileSize;
    }

    public static void endPerformanceCheck() {
        final long endTime = System.currentTimeMillis();
        final float ftTime = endTime - startTime;
        final float fps = (frameCount * 1000) / ftTime;
        ERSCommon.Logi(logTag, "Performance check result (File Transfer Time : " + ftTime + " / Total file size : " + totalFileSize + " / Sended Screen Frame Cnt : " + frameCount + " / FPS : " + fps + ")");
    }
}
