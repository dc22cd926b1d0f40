/*
 * Makes one shared object serve as both the X509 key manager and the X509 trust manager for
 * HttpsURLConnection, installing it through a TLS SSLContext together with a browser-compatible
 * hostname verifier. Server and client chain checks, accepted issuers and the alias-listing and
 * server-alias calls go to the platform default managers found by the constructor. The client
 * certificate side is custom: chooseClientAlias picks a stored KeyChain alias or falls back to the
 * local Identity certificate, and getPrivateKey and getCertificateChain resolve that alias through
 * two caches filled from KeyChain on a miss. initialize installs everything once, and reset drops
 * the instance and its caches so the next initialize builds a fresh one.
 */
package com.Android.Afaria.transport;

import android.app.Activity;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.certificates.CertificateKeyStore;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpsTrustManager
implements X509KeyManager, X509TrustManager
{
	/**
	 * Per-alias caches shared by loadPrivateKey, loadCertificate and chooseClientAlias and emptied
	 * only by clearCache; ConcurrentHashMap rejects null keys and null values, which decides how
	 * the load methods behave on a missing alias or key.
	 */
	ConcurrentHashMap<String, PrivateKey> privateKeyCache = new ConcurrentHashMap<String, PrivateKey>();
	ConcurrentHashMap<String, X509Certificate> certificateCache = new ConcurrentHashMap<String, X509Certificate>();

	private X509TrustManager defaultTrustManager;
	private X509KeyManager defaultKeyManager;

    /**
     * Receives the alias picked in the system chooser opened by requestKeyChainAlias and stores it
     * encrypted under clientCertAlias, where chooseClientAlias reads it back for later handshakes.
     */
    public static class LocalKeyChainAliasCallback implements KeyChainAliasCallback {
	    @Override
		public void alias(String alias) {
			// Save the selected alias
			ClientProperties.setEncryptedString("clientCertAlias", alias);
		}
	}
    
    /* CTOR
     * Looks up the platform default trust manager and key manager
     */
	private HttpsTrustManager() throws GeneralSecurityException 
	{
		//Get default trust manager
        TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CA store.
        defaultTrustManagerFactory.init((KeyStore) null);
        defaultTrustManager = null;

        // If several X509 trust managers are returned, the last one wins; if none is found the
        // constructor throws, so a built instance always has both delegates set.
        for (TrustManager trustManager : defaultTrustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) trustManager;
            }
        }
        if (null == defaultTrustManager) {
            throw new GeneralSecurityException("No default trust manager found");
        }

        //Get default Key manager
		KeyManagerFactory defaultKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        defaultKeyManager = null;
        // Initialised with no key store and no password; this manager is used only for the
        // delegated alias-listing and server-alias calls.
        defaultKeyManagerFactory.init(null, null);

        for (KeyManager keyManager : defaultKeyManagerFactory.getKeyManagers()) {
            if (keyManager instanceof X509KeyManager) {
                defaultKeyManager = (X509KeyManager) keyManager;
            }
        }
        if (defaultKeyManager == null) {
            throw new GeneralSecurityException("No default key manager found");
        }
    }

    /**
     * initialized and instance are guarded by LOCK; reset clears both so that the next initialize
     * builds again.
     */
    private static boolean initialized = false;
	private static final Object LOCK = new Object();
	private static HttpsTrustManager instance = null;

	
	/*
	 * Installs the browser compatible hostname verifier and this manager as the
	 * default key and trust manager for HTTPS connections, once.
	 */
	public static synchronized void initialize() throws GeneralSecurityException {
		// Both the class monitor and LOCK are held here, but reset takes only LOCK, so LOCK is
		// what keeps initialize and reset from interleaving.
		synchronized (LOCK) {
		    if (! initialized) {
				// Set before the instance is built; if the constructor throws, the verifier stays
				// installed while initialized remains false, so a later call retries the whole
				// setup.
				HttpsURLConnection.setDefaultHostnameVerifier(new BrowserCompatibleHostnameVerifier());

			    SSLContext ctx = SSLContext.getInstance("TLS");

			    instance = new HttpsTrustManager();

			    // The same object is passed as key and trust manager, so client authentication and
			    // server checks for every connection from this factory come through its methods.
			    ctx.init( new KeyManager[]{instance}, new TrustManager[]{instance}, new java.security.SecureRandom());

			    // HttpsURLConnection instances created after this use the new factory; connections
			    // that already exist keep the one they had.
			    HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			    initialized = true;
		    }
		}
	}

	public static HttpsTrustManager getInstance() throws GeneralSecurityException {
		// Initialises on first use, installing the defaults as a side effect, so callers need not
		// call initialize first.
		HttpsTrustManager.initialize();
		return HttpsTrustManager.instance;
	}
	
	public static void reset() {
		synchronized(LOCK) {
			initialized = false;
			// The caches are emptied before the reference is dropped; the socket factory installed
			// earlier still points at the old instance until initialize runs again.
			if (null != instance) {
				instance.clearCache();
				instance = null;
			}
		}
	}
	
	private X509Certificate loadCertificate(String alias) {
		X509Certificate cert = null;
		try {
			DebugLogger.logInfo("Transport", "getCertFromKeyChain : [" + alias + "]");
			// A cache hit skips KeyChain; on a miss only the first certificate of the returned
			// chain is kept and cached, and an empty or null chain caches nothing and returns
			// null.
			cert = certificateCache.get(alias); 
			if (cert == null) {  // Not found in the cache, reload.
				DebugLogger.logInfo("Transport", "Not found in cache; retrieving certificate from KeyChain: [" + alias + "]");
				X509Certificate[] chain = KeyChain.getCertificateChain(AfariaMain.getAppContext(), alias);
				if ((chain != null) && (chain.length > 0)) {
					cert = chain[0];
					certificateCache.put(alias, cert);
				}
			} else {
				DebugLogger.logInfo("Transport", "Got cert from cache");
			}
		}
		catch(Exception e) {
			// Any failure is logged and yields null, including a null alias, which
			// ConcurrentHashMap.get rejects with an exception.
			DebugLogger.logError("Transport", "getCertFromKeyChain KeyChainException: " + e.getMessage());
			DebugLogger.logError("Transport", "getCertFromKeyChain: No certificate found for alias ");
		} 
		return cert;
	}
	
	private PrivateKey loadPrivateKey(String alias) {
		PrivateKey privateKey = null;
		DebugLogger.logInfo("Transport", "getPrivateKeyFromKeyChain: [" + alias + "]");

		try {
			// KeyChain.getPrivateKey blocks and is not allowed on the main thread; if it returns
			// null, put rejects the null value, the catch logs it and null is returned without
			// caching.
			privateKey = privateKeyCache.get(alias); 
			if (privateKey == null) {  // Not found in the cache, reload.					
				DebugLogger.logInfo("Transport", "Not found in cache; retrieving private key from KeyChain: [" + alias + "]");
				privateKey = KeyChain.getPrivateKey(AfariaMain.getAppContext(), alias);	
				privateKeyCache.put(alias,privateKey);
			} else {
				DebugLogger.logInfo("Transport", "Got key from cache ");				
			}
		} 			
		catch(Exception e) {
			DebugLogger.logError("Transport", "getPrivateKeyFromKeyChain Exception: " + e.getMessage());
			DebugLogger.logError("Transport", "getPrivateKeyFromKeyChain: No key found for alias ");
		}

		return privateKey;		
	}
	
	/* checkClientTrusted
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	{
		try {
            // The platform trust manager decides; a rejection is logged and the same exception is
            // rethrown, so the handshake fails.
            defaultTrustManager.checkClientTrusted(chain, authType);
		}
		catch (CertificateException ex) 
		{
			DebugLogger.logError("Transport", "checkServerTrusted: server certificate rejected: " + ex.getMessage());
			throw ex;
		}
    }

	/* checkServerTrusted
	 */	
    @Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	{
        try {
    			// Nothing the platform trust manager rejects is accepted here; its exception
    			// propagates unchanged after logging.
    			defaultTrustManager.checkServerTrusted(chain,authType);
        }
        catch (CertificateException ex) 
        {
            DebugLogger.logError("Transport", "checkServerTrusted: server certificate rejected: " + ex.getMessage());
            throw ex;
        }
    }

	/* chooseClientAlias
	 */    
    @Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) 
	{
    	// Example: a stored alias of three spaces trims to length 0 and is treated as no alias, so
    	// the Identity fallback is tried.
    	String alias = ClientProperties.getDecryptedString("clientCertAlias", null);
    	if(alias != null && alias.trim().length() == 0) {
    		alias = null;
    	}
    	
    	// No alias chosen: fall back to the identity certificate from the local key store
		if (alias == null) {
			try {
				// The Identity certificate comes from the app's own key store, not KeyChain;
				// caching its key and certificate under "Identity" lets getPrivateKey and
				// getCertificateChain answer from the cache. If it is missing or the cast fails,
				// alias stays null and no client certificate is offered.
				PkcsCertificate cert = (PkcsCertificate)CertificateKeyStore.loadCertFromKeyStore("Identity");
				if ( cert != null) {
					alias = "Identity";
					privateKeyCache.put ("Identity", cert.getPrivateKey());
					certificateCache.put("Identity", (X509Certificate) cert.getCertificate());			
				}
			} catch ( Exception e) {
				DebugLogger.logError("Transport", "Error getting identity cert for SSL: " + e.getMessage()); 
			}
		}			
		DebugLogger.logInfo("Transport", "Using Client Alias: [" + alias + "]");
		return (alias);
	}
    
	/* chooseServerAlias
	 */    
    @Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) 
	{
		// Server-side selection is left entirely to the platform key manager.
		return (defaultKeyManager.chooseServerAlias(keyType, issuers, socket));
	}

	public void clearCache() {
    	DebugLogger.logInfo("MobSec", "Clearing client certificate cache" );
		privateKeyCache.clear();
		certificateCache.clear();
	}

	/* getAcceptedIssuers
	 */
    @Override
	public X509Certificate[] getAcceptedIssuers() {
		return (defaultTrustManager.getAcceptedIssuers());
    }

	/* getCertificateChain
	 */    
    @Override
	public X509Certificate[] getCertificateChain(String alias) 
	{
		// Wraps the single cached or KeyChain certificate in a one-element array, or returns null
		// when none is found.
		X509Certificate[] result = null;
		try 
		{
			DebugLogger.logInfo("Transport", "getCertificateChain: [" + alias + "]");
			X509Certificate cert = loadCertificate(alias);
			if (null != cert) {			
				result = new X509Certificate[] { cert };
			}
		} catch (Exception e) {
			DebugLogger.logError("Transport", "getCertificateChain Exception: " + e.toString());
		} 
		return (result);
	}
	
	/* getClientAliases
	 */
    @Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		// Delegated, so the aliases listed here come from the platform key manager, not from the
		// caches or KeyChain.
		return (defaultKeyManager.getClientAliases(keyType, issuers));
	}
    
	/* getPrivateKey
	 */    
    @Override
	public PrivateKey getPrivateKey(String alias) 
	{
		PrivateKey key = null;
		
		try 
		{
			DebugLogger.logInfo("Transport", "getPrivateKey: [" + alias + "]");
			// Cache lookup and the KeyChain fallback happen in loadPrivateKey, which already turns
			// its own failures into null.
			key = loadPrivateKey(alias);
		} catch (Exception e) {
			DebugLogger.logError("Transport", "getPrivateKey Exception: " + e.toString());
		} 
		return (key);
	}
    
    /* getServerAliases
     */    
    @Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
    	// Delegated unchanged to the platform key manager.
    	return (defaultKeyManager.getServerAliases(keyType, issuers));
	}
    
    /**
     * Opens the system certificate chooser; the choice arrives later through
     * LocalKeyChainAliasCallback, so the alias is not yet saved when this method returns.
     */
    public static void requestKeyChainAlias(Activity activity) 
	{
    	DebugLogger.logInfo("MobSec", "Begin getAliasFromKeyChain");
			
    	// From API level M only RSA keys are offered, and before it RSA and DSA; no issuers or
    	// host are passed, and the port is 443.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			KeyChain.choosePrivateKeyAlias(activity, new LocalKeyChainAliasCallback(), new String[] {"RSA"} ,null, null, 443, null);
    	}
    	else {
    		KeyChain.choosePrivateKeyAlias(activity, new LocalKeyChainAliasCallback(), new String[] {"RSA","DSA"} ,null, null, 443, null);
    	}
			
		DebugLogger.logInfo("MobSec", "Done getAliasFromKeyChain.");	
	}
	
	public static void verifySocketHostname(String hostname, SSLSocket socket) throws IOException {
		// Throws an IOException if the certificate on the socket does not match hostname.
		SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname,  socket);
	}
	
	public static boolean verifySessionHostname(String hostname, SSLSession session) {
		// Same check as verifySocketHostname but on a session, reporting a mismatch as false
		// instead of throwing.
		return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session); //this checks against cert CN and subjAltNames
	}
	
	/**
	 * Adapter that lets the browser-compatible check be installed as the default
	 * HttpsURLConnection verifier in initialize.
	 */
	static class BrowserCompatibleHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	}
	
}
