package com.Android.Afaria.transport.httpconnection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.security.AesUtil;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * HttpResponse represents a transport layer HTTP response. If the
 * response contains any content, the content is cached locally on the
 * device and represented as an InputStream.  The back-end data stream
 * can be accessed and read via 2 different mechanisms:
 * <ul>
 * <li>getResponseString() - returns the response as String</li>
 * <li>getResponseStream() - returns the response as InputStream</li>
 * </ul>
 */
public class HttpResponse {
    private HttpRequest connector;
    private int responseCode;
    private boolean hasResponse = false;
    private String responseString = null;
    private CallbackAgent callbackAgent = null;
    private Map<String, List<String>> headers;
    private int maxLength;
    private InputStream responseStream = null;
    private int byteCount = 0;

    
    /**
     * Constructor: The Http transport's stream's max length is initialized to 1 MB (1048576 bytes)
     *
     * @param hc - The {@link HttpRequest} 
     */
    public HttpResponse(HttpRequest hc) {
        // 1048576 is 1024 * 1024, the byte limit checked against byteCount after the download.
        maxLength = 1048576;
        connector = hc;
        responseCode = 0;
    }

    /**
     * Constructor: The Http transport's stream's max length (bytes) is explicitly set
     *
     * @param hc        Initialized {@link HttpRequest} used for this connection
     * @param maxLength bytes that can be accepted as a response
     */
    public HttpResponse(HttpRequest hc, int maxLength) {
        connector = hc;
        responseCode = 0;
        this.maxLength = maxLength;
    }

    /**
     * Validates status code that's returned by the connection
     * @param responseCode
     * @param type
     * @throws AfariaException
     */
    private void validateStatus(int responseCode, Credentials.CredentialType type) throws AfariaException {
        // This throws for any code the server should not send and lets 200, 202, 406, 409 and 503
        // pass. 409 is only logged.
        switch(responseCode) {
            case HttpURLConnection.HTTP_NO_CONTENT:
                throw new AfariaException("No Data received from server: " + responseCode, AfariaException.E_NO_DATA_AVAILABLE);
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                // type must not be null. Certificate credentials map both 401 and 403 to 1110.
                // Managed credentials map only 403 to 1111, and everything else here gets plain
                // 110.
                if (type.equals(Credentials.CredentialType.AfariaManaged_Certificate)) {
                    throw new AfariaException("HTTP request requires Authentication", AfariaException.E_AUTHENTICATION_FAILED, AfariaException.SE_AUTH_CERTIFICATE_FAILURE);
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN && type.equals(Credentials.CredentialType.AfariaManaged_Credentials))
                    throw new AfariaException("HTTP request requires Authentication", AfariaException.E_AUTHENTICATION_FAILED, AfariaException.SE_AUTH_CREDENTIAL_FAILURE);
                throw new AfariaException("HTTP request requires Authentication", AfariaException.E_AUTHENTICATION_FAILED);

            case HttpURLConnection.HTTP_PRECON_FAILED:
                throw new AfariaException("Information from LDAP could not be retrieved: " + responseCode, AfariaException.E_USER_NOT_FOUND);
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                break;

            case HttpURLConnection.HTTP_CONFLICT:
                DebugLogger.logError("Transport", "Key validation failure");
                break;

            case HttpURLConnection.HTTP_UNAVAILABLE:
                break;

            default:
                throw new AfariaException("Server could not be reached. Response Code: " + responseCode, AfariaException.E_COULD_NOT_CONTACT_SERVER);
        }
    }

    /**
     * Parses and returns the callback agent sent with the response.
     *
     * @param context - Context in which to fetch the callback
     * @return the callback agent, or null if none could be read
     */
    public CallbackAgent fetchCallback(Context context) {
        parseCallback(context);
        return callbackAgent;
    }

    /**
     * Returns the headers of the response from the server.
     *
     * @param headerName &ndash; the name of the header to retrieve.
     * @return the request's header, null if no header present.
     */
    public List<String> getHeader(final String headerName) {
        // headers is set only after a request reaches the server, so call this after execute has
        // run.
        return headers.get(headerName);
    }

    /**
     * Executes an http request (blocking).
     *
     * @return true if a response was received, false otherwise
     * @throws AfariaException if an error occurs executing the request.
     */
    public boolean execute() throws AfariaException {
        return executeRequest(null);
    }

