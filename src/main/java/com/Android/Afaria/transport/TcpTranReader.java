package com.Android.Afaria.transport;

import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.tools.ByteDumper;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The <code>TcpTranReader</code> reads transport data from the input stream
 * of a TCP transport connection.
 */
public class TcpTranReader extends TranReader
{
	private static final String TAG = "Transport";
	/**
	 * No default constructor is provided.
	 */
	
	public TcpTranReader(TranReadBuffer rb, TransportConnection tc)
	{
		// The stream is not opened here; readBuffer fetches it on first use.
		super(rb);
		
		m_con = tc;
		m_istream = null;
	}
      
	void initialize()
		throws TransportException
   {
	   //Nothing to do here
	}
   
   public void initTasksBeforeStart() throws TransportException, TransportCancelException
   {
	   // nothing to do here
   }
   
   void deinitialize()
   {
      try
		{
			// The connection is closed before the stream, so a stream still null because
			// readBuffer never ran does not stop the connection closing. All exceptions here are
			// discarded.
			m_con.close();
			m_istream.close();
		}
		catch(Exception e)
		{
		}
   }
   
   /**
	 * Tries to read n bytes from a stream.
	 * @param rbuf The buffer to read in.
	 * @param offset The offset in the buffer to read in.
	 * @param size Amount of bytes to read.
	 * @return read amount of bytes.
	 * @throws TransportReadTimeoutException If the read timed out.
	 * @throws TransportEOFException If the EOF of the stream was reached.
	 * @throws TransportException On other error.
	 * @see TranReader
	 */

	int readBuffer(byte[] rbuf, int offset, int size)
      throws TransportException, TransportReadTimeoutException, TransportEOFException
   {
		// If fetching the stream fails, the error becomes a TransportException and m_istream stays
		// null, so the next call tries again.
		if (m_istream == null)
		{
			try 
			{
				m_istream = m_con.inputStream();
			} 
			catch(Exception e) 
			{
				ALog.e(TAG, "TcpTranReader:readBuffer" + e.getMessage());
				throw new TransportException("TcpTranReader:readBuffer" + e.getMessage());
			}
	    }
		
		// Timed-out and zero-byte reads are retried
		while (true)
		{
			try
			{
				ALog.d(TAG, "TcpTranReader.readBuffer: offset = " + offset + " size = " + size);

				//m_istream.read returns -1 when the end of the stream has been reached
		
				int rsize = m_istream.read(rbuf, offset, size);
						
				if (rsize == 0)
				{
					ALog.d(TAG, "TcpTranReader:readBuffer: Got zero bytes from read");
					continue;	
				}
				
				// A negative count means the stream has ended; that case is never retried.
				if (rsize <=0)
				{ 
					ALog.d(TAG, "TcpTranReader:readBuffer: got return code of -1 ");

					
					String er1 = "TcpTranReader:readBuffer: EOFException while read";
					ALog.e(TAG, er1);
					
					throw new TransportEOFException(er1);
				}
				
				ALog.d(TAG, "TcpTranReader.readBufer: Read "+ rsize +  "bytes");
				ByteDumper bd = new ByteDumper(16, true, true);
				bd.dump(TAG, rbuf, offset, rsize, "\tTcpTranReader.readBufer Dump:");
				// May return fewer than size bytes; callers must loop for the rest.
				return rsize;
			}
			catch (InterruptedIOException e)
			{	
				String err1 = "TcpTranReader:readBuffer: timed out on read of the header packet" + e;
				ALog.e(TAG, err1);
			}
			catch (EOFException e)
			{
				// Thrown from the catch block, so it leaves the method rather than reaching the
				// general handler below.
				String er1 = "TcpTranReader:readBuffer: EOFException " + e;
				ALog.e(TAG, er1);
				throw new TransportEOFException(er1);
			}
			catch(Exception e)
			{
				// Any other failure becomes a plain TransportException.
				String er1= "TcpTranReader:readBuffer:Exception" + e;
				ALog.e(TAG, er1);
				throw new TransportException(er1);
			}
		}
   };
	
	//The associated connection
	protected TransportConnection m_con;
	
	/**
	 * Stays null until the first readBuffer call.
	 */
	protected InputStream m_istream;
};
