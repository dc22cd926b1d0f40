/*
 * Receives a file pushed over the session channel in phases that share one TransferState. handle()
 * reads the header, prepares the target paths, and then either records a restart offset or creates
 * an empty file. receiveBlock()/receiveData() append each data packet to the transfer buffer.
 * handleEof() flushes the buffer, checks the checksum, optionally expands a block-compressed body,
 * moves the temporary file into place, stamps attribute and time, and sends a reply packet.
 * handle() resets the shared state, so it must run first for each file, and setHandler() must be
 * called before any of these methods.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.ModeSuffixes;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.zip.Inflater;

import unnamed.FileTimesRecord;
import unnamed.LittleEndianInput;
import unnamed.TimestampRecord;
import unnamed.VersionRecord;

public class ReceiveFileRequest extends BaseRequest
{

   // Local Attributes
   private final TransferState transfer;
   protected boolean cancelled;
   /**
    * Supplies the session used for progress, status, errors and the channel; getHandler()
    * dereferences it without a check, so it must be set before handle, receiveData, handleEof or
    * cancel run.
    */
   private RequestDispatcher handler;

   // Constructors
   ReceiveFileRequest()
   {
      super(DEFAULT_OPTION);
      cancelled = false;
      // One TransferState is created per request object and reused; handle() resets it for each
      // new file.
      transfer = new TransferState();
   }

   /**
    * Writes any bytes still held in the transfer buffer and logs the final state; handleEof calls
    * it last, but only on paths that do not return early.
    */
   private void finishTransfer()
   {
      if (transfer.getBufferLength() > 0)
         transfer.writeBuffer();

      transfer.logState();
   }

   /**
    * Used on error and cleanup paths so a failing close cannot replace the result code already
    * chosen.
    */
   private static void closeQuietly(Closeable c)
   {
      try
      {
         c.close();
      }
      catch (IOException e)
      {
      }
   }

   // Getters & Setters
   @Override
   public byte getRequestType()
   {
      return 1;
   }
   
   // Operations
   
   int receiveBlock(Packet packet)
   {
      // Stores a plain, uncompressed data packet; identical to receiveData with isCompressed
      // false.
      return receiveData(packet, false);
   }

   /**
    * Processes the file header packet. Returns done when the target is ready or a restart offset
    * was stored, the path check's code or notWritable on failure, and still done after an
    * exception, which is shown and cancels the transfer.
    */
   @Override
   public int handle(Packet p, TransportBase t)
   {
      int iResult = ResultCodes.done;

      int rc2;

      try
      {
         DebugLogger.logDebug("Requests", "***ReceiveFileRequest***");

         // Clears whatever the previous file left in the shared transfer state.
         transfer.reset();
         FileTimesRecord ftr = new FileTimesRecord();
         ftr.readFields(p.getDataInput());

         // The mapped local path is written back into the record, so every later ftr.getPath()
         // call sees the local form.
         String TmpPath = RequestPaths.derivePath2(ftr.getPath());
         ftr.setPath(TmpPath);

         // The header field read as create time is used as the total size, matching the logs below
         // that print it as 'fs= ... bytes'; the modify-time field carries the restart offset.
         transfer.setTotalSize(ftr.getCreateTime());

         // name and realName start equal; the flag branches below may point realName at a suffixed
         // temporary file, which handleEof later renames onto name.
         transfer.setRealName(TmpPath);

         transfer.setName(TmpPath);

         int bitmask = ftr.getAttributes();
         // see if we need to make parent directories
         if (ModeSuffixes.isPreFlag(bitmask))
         {
            // With the pre flag the parent directories are created first; mkdirs also returns
            // false when they already exist, so only the writability check below decides failure.
            String rn = OSFile.parseDirectory(ftr.getPath());
            File fd = new File(rn);
            boolean rb = fd.mkdirs();

            DebugLogger.logDebug("Requests",
                  "\tmkdirs (Status = " + Boolean.valueOf(rb).toString()
                        + " ) for " + ftr.getPath());
            rc2 = RequestPaths.checkWritableOrCreate(TmpPath,
                  true);
         }
         else
         // just make sure, we can write the file.
         {
            rc2 = RequestPaths.checkWritableOrCreate(TmpPath,
                  false);
         }
         // On a failed check, cancel() makes receiveData drop every later block of this file, and
         // the check's own code is returned.
         if (rc2 != ResultCodes.success)
         {
            this.cancel();
            return rc2;
         }

         // Safe flag: realName becomes the safe-suffixed path, and finished tells handleEof to
         // move that file onto the requested name at end of file.
         if (ModeSuffixes.isSafeFlag(bitmask))
         {
            transfer.setRealName(ModeSuffixes.addSafeSuffix(ftr.getPath()));
            transfer.setFinished(true);

            DebugLogger.logDebug("Requests", "\tSafeSend fn=" + transfer.getName()
                  + " rn=" + transfer.getRealName() + " fs= "
                  + ftr.getCreateTime() + " bytes @ " + ftr.getModifyTime()
                  + " O=" + Integer.toHexString(ftr.getAttributes()));
         }

         // Diff flag: flushed makes handleEof expand the pre-suffixed file through preCompressFile
         // before the rename. Because this branch runs after the safe branch, its realName wins
         // when both flags are set.
         if (ModeSuffixes.isDiffFlag(bitmask))
         {
            transfer.setFinished(true);
            transfer.setFlushed(true);
            transfer.setRealName(ModeSuffixes.addPreSuffix(ftr.getPath()));

            DebugLogger.logDebug("Requests",
                  "\tPreCompressed fn=" + transfer.getName() + " rn="
                        + transfer.getRealName() + " fs= "
                        + ftr.getCreateTime() + " bytes @ "
                        + ftr.getModifyTime() + " O="
                        + Integer.toHexString(ftr.getAttributes()));
         }

         // System-file flag: aborted makes handleEof delete realName instead of renaming it, and
         // name is replaced with a display string.
         if (ModeSuffixes.isSystemFileFlag(bitmask))
         {
            transfer.setAborted(true);
            transfer.setName(StringResolver.getString2(
                  R.string.IDS_SYSTEM_FILE));

            DebugLogger.logDebug("Requests", "\tTempFile fn=" + transfer.getName()
                  + " rn=" + transfer.getRealName() + " fs= "
                  + ftr.getCreateTime() + " bytes @ " + ftr.getModifyTime()
                  + " O=" + Integer.toHexString(ftr.getAttributes()));
         }

         if (!transfer.isFinished())
            DebugLogger.logDebug("Requests", "\tNoSafeSend fn=" + transfer.getName()
                  + " rn=" + transfer.getRealName() + " fs= "
                  + ftr.getCreateTime() + " bytes @ " + ftr.getModifyTime()
                  + " O=" + Integer.toHexString(ftr.getAttributes()));

         // check if there is a restart request pending, if not, create new
         // blank files.
         if (ftr.getModifyTime() > 0)
         {
            String cst = StringResolver.getString2(
               R.string.UI_DBG_CPR_FILELEVEL_REQUESTED) + " [f: " +
               ftr.getPath() + "],[os: " + ftr.getModifyTime() + "]";

            getHandler().getSession().showDetail(cst);

            // A nonzero offset means resume: the stored position is kept and the method returns
            // before the deletes below, so existing content survives. For example, an offset of
            // 4096 skips truncation entirely.
            transfer.setFilePosition(ftr.getModifyTime());

            DebugLogger.logDebug("Requests", "\tFile Restart Request");
            return ResultCodes.done;
         }

         // delete any existing files and start anew.
         new File(transfer.getName()).delete();
         // Both paths are removed so a fresh transfer never builds on old content; with no flags
         // set they are the same path.
         new File(transfer.getRealName()).delete();

         // just opening the file will create it, 0 length.
         try
         {
            // A failed open returns notWritable and cancels the transfer, so later blocks are
            // ignored.
            transfer.openFile(false);
            transfer.closeFile();
         }
         catch (Exception e)
         {
            iResult = ResultCodes.notWritable;
            this.cancel();
            return iResult;
         }

         DebugLogger.logDebug("Requests",
               "\tBEGIN - bt= " + transfer.getBytesProcessed() + " dl= "
                     + transfer.getBufferLength() + " cs= "
                     + transfer.getChecksum());

         // Progress is reported with phase code 2 at the start of a transfer; the per-block, end
         // and abort calls use 3, 1 and 0.
         getHandler().getSession().reportProgress(transfer, false, 2);
      }
      catch (Exception e)
      {
         // The exception is shown and logged and the transfer cancelled, yet the result stays
         // done.
         String sErr = "ReceiveFileRequest "
               + StringResolver.getString2(R.string.GOT_EXCEPTION) +
                 e.getLocalizedMessage();

         getHandler().getSession().showError(sErr);
         DebugLogger.logError("Requests", "\t" + sErr);
         this.cancel();
         iResult = ResultCodes.done;
         SessionController.logException(e);
      }

      return iResult;

   }

   /**
    * Appends one data packet to the transfer buffer, passing the packet's data length minus one as
    * the payload length. Compressed payloads go through appendCompressBuffer and mark the transfer
    * compressed, which makes handleEof skip the checksum comparison. Returns done on success or
    * the append's own code.
    */
   int receiveData(Packet packet, boolean isCompressed)
   {
      int iResult = ResultCodes.done;
      int rc2;

      // Blocks are stored only while isActive() is false; cancel() sets it true, so after a cancel
      // each further block is only logged and done is returned.
      if (!transfer.isActive())
      {  
         DebugLogger.logDebug("Requests", "\tfn= " + transfer.getName() + " rn= "
               + transfer.getRealName() + " Size= "
               + Integer.toString(packet.getDataLength() - 1));

         if (isCompressed)
         {
            this.transfer.setCompressed(true);
            rc2 = transfer.appendCompressBuffer(packet.getDataInput(),
                  packet.getDataLength() - 1);

         }
         else
            rc2 = transfer.appendBuffer(packet.getDataInput(),
                  packet.getDataLength() - 1);

         iResult = (rc2 == ResultCodes.success) ? ResultCodes.done : rc2;

         DebugLogger.logDebug("Requests",
               "\tUPDATE - bt= " + transfer.getBytesProcessed() + " dl= "
                     + transfer.getBufferLength() + " cs= "
                     + transfer.getChecksum());

         getHandler().getSession().reportProgress(transfer, false, 3);

      }
      else
      {
         DebugLogger.logDebug("Requests", "\tTransfer cancelled");
      }
      return iResult;
   }

   /**
    * Expands a block-compressed file. It reads a VersionRecord header, then blocks, each made of a
    * 4-byte length read through LittleEndianInput and that many deflate bytes, inflating them one
    * by one into targetFile. Returns success; notReadable when the source cannot be opened or the
    * target open throws IOException; reserved1392 for a corrupt header, length or size mismatch;
    * otherwise error.
    */
   int expandFile(String sourceFile, String targetFile)
   {

      int iResult = ResultCodes.success;

      DebugLogger.logDebug("Requests", "\tDecompressing file " + sourceFile + " to "
            + targetFile);

      File fd;
      FileInputStream fis;
      LittleEndianInput lei;
      long sfl, lpos;

      try
      {
         fis = new FileInputStream(sourceFile);
         lei = new LittleEndianInput(fis);
         fd = new File(sourceFile);
         // The source length is kept to compare against lpos, the count of bytes consumed, when
         // input runs out.
         sfl = fd.length();
      }
      catch (IOException ioe)
      {
         String sErr = StringResolver.getString2(
               R.string.EXCEPTION_FILEREAD) + sourceFile;
         DebugLogger.logError("Requests", sErr);
         getHandler().getSession().showError(sErr);

         return ResultCodes.notReadable;
      }
      catch (Exception e)
      {
         String sErr = StringResolver.getString2(
               R.string.EXCEPTION_FILEREAD) + sourceFile;
         DebugLogger.logError("Requests", sErr);
         getHandler().getSession().showError(sErr);

         return ResultCodes.error;
      }

      DebugLogger.logDebug("Requests", "\tCreating file for write " + targetFile);

      RandomAccessFile raf;

      try
      {
         raf = new RandomAccessFile(targetFile, "rw");
      }
      catch (IOException ioe)
      {
         String sErr = StringResolver.getString2(
               R.string.EXCEPTION_FILEWRITE) + targetFile;

         DebugLogger.logError("Requests", sErr);
         getHandler().getSession().showError(sErr);

         closeQuietly(fis);
         // A target that cannot be opened also yields notReadable; the already opened source is
         // closed first.
         return ResultCodes.notReadable;
      }
      catch (Exception e)
      {
         String sErr = StringResolver.getString2(
               R.string.EXCEPTION_FILEWRITE) + targetFile;

         DebugLogger.logError("Requests", sErr);
         getHandler().getSession().showError(sErr);

         closeQuietly(fis);
         return ResultCodes.error;
      }

      lpos = 0;
      VersionRecord vr = new VersionRecord();
      try
      {
         vr.readFields(lei);
      }
      catch (IOException e)
      {
         String sErr = StringResolver.getString2(
               R.string.ERR_PRECOMPRESS_HEADERERROR) + sourceFile;
         DebugLogger.logError("Requests", sErr);
         getHandler().getSession().showError(sErr);

         closeQuietly(fis);
         closeQuietly(raf);
         return ResultCodes.error;
      }
      // lpos starts at the header's size so the final comparison covers the whole file.
      lpos += vr.getSize();

      // sanity check

      if ((vr.getMinor() == 0) || (vr.getBuild() == 0) ||
         (vr.getBuild() < vr.getMinor()))
      {
         // The header is rejected when minor or build is zero or build is below minor; for example
         // minor 16 with build 8 fails here.
         String sErr = StringResolver.getString2(
               R.string.ERR_PRECOMPRESS_CORRUPT) + sourceFile;
         DebugLogger.logError("Requests", sErr);
         getHandler().getSession().showError(sErr);

         closeQuietly(fis);
         closeQuietly(raf);
         return ResultCodes.reserved1392; // corrupted file
      }

      Inflater infl = new Inflater();

      // build caps the decoded size of one block. The encoded buffer has the same size but at
      // least 4 bytes, and any length prefix larger than it is treated as corruption. For example,
      // build 65536 rejects a prefix of 70000.
      int maxsize = Math.max(4, vr.getBuild());

      byte[] encodedBuffer = new byte[maxsize];
      byte[] decodedBuffer = new byte[vr.getBuild()];
      int ml;

      try
      {
         // The timer is bound to the session channel and checked once per block during the
         // expansion.
         IdleTimer it = new IdleTimer(getHandler().getSession().getChannel());

         do
         {
            it.check();

            // Input is exhausted: this is success only if consumed bytes equal the file length.
            // With a header of H bytes and blocks of 100 and 50 encoded bytes, lpos must equal H +
            // 104 + 54. This return still passes through the finally block, which closes both
            // files.
            if (fis.available() == 0) 
            {
               if (lpos == sfl) 
               {
                  // Were done
                  fis.close();
                  raf.close();
                  return iResult;
               }
               else
               {
                  String sErr = StringResolver.getString2(
                        R.string.ERR_PRECOMPRESS_CORRUPT) + sourceFile;

                  DebugLogger.logError("Requests", sErr);

                  getHandler().getSession().showError(sErr);

                  return ResultCodes.reserved1392;
               }
            }

            // each block: length prefix followed by deflated data
            ml = lei.readInt();
            if ((ml < 0) || (ml > encodedBuffer.length))
            {
               String sErr = StringResolver.getString2(
                     R.string.ERR_PRECOMPRESS_CORRUPT) + sourceFile;

               DebugLogger.logError("Requests", sErr);

               getHandler().getSession().showError(sErr);

               fis.close();
               raf.close();
               return ResultCodes.reserved1392;
            }
            lei.readFully(encodedBuffer, 0, ml);
            // The 4 accounts for the length prefix itself.
            lpos += ml + 4;

            infl.needsInput();

            // Resetting per block means each block must be a complete, independent deflate stream.
            infl.reset();

            infl.setInput(encodedBuffer, 0, ml);

            // One inflate call yields at most build bytes per block, and only the count it returns
            // is written. iResult never changes in this loop, so the loop ends only through a
            // return or an exception.
            ml = infl.inflate(decodedBuffer, 0, decodedBuffer.length);
            raf.write(decodedBuffer, 0, ml);
         } while (iResult == ResultCodes.success);
      }
      catch (Exception e)
      {
         String sErr = "expandCompressed " + StringResolver.getString2(
               R.string.GOT_EXCEPTION) + sourceFile;
         
         DebugLogger.logError("Requests", sErr);
         getHandler().getSession().showError(sErr);

         return ResultCodes.error;
      }
      finally
      {
         // Runs on every exit from the try, including early returns; closing again after the
         // explicit closes is quietly ignored, and end() frees the inflater's native memory.
         closeQuietly(fis);
         closeQuietly(raf);
         infl.end();
      }
      return iResult;
   }

   // API Methods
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
    * Finishes a file on the EOF packet: flushes the buffer, validates the directory and checksum,
    * expands and renames when the header flags asked for it, then sends a one-byte reply. Path,
    * checksum, expansion and rename failures return at once and skip the final progress report and
    * finishTransfer. An exception cancels the transfer and returns error, and success is turned
    * into done.
    */
   int handleEof(Packet p)
   {
      int iResult = ResultCodes.success;
      int rc2;

      TimestampRecord tsr = new TimestampRecord();
      try
      {
         tsr.readFields(p.getDataInput());

         String rn = transfer.getRealName();
         DebugLogger.logDebug("Requests",
               "\tEOFRequest: ss=" + Boolean.valueOf(transfer.isFinished()).toString()
                     + " rn=" + rn + " n=" + transfer.getName() + " t="
                     + Long.toHexString(tsr.getTimestamp().getTime() / 1000)
                     + " cs=" + Integer.toHexString(tsr.getCount()));

         // Pending bytes are written first so the file and the running checksum are complete
         // before the checks below.
         if (transfer.getBufferLength() != 0)
         {
            iResult = transfer.writeBuffer();
         }
         if (iResult == ResultCodes.success)
         {
            if (!OSFile.validDirectoryPath(rn))
            {
               iResult = ResultCodes.notWritable;

               String sErr = "EOFRequest: " +
                   StringResolver.getString2(R.string.ACCESS_DENIED)
                     + transfer.getName();

               getHandler().getSession().showError(sErr);

               DebugLogger.logError("Requests", "\t" + sErr);
                  
               return iResult;

            }

            // The comparison only applies to uncompressed transfers; a mismatch returns the CRC
            // code before any rename happens.
            if (!(transfer.isCompressed()) &&
               (transfer.getChecksum() != tsr.getCount()))
            {
               iResult = ResultCodes.reserved23; // CRC error

               String sErr = "EOFRequest " + StringResolver.getString2(
                     R.string.CRC_ERROR) + transfer.getName();

               getHandler().getSession().showError(sErr);

               DebugLogger.logError("Requests", "\t" + sErr);

               return iResult;
            }

            // if this is a compressed targetfile, then expand the file before
            // renaming.

            if (transfer.isFlushed())
            {
               // flushed is set only by the diff flag in handle; expansion switches realName to
               // the expanded output that is renamed below.
               rc2 = preCompressFile();
               if (rc2 != ResultCodes.success)
               {
                  return rc2;    
               }
            }

            OSFile fd;
            // finished is set by the safe or diff flag; without either, the data was written
            // directly to name and nothing moves.
            if (transfer.isFinished())
            {
               // When aborted, only realName is deleted and the data is discarded. Otherwise the
               // file at name is deleted first so the rename from realName lands on a cleared
               // path.
               fd = new OSFile(
                  transfer.isAborted() ? transfer.getRealName() : transfer.getName());
               String n = transfer.isAborted() ? transfer.getRealName() : transfer.getName();

               fd.delete();
               DebugLogger.logDebug("Requests", "\tDel file - " + n);
               if (!transfer.isAborted())
               {
                  OSFile fnew = new OSFile(transfer.getRealName());

                  DebugLogger.logDebug("Requests", "\tRenaming from " + fnew + " to " + n);

                  if (!fnew.renameTo(fd))
                  {
                     String sErr = "EOFRequest: " + StringResolver.getString2(
                           R.string.RENAME_ERROR) +
                             fnew + " to " + n;

                     getHandler().getSession().showError(sErr);

                     DebugLogger.logError("Requests", "\t" + sErr);

                     return ResultCodes.notWritable;
                  }
                  else
                  {

                     try
                     {
                        // Attribute and time are best effort; a failure is logged and the transfer
                        // still succeeds.
                        OSFile.setAttribute(OSFile.formatPath(transfer.getName()),
                              1);
                     }
                     catch (Exception setAttribute_e)
                     {
                        // hope that is okay, we're not critical to this.
                        DebugLogger.logDebug("Requests", "\tEOFRequest setAttribute exception" +
                              setAttribute_e.getLocalizedMessage());
                     }

                     try
                     {
                        OSFile.setTime(OSFile.formatPath(transfer.getName()),
                        tsr.getTimestamp().getTime());
                     }
                     catch (Exception setTime_e)
                     {
                        // hope that is okay, we're not critical to this.
                        DebugLogger.logDebug("Requests", "\tEOFRequest setTime exception" +
                              setTime_e.getLocalizedMessage());
                     }                    

                  }
               }
            }

            // send any ready file ack

            Packet net = getHandler().getSession().getChannel().createPacket();
            // The reply, a single byte of value 9, is sent after every EOF that passes the checks
            // above, whether or not a rename happened.
            net.getDataOutput().writeByte(9);
            getHandler().getSession().getChannel().sendPacket(net);

            // Elapsed time is measured from the transfer's start date to now and is only logged.
            long startMillis = this.transfer.getStartDate().getTime();
            long endMillis = (new Date()).getTime();
            long elapsedMillis = endMillis - startMillis;

            DebugLogger.logDebug("Requests",
            "-+-+-+File receive of " + this.transfer.getRealName() + " took " + elapsedMillis + " milliseconds");

         }

      }
      catch (Exception e)
      {
         String sErr = "EOFRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) +
            e.getLocalizedMessage();

         getHandler().getSession().showError(sErr);
         DebugLogger.logError("Requests", "\t" + sErr);

         // Any exception cancels the transfer and returns error rather than done.
         this.cancel();
         iResult = ResultCodes.error;
      }
      //override the status code, its used for special purposes and does not
      // indicate error/success of transport
      iResult = (iResult == ResultCodes.success) ? ResultCodes.done
            : iResult;

      DebugLogger.logDebug("Requests",
            "\tEND - bt= " + transfer.getBytesProcessed() + " dl= "
                  + transfer.getBufferLength() + " cs= "
                  + transfer.getChecksum());

      // Phase code 1 marks the end of the transfer; finishTransfer then flushes any leftover
      // buffer.
      getHandler().getSession().reportProgress(transfer, false, 1);

      // cleanup
      finishTransfer();

      return iResult;

   }

   /**
    * Marks the transfer active, which receiveData treats as stopped, logs the state, and reports
    * progress with the abort flag true and code 0. No file is deleted here.
    */
   public void cancel()
   {
      DebugLogger.logDebug("Requests", "\tCancel of ReceiveFileRequest");

      transfer.setActive(true);
      transfer.logState();

      DebugLogger.logDebug("Requests",
            "\tABORT - bt= " + transfer.getBytesProcessed() + " dl= "
                  + transfer.getBufferLength() + " cs= "
                  + transfer.getChecksum());

      getHandler().getSession().reportProgress(transfer, true, 0);
   }

   boolean isFinished()
   {
      return transfer.isOpen();
   }

   /**
    * @return the handler
    */
   public RequestDispatcher getHandler()
   {
      return handler;
   }

   /**
    * Expands the pre-suffixed body received in diff mode into the safe-suffixed name, then deletes
    * the compressed file. Returns expandFile's code; handleEof aborts before renaming if it is not
    * success.
    */
   public int preCompressFile()
   {
     
      // rtn becomes safe file name
      String rtn = ModeSuffixes.addSafeSuffix(this.transfer.getName());
      String rn = this.transfer.getRealName();

      // realName now names the expanded output, so the rename in handleEof moves that file onto
      // name.
      transfer.setRealName(rtn);

      DebugLogger.logDebug("Requests",
            "\tpreCompressFile - (pfn:sfn) - " + rn + ":" + rtn);

      try
      {
         File fdel = new File(rtn);
         DebugLogger.logDebug("Requests", "\tdeleting " + rtn);
         // Any stale output from an earlier attempt is removed before expansion writes the new
         // one.
         fdel.delete();
      }
      catch (Exception efdel)
      {

      }
      
      getHandler().getSession().showStatus(
         String.format(StringResolver.getString2(
               R.string.IDS_FILEXFER_EXPAND),transfer.getName()));

      int iResult = expandFile(rn, rtn);

      if (iResult == ResultCodes.success)
      {
         getHandler().getSession().showStatus(String.format(
         StringResolver.getString2(R.string.IDS_FILEXFER_EXPAND_COMPLETE),        		 
         transfer.getName()));
      }

      try
      {
         // The compressed source is deleted whether or not the expansion succeeded.
         new File(rn).delete();
         DebugLogger.logDebug("Requests", "\tdeleting " + rn);
      }
      catch (Exception edel)
      {

      }

      return iResult;

   }
}
