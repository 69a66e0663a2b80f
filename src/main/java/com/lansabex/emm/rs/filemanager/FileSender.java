/*
 * Sends a list of files over a PacketSender, one file at a time. setFilesToSend stores the list
 * and announces its count. sendFileInfo then sends the JSON info of the head file, zipping it
 * first when enabled. sendFileData starts a FileSendThread that removes that head file, encrypts
 * it, streams it in type 76 packets and calls sendFileInfo again for the next file; once the list
 * is empty, sendFileInfo reports completion with packet 77. The volatile flags sending and active,
 * the byte counters and zippedFile are shared between the caller's thread and the send thread, and
 * cancelFileSend stops the stream at its next read.
 */
package com.lansabex.emm.rs.filemanager;

import android.content.Context;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.network.PacketSender;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.send.SendJsonFileInfo;
import com.lansabex.emm.rs.network.jdata.send.SendJsonFileReadyToSend;
import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.network.packet.SendPacket;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.ERSZipUtil;
import com.lansabex.emm.rs.util.FileUtil;
import com.lansabex.emm.rs.util.PerformanceCheckUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.crypto.CipherInputStream;

public class FileSender {

    public static final String logTag = "ERS_" + FileSender.class.getSimpleName();

    public final PacketSender packetSender;
    public final Context context;

    /**
     * All three buffers hold RecvPacket.MAX_DATA_SIZE bytes. readBuffer takes ciphertext reads and
     * packetBuffer gathers one outgoing payload. spareBuffer is never written here, so copying it
     * zero-fills packetBuffer.
     */
    public final byte[] readBuffer = new byte[RecvPacket.MAX_DATA_SIZE];
    public final byte[] packetBuffer = new byte[RecvPacket.MAX_DATA_SIZE];
    public final byte[] spareBuffer = new byte[RecvPacket.MAX_DATA_SIZE];
    public FileInputStream fileInputStream = null;

    public ArrayList<File> filesToSend = null;
    public String basePath = null;

    /**
     * sending is true from sendFileData until completion or cancel, and while it is true
     * setFilesToSend does nothing. active is set by sendFileInfo and cleared by cancel, and the
     * send thread checks it before opening a file.
     */
    public volatile boolean sending = false;
    public volatile boolean active = false;

    public long totalSize = 0;
    public long sentBytes = 0;

    /**
     * Stays true until the first file info of a batch is sent, where it triggers FileSendStarted
     * and computeTotalSize. It is set again when the batch finishes.
     */
    public boolean needsStart = true;

    /**
     * The zip built for the current file. When zipping is on, the send thread sends it instead of
     * the listed file.
     */
    public File zippedFile = null;

    public FileSender(PacketSender packetSender, Context context) {
        super();

        this.packetSender = packetSender;
        this.context = context;
    }

    public void DeleteFileList() {

        if ( filesToSend == null ) {
            return;
        }

        filesToSend.clear();
    }

