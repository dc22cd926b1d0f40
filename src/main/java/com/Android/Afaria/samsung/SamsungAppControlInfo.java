/*
 * Carries a package name and an optional list of package names across a Parcel. listCount decides
 * whether the list is written at all, and the reader follows the same rule. A count of zero or
 * less produces a null list on the reading side.
 */
package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SamsungAppControlInfo implements Parcelable {
  public List<String> packages;
  public String packageName;
  private int listCount = 0;

  public static final Parcelable.Creator<SamsungAppControlInfo> CREATOR =
      new Parcelable.Creator<SamsungAppControlInfo>() {

    @Override
    public SamsungAppControlInfo createFromParcel(Parcel in) {
      return new SamsungAppControlInfo(in);
    }

    @Override
    public SamsungAppControlInfo[] newArray(int size) {
      return new SamsungAppControlInfo[size];
    }
  };

  private SamsungAppControlInfo(Parcel inParcel) {
    packageName = inParcel.readString();
    // The count read here decides whether a list follows, matching writeToParcel.
    listCount = inParcel.readInt();
    if (listCount > 0) {
      packages = new ArrayList<String>();
      inParcel.readStringList(packages);
    } else {
      packages = null;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(packageName);
    parcel.writeInt(listCount);
    // The written count, not packages.size(), tells the reader whether a list follows.
    if (listCount > 0) {
      parcel.writeStringList(packages);
    }
  }
}
