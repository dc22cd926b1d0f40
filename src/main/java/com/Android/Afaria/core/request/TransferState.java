package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.tools.ChecksumUtil;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import unnamed.LittleEndianInput;
import unnamed.LittleEndianOutput;

/**
 * This class keeps track of the current state of a file transfer.
 * 
 */
public class TransferState implements TransferInfo{
    static int DEFAULT_BUFFER_SIZE = 32 * 1024;
    static int BLOCK_SIZE = 1024;
    static int MAX_BLOCK_SIZE = (BLOCK_SIZE * 3) / 2;
    
    private RandomAccessFile randomFile;
    private long totalSize;
    private long bytesProcessed;
    private Date startDate;
    private int checksum;
    private int bufferLength;
    private long filePosition;

    private String name;
    private String realName;
    private final byte[] buffer;
    private int blockOffset;

    private final ByteArrayOutputStream headerStream = new ByteArrayOutputStream(10);
    private final LittleEndianOutput dataOutput = new LittleEndianOutput(headerStream);

    static int DEFLATE_LIMIT = 16 * 1024;
    private final int deflateBufferCapacity;
    private final int bufferCapacity;
    private final byte[] compressBuffer;
    private final byte[] inflateBuffer = new byte[DEFLATE_LIMIT];
    private final Inflater inflater = new Inflater();
    private final Deflater deflater = new Deflater();

    private boolean finished;
    private boolean compressed;
    private int tempHandle;
    private boolean active;
    private boolean open;
    private boolean flushed;
    private String tempFileName;
    private boolean aborted;

    {
        deflateBufferCapacity = DEFLATE_LIMIT;
        bufferCapacity = DEFAULT_BUFFER_SIZE;
        
        compressBuffer = new byte[getDeflateCapacity()];

        buffer = new byte[getBufferCapacity()];
        open = false;
        flushed = false;
        aborted = false;
    }

    TransferState () {
    }

    /**
     * Appends data received from the transport to the internal buffer. If the
     * data would not fit, the buffer is first written to disk.
     * 
     * @param input The input stream.
     * @param length The length of data.
     * @return The processing status.
     */
    int appendBuffer (DataInput input, int length) {
        int error = ResultCodes.success;

        int blockSize = getBufferCapacity();

        if (length < 0 || length > blockSize) {
            SessionLog.logError("XferState.appendBuffer length " + length);
            return (ResultCodes.notWritable);
        }

        try {
            if (getBufferLength () + length > getBufferCapacity ()) {
                error = writeBuffer ();
            }

            if (error == ResultCodes.success) {

                input.readFully(buffer, bufferLength, length);
            }
        } catch (Exception e) {
            // Should now write to log
            SessionLog.logError("XferState.appendBuffer " + StringResolver.getString2 (R.string.GOT_EXCEPTION) + e);

            error = ResultCodes.notWritable;
        }

        if (error == ResultCodes.success) {
            bufferLength += length;
            bytesProcessed += length;
        }

        return (error);
    }

    /**
     * Returns the name of the file being transferred. Note that the name
     * provided by the client may be different to the real name of the file on
     * disk.
     * 
     * @return the name of the file being transferred.
     */
    @Override
    public String getName () {
        return name;
    }

    /**
     * Sets the buffer length.
     * 
     * @param bufferLength The new buffer length.
     */
    void setBufferLength (int bufferLength) {
        this.bufferLength = bufferLength;
    }

    /**
     * Sets the current position of the transfer.
     * 
     * @param filePosition The new position of the transfer.
     */
    void setFilePosition (long filePosition) {
        this.filePosition = filePosition;
        this.bytesProcessed = filePosition;
    }

    /**
     * Sets the file name.
     * 
     * @param name The new file name.
     */
    void setName (String name) {
        this.name = name;
    }

    /**
     * Opens the file for transfer. The file is opened for either reading or
     * writing. If a file is already opened, then an IOException is thrown.
     * 
     * @param readOnly If true, then the file is opened for reading, otherwise
     *            it is opened for writing.
     */
    void openFile (boolean readOnly) throws IOException {
        if (randomFile != null) {
            throw new IOException ("File not null");
        }
        
        randomFile = new RandomAccessFile (getRealName (), readOnly ? "r" : "rw");
    }

