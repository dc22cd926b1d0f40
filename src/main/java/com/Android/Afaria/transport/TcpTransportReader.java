/*
 * Reads raw bytes from a Transport's input stream on behalf of the TranReader base class, which is
 * given the TranReadBuffer. The stream is obtained lazily on the first readBuffer call, and each
 * call blocks until at least one byte arrives, retrying after zero-byte reads and read timeouts,
 * while other failures end in a TransportException. deinitialize closes the connection and then
 * the stream; initialize and shutdown do nothing.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.HexDumper;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class TcpTransportReader extends TranReader {
    protected Transport connection;
    protected InputStream input;

    public TcpTransportReader(TranReadBuffer buffer, Transport connection) {
      super(buffer);
        this.connection = connection;
        input   = null;
    }

    @Override
    void initialize() {    
    }
    
    @Override
    void deinitialize() {
        // Any failure while closing is ignored.
        try {
            connection.close();
            input.close();
        } catch (Exception e) {}
    }
    
    @Override
    public void shutdown() {}

    @Override
    int readBuffer(byte[] buff, int offset, int length) throws TransportException {
        int ret = 0;
        // Opened once and reused by later calls; a failure here is reported as a
        // TransportException carrying the cause's message.
        if( input == null )
        {
            try
            {
                input = connection.getInputStream();
            }
            catch (Exception ex)
            {
                DebugLogger.logError("Transport", "TcpTranReader:readBuffer" + ex.getMessage());
                throw new TransportException("TcpTranReader:readBuffer" + ex.getMessage());
            }
        }

        // Retry on zero-byte reads and read timeouts
        while (true)
        {
            try
            {
                DebugLogger.logDebug("Transport", "TcpTranReader.readBuffer: offset = " + offset + " size = " + length);
                // Returns as soon as any bytes arrive, so the count may be smaller than length and
                // a caller wanting a whole packet has to call again.
                ret = input.read(buff, offset, length);
                if (ret == 0)
                {
                    DebugLogger.logDebug("Transport", "TcpTranReader:readBuffer: Got zero bytes from read");
                }
                else if (ret <= 0)
                {
                    DebugLogger.logDebug("Transport", "TcpTranReader:readBuffer: got return code of -1 ");
                    DebugLogger.logError("Transport", "TcpTranReader:readBuffer: EOFException while read");
                    throw new TransportEOFException("TcpTranReader:readBuffer: EOFException while read");
                }
                else
                {
                    DebugLogger.logDebug("Transport", "TcpTranReader.readBufer: Read " + ret + "bytes");
                    // Dumps only the ret bytes just read, starting at offset.
                    new HexDumper( 16, true, true ).dump("Transport", buff, offset, ret, "\tTcpTranReader.readBufer Dump:");
                    break;
                }
                
            } catch (InterruptedIOException ex) {
                    // A read timeout is logged and the loop tries again, so a read never fails on
                    // a timeout alone.
                    DebugLogger.logError("Transport", "TcpTranReader:readBuffer: timed out on read of the header packet" + ex);
            } catch (java.io.EOFException ex) {
                String msg = "TcpTranReader:readBuffer: EOFException " + ex;
                DebugLogger.logError("Transport", msg);
                throw new TransportEOFException(msg);
            } catch (Exception ex) {
                String msg = "TcpTranReader:readBuffer:Exception" + ex;
                DebugLogger.logError("Transport", msg);
                throw new TransportException(msg);
            }
        }
        // Only reached through the break, so ret is positive here.
        return ret;
    }
}
