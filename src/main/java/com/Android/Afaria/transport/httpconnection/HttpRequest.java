/*
 * Base for HTTP requests that open an HttpURLConnection and configure it in a fixed order before
 * any data is sent. execute runs openConnection, then the subclass's applyMethod, the 60-second
 * timeouts, the default identity and credential headers, the subclass's configureOutput, the
 * caller headers from the map, and finally writeBody. Subclasses choose the method and whether a
 * body is written, and the caller reads the response through getConnection. Redirects are not
 * followed automatically, so each subclass's redirect builds a fresh request carrying the same
 * caller headers.
 */
package com.Android.Afaria.transport.httpconnection;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.Android.Afaria.certificates.CertificateWithData;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpRequest
{
    protected HttpURLConnection connection = null;
    /**
     * Caller-set headers, applied after the defaults, so a key set here replaces a default header
     * of the same name.
     */
    protected HashMap<String, String> headers = new HashMap<String, String>();
    protected URL url = null;
    protected boolean sendUserAgent = true;
    /**
     * Set on each execute: the certificate type when an identity certificate loads, otherwise the
     * username and password type.
     */
    protected Credentials.CredentialType credentialType;
    /**
     * Per request and never reset, so the Authenticator installed by this request answers only one
     * challenge.
     */
    protected boolean authRetried = false;

    public HttpRequest()
    {
        this.url = null;
    }

    public HttpRequest( String url ) throws MalformedURLException
    {
        this.url = new URL( url );
    }

    /**
     * Only the Enrollment type changes the path: the stored base URL is prepended with no
     * separator added, so base B and path /x give B/x. Without a stored base the result is null,
     * and any other type returns the path unchanged.
     */
    protected static String buildUrl( ServerType type, String request )
    {
        switch( type )
        {
            case Enrollment:
                String enrollUrl = ClientProperties.getDecryptedString("Enrollment_Url", null);
                if( enrollUrl != null )
                {
                    request = enrollUrl + request;
                }
                else
                {
                    request = null;
                }
                break;

        }

        return request;
    }

    /**
     * Failures are logged and swallowed so one bad header never aborts the request.
     * setRequestProperty throws IllegalStateException once connected and NullPointerException for
     * a null key. When sensitive is true the value is left out of the log; the key hash and token
     * calls pass true.
     */
    private void setRequestPropertySafe( String key, String value, boolean sensitive )
    {
        try
        {
            this.connection.setRequestProperty( key, value );
        }
        catch( IllegalStateException ex )
        {
            String log;
            if( sensitive )
            {
                log = "Attempted to set header values after a connection was already established";
            }
            else
            {
                log = "Attempted to set header values after a connection was already established" +
                        "with Key/Value of " + key + " / " + value + ".  Exception: " + ex.getLocalizedMessage();
            }
            DebugLogger.logError( "Transport", log, ex );
        }
        catch( NullPointerException ex )
        {
            String log;
            if( sensitive )
            {
                log = "Attempted to set a value for a null field(" + key + ")";
            }
            else
            {
                log = "Attempted to set a value (" + value + ") for a null field(" + key
                        + "). Exception:" + ex.getLocalizedMessage();
            }
            DebugLogger.logError( "Transport", log, ex );
        }
    }

    public boolean setUrl(String url)
    {
        boolean bSuccess = true;

        try
        {
            this.url = new URL(url);
        }
        catch( MalformedURLException ex )
        {
            // Clears any earlier URL on failure, so a later execute stops at its null check.
            this.url = null;
            DebugLogger.logError("Transport",
                    "The url supplied is not properly formatted.  MalformedURLException: " + ex.getLocalizedMessage(), ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    private boolean openConnection()
    {
        boolean bSuccess = true;

        try
        {
            // openConnection does not contact the server yet, so the setters that follow can still
            // change the method, timeouts and headers.
            this.connection = (HttpURLConnection)this.url.openConnection();
        }
        catch( IOException ex )
        {
            DebugLogger.logError("Transport",
                    "Failed to open a connection to " + this.url.getPath() + ". IOException; "
                            + ex.getLocalizedMessage(),ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    private boolean setTimeouts()
    {
        boolean bSuccess = true;

        try
        {
            // Set default connection timeouts (60 second connection timeout, 60 second read timeout)
            this.connection.setConnectTimeout( 60000 );
            this.connection.setReadTimeout( 60000 );
        }
        catch( IllegalArgumentException ex )
        {
            DebugLogger.logError( "Transport", "Error setting the default timeout settings. Exception: " + ex.getLocalizedMessage(), ex );
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * Returns true in every case; each header failure is logged inside setRequestPropertySafe and
     * the request carries on without that header.
     */
    private boolean setDefaultHeaders()
    {
        boolean bSuccess = true;

        setRequestPropertySafe("Requestor", "Android.com.Android.Afaria", false);
        setRequestPropertySafe("ClientID", ClientProperties.getDecryptedString("ClientGUID", null), false);
        setRequestPropertySafe("Category", SessionController.getDefaultErrorCode(), false);

        setRequestPropertySafe("SupportCallbacks", "1", false);

        // KeySize and Algorithm are fixed strings, logged as sensitive if setting them fails.
        setRequestPropertySafe("KeySize", Integer.toString(256), true);
        //Set the encryption algorithm for the request
        setRequestPropertySafe( "Algorithm",
                                Integer.toString( 4 ), true );

        if(!ClientProperties.getBoolean("seed_data_flag", false) )
        {
            // Until the seed data flag is set, the request is marked as an initial enrollment
            setRequestPropertySafe("InitialEnrollment", "1", false);
        }

        // KeyHash is sent only for a non-empty stored security key: the digest of its
        // default-charset bytes, Base64 encoded, where a 32-byte digest becomes 44 characters. Any
        // exception in this block drops only this header.
        String securityKey = ClientProperties.getDecryptedString("SecurityKey", null);
        if( (securityKey != null) && (!securityKey.isEmpty()) )
        {
            try
            {
                MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                sha256.update(securityKey.getBytes());
                byte[] sha256hash = sha256.digest();
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                // NO_WRAP keeps the header value on one line, and closing the Base64 stream
                // flushes the final padded block, so encoded is read only after close.
                Base64OutputStream base64os = new Base64OutputStream(encoded, Base64.NO_WRAP);
                base64os.write(sha256hash);
                base64os.close();
                setRequestPropertySafe("KeyHash", encoded.toString(), true );
            }
            catch( Exception ex )
            {
                DebugLogger.logError("Transport", "Error calculating SHA256 Hash:", ex);
            }
        }

        if( sendUserAgent )
        {
            setRequestPropertySafe("User-Agent", "Afaria Android Client", false);
        }

        CertificateWithData identityCert = null;
        try
        {
            identityCert = Credentials.getIdentityCertificate();
        }
        catch( AfariaException aex )
        {
            DebugLogger.logError("Transport",
                    "Failed to load our identity certificate with error: " + aex.getLocalizedMessage(), aex);
            identityCert = null;
        }
        // Without an identity certificate, password credentials are used: setDefault replaces the
        // process-wide Authenticator, which then answers any connection's challenge, and
        // authRetried lets it supply the stored username and password once and return null
        // afterwards, so a rejected login ends instead of repeating.
        if( identityCert == null )
        {
            this.credentialType = Credentials.CredentialType.AfariaManaged_Credentials;
            Authenticator.setDefault( new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    PasswordAuthentication pwAuth = null;
                    if( !authRetried )
                    {
                        authRetried = true;
                        pwAuth = new PasswordAuthentication( Credentials.getUsername(),
                                                             Credentials.getPassword().toCharArray() );
                    }

                    return pwAuth;
                }
            } );

            setRequestPropertySafe( "AfariaAuth", "1", false );
        }
        else
        {
            // With a certificate no Authenticator is installed here, so one set by an earlier
            // request stays in place.
            this.credentialType = Credentials.CredentialType.AfariaManaged_Certificate;
            setRequestPropertySafe( "AfariaAuth", "1.1", false );
        }

        setRequestPropertySafe( "AfariaToken", Credentials.getAfariaToken(), true );

        return bSuccess;
    }

    private void applyHeaders()
    {
        for (Map.Entry<String, String> entry : this.headers.entrySet())
        {
            setRequestPropertySafe(entry.getKey(), entry.getValue(), false);
        }
    }

    public abstract HttpRequest redirect(String resourceURI);

    /**
     * Copies only the caller headers and the user-agent flag into target; the target's URL,
     * credential type and authRetried stay as they were. Returns target itself.
     */
    protected HttpRequest copyRequest(HttpRequest source, HttpRequest target)
    {
        // Copy headers
        for (Map.Entry<String, String> entry : source.getHeaders().entrySet())
        {
            target.setHeader(entry.getKey(), entry.getValue());
        }
        target.setSendUserAgent(source.isSendUserAgent());

        return target;
    }

    /**
     * Returns false when the URL is unset or the connection cannot be opened. Later steps use &=,
     * so every configuration step still runs after one fails, and the result is true only when all
     * of them succeed.
     */
    public boolean execute()
    {
        boolean bSuccess = true;

        if( this.url == null )
        {
            DebugLogger.logInfo("Transport", "Attempted to build a HTTP connection object " +
                    "without setting the URL!  Stack: " +
                    java.util.Arrays.toString(Thread.currentThread().getStackTrace()));
            bSuccess = false;
        }

        if( bSuccess )
        {
            bSuccess = openConnection();
        }
        if( bSuccess )
        {
            bSuccess &= applyMethod();
            bSuccess &= setTimeouts();
            bSuccess &= setDefaultHeaders();
            bSuccess &= configureOutput();
            // Caller headers must be set before writeBody, because getting the output stream
            // connects the request and headers can no longer change.
            applyHeaders(); // Won't change our success state
            bSuccess &= writeBody();
            // Redirects are left to the caller, which can build a follow-up request with redirect.
            this.connection.setInstanceFollowRedirects( false );
        }

        return bSuccess;
    }

    protected abstract boolean configureOutput();

    protected abstract boolean writeBody();

    protected abstract boolean applyMethod();

    /**
     * Null until execute has opened a connection.
     */
    public HttpURLConnection getConnection()
    {
        return this.connection;
    }

    public void setHeader(String key, String value)
    {
        this.headers.put(key, value);
    }

    public void removeHeader(String key)
    {
        this.headers.remove(key);
    }

    protected HashMap<String, String> getHeaders()
    {
        return this.headers;
    }

    public URL getUrl()
    {
        return this.url;
    }

    public Credentials.CredentialType getCredentialType()
    {
        return this.credentialType;
    }

    public void setSendUserAgent(boolean sendUserAgent)
    {
        this.sendUserAgent = sendUserAgent;
    }

    protected boolean isSendUserAgent()
    { return this.sendUserAgent; }
}
