/*
 * Part of the HTTP stand-in server (not the product's code): a small certificate authority that
 * issues X.509 v3 certificates (SHA256withRSA) for public keys it is sent. It writes the DER itself
 * so that the stand-in needs no library beyond the JDK.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MiniCa {
    private static final String SHA256_RSA = "1.2.840.113549.1.1.11";
    private final KeyPair caKeys;
    private final String caSubject;
    private final X509Certificate caCert;
    private final SecureRandom random = new SecureRandom();

    public MiniCa(String caSubject) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        this.caKeys = gen.generateKeyPair();
        this.caSubject = caSubject;
        this.caCert = issue(caSubject, caKeys.getPublic().getEncoded(), 3650, true);
    }

    public X509Certificate getCaCertificate() {
        return caCert;
    }

    /** Issues a certificate for the subject ("CN=x,O=y") and the X.509 SubjectPublicKeyInfo given. */
    public X509Certificate issue(String subject, byte[] subjectPublicKeyInfo, int days, boolean ca) throws Exception {
        Date from = new Date(System.currentTimeMillis() - 60_000L);
        Date to = new Date(from.getTime() + days * 86_400_000L);
        List<byte[]> tbs = new ArrayList<>();
        tbs.add(tlv(0xa0, tlv(0x02, BigInteger.valueOf(2).toByteArray())));
        tbs.add(tlv(0x02, new BigInteger(63, random).add(BigInteger.ONE).toByteArray()));
        tbs.add(algorithm());
        tbs.add(name(caSubject));
        tbs.add(seq(time(from), time(to)));
        tbs.add(name(subject));
        tbs.add(subjectPublicKeyInfo);
        if (ca) {
            // basicConstraints (critical) CA:true
            byte[] bc = seq(oid("2.5.29.19"), tlv(0x01, new byte[]{(byte) 0xff}),
                    tlv(0x04, seq(tlv(0x01, new byte[]{(byte) 0xff}))));
            tbs.add(tlv(0xa3, seq(bc)));
        }
        byte[] tbsDer = seq(tbs.toArray(new byte[0][]));
        PrivateKey signer = caKeys.getPrivate();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(signer);
        sig.update(tbsDer);
        byte[] s = sig.sign();
        byte[] bits = new byte[s.length + 1];
        System.arraycopy(s, 0, bits, 1, s.length);
        byte[] der = seq(tbsDer, algorithm(), tlv(0x03, bits));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        cert.verify(caKeys.getPublic());
        return cert;
    }

    private static byte[] algorithm() {
        return seq(oid(SHA256_RSA), new byte[]{0x05, 0x00});
    }

    private static byte[] time(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(d).getBytes(StandardCharsets.US_ASCII));
    }

    /** A distinguished name from "CN=a,O=b" (the string lists the most specific part first). */
    static byte[] name(String dn) {
        List<byte[]> rdns = new ArrayList<>();
        for (String part : dn.split(",")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim().toUpperCase();
            String value = part.substring(eq + 1).trim();
            String oid;
            int type = 0x0c; // UTF8String
            switch (key) {
                case "CN": oid = "2.5.4.3"; break;
                case "O": oid = "2.5.4.10"; break;
                case "OU": oid = "2.5.4.11"; break;
                case "L": oid = "2.5.4.7"; break;
                case "ST": oid = "2.5.4.8"; break;
                case "C": oid = "2.5.4.6"; type = 0x13; break;
                case "E": case "EMAILADDRESS": oid = "1.2.840.113549.1.9.1"; type = 0x16; break;
                default: continue;
            }
            rdns.add(tlv(0x31, seq(oid(oid), tlv(type, value.getBytes(StandardCharsets.UTF_8)))));
        }
        Collections.reverse(rdns);
        return seq(rdns.toArray(new byte[0][]));
    }

    static byte[] oid(String dotted) {
        String[] p = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
        for (int i = 2; i < p.length; i++) {
            long v = Long.parseLong(p[i]);
            byte[] tmp = new byte[10];
            int n = 0;
            do {
                tmp[n++] = (byte) (v & 0x7f);
                v >>= 7;
            } while (v > 0);
            for (int j = n - 1; j >= 0; j--) {
                out.write(tmp[j] | (j > 0 ? 0x80 : 0));
            }
        }
        return tlv(0x06, out.toByteArray());
    }

    static byte[] seq(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return tlv(0x30, out.toByteArray());
    }

    static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            byte[] l = BigInteger.valueOf(len).toByteArray();
            int start = l[0] == 0 ? 1 : 0;
            out.write(0x80 | (l.length - start));
            out.write(l, start, l.length - start);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }
}
