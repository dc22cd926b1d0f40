/*
 * Opens and manages a TCP client socket, plain or TLS, to the host and port in a
 * TcpTransportConfig. open() or reOpen() must run first: they build the socket through getSocket()
 * and set m_open, and the other socket methods use the socket they store. The input and output
 * streams are fetched lazily from the current socket and cached until the next open or reOpen. For
 * TLS, AES cipher suites are moved to the front and the peer host name is checked against the
 * certificate before the socket is returned.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.tools.StringRes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 
 * Tcp transport connection
 * 
 */

class TcpTransportConnection extends TransportConnection {

	private Socket m_socket;
	/**
	 * Set only after a socket is obtained; open() does nothing while it is true, and close() and
	 * reOpen() clear it.
	 */
	private boolean m_open;
	/**
	 * Cached on first use; open() and reOpen() reset both streams to null so they are fetched
	 * again from the new socket.
	 */
	private InputStream m_inputStream;
	private OutputStream m_outputStream;

	private boolean m_nagle;
	protected TcpTransportConfig m_transportConfig;

	private static final String TAG = "Transport";

	/**
	 * Only a TcpTransportConfig is accepted; any other config type is rejected with
	 * ClassNotFoundException.
	 */
	TcpTransportConnection(TransportConfig baseConfig)
			throws ClassNotFoundException {
		if (!(baseConfig instanceof TcpTransportConfig)) {
			throw new ClassNotFoundException("TCPCON_ERROR_NOTCPCONFIG");
		}

		m_transportConfig = (TcpTransportConfig) baseConfig;
		m_transportConfig = (TcpTransportConfig) baseConfig;
		m_socket = null;
		m_open = false;
		m_inputStream = null;
		m_outputStream = null;
	}

	public String toString() {
		return m_socket.toString();
	}

	/**
	 * Returns a connected socket; on TLS a host name mismatch closes it and throws
	 * SocketException, so the caller never gets an unverified socket.
	 */
	protected Socket getSocket()
			throws IOException, SocketException, UnknownHostException {
		Socket result = null;
		if (m_transportConfig.getSecure()) {
			SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
			result = factory.createSocket(m_transportConfig.getAddress(), m_transportConfig.getPort());
			SSLSocket socket = (SSLSocket)result;
			HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory().getHostnameVerifier();
			 // Put the AES cipher suites first, the remaining ones after them in reverse order
			 String include = "AES.*";
			 final String[] supportedCiphersuites = socket.getEnabledCipherSuites();
			 final int supportedCipherSize = supportedCiphersuites.length;
			 final String[] enabledCS = new String[supportedCipherSize];
			 
			 // Set the ciphersuites
			 Pattern p = Pattern.compile(include);
			 int disabledCounter = 0;
			 int enabledCounter = 0;
			 // Example: enabled suites [AES_A, X, AES_B, Y] give [AES_A, AES_B, Y, X]; the two
			 // counters together reach the array length, so each slot is filled once.
			 for (int counter =0; counter < supportedCipherSize; counter++)
			 {
				 Matcher m = p.matcher(supportedCiphersuites[counter]);
				 if (m.find())
				 {
					 enabledCS[enabledCounter] = supportedCiphersuites[counter];
					 enabledCounter++;
				 }
				 else
				 {
					 enabledCS[(supportedCipherSize-1) - disabledCounter] = supportedCiphersuites[counter];
					 disabledCounter++;
				 }		 
			 }
			 socket.setEnabledCipherSuites(enabledCS);
			 // getSession() runs the TLS handshake if it has not happened yet, so certificate and
			 // host checks happen here.
			 boolean verified = hostnameVerifier.verify(m_transportConfig.getAddress(), socket.getSession());
			 if (!verified){
				 ALog.i(TAG, "SSL host name does not match certificate.");
				 socket.close();
				 throw new SocketException("SSL host name does not match certificate.");
			 }
		} else {
			result = new Socket();
			SocketAddress adr = new InetSocketAddress(m_transportConfig.getAddress(),m_transportConfig.getPort());
			// Plain connections wait at most 30,000 ms to connect; the TLS branch passes no
			// connect timeout.
			result.connect(adr, 30 * 1000);
		}
		return result;
	}

