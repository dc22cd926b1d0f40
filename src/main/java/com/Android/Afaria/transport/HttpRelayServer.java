/*
 * Performs the relay-server handshake over an HTTP transport connection: SendRelayGetRequest
 * writes a GET request for the connection's relay path, then reads the reply one byte at a time
 * until the header block ends, and takes the relay cookie from it. The results live in static
 * fields shared across the process, so m_FarmId and m_RSPrefix must be set before the request is
 * sent. GetRelayServerPrefix returns a non-empty prefix only after a reply that carried the cookie
 * header.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.core.BuildNum;
import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.tools.StringRes;

import java.io.InputStream;
import java.io.OutputStream;

class HttpRelayServer

{

    /*****************************************************************************/
    /*****************************************************************************/
    private static final String TAG = "Transport";

    public static boolean m_fNeedRelayCookie = true;
    /**
     * Stays true until a reply with a cookie header clears it, so the prefix reads as empty by
     * default.
     */
    private static boolean m_fRelayFailed = true;
    public static String m_sRelayCookie = "";
    public static String m_FarmId = "";
    public static String m_RSPrefix = "";

    public static final String IAS_RS_HOMING_COOKIE = "ias-rs-homing-cookie:" ;
    public static final String IAS_RS_SET_COOKIE = "IAS-RS-Set-Cookie" ;

    /*****************************************************************************/
    /*****************************************************************************/
    /**
     * CONSTUCTOR/DESTRUCTOR
     */

    private HttpRelayServer

    ()

    {
    }

    /*****************************************************************************/
    /*****************************************************************************/
    /**
     * PUBLIC METHODS
     *****************************************************************************/

    public static String GetRelayServerPrefix()
    { return (m_fRelayFailed) ? "" : m_RSPrefix + "/" + m_FarmId; }

    public static void SendRelayGetRequest(

      HttpTransportConnection con)
    throws TransportException, TransportCancelException

    {
        try

        {
            // With prefix "/rs" and farm "F1" this gives "GET /rs/F1/Relay/<connection ID>
            // HTTP/1.1".
            String uri = "GET " + m_RSPrefix + "/" + m_FarmId + "/Relay/" + con.getConnectionID() + " HTTP/1.1\r\n";
            uri += "Accept: */*\r\n";
            uri += "Connection: Keep-Alive\r\n";
            uri += "User-Agent: RemoteWare Client\r\n";
            uri += "IAS-RS-User-Agent: Afaria/";
            uri += BuildNum.CMS_PRODUCT_VERSION;
            uri += "\r\n";
            uri += "Expires: Mon, 18 May 1974 00:00:00 GMT\r\n";
            uri += "Host: " + con.peerHostAddress() + "\r\n";
            uri += "Pragma: no-cache\r\n";
            // The empty line after FarmID ends the request header block.
            uri += "FarmID: " + m_FarmId + "\r\n\r\n";

            ALog.d(TAG, uri);

            OutputStream ostream = con.outputStream();

            ostream.write(uri.getBytes());
            ostream.flush();

            // Set before reading, so a reply without the cookie header leaves the relay marked as
            // failed.
            m_fRelayFailed = true;

            boolean gotresponse = false;
            StringBuffer buffer = new StringBuffer();

            while ( ! gotresponse )
            {

                InputStream istream = con.inputStream();
                int ch;
                // Declared inside the outer loop, so the failure count starts again for each byte
                // received.
                int requestFailures = 0;
                do
                {

                    // poll with a short timeout so an abort request can be noticed
                    con.setReadTimeout(1000);
                    ch = -1;
                    // A read error counts the same as end of stream or a timeout: ch stays -1.
                    try { ch = istream.read(); } catch (Exception ignore) { }
                    con.setReadTimeout(0);

                    // The abort flag is checked only when no byte arrived.
                    if ( ( ch < 0 ) && con.abortFlag() ) throw new TransportCancelException();

                    if ( ch < 0 )

                    {

                        ++requestFailures;

                        // After 12500 empty polls for a single byte the connection is treated as
                        // failed.
                        if (requestFailures > 12500)

                        {

                            String err1 = StringRes.load("TCPTRAN_CONNECT_ERROR");
                            ALog.e(TAG, err1);
                            throw new TransportException(err1);

                        }

                     }

                } while ( ch < 0 );

                buffer.append((char)ch);

                String s = new String(buffer);

                int idx = s.indexOf("\r\n\r\n");

                // The full header block has arrived once it contains a blank line.
                if ( idx > 0 )
                {

                    gotresponse = true;

                    // The header name is matched case-insensitively across the whole response.
                    idx = s.toLowerCase().indexOf(IAS_RS_SET_COOKIE.toLowerCase());

                    if ( idx > 0 )

                    idx = s.indexOf(':', idx);

                    if ( idx > 0 )

                    {
                        // The value runs from just after the colon to the next CRLF, so any
                        // leading space is kept; for example "IAS-RS-Set-Cookie: abc" stores "
                        // abc".
                        m_sRelayCookie = s.substring(idx + 1, s.indexOf("\r\n", idx + 1));
                        m_fNeedRelayCookie = false;
                        m_fRelayFailed = false;
                    }

                    ALog.d(TAG, " Response length: " + s.length());
                    ALog.d(TAG, " RelayCookie length: " + m_sRelayCookie.length());
                    ALog.d(TAG, " NeedCookie: " + m_fNeedRelayCookie);
                    ALog.d(TAG, " RelayFailed: " + m_fRelayFailed);

                }

            }

        }

        catch ( TransportCancelException ex )
        { throw new TransportCancelException(); }

        catch ( Exception ex )
        { throw new TransportException(); }

    }


}
