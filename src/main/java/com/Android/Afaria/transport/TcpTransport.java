/*
 * Implements Transport over one TCP socket, plain or TLS as TcpTransportConfig.isSecure says.
 * connect opens the socket once and marks it connected, and reconnect closes and reopens it; both
 * clear the cached streams, so the next getInputStream or getOutputStream fetches them from the
 * new socket. For a TLS socket, getOutputStream also checks the session against the configured
 * host before handing out the stream. Socket failures surface as TransportException and security
 * failures as TransportSSLException.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.R;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

class TcpTransport extends Transport
{
	protected TcpTransportConfig config;

	private Socket socket;

	/**
	 * Guards connect, so a second call keeps the open socket; cleared by close.
	 */
	private boolean connected;

	/**
	 * Cached streams, null until first requested and reset whenever a new socket is opened.
	 */
	private InputStream inputStream;

	private OutputStream outputStream;

	/**
	 * Only a TcpTransportConfig is accepted; any other config type is rejected with
	 * ClassNotFoundException.
	 */
	TcpTransport(TransportConfig config) throws ClassNotFoundException
	{
		if (!(config instanceof TcpTransportConfig))
		{
			throw new ClassNotFoundException(
					"TCPCON_ERROR_NOTCPCONFIG");
		}

		this.config = (TcpTransportConfig) config;
		this.socket = null;
		this.connected = false;
		this.inputStream = null;
		this.outputStream = null;
	}

	/**
	 * Changes SO_TIMEOUT on the open socket, so connect must have run first; the previous value is
	 * read only for the log.
	 */
	@Override
	protected void setReadTimeout(int readTimeout) throws TransportException
	{
		int prevTimeout;
		try
		{
			prevTimeout = socket.getSoTimeout();
			socket.setSoTimeout(readTimeout);
		}
		catch (IOException e)
		{
			String errorMsg = StringResolver.getString2(
					R.string.TRAN_EXCEPTION_READTIMEOUT) + e.getMessage();
			DebugLogger.logError("Transport", errorMsg);
			throw new TransportException(errorMsg);
		}
		DebugLogger.logDebug("Transport", "Changing read timeout( millisecs) from " + prevTimeout + " to " + readTimeout);
	}

	/**
	 * Sets TCP_NODELAY to the value of enable on the given socket, reporting a socket failure as
	 * TransportException.
	 */
	protected void configureNagle(Socket sock, boolean enable)
			throws TransportException
	{
		boolean oldNagleSetting;
		try
		{
			oldNagleSetting = sock.getTcpNoDelay();
			sock.setTcpNoDelay(enable);
		}
		catch (IOException e)
		{
			String errorMsg = StringResolver.getString2(R.string.TRAN_EXCEPTION_NAGLE) + e.getMessage();
			DebugLogger.logError("Transport", errorMsg);
			throw new TransportException(errorMsg);
		}
		DebugLogger.logDebug("Transport", "Changing nagle option from " + oldNagleSetting + " to " + enable);
	}
	
	@Override
	public void setNoDelay(boolean enable)
	{
	}
	
	/**
	 * Creates and connects a socket to the specified config.
	 */
	protected Socket openSocket() throws GeneralSecurityException, IOException
	{
		Socket newSocket = null;
		
		/*
		 * If connecting to a secure server, acquire the established SSL
		 * Socket Factory
		 */
		if (this.config.isSecure())
		{
			SSLSocket	s;
			
			// The factory reference is held only while the socket is created; finally releases it
			// whether creation succeeded or threw, and the catch clauses pass each exception on
			// unchanged.
			try
			{
				/*
				 * This operation acquires a reference to the factory and then saves the
				 * reference (Factory). 
				 */
				newSocket = ((SslSocketFactory) SslSocketFactory.acquire()).createSslSocket(this.config.getHost(),
						this.config.getPort());
			}
			catch (GeneralSecurityException gse)
			{
				throw gse;
			}
			catch (UnknownHostException uhe)
			{
				throw uhe;
			}
			catch (IOException ioe)
			{
				throw ioe;
			}
			finally
			{
				/*
				 * This operation releases the saved reference (Factory) and updates the time last used.
				 */
				SslSocketFactory.release();
			}
			
			// createSslSocket returns a socket already connected to host and port, so only its
			// cipher suites and protocols are adjusted here.
			s = (SSLSocket) newSocket;
			
			// Enable cipher suites
			Pattern aesPattern = Pattern.compile("AES.*");
			
			String[] suites = s.getEnabledCipherSuites();
			// Create a prioritized list based on the AES algorithm 
			String[] enableSuites = new String[suites.length];
			// AES suites fill the array from the front in their enabled order, and the others
			// fill it from the back. For example, [AES1, X, AES2, Y] becomes [AES1, AES2, Y, X].
			// Every slot is filled exactly once.
			int aesIndex = 0;
			int tailIndex = enableSuites.length - 1;
			
			for (int i = 0; i < suites.length; i++)
			{
				// find() matches AES anywhere in the suite name, so a name such as
				// TLS_RSA_WITH_AES_128_CBC_SHA counts as AES, not only names that begin with it.
				if (aesPattern.matcher(
							suites[i]).find())
				{
					enableSuites[aesIndex++] = suites[i];
				}
				else
				{
					enableSuites[tailIndex--] = suites[i];
				}
			}
			
			s.setEnabledCipherSuites(enableSuites);
			// Every protocol the socket supports is enabled, not just the default set.
			s.setEnabledProtocols(s.getSupportedProtocols());
		}
		else
		{
			newSocket = new Socket();
			/**
			 * Connection timeout is fixed at 30 seconds.
			 */
			newSocket.connect(new InetSocketAddress(this.config.getHost(),
					this.config.getPort()), 30 * 1000);
		}

		return newSocket;
	}

	/**
	 * Connects to the configured host unless already connected.
	 */
	@Override
	protected void connect() throws TransportException, TransportSSLException
	{
		// A second call while connected returns without touching the socket.
		if (!connected)
		{
			try
			{
				DebugLogger.logDebug("Transport", "Connecting to host:port "
						+ config.getHost() + ":" + config.getPort());
				socket = openSocket();
				inputStream = null;
				outputStream = null;
			}
			catch (TransportSSLException e)
			{
				throw e;
			}
			catch (GeneralSecurityException gse)
			{
				// Wrap *any* GSE in a TSE.
				throw new TransportSSLException(gse.getMessage());
			}
			catch (IOException e)
			{
				String errorMsg = StringResolver.getString2(R.string.TCPTRAN_CONNECT_ERROR) + e.getMessage();
				DebugLogger.logError("Transport", errorMsg);
				throw new TransportException(errorMsg);
			}
			DebugLogger.logDebug("Transport", "Connected to host:port "
					+ config.getHost() + ":" + config.getPort());
			connected = true;

			// Only a plain socket has TCP_NODELAY switched on here; a TLS socket keeps its
			// existing setting.
			if (!config.isSecure())
			{
				configureNagle(socket, true);
			}
		}
	}

	@Override
	protected InputStream getInputStream() throws TransportException
	{
		// InterruptedIOException becomes TransportReadTimeoutException; any other failure,
		// including a socket not yet opened, becomes TransportException.
		if (inputStream == null)
		{
			try
			{
				inputStream = socket.getInputStream();
			}
			catch (InterruptedIOException e)
			{
				String errorMsg = "Tcp get input stream exception "
						+ e.getMessage();
				DebugLogger.logError("Transport", errorMsg);
				throw new TransportReadTimeoutException(errorMsg);
			}
			catch (Exception e)
			{
				String errorMsg = "Tcp get input stream exception "
						+ e;
				DebugLogger.logError("Transport", errorMsg);
				throw new TransportException(errorMsg);
			}
		}
		return inputStream;
	}

	@Override
	protected OutputStream getOutputStream() throws TransportException
	{
		if (outputStream == null)
		{
			try
			{
				OutputStream out = socket.getOutputStream();
				
				// For TLS, the session's certificate must match the configured host before any
				// stream is handed out; on mismatch the transport is closed and outputStream stays
				// null, so a later call checks again.
				if ((socket instanceof SSLSocket) && 
					!(HttpsTrustManager.verifySessionHostname(this.config.getHost(), ((SSLSocket) socket).getSession())))
				{
					DebugLogger.logInfo("Transport", "SSL host name does not match certificate.");
					close();
					throw new TransportSSLException("SSL host name does not match certificate.");
				}
				outputStream = out;
			}
			catch (IOException e)
			{
				String errorMsg = "Tcp get output stream exception "
						+ e.getMessage();
				DebugLogger.logError("Transport", errorMsg);
				throw new TransportException(errorMsg);
			}
		}
		return outputStream;
	}

	@Override
	protected void reconnect() throws TransportException, TransportSSLException
	{
		// If closing the old socket fails, the error is thrown and no new socket is opened,
		// leaving connected true.
		if (connected)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				String errorMsg = "Tcp close exception:" + e.getMessage();
				DebugLogger.logError("Transport", errorMsg);
				throw new TransportException(errorMsg);
			}
			connected = false;
		}
		try
		{
			socket = openSocket();
		}
		catch (TransportSSLException e)
		{
			throw e;
		}
		catch (GeneralSecurityException gse)
		{
			// Wrap *any* GSE in a TSE.
			throw new TransportSSLException(gse.getMessage());
		}
		catch (IOException e)
		{
			String errorMsg = "Tcp Reopen"
					+ StringResolver.getString2(R.string.TCPTRAN_CONNECT_ERROR) + e.getMessage();
			DebugLogger.logError("Transport", errorMsg);
			throw new TransportException(errorMsg);
		}
		// The new socket needs fresh streams, and the TLS host check runs again on the next
		// getOutputStream.
		inputStream = null;
		outputStream = null;
		connected = true;
	}

	@Override
	public void close()
	{
		// Any exception is logged and swallowed rather than thrown, and connected is cleared even
		// when closing fails.
		try
		{
			socket.close();
			inputStream.close();
			outputStream.close();
		}
		catch (Exception e)
		{
			String errorMsg = "Tcp close exception" + e.getMessage();
			DebugLogger.logError("Transport", errorMsg);
		}
		connected = false;
	}

	/**
	 * Reports the transport as reusable in every case.
	 */
	@Override
	protected boolean isReusable()
	{
		return true;
	}

	/**
	 * getHostName may perform a reverse DNS lookup on the connected address.
	 */
	public String getRemoteHost()
	{
		return socket.getInetAddress().getHostName();
	}

	public int getRemotePort()
	{
		return socket.getPort();
	}

	/**
	 * Delegates to the socket, so it needs an opened socket.
	 */
	@Override
	public String toString()
	{
		return (socket.toString());
	}

}
