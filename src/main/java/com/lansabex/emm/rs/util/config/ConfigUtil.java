/*
 * Turns a six-character room number into a running ERSService. initStartConfigAndRun prepares the
 * configuration, checks the device, starts RSA key setup in the background, loads the bundled
 * server table and then hands off to handleRoomMode. The first two characters of the room number
 * are a site code and the third is a mode digit. settingServerIP uses the site code to pick relay
 * server addresses and stores them in ConnConfig, and startServiceForRoom then launches the
 * service with the last three characters. The other helpers answer device questions from the Knox
 * API level, the manufacturer and stored on-premises settings.
 */
package com.lansabex.emm.rs.util.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.dex.DexManager;
import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;
import com.lansabex.emm.rs.network.AddressInfo;
import com.lansabex.emm.rs.network.ConnConfig;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.AsyncRunner;
import com.lansabex.emm.rs.util.CommonUtil;
import com.lansabex.emm.rs.util.ERSActivityUtil;
import com.lansabex.emm.rs.util.ERSUtils;
import com.lansabex.emm.rs.util.EnvStorage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigUtil
{
	public static final String configLogTag = "ERS_" + ConfigUtil.class.getSimpleName();

	/**
	 * Picks the start path from the third character of the room number; a null number, or one
	 * whose length is not 6, falls back to mode "1". Mode "2" records FORCE_START_MODE and starts
	 * the service directly. Mode "1" starts directly only when silent mode is enabled in ERSConfig
	 * and also stored as on; otherwise it opens the silent-run activity. Any other mode does
	 * nothing.
	 */
	public static void handleRoomMode(Context context, String sRealRoomNumber, HashMap tempAddressInfoMap) {
        String cMode;

        if (sRealRoomNumber != null && sRealRoomNumber.length() == 6) {
            cMode = sRealRoomNumber.substring(2, 3);
        } else {
            cMode = "1";
        }

        if ("2".equals(cMode)) {
			EnvStorage.getInstance(context).setval("FORCE_START_MODE", true);

			ConfigUtil.startServiceForRoom(context, sRealRoomNumber, tempAddressInfoMap);
        } else if ("1".equals(cMode)) {
			if(ERSConfig.UseSilentMode && EnvStorage.getInstance(context).getval("SILENTMODE", false)){
				ConfigUtil.startServiceForRoom(context, sRealRoomNumber, tempAddressInfoMap);
			}else{
				ERSActivityUtil.SilentRunableActivity(context, sRealRoomNumber, true);
			}
        }
    }

	/**
	 * The room number is stored in ConnConfig before validation, so it is set even when the method
	 * returns early. Example: "012345" gives site code "01", mode "2" and the service extra "345".
	 */
	public static void startServiceForRoom(Context context, String sRealRoomNumber, HashMap tempAddressInfoMap) {
		ConnConfig.setRoomNo(sRealRoomNumber);
		StringBuilder siteCode = new StringBuilder();

		// isValidRoomNumber fills siteCode with the first two characters, and it must run first
		// because the substring below needs six characters.
		if (!ConfigUtil.isValidRoomNumber(sRealRoomNumber, siteCode)) {
			return;
		}

		// Stops when no relay address can be chosen for the site code; for a null room number the
		// site code stays empty and its parse fails here.
		if (!ConfigUtil.settingServerIP(context, siteCode.toString(), tempAddressInfoMap)) {
			return;
		}

		Intent intentService = new Intent(context, ERSService.class);
		intentService.putExtra("ROOMNO", sRealRoomNumber.substring(3, 6));
		// From API 26 the service is started as a foreground service, which the platform expects
		// to call startForeground soon after starting.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.startForegroundService(intentService);
		} else {
			context.startService(intentService);
		}
	}

	/**
	 * Activates the Knox license only when EnterpriseLDManager reports it has not been checked
	 * yet; exceptions from activation pass to the caller.
	 */
	public static void activateKnoxLicense(final Context context) throws Exception {
        ERSCommon.Logd(configLogTag,
				"activateKnoxLicense EnterpriseLDManager.isLicenseChecked(mContext) = " + EnterpriseLDManager.isLicenseChecked(context));

		if (!EnterpriseLDManager.isLicenseChecked(context)) {
			EnterpriseLDManager.activateLicense(context);
        }
    }

	public static void initStartConfigAndRun(Context context, String roomNumber) {
		ERSConfig.rsModeSettings(context);
		ERSCommon.init(context);

		// True for devices not handled as Samsung Knox devices: these need Lollipop (API 21) or
		// newer and are switched to ScreenMode 2, while older ones get an error toast and nothing
		// starts.
		if (ConfigUtil.isNonSamSungDeviceSupport(context)) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				CommonUtil.showToast(context, R.string.ers_err_notsupporteddevice);

				return;
			} else {
				ERSConfig.ScreenMode = 2;
			}
		}

		// Key setup runs on a background thread, so the room handling below does not wait for it.
		ConfigUtil.initRSAKey();

		// An empty map comes back if the asset cannot be read, and then release mode cannot
		// resolve any site code.
		HashMap tempAddressInfoMap = ConfigUtil.getServerInfo(context);

		QOSManager.getInstance().checkNetworkSpeedLevel(context);

		handleRoomMode(context, roomNumber, tempAddressInfoMap);
	}

    /**
     * Runs CryptoManager's RSA key initialization through AsyncRunner; failures are only printed,
     * so callers get no signal.
     */
    public static void initRSAKey()
    {
		AsyncRunner.start(new Runnable() {
			@Override
			public void run() {
				try {
					CryptoManager.getInstance().initRSAKey();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }

	/**
	 * Reports false unless the Knox API level supports DeX and a DexManager is available.
	 */
	public static boolean isDexActivated(Context context)
    {
        if (ConfigUtil.isSupportDex(context))
        {
			DexManager dexManager = EnterpriseDeviceManager.getInstance(context).getDexManager();
            if (dexManager != null)
            {
                return dexManager.isDexActivated();
            }
        }
        return false;
    }

	/**
	 * True when the device lacks the samsung_experience_mobile_lite feature, or when it runs
	 * Android 10 (API 29) or newer whatever its features.
	 */
	public static final boolean isKnoxSupported(Context context)
    {
		return !context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

	/**
	 * True when either stored on-premises value is still at its default: an empty IP or port -1.
	 */
	public static boolean isNeedSetting(Context context) {
		String mLocalIP = EnvStorage.getInstance(context).getval("ONPREM_IP", "");
		int mLocalPort = EnvStorage.getInstance(context).getval("ONPREM_PORT", -1);
		return "".equals(mLocalIP) || mLocalPort == -1;
    }

	/**
	 * Starts true and turns false only on a Samsung device with usable Knox support, after device
	 * admin has been enabled; if enableDeviceAdmin throws, the flag stays true.
	 */
	public static boolean isNonSamSungDeviceSupport(Context context)
	{
		boolean nonSamSungDeviceSupport = true;

		try {
			if (ConfigUtil.isProfileOwner(context)) {
				ERSCommon.Logi(configLogTag, "isProfileOwner!!!!");
			} else {
				ERSCommon.Logi(configLogTag, "not isProfileOwner!!!!");
				if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && ConfigUtil.isSupportManufacturer(context)) {
					EnterpriseLDManager.enableDeviceAdmin(context, true);
					nonSamSungDeviceSupport = false;
				} else {
					ERSCommon.Logi(configLogTag, "EnterpriseLDManager.enableDeviceAdmin nonSamSungDeviceSupport!!!!");
				}
			}
		} catch (Exception e) {
			ERSCommon.Loge(configLogTag, "EnterpriseLDManager.enableDeviceAdmin Exception!!!!");
		}

		return nonSamSungDeviceSupport;
	}

	/**
	 * On Lollipop and later it prints each active admin's package, with its profile-owner and
	 * device-owner status, to standard output, then returns false.
	 */
	public static boolean isProfileOwner(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DevicePolicyManager tempDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			List<ComponentName> admins = tempDevicePolicyManager.getActiveAdmins();
			if (admins != null) {
				for (ComponentName admin : admins) {
					String adminPackageName = admin.getPackageName();
					System.out.println("PO admin:" + adminPackageName);
					System.out.println("PO profile:" + tempDevicePolicyManager.isProfileOwnerApp(adminPackageName));
					System.out.println("PO device:" + tempDevicePolicyManager.isDeviceOwnerApp(adminPackageName));
				}
			}
		}

		return false;
	}

	/**
	 * DeX support is judged from the Knox API level alone: 25 or higher.
	 */
	public static boolean isSupportDex(Context context) {
		return getSamsungOneSDKAPI() >= 25;
	}

	/**
	 * Needs Knox support by feature and an API level other than 0 or -1, the two values
	 * getSamsungOneSDKAPI gives when the level is unknown.
	 */
	public static boolean isSupportManufacturer(Context context)
	{
		return ConfigUtil.isKnoxSupported(context) && getSamsungOneSDKAPI() != 0 && getSamsungOneSDKAPI() != -1;
	}

	/**
	 * Any Throwable from getAPILevel, such as the Knox classes being absent, leaves the level at
	 * 0.
	 */
	public static int getSamsungOneSDKAPI() {
		int samSungOneSDKAPI = 0;
		try
		{
			samSungOneSDKAPI = com.samsung.android.knox.EnterpriseDeviceManager.getAPILevel();

		}
		catch (Throwable e)
		{
		}

		// Values below -1 are clamped to -1, so every result is -1 or greater.
		if (samSungOneSDKAPI < -1) {
			ERSCommon.Loge(configLogTag, "[KNOX SDK API] EnterpriseDeviceManager.getAPILevel() = " + samSungOneSDKAPI);
			samSungOneSDKAPI = -1;
		}

		return samSungOneSDKAPI;
	}

	/**
	 * Valid means exactly six characters with mode "1" or "2". The first two characters are
	 * appended to siteCode even when the mode is rejected, so callers should pass a fresh builder.
	 */
	public static boolean isValidRoomNumber(String sRealRoomNumber, StringBuilder siteCode)
	{
		try {
			if(sRealRoomNumber.length() != 6) {
				return false;
			}

			String cMode = null;

			try {
				siteCode.append(sRealRoomNumber.substring(0, 2));
				cMode = sRealRoomNumber.substring(2, 3);
			} catch (StringIndexOutOfBoundsException sex) {
				return false;
			}

			if ("2".equals(cMode)) {
				return true;
			} else if ("1".equals(cMode)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Reads assets/serverinfo.json in 4096-byte chunks and maps each addressInfoList entry by its
	 * regionCode string, reading port and filePort as text and parsing them to int. A later entry
	 * with the same regionCode replaces an earlier one. Any failure (missing file, bad JSON,
	 * non-numeric port) is printed, and the entries parsed before it are kept.
	 */
	public static HashMap getServerInfo(Context context) {
		HashMap tempAddressInfoMap = new HashMap();

		try (InputStream in = context.getAssets().open("serverinfo.json")) {

			StringBuffer buf = new StringBuffer();
			int len = -1;
			byte[] b = new byte[4096];

			while ((len = in.read(b)) != -1) {
				buf.append(new String(b, 0, len));
			}

			String json = buf.toString();
			JSONObject jsonObject = new JSONObject(json);
			JSONArray addressInfoList = jsonObject.getJSONArray("addressInfoList");

			for (int i = 0; i < addressInfoList.length(); i++) {
				JSONObject object = addressInfoList.getJSONObject(i);

				String region = object.getString("region");
				String regionCode = object.getString("regionCode");
				String address = object.getString("address");
				int port = Integer.valueOf(object.getString("port"));
				int filePort = Integer.valueOf(object.getString("filePort"));
				tempAddressInfoMap.put(regionCode, new AddressInfo(region, regionCode, address, port, filePort));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tempAddressInfoMap;
	}

	/**
	 * The parse only proves the site code is numeric, because release mode looks the code up as
	 * text, so "01" and "1" are different keys. Outside release mode only site 0, such as "00", is
	 * accepted; it uses the stored on-premises IP and port, and the same port also serves files.
	 */
	public static boolean settingServerIP(Context context, String siteCode, HashMap tempAddressInfoMap) {
		int siteNo = -1;

		try
		{
			siteNo = Integer.valueOf(siteCode);
		}
		catch (NumberFormatException nfex)
		{
			ERSCommon.Logd(configLogTag, "settingServerIP NumberFormatException !!");
			return false;
		}

		String mLocalIP = null;
		int mLocalPort = -1;
		int fileRecvPort = -1;

		if (ERSUtils.isKMReleaseMode(context))
		{
			if (tempAddressInfoMap.containsKey(siteCode) == false) {
				return false;
			}

			AddressInfo info = (AddressInfo) tempAddressInfoMap.get(siteCode);
			mLocalIP = info.getAddress();
			mLocalPort = info.getPort();
			fileRecvPort = info.getFilePort();
		} else {
			if (siteNo == 0) {
				mLocalIP = EnvStorage.getInstance(context).getval("ONPREM_IP", "");
				mLocalPort = EnvStorage.getInstance(context).getval("ONPREM_PORT", -1);
				fileRecvPort = EnvStorage.getInstance(context).getval("ONPREM_PORT", -1);
			} else {
				return false;
			}
		}

		// These values are written only after one source succeeded, so a false return leaves
		// ConnConfig's relay settings unchanged.
		ConnConfig.setRelayServerIP(mLocalIP);
		ConnConfig.setRelayServerPort(mLocalPort);
		ConnConfig.setRelayServerFilePort(fileRecvPort);
		return true;
	}
}