    /**
     * Appends compressed data received from the transport. Each compressed
     * block is inflated and appended to the buffer.
     * 
     * @param input The input stream.
     * @param band The length of data.
     * @return The processing status.
     */
    int appendCompressBuffer (DataInput input, int band) {
        int error = ResultCodes.success;


        try {
            int length;

            ByteArrayInputStream bais = new ByteArrayInputStream (inflateBuffer, 0, deflateBufferCapacity);
            LittleEndianInput in = new LittleEndianInput (bais);
            
            while ((band > 0) && (error == ResultCodes.success)) {
            	length = input.readInt();

                if (length < 0 || length > compressBuffer.length) {
                    SessionLog.logError("XferState.appendCompressBuffer length " + length);
                    error = ResultCodes.notWritable;
                    break;
                }

                inflater.reset ();

                input.readFully(compressBuffer, 0, length);

                inflater.setInput(compressBuffer, 0, length);
                
                int inflated = inflater.inflate (inflateBuffer, 0, deflateBufferCapacity);

                bais.reset ();
                error = appendBuffer (in, inflated);

                band -= length + 4;
            }
        } catch (Exception e) {
            // Should now write to log
            SessionLog.logError("XferState.appendCompressBuffer " + StringResolver.getString2 (R.string.GOT_EXCEPTION) + e);

            error = ResultCodes.notWritable;
        }

        return (error);
    }

    /**
     * Returns the total size of the transfer, in bytes.
     * 
     * @return the total size of the transfer.
     */
    @Override
    public long getTotalSize () {
        return totalSize;
    }

    /**
     * Sets the block offset for the transfer.
     * 
     * @param blockOffset The new block offset.
     */
    void setBlockOffset (int blockOffset) {
        this.blockOffset = blockOffset;
    }

