/*
 * Wraps one java.security.cert.Certificate so it can cross an Android Parcel. The public field is
 * written with writeValue and read back with readValue as a single generic parcel value.
 */
package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.cert.Certificate;

public class ParcelableCertificate implements Parcelable {
  public static final Parcelable.Creator<ParcelableCertificate> CREATOR =
      new Parcelable.Creator<ParcelableCertificate>() {
    @Override
    public ParcelableCertificate createFromParcel(Parcel in) {
      return new ParcelableCertificate(in);
    }
    @Override
    public ParcelableCertificate[] newArray(int size) {
      return new ParcelableCertificate[size];
    }
  };
  public Certificate certificate;

  public ParcelableCertificate() {}

  private ParcelableCertificate(Parcel in) {
    // The class loader of Certificate is used to resolve the stored value's class. The cast
    // expects exactly what writeToParcel wrote.
    certificate =
        (Certificate)in.readValue(Certificate.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeValue(certificate);
  }
}
