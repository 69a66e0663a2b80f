/*
 * Maps the file socket's packet types to FileSender and FileReceiver calls, and sends local
 * broadcasts when files finish. Sending runs as request and response: 70 asks for the next file
 * info, 75 asks for file data, and an info call on an empty list ends the send. Receiving starts
 * with 73 carrying file info, which FileReceiver may refuse. Data then arrives in 76 packets,
 * where a non-null result marks a finished file. 77 cancels both directions, which is the same
 * path closeFileTransfer takes when the session ends.
 */
package com.lansabex.emm.rs.network.tranceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lansabex.emm.rs.activity.FileExplorerActivity;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.filemanager.FileReceiver;
import com.lansabex.emm.rs.filemanager.FileSender;
import com.lansabex.emm.rs.network.ConnectionManager;
import com.lansabex.emm.rs.network.PacketSender;
import com.lansabex.emm.rs.network.SocketInfo;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.send.SendJsonRoom;
import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.network.packet.SendPacket;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.BroadcastUtil;

import java.io.File;
import java.util.ArrayList;

// file transfer on the file socket (SocketInfo.SOKET_TYPE_FILE): routes the relay's file packets
// to the FileSender (device -> helper) and the FileReceiver (helper -> device, into Downloads)
public class FileTranceiver
{
    public static final String TAG = "ERS_" + FileTranceiver.class.getSimpleName();

    /**
     * Sent once per completed received file.
     */
    public static final String ACTION_FILE_TRANSMISSION_SUCCESS = "com.lansabex.emm.rs.intent.action.FILE_TRANSMISSION_SUCCESS";
    /**
     * Sent when a send ends successfully with its list empty.
     */
    public static final String ACTION_ALL_FILE_TRANSMISSION_SUCCESS = "com.lansabex.emm.rs.intent.action.ALL_FILE_TRANSMISSION_SUCCESS";

    public final Context context;
    public final PacketSender packetSender;
    public final FileSender fileSender;
    public final FileReceiver fileReceiver;


    public FileTranceiver(ConnectionManager cm, Context service)
    {
        this.context = service;
        // Looked up once here, so the file socket's SocketInfo must hold its PacketSender before
        // construction. With SOKET_TYPE_FILE at 0 this is the main socket's sender.
        this.packetSender = cm.getSocketInfoList().get(SocketInfo.SOKET_TYPE_FILE).getPacketSender();

        // FileSender ends a send by calling sendFileInfo() on an empty list (77 + FileSendFinished);
        // that is the moment the explorer learns all files went out
        this.fileSender = new FileSender(packetSender, service)
        {
            @Override
            public boolean sendFileInfo()
            {
                // Checked before super runs, because super may change the list. Only a call that
                // starts with an empty list counts as the end.
                boolean last = filesToSend != null && filesToSend.isEmpty();
                boolean result = super.sendFileInfo();

                // A final info call that fails sends no broadcast.
                if (last && result)
                {
                    BroadcastUtil.sendLocalBroadcast(context, ACTION_ALL_FILE_TRANSMISSION_SUCCESS);
                }
                return result;
            }
        };
        // Received files are written under the public Downloads directory.
        this.fileReceiver = new FileReceiver(cm,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), service);
    }


    // type 2, plain JSON {"ROOMNO"} as the first packet of the file socket
    public static void sendFileConnectionRoomID(ConnectionManager cm, String roomNo) throws Exception
    {
        if (SocketInfo.SOKET_TYPE_FILE == 0)
        {
            // one socket only: the main socket's room packet already joined it
            return;
        }

        ERSCommon.Logi(TAG, "sendFileConnectionRoomID roomNo = " + roomNo);
        // With PUBLICKEY null, Gson emits only ROOMNO, so unlike the main room packet no key
        // travels here.
        byte[] data = JsonData.objToJson(new SendJsonRoom(roomNo, null), false);
        cm.getSocketInfoList().get(SocketInfo.SOKET_TYPE_FILE).getPacketSender().sendPacket(new SendPacket(2, data, data.length));
    }


    public void setFilesToSend(ArrayList<File> files, boolean newSend, String basePath)
    {
        // Errors are only printed, so the caller gets no signal that the list was rejected.
        try
        {
            fileSender.setFilesToSend(files, newSend, basePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public boolean isSending()
    {
        // True while FileSender's sending flag is set or its needsStart flag is cleared, so a send
        // that is set up but not yet moving also counts.
        return fileSender.sending || !fileSender.needsStart;
    }


    public boolean isReceiving()
    {
        // An open output stream in FileReceiver is the only sign that a receive is in progress.
        return fileReceiver.outStream != null;
    }


    public void onPacket(RecvPacket packet)
    {
        int type = packet.getType();
        ERSCommon.Logi(TAG, "onPacket type = " + type + ", size = " + packet.getDataSize());

        switch (type)
        {
            case 70:
                // 70 asks for the next file info. On an empty list this call ends the send and
                // triggers the broadcast in the override above.
                fileSender.sendFileInfo();
                break;
            case 71:
                // 71 opens the file explorer. NEW_TASK is required because context is the service,
                // not an Activity.
                Intent intent = new Intent(context, FileExplorerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case 73:
                // 73 carries incoming file info, and a false result refuses the file and ends
                // receiving.
                if (!fileReceiver.recvInfo(packet))
                {
                    refuseReceive();
                }
                break;
            case 75:
                // 75 asks for file data from the current send.
                fileSender.sendFileData();
                break;
            case 76:
                // 76 carries file data, and one success broadcast goes out for each finished file.
                if (fileReceiver.recvFile(packet) != null)
                {
                    BroadcastUtil.sendLocalBroadcast(context, ACTION_FILE_TRANSMISSION_SUCCESS);
                }
                break;
            case 77:
                // 77 stops whichever direction is active.
                cancel();
                break;
            default:
                // Unknown types are logged and otherwise ignored.
                ERSCommon.Logw(TAG, "onPacket unknown type " + type);
                break;
        }
    }


    // the relay's file info was refused (space, name, path): tell it and end the receiving state
    public final void refuseReceive()
    {
        try
        {
            // Type 80 carries no data. A failure to send it is printed, and the service still
            // finishes the receive.
            packetSender.sendPacket(new SendPacket(80, null, 0));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ((ERSService) context).FileRecvFinished();
    }


    public final void cancel()
    {
        // Each direction is checked on its own, so a cancel during a two-way transfer stops both.
        if (isSending())
        {
            // The order is: stop the send, drop the queued list, then report the finish.
            fileSender.cancelFileSend();
            fileSender.DeleteFileList();
            fileSender.sendFinished();
        }

        if (isReceiving())
        {
            // close first so the partial file is complete on disk before FileReceiver deletes it
            fileReceiver.closeOutStream();
            fileReceiver.cancel();
            // Cleared so a later receive cannot reuse the cancelled destination.
            fileReceiver.destFile = null;
        }
    }


    // the session ends: stop both directions and remove a partial file
    public void closeFileTransfer() throws Exception
    {
        // Logs both states before cancel changes them.
        ERSCommon.Logi(TAG, "closeFileTransfer sending = " + isSending() + ", receiving = " + isReceiving());
        cancel();
    }
}
