/*
 * Holds one integer of bit flags behind class-level locks, so a value written by one thread is
 * seen by the next read from another.
 */
package com.lansabex.emm.rs.nativesupport;

/**
 * Flags shared between QOSManager and the screen encoder. Bit 2: the scale level changed, the next
 * frame takes the new scale and clears the bit.
 */
public class NativeConfig {
    public static int screenOptionChangedFlag = 0;

    public static synchronized int getScreenOptionChangedFlag() {
        return screenOptionChangedFlag;
    }

    /**
     * Replaces the whole value. Changing one bit takes a read, a change and a write, and these two
     * calls do not make that sequence atomic.
     */
    public static synchronized void setScreenOptionChangedFlag(int flag) {
        screenOptionChangedFlag = flag;
    }
}
