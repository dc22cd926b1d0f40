/*
 * Stand-in for the management server (not the product's server): a plain loopback TCP peer that
 * speaks the client's session packet protocol (xnet://). It accepts the client's Hello (CNT),
 * answers with a session accept, sends the requests it is given, prints every reply the client
 * sends, and ends the session with DSC. Written from the client's own code; it uses none of it.
 *
 * Usage: java standin.ManagementServerStandIn PORT [-f REQUESTS_FILE | REQUEST...]
 * One request per line (or per argument), '#' starts a comment line:
 *   time | settime SECONDS|now | equip | stats PATH | mkdir PATH | rmdir PATH | delete PATH
 *   rename FROM TO | copy FROM TO | dir OUTNAME SPEC [recurse] | exec COMMAND LINE
 *   inventory a|h|s|m OUTNAME | push LOCALFILE CLIENTPATH | pull CLIENTPATH LOCALFILE
 *   log TEXT | raw CODE [s:TEXT|b:N|h:N|i:N|x:HEX]...
 * The client is pointed at it by its setting serverIP = xnet://127.0.0.1:PORT, or http://127.0.0.1:PORT
 * for the relay's HTTP form: the packets then go in the body of a POST and come back in the answer
 * to a GET on another connection, both on /XNet/<id>; with a relay farm ID set, a GET .../Relay/<id>
 * first gets a homing cookie.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ManagementServerStandIn {
    // packet types (low nibble of the priority byte; data packets carry bit 7 on the wire)
    static final int ACK = 5, CNT = 6, DSC = 7, DAT = 8, WAK = 9, ABT = 10, NAK = 12;
    static final String[] TYPE_NAMES = {"ACK", "CNT", "DSC", "DAT", "WAK", "ABT", "XPK", "NAK"};

    /** One packet read from the client. */
    static final class Pkt {
        int type;
        boolean data;
        int seq;
        byte[] payload = new byte[0];

        int command() {
            return data && payload.length > 0 ? payload[0] & 0xFF : -1;
        }
    }

    interface Done {
        boolean test(Pkt p);
    }

    private final ServerSocket server;
    private final List<String> requests;
    private final PrintStream out;
    private DataInputStream in;
    private OutputStream os;
    private int srvSeq = 0;
    private int lastCliSeq = 0;
    private int expectedCliSeq = 1;
    private boolean ended = false;
    private Socket socket;

    public ManagementServerStandIn(int port, List<String> requests, PrintStream out) throws IOException {
        this.server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        this.requests = requests;
        this.out = out;
    }

    public int getLocalPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ManagementServerStandIn PORT [-f REQUESTS_FILE | REQUEST...]");
            System.exit(2);
        }
        List<String> reqs = new ArrayList<>();
        if (args.length >= 3 && args[1].equals("-f")) {
            reqs.addAll(Files.readAllLines(new File(args[2]).toPath(), StandardCharsets.UTF_8));
        } else {
            reqs.addAll(Arrays.asList(args).subList(1, args.length));
        }
        ManagementServerStandIn s = new ManagementServerStandIn(Integer.parseInt(args[0]), reqs, System.out);
        System.out.println("listening on 127.0.0.1:" + s.getLocalPort());
        s.serveOneSession();
    }

    /** Waits for one client, runs the session and closes. */
    public void serveOneSession() throws IOException {
        List<Socket> open = new ArrayList<>();
        try {
            if (!connect(open)) {
                return;
            }
            Pkt hello = read();
            if (hello == null || !hello.data || hello.type != CNT) {
                out.println("!! expected the client's Hello (CNT), closing");
                return;
            }
            printHello(hello.payload);
            lastCliSeq = hello.seq;
            sendData(CNT, accept());
            // the client resets its sequences on our CNT; its next data packet is 1 again
            lastCliSeq = 0;
            expectedCliSeq = 1;
            await(p -> !p.data && p.type == ACK, 0, 30000);
            for (String line : requests) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (ended) {
                    break;
                }
                out.println("== " + line);
                try {
                    run(line.split("\\s+"), line);
                } catch (RuntimeException e) {
                    out.println("!! bad request '" + line + "': " + e);
                }
            }
            if (!ended) {
                out.println("-> DSC");
                sendCommand(DSC);
                // give the client time to read the DSC before the socket closes
                socket.setSoTimeout(2000);
                try {
                    while (in.read() >= 0) {
                        // drain until the client closes
                    }
                } catch (IOException e) {
                    // closed or quiet
                }
            }
        } finally {
            for (Socket sock : open) {
                sock.close();
            }
            server.close();
        }
    }

    /**
     * Takes the client's connection: raw packets (xnet://) on one socket, or the relay's HTTP form
     * (http://), where the answer to a GET carries our packets and the body of a POST the client's,
     * paired by the id that ends both paths. A relay request (.../Relay/id) gets a homing cookie.
     */
    private boolean connect(List<Socket> open) throws IOException {
        Socket get = null;
        String getId = null, postId = null, cookie = null;
        while (true) {
            Socket sock = server.accept();
            open.add(sock);
            sock.setTcpNoDelay(true);
            sock.setSoTimeout(120000);
            PushbackInputStream pin = new PushbackInputStream(sock.getInputStream());
            int first = pin.read();
            if (first < 0) {
                continue;
            }
            if (first == 1 && get == null && postId == null) {
                pin.unread(first);
                socket = sock;
                in = new DataInputStream(pin);
                os = sock.getOutputStream();
                return true;
            }
            StringBuilder head = new StringBuilder().append((char) first);
            while (first >= 0 && head.indexOf("\r\n\r\n") < 0) {
                head.append((char) (first = pin.read()));
            }
            String[] w = head.toString().split("\\s+", 3);
            String path = w.length > 1 ? w[1] : "";
            out.println("<- " + w[0] + " " + path);
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/Relay/")) {
                cookie = UUID.randomUUID().toString();
                sock.getOutputStream().write(("HTTP/1.1 200 OK\r\nIAS-RS-Set-Cookie: " + cookie
                        + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                sock.getOutputStream().flush();
                continue;
            }
            if (cookie != null && !head.toString().contains("ias-rs-homing-cookie: " + cookie + "\r\n")) {
                out.println("!! the relay's homing cookie is missing");
            }
            if (w[0].equals("GET") && path.contains("/XNet/")) {
                get = sock;
                getId = id;
            } else if (w[0].equals("POST") && path.contains("/XNet/")) {
                socket = sock;
                in = new DataInputStream(pin);
                postId = id;
            } else {
                out.println("!! not a session request, closing");
                return false;
            }
            if (get != null && postId != null) {
                if (!getId.equals(postId)) {
                    out.println("!! the GET and the POST name different sessions, closing");
                    return false;
                }
                os = get.getOutputStream();
                os.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return true;
            }
        }
    }

    // ---------------------------------------------------------------- requests

    private void run(String[] w, String line) throws IOException {
        switch (w[0]) {
            case "time":
                request(new Msg(0x17));
                break;
            case "settime":
                long secs = w[1].equals("now") ? System.currentTimeMillis() / 1000 : Long.parseLong(w[1]);
                request(new Msg(0x18).i((int) secs));
                break;
            case "equip":
                request(new Msg(0x1A).i(0));
                break;
            case "stats":
                request(new Msg(0x0F).s(w[1]));
                break;
            case "mkdir":
                request(new Msg(0x55).h(0x100).s(w[1]));
                break;
            case "rmdir":
                request(new Msg(0x56).h(0).s(w[1]));
                break;
            case "delete":
                request(new Msg(0x4B).h(0).s(w[1]));
                break;
            case "rename":
                request(new Msg(0x4C).h(0).s(w[1]).s(w[2]));
                break;
            case "copy":
                request(new Msg(0x4D).h(0).s(w[1]).s(w[2]));
                break;
            case "dir":
                boolean recurse = w.length > 3 && w[3].equals("recurse");
                request(new Msg(0x51).h(recurse ? 0x200 : 0).s(w[1]).s(w[2]));
                break;
            case "exec":
                request(new Msg(0x5E).h(0).s(line.substring(line.indexOf("exec") + 4).trim()));
                break;
            case "inventory":
                request(new Msg(0x5E).h(0).s("XeClient.exe -inv" + w[1] + ":" + w[2]));
                break;
            case "log":
                request(new Msg(55).s(line.substring(line.indexOf("log") + 3).trim()));
                break;
            case "push":
                push(new File(w[1]), w[2]);
                break;
            case "pull":
                pull(w[1], new File(w[2]));
                break;
            case "raw":
                Msg m = new Msg(Integer.decode(w[1]));
                for (int i = 2; i < w.length; i++) {
                    String v = w[i].substring(2);
                    switch (w[i].charAt(0)) {
                        case 's': m.s(v); break;
                        case 'b': m.b(Integer.decode(v)); break;
                        case 'h': m.h(Integer.decode(v)); break;
                        case 'i': m.i((int) Long.parseLong(v)); break;
                        case 'x': m.x(hex(v)); break;
                        default: throw new IllegalArgumentException(w[i]);
                    }
                }
                request(m);
                break;
            default:
                throw new IllegalArgumentException("unknown request " + w[0]);
        }
    }

    /** Sends a request and prints the replies until the client has answered. */
    private void request(Msg m) throws IOException {
        sendData(DAT, m.bytes());
        await(p -> p.data || p.type == ACK, 400, 600000);
    }

    private void push(File local, String clientPath) throws IOException {
        byte[] data = Files.readAllBytes(local.toPath());
        byte[] name = clientPath.getBytes(StandardCharsets.UTF_8);
        // FileTimesRecord: length, access, restart offset, attributes (0x40 makes the folders)
        Msg open = new Msg(0x01).l(data.length).l(0).l(0).i(0x40).h(name.length).h(0).x(name);
        sendData(DAT, open.bytes());
        if (await(p -> p.data || p.type == ACK, 0, 60000).failed) {
            return;
        }
        int sum = 0;
        for (int off = 0; off < data.length; off += 8192) {
            int n = Math.min(8192, data.length - off);
            sendData(DAT, new Msg(0x06).x(Arrays.copyOfRange(data, off, off + n)).bytes());
            if (await(p -> p.data || p.type == ACK, 0, 60000).failed) {
                return;
            }
        }
        for (byte b : data) {
            sum += b & 0xFF;
        }
        sendData(DAT, new Msg(0x0A).h(sum & 0xFFFF).i((int) (local.lastModified() / 1000)).bytes());
        await(p -> p.data, 400, 60000);
    }

    private void pull(String clientPath, File local) throws IOException {
        byte[] path = Arrays.copyOf(clientPath.getBytes(StandardCharsets.UTF_8), 261);
        sendData(DAT, new Msg(0x02).i(0).i(0).i(0).b(0).x(path).bytes());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        while (true) {
            Pkt p = next(60000);
            if (p == null) {
                out.println("!! no answer to the pull");
                return;
            }
            int c = p.command();
            if (c == 0x06) {
                file.write(p.payload, 1, p.payload.length - 1);
            } else if (c == 0x0A) {
                int sum = 0;
                for (byte b : file.toByteArray()) {
                    sum += b & 0xFF;
                }
                int theirs = p.payload.length >= 3 ? (p.payload[1] & 0xFF) | (p.payload[2] & 0xFF) << 8 : -1;
                out.println("   checksum " + ((sum & 0xFFFF) == theirs ? "ok" : "MISMATCH") + ", " + file.size()
                        + " bytes -> " + local);
                Files.write(local.toPath(), file.toByteArray());
                sendData(DAT, new Msg(0x09).bytes());
                await(p2 -> p2.type == ACK, 400, 30000);
                return;
            } else if (c == 0x04 || c == 0x1F) {
                await(p2 -> false, 400, 400);
                return;
            } else if (p.type == DSC || p.type == ABT || p.type == NAK) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- packets

    static final class Waited {
        boolean failed;
    }

    /**
     * Reads packets until one satisfies done (or the time runs out), then keeps reading while
     * packets arrive within graceMs. A FAIL or CANCEL from the client marks the result failed.
     */
    private Waited await(Done done, int graceMs, int timeoutMs) throws IOException {
        Waited w = new Waited();
        boolean satisfied = false;
        while (!ended) {
            Pkt p = next(satisfied ? graceMs : timeoutMs);
            if (p == null) {
                if (!satisfied) {
                    out.println("!! no answer within " + timeoutMs + " ms");
                    w.failed = true;
                }
                break;
            }
            if (p.command() == 0x1F || p.command() == 0x04) {
                w.failed = true;
            }
            if (p.type == NAK || p.type == DSC || p.type == ABT) {
                w.failed = true;
                break;
            }
            if (!satisfied && done.test(p)) {
                satisfied = true;
                if (graceMs <= 0) {
                    break;
                }
            }
        }
        return w;
    }

    /** The next packet, printed; client data packets are acknowledged at once. Null on timeout. */
    private Pkt next(int timeoutMs) throws IOException {
        while (true) {
            Pkt p;
            try {
                p = read(timeoutMs);
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (p == null) {
                ended = true;
                out.println("<- connection closed by the client");
                return null;
            }
            if (p.data) {
                if (p.seq == expectedCliSeq) {
                    lastCliSeq = p.seq;
                    expectedCliSeq = p.seq == 15 ? 1 : p.seq + 1;
                } else if (p.seq != lastCliSeq) {
                    out.println("!! out of order client packet seq " + p.seq + " (expected " + expectedCliSeq + ")");
                }
                printReply(p);
                sendCommand(ACK);
                return p;
            }
            out.println("<- " + typeName(p.type));
            if (p.type == WAK) {
                continue; // the client is busy; keep waiting
            }
            if (p.type == NAK) {
                // the client cancels the session
                out.println("-> DSC");
                sendCommand(DSC);
                ended = true;
            }
            return p;
        }
    }

    private Pkt read(int timeoutMs) throws IOException {
        socket.setSoTimeout(Math.max(1, timeoutMs));
        return read();
    }

    private Pkt read() throws IOException {
        byte[] h = new byte[7];
        if (!readFully(h, 0, 7)) {
            return null;
        }
        if (h[0] != 1) {
            throw new IOException("bad packet start " + (h[0] & 0xFF));
        }
        Pkt p = new Pkt();
        int prio = h[2] & 0xFF;
        if ((prio & 0xF0) == 0) {
            p.type = prio & 0x0F;
            p.data = false;
            return p;
        }
        p.type = prio & 0x7F;
        p.data = true;
        p.seq = (h[3] >> 4) & 0x0F;
        int len = (h[4] & 0xFF) | (h[5] & 0xFF) << 8;
        // the 7 bytes read hold the first payload byte; the payload and the 3-byte trailer follow
        byte[] rest = new byte[len + 3];
        rest[0] = h[6];
        if (!readFully(rest, 1, len + 2)) {
            return null;
        }
        p.payload = Arrays.copyOf(rest, len);
        return p;
    }

    private boolean readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                return false;
            }
            off += n;
            len -= n;
        }
        return true;
    }

    private void sendData(int type, byte[] payload) throws IOException {
        srvSeq = srvSeq == 15 ? 1 : srvSeq + 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(2);
        b.write(type | 0x80);
        b.write(srvSeq << 4 | lastCliSeq);
        b.write(payload.length & 0xFF);
        b.write(payload.length >> 8 & 0xFF);
        b.write(payload, 0, payload.length);
        int crc = crc16(b.toByteArray(), b.size());
        b.write(crc & 0xFF);
        b.write(crc >> 8 & 0xFF);
        b.write(4);
        if (type == DAT) {
            out.println("-> " + commandName(payload[0] & 0xFF) + " " + hexShort(payload));
        } else {
            out.println("-> " + typeName(type) + " (" + payload.length + " bytes)");
        }
        os.write(b.toByteArray());
        os.flush();
    }

    private void sendCommand(int type) throws IOException {
        byte[] b = {1, 2, (byte) type, (byte) lastCliSeq, 0, 0, 4};
        int crc = crc16(b, 4);
        b[4] = (byte) crc;
        b[5] = (byte) (crc >> 8);
        os.write(b);
        os.flush();
    }

    /** CRC-16/XMODEM (polynomial 0x1021, start 0). */
    static int crc16(byte[] b, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    // ---------------------------------------------------------------- session open

    /** Session accept: header (accepted, typed-string length), body, typed strings. */
    private byte[] accept() {
        Msg strings = new Msg(-1).b(3).s("standin").b(0x22).s(UUID.randomUUID().toString());
        byte[] typed = strings.bytes();
        Msg m = new Msg(-1).i(0x10).h(typed.length).h(80).h(0).h(0).i(0);
        // transaction id, data length, reserved; packet size, window, session timeout; reserved
        m.i(1).i(0).i(0).h(16384).h(1).h(120).h(0).i(0).i(0);
        m.x(typed);
        return m.bytes();
    }

    private void printHello(byte[] p) {
        int typeCode = p.length >= 6 ? u16(p, 4) : 0;
        out.println("<- CNT Hello, " + p.length + " bytes, record " + u32(p, 0) + ", protocol " + (p.length > 21 ? p[21] : -1)
                + ", packet size " + (p.length > 33 ? u16(p, 32) : -1) + ", window " + (p.length > 35 ? u16(p, 34) : -1));
        int pos = 80;
        int end = Math.min(p.length, 80 + typeCode);
        while (pos < end) {
            int tag = p[pos++] & 0xFF;
            int z = pos;
            while (z < end && p[z] != 0) {
                z++;
            }
            out.println("     tag 0x" + Integer.toHexString(tag) + " = " + new String(p, pos, z - pos, StandardCharsets.UTF_8));
            pos = z + 1;
        }
    }

    // ---------------------------------------------------------------- printing

    private void printReply(Pkt p) {
        byte[] d = p.payload;
        int c = p.command();
        String s;
        switch (c) {
            case 0x20:
                s = "SUCCESS" + (d.length >= 5 ? " code " + u32(d, 1) : "")
                        + (d.length > 5 ? " \"" + cstr(d, 5) + "\"" : "")
                        + (d.length > 1 && d.length < 5 ? " \"" + cstr(d, 1) + "\"" : "");
                break;
            case 0x1F:
                s = "FAIL code " + (d.length >= 3 ? (short) u16(d, 1) : -1);
                break;
            case 0x19:
                s = "DATE_TIME " + new Date((u32(d, 1) & 0xFFFFFFFFL) * 1000);
                break;
            case 0x10:
                s = d.length >= 44 ? "FILE_STATS size " + u32(d, 15) + " mtime " + new Date((u32(d, 23) & 0xFFFFFFFFL) * 1000)
                        + " err " + u32(d, 27) : "FILE_STATS " + hexShort(d);
                break;
            case 0x06:
                s = "FILE_BLOCK " + (d.length - 1) + " bytes";
                break;
            case 0x0A:
                s = "EOF checksum 0x" + (d.length >= 3 ? Integer.toHexString(u16(d, 1)) : "?");
                break;
            default:
                s = commandName(c) + " " + hexShort(d);
        }
        out.println("<- " + s);
    }

    static String commandName(int c) {
        switch (c) {
            case 0x01: return "RECEIVE_FILE";
            case 0x02: return "SEND_FILE";
            case 0x04: return "CANCEL";
            case 0x06: return "FILE_BLOCK";
            case 0x09: return "FILE_ACK";
            case 0x0A: return "EOF";
            case 0x0F: return "GET_FILE_STATS";
            case 0x17: return "GET_TIME";
            case 0x18: return "SET_TIME";
            case 0x1A: return "GET_EQUIP_STATS";
            case 0x1B: return "EQUIP_STATS";
            case 0x24: return "IDLE_MESSAGE";
            case 0x25: return "CHECK_FILE";
            case 0x37: return "LOG_MESSAGE";
            case 0x4B: return "DELETE";
            case 0x4C: return "RENAME";
            case 0x4D: return "COPY";
            case 0x51: return "GET_DIRECTORY";
            case 0x55: return "MAKE_DIR";
            case 0x56: return "REMOVE_DIR";
            case 0x5E: return "EXECUTE_PROGRAM";
            case 0x92: return "VOLUME_INFO";
            default: return "0x" + Integer.toHexString(c);
        }
    }

    static String typeName(int t) {
        return t >= 5 && t <= 12 ? TYPE_NAMES[t - 5] : "type " + t;
    }

    static int u16(byte[] b, int o) {
        return o + 1 < b.length ? (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 : 0;
    }

    static int u32(byte[] b, int o) {
        return o + 3 < b.length ? u16(b, o) | u16(b, o + 2) << 16 : 0;
    }

    static String cstr(byte[] b, int o) {
        int z = o;
        while (z < b.length && b[z] != 0) {
            z++;
        }
        return new String(b, o, z - o, StandardCharsets.UTF_8);
    }

    static String hexShort(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length && i < 48; i++) {
            s.append(String.format("%02x", b[i] & 0xFF));
        }
        return b.length > 48 ? s + "... (" + b.length + " bytes)" : s.toString();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** A little-endian message builder; a command byte first unless the code is negative. */
    static final class Msg {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Msg(int command) {
            if (command >= 0) {
                b.write(command);
            }
        }

        Msg b(int v) {
            b.write(v);
            return this;
        }

        Msg h(int v) {
            b.write(v & 0xFF);
            b.write(v >> 8 & 0xFF);
            return this;
        }

        Msg i(int v) {
            return h(v).h(v >>> 16);
        }

        Msg l(long v) {
            return i((int) v).i((int) (v >>> 32));
        }

        Msg s(String v) {
            byte[] t = v.getBytes(StandardCharsets.UTF_8);
            b.write(t, 0, t.length);
            b.write(0);
            return this;
        }

        Msg x(byte[] v) {
            b.write(v, 0, v.length);
            return this;
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }
}
