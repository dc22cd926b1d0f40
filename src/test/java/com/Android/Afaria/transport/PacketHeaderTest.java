package com.Android.Afaria.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class PacketHeaderTest {
    @Test
    public void anInboundHeaderIsCopiedToTheOutboundHeaderWithoutItsChecksum() throws Exception {
        byte[] wire = {1, 2, 3, 4, (byte) 0xC0, 0x01, 0x55};
        InboundHeader in = new InboundHeader();
        in.readHeader(new DataInputStream(new ByteArrayInputStream(wire)));
        assertEquals(0xC001, in.getXnhcrc());

        ByteArrayOutputStream again = new ByteArrayOutputStream();
        in.writeLeadingFields(new DataOutputStream(again));
        in.writeTrailingFields(new DataOutputStream(again));
        assertArrayEquals(wire, again.toByteArray());

        OutboundHeader out = new OutboundHeader();
        out.copyFrom(in);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        out.writeHeader(new DataOutputStream(sent));
        assertArrayEquals(new byte[] {1, 2, 3, 4, (byte) 0xC0, 0x01}, sent.toByteArray());
        assertEquals(0x55, out.getXndata());
    }
}
