package com.Android.Afaria.security.AfariaAes;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Seeding of the platform random generator. Android 4.1 to 4.3 (SDK 16-18) could hand out a
 * poorly seeded default SecureRandom; there the shared OpenSSL generator behind it is seeded with
 * kernel entropy before keys are made. Other versions need nothing.
 */
public final class PRNGFixes
{
    private PRNGFixes()
    {
    }

    public static void apply() throws SecurityException
    {
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18)
        {
            return;
        }
        byte[] seed = new byte[1024];
        try (DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom")))
        {
            in.readFully(seed);
        }
        catch (IOException e)
        {
            throw new SecurityException("Failed to seed the random generator", e);
        }
        // The OpenSSL-backed instances share one generator, so seeding this one seeds them all.
        new SecureRandom().setSeed(seed);
    }
}
