package com.Android.Afaria.transport;

/**
 * A TCP connection with a fixed-format ID, used in the relay and XNet request paths. It also has
 * an abort flag that is polled during the relay handshake.
 */
class HttpTransportConnection extends TcpTransportConnection

{

    /*****************************************************************************/
    /*****************************************************************************/

    String m_connectionID;
    private boolean m_abortFlag = false;

    /*****************************************************************************/
    /*****************************************************************************/
    /**
     * CONSTUCTOR/DESTRUCTOR
     */

    HttpTransportConnection

    ( TransportConfig transportConfig
    , long milliseconds
    )

    throws ClassNotFoundException

    {

        super ( transportConfig
              );

        // build the connection ID from the base-4 time stamp, padded with zeros
        String s1 = Long.toString(milliseconds, 4).toUpperCase();
        // Zeros are appended after the digits, not before. For example, 100 is "1210" in base 4
        // and gives "12100000-0000-0000-1234-123456789ABC". Of a longer stamp only the last 16
        // base-4 digits are kept, which change every millisecond.
        s1 = s1.substring(Math.max(0, s1.length() - 16));
        String tmpstr = "0000000000000000";
        int needed = tmpstr.length() - s1.length();
        if (needed > 0)
        {
            tmpstr = tmpstr.substring(0, needed);
        }
        tmpstr = s1 + tmpstr;
        StringBuffer sb = new StringBuffer();
        sb.append(tmpstr.substring(0, 8));
        sb.append("-");
        sb.append(tmpstr.substring(8, 12));
        sb.append("-");
        sb.append(tmpstr.substring(12, 16));
        sb.append("-");
        sb.append("1234");
        sb.append("-");
        sb.append("123456789ABC");
        m_connectionID = sb.toString();

    }

    /*****************************************************************************/
    /*****************************************************************************/
    /**
     * PUBLIC METHODS
     *****************************************************************************/

    public String getConnectionID()
    { return m_connectionID; }

    public boolean abortFlag()
    { return m_abortFlag; }

    @Override
    public void setAbortFlag(boolean abortFlag)
    { m_abortFlag = abortFlag; }

}
