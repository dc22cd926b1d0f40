package com.Android.Afaria.transport.httpconnection;

/**
 * Progress of a response download, handed to a Handler: one event per chunk read (no HTTP status
 * yet) and a final one with the HTTP status.
 */
public class ProgressEvent implements HttpStatusSource
{
    private final int statusCode;
    private final int chunkBytes;

    public ProgressEvent( int statusCode, int totalBytes, int chunkBytes )
    {
        this.statusCode = statusCode;
        this.chunkBytes = chunkBytes;
    }

    /**
     * The HTTP status of the final event; a chunk event, which has no status yet, reports the
     * bytes of its chunk.
     */
    @Override
    public int getStatusCode()
    {
        return statusCode != 0 ? statusCode : chunkBytes;
    }
}
