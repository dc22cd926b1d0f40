/*
 * Keeps certificates and private keys in one key store file, "AfariaKeyStore" under
 * SessionController.getFilesDir(), of the platform's default KeyStore type, using the string in
 * Settings.Secure.ANDROID_ID as the password. Each public method takes the static lock, reads the
 * whole store from disk with loadKeyStore, reads or changes it, and on a change writes the whole
 * file back with saveKeyStore. exportKeyStore and importKeyStore turn the entries into a
 * comma-separated text form with "|" between fields, and read that form back. Errors are logged
 * and become null or false results instead of being thrown.
 */
package com.Android.Afaria.certificates;

import android.provider.Settings;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;

import unnamed.PayloadEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Stores certificates and private keys in a local key store file.
 */

public class CertificateKeyStore {

    /**
     * Guards each load, change and save sequence on the file. Java monitors are reentrant, so
     * importKeyStore can call saveCertToKeyStore while it already holds this lock.
     */
    private static final Object lock = new Object();


    // This function will convert all relevant certificate data in the keystore
    // into an encoded string
    public static String exportKeyStore() {
    	// The same string is the store password and the protection password of each private key
    	// entry, so it must match what saveCertToKeyStore used with setEntry.
    	String password = Settings.Secure.ANDROID_ID; 
    	char[] pwd = password.toCharArray();
    	StringBuilder exportedKeystore=new StringBuilder();
    	
        try {
        	synchronized (lock) {
        		// get the keystore
        		KeyStore ks = loadKeyStore();
        		// Certificate entries are written as "alias|cert||" and key entries as
        		// "alias|pkcs|expiry|key", and each entry, the last included, is followed by ",".
        		// For example, certificate entries A and B give "A|x||,B|y||,".
        		Enumeration<String> aliases=ks.aliases();
        		while (aliases.hasMoreElements()){
        			String alias =aliases.nextElement();
        			// Try to treat this as a certificate entry first
        			if (ks.isCertificateEntry(alias)){
        				exportedKeystore.append(alias);
        				exportedKeystore.append("|");
        				exportedKeystore.append(new AfariaCertificate(ks.getCertificate(alias)).getEncodedBase64());
        				exportedKeystore.append("||");
        			}else{
        				KeyStore.ProtectionParameter param = new KeyStore.PasswordProtection(pwd);
        				// Any entry that is not a certificate entry is cast to PrivateKeyEntry; if
        				// the cast or the read fails, the catch below makes the whole export
        				// return null.
        				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias,
        						param);	
        				PrivateKey privateKey = keyEntry.getPrivateKey();
        				// convert the certificate into the pkcs
        				// to use this certificates functionality
        				Certificate certificate = keyEntry.getCertificateChain()[0]; 
    	            	PkcsCertificate pkcsCert = new PkcsCertificate(certificate, password);
    	            	String expireDate="";
    					// A key entry whose certificate is not X.509 adds nothing but the ","
    					// below, so it becomes an empty item that importKeyStore skips.
    					if ("X.509".equalsIgnoreCase(certificate.getType())) {
    					// Date.toString() writes the "EEE MMM dd HH:mm:ss zzz yyyy" layout with
    					// English names, which importKeyStore parses back.
    					expireDate = ((X509Certificate) certificate).getNotAfter().toString();
    					exportedKeystore.append(alias);
        				exportedKeystore.append("|");
        				exportedKeystore.append(pkcsCert.getEncodedBase64());
        				exportedKeystore.append("|");
    					exportedKeystore.append(PayloadEncoder.encode(expireDate.getBytes()));	
    					exportedKeystore.append("|");
    					exportedKeystore.append(PayloadEncoder.encode(privateKey.getEncoded()));
    					}
        			}
    				exportedKeystore.append(",");
        		}
			}
            // An empty store gives an empty string, while a failure gives null.
            return exportedKeystore.toString();
        } catch (Exception e2) {
    		DebugLogger.logError("Certificate", "Error performing loadAllCertificatesFromKeyStore. Exception: " + e2.getLocalizedMessage());
		}
		return null;
    }
    
    //This function is used to save an encoded keystore from form of
    //alias | encodedCert | expDate | privKey
    
    public static void importKeyStore(String exportedKeyStore) {
    	try {	
				synchronized (lock) {
					// String.split drops trailing empty strings, so the comma after the last entry
					// adds no extra item.
					List<String> items=Arrays.asList(exportedKeyStore.split("\\s*,\\s*"));
					for (String item:items){
						// Each item has its own try, so a bad item is logged and skipped and the
						// others are still imported.
						try {
						// Because trailing empty fields are dropped, an exported certificate entry
						// "A|x||" splits into just ["A", "x"].
						String[] itemAtributes = item.split("\\s*\\|\\s*");
						if (itemAtributes. length < 2){
							continue; // not enough fields for an entry
						}if (itemAtributes. length < 4){ // this is a certificate entry, without private key and expire date
							AfariaCertificate cert=new AfariaCertificate(PayloadEncoder.decode(itemAtributes[1]));
							CertificateKeyStore.saveCertToKeyStore(itemAtributes[0], cert);
						}else{//this is a pkcs12 certificate with Private key and expire dateString
							// Key entries with an empty expiry or key field are skipped.
							if ((itemAtributes[2]==null || itemAtributes[2].isEmpty() )|| (itemAtributes[3] == null || itemAtributes[3].isEmpty())){
								continue;
							}
							String alias=itemAtributes[0];
							String encodedCert=itemAtributes[1];
							String decodedExpireDate=itemAtributes[2];
							String encodedKey=itemAtributes[3].replace(",", "");							
							if (!decodedExpireDate.isEmpty()){
								SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
								// The expiry field is decoded, read as UTF-8 and parsed with the
								// same layout Date.toString() produced in exportKeyStore.
								Date expireDate = dateFormat.parse(new String(PayloadEncoder.decode(decodedExpireDate), "UTF-8"));
								//get the object of expire date from string
								PkcsCertificate cert = new PkcsCertificate(PayloadEncoder.decode(encodedCert),Settings.Secure.ANDROID_ID,expireDate);
								KeyFactory keyFactory = KeyFactory.getInstance("RSA");
								// The key field is decoded and read as a PKCS#8 RSA key, so a key
								// of another type throws and the item is skipped.
								RSAPrivateKey privKey = (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(PayloadEncoder.decode(encodedKey.toString() )));
								cert.setPrivateKey(privKey);
								// Each imported item causes a full load and save of the key store
								// file.
								CertificateKeyStore.saveCertToKeyStore(alias, cert);
							}
						}
						} catch (Exception e1) {
							DebugLogger.logError("Certificate", "Error with saveKeystoreFromString entry. Exception: "
								+ e1.getLocalizedMessage());
						}
				}
			}

        } catch (Exception e) {
            DebugLogger.logError("Certificate", "Error with saveKeystoreFromString. Exception: "
                + e.getLocalizedMessage());
        }
    }
    
    /**
     * Saves a certificate into key store.
     * 
     * @param alias Alias that needs to be associated
     * @param cert Certificate
     * @return true, if successful
     */
    public static boolean saveCertToKeyStore(String alias, AfariaCertificate cert) {
        boolean certSavedToKeyStore = false;
        try {
            synchronized (lock) {
                Certificate nativeCert = null;
                // A null cert, or one without a native certificate, leaves the file untouched and
                // returns false.
                if (null != cert) {
                	nativeCert = cert.getCertificate();
                }

                if (null != nativeCert) {
                    KeyStore ks = loadKeyStore();
                    // PkcsCertificate objects are stored as private key entries with a chain of
                    // just this certificate, while other certificates become certificate entries.
                    // In both cases an existing entry with the same alias is replaced. A
                    // PkcsCertificate with no private key makes the PrivateKeyEntry constructor
                    // throw, so the method returns false.
                    if (cert instanceof PkcsCertificate) {
                        String password = Settings.Secure.ANDROID_ID; 
                    	char[] pwd = password.toCharArray();

                        KeyStore.ProtectionParameter param = new KeyStore.PasswordProtection(pwd);
                        Certificate[] chain={nativeCert};

                        RSAPrivateKey privateKey=((PkcsCertificate) cert).getPrivateKey();

                        KeyStore.PrivateKeyEntry keyEntry =
                            new KeyStore.PrivateKeyEntry(privateKey, chain);

                        //add to keystore
                            ks.setEntry(alias, keyEntry, param);
                        }
                    else {
                    	ks.setCertificateEntry(alias, nativeCert);
                    }
                    // The result depends only on whether the file was written.
                    certSavedToKeyStore = saveKeyStore(ks);  
                    DebugLogger.logInfo("Certificate", "saveCertToKeyStore: certSavedToKeyStore=" + certSavedToKeyStore + " alias=" + alias);
                }
            }
        } catch (Exception e) {
            DebugLogger.logError("Certificate", "LocalKeystore.saveCertToKeyStore: ", e);
        }
        return certSavedToKeyStore;
    }

    /**
     * Saves the keystore to disk
     * 
     * @param keyStore
     * @return true, if successful
     */
    private static boolean saveKeyStore(KeyStore keyStore) {

    	String password = Settings.Secure.ANDROID_ID; 
    	char[] pwd = password.toCharArray();
        boolean ksSaved = false;

        try {

            // The whole file is rewritten on each save. Closing the stream in finally keeps it
            // from leaking when store fails.
            FileOutputStream fos = new FileOutputStream(SessionController.getFilesDir() + File.separator + "AfariaKeyStore");
            try {
                keyStore.store(fos, pwd);
            } finally {
                fos.close();
            }
            // Set only after both store and close succeed.
            ksSaved = true;
        } catch (Exception e) {
        	DebugLogger.logError("Certificate", "LocalKeystore.loadKeyStore: ", e);
        }

        return ksSaved;
    }

    /**
     * Loads a certificate given an alias.
     *
     * @param alias Alias associated with certificate that needs to be loaded
     *
     * @return AfariaCertificate Certificate
     */
    public static AfariaCertificate loadCertFromKeyStore(String alias)  {
        // Returns null when the alias is absent or anything fails.
        AfariaCertificate cert = null;
        String type=null;
        try {
            synchronized (lock) {
            	String password = Settings.Secure.ANDROID_ID; 
            	char[] pwd = password.toCharArray();
                KeyStore ks = loadKeyStore();
                if (ks.containsAlias(alias)) {
                	// Certificate entries come back as a plain AfariaCertificate without a key.
                	if (ks.isCertificateEntry(alias)){
                		return new AfariaCertificate(ks.getCertificate(alias));
                    }
                	KeyStore.ProtectionParameter param = new KeyStore.PasswordProtection(pwd);
                        
        			KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias,
        					param);	
        			PrivateKey privateKey = keyEntry.getPrivateKey(); 
        			
        			// convert the certificate into the pkcs
        			// to use this certificates functionality
        			Certificate certificate = keyEntry.getCertificateChain()[0]; 
        			// Key entries are rebuilt as a PkcsCertificate from the first chain
        			// certificate, with the same password string and the stored key.
        			PkcsCertificate pkcsCert = new PkcsCertificate(certificate, password);
               		pkcsCert.setPrivateKey((RSAPrivateKey) privateKey);
                	type= certificate.getType();
    				// An expiry date is set only for X.509 certificates, taken from the
    				// certificate's notAfter.
    				if (type.equalsIgnoreCase("X.509")) {
    					pkcsCert.setExpiryDate(((X509Certificate) certificate).getNotAfter());
    				} 
    				return (AfariaCertificate) pkcsCert;
                }

            }
        } catch (Exception e) {
        	DebugLogger.logError("Certificate", "loadCertFromKeyStore: alias="+alias+" Exception: ",e);
        }
        return cert;
    }

    /**
     * Loads key store
     * 
     * @return KeyStore
     */
    private static KeyStore loadKeyStore() {
    	KeyStore keyStore=null;
        try {
        	keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            
            String password = Settings.Secure.ANDROID_ID; 
        	char[] pwd = password.toCharArray();

            File myKeyStore = new File(SessionController.getFilesDir() + File.separator
                + "AfariaKeyStore");
            // When the file does not exist, load(null, null) starts an empty store. If loading
            // fails, the caller gets a null or unloaded store, and its own use of that store
            // throws into its own catch.
            if (myKeyStore.exists()) {
                FileInputStream fis = new FileInputStream(myKeyStore);
                try {
                    keyStore.load(fis, pwd);
                } finally {
                    fis.close();
                }
            }
            else {
                keyStore.load(null, null);
            }
        } catch (Exception e) {
        	DebugLogger.logError("Certificate", "LocalKeystore.loadKeyStore: ", e);
        }
        return keyStore;
    }

    /**
     * Deletes the certificate with the given alias from the key store.
     *  
     * @param alias
     * @return true, unless an exception occurred
     */

    public static boolean deleteCertFromKeyStore(String alias) {
        boolean certDeletedFromStore = false;
        try {
            synchronized (lock) {
                KeyStore ks = loadKeyStore();

                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                    DebugLogger.logInfo("Certificate", "deleteCertFromKeyStore: Deleted certificate. alias=" + alias);
                }
                else {
                    DebugLogger.logInfo("Certificate", "deleteCertFromKeyStore: Cert not in KeyStore. alias=" + alias);
                }
                // The store is saved even when the alias was absent, so true means the file was
                // written, not that an entry was removed.
                certDeletedFromStore = saveKeyStore(ks); 
            }
        } catch (Exception e) {
            DebugLogger.logError("Certificate", "deleteCertFromKeyStore: ", e);
        }
        return certDeletedFromStore;
    }
}
