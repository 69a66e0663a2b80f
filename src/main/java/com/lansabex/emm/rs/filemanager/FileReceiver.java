/*
 * Receives one file at a time over the file socket into a temporary local copy, then turns that
 * copy into the final file under the public Downloads directory. recvInfo must run first: it
 * decrypts the file-info packet, checks the names and free space, opens the temporary "Secu" file
 * and sends an acknowledgement. recvFile is then called for each data packet and appends bytes
 * until fileSize is reached. At that point it decrypts the copy, unzips it if zipping is on,
 * deletes the temporary file and reports completion. The fields keep this per-transfer state
 * between calls, and cancel discards a partly received file.
 */
package com.lansabex.emm.rs.filemanager;

import android.content.Context;
import android.os.Environment;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.network.ConnectionManager;
import com.lansabex.emm.rs.network.ErrorMgr;
import com.lansabex.emm.rs.network.PacketSender;
import com.lansabex.emm.rs.network.SocketInfo;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonFileInfo;
import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.network.packet.SendPacket;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.ERSZipUtil;
import com.lansabex.emm.rs.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileReceiver {
    public static final String logTag = "ERS_" + FileReceiver.class.getSimpleName();


    public final ConnectionManager connectionManager;
    public final PacketSender packetSender;
    public final Context context;

    /**
     * Temporary encrypted file being written. recvInfo sets it and recvFile clears it on
     * completion, so a later cancel finds nothing to delete.
     */
    public File destFile;
    public BufferedOutputStream outStream;

    /**
     * Byte count taken from the file info. recvFile finishes once receivedSize reaches or passes
     * it.
     */
    public long fileSize;
    public long receivedSize;

    public String fileName = null;
    public String fileFullName = null;
    /**
     * Directory part of fileFullName, or empty when there is none. recvFile unzips into Downloads
     * joined with it.
     */
    public String subPath = "";

    public String destDir = null;

    public FileReceiver (ConnectionManager connectionManager, String path, Context context){
        this.connectionManager = connectionManager;
        // Packets go out on the socket entry of type SOKET_TYPE_FILE, which is looked up once
        // here.
        this.packetSender = connectionManager.getSocketInfoList().get(SocketInfo.SOKET_TYPE_FILE).getPacketSender();
        this.destDir = path;
        this.context = context;
    }

    /**
     * Resolves relative against baseDir canonically, so "." and ".." are collapsed before the
     * comparison. For example, base /x/Download with "a/../../y" resolves to /x/y and gives false.
     * The prefix ends in a separator, so a sibling such as /x/Downloads2 does not match
     * /x/Download. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDir (File baseDir, String relative) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(baseDir, relative).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final String addSecuSuffix (String name) {
        return name + "Secu";
    }

    /**
     * Leaves the name unchanged unless ERSConfig.UseZipFile is set, which matches whether recvFile
     * unzips.
     */
    public final String addZipSuffix (String name) {
        if ( !ERSConfig.UseZipFile ) {
            return name;
        }
        return name + "Zip";
    }

    /**
     * Tells the service the receive has ended. Only if a temporary file is still present does it
     * send packet 77 and delete that file. Any exception is printed and swallowed.
     */
    public void cancel () {

        try {
            ((ERSService)context).FileRecvFinished();

            if ( destFile != null && destFile.exists() ) {
                packetSender.sendPacket(
                        new SendPacket(77,null,0)
                );

                destFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeOutStream () {
        if ( outStream != null ) {
            try {
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            outStream = null;
        }
    }

    /**
     * Appends one data packet's payload, which starts after RecvPacket.HEADER_SIZE in the packet
     * buffer, and returns null while more data is expected. It needs a successful recvInfo first,
     * because destFile and outStream are used directly; if they are null, the resulting exception
     * takes the abort path.
     */
    public File recvFile (RecvPacket packet) {

        File resultFile = null;

        try {
            byte[] pData = packet.getPacketBuffer();
            int nDataSize = packet.getDataSize();

            resultFile = destFile;
            String destPath = destFile.getAbsolutePath();

            outStream.write(pData, RecvPacket.HEADER_SIZE, nDataSize);
            receivedSize += nDataSize;

            // The test is >= rather than ==, so a final packet that overshoots still completes.
            // For fileSize 1008 with packets of 1000 and 8 bytes, the second call finishes.
            if ( fileSize <= receivedSize ) {
                outStream.close();
                outStream = null;

                // Cleared before the decrypt and unzip steps so that a later cancel skips deleting
                // this file.
                destFile = null;

                ERSCommon.Logd(logTag, "fileFullName = " + destPath);

                // Decrypted output goes to Downloads/fileFullName, with "Zip" appended when
                // zipping is on, at whatever path FileUtil.checkDuplicate returns.
                File orgFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + File.separator + addZipSuffix(fileFullName));

                orgFile = FileUtil.checkDuplicate( orgFile, addZipSuffix(fileName) );

                CryptoManager.getInstance().decryptFile(destPath, orgFile.getAbsolutePath());

                if ( ERSConfig.UseZipFile ) {

                    // The archive is expanded into Downloads joined with subPath, and resultFile
                    // becomes what unzip returns instead of the temporary file.
                    File fileDir = new File ( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + subPath);

                    resultFile = ERSZipUtil.unzip(orgFile, fileDir, false);

                    FileUtil.delete(orgFile);
                }

                // The encrypted temporary copy is removed only after decryption has produced
                // orgFile.
                FileUtil.delete(destPath);

                //전송 완료 되었음을 알림
                packetSender.sendPacket(
                        new SendPacket(77,null,0)
                );

                ((ERSService)context).FileRecvFinished();

                return resultFile;
            }
        } catch (Exception e) {
            // Any failure closes the stream, then sends packet 80 and calls FileRecvFinished. A
            // failure during that is only printed, and the method returns null.
            e.printStackTrace();

            closeOutStream();

            try {
                //전송 강제 종료 알림.
                packetSender.sendPacket(
                        new SendPacket(80,null,0)
                );

                ((ERSService)context).FileRecvFinished();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Decrypts the info packet with the AES key and IV from CryptoManager, parses it as
     * RecvJsonFileInfo and prepares the transfer. If decryption fails it returns false without
     * sending any reply.
     */
    public boolean recvInfo (RecvPacket packet) {
        String strData = null;

        try {
            byte[] pData = packet.getRawData();

            byte[] aesKey = CryptoManager.getInstance().getAESKey();
            byte[] iv = CryptoManager.getInstance().getAESIV(aesKey);

            byte[] decodeBuf = CryptoManager.getInstance().aesDecode(pData, aesKey, iv, CryptoManager.PKCS5Padding);

            strData = new String(decodeBuf);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ((ERSService)context).FileRecvStarted();

        ERSCommon.Logi(logTag, "File Info : data = " + strData);

        RecvJsonFileInfo fileInfo = (RecvJsonFileInfo)
                JsonData.jStringToObj(strData, RecvJsonFileInfo.class);

        fileName = fileInfo.getFILENAME();
        fileFullName = fileInfo.getFILEFULLNAME();
        // A non-numeric FILESIZE makes Long.valueOf throw out of this method.
        fileSize = Long.valueOf(fileInfo.getFILESIZE());

        long destSize = FileUtil.getAvailableExternalStorage();

        ERSCommon.Logd(logTag,
                "recvInfo mFileName = " + fileName + ", mFileSize = " + fileSize
                        + ", AvailableExternalStorage = " + destSize);

        // A file larger than the free external storage is refused with error code 2007, sent
        // through ErrorMgr.
        if (fileSize > destSize) {
            ErrorMgr.sendErrorCode(context, connectionManager, 2007);
            return false;
        }

        // A bare name passes because getName returns it unchanged, while "a/b.txt" yields "b.txt"
        // and is rejected. A null name skips this check.
        if ( fileName != null && !new File(fileName).getName().equals(fileName) ) {
            ERSCommon.Logd(logTag, "Invalid File Name : " + fileName);
            return false;
        }

        if (!FileUtil.exists(destDir)) {
            ERSCommon.Logd(logTag, "Create Destination Directory : " + destDir);
            FileUtil.mkdirs(destDir);
        }

        if ( fileFullName == null || "".equals(fileFullName) ) {
            fileFullName = fileName;
            subPath = "";
        } else {

            // Splits at the last slash, so "docs/rep/a.txt" gives subPath "docs/rep". An index of
            // 0, as in "/a.txt", or of -1 falls back to the bare fileName with no sub path.
            int nIndex = fileFullName.lastIndexOf("/");

            if ( nIndex > 0 ) {
                subPath = fileFullName.substring(0, nIndex);

                // The sub path is checked against destDir before its directories are created
                // there.
                if ( !isInsideDir(new File(destDir), subPath) ) {
                    ERSCommon.Logd(logTag, "Invalid Sub Directory : " + subPath);
                    return false;
                }

                if (!FileUtil.exists(destDir + File.separator + subPath)) {
                    ERSCommon.Logd(logTag, "Create Destination Sub Directory : " + destDir + File.separator + subPath);
                    FileUtil.mkdirs(destDir + File.separator + subPath);
                }
            } else {
                fileFullName = fileName;
                subPath = "";
            }
        }

        ERSCommon.Logd(logTag, "mFileFullName = " + fileFullName + " , mFileSubPath = " + subPath);

        // The final name is checked against Downloads, the directory the file is actually written
        // under.
        if ( !isInsideDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileFullName) ) {
            ERSCommon.Logd(logTag, "Invalid File Full Name : " + fileFullName);
            return false;
        }

        destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + addSecuSuffix(fileFullName));

        ERSCommon.Logd(logTag, "Dest File Path : " + destFile.getAbsolutePath());

        try {
            // destFile becomes whatever FileUtil.checkDuplicate returns for this path and the
            // suffixed name. The stream is then opened on that path, truncating any existing
            // content.
            destFile = FileUtil.checkDuplicate(destFile, addSecuSuffix(fileName));

            outStream = new BufferedOutputStream(new FileOutputStream(destFile));

            // Resets the counter so each transfer counts from zero. An exception in this block
            // clears destFile, so cancel finds nothing to delete.
            receivedSize = 0;

            ((ERSService)context).FileRecvStarted();

            //just send 'BLANK' packet for deliver result
            //데이터를 잘 받았다고 보낸다.
            packetSender.sendPacket(
                    new SendPacket(75, null, 0)
            );

            return true;
        } catch (Exception e) {
            destFile = null;
            e.printStackTrace();
            return false;
        }
    }
}