    /**
     * Executes an http request (blocking), following redirects.
     * Optionally reports progress (received byte counts and the final status) to a handler.
     *
     * @param handler &ndash; the handler that receives the progress messages, may be null.
     * @return true if a response was received, false otherwise
     * @throws AfariaException if an error occurs executing the request.
     */
    public boolean executeRequest(Handler handler) throws AfariaException {

        // A response that is already held is returned as is, so calling execute again never sends
        // the request a second time.
        if (hasResponse)
            return true;
        // When the connection cannot be opened, this returns false without checking the status, so
        // no exception is raised for that case.
        if (!connector.execute()) {
            return hasResponse;
        }

        HttpURLConnection conn = this.connector.getConnection();
        InputStream in = null;

        try {
            conn.connect();

            responseCode = conn.getResponseCode();
            headers = conn.getHeaderFields();

            // Only 301, 302 and 303 that carry a Location header are followed. Without that header
            // the code falls through, and validateStatus rejects it under its default case with
            // code 2.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM      ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP      ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER)      {
                if (headers.containsKey("Location"))            {
                    String redirectUrl = headers.get("Location").get(0);  //HTTP 1.1 redirections always have 1 value in the Location property

                    //Saves the new URL unless the seed data flag is set
                    if (!ClientProperties.getBoolean("seed_data_flag", false)) {
                        ClientProperties.setEncryptedString("RedirectURL", redirectUrl);
                    }

                    conn.disconnect();

                    //The connection object is re-initialized with the URL that was provided in the Previous response
                    HttpRequest hc = this.connector.redirect(redirectUrl);
                    // The state is reset before the recursive call. If hasResponse stayed true,
                    // the new call would return at once without contacting the new URL.
                    hasResponse = false;
                    responseCode = 0;
                    headers = null;
                    this.connector = hc;
                    // The innermost call validates the status, checks the size and stores the
                    // server headers. This frame then returns its result directly, and only its
                    // finally block still runs.
                    return executeRequest(handler);  //Handles redirection with the new provided URL
                }
            }

            //Notify the start of the request has been completed
            if (handler != null) {
                // Messages are dispatched synchronously on the calling thread. The codes are 100
                // when the request has started, 200 for each chunk copied and 1000 with the final
                // status.
                Message msg = handler.obtainMessage(100, null);
                handler.dispatchMessage(msg);
            }

            // Only a 200 body is cached. For 202, 406, 409 or 503 the response counts as received,
            // but responseStream stays null and byteCount stays 0.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                DebugLogger.logDebug("Transport", "HttpResponse: HttpURLConnection got HTTP_OK, so we'll stash the response.");
                in = conn.getInputStream();
                File tmpFile;
                OutputStream tmpOutStream;

                try {
                    //create a temp file to store the response
                    tmpFile = File.createTempFile("HttpResponse", ".tmp", AfariaMain.getAppContext().getCacheDir());
                    tmpOutStream = new FileOutputStream(tmpFile);
                } catch (IOException ioe) {
                    throw ioe;
                } //end catch

                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // Copy failures are logged and rethrown. The partial file is removed, and
                    // hasResponse is not set to true.
                    while ((len = in.read(buffer)) != -1) {  //copy the contents to the tmp file
                        tmpOutStream.write(buffer, 0, len);
                        byteCount = byteCount + len;
                        if (handler != null) {
                            // The running total and this chunk's size are both reported. For
                            // example, after two full reads this sends 16384 and 8192.
                            Message msg = handler.obtainMessage(200, new ProgressEvent(0, byteCount, len));
                            handler.dispatchMessage(msg);
                        }
                    }
                    tmpOutStream.flush();
                    DebugLogger.logDebug("Transport", "HttpResponse: Response saved successfully as a temp file");
                } catch (Exception ex) {
                    DebugLogger.logError("Transport", "Failure to cache Http response content.  Exception: " + ex.toString(), ex);
                    tmpFile.delete();
                    throw ex;
                } finally {
                    tmpOutStream.close();
                }

                //Reload the input stream from the temp file so we can safely close the server connection
                InputStream tmpInStream = new FileInputStream(tmpFile);
                responseStream = tmpInStream;

