/*
 * Tracks and drives license activation for the app. A bit mask of LicenseStatus flags is stored in
 * EnvStorage under "LICENSE_STATUS" and mirrored in the static licenseStatus; setLicenseStatus and
 * removeLicenseStatus reload it, change bits and write it back, and isLicenseChecked reads it to
 * decide whether the needed licenses are active. activateLicense picks a masked key from Native2
 * based on release mode, the SupportAndroidR flag and the KPE bit, unmasks it and passes it to
 * KnoxEnterpriseLicenseManager or EnterpriseLicenseManager, returning true once the request is
 * made without waiting for an outcome. The device admin helpers check and toggle the DAReceiver
 * admin through DevicePolicyManager.
 */
package com.lansabex.emm.rs.edm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.nativesupport.Native2;
import com.lansabex.emm.rs.receiver.DAReceiver;
import com.lansabex.emm.rs.util.CommonUtil;
import com.lansabex.emm.rs.util.ERSUtils;
import com.lansabex.emm.rs.util.EnvStorage;

import org.json.JSONArray;

public class EnterpriseLDManager
{
    public final static String logTag = "ERS_" + EnterpriseLDManager.class.getSimpleName();

    public static final int DEFAULT_ERROR_CODE = -1;

    /**
     * Cached copy of the stored mask; values combine LicenseStatus bits, so KPE plus BCK is 4 | 8
     * = 12.
     */
    public static int licenseStatus = 0;

    /**
     * One bit per flag so they can be combined: EDM 1, ELM 2, KPE 4, BCK 8.
     */
    public class LicenseStatus
    {
        public static final int NONE = 0;
        public static final int EDM = 1;
        public static final int ELM = 1 << 1;
        public static final int KPE = 1 << 2;
        public static final int BCK = 1 << 3;
    }

    /**
     * Returns a constant, so the comparisons against the same string in activateLicense and
     * enableDeviceAdmin give 0 and take their ">= 0" branch.
     */
    public static String getSdkVersion(Context context) throws Exception
    {
        return "ENTERPRISE_SDK_VERSION_5";
    }


    public static boolean activateLicense(Context context) throws Exception
    {

        EnterpriseLicenseManager elm;
        KnoxEnterpriseLicenseManager kelm;

        String key = "";
        String packageName = context.getPackageName();
        boolean isKPEActivated = false;

        // On the SupportAndroidR path the KPE bit chooses the next license: without it the KPE key
        // goes to kelm, with it the BCK key goes to elm.
        if (ERSConfig.SupportAndroidR)
        {
            isKPEActivated = (licenseStatus & LicenseStatus.KPE) == LicenseStatus.KPE;
            ERSCommon.Logi(logTag, "activateKPELicense / isKPEActivated : " + isKPEActivated);
        }
        else
        {
            ERSCommon.Logi(logTag, "activateELMLicense");
        }
            elm = EnterpriseLicenseManager.getInstance(context);
            kelm = KnoxEnterpriseLicenseManager.getInstance(context);

        String decryptKey = "";
        // Release mode uses the plain Native2 keys; otherwise the on-premises variants are used.
        if (ERSUtils.isKMReleaseMode(context))
        {
            if(ERSConfig.SupportAndroidR){
                if(isKPEActivated){
                    decryptKey = Native2.getInstance().getBCKData();
                }else {
                    decryptKey = Native2.getInstance().getKPEData();
                }
            }else
            {
                decryptKey = Native2.getInstance().getData();
            }
        }
        else
        {
            if(ERSConfig.SupportAndroidR){
                if(isKPEActivated){
                    decryptKey = Native2.getInstance().getBCKOnPremData();
                }else {
                    decryptKey = Native2.getInstance().getKPEOnPremData();
                }
            }else
            {
                decryptKey = Native2.getInstance().getOnPremData();
            }
        }

        // With no key, only a toast is shown and false is returned; no license call is made.
        if (decryptKey == null || decryptKey.length() == 0)
        {
            CommonUtil.showLongToast(context, R.string.checking_license_activation);
            return false;
        }

        // the stored key is XOR-masked with (index % 8)
        byte[] decryptedBytes = decryptKey.getBytes();
        for (int i = 0; i < decryptedBytes.length; i++)
        {
            // Byte i is XORed with i % 8, so index 10 is XORed with 2 and index 8 with 0; applying
            // the same XOR again restores it. getBytes and new String use the default charset.
            decryptedBytes[i] ^= i%8;
        }
        key = new String(decryptedBytes);

        if(EnterpriseLDManager.getSdkVersion(context).compareTo("ENTERPRISE_SDK_VERSION_5") >= 0)
        {
            if(ERSConfig.SupportAndroidR && !isKPEActivated) {
                kelm.activateLicense(key,packageName);
            }else{
                elm.activateLicense(key, context.getPackageName());
            }
        }
        else
        {
            if(ERSConfig.SupportAndroidR && !isKPEActivated) {
                kelm.activateLicense(key);
            }else{
                elm.activateLicense(key);
            }
        }

        // A toast appears for the ELM and KPE requests; the BCK request is only logged.
        if(ERSConfig.SupportAndroidR && isKPEActivated) {
            ERSCommon.Logi(logTag, "activate BCK license");
        }else {
            CommonUtil.showToast(context, R.string.checking_license_activation);
        }

        return true;
    }


    /**
     * Missing storage gives 0, and the result overwrites the cached licenseStatus.
     */
    public static int loadLicenseStatus(Context context)
    {
        licenseStatus = EnvStorage.getInstance(context).getval("LICENSE_STATUS",0);
        return licenseStatus;
    }