    // size after block padding to a multiple of 16; a full block is added when already aligned
    public final long getPaddedSize ( File file ) {

        long fSize = file.length();
        int nMod = 16;

        long fPad = ( nMod - (fSize % nMod ) );

        return fSize + fPad;
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, so "a:b?.txt" becomes "a_b_.txt".
     */
    public final String sanitizeFileName ( String name ) {

        if ( name.contains("\\") ) {
            name = name.replace("\\","_");
        }

        if ( name.contains("/") ) {
            name = name.replace("/","_");
        }

        if ( name.contains(":") ) {
            name = name.replace(":","_");
        }

        if ( name.contains("*") ) {
            name = name.replace("*","_");
        }

        if ( name.contains("?") ) {
            name = name.replace("?","_");
        }

        if ( name.contains("\"") ) {
            name = name.replace("\"","_");
        }

        if ( name.contains("<") ) {
            name = name.replace("<","_");
        }

        if ( name.contains(">") ) {
            name = name.replace(">","_");
        }

        if ( name.contains("|") ) {
            name = name.replace("|","_");
        }

        return name;
    }

    /**
     * Sums the lengths of the listed files before any zipping, and resets sentBytes so that
     * progress starts at zero for the batch.
     */
    public final void computeTotalSize() {
        totalSize = 0;
        sentBytes = 0;

        for (File file : filesToSend) {
            totalSize += file.length();
        }
    }

    // a progress report and a cancel exclude each other: no report comes after the cancel
    public synchronized void reportProgress() {
        // Reports the percent of totalSize sent so far; for example, 512 of 2048 bytes gives 25.
        // The product is computed as a long before the cast to int.
        if ( sending ) {
            ((ERSService)context).FileSendProgress((int)((100 * sentBytes) / totalSize));
        }
    }

    /**
     * Clears both flags first so the send thread stops at its next read, then sends packet 77. The
     * exception thrown and caught here is only printed.
     */
    public synchronized void cancelFileSend() {
        sending = false;
        active = false;

        //전송 강제 종료 알림.
        try {
            ERSCommon.Logi(logTag,"CANCEL FILETRANSFER_COMPLETE");
            packetSender.sendPacket(
                    new SendPacket(77,null,0)
            );

            throw new Exception("Cancel FileTransfer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * please call this method after 'setFilesToSend'
     *
     * 전송할 파일 리스트를 다 확인 하였음으로 이제 실제 파일 정보를 전송 하도록 처리 한다.
     */
    public void sendFileData() {
        // sending must be set before the thread starts, because the thread treats a cleared flag
        // as a cancel.
        sending = true;

        new FileSendThread().start();
    }

    public boolean sendFileInfo() {

        try {
            // With no files left the batch ends: the zip temp files under getFilesDir are deleted,
            // the service is told, packet 77 is sent and sending is cleared.
            if (filesToSend.isEmpty()) {

                if( ERSConfig.UseZipFile ) {
                    //Delete Zip File Temp Files
                    FileUtil.delete(context.getFilesDir());
                }

                needsStart = true;
                ((ERSService) context).FileSendFinished();

                ERSCommon.Logi(logTag, "FILETRANSFER_COMPLETE");
                packetSender.sendPacket(
                        new SendPacket(77, null,0));

                if ( ERSConfig.PerformanceCheck ) {
                    PerformanceCheckUtil.endPerformanceCheck();
                }

                sending = false;
            } else {
                active = true;

                if( needsStart ) {
                    ((ERSService) context).FileSendStarted();
                    computeTotalSize();
                    needsStart = false;
                }

                File file = filesToSend.get(0);

                if ( file == null ) {
                    throw new IllegalStateException();
                }

                // The path relative to basePath, formed by removing the basePath text. For
                // example, base /s/Docs and file /s/Docs/a/b.txt give /a/b.txt.
                String fileFullName = file.getAbsolutePath().replace(basePath,"");

                long flen = file.length();

                if ( ERSConfig.UseZipFile ) {
                    ERSZipUtil.zip(file.getAbsolutePath(), context.getFilesDir() + File.separator + file.getName());

                    zippedFile = new File(context.getFilesDir() + File.separator + file.getName());

                    // totalSize was summed from unzipped lengths, so the difference between the
                    // zip and the original is added to keep progress in proportion.
                    totalSize = totalSize + (zippedFile.length() - file.length() );
                    file = zippedFile;

                }

                String fileName = sanitizeFileName(file.getName());

                // The info carries the sanitized name of the file actually sent, the relative
                // path, its padded size and the unzipped original length.
                SendJsonFileInfo sendJsonFileInfo = new SendJsonFileInfo(fileName, fileFullName, String.valueOf(getPaddedSize(file)), String.valueOf(flen));

                byte[] infoBuffer = JsonData.objToJson(sendJsonFileInfo, true);

                packetSender.sendPacket(new SendPacket(73, infoBuffer, infoBuffer.length));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // a failed file info ends the send as a cancel does, so a later send can start
            cancelFileSend();
            sendFinished();
            return false;
        }

        return true;
    }

    public void sendFinished() {
        needsStart = true;
        ((ERSService)context).FileSendFinished();
    }

    /**
     * Ignored while a send is in progress. A non-empty list is announced with its count as packet
     * 69 for a new send or 74 otherwise. An empty list is stored without sending any packet.
     */
    public void setFilesToSend(ArrayList<File> files, boolean newSend, String base) throws Exception {

        if( sending ) {
            //there is active session already
            return;
        }

        filesToSend = files;
        basePath = base;

        if (!(filesToSend.isEmpty())) {
            byte[] jsonBytes = JsonData.objToJson(new SendJsonFileReadyToSend(String.valueOf(files.size())), true);

            if( newSend ) {
                packetSender.sendPacket(
                        new SendPacket(
                                69, jsonBytes, jsonBytes.length));
            } else {
                packetSender.sendPacket(
                        new SendPacket(
                                74, jsonBytes, jsonBytes.length));
            }

            if ( ERSConfig.PerformanceCheck ) {
                PerformanceCheckUtil.startPerformanceCheck();
            }
        }
    }

    public class FileSendThread extends Thread {

        @Override
        public void run() {

            // each send thread owns its stream: the next file's thread (relay 75) starts before this finally runs
            CipherInputStream cipherInputStream = null;

            try {

                // The head file is removed only here, after sendFileInfo has described it, so the
                // list head is always the next file to announce.
                File sendFile = filesToSend.remove(0);

                // When zipping is on, the zip that sendFileInfo built replaces the listed file.
                if ( ERSConfig.UseZipFile ) {
                    sendFile = zippedFile;
                }

                long flen = sendFile.length();

                if( !active ) {
                    sending = false;

                    // cancelFileSend has already told the relay
                    throw new Exception("Cancel FileTransfer");
                }

                cipherInputStream = new CryptoManager().encryptFile(sendFile);
                ERSCommon.Logi(logTag, "Send File : " + sendFile.getAbsolutePath());

                // Number of bytes already waiting in packetBuffer; after each pass it is below
                // MAX_DATA_SIZE.
                int nextSpareBufferSize = 0;

                while( true ) {

                    int sizeRead = cipherInputStream.read(readBuffer);

                    // At end of stream, any partial payload is sent as the last data packet.
                    if( sizeRead == -1 ) {

                        if( nextSpareBufferSize > 0 ) {
                            packetSender.sendPacket(new SendPacket(76, packetBuffer, nextSpareBufferSize));

                            sentBytes += nextSpareBufferSize;
                            reportProgress();
                        }

                        break;
                    } else if( !sending ) {

                        // cancel by user: cancelFileSend has already told the relay
                        throw new Exception("Cancel FileTransfer");
                    }

                    // 패킷 버퍼가 꽉 차서 send한다해도 readBuffer의 나머지 영역이 있을 수 있으며
                    // 그렇기 때문에 그 나머지 영역들만 read한 만큼의 offset을 이용해 버퍼복사하여주어야 한다.

                    int writableSpareBufferSize =
                            RecvPacket.MAX_DATA_SIZE - nextSpareBufferSize;

                    // When the read does not fit, the free tail of packetBuffer is filled and the
                    // packet is sent full. packetBuffer is then zeroed and the rest of the read
                    // starts a new payload. With 10 bytes free and 30 read, 10 complete the packet
                    // and 20 begin the next one. The rest always fits, because readBuffer is no
                    // larger than packetBuffer.
                    if ( sizeRead > writableSpareBufferSize ) {

                        System.arraycopy(readBuffer, 0, packetBuffer,
                                nextSpareBufferSize, writableSpareBufferSize);

                        packetSender.sendPacket(
                                new SendPacket(76, packetBuffer, RecvPacket.MAX_DATA_SIZE)
                        );

                        sentBytes += RecvPacket.MAX_DATA_SIZE;
                        reportProgress();

                        System.arraycopy(spareBuffer,0,packetBuffer,0,packetBuffer.length);

                        nextSpareBufferSize = 0;
                        sizeRead = sizeRead - writableSpareBufferSize;

                        System.arraycopy(readBuffer, writableSpareBufferSize,
                                packetBuffer, nextSpareBufferSize, sizeRead);

                        nextSpareBufferSize += sizeRead;

                    } else {

                        System.arraycopy(readBuffer, 0, packetBuffer,
                                nextSpareBufferSize, sizeRead);

                        nextSpareBufferSize += sizeRead;
                    }
                }

                // After the last data packet, the next file's info is sent, or completion if the
                // list is now empty.
                sendFileInfo();

            } catch (Exception e) {
                e.printStackTrace();

                // a read, encryption or send error (not a cancel) ends the send as a cancel does
                if ( sending ) {
                    cancelFileSend();
                    sendFinished();
                }
            } finally {

                if ( fileInputStream != null ) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    fileInputStream = null;
                }

                if ( cipherInputStream != null ) {
                    try {
                        cipherInputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    cipherInputStream = null;
                }
            }
        }
    }
}
