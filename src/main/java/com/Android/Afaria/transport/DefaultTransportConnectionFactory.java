/*
 * Chooses the connection class from the concrete config type: HTTP configs get an
 * HttpTransportConnection given lNow, TCP configs get a TcpTransportConnection that does not take
 * lNow, and any other config raises IllegalArgumentException.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.tools.StringRes;

class DefaultTransportConnectionFactory implements TransportConnectionFactory
{

  public TransportConnection newTransportConnection(TransportConfig config, long lNow)
	  throws IllegalArgumentException, ClassNotFoundException
  {
    TransportConnection tcon = null;

    if (config instanceof HttpTransportConfig) 
      	tcon = new HttpTransportConnection(config, lNow);
    else if (config instanceof TcpTransportConfig) 
      	tcon = new TcpTransportConnection(config);
    else 
	  throw new IllegalArgumentException(StringRes.load("TRAN_CONFACTORY_ERROR_BADARGS"));

    return tcon;
  }

}
