/*
 * Handles a directory-creation request by reading a flag word and a path from the packet,
 * normalising the path, and creating the directory with mkdir, or with mkdirs when the parent bit
 * is set. The outcome is returned as a result code rather than thrown. Any exception while reading
 * or creating is caught, shown through the responder's session and mapped to the generic error
 * code. setHandler must be called before handle, because the error paths reach the session through
 * the responder.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;
import unnamed.DataIoUtils;

import java.io.DataInput;
import java.io.File;

/**
 * A request to make a new directory on the device.  
 * <p>
 * The request includes a path of the directory and an option to make all required parent directories.
 */
public class MakeDirectoryHandler extends BaseRequest {

    /**
     * Dispatcher set by setHandler and used only to reach the session for error display, so it
     * stays null until that call.
     */
    private RequestDispatcher responder;
    
    MakeDirectoryHandler() {
        super(expectsReply);
    }
    
    @Override
    public byte getRequestType() {
        return 85;
    }

    
    @Override
    public int handle(Packet packet, TransportBase transport) {
        // Stays success unless a branch below changes it; a directory that already exists gets its
        // own code rather than success.
        int status = ResultCodes.success;
        
        DebugLogger.logDebug("Requests", "***MakeDirectoryRequest***");
        try {
            DataInput input = packet.getDataInput();
            
            // Read order follows the packet layout, with the flag word before the path string; for
            // example, flags 0x0101 masked with 0x100 gives 0x100, so parents are created.
            short flags = input.readShort();
            boolean createParents = false;
            // Bit 0x100: create all missing parent directories
            if ((flags & 0x100) > 0) {
                createParents = true;
            }
            
            String dirName = DataIoUtils.readString(input, -1);
            dirName = OSFile.formatPath(dirName);
            // The path is put in OS form and then mapped by RequestPaths before the File is built,
            // so both the existence check and the creation use the mapped location.
            dirName = RequestPaths.derivePath2(dirName);
            DebugLogger.logDebug("Requests", "\tMD " + dirName);
            File dirFile = new File(dirName);

            // A plain file at this path fails isDirectory and falls through to creation, where
            // mkdir or mkdirs returns false and the request reports notWritable.
            if (dirFile.exists()&&dirFile.isDirectory()) {
                // Directory already exists
                DebugLogger.logDebug("Requests", "\tDir exists");
                status = ResultCodes.reserved183;
            }
            else if (createParents) {
                // mkdirs can create some parent levels before failing, so a partial tree may
                // remain while the request still reports notWritable.
                if (!dirFile.mkdirs()) {
                    String msg = StringResolver.getString2(R.string.ERR_MKDIRS);
                    this.getResponder().getSession().showError(msg);
                    DebugLogger.logError("Requests", "\t"+msg);
                    status = ResultCodes.notWritable;
                }
            }
            else if (!dirFile.mkdir()) {
                DebugLogger.logError("Requests", "	mkdir failed: " + dirName);
                status = ResultCodes.notWritable;
            }
        } catch (Exception e) {
            String str="MakeDirectoryRequest" +StringResolver.getString2(R.string.GOT_EXCEPTION) + e;
            this.getResponder().getSession().showError(str);
            DebugLogger.logError("Requests", "\t"+str);
            status = ResultCodes.error;
            SessionController.logException(e);
        }
        
        
        return status;
    }


    @Override
    public void setHandler(RequestDispatcher handler) {
        this.responder = handler;
    }

    public RequestDispatcher getResponder() {
        return responder;
    }



}
