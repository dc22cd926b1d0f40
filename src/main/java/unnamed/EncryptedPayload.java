package unnamed;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;

/**
 * One value of the encrypted store: the key salt, the cipher IV and the cipher text. AesDataFormatPacker
 * serializes it into the "!###@1@" packed format.
 */
public class EncryptedPayload implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] salt;
    private final byte[] iv;
    private final byte[] cipherText;

    public EncryptedPayload(byte[] salt, IvParameterSpec iv, byte[] cipherText)
    {
        this.salt = salt;
        this.iv = iv.getIV();
        this.cipherText = cipherText;
    }

    public byte[] getSalt()
    {
        return salt;
    }

    public byte[] getIv()
    {
        return iv;
    }

    public byte[] getCipherText()
    {
        return cipherText;
    }
}
