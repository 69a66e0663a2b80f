/*
 * Plain stand-in for the native library that holds the app's hidden Knox licence keys. That
 * library is not available, so this stand-in has no key: every getter returns null and licence
 * activation stops where the code says (checking_license_activation).
 */
package com.lansabex.emm.rs.nativesupport;

public class Native2 {
    private static final Native2 instance = new Native2();

    public static Native2 getInstance() {
        return instance;
    }

    public String getData() {
        return null;
    }

    public String getOnPremData() {
        return null;
    }

    public String getKPEData() {
        return null;
    }

    public String getKPEOnPremData() {
        return null;
    }

    public String getBCKData() {
        return null;
    }

    public String getBCKOnPremData() {
        return null;
    }
}
