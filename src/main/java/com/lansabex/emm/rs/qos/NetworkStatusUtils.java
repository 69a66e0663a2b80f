/*
 * Classifies the device's current connection into a speed level and decides whether it can reach
 * the internet. Both public entry points, getNetworkSpeedLevel and isNetworkAlive, branch on the
 * SDK version. From Android Q they read the NetworkCapabilities of the active Network; before it
 * they read the deprecated NetworkInfo. Cellular links are graded by mapping the TelephonyManager
 * network type to a generation number and that number to an NLevel, while Wi-Fi and Ethernet are
 * rated FAST outright. No state is kept: every method is static and queries the system services
 * afresh.
 */
package com.lansabex.emm.rs.qos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lansabex.emm.rs.common.ERSCommon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkStatusUtils {
    public static final String TAG = "ERS_" + NetworkStatusUtils.class.getSimpleName();

    /**
     * Speed grades ordered from 0 to 3. QOSManager uses them directly as indexes into its
     * four-entry levelToRowIndex, so a new value needs a matching entry there.
     */
    public class NLevel {
        public static final int UNKNOWN = 0;
        public static final int SLOW = 1;
        public static final int MIDDLE = 2;
        public static final int FAST = 3;
    }

    /**
     * Returns a generation number for a TelephonyManager network type. The hidden platform method
     * is tried first and its result is returned as is. If reflection fails for any reason, the
     * switch below grades the type itself, and any type it does not list, including
     * NETWORK_TYPE_UNKNOWN, ends at 0.
     */
    public static int getNetworkGeneration(int networkMode) {
        try {
            return getNetworkClassByReflection(networkMode);
        } catch (Exception e) {
            switch (networkMode) {
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:

                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:

                case TelephonyManager.NETWORK_TYPE_IDEN:

                    return 1;

                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:

                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:

                case TelephonyManager.NETWORK_TYPE_HSDPA:

                case TelephonyManager.NETWORK_TYPE_HSUPA:

                case TelephonyManager.NETWORK_TYPE_HSPA:

                case TelephonyManager.NETWORK_TYPE_EVDO_B:

                case TelephonyManager.NETWORK_TYPE_EHRPD:

                case TelephonyManager.NETWORK_TYPE_UMTS:

                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 2;

                // NR grades as 4, and LTE or IWLAN as 3; getMobileSpeedLevel rates both 3 and 4 as
                // FAST.
                case TelephonyManager.NETWORK_TYPE_NR:

                    return 4;
                case TelephonyManager.NETWORK_TYPE_IWLAN:

                case TelephonyManager.NETWORK_TYPE_LTE:

                    return 3;
            }


        }

        return 0;
    }

    /**
     * Returns null rather than throwing when the context yields no ConnectivityManager, since the
     * NullPointerException is caught. getActiveNetworkInfo can also return null when nothing is
     * active, so callers must check for null.
     */
    public static NetworkInfo getActiveNetworkInfo(final Context context) {
        NetworkInfo activeNetwork = null;
        try {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = connectivityMgr.getActiveNetworkInfo();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return activeNetwork;
    }


    /**
     * Labels a NetworkInfo's legacy type for logging; types outside the five listed give
     * "default". The argument must not be null.
     */
    public static String getNetworkTypeName(NetworkInfo networkInfo) {
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return "TYPE_MOBILE";
            case ConnectivityManager.TYPE_WIFI:
                return "TYPE_WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "TYPE_WIMAX";
            case ConnectivityManager.TYPE_ETHERNET:
                return "TYPE_ETHERNET";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "TYPE_BLUETOOTH";
            default:
                return "default";
        }
    }


    /**
     * Invokes the hidden static TelephonyManager.getNetworkClass through reflection, making it
     * accessible first. It throws on platforms where the method is absent or blocked, and
     * getNetworkGeneration relies on that to fall back to its own table.
     */
    public static int getNetworkClassByReflection(int networkType) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method getNetworkClass = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
        if (!getNetworkClass.isAccessible()) {
            getNetworkClass.setAccessible(true);
        }
        return (Integer) getNetworkClass.invoke(null, networkType);

    }


    /**
     * Grades the current cellular type: generation 1 gives SLOW, 2 gives MIDDLE, 3 or 4 gives
     * FAST, and anything else stays UNKNOWN. For example, LTE falls back to 3 and comes out FAST.
     */
    public static int getMobileSpeedLevel(Context context) {
        int networkMode = getTelephonyNetworkType(context);
        int netSpeedLevel = NLevel.UNKNOWN;

        switch (getNetworkGeneration(networkMode)) {
            case 1:
                netSpeedLevel = NLevel.SLOW;
                break;

            case 2:
                netSpeedLevel = NLevel.MIDDLE;
                break;

            case 3:
            case 4:
                netSpeedLevel = NLevel.FAST;

                break;
        }
        return netSpeedLevel;
    }

    /**
     * Android Q path for the speed level. Cellular is checked before Wi-Fi and Ethernet, so a
     * network reporting both transports is graded as mobile. Any other transport, or no active
     * network, stays UNKNOWN.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static int getSpeedLevelAndroidQ(final Context context) {
        int netLevel = NLevel.UNKNOWN;

        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityMgr.getActiveNetwork();

        if (activeNetwork != null) {
            NetworkCapabilities capabilities = connectivityMgr.getNetworkCapabilities(activeNetwork);

            // the network can go away between the two lookups: its level is unknown then
            if (capabilities == null) {
                return netLevel;
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                netLevel = getMobileSpeedLevel(context);
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                netLevel = NLevel.FAST;
            }
        }

        return netLevel;
    }

    /**
     * Pre-Q path: only a network that reports itself connected is graded, so one still connecting
     * returns UNKNOWN. Types other than Wi-Fi, Ethernet and mobile also stay UNKNOWN.
     */
    public static int getSpeedLevelLegacy(final Context context) {
        int netLevel = NLevel.UNKNOWN;
        final NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    netLevel = NLevel.FAST;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    netLevel = getMobileSpeedLevel(context);
                    break;
                default:
                    break;
            }
        }

        return netLevel;
    }

    /**
     * Falls back to NETWORK_TYPE_UNKNOWN when no TelephonyManager is available;
     * getNetworkGeneration's fallback switch grades that value as 0, which becomes UNKNOWN.
     */
    @SuppressLint("MissingPermission")
    public static int getTelephonyNetworkType(Context context) {
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            TelephonyManager telephonyManager;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            networkType = telephonyManager.getNetworkType();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return networkType;
    }

    /**
     * Android Q check of internet reachability. Wi-Fi needs INTERNET plus either NOT_SUSPENDED or
     * FOREGROUND; other types additionally need VALIDATED. Any exception inside the try, such as
     * from a missing NetworkInfo or missing capabilities, leaves the result false.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isNetworkAliveAndroidQ(final Context context) {

        boolean isConnected = false;

        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Network activeNetwork = connectivityMgr.getActiveNetwork();

            NetworkInfo networkInfo = connectivityMgr.getNetworkInfo(activeNetwork);
            String networkTypeString = getNetworkTypeName(networkInfo);

            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityMgr.getNetworkCapabilities(activeNetwork);
                boolean hasCapability = false;
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    hasCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                            || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND));
                } else {
                    hasCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            && (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                            || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND));
                }
                ERSCommon.Logv(TAG, "isNetworkAliveOverAndroidQ networkTypeString = " + networkTypeString + ", hasCapability = " + hasCapability
                        + ", NET_CAPABILITY_INTERNET = " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        + ", NET_CAPABILITY_VALIDATED = " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        + ", NET_CAPABILITY_NOT_SUSPENDED = " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                        + ", NET_CAPABILITY_FOREGROUND = " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND));
                isConnected = hasCapability;
            }
        } catch (Exception e) {
        }
        return isConnected;
    }

    /**
     * Counts the network as alive whenever it has any speed grade. A connected network of an
     * ungraded type, such as Bluetooth, therefore reads as not alive.
     */
    public static boolean isNetworkAliveLegacy(final Context context) {
        final int networkSpeedLevel = getNetworkSpeedLevel(context);
        ERSCommon.Logv(TAG, "NetworkStatusUtils isNetworkAlive networkSpeedLevel = " + networkSpeedLevel);
        return networkSpeedLevel != NLevel.UNKNOWN;
    }

    /**
     * Dispatches on SDK version; QOSManager.checkNetworkSpeedLevel caches this result for its
     * table lookups.
     */
    public static int getNetworkSpeedLevel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getSpeedLevelAndroidQ(context);
        }

        return getSpeedLevelLegacy(context);
    }

    /**
     * Q and later use the capability check; earlier versions treat any speed grade as alive.
     */
    public static boolean isNetworkAlive(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return isNetworkAliveAndroidQ(context);
        }
        return isNetworkAliveLegacy(context);
    }
}
