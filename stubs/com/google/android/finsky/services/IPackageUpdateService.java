package com.google.android.finsky.services;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's package update service interface (a private AIDL of the Play Store app,
 * served by no registry), bound with the action com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE.
 * The one call the project makes, a(packageName, params), asks the Play Store to update a package and
 * answers a bundle whose "success" tells whether the update started. Stub.asInterface hands back the
 * service itself when it lives in this process (a test binds one), else a proxy that sends the call
 * through the binder. On a device without the Play Store the bind fails before any of this is reached.
 */
public interface IPackageUpdateService extends IInterface {
    String DESCRIPTOR = "com.google.android.finsky.services.IPackageUpdateService";

    Bundle a(String packageName, Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements IPackageUpdateService {
        static final int TRANSACTION_a = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPackageUpdateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPackageUpdateService) {
                return (IPackageUpdateService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_a) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String packageName = data.readString();
            Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            Bundle result = a(packageName, params);
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        private static class Proxy implements IPackageUpdateService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle a(String packageName, Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    writeBundle(data, params);
                    remote.transact(TRANSACTION_a, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
