package unnamed;

import android.util.Base64;

import java.io.IOException;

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

    /** Text that is not Base64 is an IOException, which the callers report as a failed decode. */
    public static byte[] decode(String data) throws IOException
    {
        try
        {
            return Base64.decode(data, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage());
        }
    }
}
