/*
 * Tests the wire framing between PacketSender and PacketReceiver without a socket. send() writes
 * packets into a byte array, and receive() runs a PacketReceiver thread over those bytes, trickled
 * in a few at a time, collecting what it passes to its ConnectionListener. From the asserted
 * bytes, a frame is a 2-byte big-endian type, a 4-byte big-endian data length, then the data. A
 * length outside 0..4090, or the end of the stream, closes the session.
 */
package com.lansabex.emm.rs.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.network.packet.SendPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest
{
    /** Collects what the receiver hands on; the session side is not involved. */
    static class Collector extends ConnectionListener
    {
        /**
         * Packets in the order the receiver delivered them.
         */
        final List<RecvPacket> packets = new ArrayList<>();
        boolean closed;

        Collector()
        {
            super(null, 0);
        }

        @Override
        public void onReceive(RecvPacket packet)
        {
            packets.add(packet);
        }

        @Override
        public void onClosed()
        {
            closed = true;
        }
    }

    /** Hands out at most 7 bytes a read, so headers and data split across reads. */
    static InputStream trickle(byte[] bytes)
    {
        return new ByteArrayInputStream(bytes)
        {
            @Override
            public synchronized int read(byte[] b, int off, int len)
            {
                // Caps every read at 7 bytes, so a 6-byte header and its data always span several
                // reads. The tests pass only if the receiver keeps reading until each part is
                // complete.
                return super.read(b, off, Math.min(len, 7));
            }
        };
    }

    static Collector receive(byte[] bytes) throws InterruptedException
    {
        Collector c = new Collector();
        PacketReceiver receiver = new PacketReceiver(trickle(bytes), c);
        receiver.start();
        // The receiver thread ends on its own when the stream ends. The join waits up to 5 s, and
        // the assertions then see whatever was collected by that point.
        receiver.join(5000);
        return c;
    }

    static byte[] send(SendPacket... packets) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sender writes through a BufferedOutputStream and the bytes are read right after, so
        // the length check below also shows that each sendPacket flushes.
        PacketSender sender = new PacketSender(new BufferedOutputStream(out));
        for (SendPacket p : packets)
        {
            sender.sendPacket(p);
        }
        return out.toByteArray();
    }

    @Test
    public void packetsSplitAcrossReadsAndTheLargestArriveWhole() throws Exception
    {
        byte[] big = new byte[4096];
        for (int i = 0; i < big.length; i++)
        {
            big[i] = (byte) (i * 31);
        }
        byte[] json = "{\"CODE\":\"7\"}".getBytes("UTF-8");
        // the sender sends only the first length bytes; type 0xFFFE checks the unsigned 16 bits
        byte[] wire = send(new SendPacket(76, big, 4090), new SendPacket(22, null, 0), new SendPacket(0xFFFE, json, json.length));

        // Three 6-byte headers plus 4090 and 12 bytes of data: 18 + 4090 + 12 = 4120 bytes. The
        // unused last 6 bytes of big are not sent.
        assertEquals(6 + 4090 + 6 + 6 + json.length, wire.length);
        // Type 76 is 0x004C, and length 4090 is 0x00000FFA in big-endian order.
        assertArrayEquals(new byte[] { 0, 76, 0, 0, 0x0f, (byte) 0xfa }, java.util.Arrays.copyOf(wire, 6));

        Collector c = receive(wire);

        assertEquals(3, c.packets.size());
        RecvPacket first = c.packets.get(0);
        assertEquals(76, first.getType());
        assertEquals(4090, first.getDataSize());
        assertArrayEquals(java.util.Arrays.copyOf(big, 4090), first.getRawData());
        // FileReceiver writes the data from offset 6 of the whole buffer
        assertEquals(4096, first.getPacketBuffer().length);
        assertEquals(big[4089], first.getPacketBuffer()[4095]);
        assertEquals(0, c.packets.get(1).getDataSize());
        // The type reads back unsigned as 65534, not as the short value -2.
        assertEquals(0xFFFE, c.packets.get(2).getType());
        assertEquals("{\"CODE\":\"7\"}", c.packets.get(2).getDataString());
        assertTrue("end of stream closes the session", c.closed);
    }

    @Test
    public void badLengthEndsTheSession() throws Exception
    {
        byte[] ok = send(new SendPacket(34, null, 0));
        int[] badLengths = { 4091, -1, Integer.MAX_VALUE };

        for (int bad : badLengths)
        {
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            wire.write(ok);
            // A hand-built header of type 11 followed by the bad length in big-endian order; for
            // -1 that is four 0xFF bytes. The 64 bytes after it are filler.
            wire.write(new byte[] { 0, 11, (byte) (bad >> 24), (byte) (bad >> 16), (byte) (bad >> 8), (byte) bad });
            wire.write(new byte[64]);
            wire.write(ok);

            Collector c = receive(wire.toByteArray());

            // Only the first good packet is delivered. The receiver stops at the bad header, so
            // the good packet written after it never arrives.
            assertEquals("length " + bad, 1, c.packets.size());
            assertTrue(c.closed);
        }

        // a packet cut short by the end of the stream is not handed on
        byte[] cut = send(new SendPacket(3, new byte[100], 100));
        // 50 bytes is the 6-byte header and 44 of the 100 data bytes.
        Collector c = receive(java.util.Arrays.copyOf(cut, 50));
        assertEquals(0, c.packets.size());
        assertTrue(c.closed);
    }
}