	@Override
	protected void open() throws TransportException, ClassNotFoundException {
		if (!m_open) {
			try {
				
				ALog.d(TAG, "Connecting to host:port "
						+ m_transportConfig.getAddress() + ":"
						+ m_transportConfig.getPort());
				m_socket = getSocket(); 
				m_inputStream = null;
				m_outputStream = null;
				
				
			} catch (IOException e) {

				String errmsg = StringRes.load("TCPTRAN_CONNECT_ERROR")
						+ e.getMessage();

				ALog.e(TAG, errmsg);
				throw new TransportException(errmsg);
			}
			ALog.d(TAG, "Connected to host:port "
					+ m_transportConfig.getAddress() + ":"
					+ m_transportConfig.getPort());

			m_open = true;

			// Passing true turns on TCP_NODELAY, so small writes go out at once instead of being
			// coalesced.
			setNagle(m_socket, true);
		}
	}

	@Override
	public void setAbortFlag(boolean abort) {
		// cannot do anything here
	}

	@Override
	protected boolean isReliable() {
		return true;
	}

	/**
	 * timeout is in milliseconds and applies only to the current socket; a socket made by reOpen()
	 * does not carry it over.
	 */
	protected void setReadTimeout(int timeout) throws TransportException {
		int oldTimeout = 0;
		try {
			oldTimeout = m_socket.getSoTimeout();
			m_socket.setSoTimeout(timeout);
		} catch (IOException ioe) {
			String errmsg = StringRes.load("TRAN_EXCEPTION_READTIMEOUT")
					+ ioe.getMessage();

			ALog.e(TAG, errmsg);
			throw (new TransportException(errmsg));
		}

		ALog.d(TAG, "Changing read timeout( millisecs) from " + oldTimeout
				+ " to " + timeout);
	}

	protected void reOpen() throws TransportException,
			ClassNotFoundException {
		// A failure closing the old socket aborts reOpen with TransportException and leaves m_open
		// true.
		if (m_open) {
			try {
				m_socket.close();
			} catch (IOException e) {
				String errmsg = "Tcp close exception:" + e.getMessage();
				ALog.e(TAG, errmsg);
				throw new TransportException(errmsg);
			}
			m_open = false;
		}

		// A new socket is made even when none was open, but unlike open() no setNagle call
		// follows.
		try {
			m_socket = getSocket();
		} catch (IOException e) {
			String errmsg = "Tcp Reopen"
					+ StringRes.load("TCPTRAN_CONNECT_ERROR") + e.getMessage();
			ALog.e(TAG, errmsg);
			throw new TransportException(errmsg);
		}
		m_inputStream = null;
		m_outputStream = null;
		m_open = true;
	}

	protected InputStream inputStream() throws TransportReadTimeoutException,
			TransportException {
		if (m_inputStream == null)
			try {
				if (m_socket == null)
					;
				m_inputStream = m_socket.getInputStream();
			} catch (InterruptedIOException e) {
				String errmsg = "Tcp get input stream exception "
						+ e.getMessage();
				ALog.e(TAG, errmsg);
				throw new TransportReadTimeoutException(errmsg);
			} catch (Exception e) {
				String errmsg = "Tcp get input stream exception " + e;
				ALog.e(TAG, errmsg);
				throw new TransportException(errmsg);
			}

		return m_inputStream;
	}

	protected OutputStream outputStream() throws TransportException {
		if (m_outputStream == null)
			try {
				m_outputStream = m_socket.getOutputStream();
			} catch (IOException e) {
				String errmsg = "Tcp get output stream exception "
						+ e.getMessage();
				ALog.e(TAG, errmsg);
				throw new TransportException(errmsg);
			}
		return m_outputStream;
	}

	/**
	 * Any exception is logged, not thrown, and m_open is cleared either way so a later open()
	 * builds a fresh socket.
	 */
	public void close() {
		try {
			m_socket.close();
			m_inputStream.close();
			m_outputStream.close();
		} catch (Exception e) {
			String errmsg = "Tcp close exception" + e.getMessage();
			ALog.e(TAG, errmsg);
		}
		m_open = false;
	}

	/**
	 * on is written straight to TCP_NODELAY; the old value is read only for the log line.
	 */
	protected void setNagle(Socket socket, boolean on)
			throws TransportException {
		boolean old = false;
		try {
			old = socket.getTcpNoDelay();
			socket.setTcpNoDelay(on);
		} catch (IOException ioe) {
			String errmsg = StringRes.load("TRAN_EXCEPTION_NAGLE")
					+ ioe.getMessage();

			ALog.e(TAG, errmsg);
			throw (new TransportException(errmsg));
		}

		ALog.d(TAG, "Changing nagle option from " + old + " to " + on);
	}

	/**
	 * getHostName() may do a reverse DNS lookup on the peer address.
	 */
	public String peerHostAddress() {
		return m_socket.getInetAddress().getHostName();
	}

	public int peerHostPort() {
		return m_socket.getPort();
	}

}