                //Notify internal resource leak
                if (!tmpFile.delete()) { //Remove the temp file
                    DebugLogger.logWarning("Transport", "Possible resource leak into the cache directory:  " + tmpFile.getAbsolutePath());
                } else {
                    DebugLogger.logDebug("Transport", "HttpResponse: Response stream is now available.");
                }
            }

            hasResponse = true;
        } catch (IOException ex) {
            String msg = ex.getMessage();
            DebugLogger.logDebug("Transport", "HttpResponse: IOException " + msg);
            if ("No authentication challenges found".equals(msg) || "Received authentication challenge is null".equals(msg)) {
                // These two messages are treated as a 401, so validateStatus raises the
                // authentication error instead of a generic one.
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                DebugLogger.logWarning("Transport", ex.toString());
            } else {
                // responseCode keeps whatever was set before the failure, 0 if none was set. A 0
                // is rejected by validateStatus with code 2.
                DebugLogger.logError("Transport", "Failed to open a connection to " + conn.getURL().toString(), ex);
            }
        } catch (AfariaException ae) {
            DebugLogger.logError("Transport", "HttpResponse: AfariaException " + ae.getLocalizedMessage(), ae);
            // The connection is still closed by the finally block before this exception
            // propagates.
            throw ae;
        } catch(Exception ex){
            DebugLogger.logError("Transport", "Unknown exception!  Exception: " + ex.toString(), ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                } //end if
            } catch (IOException ioe) {
                DebugLogger.logError("Transport", "Failed closing our InputStream on our connection to the server. Exception: " + ioe.getLocalizedMessage(), ioe);
            } //end catch

            conn.disconnect();
        } //end finally


        // Validate status code
        validateStatus(responseCode, connector.getCredentialType());

        // Make sure the byteCount is valid
        if (byteCount > maxLength) {
            if (responseStream != null) {
                closeCachedStream(responseStream);
            }
            throw new AfariaException("Http entity too large to parse.", AfariaException.E_HTTP_RESPONSE_TOO_LARGE);
        }

        // Store server information sent in the response headers
        storeServerInfo();

        //Send the status and byte count back to the handler
        if (handler != null) {
            Message msg = handler.obtainMessage(1000, new ProgressEvent(responseCode, byteCount, 0));
            handler.dispatchMessage(msg);
        }

        DebugLogger.logDebug("Transport", "HttpResponse: returning hasResponse of " + hasResponse);
        return hasResponse;
    }

    /**
     * Retrieves the body represented in a String
     */
    public String getResponseString() {
        if( hasResponse && responseStream != null && (responseString == null || responseString.isEmpty()) ) {
            parseBody(responseStream);
        }

        return responseString;
    }

    /**
     * Retrieves the body represented as an InputStream.
     */
    public InputStream getResponseStream() {
	    // This is the same stream that getResponseString reads, so reading it through one method
	    // consumes it for the other.
	    return responseStream;
    }

    /**
     * Returns true if a body was present from connection with the server
     *
     */
    public boolean hasBody() {
        // Only bytes copied from a 200 body count here.
        return (hasResponse && byteCount > 0);
    }

    /**
     * Returns last known http response status code
     *
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Internal helper method for parsing the response body into a String.
     *
     * @param body &ndash; the response body to parse.
     */
    private void parseBody(final InputStream body) {
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(body));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                // Line terminators are normalized to "\n" and the ends are trimmed. For example,
                // "a\r\nb\r\n" becomes "a\nb".
                sb.append(line).append("\n");
            }
            responseString = sb.toString().trim();

            // Some inputs like Certificates do not require decryption
            if (!responseString.startsWith("-----BEGIN CERTIFICATE-----\n")) {
                // Has response; decrypt using Security Key
                responseString = AesUtil.decryptString(responseString, ClientProperties.getDecryptedString("SecurityKey", null));
            }

        } catch (IOException ioe) {
            DebugLogger.logError("Transport", "Failed to build the response string. Exception: " + ioe.getLocalizedMessage(), ioe);
        } finally {
            closeCachedStream(body);
        }
    }

    private static void closeCachedStream(final InputStream stream) {
        try {
            stream.close();
        } catch (IOException ioe) {
            DebugLogger.logError("Transport", "Failed closing the cached response stream. Exception: " + ioe.getLocalizedMessage(), ioe);
        }
    }

    /**
     * Helper method for parsing callback and retrieving Callback object.
     */
    private void parseCallback(Context context) {
        // This is reset first so a failed parse never returns an agent from an earlier call.
        callbackAgent = null;
        // Only the first Callback value is used.
        if (headers.containsKey("Callback")) {
            String callbackS = headers.get("Callback").get(0);
			String securityKey = ClientProperties.getDecryptedString("SecurityKey", null);
			// Without a stored key, the header text is passed to readCallback exactly as received.
			if (securityKey != null && !securityKey.isEmpty()) {
				callbackS = AesUtil.decryptString(callbackS, securityKey);
			} //end if
            try {
                // Parse failures are logged and leave callbackAgent null.
                callbackAgent = CallbackAgent.readCallback(context, callbackS);
            } catch (Exception ex) {
                DebugLogger.logError("Transport", "HttpResponse.parseCallbackAgent(): Error reading callback agent.  Exception: " + ex.getLocalizedMessage(), ex);
            } //end catch
        } //end if
    }

    /**
     * Stores server information sent in the response headers.
     */
    private void storeServerInfo() {
        // Only the presence of this header matters. The flag is set to true here and never cleared
        // here.
        if (headers.containsKey("CallbackSupport")) {
            ClientProperties.setBoolean("CallbackSupport", true);
        }

        if (headers.containsKey("ServerVersion")) {
            ClientProperties.setString("ServerVersion", headers.get("ServerVersion").get(0));
        }

        if (headers.containsKey("ServerRelease")) {
            ClientProperties.setString("ServerRelease", headers.get("ServerRelease").get(0));
        }
    }
}
