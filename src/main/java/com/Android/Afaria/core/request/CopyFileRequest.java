package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.DataIoUtils;

/**
 * Handles request code 77 (0x4D).
 * Copies the specified file to the specified destination, optionally creating the directories along the path.
 */

public class CopyFileRequest extends BaseRequest {

    /**
     * The flags and paths persist on the instance between requests.
     */
    private RequestDispatcher context;

    // flags used to hold other request params
    protected short flags = (short) 0;
    protected String sourcePath;
    protected String destPath; // source file path, destination file path

    protected boolean createDirs = false; // Create dirs flag
    protected boolean skipHidden = false; // skip hidden files flag

    CopyFileRequest(){
        super(expectsReply);

    }

    @Override
    public byte getRequestType() {
        return (byte) 0x4D;
    }

    @Override
    public void setHandler(RequestDispatcher context) {
        this.context = context;
    }

    @Override
    public int handle(Packet packet, TransportBase transport) {
        int retCode = ResultCodes.success;
        // readParams only ever sets these to true, so they must be cleared here or one request's
        // flags would carry into the next.
        createDirs = false; //flag for create dirs
        skipHidden = false; //flag for skip hidden files
        DebugLogger.logDebug("Requests","***CopyFileRequest***");
        try{
            //Read params from request
            readParams(packet);
            DebugLogger.logDebug("Requests","Copying files " + sourcePath + "+" + destPath);
            //Copy file
            retCode = copyFile(sourcePath, transport);
        }catch(Exception ex){
            retCode = ResultCodes.error;
            String error = "CopyFileRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION)+ ex.getLocalizedMessage();
            getContext().getSession().showWarning(error);
            DebugLogger.logDebug("Requests","\t" + error);
            SessionController.logException(ex);
        }
        return retCode;
    }

    // Copy 1 file
    protected final int copyFile(String oFile, TransportBase transport) throws IOException{

        IdleTimer idleTimer = new IdleTimer(transport);
        //from/to streams
        FileInputStream fromStream;
        FileOutputStream toStream;
        int readSize, availSize;
        int retCode = ResultCodes.success;

        if (skipHidden && OSFile.isHidden(oFile) ) {
            DebugLogger.logDebug("Requests","\tIgnoring copy of file since hidden");
        }else{
            // Check for read/write availability
            retCode = RequestPaths.checkReadableThenWritable(oFile, destPath, createDirs);
            if (retCode != ResultCodes.success) {
                return retCode;
            }

            if (createDirs) {
                OSFile.createDirectory(destPath);
            }
            //open from/to streams
            fromStream = new FileInputStream(oFile);
            // FileOutputStream truncates an existing destination file.
            toStream = new FileOutputStream(destPath);
            //build local buffer
            int BUFFER_SIZE = 16 * 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            // The copy ends when available() reports 0.
            while ((availSize = fromStream.available()) > 0) {
                // For example, 40000 available bytes gives a 16384-byte chunk.
                readSize = Math.min(BUFFER_SIZE, availSize);
                fromStream.read(buffer, 0, readSize);
                toStream.write(buffer, 0, readSize);
                idleTimer.check();
            }

            fromStream.close();
            toStream.close();
        }
        return retCode;
    }

    //Read request params
    protected final void readParams(Packet packet) throws IOException{

        DataInput input = packet.getDataInput();

        String attrStr = "";
        // Bit 0x100 creates directories and bit 0x1000 skips hidden files. Other bits are ignored.
        flags = input.readShort();
        // Original path
        sourcePath = RequestPaths.derivePath2(DataIoUtils.readString(input,-1));
        // Destination path
        destPath = RequestPaths.derivePath2(DataIoUtils.readString(input,-1));

        // parse other flags
        if((flags & 0x100) > 0) { // Create directory flag
            // The letters are used only in the debug log.
            attrStr += "P";
            createDirs = true;
        }

        if((flags & 0x1000) > 0) { // Hidden flag
            skipHidden = true;
            attrStr += "H";
        }

        DebugLogger.logDebug("Requests","\t attrstr = " + attrStr + " flag = " + Integer.toHexString(flags));
        DebugLogger.logDebug("Requests","\t ofile = " + sourcePath );
        DebugLogger.logDebug("Requests","\t nfile = " + destPath );
    }

    public RequestDispatcher getContext(){
        return context;
    }
}
