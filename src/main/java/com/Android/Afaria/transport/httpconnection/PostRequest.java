/*
 * Builds an HTTP POST request that sends at most one body, either a string or a byte array. The
 * setters record which kind was chosen in dataType, and during execute configureOutput enables
 * output before writeBody opens the stream and writes the chosen body. redirect creates a new POST
 * to another URL carrying the same headers and the same body.
 */
package com.Android.Afaria.transport.httpconnection;

import com.Android.Afaria.tools.DebugLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class PostRequest extends HttpRequest
{
    private enum PostDataType { None, String, ByteArray }

    private String  stringData = null;
    private byte[]  byteData = null;
    /**
     * Chooses which field writeBody sends; the last setter called wins, and the other field keeps
     * its old value without being sent.
     */
    private PostDataType dataType;

    public PostRequest( ServerType type, String resourceURI ) throws MalformedURLException
    {
        // Attempt to set the url
        if( !setUrl( buildUrl( type, resourceURI ) ) )
        {
            throw new MalformedURLException( "The url " + buildUrl( type, resourceURI ) + " is invalid." );
        }

        // Starts with no body, so writeBody writes nothing unless a setter runs before execute.
        this.dataType = PostDataType.None;
    }

    public PostRequest(String url) throws MalformedURLException
    {
        super();
        this.url = new URL(url);
    }

    /**
     * Stores the array reference itself, so changes made to it before execute change what is
     * posted.
     */
    public void setByteData(byte[] data)
    {
        this.byteData = data;
        this.dataType = PostDataType.ByteArray;
    }

    public void setStringData(String data)
    {
        this.stringData = data;
        this.dataType = PostDataType.String;
    }

    /**
     * A ProtocolException becomes false, which execute folds into its result while the later steps
     * still run.
     */
    @Override
    protected boolean applyMethod()
    {
        boolean bSuccess = true;

        // Set the method type
        try
        {
            this.connection.setRequestMethod( "POST" );
        }
        catch( ProtocolException ex )
        {
            DebugLogger.logError("Transport",
                    "Attempted to create a connection via POST which is an invalid type." +
                    "  ProtocolException: " + ex.getLocalizedMessage(), ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * setDoOutput must come before the connection is made; execute calls this ahead of writeBody,
     * which opens the stream.
     */
    @Override
    protected boolean configureOutput()
    {
        boolean bSuccess = true;

        // Let Http know that we'll be writing data to the output stream
        try
        {
            this.connection.setDoOutput( true );
        }
        catch( IllegalStateException ex )
        {
            DebugLogger.logError("Transport",
                    "Cannot alter the HTTP headers after a connection has been made. Exception: " + ex.getLocalizedMessage(), ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    // Write any data to the body of the request
    @Override
    protected boolean writeBody()
    {
        // getOutputStream connects the request, so the method and headers are fixed from here on.
        boolean bSuccess = true;

        // Only bother with doing this if we have a post body
        if( this.dataType != PostDataType.None )
        {
            OutputStream bodyStream = null;
            try
            {
                bodyStream = this.connection.getOutputStream();
                DataOutputStream output = new DataOutputStream( bodyStream );

                // Start writing the body of our post out to the server (one piece of string data
                // or one piece of byte data)
                if( this.dataType == PostDataType.String )
                {
                    // getBytes uses the platform default charset to encode the string.
                    output.write( this.stringData.getBytes() );
                }
                else if( this.dataType == PostDataType.ByteArray )
                {
                    output.write( this.byteData );
                }

                // Clean up
                output.flush();
                // Closing the DataOutputStream also closes bodyStream; the finally block closes it
                // again so the stream is released even when a write throws.
                output.close();
            }
            catch( IOException ex )
            {
                DebugLogger.logError("Transport",
                        "Could not get the output stream for our HTTP object. Exception: " + ex.getLocalizedMessage(), ex);
                bSuccess = false;
            }
            finally
            {
                if( bodyStream != null )
                {
                    try
                    {
                        bodyStream.close();
                    }
                    catch( IOException ioex )
                    {
                        DebugLogger.logError("Transport",
                                "Failed to properly close HTTP requests output stream." +
                                " Possible memory leak. Exeption: " + ioex.getLocalizedMessage(), ioex);
                    }
                }
            }
        }
        else
        {
            // With no body nothing is written and the result stays true.
            DebugLogger.logDebug("Transport",
                    "No data to post, so shouldn't we be using a GET request instead?");
        }

        return bSuccess;
    }

    @Override
    public HttpRequest redirect(String resourceURI)
    {
        PostRequest newRequest = null;

        try
        {
            // The new request uses resourceURI as a full URL and gets this request's headers and
            // user-agent flag.
            newRequest = (PostRequest)copyRequest(this, new PostRequest(resourceURI));
        }
        catch( MalformedURLException ex )
        {
            DebugLogger.logError( "Transport",
                    "Failed to create a redirect URL object of type POST.  Exception: " + ex.toString(), ex );
            return null;
        }

        // If it worked, populate the old objects data into our new request object
        if (newRequest != null)
        {
            // The body follows by kind, and the same string or array reference is passed on, not a
            // copy.
            if (this.dataType == PostDataType.ByteArray)
            {
                newRequest.setByteData(this.byteData);
            }
            else if (this.dataType == PostDataType.String)
            {
                newRequest.setStringData(this.stringData);
            }
        }
        else
        {
            DebugLogger.logWarning("Transport",
                    "Something has gone wrong creating the redirect url object of type post.");
        }

        return newRequest;
    }
}
