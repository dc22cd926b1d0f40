package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

/**
 * Singleton proxy that forwards restriction queries and updates to the bound
 * policy service.
 */
public final class SamsungPolicyProxy extends SamsungPolicyBase
{
	/**
	 * Created by the first getInstance call and kept for the rest of the process; later calls
	 * rebind this same object instead of replacing it.
	 */
	private static SamsungPolicyProxy instance;

	/**
	 * Creates a proxy bound to the given service.
	 * 
	 * @param _service
	 *            (Object) - Reference to the policy service object.
	 */
	public SamsungPolicyProxy( Object _service )
	{
		super( _service );
	}

	/**
	 * Method that allows access to the singleton object of this class.
	 * 
	 * @param _service
	 *            (Object) - Policy service object.
	 * @return
	 * 			(SamsungPolicyProxy) - Proxy object. 
	 */
	static SamsungPolicyProxy getInstance( Object _service )
	{
		// Only the first call constructs the proxy. Later calls keep the object and bind it to the
		// new service, so references handed out earlier use the latest service.
		if( instance == null )
		{
			instance = new SamsungPolicyProxy( _service );
		}
		else
		{
			instance.bind( _service );
		}

		return instance;
	}

	/**
	 * Method that polls the MCDM API for Wifi permissions.
	 * 
	 * @return (boolean) - Indicates whether wifi is allowed or disabled.
	 */
	public boolean isWifiAllowed()
	{
		// Starts as false, so an unbound proxy or a failed remote call reports the feature as not
		// allowed. Every query below follows the same rule.
		boolean _allowed = false;

		try
		{
			// A policyId of 0 means no policy is held yet. The remote call is skipped and the
			// false default is returned.
			if( policyId != 0 && service != null )
			{
				_allowed = service.isWifiAllowed( policyId );
			}
		}
		catch( RemoteException e )
		{
			// A remote failure is only logged. The caller sees the same false as for an unbound
			// proxy and cannot tell the two apart.
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _allowed;
	}

	/**
	 * Method that sets the Wifi state.
	 * 
	 * @param _allowed
	 *            (boolean) - Indicates whether Wi-Fi is enabled or disabled.
	 * @return (boolean) - Indicates success of the operation.
	 */
	public boolean setAutoFillEnabled( boolean _allowed )
	{
		// False covers three cases: the service refused the change, the proxy is unbound, or the
		// remote call failed. Every setter below returns the same way.
		boolean _result = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_result = service.setWifiAllowed( policyId, _allowed );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _result;
	}

	/**
	 * Method that polls the MCDM API for Bluetooth permissions.
	 * 
	 * @return (boolean) - Indicates whether Bluetooth is allowed or disabled.
	 */
	public boolean isBluetoothAllowed()
	{
		boolean _allowed = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_allowed = service.isBluetoothAllowed( policyId );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _allowed;
	}

	/**
	 * Method that sets the device Bluetooth state.
	 * 
	 * @param _allowed
	 *            (boolean) - Indicates either permission to enable Bluetooth.
	 * @return (boolean) - Indicates success of the operation.
	 */
	public boolean setCookiesEnabled( boolean _allowed )
	{
		boolean _result = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_result = service.setBluetoothAllowed( policyId, _allowed );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _result;
	}

	/**
	 * Method that polls the MCDM API for camera permissions.
	 * 
	 * @return (boolean) - Indicates whether camera is allowed or disabled.
	 */
	public boolean isCameraAllowed()
	{
		boolean _allowed = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_allowed = service.isCameraAllowed( policyId );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _allowed;
	}

	/**
	 * Method that passes camera permissions to the MCDM API.
	 * 
	 * @param _allowed
	 *            (boolean) - Indicates whether the camera should be enabled or
	 *            disabled.
	 * @return (boolean) - Indicates success of the operation.
	 */
	public boolean setForceFraudWarningEnabled( boolean _allowed )
	{
		boolean _result = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_result = service.setCameraAllowed( policyId, _allowed );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _result;
	}

	/**
	 * Method that polls the MCDM API for browser permissions.
	 * 
	 * @return (boolean) - Indicates whether the browser is allowed or disabled.
	 */
	public boolean isBrowserAllowed()
	{
		boolean _allowed = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_allowed = service.isBrowserAllowed( policyId );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _allowed;
	}

	/**
	 * Method that passes browser permissions to the MCDM API.
	 * 
	 * @param _allowed
	 *            (boolean) - Indicates whether the browser should be enabled or
	 *            disabled.
	 * @return (boolean) - Indicates success of the operation.
	 */
	public boolean setJavaScriptEnabled( boolean _allowed )
	{
		boolean _result = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_result = service.setBrowserAllowed( policyId, _allowed );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _result;
	}

	/**
	 * Method that polls the MCDM API for microphone permissions.
	 * 
	 * @return (boolean) - Indicates whether the microphone is allowed or disabled.
	 */
	public boolean isMicrophoneAllowed()
	{
		boolean _allowed = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_allowed = service.isMicrophoneAllowed( policyId );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _allowed;
	}

	/**
	 * Method that passes microphone permissions to the MCDM API.
	 * 
	 * @param _allowed
	 *            (boolean) - Indicates whether the microphone should be enabled or
	 *            disabled.
	 * @return (boolean) - Indicates success of the operation.
	 */
	public boolean setPopupsEnabled( boolean _allowed )
	{
		boolean _result = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_result = service.setMicrophoneAllowed( policyId, _allowed );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _result;
	}

	/**
	 * Method that polls the MCDM API for screen capture permissions.
	 * 
	 * @return (boolean) - Indicates whether the screen capture is allowed or
	 *         disabled.
	 */
	public boolean isScreenCaptureAllowed()
	{
		// Same contract as the other queries: false unless a bound service answers true.
		boolean _allowed = false;

		try
		{
			if( policyId != 0 && service != null )
			{
				_allowed = service.isScreenCaptureAllowed( policyId );
			}
		}
		catch( RemoteException e )
		{
			DebugLogger.logError( "Samsung", "RemoteException: " + e.getMessage() );
		}

		return _allowed;
	}

}
