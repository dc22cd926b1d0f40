package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data use of one application (uid) over Wi-Fi and mobile, as returned by
 * AppControlManager.getNetworkStats.
 */
public class SamsungNetworkStats implements Parcelable {
  public int uid;
  public long wifiRxBytes;
  public long wifiTxBytes;
  public long mobileRxBytes;
  public long mobileTxBytes;

  public static final Parcelable.Creator<SamsungNetworkStats> CREATOR =
      new Parcelable.Creator<SamsungNetworkStats>() {

    @Override
    public SamsungNetworkStats createFromParcel(Parcel in) {
      SamsungNetworkStats stats = new SamsungNetworkStats();
      stats.uid = in.readInt();
      stats.wifiRxBytes = in.readLong();
      stats.wifiTxBytes = in.readLong();
      stats.mobileRxBytes = in.readLong();
      stats.mobileTxBytes = in.readLong();
      return stats;
    }

    @Override
    public SamsungNetworkStats[] newArray(int size) {
      return new SamsungNetworkStats[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /** The write order must match CREATOR. */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(uid);
    parcel.writeLong(wifiRxBytes);
    parcel.writeLong(wifiTxBytes);
    parcel.writeLong(mobileRxBytes);
    parcel.writeLong(mobileTxBytes);
  }
}
