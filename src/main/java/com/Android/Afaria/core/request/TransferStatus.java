/*
 * Holds the progress of one transfer behind the read-only TransferInfo view. The constructor
 * stamps the start time and zeroes the counters, and package-private setters let request code
 * update the total size and bytes processed as the transfer runs.
 */
package com.Android.Afaria.core.request;

import java.util.Date;

/**
 * Implementation of TransferInfo
 *
 */
public class TransferStatus implements TransferInfo {
    private Date date;
    private long totalSize;
    /**
     * No method here assigns this after construction, so getFilePosition returns 0.
     */
    private long filePosition;
    private long bytesProcessed;
    private String name;
    
    public TransferStatus (String name) {
    	this.name = name;
    	// The start time is taken at construction, so getStartDate reports when this status object
    	// was created.
    	this.date = new Date ();
    	this.totalSize = 0;
    	this.filePosition = 0;
    	this.bytesProcessed = 0;
    }

    @Override
    public String getName () {
    	return this.name;
    }
    
    void setTotalSize (long totalSize) {
    	this.totalSize = totalSize;
    }

    @Override
    public long getTotalSize () {
    	return this.totalSize;
    }
    
    void setBytesProcessed (long bytesProcessed) {
    	this.bytesProcessed = bytesProcessed;
    }

    @Override
    public long getFilePosition () {
    	return this.filePosition;
    }

    @Override
    public long getBytesProcessed () {
    	return this.bytesProcessed;
    }

    @Override
    public Date getStartDate () {
    	return this.date;
    }
}
