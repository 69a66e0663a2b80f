/*
 * Reads framed packets from one socket stream on its own thread and hands them to the socket's
 * ConnectionListener in arrival order. A frame is a header of RecvPacket.HEADER_SIZE bytes
 * followed by the payload. The header holds the type in its first two bytes and the payload length
 * in the next four, both big-endian. The loop ends on a stream error or a bad length, and either
 * way calls onClosed once.
 */
package com.lansabex.emm.rs.network;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.network.packet.RecvPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PacketReceiver extends Thread
{
    public static final String TAG = "ERS_" + PacketReceiver.class.getSimpleName();

    public final InputStream inputStream;
    public final ConnectionListener listener;


    public PacketReceiver(InputStream inputStream, ConnectionListener listener)
    {
        super("PacketReceiver");
        this.inputStream = inputStream;
        this.listener = listener;
    }


    @Override
    public void run()
    {
        DataInputStream in = new DataInputStream(inputStream);

        try
        {
            while (true)
            {
                byte[] header = new byte[RecvPacket.HEADER_SIZE];
                // readFully blocks until the whole header has arrived and throws EOFException at
                // end of stream, which ends the loop.
                in.readFully(header);

                int type = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                // E.g. header bytes 00 1F 00 00 01 00 give type 31 and size 256.
                int size = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);

                // A set top bit makes size negative. A negative or oversized length ends reading
                // instead of allocating the buffer.
                if (size < 0 || size > RecvPacket.MAX_DATA_SIZE)
                {
                    ERSCommon.Loge(TAG, "invalid packet length " + size + " (type " + type + ")");
                    break;
                }

                // The packet keeps the header in front of the payload, and size passes the payload
                // length separately.
                byte[] buffer = new byte[RecvPacket.HEADER_SIZE + size];
                System.arraycopy(header, 0, buffer, 0, RecvPacket.HEADER_SIZE);
                in.readFully(buffer, RecvPacket.HEADER_SIZE, size);

                listener.onReceive(new RecvPacket(type, buffer, size));
            }
        }
        catch (IOException e)
        {
            ERSCommon.Logi(TAG, "receive stopped : " + e);
        }

        // Reached on both the error path and the bad-length path, so the listener always learns
        // that the socket is done.
        listener.onClosed();
    }
}
