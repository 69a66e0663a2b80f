/*
 * Manages one remote session over a list of TCP sockets, from socket setup through the encrypted
 * handshake to teardown. connect tunes each socket and hands off to onConnect on a worker thread,
 * which wires a packet sender and receiver onto every socket, creates the event and file
 * transceivers and sends the room number. Incoming control packets go to setAesKey,
 * setConnectionInfo, recvOptions and setRecordStatus, which share the AES key held by
 * CryptoManager, so that key must be installed first. State moves from CONNECTING to CONNECTED to
 * DISCONNECTED; DISCONNECTED is final, and onDisconnect tears everything down once and reports to
 * ERSService. Background loops poll State and stop when the session ends.
 */
package com.lansabex.emm.rs.network;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.input.evaluation.PointEvaluationMgr;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonAESKey;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonConnectionInfo;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonOPTIONS;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonREC;
import com.lansabex.emm.rs.network.jdata.send.SendJsonRTT;
import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.network.packet.SendPacket;
import com.lansabex.emm.rs.network.tranceiver.CommonTranceiver;
import com.lansabex.emm.rs.network.tranceiver.EventTranceiver;
import com.lansabex.emm.rs.network.tranceiver.FileTranceiver;
import com.lansabex.emm.rs.network.tranceiver.ScreenTranceiver;
import com.lansabex.emm.rs.qos.QOSManager;
import com.lansabex.emm.rs.receiver.SMSReceiver;
import com.lansabex.emm.rs.screen.ScreenConfig;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.AsyncRunner;
import com.lansabex.emm.rs.util.CommonUtil;
import com.lansabex.emm.rs.util.FileUtil;
import com.lansabex.emm.rs.version.VersionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ConnectionManager
{
    public static final String TAG = "ERS_" + ConnectionManager.class.getSimpleName();
    public final Context context;
    public final ERSService service;
    /**
     * Cached "host-port" text built lazily by getConnectionInfo from the first socket; it stays
     * null until then.
     */
    public String connectionInfo;
    public FileTranceiver fileTranceiver;
    public EventTranceiver eventTranceiver;
    public ScreenTranceiver screenTranceiver;

    public enum ConnectionState
    {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Null until connect runs; written through updateConnectionState and read without locking by
     * the heartbeat monitor and the disconnect watchdog threads.
     */
    public ConnectionState State = null;
    /**
     * Guards the check-and-set in onDisconnect so that only the first caller performs teardown;
     * updateConnectionState synchronizes on this object instead.
     */
    public final Object stateLock = new Object();
    public boolean connectionCompleted = false;
    /**
     * Time of the last heartbeat in SystemClock.elapsedRealtime milliseconds, set by
     * updateHeartBeat and compared against ConnConfig.getHeartBeatLimit by the monitor thread.
     */
    public long lastHeartBeat;
    /**
     * When true, disconnect sends a refusal packet carrying the message instead of a regular
     * disconnect message.
     */
    public boolean refuseOnDisconnect = false;

    public boolean mainConnection = false;
    /**
     * Supplied by connect; entry 0 carries the control traffic used by disconnect,
     * sendManyTimeRTT, sendRefuseMessage and getConnectionInfo, and onDisconnect empties the list.
     */
    public ArrayList<SocketInfo> socketInfoList = null;

    public boolean IsTransmission = false;


    public ConnectionManager(final ERSService service, final ScreenTranceiver screenTranceiver, final boolean mainConnection)
    {
        // The service doubles as the Android context for toasts and transceiver construction.
        this.context = service;
        this.service = service;
        this.screenTranceiver = screenTranceiver;
        this.mainConnection = mainConnection;
    }


    public boolean IsMainConnection()
    {
        return mainConnection;
    }


    /**
     * Starts a low-priority thread that ends the session when heartbeats stop. It first waits up
     * to 500 × 10 ms, about 5 s, leaving early if the connection drops, then resets lastHeartBeat
     * so that wait is not counted as silence. After that it checks roughly once a second: with a
     * 10000 ms limit and the last heartbeat 12 s ago, the loop breaks and the finally block calls
     * onDisconnect as an interrupted disconnect with a toast. The finally block skips that call
     * when the state is already DISCONNECTED, so a teardown is not repeated.
     */
    public final void startHeartBeat()
    {
        ERSCommon.Logi(TAG, "startHeartBeat ConnConfig.getHeartBeatLimit() = " + ConnConfig.getHeartBeatLimit());
        AsyncRunner.start(AsyncRunner.Priority.MIN, new Runnable()
        {
            public void run()
            {
                try
                {
                    int limit = 500, count = 0;

                    // initial wait before heart beat monitoring starts
                    while (true)
                    {
                        if (count >= limit)
                        {
                            break;
                        }
                        else if (State == ConnectionState.DISCONNECTED)
                        {
                            break;
                        }
                        Thread.sleep(10);
                        count++;
                    }

                    count = 0;
                    limit = 100;
                    updateHeartBeat();

                    while (true)
                    {
                        if (State == ConnectionState.DISCONNECTED)
                        {
                            break;
                        }

                        // Still within the limit: sleep in 10 ms steps for up to 100 steps before
                        // checking again, returning at once if the session ends meanwhile.
                        if (SystemClock.elapsedRealtime() - lastHeartBeat <= ConnConfig.getHeartBeatLimit())
                        {
                            while (true)
                            {

                                if (count >= limit)
                                {
                                    break;
                                }
                                else if (State == ConnectionState.DISCONNECTED)
                                {
                                    return;
                                }

                                Thread.sleep(10);
                                count++;
                            }
                            count = 0;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                finally
                {
                    // Exceptions thrown inside the loops also end up here, so a failing monitor
                    // still closes the session.
                    try
                    {
                        if (State != ConnectionState.DISCONNECTED)
                        {
                            onDisconnect(true, true, new DisconnectInfo(DisconnectInfo.CODE.NORMAL, ""));
                        }

                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }


    public ScreenTranceiver getScreenTranceiver()
    {
        return screenTranceiver;
    }


    public EventTranceiver getEventTranceiver()
    {
        return eventTranceiver;
    }


    public FileTranceiver getFileTranceiver()
    {
        return fileTranceiver;
    }


    public ERSService getService()
    {
        return service;
    }


    public boolean isConnectionCompleted()
    {
        return connectionCompleted;
    }


    public void setNormalDisconnection(final boolean normalDisconnection)
    {
    }


    public void setMainConnection(final boolean mainConnection)
    {
        this.mainConnection = mainConnection;
    }


    /**
     * Runs once the handshake succeeds and marks the session CONNECTED before screen transfer is
     * enabled. Heartbeat monitoring starts only for a positive limit; a limit of zero or less
     * disables it. connectionCompleted is set before the service is notified, so
     * isConnectionCompleted already reports true inside that callback.
     */
    public void onConnectionCompleted() throws Exception
    {
        ERSCommon.Logi(TAG, "Connection Completed");
        updateConnectionState(ConnectionState.CONNECTED);

        screenTranceiver.enableScreenTransfer(this, true);


        if (ConnConfig.getHeartBeatLimit() > 0)
        {
            startHeartBeat();
        }
        connectionCompleted = true;
        service.onConnectionCompleted(this);
        SMSReceiver.resetHandler();
    }


    /**
     * Exceptions are logged and swallowed so callers carry on even when the send fails.
     */
    public final void sendNotification(final String errorStr)
    {
        try
        {
            ERSCommon.Logd(TAG, "SendMessage - NOTIFICATION : " + errorStr);
            CommonTranceiver.sendMessage(this, "NOTIFICATION", errorStr);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }


    /**
     * Failures are swallowed here too; disconnect relies on this to reach its watchdog even if the
     * message cannot be sent.
     */
    public final void sendDisconnect(final int disconnectCode, final String msg, final String verifySeq)
    {
        try
        {
            CommonTranceiver.sendDisconnect(this, disconnectCode, msg, verifySeq);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }


    /**
     * Runs on the worker thread started by connect. For each socket it wraps the raw streams, puts
     * a PacketSender over a buffered output stream and starts a PacketReceiver whose
     * ConnectionListener carries that socket's list index. The transceivers are created before the
     * room number goes out on the common and file channels. Any failure, such as a socket that is
     * already closed, ends the session through onDisconnect.
     */
    public final void onConnect(final Context context, final String roomNo)
    {
        try
        {
            ERSCommon.Logv(TAG, "onConnect roomNo = " + roomNo);

            for (int i = 0; i < socketInfoList.size(); i++)
            {
                SocketInfo si = socketInfoList.get(i);
                Socket socket = si.getClientSocket();
                si.setSendStream(socket.getOutputStream());
                si.setRecvStream(socket.getInputStream());
                si.setSendBufOutStream(new BufferedOutputStream(si.getSendStream()));
                si.setPacketSender(new PacketSender(si.getSendBufOutStream()));
                si.setPacketReceiver(new PacketReceiver(si.getRecvStream(), new ConnectionListener(this, i)));
                si.getPacketReceiver().start();
            }

            eventTranceiver = new EventTranceiver(service.getApplicationContext(), this);
            fileTranceiver = new FileTranceiver(this, this.context);

            CommonTranceiver.sendConnectionRoomID(this, this.context, roomNo);
            FileTranceiver.sendFileConnectionRoomID(this, roomNo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            onDisconnect(false, true, new DisconnectInfo(DisconnectInfo.CODE.NORMAL, ""));
        }
    }


    /**
     * Sends the device description, wakes the screen when ScreenConfig asks for it, and only then
     * tells the service that the connection is up.
     */
    public void sendDeviceInfo() throws IOException
    {
        CommonTranceiver.sendDeviceInfo(this, service.getApplicationContext());

        if (ScreenConfig.isUseConnectedWakeUp())
        {
            screenTranceiver.setScreenOnAsync(true);
        }

        service.onConnect(this);
    }

    /**
     * Sends QOSManager.MANYTIME_RTT_COUNT probe packets of type 11 on the first socket, 20 ms
     * apart, from a background thread. Each probe carries the current wall-clock millisecond time
     * as text, and that same string is put in the QOSManager RTT map before the packet is sent;
     * ten probes, for instance, take at least 200 ms. A send failure stops the remaining probes.
     */
    public void sendManyTimeRTT() throws Exception
    {
        AsyncRunner.start(new Runnable()
        {
            public void run()
            {
                try
                {

                    int count = 0;

                    while (count < QOSManager.MANYTIME_RTT_COUNT)
                    {
                        String timeMillis = String.valueOf(System.currentTimeMillis());
                        byte[] bytes = JsonData.objToJson(new SendJsonRTT(timeMillis), false);
                        QOSManager.getInstance().putRTTMap(timeMillis);
                        socketInfoList.get(0).getPacketSender().sendPacket(new SendPacket(11, bytes, bytes.length));
                        CommonUtil.sleep(20);
                        count++;
                    }
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        });
    }


    /**
     * Decrypts the connection-info packet with the session AES key, using PKCS5 padding and an IV
     * derived from that key, and applies its settings to global configuration. Returns false on
     * any failure, including a decryption error, unparsable JSON, a non-numeric DOWNPATHLENGTH or
     * a problem reported by getValidationError; true otherwise.
     */
    public boolean setConnectionInfo(RecvPacket packet)
    {
        try
        {
            byte[] rawData = packet.getRawData();
            byte[] AESKey = CryptoManager.getInstance().getAESKey();
            byte[] result = CryptoManager.getInstance().aesDecode(rawData, AESKey, CryptoManager.getInstance().getAESIV(AESKey), CryptoManager.PKCS5Padding);
            String data = new String(result);
            ERSCommon.Logi(TAG, "Connection Info : data = " + data);

            RecvJsonConnectionInfo recvJsonConnectionInfo = (RecvJsonConnectionInfo) JsonData.jStringToObj(data, RecvJsonConnectionInfo.class);

            if (recvJsonConnectionInfo.getCLIENTVER() != null && !recvJsonConnectionInfo.getCLIENTVER().isEmpty())
            {
                VersionManager.setClientVersion(recvJsonConnectionInfo.getCLIENTVER());
            }

            if (recvJsonConnectionInfo.getREQAGENTVER() != null && !recvJsonConnectionInfo.getREQAGENTVER().isEmpty())
            {
                ERSCommon.Logi(TAG, "recvJsonConnectionInfo.getREQAGENTVER() = " + recvJsonConnectionInfo.getREQAGENTVER());

                VersionManager.setReqAgentVersion(recvJsonConnectionInfo.getREQAGENTVER());
            }

            // Fallback when no required agent version is known: use the client version, or "2.1.0"
            // if that is absent too; for example CLIENTVER "3.0" with no REQAGENTVER sets both
            // versions to "3.0".
            if (VersionManager.getReqAgentVersion() == null)
            {
                VersionManager.setReqAgentVersion(((recvJsonConnectionInfo.getCLIENTVER() == null) ? "2.1.0" : recvJsonConnectionInfo.getCLIENTVER()));
            }

            // Only a case-insensitive "true" enables zip transfer; a missing or different value
            // turns it off, overwriting any earlier setting.
            if (recvJsonConnectionInfo.getSUPPORTZIP() != null && "TRUE".equalsIgnoreCase(recvJsonConnectionInfo.getSUPPORTZIP()))
            {
                ERSConfig.UseZipFile = true;
            }
            else
            {
                ERSConfig.UseZipFile = false;
            }

            // Applied only once onConnect has created the file transceiver; a non-numeric value
            // throws and makes the method return false.
            if ( recvJsonConnectionInfo.getDOWNPATHLENGTH() != null && fileTranceiver != null)
            {
                FileUtil.setDownloadPathLen(new Integer(recvJsonConnectionInfo.getDOWNPATHLENGTH()));
            }


            String validationError = getValidationError();

            if (validationError != null)
            {
                throw new Exception(validationError);
            }
            else
            {
                return true;
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            return false;
        }
    }


    public final String getValidationError()
    {
        return null;
    }


    /**
     * Applies quality options from the peer, but only on the main connection; any other connection
     * answers with a NOTIFICATION and changes nothing. A SCALELEVEL of 0 switches QOSManager to
     * automatic mode. Any other number selects manual mode: the level goes straight to QOSManager
     * when PointEvaluationMgr reports it has been checked, otherwise it is handed to
     * PointEvaluationMgr, and JPEG quality is reset to QOSManager.DEF_RTT_QUALITY. A missing or
     * non-numeric level throws before any setting changes and is only logged.
     */
    public void recvOptions(RecvPacket packet)
    {
        try
        {
            if (!mainConnection)
            {
                String msg = "Cannot update configuration of device.\nIt's NOT main connection.";
                ERSCommon.Logw(TAG, msg);
                sendNotification(msg);
                return;
            }

            packet.getDataString();
            byte[] rawData = packet.getRawData();
            byte[] AESKey = CryptoManager.getInstance().getAESKey();

            byte[] result = CryptoManager.getInstance().aesDecode(rawData, AESKey, CryptoManager.getInstance().getAESIV(AESKey), CryptoManager.PKCS5Padding);
            RecvJsonOPTIONS recvJsonOptions = (RecvJsonOPTIONS) JsonData.jStringToObj(new String(result), RecvJsonOPTIONS.class);

            String scaleLevel = recvJsonOptions.getSCALELEVEL();
            ERSCommon.Loge(TAG, "recvOptions 1-1 ScaleLevel = " + scaleLevel);
            int scale = Integer.valueOf(scaleLevel);

            if (scale == 0)
            {
                QOSManager.getInstance().setAuto(true);

            }
            else
            {
                QOSManager.getInstance().setAuto(false);


                if (PointEvaluationMgr.isChecked())
                {
                    QOSManager.getInstance().setScaleLevel(scale);
                }
                else
                {
                    PointEvaluationMgr.setScaleLevel(scale);
                }

                QOSManager.getInstance().setJpegQuality(QOSManager.DEF_RTT_QUALITY);
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }


    /**
     * Tears the session down exactly once: the state check and the switch to DISCONNECTED happen
     * under stateLock, and every later call returns at that point without touching sockets or
     * notifying the service. After that the file transfer is closed, then each socket's streams
     * and the socket itself. The finally block makes sure ERSService receives onDisconnect and
     * then onDisconnectionCompleted even if teardown throws, for example when socketInfoList was
     * never set.
     */
    public void onDisconnect(final boolean isInterrupted, final boolean hasToast, final DisconnectInfo disconnectInfo)
    {
        if (disconnectInfo != null && disconnectInfo.getMsg() != null)
        {
            ERSCommon.Logi(TAG, "onDisconnect isInterrupted = " + isInterrupted + ", hasToast = " + hasToast + ", activityErrorMsg = " + disconnectInfo.getMsg());
        }

        try
        {
            synchronized (stateLock)
            {
                if (State == ConnectionState.DISCONNECTED)
                {
                    return;
                }
                else
                {
                    updateConnectionState(ConnectionState.DISCONNECTED);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            try
            {
                if (fileTranceiver != null)
                {
                    fileTranceiver.closeFileTransfer();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The size is read first because each pass removes entry 0 and the list shrinks as the
            // loop runs; with three sockets the loop removes index 0 three times.
            int size = socketInfoList.size();

            for (int i = 0; i < size; i++)
            {
                SocketInfo si = socketInfoList.remove(0);

                // Each close has its own try so that one failing stream does not keep the others
                // or the socket open. Closing a socket stream in Java also closes the socket, so
                // later closes often find it already shut, and a SocketException from the buffered
                // stream is only logged.
                try
                {
                    InputStream recvStream = si.getRecvStream();

                    if (recvStream != null)
                    {
                        recvStream.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    BufferedOutputStream bufSendStream = si.getSendBufOutStream();

                    if (bufSendStream != null)
                    {
                        bufSendStream.close();
                    }
                }
                catch (SocketException e)
                {
                    ERSCommon.Loge(TAG, "onDisconnect SocketException !! ");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    OutputStream sendStream = si.getSendStream();

                    if (sendStream != null)
                    {
                        sendStream.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    Socket clientSocket = si.getClientSocket();

                    if (clientSocket != null)
                    {
                        clientSocket.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                si.getPacketSender();
                si.getPacketReceiver();
            }

            // Cleared so that later calls through the getters see no live transceivers.
            fileTranceiver = null;
            eventTranceiver = null;
            screenTranceiver = null;
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        finally
        {
            service.onDisconnect(this, isInterrupted);
            service.onDisconnectionCompleted(this, hasToast, disconnectInfo);
        }
    }


    public void setFilesToSend(final ArrayList<File> uriList, final boolean deleteOnSent, final String destPath)
    {
        if (fileTranceiver != null)
        {
            fileTranceiver.setFilesToSend(uriList, deleteOnSent, destPath);
        }
    }


    /**
     * Starts a session on sockets that are already open: it moves to CONNECTING, stores the list
     * and tunes each socket, then continues in onConnect on a worker thread so the caller is not
     * blocked. Every socket gets Nagle disabled, a 16384-byte send buffer, keep-alive and no read
     * timeout, so reads block until data arrives or the socket closes. Linger is forced on with a
     * zero timeout only when it is off (-1), which makes close reset the connection instead of
     * waiting for unsent data.
     */
    public void connect(ArrayList<SocketInfo> socketList, final String roomNo)
    {
        try
        {
            updateConnectionState(ConnectionState.CONNECTING);

            this.socketInfoList = socketList;
            Socket socket;

            for (int i = 0; i < socketInfoList.size(); i++)
            {
                socket = socketInfoList.get(i).getClientSocket();

                socket.setTcpNoDelay(true);
                socket.setSendBufferSize( 16384 );

                socket.setTrafficClass( 30 );
                socket.setSoTimeout( 0 );
                socket.setKeepAlive( true );

                if( socket.getSoLinger() == -1 )
                {
                    socket.setSoLinger( true, 0 );
                }

                socket.setOOBInline( false );

                ERSCommon.Logv(TAG, "connect getTrafficClass = " + socket.getTrafficClass() + ", getKeepAlive = " + socket.getKeepAlive() + ", getSoTimeout = " + socket.getSoTimeout());
                ERSCommon.Logv(TAG, "connect getTcpNoDelay = " + socket.getTcpNoDelay() + ", getReceiveBufferSize = " + socket.getReceiveBufferSize() + ", getSendBufferSize = " + socket.getSendBufferSize() );
                ERSCommon.Logv(TAG, "connect getReuseAddress = " + socket.getReuseAddress() + ", getSoLinger = " + socket.getSoLinger() + ", getOOBInline = " + socket.getOOBInline() );

                ERSCommon.Logi(TAG, "connect Socket IP = " + socket.getInetAddress().getHostAddress() + ", Port = " + socket.getPort() + ", Local Port = " + socket.getLocalPort());
            }

            AsyncRunner.start(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        onConnect(context, roomNo);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }


    /**
     * Ends the session from this side. If the first socket exists and the network is up, it sends
     * either a refusal or a disconnect message depending on refuseOnDisconnect; with the network
     * down nothing is sent. In both cases a watchdog then waits up to 2000 × 1 ms, about 2 s, for
     * the state to become DISCONNECTED, and otherwise forces onDisconnect itself. Nothing happens
     * when the first socket is null.
     */
    public void disconnect(final int disconnectCode, final String msg, final boolean isNetworkAlive, final String verifySeq)
    {
        try
        {
            ERSCommon.Logi(TAG, "disconnect : " + msg + ", isNetworkAlive = " + isNetworkAlive);

            if (socketInfoList.get(0).getClientSocket() != null)
            {
                if (isNetworkAlive)
                {
                    if (refuseOnDisconnect)
                    {
                        sendRefuseMessage(msg);
                    }
                    else
                    {
                        sendDisconnect(disconnectCode, msg, verifySeq);
                    }
                }

                ERSCommon.Logi(TAG, "disconnect 1-2");

                // force disconnection if the peer does not close the connection in time
                AsyncRunner.start(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            int limit = 2000, count = 0;

                            while (true)
                            {
                                if (count >= limit)
                                {
                                    break;
                                }
                                else if (State == ConnectionState.DISCONNECTED)
                                {
                                    return;
                                }
                                CommonUtil.sleep(1);
                                count++;
                            }

                            onDisconnect(false, true, new DisconnectInfo(DisconnectInfo.CODE.NORMAL, ""));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }


    /**
     * DISCONNECTED is terminal: once it is reached, any further change is ignored with a warning,
     * so a manager cannot be reconnected after teardown. Synchronized on this instance, which is a
     * different monitor from stateLock.
     */
    public synchronized void updateConnectionState(ConnectionState newState)
    {
        try
        {
            if (State == ConnectionState.DISCONNECTED)
            {
                ERSCommon.Logw(TAG, "Already Disconnected Connection.");
            }
            else
            {
                State = newState;
            }

        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }


    /**
     * Resets the silence timer read by the heartbeat monitor; the monitor also calls this once
     * after its initial wait.
     */
    public void updateHeartBeat()
    {
        lastHeartBeat = SystemClock.elapsedRealtime();
    }


    public ArrayList<SocketInfo> getSocketInfoList()
    {
        return socketInfoList;
    }


    /**
     * Builds and caches "host-port" from the first socket on the first call; returns null if that
     * socket or the list is missing, and keeps the cached text even after the socket closes.
     */
    public String getConnectionInfo()
    {
        try
        {
            if (connectionInfo == null)
            {
                Socket socket = socketInfoList.get(0).getClientSocket();

                if (socket != null)
                {
                    connectionInfo = socket.getInetAddress().getHostAddress() + "-" + socket.getPort();
                }
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        return connectionInfo;
    }


    /**
     * Installs the session AES key: CryptoManager RSA-decodes the packet body into JSON, and its
     * AESKEY field is Base64-decoded without line wrapping. setConnectionInfo, recvOptions and
     * setRecordStatus decrypt with this key, so it must arrive before them. A missing AESKEY
     * leaves the previous key in place.
     */
    public void setAesKey(RecvPacket recvPacket) throws UnsupportedEncodingException
    {
        byte[] bkey = recvPacket.getRawData();
        RecvJsonAESKey recvJsonAESKey = (RecvJsonAESKey) JsonData.jStringToObj(CryptoManager.getInstance().decodeRSA(bkey), RecvJsonAESKey.class);

        if (recvJsonAESKey.getAESKEY() != null)
        {
            try
            {
                CryptoManager.getInstance().setAESKey(Base64.decode(recvJsonAESKey.getAESKEY().getBytes("UTF-8"), Base64.NO_WRAP));
            }
            catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Decrypts the recording-status packet in the same way as setConnectionInfo and shows a toast
     * for the new state. Only start and stop change the recording flag in ScreenConfig; pause and
     * resume only show their message. An unknown status returns without a toast, and a non-numeric
     * one throws to the caller.
     */
    public void setRecordStatus(RecvPacket recvPacket) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        byte[] rawData = recvPacket.getRawData();
        byte[] AESKey = CryptoManager.getInstance().getAESKey();
        byte[] result = CryptoManager.getInstance().aesDecode(rawData, AESKey, CryptoManager.getInstance().getAESIV(AESKey), CryptoManager.PKCS5Padding);
        String data = new String(result);
        ERSCommon.Logi(TAG, "recordStatus Info : data = " + data);

        RecvJsonREC jsonRec = (RecvJsonREC) JsonData.jStringToObj(data, RecvJsonREC.class);
        int status = Integer.valueOf(jsonRec.getSTATUS());

        int resId = R.string.ers_rec_start;

        // 0: stop, 1: start, 2: pause, 3: resume
        switch (status)
        {
            case 1:
                resId = R.string.ers_rec_start;
                ScreenConfig.setUseRecodingStatus(true);
                break;
            case 2:
                resId = R.string.ers_rec_pause;
                break;
            case 3:
                resId = R.string.ers_rec_resume;
                break;
            case 0:
                resId = R.string.ers_rec_stop;
                ScreenConfig.setUseRecodingStatus(false);
                break;
            default:
                return;
        }
        CommonUtil.showToast(context, resId);
    }



    /**
     * Sends the message as a type 5 packet on the first socket from a background thread, through a
     * new PacketSender over that socket's buffered stream. The text is encoded in the platform
     * default charset and is not encrypted. Because the send is asynchronous, disconnect's
     * watchdog is already running while it goes out.
     */
    public final void sendRefuseMessage(final String activityErrorMsg)
    {
        AsyncRunner.start(new Runnable()
        {
            public void run()
            {
                try
                {

                    String ip = socketInfoList.get(0).getClientSocket().getInetAddress().getHostAddress();
                    ERSCommon.Logi(TAG, "sendRefueseMessage : " + ip);

                    PacketSender packetSender = new PacketSender(socketInfoList.get(0).getSendBufOutStream());
                    byte[] bytes = activityErrorMsg.getBytes();
                    packetSender.sendPacket(new SendPacket(5, bytes, bytes.length));
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        });
    }

}
