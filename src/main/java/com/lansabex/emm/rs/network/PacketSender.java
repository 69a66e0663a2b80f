/*
 * Writes one packet at a time to a buffered socket stream: the header, then the payload if there
 * is one, then a flush, so each packet leaves whole.
 */
package com.lansabex.emm.rs.network;

import com.lansabex.emm.rs.network.packet.SendPacket;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class PacketSender
{
    public final BufferedOutputStream outStream;


    public PacketSender(BufferedOutputStream outStream)
    {
        this.outStream = outStream;
    }


    // locks the stream, not this object: the refuse path writes through a second sender on the same stream
    public void sendPacket(SendPacket packet) throws IOException
    {
        synchronized (outStream)
        {
            outStream.write(packet.getHeader());

            // A packet of length 0 sends only its header.
            if (packet.getLength() > 0)
            {
                outStream.write(packet.getData(), 0, packet.getLength());
            }
            // Flushed for every packet, so nothing is left waiting in the buffer after the call
            // returns.
            outStream.flush();
        }
    }
}
