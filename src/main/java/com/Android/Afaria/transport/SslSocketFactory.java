package com.Android.Afaria.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Reference-counted singleton shared across the process through acquire() and release(). It also
 * serves the Apache HTTP client as a LayeredSocketFactory.
 */
public class SslSocketFactory implements LayeredSocketFactory {
	/**
	 * The SSLSocketFactory factory to get SSLSockets from. The factory
	 * implementation may be shared with other code, it must not be modified.
	 */
	private final SSLSocketFactory sslSocketFactory;
	private static SslSocketFactory instance = null;
	private static Object lock = new Object();
	/**
	 * This counts acquire() calls not yet released. lastUsed holds the nanoTime of the latest
	 * acquire(), or 0 when there is none.
	 */
	private static int referenceCount = 0;
	private static long lastUsed = 0;
	private static long IDLE_TIMEOUT_SECONDS = 60;		// seconds since last used before idle resources are taken back.

	private SslSocketFactory() throws GeneralSecurityException {
		// The trust manager is reset before the context is built, so earlier state does not carry
		// into the new factory.
		HttpsTrustManager.reset();	// Start off with a clean slate
		
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		// The same HttpsTrustManager instance serves as both the key manager and the trust
		// manager.
		sslcontext.init(new KeyManager[] {HttpsTrustManager.getInstance()}, 
					             new TrustManager[] { HttpsTrustManager.getInstance() }, new SecureRandom());
		sslSocketFactory = sslcontext.getSocketFactory();
	}

	/**
	 * Acquires a reference to the shared SSL factory.
  	 * A reference count and the output of System.nanoTime() (used as the "time last used" marker) updated.
	 * 
	 * @throws GeneralSecurityException
	 *             Thrown on SSL creation issues caught during create.
	 */
	public static LayeredSocketFactory acquire() throws GeneralSecurityException {
		synchronized (lock) {			
			// An expired factory is dropped here; isIdleExpired() has already zeroed the count.
			if (isIdleExpired()) {
				HttpsTrustManager.reset();
				instance = null;
			}
			
			// The instance is built lazily on the first acquire and again after the count has
			// returned to zero.
			if (instance == null)
				instance = new SslSocketFactory();
			referenceCount += 1;
			lastUsed = System.nanoTime();			
			return instance;
		}
	}

	/**
	 * Releases a reference to the shared SSL factory.
  	 * When the reference count drops to zero the factory and the trust manager are reset.
	 */
	public static void release() {
		synchronized (lock) {
			// Only the step to exactly zero resets the factory. A count below zero leaves the
			// instance in place.
			referenceCount--;
			if (referenceCount == 0) {
				HttpsTrustManager.reset();
				instance = null;
				lastUsed = 0;
			}			
		}
	}
	
	/**
	 * A reference count and the output of System.nanoTime() are maintained. If the reference count is zero, or it is
	 * positive and the time since the last reference access is not more than IDLE_TIMEOUT_SECONDS, false is returned.
	 * Otherwise the reference count and "Time Last Used" are reset and true returned.
  	 * 
  	 * Caller is expected to be in possession of the "lock" at time of call.
  	 * 
  	 * System.nanoTime() is used as the "Time Last Used" marker because it is less prone to system clock changes.
	 */
	private static boolean isIdleExpired() {
		
		// A negative count falls through to the reset at the bottom and reports true.
		if (referenceCount >= 0)
		{		
			if (referenceCount == 0)
				return false;
			
			long currentTime;           		
			
			currentTime = System.nanoTime();
			
			// convert truncates, so 60.9 s counts as 60 and is not expired, while 61 s is.
			if ((TimeUnit.SECONDS.convert(currentTime - lastUsed, TimeUnit.NANOSECONDS)) <= IDLE_TIMEOUT_SECONDS) 
				return false;
		}
		
		referenceCount = 0;
		lastUsed = 0;
		return true;
	}

	/**
	 * Creates a {@link javax.net.ssl.SSLSocket} connected to a host. This
	 * method does <b>not</b> perform hostname verification of the server certificate.
	 * 
	 * <p>You must call {@link #acquire()} before and {@link #release()} after calling this
	 *    function. In order to support multithreading, this method is synchronized on the 'lock'.
  	 * 
	 * @param host
	 *            the hostname (or IP) of the target host
	 * @param port
	 *            the port of the target host
	 * 
	 * @return a socket connected to the argument host
	 * 
	 * @throws IOException
	 *             if an error occurred while creating a new socket
	 */
	public Socket createSslSocket(String host, int port) throws IOException {

		synchronized (lock) {            
			// The socket comes back connected, but its host name is not checked here. TcpTransport
			// checks it in getOutputStream.
			return sslSocketFactory.createSocket(host, port);
		}
	}
	
