/*
 * Declares the four calls the agent makes into this client, along with the stub that dispatches
 * them. onTransact reads each call's arguments from the incoming Parcel and invokes the matching
 * method implemented by a subclass. It then writes a no-exception header and the result into the
 * reply, encoding a null ServiceResponse as a 0 flag. A caller must write the same descriptor
 * token and use the same transaction codes.
 */
package com.garravel.android.aidl;

public interface ClientService extends android.os.IInterface {

	abstract class ClientServiceStub extends android.os.Binder implements com.garravel.android.aidl.ClientService {
		private static final String DESCRIPTOR = "com.garravel.android.aidl.IMDMClientService";

		/** Construct the stub and attach it to the interface. */
		public ClientServiceStub() {
			// attachInterface registers this stub under DESCRIPTOR. After that,
			// queryLocalInterface in the same process returns the stub itself instead of needing a
			// proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_register: {
					// Rejects a parcel whose interface token is not this descriptor before reading
					// any argument.
					data.enforceInterface(DESCRIPTOR);
					com.garravel.android.aidl.RegisterRequest _arg0;
					// A 0 flag means the caller sent no request object, and register then receives
					// null.
					if (0 != data.readInt()) {
						_arg0 = com.garravel.android.aidl.RegisterRequest.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					com.garravel.android.aidl.ServiceResponse _result = this.register(_arg0);
					reply.writeNoException();
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_configure: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					// readString can produce null. The configure implementation treats a null
					// account as a failed configuration and deletes the account config.
					_arg0 = data.readString();
					com.garravel.android.aidl.ServiceResponse _result = this.configure(_arg0);
					reply.writeNoException();
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_getPolicies: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					com.garravel.android.aidl.ServiceResponse _result = this.getPolicies(_arg0);
					reply.writeNoException();
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_requestConfig: {
					data.enforceInterface(DESCRIPTOR);
					// requestConfig takes no arguments, so nothing is read after the interface
					// token.
					com.garravel.android.aidl.ServiceResponse _result = this.requestConfig();
					reply.writeNoException();
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
			}
			// Any code other than these four falls back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Numbering from FIRST_CALL_TRANSACTION: register +0, configure +1, getPolicies +2,
		 * requestConfig +3. The calling side must use the same numbers.
		 */
		static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_configure = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getPolicies = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_requestConfig = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
	}

	com.garravel.android.aidl.ServiceResponse register(com.garravel.android.aidl.RegisterRequest registerRequest);

	com.garravel.android.aidl.ServiceResponse configure(java.lang.String configurationData);

	com.garravel.android.aidl.ServiceResponse getPolicies(java.lang.String policies);

	com.garravel.android.aidl.ServiceResponse requestConfig();
}
