package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One application that the MMEP service manages, with its install/uninstall counts and its disabled
 * flags (1 = set), as returned by AppControlManager.getManagedApps.
 */
public class SamsungManagedAppInfo implements Parcelable {
  public String appPackage;
  public int installCount;
  public int uninstallCount;
  public int appDisabled;
  public int installationDisabled;
  public int uninstallationDisabled;

  public static final Parcelable.Creator<SamsungManagedAppInfo> CREATOR =
      new Parcelable.Creator<SamsungManagedAppInfo>() {

    @Override
    public SamsungManagedAppInfo createFromParcel(Parcel in) {
      SamsungManagedAppInfo info = new SamsungManagedAppInfo();
      info.appPackage = in.readString();
      info.installCount = in.readInt();
      info.uninstallCount = in.readInt();
      info.appDisabled = in.readInt();
      info.installationDisabled = in.readInt();
      info.uninstallationDisabled = in.readInt();
      return info;
    }

    @Override
    public SamsungManagedAppInfo[] newArray(int size) {
      return new SamsungManagedAppInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /** The write order must match CREATOR. */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(appPackage);
    parcel.writeInt(installCount);
    parcel.writeInt(uninstallCount);
    parcel.writeInt(appDisabled);
    parcel.writeInt(installationDisabled);
    parcel.writeInt(uninstallationDisabled);
  }
}
