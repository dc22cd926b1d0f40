package com.Android.Afaria.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.enrollment.EnrollmentAPI.CertContext;
import com.Android.Afaria.enrollment.EnrollmentKeyTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpStandIn;

/** User and SCEP certificates requested from the enrollment server, which acts as the CA's agent. */
@RunWith(RobolectricTestRunner.class)
public class CertificatesAPITest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpStandIn server;

    @Before
    public void startServer() throws Exception {
        File data = tmp.newFolder("es");
        Files.write(new File(data, "subject.txt").toPath(), "CN=alice,O=Stand-in".getBytes(StandardCharsets.UTF_8));
        server = new HttpStandIn(0, data).start();
        ClientProperties.setEncryptedString("Enrollment_Url", server.getBaseUrl() + "es/");
        assertTrue("key exchange", EnrollmentKeyTask.acquireKey());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void assertKeyPair(PkcsCertificate pkcs, X509Certificate cert) {
        assertEquals(pkcs.getPrivateKey().getModulus(), ((RSAPublicKey) cert.getPublicKey()).getModulus());
    }

    @Test
    public void userAndScepCertificatesAreIssuedForTheClientsOwnKeys() throws Exception {
        PkcsCertificate user = CertificatesAPI.retrieveCertificate(null, CertContext.SSO);
        X509Certificate userCert = (X509Certificate) user.getCertificate();
        assertEquals("CN=alice,O=Stand-in", userCert.getSubjectX500Principal().getName());
        assertKeyPair(user, userCert);

        PkcsCertificate scep = CertificatesAPI.retrieveCertificate("Nwifi-device$Pimport1$Iid1$V30$", CertContext.Wifi);
        X509Certificate scepCert = (X509Certificate) scep.getCertificate();
        assertEquals("CN=wifi-device", scepCert.getSubjectX500Principal().getName());
        assertKeyPair(scep, scepCert);
        long days = (scepCert.getNotAfter().getTime() - System.currentTimeMillis()) / 86400000L;
        assertTrue(String.valueOf(days), days >= 29 && days <= 30);
        // The PKCS#12 the policies install opens with the import password of the request.
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new ByteArrayInputStream(scep.getPkcs12Bytes()), "import1".toCharArray());
        assertTrue(p12.aliases().hasMoreElements());
    }

    @Test
    public void anEscapedDollarStaysInsideItsOwnEntry() {
        HashMap<String, String> p = CertificatesAPI.parseParameters("Nwifi-device$Pim$$port1$Iid1$");
        assertEquals("wifi-device", p.get("N"));
        assertEquals("im$port1", p.get("P"));
        assertEquals("id1", p.get("I"));
    }
}
