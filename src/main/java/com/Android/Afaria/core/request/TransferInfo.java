package com.Android.Afaria.core.request;

import java.util.Date;

/**
 * 
 * Provides a read-only interface to transfer information.
 * 
 */
public interface TransferInfo {
    /**
     * Returns the name of the file being transferred.
     * 
     * @return the name of the file being transferred.
     */
    String getName ();
    
    /**
     * Returns the total size of the transfer, in bytes.
     * 
     * @return the total size of the transfer.
     */
    long getTotalSize ();

    /**
     * Returns the current position of the transfer, in bytes.
     * 
     * @return the position of the transfer.
     */
    long getFilePosition ();

    /**
     * Returns the number of bytes that have been transferred (sent or received) so far.
     * 
     * @return the number of bytes that have been transferred so far.
     */
    long getBytesProcessed ();

    /**
     * Returns the time the transfer was started.
     * 
     * @return time the transfer was started.
     */
    Date getStartDate ();

}