    /**
     * ScreenMode 2 returns false without asking the license manager. Otherwise any non-null array
     * from getApiCallDataByAdmin counts as active, and every caught exception leaves the result
     * false.
     */
    public static boolean isElmLicenseActivated(Context context)
    {
        JSONArray ja = null;
        boolean isActive = false;
        try{
            if(ERSConfig.ScreenMode == 2)
                return false;

            EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(context.getApplicationContext());
            ja = elm.getApiCallDataByAdmin(context.getPackageName());
            if(ja != null)
            {
                ERSCommon.Logd(logTag, "isELMLicenseActivated() arr.toString() = " + ja.toString());
                isActive= true;
            }

        }
        catch(SecurityException se)
        {
            ERSCommon.Logd(logTag, "SecurityException!! " + se.toString());
        }
        catch(RuntimeException re)
        {
            ERSCommon.Logd(logTag, "RuntimeException!! " + re.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        ERSCommon.Logi(logTag, "ELM Active : " + isActive);
        return isActive;
    }

    /**
     * Resets the cache and deletes the stored key, so the next loadLicenseStatus returns 0.
     */
    public static void clearKELMLicenseStatus(Context context)
    {
        licenseStatus = 0;
        EnvStorage.getInstance(context).removeval("LICENSE_STATUS");
    }

    /**
     * Acts only when the wanted state differs from the current one. Enabling casts context to
     * Activity and opens the system admin prompt with a request code; disabling removes the admin
     * right away.
     */
    public static void enableDeviceAdmin(Context context, boolean isEnable) throws Exception
    {
        String sdkVer = getSdkVersion(context);
        ERSCommon.Logi(logTag, "enableDeviceAdmin SdkVer = " + sdkVer);


        if (sdkVer.compareTo("ENTERPRISE_SDK_VERSION_5") >= 0)
        {
            return;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cnAdmin = new ComponentName(context, DAReceiver.class);

        boolean isAdmin = false;
        // A NullPointerException, such as from a missing DevicePolicyManager, is caught and
        // treated as not admin.
        try{ isAdmin = dpm.isAdminActive(cnAdmin);} catch (NullPointerException e){ e.printStackTrace();}

        ERSCommon.Logi(logTag, "enableDeviceAdmin 1-1 enable = " + isEnable
                + ", isAdmin = " + isAdmin);

        if (isEnable != isAdmin)
        {
            if (isEnable)
            { // activation
                Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cnAdmin);
                ((Activity)context).startActivityForResult(adminIntent, 20180119);
            }
            else
            { // deactivation
                dpm.removeActiveAdmin(cnAdmin);
            }
        }
    }


    /**
     * Returns false when the admin is inactive or DevicePolicyManager is unavailable.
     */
    public static boolean isAdminActive(Context context)
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cnAdmin = new ComponentName(context, DAReceiver.class);

        boolean isAdmin = false;
        try
        {
            isAdmin = dpm.isAdminActive(cnAdmin);
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return isAdmin;
    }

    /**
     * With SupportAndroidR both KPE and BCK are required, so a mask of 12 passes and 4 fails;
     * otherwise only the ELM bit (2) is checked. The isElmLicenseActivated result is only logged
     * and does not change the return value.
     */
    public static boolean isLicenseChecked(Context context)
    {
        boolean isActivated = false;
        boolean isELMActivated = false;
        licenseStatus = loadLicenseStatus(context);

        if (ERSConfig.SupportAndroidR) {
            if (((licenseStatus & LicenseStatus.KPE) == LicenseStatus.KPE) &&
                    (licenseStatus & LicenseStatus.BCK) == LicenseStatus.BCK)
            {
                isActivated = true;
            }
            else
            {
                isActivated = false;
            }
        }
        else
        {
            if ((licenseStatus & LicenseStatus.ELM) == LicenseStatus.ELM)
            {
                isActivated = true;
            }
            else
            {
                isActivated = false;
            }
        }
        isELMActivated = isElmLicenseActivated(context);

        ERSCommon.Loge(logTag, "isKELMLicenseActivated 1-1 mLicenseStatus = " + licenseStatus
                                 +", isActivated = " + isActivated +", isELMActivated = " + isELMActivated );

        return isActivated;
    }

    public static void removeLicenseStatus(Context context, int lStatus)
    {
        licenseStatus = loadLicenseStatus(context);
        // Clears only the given bits: a mask of 14 with lStatus 4 becomes 14 & ~4 = 10, which is
        // then saved.
        licenseStatus &= ~lStatus;

        ERSCommon.Logi(logTag, "removeKELMLicenseStatus 1-1 lStatus = " + lStatus
                + ", mLicenseStatus = " + licenseStatus);
        EnvStorage.getInstance(context).setval("LICENSE_STATUS", licenseStatus);
    }


    public static void setLicenseStatus(Context context, int lStatus)
    {
        licenseStatus = loadLicenseStatus(context);
        // Adds bits to the reloaded mask before saving, so 4 | 8 gives 12 and setting a bit that
        // is already set changes nothing.
        licenseStatus |= lStatus;

        ERSCommon.Logi(logTag, "setKELMLicenseStatus 1-1 lStatus = " + lStatus
                + ", mLicenseStatus = " + licenseStatus);
        EnvStorage.getInstance(context).setval("LICENSE_STATUS", licenseStatus);
    }
}
