/*
 * Bundles one connection's socket with the streams and the packet sender and receiver that work on
 * it. The tranceivers find these objects in ConnectionManager's list, with index 0 as the main
 * session socket and SOKET_TYPE_FILE as the file socket. The constructor sets only the socket. The
 * streams and packet objects stay null until their setters run.
 */
package com.lansabex.emm.rs.network;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketInfo
{
    // index of the file socket in the socket list; the service sets it to 0 without a file socket
    public static int SOKET_TYPE_FILE = 1;

    /**
     * The only field the constructor fills.
     */
    public Socket clientSocket;
    public OutputStream sendStream;
    public InputStream recvStream;
    public BufferedOutputStream sendBufOutStream;
    /**
     * CommonTranceiver, FileTranceiver and ScreenTranceiver reach this through getPacketSender()
     * to write packets on this socket, so it must be set before any of them send.
     */
    public PacketSender packetSender;
    public PacketReceiver packetReceiver;


    public SocketInfo(Socket socket, int type)
    {
        this.clientSocket = socket;
    }


    public Socket getClientSocket()
    {
        return clientSocket;
    }


    public OutputStream getSendStream()
    {
        return sendStream;
    }


    public void setSendStream(OutputStream sendStream)
    {
        this.sendStream = sendStream;
    }


    public InputStream getRecvStream()
    {
        return recvStream;
    }


    public void setRecvStream(InputStream recvStream)
    {
        this.recvStream = recvStream;
    }


    public BufferedOutputStream getSendBufOutStream()
    {
        return sendBufOutStream;
    }


    public void setSendBufOutStream(BufferedOutputStream sendBufOutStream)
    {
        this.sendBufOutStream = sendBufOutStream;
    }


    public PacketSender getPacketSender()
    {
        return packetSender;
    }


    public void setPacketSender(PacketSender packetSender)
    {
        this.packetSender = packetSender;
    }


    public PacketReceiver getPacketReceiver()
    {
        return packetReceiver;
    }


    public void setPacketReceiver(PacketReceiver packetReceiver)
    {
        this.packetReceiver = packetReceiver;
    }
}
