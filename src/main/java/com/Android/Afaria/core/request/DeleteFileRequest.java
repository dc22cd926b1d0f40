/*
 * Deletes files named by a path or wildcard in a request packet. handle reads a flags short and a
 * path, resolves the path and checks that it exists. It then lists the matching entries in the
 * current directory, or recursively under it, and hands the list to deleteFiles. handle sets the
 * includeHidden field and deleteFiles reads it, so calling deleteFiles on its own uses whatever
 * the last request left there. Exceptions become a session warning and ResultCodes.error.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.File;

import unnamed.AbstractDataIo;

/**
 * Handles request code 75 (0x4B).
 * Deletes the specified file, optionally recursing into subdirectories and skipping hidden files.
 */
public class DeleteFileRequest extends BaseRequest  {

    private RequestDispatcher context;

    protected boolean forceDelete = false;
    /**
     * In deleteFiles, true means hidden entries are skipped, not deleted.
     */
    protected boolean includeHidden = false;

    DeleteFileRequest(){
        super(expectsReply);
    }

    @Override
    public byte getRequestType() {
        return (byte) 0x4B;
    }

    @Override
    public void setHandler(RequestDispatcher context) {
        this.context = context;
    }

    @Override
    public int handle(Packet packet, TransportBase transport) {
        int retCode = ResultCodes.success;
        DebugLogger.logDebug("Requests","***DeleteFileRequest***");
        try{

            /*
             * Flags:
             * "RE" Recurse into subdirectories
             * "IH" Hidden files flag
             */

            DataInput packetInput = packet.getDataInput();
            // Only bits 0x1000 and 0x0200 of this flags value are looked at.
            short flag = packetInput.readShort();
            boolean recurse = false; // Recurse into subdirectories
            //Derive real path
            String fpath = RequestPaths.derivePath2(AbstractDataIo.readString(packetInput,-1));

            // With this bit set, deleteFiles skips hidden entries instead of deleting them. This
            // flag is set afresh from each request.
            includeHidden = false;
            // Example: flag 0x1200 sets both this bit and the recurse bit; 0x0200 alone recurses
            // without the hidden handling.
            if((flag & 0x1000) > 0) //4096 is hex 1000
            {
                includeHidden = true;
            }

            if ((flag & 0x200) > 0) //512 is hex 200
            {
                recurse = true;
            }

            DebugLogger.logDebug("Requests","\t flag = " + Integer.toHexString(flag) + "IH:RE->" + Boolean.valueOf(includeHidden).toString()+":"+Boolean.valueOf(recurse).toString());
            DebugLogger.logDebug("Requests","\t fpath = " + fpath );

            //Check source path
            retCode = RequestPaths.checkWildcardExists(fpath);

            // Any other code from the existence check is returned unchanged, and nothing is
            // deleted.
            if (retCode == ResultCodes.success)
            {
                String[] fileList;
                //recurse subdirectories or just current dir
                if (recurse) {
                    fileList = OSFile.findFilesUnder(fpath, includeHidden);
                }else{
                    fileList = OSFile.findFilesInCurrentDir(fpath, includeHidden);
                }

                DebugLogger.logDebug("Requests","# files to delete - " + fileList.length);
                // Passing true limits deletion to regular files; directories in the list are kept.
                retCode = deleteFiles(fileList, true);

            }

        }catch(Exception ex){
            retCode = ResultCodes.error;
            String error = "DeleteFileRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION)+ ex.getLocalizedMessage();
            getContext().getSession().showWarning(error);
            DebugLogger.logError("Requests","\t" + error);
            SessionController.logException(ex);
        }
        return retCode;
    }

    public int deleteFiles(String[] list, boolean deleteCompletely)
    {

        String message;
        File f; // file variable
        boolean isDeleted; // is deleted?
        boolean shouldDelete ;

        // Walks the list from its last entry to its first. An empty list returns success at once.
        for(int index = list.length - 1; index > -1; index--){
            shouldDelete = true;
            f = new File(list[index]);
            if (includeHidden && OSFile.isHidden(list[index])) {
                //Ignore hidden
                DebugLogger.logDebug("Requests","\tIgnoring delete of file since hidden");
            }else {
                isDeleted = false;
                if(deleteCompletely){
                    // With deleteCompletely false, only directories are deleted instead. Entries
                    // of the other kind are passed over without logging.
                    shouldDelete = f.isFile();
                }else{
                    shouldDelete = f.isDirectory();
                }
                if (shouldDelete) {
                    isDeleted = f.delete();
                }
                if (shouldDelete) {
                    if (!isDeleted) {
                        message = "\tError deleting file " + list[index];
                    } else {
                        message = "\tDeleted file " + list[index];
                    }
                    DebugLogger.logDebug("Requests",message);
                    // The first failed delete stops the walk. With [a, b, c] and b failing, c is
                    // deleted, a is untouched and notWritable is returned.
                    if (!isDeleted)
                        return ResultCodes.notWritable;
                }
            }

        }
        return ResultCodes.success;
    }

    public RequestDispatcher getContext(){
        return context;
    }
}
