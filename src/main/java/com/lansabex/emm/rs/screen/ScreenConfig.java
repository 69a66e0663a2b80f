/*
 * Holds process-wide screen switches as static fields. Readers call the getters at the moment they
 * decide, so a change made with setUseRecodingStatus affects the next decision only.
 */
package com.lansabex.emm.rs.screen;

/**
 * Screen switches read by ERSService, ConnectionManager and QOSManager, at this build's values.
 * Only the recording status changes at run time (the relay's REC packet).
 */
public class ScreenConfig {
    // keep the capture ready between sessions (frames paused instead of stopped)
    public static boolean usePreparedScreen = false;
    // turn the screen off after 10 s without frames once the session is over
    public static boolean useIdleScreenOff = false;
    // wake the screen when the session connects
    public static boolean useConnectedWakeUp = true;
    // the helper is recording the session
    public static boolean useRecodingStatus = false;

    public static boolean isUsePreparedScreen() {
        return usePreparedScreen;
    }

    public static boolean isUseIdleScreenOff() {
        return useIdleScreenOff;
    }

    public static boolean isUseConnectedWakeUp() {
        return useConnectedWakeUp;
    }

    public static boolean isUseRecodingStatus() {
        return useRecodingStatus;
    }

    /**
     * Nothing in this class resets the value; it stays until the next call or a new process.
     */
    public static void setUseRecodingStatus(boolean value) {
        useRecodingStatus = value;
    }
}
