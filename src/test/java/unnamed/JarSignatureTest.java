package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import jdk.security.jarsigner.JarSigner;
import org.junit.Test;
import standin.MiniCa;

/** The signature check of a package: SignatureChecker reads the framework package's signer with it. */
public class JarSignatureTest {
    @Test
    public void aPackageIsSignedOnlyWhenEveryEntryIsSignedByTheManifestsSigner() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        MiniCa ca = new MiniCa("CN=Test CA");
        X509Certificate cert = ca.issue("CN=Signer", keys.getPublic().getEncoded(), 30, false);

        File unsigned = File.createTempFile("unsigned", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest/>".getBytes());
            zip.putNextEntry(new ZipEntry("resources.arsc"));
            zip.write(new byte[64]);
        }
        File signed = File.createTempFile("signed", ".apk");
        try (ZipFile in = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(signed)) {
            new JarSigner.Builder(keys.getPrivate(), CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(cert, ca.getCaCertificate()))).build().sign(in, out);
        }
        assertTrue(new JarSignature().verifyJar(signed));

        // the same package with one entry added after signing
        File added = File.createTempFile("added", ".apk");
        try (ZipFile in = new ZipFile(signed); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(added))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(in.getInputStream(entry).readAllBytes());
            }
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[16]);
        }
        assertFalse(new JarSignature().verifyJar(added));
    }
}
