package unnamed;

import android.util.Base64;

/**
 * Base64 for binary values stored as text (certificates, keys, key store entries). Encoded text is
 * one line, so it fits headers and joined lists; decoding accepts line breaks.
 */
public class PayloadEncoder
{
    public static String encode(byte[] data)
    {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data)
    {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
