package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration record exchanged with the mail app's agent service over Binder. packageName and
 * className name the service to bind to, action the intent action of that bind; clientPackage and
 * clientService name this app's AfariaNitrodeskClientService, which the agent binds back to.
 * source is 0 for a first registration and 1 for the answer to it.
 */
public class RegisterRequest implements Parcelable {

    public String packageName;

    public String className;

    public String clientPackage;

    public String clientService;

    public int source;

    public String action;

    public RegisterRequest() {
    }

    protected RegisterRequest(Parcel in) {
        packageName = in.readString();
        className = in.readString();
        clientPackage = in.readString();
        clientService = in.readString();
        source = in.readInt();
        action = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeString(clientPackage);
        dest.writeString(clientService);
        dest.writeInt(source);
        dest.writeString(action);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>() {
        @Override
        public RegisterRequest createFromParcel(Parcel in) {
            return new RegisterRequest(in);
        }

        @Override
        public RegisterRequest[] newArray(int size) {
            return new RegisterRequest[size];
        }
    };
}
