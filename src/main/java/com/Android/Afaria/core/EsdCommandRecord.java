/*
 * Describes one command record read from or written to a record file through FileInfoRecord.
 * readFields and writeFields handle the 14 fixed bytes that the constructor adds to the base
 * length: two bytes, two ints and two unsigned shorts, in that order. readExtra reads a trailing
 * path string only when the stored name length is non-zero. The type code passed to the base
 * constructor is the value readHeader compares with the file header.
 */
package com.Android.Afaria.core;

import com.Android.Afaria.core.request.ResultCodes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import unnamed.DataIoUtils;

public class EsdCommandRecord extends FileInfoRecord
{
  private byte command;
  private byte option;
  private int fileSize;
  private int fileTime;
  private int nameLength;
  private int entryCount;

  private String path="";

  public EsdCommandRecord()
  {
    // The base constructor has already run reset once, before this class's field initializers, so
    // reset runs again here to clear the fields.
    super(-12299451);
    reset();
    // 14 = 1+1+4+4+2+2 bytes of readFields; since reset never touches fixedLength, the fixed part
    // stays at 18+14 = 32 bytes.
    extendFixedLength(14);
  }

  @Override
  protected int getExtraLength()
  {
    // No bytes are counted beyond the label, so the record length written covers only the fixed
    // part and the label.
    return 0;
  }

  @Override
  public String getName()
  {
    return this.path;
  }

  public int getSize()
  {
    return this.fileSize;
  }

  public byte getCommand()
  {
    return this.command;
  }

  @Override
  protected int readExtra(DataInput fileReader)
      throws IOException
  {
    this.path = "";
    // nameLength only signals whether a path follows; the string itself is read by
    // DataIoUtils.readString with -1, not by that length.
    if (this.nameLength != 0)
    {
      this.path = DataIoUtils.readString(fileReader, -1);
    }
    return ResultCodes.success;
  }

  public String commandName(byte cmd)
  {
    switch (cmd)
    {
      case 0:
        return "ESD_SEND_UPDATE";
      case 1:
        return "ESD_SEND_NEWER";
      case 2:
        return "ESD_COMPARE_UPDATE";
      case 3:
        return "ESD_COMPARE_NEWER";
      case 4:
        return "ESD_MAKEDIR";
    }

    // Codes outside 0 to 4 give a fallback text, e.g. 7 gives "Unknown cmd 7".
    return "Unknown cmd " + cmd;
  }

  @Override
  protected int readFields(DataInput fileReader)
      throws IOException
  {
    this.command = fileReader.readByte();
    this.option = fileReader.readByte();
    this.fileSize = fileReader.readInt();
    this.fileTime = fileReader.readInt();
    this.nameLength = fileReader.readUnsignedShort();
    this.entryCount = fileReader.readUnsignedShort();

    return ResultCodes.success;
  }

  @Override
  protected int writeFields(DataOutput fileWriter)
      throws IOException
  {
    fileWriter.write(this.command);
    fileWriter.write(this.option);
    fileWriter.writeInt(this.fileSize);
    fileWriter.writeInt(this.fileTime);
    fileWriter.writeShort(this.nameLength);
    fileWriter.writeShort(this.entryCount);

    return ResultCodes.success;
  }

  @Override
  public void reset()
  {
  super.reset();
    this.command = 0;
    this.option = 0;
    this.fileSize = 0;
    this.fileTime = 0;
    this.nameLength = 0;
    this.entryCount = 0;
    this.path = "";
  }

  @Override
  public String toString()
  {
    return super.toString() + " " + commandName(command);
  }
}
