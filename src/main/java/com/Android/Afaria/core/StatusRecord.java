/*
 * Status record layout for the FileInfoRecord file format. It adds 17 fixed bytes (int flags, int
 * index, byte kind, int size and int count, read and written in that order) and no extra data. Its
 * own type code makes readHeader accept only files written for this record. Flags form a bit set:
 * the mark methods only OR bits in, and only reset clears them.
 */
package com.Android.Afaria.core;

import com.Android.Afaria.core.request.ResultCodes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class StatusRecord extends FileInfoRecord
{
  int flags;
  int index;
  byte kind;
  int size;
  int count;

  public StatusRecord()
  {
    super(-11384508);
    reset();
    // 17 = 4+4+1+4+4, so the fixed part grows from 18 to 35 bytes.
    extendFixedLength(17);
  }

  public void setFlags(int value)
  {
    this.flags = value;
  }

  @Override
  protected int getExtraLength()
  {
    return 0;
  }

  public void setIndex(int value)
  {
    this.index = value;
  }

  public void setSize(int value)
  {
    this.size = value;
  }

  public int getFlags()
  {
    return this.flags;
  }

  public void markFlag10()
  {
    // Bits are OR-ed in, so marking twice changes nothing and other bits stay set; after markFlag1
    // and markFlag10, toString shows the flags as 11 in hex.
    this.flags |= 0x10;
  }

  public void markFlag1()
  {
    this.flags |= 1;
  }

  public void markFlag20()
  {
    this.flags |= 0x20;
  }

  public void markFlag2()
  {
    this.flags |= 2;
  }

  @Override
  protected int readFields(DataInput fileReader) throws IOException
  {
    this.flags = fileReader.readInt();
    this.index = fileReader.readInt();
    this.kind = fileReader.readByte();
    this.size = fileReader.readInt();
    this.count = fileReader.readInt();
    return ResultCodes.success;
  }

  @Override
  protected int writeFields(DataOutput fileWriter) throws IOException
  {
    fileWriter.writeInt(this.flags);
    fileWriter.writeInt(this.index);
    fileWriter.writeByte(this.kind);
    fileWriter.writeInt(this.size);
    fileWriter.writeInt(this.count);
    return ResultCodes.success;
  }

  @Override
  public void reset()
  {
  super.reset();
    this.flags = 0;
    this.index = 0;
    this.kind = 0;
    this.size = 0;
    this.count = 0;
  }
  
  @Override
  public String toString()
  {
    return super.toString() + " " + Integer.toHexString(flags);
  }

}
