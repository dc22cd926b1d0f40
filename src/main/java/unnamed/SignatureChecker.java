/*
 * Identifies the signer of the system framework resource APK by comparing it with two stored
 * identities. The stored JarSignature objects are built once, on first use, from fixed MD5 and
 * SHA-1 byte arrays. getSignatureType then verifies the APK, extracts its signer and returns a
 * code for the first stored identity that matches.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

public class SignatureChecker {

    /**
     * A raw list of JarSignature, filled by the first getSignatureType call and reused on every
     * later call.
     */
    private static ArrayList knownSignatures = null;

    /**
     * Digest arrays passed to init for the stored identities. matches compares them byte for byte
     * with the digests verifyJar computes.
     */
    private static byte[] md5Sp1 = new byte[]{76, -49, -24, 124, 77, 78, 90,
            78, 76, 7, 38, -124, -103, 113, -116, -114};//MD5 SP1

    private static byte[] sha1Sp1 = new byte[]{-11, 15, -123, 31, -56, 46,
            54, -107, 59, 28, -26, 2, -65, 21, -104, 0, -57, 13, 52, 123};//SHA1 SP1

    private static byte[] md5Sp3 = new byte[]{93, -19, 106, 67, 95, 2, 7, 66,
            125, -83, 72, 4, -24, -123, -1, 76};//MD5 SP3

    private static byte[] sha1Sp3 = new byte[]{-121, 19, -14, 112, -25, -24,
            -119, -83, 23, 100, -30, -52, -97, -57, 70, 63, -125, 108, -31,
            -56};//SHA1 SP3

    /**
     * Returns 0x41 for an SP1 framework signature, 0x42 for SP3 and 0 when no
     * known signature matches.
     */
    public static int getSignatureType() {
        JarSignature currentsig = null, knownsignature = null, sp1sig, sp3sig;
        // Stays 0 unless verification succeeds and a stored identity matches.
        int isFrameworkSafe = 0;

        if (knownSignatures == null) {// load and parse the known signatures
            knownSignatures = new ArrayList();
            sp1sig = new JarSignature();
            sp1sig.init("SP1", md5Sp1, sha1Sp1);
            knownSignatures.add(sp1sig);
            sp3sig = new JarSignature();
            sp3sig.init("SP3", md5Sp3, sha1Sp3);
            knownSignatures.add(sp3sig);
        }

        //Read the current signature form the "framework-res"/
        File frameworkApk = new File("/system/framework/framework-res.apk");
        // A missing file returns 0 without opening any jar.
        if (!frameworkApk.exists()) {
            return isFrameworkSafe;
        }

        currentsig = new JarSignature();
        // A failed verification skips matching, so the result stays 0.
        if (currentsig.verifyJar(frameworkApk)) {//If we verified the file.
            for (int i = 0; i < knownSignatures.size(); i++) {
                knownsignature = (JarSignature) knownSignatures.get(i);
                if (knownsignature.matches(currentsig)) {
                    if ("SP1".equals(knownsignature.getName())) {
                        isFrameworkSafe = 0x41;
                    } else if ("SP3".equals(knownsignature.getName())) {
                        isFrameworkSafe = 0x42;
                    }
                    break;
                }
            }
        }

        return isFrameworkSafe;
    }

}
