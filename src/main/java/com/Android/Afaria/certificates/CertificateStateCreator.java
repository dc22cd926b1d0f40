/*
 * Parcelable.Creator that rebuilds CertificateState objects through CertificateState's Parcel
 * constructor. The raw-typed createFromParcel and newArray overrides hand off to the typed
 * fromParcel and createArray.
 */
package com.Android.Afaria.certificates;

import android.os.Parcel;
import android.os.Parcelable;

final class CertificateStateCreator implements
        Parcelable.Creator {
    
    public CertificateState fromParcel(Parcel source) {
        return new CertificateState(source);
        
    }
    

    public CertificateState[] createArray(int size) {
        return new CertificateState[size];
    }
   

	@Override
	public Object createFromParcel(Parcel source) {
		return fromParcel(source);
	}


	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}

}
