/*
 * Holds one received packet: its type, the buffer it was read into with the 6-byte header first,
 * and the data length. The accessors read the data from that buffer just after the header.
 */
package com.lansabex.emm.rs.network.packet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RecvPacket
{
    public static final int HEADER_SIZE = 6;
    /**
     * Largest data part of one packet; with HEADER_SIZE this gives 4096 bytes per packet.
     * ScreenTranceiver also uses it to cut JPEG frames into chunks.
     */
    public static final int MAX_DATA_SIZE = 4090;

    public final int type;
    public final byte[] packetBuffer;
    public final int dataSize;


    // buffer holds the 6-byte header followed by dataSize data bytes
    public RecvPacket(int type, byte[] packetBuffer, int dataSize)
    {
        this.type = type;
        this.packetBuffer = packetBuffer;
        this.dataSize = dataSize;
    }


    public int getType()
    {
        return type;
    }


    public byte[] getPacketBuffer()
    {
        return packetBuffer;
    }


    public int getDataSize()
    {
        return dataSize;
    }


    public byte[] getRawData()
    {
        // Copies only the data. For example, dataSize 10 yields buffer indexes 6 through 15.
        return Arrays.copyOfRange(packetBuffer, HEADER_SIZE, HEADER_SIZE + dataSize);
    }


    public String getDataString()
    {
        // Decodes straight from the buffer without an extra copy, using the same range as
        // getRawData.
        return new String(packetBuffer, HEADER_SIZE, dataSize, StandardCharsets.UTF_8);
    }
}
