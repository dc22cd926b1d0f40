/*
 * Removes a directory named in a request packet. It reads a flag word and a path, maps the path to
 * local form, and requires it to exist. It then either deletes just that directory or, with flag
 * bit 0x200, removes it through OSFile.deleteDirsUnder. Failures are shown to the session with the
 * numeric code and returned; an exception becomes notWritable.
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

public class RemoveDirectoryRequest extends BaseRequest
{

   private RequestDispatcher handler;

   @Override
   public byte getRequestType()
   {
      return 86;
   }
   
   // Constructors
   RemoveDirectoryRequest()
   {
      super(DEFAULT_OPTION);
   }
   
   @Override
   public int handle(Packet p, TransportBase t)
   {
      int iResult = ResultCodes.success;

      DebugLogger.logDebug("Requests", "***RemoveDirectoryRequest***");

      try
      {

         DataInput datain = p.getDataInput();

         short attributes =
            datain.readShort();

         String rd = AbstractDataIo.readString(datain, -1);

         // same as ReceiveFileRequest, we will just store the merged name,
         // not the individual paths
         rd = RequestPaths.derivePath2(rd);

         // Example: attributes 0x0200 or 0x0201 select recursive removal, while 0x0001 does not.
         boolean rod = ((attributes & 0x200) > 0);

         DebugLogger.logDebug("Requests", "\tRD = " + rd +
            "recurse= " + rod);

         // punt if we cannot find the main dir
         iResult = RequestPaths.checkExists(rd);
         // A missing directory returns the existence check's code without showing an error.
         if (iResult != ResultCodes.success)
         {
            return iResult;
         }

         File fd = new File(rd);
         if (!rod)
         {
            if (fd.exists() && (fd.isDirectory()))
            {
               // File.delete removes a directory only when it is empty, so false is reported as
               // reserved145.
               if (!fd.delete())
               {
                  iResult = ResultCodes.reserved145; //dir is not empty
               }

            }
            else
            {
               // The path names a regular file, giving reserved267; if it vanished after the
               // existence check, nothing is done and success is returned.
               if (fd.exists() && !fd.isDirectory())
               {
                  // Cannot remove file i.e directory is a file
                  iResult = ResultCodes.reserved267;
               }
            }
         }
         else
         {
            if (!OSFile.deleteDirsUnder(rd))
            {
               iResult = ResultCodes.error;
            }
         }

         if (iResult != ResultCodes.success)
         {
            String sErr = StringResolver.getString2(
               R.string.REMOVEDIRECTORY_ERROR) + iResult;

            getHandler().getSession().showError(sErr);
            DebugLogger.logError("Requests", "\t" + sErr);
            return iResult;
         }
      }

      catch (Exception e)
      {
         // The message carries the result code held before the exception, not the exception's
         // text; the exception itself goes to logException.
         String sErr = "RemoveDirectoryRequest " + StringResolver.getString2(
            R.string.GOT_EXCEPTION) + iResult;

         getHandler().getSession().showError(sErr);

         DebugLogger.logError("Requests", "\t" + sErr);
         
         // Unable to remove directory.
         iResult = ResultCodes.notWritable;
         
         SessionController.logException(e);
      }

      return iResult;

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

   /**
    * @return the handler
    */
   public RequestDispatcher getHandler()
   {
      return handler;
   }

}
