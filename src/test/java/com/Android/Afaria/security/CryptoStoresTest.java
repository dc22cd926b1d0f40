package com.Android.Afaria.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.Android.Afaria.security.AfariaAes.AesStore;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local AES store of the settings, and the session-token cipher. */
@RunWith(RobolectricTestRunner.class)
public class CryptoStoresTest {
    @Test
    public void theAesStoreGivesBackWhatItEncryptedAndRefusesTamperedData() {
        AesStore store = AesStore.getInstance();
        String a = store.encryptString("server password");
        String b = store.encryptString("server password");
        assertTrue(store.isEncrypted(a));
        assertNotEquals("fresh salt and IV each time", a, b);
        assertEquals("server password", store.decrypt(a));
        assertEquals("server password", store.decrypt(b));
        assertEquals("", store.decrypt(a.substring(0, a.length() - 8) + "AAAAAAA="));
    }

    @Test
    public void aSessionTokenSurvivesEncryptionAndParsing() throws Exception {
        SrvrToken token = new SrvrToken();
        token.addProp(SrvrToken.PROP_USERACCOUNT, "alice");
        token.addProp(SrvrToken.PROP_EXPIRETIME, 1234567L);
        byte[] wire = token.getToken();
        String plain = new String(wire, StandardCharsets.UTF_16LE);
        assertFalse("the token is sent encrypted", plain.contains("alice"));

        SrvrToken parsed = new SrvrToken(wire.clone());
        assertEquals("alice", parsed.getPropAsString(SrvrToken.PROP_USERACCOUNT));
        assertEquals(token.getTokenSize(), parsed.getTokenSize());

        String masked = SrvrToken.encryptPasswordWithKST(null, "secret-1");
        assertNotEquals("secret-1", masked);
        assertEquals("secret-1", SrvrToken.decryptPasswordWithKST(masked));
    }
}
