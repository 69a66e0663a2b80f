/*
 * Dispatches each packet read from one relay socket, by its type number, to the ConnectionManager,
 * QOSManager or the event and file tranceivers. Encrypted payloads are decoded with the AES key
 * and IV that CryptoManager holds. Any exception during handling is logged and dropped, so one bad
 * packet does not stop the reading thread. A closed socket becomes one normal disconnect unless
 * the manager is already disconnected. The version helpers compare dotted versions part by part.
 */
package com.lansabex.emm.rs.network;

import android.content.Context;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonErrorCode;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonKey;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonTouch;
import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.network.tranceiver.EventTranceiver;
import com.lansabex.emm.rs.network.tranceiver.FileTranceiver;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.version.VersionManager;

import java.nio.charset.StandardCharsets;

// routes the packets the relay sends into the ConnectionManager and the tranceivers
public class ConnectionListener
{
    public static final String TAG = "ERS_" + ConnectionListener.class.getSimpleName();

    public final ConnectionManager cm;
    /**
     * Index of the socket this listener serves; used only in the close log.
     */
    public final int socketIndex;


    public ConnectionListener(ConnectionManager cm, int socketIndex)
    {
        this.cm = cm;
        this.socketIndex = socketIndex;
    }


    public void onReceive(RecvPacket packet)
    {
        int type = packet.getType();

        try
        {
            switch (type)
            {
                // The whole packet goes to the manager, which reads the AES key from it.
                case 31:
                    cm.setAesKey(packet);
                    break;
                case 32:
                    // Only when the manager accepts the connection info does the agent check the
                    // required version and send its device info and RTT probes.
                    if (cm.setConnectionInfo(packet))
                    {
                        // Asks the service for an update when the required agent version is above
                        // the installed versionName, e.g. required 2.10 against installed 2.9.
                        if (isNewerVersion(VersionManager.getReqAgentVersion(), getAppVersion(cm.context)))
                        {
                            cm.service.AgentUpdateCheck(true);
                        }
                        cm.sendDeviceInfo();
                        cm.sendManyTimeRTT();
                    }
                    break;
                case 33:
                    cm.onConnectionCompleted();
                    break;
                case 34:
                    cm.updateHeartBeat();
                    break;
                case 11:
                    // RTT reply: the decoded payload goes to QOSManager.calRTT.
                    QOSManager.getInstance().calRTT(decode(packet));
                    break;
                case 35:
                    cm.recvOptions(packet);
                    break;
                case 36:
                    cm.setRecordStatus(packet);
                    break;
                case 37:
                    // Disconnect announced by the relay, passed with both flags false, whereas a
                    // closed socket passes true, true.
                    cm.onDisconnect(false, false, new DisconnectInfo(packet));
                    break;
                case 38:
                    RecvJsonErrorCode error = (RecvJsonErrorCode) JsonData.jStringToObj(decode(packet), RecvJsonErrorCode.class);
                    // A non-numeric CODE throws NumberFormatException, which the catch below logs,
                    // so the service gets no error call.
                    cm.service.ErrorCode(Integer.parseInt(error.getCODE()));
                    break;
                case 40:
                // Type 40 is touch and 41 is key; onInput tells them apart.
                case 41:
                    onInput(packet);
                    break;
                case 70:
                case 71:
                case 73:
                case 75:
                case 76:
                case 77:
                    // File transfer types reach the file tranceiver only while the manager has
                    // one; otherwise they are dropped without a log.
                    FileTranceiver fileTranceiver = cm.getFileTranceiver();

                    if (fileTranceiver != null)
                    {
                        fileTranceiver.onPacket(packet);
                    }
                    break;
                default:
                    // Unknown types are logged with their size and ignored, so reading goes on.
                    ERSCommon.Logw(TAG, "unknown packet type " + type + " (" + packet.getDataSize() + " bytes)");
                    break;
            }
        }
        catch (Exception e)
        {
            // Catching here keeps PacketReceiver's loop alive: the failed packet is logged and the
            // next one is read.
            ERSCommon.Loge(TAG, "onReceive type " + type, e);
        }
    }


    /**
     * Decode and parse failures are thrown to onReceive, which logs them.
     */
    public final void onInput(RecvPacket packet) throws Exception
    {
        EventTranceiver eventTranceiver = cm.getEventTranceiver();

        // With no event tranceiver, input is ignored.
        if (eventTranceiver == null)
        {
            return;
        }

        if (packet.getType() == 40)
        {
            RecvJsonTouch touch = (RecvJsonTouch) JsonData.jStringToObj(decode(packet), RecvJsonTouch.class);
            // ACTION, X and Y arrive as strings in the JSON and are parsed to ints here.
            eventTranceiver.onTouch(Integer.parseInt(touch.getACTION()), Integer.parseInt(touch.getX()), Integer.parseInt(touch.getY()));
        }
        else
        {
            RecvJsonKey key = (RecvJsonKey) JsonData.jStringToObj(decode(packet), RecvJsonKey.class);
            eventTranceiver.onKey(Integer.parseInt(key.getACTION()), Integer.parseInt(key.getKEYCODE()));
        }
    }


    public void onClosed()
    {
        // Skipped when the manager is already DISCONNECTED, so a socket closing after a disconnect
        // does not start a second one.
        if (cm.State != ConnectionManager.ConnectionState.DISCONNECTED)
        {
            ERSCommon.Logi(TAG, "socket " + socketIndex + " closed");

            try
            {
                // A closed socket counts as a normal disconnect with an empty message.
                cm.onDisconnect(true, true, new DisconnectInfo(DisconnectInfo.CODE.NORMAL, ""));
            }
            catch (Exception e)
            {
                ERSCommon.Loge(TAG, "onClosed", e);
            }
        }
    }


    // AES-decoded payload as a string
    public static String decode(RecvPacket packet) throws Exception
    {
        CryptoManager crypto = CryptoManager.getInstance();
        byte[] key = crypto.getAESKey();
        // The IV comes from CryptoManager for the same key, and the plain bytes are read as UTF-8.
        return new String(crypto.aesDecode(packet.getRawData(), key, crypto.getAESIV(key), CryptoManager.PKCS5Padding), StandardCharsets.UTF_8);
    }


    public static String getAppVersion(Context context) throws Exception
    {
        // Installed versionName of this package; a null name makes isNewerVersion report no
        // update.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }


    // true when the dotted version required is above the current one ("2.10" > "2.9", "2.1" = "2.1.0")
    public static boolean isNewerVersion(String required, String current)
    {
        if (required == null || current == null)
        {
            // If either version is missing, no update is reported.
            return false;
        }

        String[] r = required.trim().split("\\.");
        String[] c = current.trim().split("\\.");

        // Missing parts count as 0, so 2.1 equals 2.1.0, and the first differing part decides.
        // E.g. 2.10 against 2.9: 2 equals 2, then 10 > 9 gives true.
        for (int i = 0; i < Math.max(r.length, c.length); i++)
        {
            int rv = i < r.length ? parseNumber(r[i]) : 0;
            int cv = i < c.length ? parseNumber(c[i]) : 0;

            if (rv != cv)
            {
                return rv > cv;
            }
        }
        // Equal versions are not newer.
        return false;
    }


    // leading digits of a version part ("3-beta" = 3), 0 when none
    public static int parseNumber(String part)
    {
        int value = 0;

        // Stops at the first non-digit, so "10rc1" gives 10 and "beta" gives 0.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++)
        {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }
}
