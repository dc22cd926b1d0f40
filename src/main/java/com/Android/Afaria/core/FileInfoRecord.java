/*
 * Base for typed records kept in a little-endian file. openFile opens the file and at once reads
 * or writes a header whose id, offset (the subclass's type code) and length must match; readRecord
 * and writeRecord then move one record at a time, and closeFile releases the streams. Each record
 * holds three shorts, the position, the date and the subclass fields, then the label and any
 * subclass extra data. The fixed length, which subclasses grow with extendFixedLength, is written
 * into each record so a reader can skip fixed bytes it does not parse. Calls must follow this
 * order, since reader and writer are null until openFile succeeds.
 */
package com.Android.Afaria.core;

import com.Android.Afaria.core.request.ResultCodes;
import com.Android.Afaria.tools.DebugLogger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import unnamed.DataIoUtils;
import unnamed.IdRangeRecord;
import unnamed.LittleEndianInput;
import unnamed.LittleEndianOutput;

public abstract class FileInfoRecord
{
  private String label;
  private long position;
  private Date date;
  private DataInput reader = null;
  private DataOutput writer = null;
  private int fixedLength;
  private FileOutputStream outStream;
  private FileInputStream inStream;

  /**
   * Written as the header offset and required to match on read, so a file opened with the wrong
   * record class is rejected.
   */
  private final int type;

  /*---------------------------------------------------------------------------*/

  // Header record read and written at the start of the file
  protected IdRangeRecord header;


  public FileInfoRecord(int type)
  {
    // Runs any overriding reset before subclass field initializers.
    reset();
    this.type = type;
    // Base fixed size in bytes; subclass constructors add their own field bytes to it.
    fixedLength = 18;
    header = new IdRangeRecord();
  }

  protected int readFields(DataInput in) throws IOException
  { 
    return ResultCodes.success;
  }
  
  protected int writeFields(DataOutput out) throws IOException
  { 
    return ResultCodes.success;
  }

  /*---------------------------------------------------------------------------*/

  public int openFile(String fileName, boolean read)
  {
    int result = ResultCodes.success;

    try
    {
      // Reading wraps the file in a little-endian reader; writing deletes any existing file first
      // and then creates it anew.
      if (read)
      {
        inStream = new FileInputStream(fileName);
        reader = new LittleEndianInput(inStream);        
      }
      else 
      {
        new File(fileName).delete();
        outStream = new FileOutputStream(fileName);
        writer = new LittleEndianOutput(outStream);
      }
    }
    catch (IOException e)
    {
      DebugLogger.logError("Core", "FileInfoRec.openFile");
      // An open failure in either mode reports notWritable and skips the header step.
      result = ResultCodes.notWritable;
    }

    // On success the header is checked or written straight away, leaving the stream at the first
    // record.
    if (result == ResultCodes.success)
    {
      if (read)
      {
        result = readHeader();
      }
      else
      {
        result = writeHeader();
      }
    }

    return result;
  }

  public void reset()
  { 
    // Clears only label, position and date; streams, type and fixedLength stay as they are, so
    // resetting between records keeps the file open.
    label = new String();
    position = 0;
    date = null;
  }

  public final void setLabel(String label)
  {
    this.label = label;
  }

  public final void setDate(Date date)
  {
    this.date = date;
  }

  protected abstract int getExtraLength();

  protected int readExtra(DataInput fileReader) throws IOException
  {
    return ResultCodes.success;
  }

  protected int writeExtra(DataOutput fileWriter)
  {
    return ResultCodes.success;
  }

  public String getName() 
  {
    return "";
  }

  /*---------------------------------------------------------------------------*/

  public final void setPosition(int position)
  {
    this.position = position;
  }

  protected final void extendFixedLength(int value)
  {
    fixedLength += value;
  }

  public final long getPosition()
  {
    return position;
  }

  public final Date getDate()
  {
    return date;
  }

  public final String getLabel()
  {
    return label;
  }

  public final int closeFile()
  {
    int result = ResultCodes.success;

    try
    {
      // Streams already null are skipped, so calling this twice returns success the second time as
      // well.
      if (outStream != null)
      {
        outStream.close();
        outStream = null;
      }
      if (inStream != null)
      {
        inStream.close();
        inStream = null;
      }
      
      if (reader != null)
      {
        reader = null;
      }
      if (writer != null)
      {
        writer = null;
      }
    }
    catch (IOException e)
    {
      DebugLogger.logError("Core", "FileInfoRec.closeFile");
      result = ResultCodes.notWritable;
    }
    
    return result;
  }

