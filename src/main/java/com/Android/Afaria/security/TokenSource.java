package com.Android.Afaria.security;

import java.io.IOException;

/**
 * Interface for entities that can act as tokens.
 */
public interface TokenSource {

    /**
     * Implementations may throw IOException while producing the token bytes.
     */
    public byte[] getToken() throws IOException;

    public long getExpiredTime();

    public long getReceivedTime();

    public int getTokenSize();

    public boolean isEncrypted();
}
