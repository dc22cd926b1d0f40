package com.sec.enterprise.knox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Samsung's Knox attestation service interface (Knox SDK, not served by any
 * registry). The stand-in service is local: asInterface hands back the implementation a test (or
 * a stand-in attestation service) bound, with no parcelling.
 */
public interface IAttestationM extends IInterface
{
	void startAttestation_nonce(String nonce) throws RemoteException;

	abstract class Stub extends Binder implements IAttestationM
	{
		public static IAttestationM asInterface(IBinder binder)
		{
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(IAttestationM.class.getName());
			return local instanceof IAttestationM ? (IAttestationM) local : null;
		}

		public Stub()
		{
			attachInterface(this, IAttestationM.class.getName());
		}

		@Override
		public IBinder asBinder() { return this; }
	}
}