  public int readRecord()
  {
    return readVariableRecord();
  }
  
  public int writeRecord()
  {
    return writeVariableRecord();
  }
  
  protected final int readVariableRecord()
  {
    int length;
    int result = ResultCodes.success;

    try
    {
      // The total record length is read and discarded; only the stored fixed length is used below.
      reader.readUnsignedShort();

      length = reader.readUnsignedShort();
      // The stored label size is ignored too, since the label is read as a string after the skip.
      reader.readUnsignedShort();
      position = reader.readLong();
      date = DataIoUtils.readDate(reader);

      result = readFields(reader);
      if (result != ResultCodes.success)
      {
        return result;
      }
      
      // Skip the rest of the fixed-length part.
      int count = length - fixedLength;
      // Example: a file written with a 35-byte fixed part, read by a class whose fixedLength is
      // 32, skips 3 bytes; equal lengths skip none.
      reader.skipBytes(count);

      label = DataIoUtils.readString(reader, -1);
      result = readExtra(reader);
      if (result != ResultCodes.success)
      {
        return result;
      }

   }
    catch (EOFException e)
    {
      // Running out of data maps to eof rather than an error; other IO failures report
      // notWritable.
      result = ResultCodes.eof;
    }
    catch (IOException e2)
    {
      DebugLogger.logError("Core", "FileInfoRec.readVariableLengthRec ");
      result = ResultCodes.notWritable;
    }

    return result;
  }

  protected int writeVariableRecord()
  {
    int result = ResultCodes.success;
    
    try
    {
      byte[] temp = label.getBytes("UTF-8");
      // Total length = fixed part + UTF-8 label bytes + 1 + extra length. Example: fixedLength 32
      // and label "ab" give 32+2+1+0 = 35, and the label size written below is 3.
      short length = (short)(fixedLength + temp.length + 1 + getExtraLength());

      writer.writeShort(length);

      // Written second so readVariableRecord can tell how many fixed bytes to skip past the fields
      // it knows.
      writer.writeShort(fixedLength);
      
      DebugLogger.logDebug("Core", "\tWriting FIR: " + Integer.valueOf(length).toString() + ":" + Integer.valueOf(fixedLength).toString());

      
      writer.writeShort(temp.length + 1);
      writer.writeLong((int)position);
      DataIoUtils.writeDate(writer, date);

      result = writeFields(writer);
      if (result != ResultCodes.success)
      {
        return result;
      }
      
      DataIoUtils.writeString(writer, label, -1);

      result = writeExtra(writer);
      if (result != ResultCodes.success)
      {
        return result;
      }
    }
    catch (EOFException e)
    {
      DebugLogger.logError("Core", "FileInfoRec.writeVariableLengthRec EOF at " + e);
      result = ResultCodes.eof;
    }
    catch (IOException e2)
    {
      DebugLogger.logError("Core", "FileInfoRec.writeVariableLengthRec ");
      result = ResultCodes.notWritable;
    }

    return result;
  }
  
  protected final int readHeader()
  {
    int result = ResultCodes.success;
    try
    {
      int length;
      long offset;
      int id;

      header.readFields(reader);

      id = header.getId();
      offset = header.getOffset();
      length = header.getLength();

      // All three header fields must match exactly; any difference returns reserved1392 instead of
      // success.
      if(id != -11252136 || offset != type || length != 2)
      {
        result = ResultCodes.reserved1392;
      }
    }
    catch (EOFException e)
    {
      DebugLogger.logError("Core", "FileInfoRec.readHeader EOF at " + e);
      result = ResultCodes.eof;
    }
    catch (IOException e2)
    {
      DebugLogger.logError("Core", "FileInfoRec.readHeader ");
      result = ResultCodes.notWritable;
    }
    return result;
  }

  protected final int writeHeader()
  {
    int result = ResultCodes.success;
    try
    {
      // Writing header
      header.setId(-11252136);
      // The record type code goes into the offset field, which readHeader compares with type.
      header.setOffset(type);
      header.setLength(2);
      header.writeFields(writer);
    }
    catch (IOException e)
    {
      DebugLogger.logError("Core", "FileInfoRec.writeHeader ");
      result = ResultCodes.notWritable;
    }
    return result;
  }
  
  @Override
  public String toString()
  {
    return label + " " + position + " " + date;
  }
}