	/**
	 * Connects a socket. This method is formatted specifically for Apache Client HTTPs 
	 * support. This method performs hostname verification of the server certificate.
	 * 
	 * <p>Apache Client HTTPs does not acquire() a reference to the factory.
	 * In order to support multithreading, this method is synchronized on the factory.
	 * 
	 * @param socket
	 *            the socket to connect, or <code>null</code> to create a new
	 *            socket
	 * @param host
	 *            the hostname (or IP) of the target host
	 * @param port
	 *            the port of the target host
	 * @param localAddress
	 *            the local address to bind the socket to, or <code>null</code>
	 *            for any
	 * @param localPort
	 *            the port on the local host to bind the socket to, or
	 *            <code>0</code> for any
	 * @param params
	 *            additional parameters for connecting
	 * 
	 * @return the connected socket
	 * 
	 * @throws IOException
	 *             in case of an error
	 */				
	@Override
	synchronized public Socket connectSocket(Socket socket,
											 String host,
											 int port,
											 InetAddress localAddress,
											 int localPort,
											 HttpParams params) throws IOException {

		if (host == null) {
			throw new IllegalArgumentException("Target host may not be null.");
		}
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null.");
		}

		// A socket passed in by the caller has to be an SSLSocket, or the cast throws
		// ClassCastException.
		SSLSocket sock = (SSLSocket) ((socket != null) ? socket : createSocket());

		if ((localAddress != null) || (localPort > 0)) {

			// we need to bind explicitly
			if (localPort < 0) {
				// A negative port given together with a local address is changed to 0, meaning any
				// port.
				localPort = 0; // indicates "any"
			}

			InetSocketAddress isa =	new InetSocketAddress(localAddress, localPort);
			sock.bind(isa);
		}

		// A value of 0 from params means no limit, following Socket semantics.
		int timeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		try {
			sock.connect(new InetSocketAddress(host, port), timeout);
		} catch(IOException ex) {
			if (socket == null) {
				try { sock.close(); } catch(Exception ecls) {} // suppress close error
			}
			throw ex;
		}
		sock.setSoTimeout(soTimeout);

		// Verify the host name; the socket is closed if verification fails.
		try {
			HttpsTrustManager.verifySocketHostname(host, sock);
		} catch(IOException ex) {
			// The socket is closed so that a failed check does not leave it open. Close errors are
			// dropped so the verification error is what the caller sees.
			try { sock.close(); } catch(Exception ecls) {} // suppress close error
			throw ex;
		}
		
		return sock;
	}

	/**
	 * Creates an unconnected {@link javax.net.ssl.SSLSocket} with all supported
	 * protocols enabled.
	 * 
	 * In order to support multithreading, this method is synchronized on the 'lock'.
	 * 
	 * @return an unconnected socket
	 * 
	 * @throws IOException
	 *             if an error occurred while creating a new socket
	 */
	@Override
	public Socket createSocket() throws IOException {

		synchronized (lock) {
			SSLSocket sock =  (SSLSocket) sslSocketFactory.createSocket();
			// All supported protocols are enabled, the same as TcpTransport does for its own
			// sockets.
			sock.setEnabledProtocols(sock.getSupportedProtocols());
			return sock;
		}
	}

	/**
	 * Creates a {@link javax.net.ssl.SSLSocket} layered over an existing socket
	 * and verifies the host name of the server certificate.
	 * 
	 * In order to support multithreading, this method is synchronized on the 'lock'.
	 * 
  	 * @param socket
	 *            the existing socket to layer over.
	 * @param host
	 *            the hostname (or IP) of the target host
	 * @param port
	 *            the port of the target host
	 * @param autoClose
	 *            whether closing the SSL socket closes the underlying socket.
	 * 
	 * @return a socket connected to the argument host
	 * 
	 * @throws IOException
	 *             if an error occurred while creating a new socket
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

		synchronized (lock) {
			SSLSocket s = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
			s.setEnabledProtocols(s.getSupportedProtocols());
			// Verification runs before the socket is returned, so the caller never gets an
			// unchecked socket.
			try {
				HttpsTrustManager.verifySocketHostname(host, s);
			} catch(IOException ex) {
				try { s.close(); } catch(Exception ecls) {} // suppress close error
				throw ex;
			}
			return s;
		}
	}

	/**
	 * Checks whether a socket connection is secure. This method is formatted specifically for Apache Client HTTPs 
	 * support.
	 *
	 * In order to support multithreading, this method is synchronized on the factory.
	 * 
	 * @param socket
	 *            the connected socket to check
	 * 
	 * @return <code>true</code> if the socket is an open SSL socket
	 * 
	 * @throws IllegalArgumentException
	 *             if the argument is invalid
	 */
	@Override
	synchronized public boolean isSecure(Socket socket) throws IllegalArgumentException {
		
		// This method either returns true or throws. It never returns false.
		if (socket == null) {
			throw new IllegalArgumentException("Socket may not be null.");
		}
		if (socket instanceof SSLSocket) {
			if (socket.isClosed()) {
				throw new IllegalArgumentException("Socket is closed.");
			}
		} else {
			throw new IllegalArgumentException("Socket not created by this factory.");
		}

		return true;
	}
}
