/*
 * Builds an HTTP HEAD request: execute sets the HEAD method and writes no body, so only the status
 * and response headers come back; redirect builds a new HEAD with the same caller headers.
 */
package com.Android.Afaria.transport.httpconnection;

import com.Android.Afaria.tools.DebugLogger;

import java.net.MalformedURLException;
import java.net.ProtocolException;

public class HeadRequest extends HttpRequest
{
    /**
     * Relies on the implicit no-argument super constructor, so the URL is null until setUrl
     * succeeds; a null or unparsable built URL makes the constructor throw.
     */
    public HeadRequest( ServerType type, String resourceURI ) throws MalformedURLException
    {
        // Attempt to set the url
        if( !setUrl( buildUrl( type, resourceURI ) ) )
        {
            throw new MalformedURLException( "The url " + buildUrl( type, resourceURI ) + " is invalid." );
        }
    }

    public HeadRequest(String url) throws MalformedURLException
    {
        super(url);
    }

    @Override
    protected boolean applyMethod()
    {
        boolean bSuccess = true;

        try
        {
            // setRequestMethod throws ProtocolException for a name it rejects or once connected;
            // here that becomes a false result that execute folds into its overall success.
            this.connection.setRequestMethod("HEAD");
        }
        catch( ProtocolException ex )
        {
            DebugLogger.logError("Transport",
                    "Attempted to create a connection via HEAD which is an invalid type." +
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

    @Override
    public HttpRequest redirect(String resourceURI)
    {
        HeadRequest newRequest = null;

        try
        {
            // The copy keeps the URL given by resourceURI and takes the header map entries and
            // user-agent flag; it has no connection until execute runs.
            newRequest = (HeadRequest)copyRequest(this, new HeadRequest(resourceURI));
        }
        catch (MalformedURLException ex)
        {
            DebugLogger.logError( "Transport",
                    "Failed to create a redirect URL object of type HEAD.  Exception: " + ex.toString(), ex );
            return null;
        }

        if( newRequest == null )
        {
            DebugLogger.logWarning("Transport",
                    "Something has gone wrong creating the redirect url object of type post.");
        }

        return newRequest;
    }
}
