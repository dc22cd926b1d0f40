/*
 * Stand-in for the enrollment and package servers (not the product's servers): a small HTTP/1.1
 * server on a loopback ServerSocket. It writes its response headers itself, in the exact case it
 * is given, because the client looks header names up case-sensitively. A route table maps a path
 * prefix to a handler; each endpoint family registers itself with one line in registerEndpoints().
 * It answers from the data folder it is given and computes keys and hashes for real. It uses none
 * of the project's classes.
 *
 * Usage: java standin.HttpStandIn PORT DATA_FOLDER
 * From a test: new HttpStandIn(port, folder).start() (port 0 picks a free one; getPort() tells it),
 * then stop().
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HttpStandIn {

    /** One parsed request. Header names keep their case; header() looks them up without it. */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + headers + " (" + body.length + " bytes)";
        }
    }

    /** One response; header names are written exactly as given. */
    public static class Response {
        public int status;
        public String reason;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public Response(int status, String reason) {
            this.status = status;
            this.reason = reason;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Response body(byte[] data) {
            body = data;
            return this;
        }

        public Response body(String text) {
            return body(text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response ok(String text) {
            return new Response(200, "OK").body(text);
        }

        public static Response status(int status, String reason) {
            return new Response(status, reason);
        }
    }

    /** An endpoint: answers one request. */
    public interface Handler {
        Response handle(Request request, HttpStandIn server) throws Exception;
    }

    // AES/CBC with this fixed IV and the exchanged key is the client's body and header encryption.
    private static final byte[] BODY_IV = {(byte) 0xf5, 0x2f, 0x28, 0x02, 0x4b, (byte) 0xd6, (byte) 0x9d, (byte) 0xfb,
            (byte) 0x95, 0x7b, 0x35, 0x0f, 0x13, 0x58, (byte) 0xae, 0x2c};

    private final int requestedPort;
    private final File dataFolder;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    /** Exchanged AES keys by their hash (the client's KeyHash header). */
    private final Map<String, byte[]> keysByHash = new ConcurrentHashMap<>();
    private volatile byte[] lastKey;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public HttpStandIn(int port, File dataFolder) {
        this.requestedPort = port;
        this.dataFolder = dataFolder;
        registerEndpoints();
    }

    /** Each endpoint family registers its routes here, one line each. */
    private void registerEndpoints() {
        EnrollmentEndpoints.register(this);
        PolicyEndpoints.register(this);
    }

    /** Adds a route: the longest registered prefix of a request path picks its handler. */
    public void route(String pathPrefix, Handler handler) {
        routes.put(pathPrefix, handler);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : requestedPort;
    }

    /** Base URL of this server, e.g. http://127.0.0.1:PORT/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The requests received so far, oldest first. */
    public List<Request> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized HttpStandIn start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "HttpStandIn-" + getPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "HttpStandIn-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("HttpStandIn: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Request request = readRequest(in);
            if (request == null) {
                return;
            }
            received.add(request);
            System.out.println("HttpStandIn: " + request);
            Response response;
            try {
                response = dispatch(request);
            } catch (Exception e) {
                System.err.println("HttpStandIn: handler failed: " + e);
                e.printStackTrace();
                response = Response.status(500, "Internal Server Error").body(String.valueOf(e));
            }
            System.out.println("HttpStandIn: -> " + response.status + " " + response.headers.keySet());
            writeResponse(s.getOutputStream(), response);
        } catch (IOException e) {
            System.err.println("HttpStandIn: connection failed: " + e);
        }
    }

    private Response dispatch(Request request) throws Exception {
        String best = null;
        for (String prefix : routes.keySet()) {
            if (request.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) {
            return Response.status(404, "Not Found");
        }
        return routes.get(best).handle(request, this);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) {
                throw new IOException("body ended early");
            }
            off += n;
        }
        return data;
    }

    private static Request readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty()) {
            return null;
        }
        String[] parts = first.split(" ");
        Request r = new Request();
        r.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        r.path = q >= 0 ? target.substring(0, q) : target;
        r.query = q >= 0 ? target.substring(q + 1) : null;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                r.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String length = r.header("Content-Length");
        if (length != null) {
            r.body = readFully(in, Integer.parseInt(length));
        } else if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(readFully(in, size));
                readLine(in);
            }
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // trailers are ignored
            }
            r.body = body.toByteArray();
        }
        return r;
    }

    private static void writeResponse(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(response.reason).append("\r\n");
        for (Map.Entry<String, String> e : response.headers.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }

    // ---- shared helpers for the endpoints ----

    /** Reads a file of the data folder, or null when it is absent. */
    public String readData(String name) throws IOException {
        File f = new File(dataFolder, name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Saves bytes under a sub-folder of the data folder and returns the file. */
    public File saveData(String folder, String name, byte[] data) throws IOException {
        File dir = new File(dataFolder, folder);
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** The client's key hash: base64 of SHA-256 over the ASCII of the base64 key. */
    public static String keyHash(byte[] key) throws Exception {
        byte[] ascii = Base64.getEncoder().encodeToString(key).getBytes(StandardCharsets.US_ASCII);
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(ascii));
    }

    /** Remembers a key handed out by the key exchange. */
    public void addKey(byte[] key) throws Exception {
        keysByHash.put(keyHash(key), key);
        lastKey = key;
    }

    /** The key the client of this request holds (by its KeyHash header), else the last key handed out. */
    public byte[] keyFor(Request request) {
        String hash = request.header("KeyHash");
        if (hash != null && keysByHash.containsKey(hash)) {
            return keysByHash.get(hash);
        }
        return lastKey;
    }

    /** AES/CBC/PKCS#7 with the fixed IV, Base64 text: how the client encrypts bodies and headers. */
    public static String encrypt(String text, byte[] key) throws Exception {
        if (key == null) {
            return text;
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(BODY_IV));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reverses encrypt(); text that is not such ciphertext comes back unchanged. */
    public static String decrypt(String text, byte[] key) {
        if (key == null || text == null) {
            return text;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(BODY_IV));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return text;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java standin.HttpStandIn PORT DATA_FOLDER");
            System.exit(2);
        }
        File folder = new File(args[1]);
        folder.mkdirs();
        HttpStandIn server = new HttpStandIn(Integer.parseInt(args[0]), folder).start();
        System.out.println("HttpStandIn listening on " + server.getBaseUrl() + " (data " + folder.getAbsolutePath() + ")");
        System.out.println("Enrollment base: " + server.getBaseUrl() + EnrollmentEndpoints.BASE.substring(1));
        Thread.currentThread().join();
    }
}
