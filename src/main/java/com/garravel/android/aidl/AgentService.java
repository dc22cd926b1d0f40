/*
 * Defines the binder protocol for calls into the agent. The proxy writes a descriptor token and
 * the arguments into a Parcel, then transacts it with a fixed transaction code. On the receiving
 * side, the stub's onTransact checks the token, reads the arguments, calls the concrete
 * sendCommand or register, and writes a no-exception header and the result into the reply. A
 * nullable Parcelable travels as an int flag: 1 followed by its fields, or 0 for null.
 */
package com.garravel.android.aidl;

/*
 * AIDL interface that describes the channel between the Agent and other local applications
 * 
 */
public interface AgentService extends android.os.IInterface {

	abstract class AgentServiceStub extends android.os.Binder implements com.garravel.android.aidl.AgentService {
		private static final String DESCRIPTOR = "com.garravel.android.aidl.IMDMAgentService";

		/**
		 * Cast an IBinder object into an com.garravel.android.aidl.AgentService
		 * interface, generating a proxy if needed.
		 */
		public static com.garravel.android.aidl.AgentService asInterface(android.os.IBinder obj) {
			// A null binder gives null rather than a proxy, so a caller such as
			// CommandBase.execute needs a binder that bindService actually delivered.
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface returns an attached stub when the binder lives in this process,
			// so in-process calls are direct. Any other binder is wrapped in a proxy that marshals
			// each call.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.garravel.android.aidl.AgentService))) {
				return ((com.garravel.android.aidl.AgentService) iin);
			}
			return new com.garravel.android.aidl.AgentService.AgentServiceStub.AgentServiceProxy(obj);
		}

		/**
		 * Get the default implementation for AgentService, used when a
		 * transaction is not handled by the remote side.
		 */
		public static com.garravel.android.aidl.AgentService getDefaultImpl() {
			// This is null unless something assigns sDefaultImpl. The proxy turns to it only when
			// transact returns false.
			return com.garravel.android.aidl.AgentService.AgentServiceStub.AgentServiceProxy.sDefaultImpl;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				// Answers an interface query with the descriptor, so a caller can learn which
				// interface this binder serves.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_sendCommand: {
					// enforceInterface compares the token the proxy wrote with writeInterfaceToken
					// against DESCRIPTOR. It rejects the parcel before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					com.garravel.android.aidl.ServiceResponse _result = this.sendCommand(_arg0);
					reply.writeNoException();
					// This 1/0 flag must match the proxy's readInt that decides whether a
					// ServiceResponse follows.
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_register: {
					data.enforceInterface(DESCRIPTOR);
					com.garravel.android.aidl.RegisterRequest _arg0;
					// Mirrors the proxy's writeInt(1) or writeInt(0). The flag comes first, and
					// the request fields are read only when it is non-zero.
					if ((0 != data.readInt())) {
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
			}
			// Codes other than the two handled here fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class AgentServiceProxy implements com.garravel.android.aidl.AgentService {
			/**
			 * This is static, so every proxy shares one fallback implementation.
			 */
			public static com.garravel.android.aidl.AgentService sDefaultImpl;
			private android.os.IBinder mRemote;

			AgentServiceProxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public com.garravel.android.aidl.ServiceResponse sendCommand(java.lang.String payload)
					throws android.os.RemoteException {
				// Both Parcels come from a pool. The finally block recycles them on every exit,
				// including the early default-implementation return and thrown exceptions.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				com.garravel.android.aidl.ServiceResponse _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(payload);
					// With flags 0 this is a blocking two-way call; _reply is filled when transact
					// returns.
					boolean _status = mRemote.transact(TRANSACTION_sendCommand, _data, _reply, 0);
					if (_status == false && AgentService.AgentServiceStub.getDefaultImpl() != null) {
						return AgentService.AgentServiceStub.getDefaultImpl().sendCommand(payload);
					}
					// readException rethrows an exception the stub recorded; otherwise it consumes
					// the writeNoException header so the result flag can be read next.
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = com.garravel.android.aidl.ServiceResponse.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public com.garravel.android.aidl.ServiceResponse register(com.garravel.android.aidl.RegisterRequest request)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				com.garravel.android.aidl.ServiceResponse _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((request != null)) {
						_data.writeInt(1);
						request.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					boolean _status = mRemote.transact(TRANSACTION_register, _data, _reply, 0);
					if (_status == false && AgentServiceStub.getDefaultImpl() != null) {
						return AgentServiceStub.getDefaultImpl().register(request);
					}
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = com.garravel.android.aidl.ServiceResponse.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION: sendCommand is +0 and register is +1.
		 * Both sides must agree on them, so renumbering changes the wire protocol.
		 */
		static final int TRANSACTION_sendCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
	}

    public com.garravel.android.aidl.ServiceResponse sendCommand(java.lang.String payload) throws android.os.RemoteException;
	public com.garravel.android.aidl.ServiceResponse register(com.garravel.android.aidl.RegisterRequest request) throws android.os.RemoteException;
}
