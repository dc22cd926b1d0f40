/*
 * Answers a file-checksum request. It reads a FileEntryRecord from the packet, adjusts the path by
 * the record's status bits, and checksums up to the byte count held in the record's timestamp
 * field. It then sends back a 0x25 packet carrying the running checksum and the number of bytes
 * covered. Failures while reading, opening or sending are shown as a session warning and returned
 * as ResultCodes.error.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.ModeSuffixes;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.ChecksumUtil;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.CountedRecord;
import unnamed.FileEntryRecord;

/**
 * Handles request code 37 (0x25).
 * Checks and returns a checksum of the specified file.
 */

public class CheckFileRequest extends BaseRequest {

    private RequestDispatcher context;

    CheckFileRequest (){
        super(expectsReply);
    }

    @Override
    public byte getRequestType() {
        return (byte) 0x25;
    }

    @Override
    public void setHandler(RequestDispatcher context) {
        this.context = context;
    }

    @Override
    public int handle(Packet packet, TransportBase transport) {
        int retval;
        DebugLogger.logDebug("Requests","***CheckFileRequest***");
        retval = ResultCodes.done;

        try{
            DataInput packetInput = packet.getDataInput();

            FileEntryRecord file = new FileEntryRecord();
            file.readFields(packetInput);
            DebugLogger.logDebug("Requests","\tFile: "+ file.getPath());

            //Apply mode suffixes to the path depending on the status flags
            if ((file.getStatus() & 4) > 0){
                String newPath = ModeSuffixes.addSafeSuffix(file.getPath());
                file.setPath((file.getStatus() & 0x10) > 0 ? ModeSuffixes.addPreSuffix(file.getPath()) : newPath);
            }

            retval = sendChecksum(file,transport);
            String info = StringResolver.getString2(R.string.UI_DBG_CKSUM_REQUESTED) +" [f: " + file.getPath() + "],[cksum: " + retval + "]";
            getContext().getSession().showDetail(info);
        }catch(Exception ex){
            retval = ResultCodes.error;
            String error = "CheckFileRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION)+ ex.getLocalizedMessage();
            getContext().getSession().showWarning(error);
            DebugLogger.logError("Requests","\t" + error);
            SessionController.logException(ex);
        }
        return retval;
    }


    private int sendChecksum(FileEntryRecord file, TransportBase transport) throws IOException{
        int retval = ResultCodes.done;
        CountedRecord checksum = new CountedRecord();

        IdleTimer idleTimer = new IdleTimer(transport);
        long remains; // remaining bytes to be checksummed
        FileInputStream input = new FileInputStream(file.getPath());
        // The record's timestamp field is used as the number of bytes to checksum.
        remains = file.getTimestamp();
        try {

        byte[] buffer = new byte[32 * 1024];
        while(remains > 0){
            // Example: with 100000 bytes to go and plenty available, the loop reads 32768 bytes
            // three times, then 1696.
            int readSize = (int) Math.min(remains, Math.min(input.available(), buffer.length)); //Remaining bytes, available data or buffer size, whichever is smallest
            // available() can report 0 before remains reaches 0. The loop then stops short, and
            // the reply carries the partial checksum and total.
            if(readSize <= 0) {
                DebugLogger.logDebug("Requests","\tBreaking out short on CheckFile request: "+remains+" should be 0 and "+checksum.getTotal()+" should equal "+ file.getTimestamp());
                break; //Otherwise the loop would never end
            }

            input.read(buffer, 0, readSize);
            // The checksum is chained: each call starts from the count left by the previous chunk.
            checksum.setCount(ChecksumUtil.checksum(checksum.getCount(),buffer,readSize));
            remains -= readSize;
            checksum.addTotal(readSize);
            // Called once per chunk while a large file is read.
            idleTimer.check();
        }
        } finally {
            input.close();
        }

        Packet packet = transport.createPacket();

        DataOutput output = packet.getDataOutput();
        output.write(0x25); //37 //response for checksum
        checksum.writeFields(output);

        transport.sendPacket(packet);
        DebugLogger.logDebug("Requests","\tSending restart info on "+ file.getPath() + " " + checksum.getCount() + " " + checksum.getTotal());
        return retval;
    }

    public RequestDispatcher getContext(){
        return this.context;
    }
}
