/*
 * Supports file checks for requests with two tasks. sendFileChunks streams a byte range of a file
 * through a running checksum held in a CountedRecord. findRestartFile looks for a leftover restart
 * file next to a target path. sendFileChunks adds to whatever count and total the record already
 * holds and returns them to its caller through that record.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.ModeSuffixes;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.ChecksumUtil;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.FileStats;
import com.Android.Afaria.transport.TransportBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.CountedRecord;

public class FileCheckHelper {
    FileCheckHelper() {
    }

    /**
     * Reads numBytes from the start of the file. Each chunk is the smallest of the 32768-byte
     * buffer, what the stream reports as available, and what is left. For 40000 bytes that are all
     * available, that gives 32768 and then 7232. If available drops to zero first, it returns
     * error and leaves the partial checksum and total in cs. The finally block closes the stream
     * on every path.
     */
    public int sendFileChunks(String filePath, long numBytes, CountedRecord cs, TransportBase connObj) throws IOException {
        int ret = ResultCodes.success;
        IdleTimer timer2 = new IdleTimer(connObj);
        FileInputStream istream = new FileInputStream(filePath);
        try {
        byte[] buffer = new byte[32768];
        long bytesLeft = numBytes;
        while (bytesLeft > 0) {
            int bytesToRead = (int) Math.min(bytesLeft, Math.min((long) istream.available(), (long) buffer.length));
            if (bytesToRead <= 0) {
                DebugLogger.logDebug("Requests", "\tBreaking out short on CheckFile request: " + bytesLeft + " should be 0 and " + cs.getTotal() + " should equal " + numBytes);
                ret = ResultCodes.error;
                break;
            } else {
                istream.read(buffer, 0, bytesToRead);
                cs.setCount(ChecksumUtil.checksum(cs.getCount(), buffer, bytesToRead));
                bytesLeft -= (long) bytesToRead;
                cs.addTotal(bytesToRead);
                timer2.check();
            }
        }
        } finally {
            istream.close();
        }
        return ret;
    }

    /**
     * Tries the diff, pre and safe suffixed names in that order. It returns the first one that
     * exists, after setting that name's flag value on stats. It returns an empty string when none
     * exists or when any step throws.
     */
    public String findRestartFile(String path, FileStats stats) {
        try {
            String modePath2 = ModeSuffixes.addDiffSuffix(path);
            if (new File(modePath2).exists()) {
                DebugLogger.logDebug("Requests", "found diff file...");
                stats.setFlags(33);
                return modePath2;
            }
            String modePath3 = ModeSuffixes.addPreSuffix(path);
            if (new File(modePath3).exists()) {
                DebugLogger.logDebug("Requests", "found pre file...");
                stats.setFlags(5);
                return modePath3;
            }
            String modePath4 = ModeSuffixes.addSafeSuffix(path);
            if (new File(modePath4).exists()) {
                DebugLogger.logDebug("Requests", "found safe file...");
                stats.setFlags(3);
                return modePath4;
            }
            return "";
        } catch (Exception ex) {
            String errStr = "RestartFileCheck" + StringResolver.getString(R.string.GOT_EXCEPTION) + ex.getLocalizedMessage();
            DebugLogger.logError("Requests", "\t" + errStr);
            SessionController.logException(ex);
            return "";
        }
    }
}
