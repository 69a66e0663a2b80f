/*
 * Sends the session-level packets on the main socket: the room join, device info, disconnect and
 * messages. Each method builds a JSON bean, turns it into bytes through JsonData, and passes them
 * to send, which wraps them in a SendPacket for socket 0's PacketSender. Only the room packet goes
 * unencrypted. It carries the public key the AES key is exchanged for, so it must go before the
 * other methods, which encrypt with whatever key CryptoManager returns at call time.
 */
package com.lansabex.emm.rs.network.tranceiver;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.network.ConnectionListener;
import com.lansabex.emm.rs.network.ConnectionManager;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.send.SendJsonDeviceInfo;
import com.lansabex.emm.rs.network.jdata.send.SendJsonDisconnect;
import com.lansabex.emm.rs.network.jdata.send.SendJsonMessage;
import com.lansabex.emm.rs.network.jdata.send.SendJsonRoom;
import com.lansabex.emm.rs.network.packet.SendPacket;

import java.io.IOException;

// session packets on the main socket (index 0)
public class CommonTranceiver
{
    public static final String TAG = "ERS_" + CommonTranceiver.class.getSimpleName();


    /**
     * bytes must be non-null because its length becomes the packet length, and socket 0 must
     * already hold its PacketSender.
     */
    public static void send(ConnectionManager cm, int type, byte[] bytes) throws IOException
    {
        cm.getSocketInfoList().get(0).getPacketSender().sendPacket(new SendPacket(type, bytes, bytes.length));
    }


    // type 1, plain JSON: the room and the device's RSA public key (X.509, Base64) for the AES key
    public static void sendConnectionRoomID(ConnectionManager cm, Context context, String roomNo) throws Exception
    {
        // NO_WRAP keeps the Base64 text on one line, so the JSON string has no line breaks.
        String publicKey = Base64.encodeToString(CryptoManager.getInstance().getPublicKey(), Base64.NO_WRAP);
        ERSCommon.Logi(TAG, "sendConnectionRoomID roomNo = " + roomNo);
        send(cm, 1, JsonData.objToJson(new SendJsonRoom(roomNo, publicKey), false));
    }


    // type 3, AES JSON
    public static void sendDeviceInfo(ConnectionManager cm, Context context) throws IOException
    {
        try
        {
            // getRealMetrics gives the full display size including system bars, which is the same
            // size ScreenTranceiver captures.
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);

            SendJsonDeviceInfo info = new SendJsonDeviceInfo(Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE,
                    ConnectionListener.getAppVersion(context), String.valueOf(metrics.widthPixels), String.valueOf(metrics.heightPixels));
            send(cm, 3, JsonData.objToJson(info, true));
        }
        catch (IOException e)
        {
            // An IOException passes through unchanged. Anything else, such as a crypto error, is
            // wrapped so callers handle a single exception type.
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }


    // type 4, AES JSON
    public static void sendDisconnect(ConnectionManager cm, int code, String msg, String verifySeq) throws Exception
    {
        // The code goes as its decimal string; for example, 5 becomes "5".
        send(cm, 4, JsonData.objToJson(new SendJsonDisconnect(String.valueOf(code), msg, verifySeq), true));
    }


    // type 6, AES JSON
    public static void sendMessage(ConnectionManager cm, String type, String msg) throws Exception
    {
        send(cm, 6, JsonData.objToJson(new SendJsonMessage(type, msg), true));
    }
}
