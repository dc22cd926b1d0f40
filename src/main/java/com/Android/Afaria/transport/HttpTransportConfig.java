/*
 * Carries the farm ID and relay-server prefix for an HTTP transport, alongside the TCP settings it
 * inherits.
 */
package com.Android.Afaria.transport;

import java.io.IOException;

public class HttpTransportConfig extends TcpTransportConfig

{

    private String m_FarmId = "";
    private String m_RSPrefix = "";

    public HttpTransportConfig

    (

      String sFarmId
    , String sRSPrefix
    )

    throws IOException

    {

        m_FarmId = sFarmId;
        m_RSPrefix = sRSPrefix;

    }

    public String FarmId()
    { return m_FarmId; }

    public String RSPrefix()
    { return m_RSPrefix; }

    @Override
    public void loadConfig() throws IOException
    {

        // The inherited TCP loader runs only while m_loaded is false, so repeated calls do nothing
        // once loading has happened.
        if (!m_loaded)
        {

            super.loadConfig();

        }

    }



}
