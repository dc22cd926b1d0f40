/*
 * Builds an HTTP GET request whose execute sets the GET method and sends no body; redirect turns
 * it into a new GET to another URL with the same caller headers.
 */
package com.Android.Afaria.transport.httpconnection;

import com.Android.Afaria.tools.DebugLogger;

import java.net.MalformedURLException;
import java.net.ProtocolException;

public class GetRequest extends HttpRequest
{
    /**
     * buildUrl returns null for an Enrollment server with no stored base URL; setUrl then reports
     * false and the constructor throws instead of leaving the URL unset.
     */
    public GetRequest( ServerType type, String resourceURI ) throws MalformedURLException
    {
        super();

        // Attempt to set the url
        if( !setUrl( buildUrl( type, resourceURI ) ) )
        {
            // buildUrl runs again here only to put the rejected string into the message.
            throw new MalformedURLException( "The url " + buildUrl( type, resourceURI ) + " is invalid." );
        }
    }

    public GetRequest(String url) throws MalformedURLException
    {
        super(url);
    }

    @Override
    protected boolean applyMethod()
    {
        boolean bSuccess = true;

        try
        {
            this.connection.setRequestMethod( "GET" );
        }
        catch( ProtocolException ex )
        {
            DebugLogger.logError("Transport",
                    "Attempted to create a connection via GET which is an invalid type." +
                    "  ProtocolException: " + ex.getLocalizedMessage(), ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    @Override
    protected boolean configureOutput()
    {
        // Nothing to do here
        return true;
    }

    // Nothing to do, as we don't have a place in this request for a body
    @Override
    protected boolean writeBody()
    {
        return true;
    }

    /**
     * resourceURI must be a complete URL string; the copy gets this request's caller headers and
     * user-agent flag, and it has no connection until execute runs on it.
     */
    @Override
    public HttpRequest redirect(String resourceURI)
    {
        GetRequest newRequest = null;

        try
        {
            newRequest = (GetRequest)copyRequest(this, new GetRequest(resourceURI));
        }
        catch (MalformedURLException ex)
        {
            DebugLogger.logError( "Transport",
                    "Failed to create a redirect URL object of type GET.  Exception: " + ex.toString(), ex );
            return null;
        }

        if (newRequest == null)
        {
            DebugLogger.logWarning("Transport",
                    "Something has gone wrong creating the redirect url object of type post.");
        }

        return newRequest;
    }
}
