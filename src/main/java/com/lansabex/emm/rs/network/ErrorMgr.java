/*
 * Maps relay and device error codes to readable text, and sends the device's own codes to the
 * relay.
 */
package com.lansabex.emm.rs.network;

import android.content.Context;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.send.SendJsonErrorCode;
import com.lansabex.emm.rs.network.tranceiver.CommonTranceiver;

public class ErrorMgr
{
    public static final String TAG = "ERS_" + ErrorMgr.class.getSimpleName();


    // readable message for an error code of the relay or the device
    public static String errorCodeToMag(Context context, int code)
    {
        switch (code)
        {
            case 2007:
                // 2007 has its own message; any other code uses the general message with the
                // number filled in.
                return context.getString(R.string.ers_err_code_2007);
            default:
                return context.getString(R.string.ers_err_code, code);
        }
    }


    // type 8 on the main socket: AES JSON {"CODE"}
    public static void sendErrorCode(Context context, ConnectionManager cm, int code)
    {
        try
        {
            // Any failure to build or send is only printed, so the caller never sees it.
            CommonTranceiver.send(cm, 8, JsonData.objToJson(new SendJsonErrorCode(String.valueOf(code)), true));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
