/*
 * Holds an RSA signer identity for an APK-style jar. The identity is either set through init as
 * fixed MD5 and SHA-1 digests or extracted by verifyJar from the certificate that signed the
 * AndroidManifest.xml entry. verifyJar reads every entry fully so the JarFile exposes its
 * certificates, and requires each entry outside META-INF to carry the manifest's first
 * certificate. It then stores the RSA modulus and exponent as hex and digests the modulus text.
 * matches compares the two digests and the exponent text, so an instance filled by verifyJar can
 * be checked against one built with init.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class JarSignature {

    // Static methods
    private static void drainStream(InputStream in) {
        InputStream inp = new BufferedInputStream(in);
        byte buffer[] = new byte[8192];
        int len;

        for (; ; ) {
            try {
                len = inp.read(buffer, 0, buffer.length);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (len == -1) {
                break;
            }
        }
    }

    // Members
    private String algorithm;
    private String name;
    /**
     * Hex text of the RSA modulus, set by verifyJar. It is null until a verification succeeds and
     * is the input to both digests.
     */
    private String modulus;
    /**
     * Hex text of the public exponent. init sets "3", and verifyJar overwrites it with the value
     * taken from the key.
     */
    private String publicExponent;

    /**
     * Digests of the modulus text, or the fixed values given to init.
     */
    private byte[] sha1;
    private byte[] md5;

    /**
     * Hashes the default-charset bytes of the modulus hex string, not the key's binary form. Any
     * failure, including a null modulus, yields null.
     */
    private byte[] computeDigest(String algorithm) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            digest = md.digest(modulus.getBytes());
        } catch (Exception e) {
        }
        return digest;
    }

    public final String getName() {
        return name;
    }

    /**
     * Sets a known identity from stored digests without reading any jar. The modulus is never set
     * here, so the digests are the only key material such an instance holds.
     */
    public final void init(String name, byte[] md5, byte[] sha1) {
        this.name = name;
        algorithm = "RSA";
        this.md5 = md5;
        this.sha1 = sha1;
        publicExponent = "3";
    }

    /**
     * Name and modulus play no part: two instances match on the digest arrays and the exponent
     * text alone.
     */
    public final boolean matches(JarSignature other) {
        if (other == null) {
            return false;
        } else if (!Arrays.equals(this.sha1, other.sha1)) {
            return false;
        } else if (!Arrays.equals(this.md5, other.md5)) {
            return false;
        } else if (!this.publicExponent.equals(other.publicExponent)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when every entry is signed by the manifest entry's first certificate and
     * that certificate has an RSA public key. Digests are computed afterwards even when the result
     * is false, and then they come out null. An exception returns at once without computing any
     * digest.
     */
    public final boolean verifyJar(File file) {
        boolean ret_value = false;
        JarFile java_zip_file = null;
        // Resetting the modulus keeps a failed call from leaving behind the modulus of an earlier
        // call.
        modulus = null;

        if ((file != null) && file.exists()) {
            try {
                // Opening with verification enabled makes the JarFile check signatures as entries
                // are read.
                java_zip_file = new JarFile(file, true);

                JarEntry manifestEntry = java_zip_file.getJarEntry("AndroidManifest.xml");
                if (manifestEntry != null) {

                    // the entry has to be read completely before its certificates are available
                    InputStream is = java_zip_file.getInputStream(manifestEntry);
                    drainStream(is);

                    // mycerts doubles as the pass flag. The loop sets it to null at the first
                    // entry that lacks the signer, and the loop condition then stops the
                    // iteration.
                    Certificate mycerts[] = manifestEntry.getCertificates();
                    PublicKey pubkey;

                    // every other entry has to be signed by the manifest entry's signer as well
                    for (Enumeration<JarEntry> entries = java_zip_file.entries(); mycerts != null && entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        // Directories and META-INF files, which hold the signature data itself,
                        // are not required to carry the signer.
                        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                            continue;
                        }
                        drainStream(java_zip_file.getInputStream(entry));
                        Certificate[] entryCerts = entry.getCertificates();
                        // contains relies on Certificate.equals, so the manifest's certificate
                        // must be among the entry's signers; extra signers are allowed.
                        if (entryCerts == null || !Arrays.asList(entryCerts).contains(mycerts[0])) {
                            mycerts = null;
                        }
                    }

                    // A null from the loop, or a manifest entry with no certificates, gives false.
                    if ((mycerts == null) || mycerts.length == 0) {
                        ret_value = false;
                    } else {
                        // Only a non-null key that is an RSAPublicKey yields true. Other key types
                        // leave the result false and the modulus null.
                        if ((pubkey = mycerts[0].getPublicKey()) != null) {
                            ret_value = false;
                            if (pubkey instanceof RSAKey) {
                                if (pubkey instanceof RSAPublicKey) {

                                    BigInteger bi_modulus = ((RSAKey) pubkey).getModulus();
                                    // toString(16) gives lowercase hex with no prefix, so a
                                    // modulus of 255 becomes "ff".
                                    modulus = bi_modulus.toString(16);

                                    BigInteger bi_exponent = ((RSAPublicKey) pubkey).getPublicExponent();
                                    publicExponent = bi_exponent.toString(16);

                                    ret_value = true;
                                } else {
                                    ret_value = false;

                                }
                            }
                        }
                    }
                }
                // The file is closed here on the normal path; the catch below closes it on
                // failure.
                java_zip_file.close();

            } catch (Exception e) {
                if (java_zip_file != null) {
                    try {
                        java_zip_file.close();
                    } catch (Exception ignored) {
                    }
                }
                // Returns before computing digests, so sha1 and md5 keep whatever values they held
                // before.
                return ret_value;
            }

            sha1 = computeDigest("SHA-1");
            md5 = computeDigest("MD5");
        }
        return ret_value;
    }

    @Override
    public final String toString() {
        // Builds "name :: modulus::exponent" with spaces in the name turned into underscores. Name
        // "a b", modulus "ff" and exponent "3" give "a_b :: ff::3". The name must have been set,
        // because replace is called on it.
        return new StringBuilder(name.replace(' ', '_')).append(" :: ")
                .append(modulus).append("::").append(publicExponent)
                .toString();
    }
}
