/*
 * Renames or moves a file named in a request packet. It reads a flag word and source and target
 * paths, maps both to local form, and checks the source is readable and the target writable. It
 * can create the target directory first and then renames with File.renameTo. Flag 0x1000 skips the
 * rename of a hidden source, still returning success; a failed rename or an exception returns
 * error.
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

public class RenameFileRequest extends BaseRequest
{

   private RequestDispatcher handler;

   @Override
   public byte getRequestType()
   {
      return 76;
   }
   
   // Constructors
   RenameFileRequest()
   {
      super(DEFAULT_OPTION);
   }
   
   public RequestDispatcher getHandler()
   {
      return handler;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.Android.Afaria.core.request.Request#setHandler(com.Android.Afaria
    * .core.request.RequestDispatcher)
    */
   @Override
   public void setHandler(RequestDispatcher theHandler)
   {
      handler = theHandler;

   }

   @Override
   public int handle(Packet p, TransportBase t)
   {
      int iResult = ResultCodes.success;
      // Created outside the try, so a missing handler throws to the caller instead of being
      // reported; it is checked only after a successful rename.
      IdleTimer it = new IdleTimer(getHandler().getSession().getChannel());

      DebugLogger.logDebug("Requests", "***RenameFileRequest***");

      try
      {
         DataInput datain = p.getDataInput();
         
         short packetFlags = datain.readShort();

         // ff=FROM tf=TO
         String ff = AbstractDataIo.readString(datain, -1);
         String tf = AbstractDataIo.readString(datain, -1);
         // Example: flags 0x1100 set both hidden-only and create-directory; 0x0100 only creates
         // the directory.
         boolean bHiddenRenameOnly = ((packetFlags & 0x1000) > 0);
         boolean bCreateDir = ((packetFlags & 0x100) > 0);

         ff = RequestPaths.derivePath2(ff);
         tf = RequestPaths.derivePath2(tf);

         // Both paths are checked before any directory is created, with the create flag passed
         // along.
         iResult = RequestPaths.checkReadableThenWritable(ff, tf, bCreateDir);
         if (iResult != ResultCodes.success)
         {
            return iResult;
         }

         boolean bFileHidden = OSFile.isHidden(ff);

         if (bCreateDir)
            OSFile.createDirectory(tf);

         DebugLogger.logDebug("Requests", 
                "\tflag =" + (int) packetFlags + 
                " hidden= " + bHiddenRenameOnly + 
                " hiddenfile= " + bFileHidden + 
                " makepath= " + bCreateDir);

         DebugLogger.logDebug("Requests", "\tRF " + ff + " to " + tf);

         // Only a hidden source combined with flag 0x1000 skips the rename; success is returned
         // without touching the file.
         if (bHiddenRenameOnly && bFileHidden)
         {
            DebugLogger.logDebug("Requests", "\tIgnoring rename of hidden file");
            return iResult;
         }

         // File.renameTo only reports success or failure, so any failure maps to error with both
         // paths in the message.
         if (!(new File(ff)).renameTo(new File(tf)))
         {
            String sErr = StringResolver.getString2(
               R.string.RENAMEFILE_ERROR_FROM) + ff + 
               StringResolver.getString2(R.string.TO) + tf;

            getHandler().getSession().showError(sErr);

            DebugLogger.logError("Requests", "\t" + sErr);
            iResult = ResultCodes.error;
         }
         else
            it.check();

      }
      catch (Exception e)
      {
         String sErr = "RenameFileRequest " + StringResolver.getString2(
            R.string.GOT_EXCEPTION);

         getHandler().getSession().showError(sErr);

         DebugLogger.logError("Requests", "\t" + sErr);
         iResult = ResultCodes.error;
         
         SessionController.logException(e);
      }

      return iResult;
   }
}
