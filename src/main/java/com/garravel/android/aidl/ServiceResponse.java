package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a call between this app and the mail app's agent: code 0 is success, message the
 * answer's text (for a policies request, the policies XML).
 */
public class ServiceResponse implements Parcelable {

    private final int code;

    private final String message;

    public ServiceResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    protected ServiceResponse(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ServiceResponse> CREATOR = new Parcelable.Creator<ServiceResponse>() {
        @Override
        public ServiceResponse createFromParcel(Parcel in) {
            return new ServiceResponse(in);
        }

        @Override
        public ServiceResponse[] newArray(int size) {
            return new ServiceResponse[size];
        }
    };
}