    /**
     * Sets the total size of the transfer.
     * 
     * @param totalSize The new total size of the transfer.
     */
    void setTotalSize (long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Sets the real file name. The real file name is expected to be full path.
     * 
     * @param realName The new real file name.
     */
    void setRealName (String realName) {
        this.realName = realName;
    }

    /**
     * Sets the transfer state.
     * 
     * @param finished If true, then the transfer state is set to finished.
     */
    void setFinished (boolean finished) {
        this.finished = finished;
    }

    /**
     * Returns the current position of the transfer, in bytes.
     * 
     * @return the position of the transfer.
     */
    @Override
    public long getFilePosition () {
        return filePosition;
    }

    /**
     * Returns information about the next file block available (starting at
     * offset). A return code of eof indicates no more data to send.
     * 
     * @param packetSize The packet size.
     * @return The next file block.
     */
    FileBlock nextBlock (int packetSize) {
        FileBlock block = new FileBlock ();
        int bytesAvailable = getBufferLength () - getBlockOffset ();
        int len = (bytesAvailable > packetSize) ? packetSize : bytesAvailable;
        DebugLogger.logDebug("Requests", "\tps = " + packetSize + " len =" + len + " dl " + getBufferLength () + " do " + getBlockOffset ());
        if ((getBufferLength () == 0) || (getBlockOffset () >= getBufferLength ())) {
            block.index = readBuffer ();
            DebugLogger.logDebug("Requests", "\tfb.returnCode = " + block.index);
            if (block.index != ResultCodes.success) {
                setBufferLength (0); // Force reset
                return (block);
            }

            updateChecksum ();

            setBlockOffset (0);
        }

        if (compressed) {
            int blockSize;
            int nextOffset = 0;
            int remainingSize = 0;

            do {
                blockSize = getBufferLength () - blockOffset;
                if (blockSize > BLOCK_SIZE) {
                    blockSize = BLOCK_SIZE;
                }

                if (blockSize > 0) {
                    int available = DEFLATE_LIMIT - remainingSize - 2;
                    
                    // leave room for the 2-byte length header of this block
                    nextOffset = nextOffset + 2;

                    deflater.reset ();
                    deflater.setInput (buffer, blockOffset, blockSize);
                    deflater.finish ();

                    int size = deflater.deflate(compressBuffer, nextOffset, available);
                    try {
                        headerStream.reset();
                        dataOutput.writeShort (size);
                        System.arraycopy (headerStream.toByteArray(), 0, compressBuffer, nextOffset - 2, 2);
                    } catch (Exception e) {
                    	SessionLog.logError("XferState.nextBlock" + " - " + StringResolver.getString2 (R.string.EXCEPTION_WBASTREAM));
                    	
                        block.index = ResultCodes.notWritable;
                        
                        return (block);
                    }
                    
                    remainingSize += size + 2;
                    nextOffset += size;
                    
                    blockOffset += blockSize;
                    bytesProcessed += blockSize;                
                }
            }
            while ((remainingSize < blockLimit (packetSize)) && (blockSize > 0));

            block.offset = remainingSize;
            block.data = compressBuffer;
            block.length = 0;
            block.index = ResultCodes.success;
            return (block);
        }

        len = getBufferLength () - getBlockOffset ();

        if (len > packetSize) {
            len = packetSize;
        }

        block.offset = len;
        block.data = buffer;
        block.length = getBlockOffset ();
        block.index = ResultCodes.success;
        
        blockOffset += len;
        bytesProcessed += block.offset;

        return (block);
    }

    /**
     * Sets the compression state.
     * 
     * @param compressed If true, then data is compressed.
     */
    void setCompressed (boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * Calculates the packet limit, given a packet size. At most, some number
     * BEYOND the limit may be written to the buffer. Compressed contents are
     * copied to the buffer BEFORE the limit check is made.
     * 
     * @param packetSize The packet size.
     * @return The limit.
     */
    int blockLimit (int packetSize) {
        int overflowBlockCount = (packetSize < DEFLATE_LIMIT) ? BLOCK_SIZE : (BLOCK_SIZE * 3);

        return (packetSize - overflowBlockCount / 2);
    }

    /**
     * Returns the number of bytes that have been transferred (sent or received)
     * so far.
     * 
     * @return the number of bytes that have been transferred so far.
     */
    @Override
    public long getBytesProcessed () {
        return bytesProcessed;
    }

    /**
     * Sets the flushed state.
     * 
     * @param flushed If true, then the state is flushed.
     */
    void setFlushed (boolean flushed) {
        this.flushed = flushed;
    }

    /**
     * Returns the time the transfer was started.
     * 
     * @return time the transfer was started.
     */
    @Override
    public Date getStartDate () {
        return startDate;
    }

    /**
     * Sets the abort state.
     * 
     * @param aborted If true, then the state is set to aborted.
     */
    void setAborted (boolean aborted) {
        this.aborted = aborted;
    }

    /**
     * Resets the transfer state.
     */
    void reset () {
        try {
            closeFile ();
        } catch (IOException ex) {
            // we don't care at this stage
        }

        finished = false;
        checksum = 0;
        bufferLength = 0;
        filePosition = 0;
        compressed = false;
        active = false;
        startDate = new Date ();
        totalSize = 0;
        bytesProcessed = 0;
        open = true;
        flushed = false;
        aborted = false;
    }

    /**
     * Sets the active state.
     * 
     * @param active If true, then the transfer is set to active.
     */
    void setActive (boolean active) {
        this.active = active;
    }

    /**
     * Logs the file names and clears the open state.
     */
    void logState () {
        DebugLogger.logDebug("Requests", "######## m_tempfilename: " + tempFileName + "m_name: " + name + "m_real_name: " + realName);
        open = false;
    }

    /**
     * Returns whether the state is open.
     * 
     * @return Whether the state is open.
     */
    boolean isOpen () {
        return (open);
    }

    /**
     * Returns whether the file is open.
     * 
     * @return Whether the file is open.
     */
    boolean isFileOpen () {
        return (randomFile != null);
    }
    
    /**
     * Closes the file stream
     * @throws IOException if stream cannot be closed
     */
    void closeFile () throws IOException{
        if(randomFile != null) {
            randomFile.close();
        }
        randomFile = null;
    }

    /**
     * Returns whether the transfer state is finished.
     * 
     * @return Whether the transfer state is finished.
     */
    boolean isFinished () {
        return (finished);
    }

    /**
     * Returns whether the transfer state is compressed.
     * 
     * @return Whether the transfer state is compressed.
     */
    boolean isCompressed () {
        return (compressed);
    }

    /**
     * Returns whether the state is flushed.
     * 
     * @return Whether the state is flushed.
     */
    boolean isFlushed () {
        return (flushed);
    }

    /**
     * Returns whether the state is aborted.
     * 
     * @return Whether the state is aborted.
     */
    boolean isAborted () {
        return (aborted);
    }

    /**
     * Returns whether the state is active.
     * 
     * @return Whether the state is active.
     */
    boolean isActive () {
        return (active);
    }

    /**
     * Returns the checksum.
     * 
     * @return The checksum.
     */
    int getChecksum () {
        return (checksum);
    }

    /**
     * Returns the buffer length.
     * 
     * @return The buffer length.
     */
    public int getBufferLength () {
        return (bufferLength);
    }

    /**
     * Returns the block offset.
     * 
     * @return The block offset.
     */
    int getBlockOffset () {
        return (blockOffset);
    }

    /**
     * Returns the buffer capacity.
     * 
     * @return The buffer capacity.
     */
    int getBufferCapacity () {
        return (bufferCapacity);
    }

    /**
     * Returns the deflate capacity.
     * 
     * @return The deflate capacity.
     */
    int getDeflateCapacity () {
        return (deflateBufferCapacity);
    }

    /**
     * Returns the real name.
     * 
     * @return The real name.
     */
    public String getRealName () {
        return (realName);
    }

    /**
     * Opens the file for writing, writes the contents of the buffer at the
     * current file position and closes the file again.
     * 
     * @return the processing state.
     */
    int writeBuffer () {
        try {
            openFile (false);

            randomFile.seek (filePosition);
            
            randomFile.write (buffer, 0, bufferLength);

            DebugLogger.logDebug("Requests", "\twriteBuffer.ws = " + bufferLength);

            filePosition = randomFile.getFilePointer ();

            updateChecksum ();

            setBufferLength (0);

            closeFile ();
        } catch (Exception e) {
            // Should now write to log
            SessionLog.logError("XferState.writeBuffer " + StringResolver.getString2 (R.string.GOT_EXCEPTION) + e);

            try {
                closeFile ();
            } catch (IOException ex) {
                // we don't care at this stage
            }

            return (ResultCodes.notWritable);
        }

        return (ResultCodes.success);
    }

    /**
     * Updates the checksum.
     */
    void updateChecksum () {
        checksum = ChecksumUtil.checksum (checksum, buffer, bufferLength);
    }

    /**
     * Reads the next part of the file into the buffer, opening the file for
     * reading if it isn't open yet. The file stays open; it is closed only
     * when reading fails.
     * 
     * @return the processing state.
     */
    int readBuffer () {
        try {
            if (isFileOpen () == false) {
                try {
                    openFile (true);
                } catch (Exception e) {
                    SessionLog.logError("XferState.readBuffer " + StringResolver.getString2 (R.string.GOT_EXCEPTION) + e);
                    return (ResultCodes.notWritable);
                }
            }

            randomFile.seek (filePosition);

            int len = (int) (randomFile.length() - filePosition);
            
            if (len >= bufferCapacity) {
                len = bufferCapacity;
            } else if (len == 0) {
                return (ResultCodes.eof);
            }

            DebugLogger.logDebug("Requests", "\treadBuffer.rs =" + len);            
            
            randomFile.readFully (buffer, 0, len);
            
            filePosition = randomFile.getFilePointer ();

            bufferLength = len;
        } catch (Exception e) {
            SessionLog.logError("XferState.readBuffer " + StringResolver.getString2 (R.string.GOT_EXCEPTION) + e);

            try {
                closeFile ();
            } catch (IOException ex) {
                // we don't care at this stage
            }

            return (ResultCodes.notWritable);
        }

        return (ResultCodes.success);
    }
    
    /**
     * Returns the length of randomFile
     * @return file length
     */
    long getFileLength () {
    	try {
			return randomFile.length ();
		} catch (IOException e) {
			// Failed to get length
			return -1;
		}
    }
}
