/*
 * Carries a channel ID, an original ID and an original TID string that can pass between Android
 * components as a Parcel or be written with Java serialization. The Parcel constructor and
 * writeToParcel must keep the same field order: int, int, string.
 */
package com.Android.Afaria.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Channel information: channel ID, original ID and original TID.
 */
public class XecChannelInfo implements Parcelable, Serializable, Cloneable
{
  /**
   * Fixed at 1 so serialized instances stay readable; changing it makes previously written streams
   * fail to deserialize.
   */
  static final long serialVersionUID = 1L;

  /**
   * Defaults used by the no-argument constructor: 0, 0 and an empty TID string.
   */
  public int                lID              = 0;
  public int                lOriginalID      = 0;
  public String             pszOriginalTID   = "";

  public XecChannelInfo()
  {

  }

  public XecChannelInfo( int id, int originalId, String originalTid )
  {
    lID = id;
    lOriginalID = originalId;
    pszOriginalTID = originalTid;
  }

  /**
   * Reads in exactly the order writeToParcel writes; reordering either side would put values into
   * the wrong fields.
   */
  public XecChannelInfo( Parcel in )
  {
    // read back fields from this parcel
    lID = in.readInt();
    lOriginalID = in.readInt();
    pszOriginalTID = in.readString();
  }

  @Override
  public int describeContents ()
  {
    // 0 means the parcel holds no special objects such as file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel ( Parcel dest, int flags )
  {
    // Write out the data
    dest.writeInt( lID );
    dest.writeInt( lOriginalID );
    dest.writeString( pszOriginalTID );
  }

  /**
   * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays; it must
   * be a public static field with this exact name.
   */
  public static final Parcelable.Creator<XecChannelInfo> CREATOR = new Parcelable.Creator<XecChannelInfo>() {
                                                                   public XecChannelInfo createFromParcel ( Parcel in )
                                                                   {
                                                                     return new XecChannelInfo( in );
                                                                   }

                                                                   public XecChannelInfo[] newArray ( int size )
                                                                   {
                                                                     return new XecChannelInfo[size];
                                                                   }
                                                                   };
}
