/*
 * Describes one packet to send: a type, a data array and how many of its bytes count. getHeader
 * builds the 6-byte header that goes in front of that data.
 */
package com.lansabex.emm.rs.network.packet;

public class SendPacket
{
    public final int type;
    public final byte[] data;
    public final int length;


    // sends the first length bytes of data (data may be null when length is 0)
    public SendPacket(int type, byte[] data, int length)
    {
        this.type = type;
        this.data = data;
        this.length = length;
    }


    // type: unsigned 16-bit big-endian, then data length: signed 32-bit big-endian
    public byte[] getHeader()
    {
        // Only the low 16 bits of type are kept. For example, type 21 with length 4090 gives 00 15
        // 00 00 0F FA.
        return new byte[] { (byte) (type >> 8), (byte) type,
                (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length };
    }


    public int getType()
    {
        return type;
    }


    public byte[] getData()
    {
        return data;
    }


    public int getLength()
    {
        return length;
    }
}
