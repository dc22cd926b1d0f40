/*
 * Creates a TransportConnection from a config and a read timeout in milliseconds.
 */
package com.Android.Afaria.transport;

interface TransportConnectionFactory {
	TransportConnection newTransportConnection(TransportConfig config,long readTimeoutMillis)
						throws IllegalArgumentException, ClassNotFoundException ;
}
