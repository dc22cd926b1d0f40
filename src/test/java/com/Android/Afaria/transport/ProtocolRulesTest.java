package com.Android.Afaria.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.Android.Afaria.UIstatusMessenger;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The packet rules a session rests on, on the channel that a session builds (PacketHandlerFactory
 * over TCP to the server of the client's setting serverIP), with the test as the server writing raw
 * packets on a loopback port. Server packets: category 2; data packets carry the sender's sequence
 * in the high nibble of the options byte and the ack in the low one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    private ServerSocket server;
    private Socket peer;
    private TransportBase channel;
    private final ExecutorService reader = Executors.newSingleThreadExecutor();

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:" + server.getLocalPort());
        xecInfo xec = new xecInfo();
        SessionController.fillXecInfo(xec, 0);
        SessionController.startSession(xec, new UIstatusMessenger());
        channel = new PacketHandlerFactory().createPacketHandler(new PacketConfig(), new TcpTransportConfig(), null);
        peer = server.accept();
        peer.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        channel.close();
        channel.release();
        reader.shutdownNow();
        peer.close();
        server.close();
    }

    private void send(byte[]... packets) throws Exception {
        OutputStream out = peer.getOutputStream();
        for (byte[] p : packets)
            out.write(p);
        out.flush();
    }

    private static byte[] dat(int type, int seq, int ack, int command) {
        return new byte[] {1, 2, (byte) (0x80 | type), (byte) (seq << 4 | ack), 1, 0, (byte) command, 0, 0, 4};
    }

    private static byte[] cmd(int type, int ack) {
        return new byte[] {1, 2, (byte) type, (byte) ack, 0, 0, 4};
    }

    /** The next packet the client takes in, within a few seconds. */
    private Packet receive() throws Exception {
        return reader.submit(channel::receivePacket).get(5, TimeUnit.SECONDS);
    }

    private static int command(Packet p) throws Exception {
        return p.getDataInput().readUnsignedByte();
    }

    /** Sends a one-byte data packet from the client. */
    private void clientSends(int command) throws Exception {
        Packet p = channel.createPacket();
        p.getDataOutput().writeByte(command);
        channel.sendPacket(p);
    }

    /** The next n bytes the client wrote. */
    private byte[] fromClient(int n) throws Exception {
        byte[] b = new byte[n];
        InputStream in = peer.getInputStream();
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0)
                fail("the client closed");
            off += r;
        }
        return b;
    }

    @Test
    public void aRepeatedPacketIsAckedAgainAndAnOutOfOrderOneIsDropped() throws Exception {
        send(dat(8, 1, 0, 0x17));
        assertEquals(0x17, command(receive()));
        // seq 1 again (the server missed our ack), then 3 (2 is lost), then 2
        send(dat(8, 1, 0, 0x18), dat(8, 3, 0, 0x19), dat(8, 2, 0, 0x1A));
        assertEquals(0x1A, command(receive()));
        byte[] ack = fromClient(7);
        assertArrayEquals(Arrays.toString(ack), new byte[] {1, 0, 5, 1, 4}, new byte[] {ack[0], ack[1], ack[2], ack[3], ack[6]});
    }

    @Test
    public void aDataPacketWaitsForTheAckOfTheOneBeforeAndCarriesTheAckOfTheServers() throws Exception {
        send(dat(8, 1, 0, 0x17));
        receive();
        clientSends(0x19);
        assertArrayEquals(new byte[] {1, 0, (byte) 0x88, 0x11, 1, 0, 0x19, 0, 0, 4}, fromClient(10));
        try {
            clientSends(0x20);
            fail("a second packet went out before the first was acknowledged");
        } catch (TransportException full) {
            // the window of one is full
        }
        send(cmd(5, 1));
        assertEquals(5, receive().getType());
        clientSends(0x20);
        assertArrayEquals(new byte[] {1, 0, (byte) 0x88, 0x21, 1, 0, 0x20, 0, 0, 4}, fromClient(10));
    }

    @Test
    public void aPacketNotFromTheServerOrWithoutItsEndMarkIsDropped() throws Exception {
        byte[] noEnd = dat(8, 1, 0, 0x23);
        noEnd[9] = 9;
        send(new byte[] {1, 0, 5, 0, 0, 0, 4}, new byte[] {1, 2, 5, 0, 0, 0, 9}, noEnd, dat(8, 1, 0, 0x24));
        Packet p = receive();
        assertEquals(8, p.getType());
        assertEquals(0x24, command(p));
    }

    @Test
    public void aRunOfWaitAcksLongerThanTheSessionTimeoutKeepsTheSessionUp() throws Exception {
        channel.getConfig().setSessionTimeout(2);
        Future<Packet> next = reader.submit(channel::receivePacket);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(1000);
            send(cmd(9, 0));
        }
        // a stray packet makes the client check its timers
        send(new byte[] {1, 0, 5, 0, 0, 0, 4}, dat(8, 1, 0, 0x24));
        Packet p = next.get(5, TimeUnit.SECONDS);
        assertEquals(8, p.getType());
        assertEquals(0x24, command(p));
    }

    @Test
    public void theServersConnectStartsTheSequencesAgain() throws Exception {
        send(dat(8, 1, 0, 0x17), dat(8, 2, 0, 0x17));
        receive();
        receive();
        send(dat(6, 1, 0, 0x10));
        assertEquals(6, receive().getType());
        clientSends(0x19);
        assertArrayEquals(new byte[] {1, 0, (byte) 0x88, 0x11, 1, 0, 0x19, 0, 0, 4}, fromClient(10));
    }
}
