/*
 * Part of the HTTP stand-in server (not the product's code): the enrollment-server endpoints. The
 * enrollment base is BASE ("/es/"): the client's Enrollment_Url setting is http://127.0.0.1:PORT/es/.
 * Files read from the data folder (all optional):
 *   seed.xml            the seed document served at /seed ("${ES}" becomes the enrollment base URL);
 *                       sent compact (no white space between elements)
 *   users.txt           "user:password" lines; when present every request needs Basic credentials
 *   callbacks.properties  served path = "Agent nextPath": the Callback header sent after that path
 *                       (e.g. key=CheckinAgent clientCheckin)
 *   server.properties   ServerVersion / ServerRelease response headers
 *   checkin.xml         elements added to the check-in reply (besides a fresh ConnectionID)
 *   subject.txt         the subject of user certificates (else CN=<ClientID>)
 *   renewal.txt         the certificate renewal windows ("caGuid:days" lines)
 *   forWorkToken.txt    the token of the managed work account (android/forWorkAccounts); without
 *                       it no such account is available
 * Written to the data folder: checkins/, inventory/, logs/. Licence-key requests are always refused.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.io.StringReader;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.HttpStandIn.Request;
import standin.HttpStandIn.Response;

public class EnrollmentEndpoints {
    public static final String BASE = "/es/";

    private final SecureRandom random = new SecureRandom();
    /** IVs handed out, by the base64 public key they were sent for. */
    private final Map<String, byte[]> ivs = new ConcurrentHashMap<>();
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private MiniCa ca;

    public static void register(HttpStandIn s) {
        EnrollmentEndpoints e = new EnrollmentEndpoints();
        s.route("/seed", e::seed);
        s.route(BASE + "key", (r, srv) -> e.keyExchange(r, srv, false));
        s.route(BASE + "iv", (r, srv) -> e.keyExchange(r, srv, true));
        s.route(BASE + "clientCheckin", e::checkin);
        s.route(BASE + "certificate/subject", e::subject);
        s.route(BASE + "certificate/user", e::certificate);
        s.route(BASE + "certificate/scep", e::certificate);
        s.route(BASE + "certificate/renewal", e::renewal);
        s.route(BASE + "license", e::licence);
        s.route(BASE + "inventory", e::inventory);
        s.route(BASE + "log", e::log);
        s.route(BASE + "android/forWorkAccounts", e::forWorkAccount);
        s.route(BASE + "attestation/nonce", e::nonce);
        s.route(BASE + "attestation/verify", e::verify);
    }

    /** Basic credentials check when users.txt exists; null when the request may go on. */
    private static Response checkAuth(Request r, HttpStandIn s) throws Exception {
        String users = s.readData("users.txt");
        if (users == null) {
            return null;
        }
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            for (String line : users.split("\\r?\\n")) {
                if (!line.trim().isEmpty() && line.trim().equals(pair)) {
                    return null;
                }
            }
        }
        return Response.status(401, "Unauthorized").header("WWW-Authenticate", "Basic realm=\"standin\"");
    }

    /** Adds the server headers and the next callback of the chain to a reply. */
    private static Response finish(Response resp, Request r, HttpStandIn s, byte[] key) throws Exception {
        String server = s.readData("server.properties");
        if (server != null) {
            Properties p = new Properties();
            p.load(new StringReader(server));
            for (String name : new String[]{"ServerVersion", "ServerRelease"}) {
                if (p.getProperty(name) != null) {
                    resp.header(name, p.getProperty(name));
                }
            }
        }
        resp.header("CallbackSupport", "1");
        String chain = s.readData("callbacks.properties");
        if (chain != null) {
            Properties p = new Properties();
            p.load(new StringReader(chain));
            String next = p.getProperty(r.path.substring(BASE.length()));
            if (next != null && next.trim().contains(" ")) {
                String[] parts = next.trim().split("\\s+", 2);
                String xml = "<Callback agent=\"" + parts[0] + "\">" + parts[1] + "</Callback>";
                resp.header("Callback", HttpStandIn.encrypt(xml, key));
            }
        }
        return resp;
    }

    private Response seed(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        String seed = s.readData("seed.xml");
        if (seed == null) {
            return Response.status(404, "Not Found");
        }
        seed = seed.replace("${ES}", s.getBaseUrl() + BASE.substring(1)).replaceAll(">\\s+<", "><").trim();
        return Response.ok(seed);
    }

    /** Reads "-----BEGIN RSA PUBLIC KEY-----" PEM (an X.509 SubjectPublicKeyInfo) from the body. */
    private static byte[] publicKeyBytes(String pem) {
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(b64);
    }

    /**
     * Key exchange: a fresh AES key (KeySize bits) or a 16-byte IV, RSA/PKCS#1 encrypted for the
     * posted public key over its base64 text; KeyType R.
     */
    private Response keyExchange(Request r, HttpStandIn s, boolean iv) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        byte[] spki = publicKeyBytes(r.bodyText());
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
        int bits = 256;
        if (!iv && r.header("KeySize") != null) {
            bits = Integer.parseInt(r.header("KeySize").trim());
        }
        byte[] secret = new byte[iv ? 16 : bits / 8];
        random.nextBytes(secret);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        byte[] wrapped = rsa.doFinal(Base64.getEncoder().encode(secret));
        byte[] key;
        if (iv) {
            ivs.put(Base64.getEncoder().encodeToString(spki), secret);
            key = s.keyFor(r);
        } else {
            s.addKey(secret);
            key = secret;
        }
        Response resp = Response.ok(Base64.getEncoder().encodeToString(wrapped)).header("KeyType", "R");
        return finish(resp, r, s, key);
    }

    private Response checkin(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        byte[] key = s.keyFor(r);
        String xml = HttpStandIn.decrypt(r.bodyText(), key);
        String type = r.header("CheckinType");
        s.saveData("checkins", System.currentTimeMillis() + "-type" + type + ".xml", xml.getBytes(StandardCharsets.UTF_8));
        if (!xml.contains("<Checkin")) {
            return Response.status(400, "Bad Request");
        }
        String extra = s.readData("checkin.xml");
        String reply = "<CheckinResponse><ConnectionID>" + UUID.randomUUID() + "</ConnectionID>"
                + (extra != null ? extra.replaceAll(">\\s+<", "><").trim() : "") + "</CheckinResponse>";
        return finish(Response.ok(HttpStandIn.encrypt(reply, key)), r, s, key);
    }

    private Response subject(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        byte[] key = s.keyFor(r);
        String subject = s.readData("subject.txt");
        subject = subject != null ? subject.trim() : "CN=" + r.header("ClientID");
        byte[] c = new byte[12];
        random.nextBytes(c);
        String challenge = Base64.getEncoder().encodeToString(c);
        challenges.add(challenge);
        String xml = "<CertificateSubject><subject>" + escape(subject) + "</subject><challengePassword>"
                + challenge + "</challengePassword></CertificateSubject>";
        return finish(Response.ok(HttpStandIn.encrypt(xml, key)), r, s, key);
    }

    private static String escape(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    /**
     * Certificate request (user or SCEP): the client proves it holds the key by signing its public
     * key; the certificate and the CA certificate (DER, one after the other) come back AES encrypted
     * with MD5(Password) and the IV handed out for that public key.
     */
    private Response certificate(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        byte[] key = s.keyFor(r);
        String xml = HttpStandIn.decrypt(r.bodyText(), key);
        String pubB64 = element(xml, "PublicKey");
        String password = element(xml, "Password");
        if (pubB64 == null || password == null || element(xml, "Signature") == null) {
            return Response.status(400, "Bad Request");
        }
        byte[] spki = Base64.getDecoder().decode(pubB64);
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(pub);
        sig.update(spki);
        byte[] iv = ivs.get(pubB64);
        if (!sig.verify(Base64.getDecoder().decode(element(xml, "Signature"))) || iv == null) {
            return Response.status(403, "Forbidden");
        }
        String subject;
        int days = 365;
        if (r.path.endsWith("user")) {
            if (!challenges.remove(element(xml, "ChallengePassword"))) {
                return Response.status(403, "Forbidden");
            }
            subject = element(xml, "Subject");
        } else {
            subject = "CN=" + element(xml, "Name");
            String validity = element(xml, "Validity");
            if (validity != null && validity.trim().matches("\\d+")) {
                days = Integer.parseInt(validity.trim());
            }
        }
        synchronized (this) {
            if (ca == null) {
                ca = new MiniCa("CN=Stand-in enrollment CA");
            }
        }
        X509Certificate cert = ca.issue(subject, spki, days, false);
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(cert.getEncoded());
        der.write(ca.getCaCertificate().getEncoded());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        String inner = Base64.getEncoder().encodeToString(aes.doFinal(der.toByteArray()));
        return finish(Response.ok(HttpStandIn.encrypt(inner, key)), r, s, key);
    }

    private Response renewal(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        byte[] key = s.keyFor(r);
        String windows = s.readData("renewal.txt");
        if (windows == null) {
            return Response.status(202, "Accepted");
        }
        return finish(Response.ok(HttpStandIn.encrypt(windows.trim(), key)), r, s, key);
    }

    /**
     * The managed work account (AndroidForWorkType 0: create it, 1: its token), for a body of
     * "<androidforwork />". Type 0 answers AccountAvailable, true when forWorkToken.txt exists,
     * encrypted twice (the client decrypts it once more itself); type 1 answers the token as
     * AuthenticationToken, or 404 when there is none.
     */
    private Response forWorkAccount(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        byte[] key = s.keyFor(r);
        String type = r.header("AndroidForWorkType");
        if (!HttpStandIn.decrypt(r.bodyText(), key).contains("<androidforwork") || type == null) {
            return Response.status(400, "Bad Request");
        }
        String token = s.readData("forWorkToken.txt");
        if ("0".equals(type.trim())) {
            String xml = "<AndroidForWork><AccountAvailable>" + (token != null) + "</AccountAvailable></AndroidForWork>";
            return finish(Response.ok(HttpStandIn.encrypt(HttpStandIn.encrypt(xml, key), key)), r, s, key);
        }
        if (!"1".equals(type.trim()) || token == null || token.trim().isEmpty()) {
            return Response.status(404, "Not Found");
        }
        String xml = "<AndroidForWork><AuthenticationToken>" + escape(token.trim()) + "</AuthenticationToken></AndroidForWork>";
        return finish(Response.ok(HttpStandIn.encrypt(xml, key)), r, s, key);
    }

    /** Licence keys (Samsung ELM/KLM): always refused, no key is handed out. */
    private Response licence(Request r, HttpStandIn s) {
        return Response.status(406, "Not Acceptable");
    }

    private Response inventory(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        s.saveData("inventory", System.currentTimeMillis() + ".bin", r.body);
        return finish(Response.status(202, "Accepted"), r, s, s.keyFor(r));
    }

    private Response log(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        String name = r.header("FileName");
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : System.currentTimeMillis() + ".gz";
        s.saveData("logs", name, r.body);
        return finish(Response.status(202, "Accepted"), r, s, s.keyFor(r));
    }

    private Response nonce(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        byte[] n = new byte[24];
        random.nextBytes(n);
        String nonce = Base64.getEncoder().encodeToString(n);
        nonces.add(nonce);
        byte[] key = s.keyFor(r);
        return finish(Response.ok(HttpStandIn.encrypt(nonce, key)), r, s, key);
    }

    /**
     * Attestation result: 1 when the nonce is one this server issued and the blob carries it,
     * 0 (failed) otherwise. The nonce is used once.
     */
    private Response verify(Request r, HttpStandIn s) throws Exception {
        Response denied = checkAuth(r, s);
        if (denied != null) {
            return denied;
        }
        byte[] key = s.keyFor(r);
        String nonce = HttpStandIn.decrypt(r.header("Nonce"), key);
        boolean known = nonce != null && nonces.remove(nonce);
        boolean carries = known && new String(r.body, StandardCharsets.ISO_8859_1).contains(nonce);
        return finish(Response.ok(HttpStandIn.encrypt(carries ? "1" : "0", key)), r, s, key);
    }
}
