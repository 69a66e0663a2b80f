package com.lansabex.emm.rs.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.edm.EnterpriseLDManager;
import com.lansabex.emm.rs.input.evaluation.PointEvaluationMgr;
import com.lansabex.emm.rs.util.config.ConfigUtil;

import java.util.HashMap;

public class PushUtil {
    public static final String logTag = "ERS_" + PushUtil.class.getSimpleName();

    public static void ReceivePush(final Context context, final Intent receiveIntent, Handler activityHandler) {
        final Bundle data = receiveIntent.getExtras();
        if (data == null) {
            ERSCommon.Loge(logTag, "ReceivePush data not contains(bundle is null).");
            return;
        }

        final String origin = (String) data.get("com.lansabex.emm.emmagent.intent.extra.MESSAGE");
        ERSCommon.Logi(logTag, "ReceivePush data Text : " + origin);

        if (isValidPushText(origin)) {
            final HashMap<String, String> pushMap = parsePushMap(origin);
            String roomNo = null;
            if (pushMap.containsKey("ROOMNO"))
                roomNo = pushMap.get("ROOMNO");
            if(ERSConfig.UseServerSettingMode) {
                saveRelaySettings(context, pushMap);
            }

            if (roomNo != null) {
                if (roomNo.length() == 6) { //Valid push message!!
                    ERSCommon.Logi(logTag, "ReceivePush data Text Room number : " + roomNo);
                    dispatchPush(context, activityHandler, roomNo);
                } else {
                    ERSCommon.Loge(logTag, "ReceivePush data Text is not validate(Room number : " + roomNo + " length is not 6)");
                }
            } else {
                ERSCommon.Loge(logTag, "ReceivePush data Text is not validate(Room number is not contains)");
            }
        } else {
            ERSCommon.Loge(logTag, "ReceivePush data Text is not validate");
        }
    }

    public static void dispatchPush(Context context, Handler activityHandler, String roomNo) {
        if (ERSConfig.UseSilentMode) {
            if (ERSConfig.ScreenMode == 2) {
                SMSUtil.screenWakeup(context);
            } else if (EnterpriseLDManager.isLicenseChecked(context)) {
                SMSUtil.PowerOnKeyClick(context);
            }

            if (ERSConfig.SupportAndroidQ && !ERSConfig.isActivityResumed) {
                ConfigUtil.initStartConfigAndRun(context, roomNo);
                PointEvaluationMgr.setChecked(true);
            } else {
                ERSActivityUtil.SilentRunableActivity(context, roomNo, true);
            }
        } else {
            if (activityHandler != null) {
                Message msg = activityHandler.obtainMessage(210712);
                msg.obj = roomNo;
                activityHandler.sendMessage(msg);
            }
        }
    }

    public static void saveRelaySettings(Context context, HashMap<String, String> pushMap) {
        String addr = "";
        String port = "";
        if (pushMap.containsKey("RELAYADDR"))
            addr = pushMap.get("RELAYADDR");
        if (pushMap.containsKey("RELAYPORT"))
            port = pushMap.get("RELAYPORT");
        EnvStorage.getInstance(context).setval("ONPREM_IP", addr);
        int intPort = -1;
        if(!"".equals(port))
            intPort = StringUtil.parseInt(port, -1); // a port that is not a number is stored as none
        EnvStorage.getInstance(context).setval("ONPREM_PORT", intPort);
    }

    public static boolean isValidPushText(final String origin) {
        if (origin != null) {
            if (origin.startsWith("[") && origin.endsWith("]")) {
                ERSCommon.Logi(logTag, "ReceivePush data Text is valid");
                return true;
            } else {
                ERSCommon.Loge(logTag, "ReceivePush data Text is not start with \"[\" or end with \"]\"");
            }
        } else {
            ERSCommon.Loge(logTag, "ReceivePush data Text is empty");
        }
        return false;
    }

    public static String extractPayload(final String origin) {
        return origin.substring(origin.indexOf("[") + 1, origin.lastIndexOf("]"));
    }

    public static HashMap parsePushMap(final String origin) {
        final String payload = extractPayload(origin);

        final HashMap<String, String> retVal = new HashMap<String, String>();

        final String pushValues[] = payload.split(";");
        for (String item : pushValues) {
            final String keyValue[] = item.split(":", 2);
            if (keyValue != null && keyValue.length >= 2)                    //key, value check
                retVal.put(keyValue[0], keyValue[1]);
            else
                ERSCommon.Loge(logTag, "ReceivePush data Text \"" + item + "\" is not valid type (valid type => KEY:VALUE).");
        }

        return retVal;
    }
}
