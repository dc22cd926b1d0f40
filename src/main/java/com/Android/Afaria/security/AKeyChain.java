package com.Android.Afaria.security;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Singleton that keeps the in-memory list of pending certificate installs. It also keeps two files
 * under SessionController.getFilesDir(). AndroidCert.dat holds one hash per installed certificate.
 * AndroidCertPending.dat holds "<session id>::<base64 cert>::<resend count>" lines.
 */
public class AKeyChain {
    private static final String TAG 							= "Certificate";
    private static final String QUALIFIED_CLASS_NAME 			= "android.security.KeyChain";
    private static final String CERT_FILENAME					= "AndroidCert.dat";
    private static final String CERT_PENDING_FILENAME			= "AndroidCertPending.dat";
    private static final int    MAX_TRIES						= 5;
    
    private static AKeyChain mInstance   						= null;
    public  static String INSTALL_SIGNAL 						= "AndroidCertificateInstall";
    public static String EXTRA_CERTIFICATE 						= "CERT";
    public static String EXTRA_NAME 							= "name";
    public static String EXTRA_PKCS12	                        = "PKCS12";
    public static int SYSTEM_CERT                               = 1;
    public static int USER_CERT                                 = 2; 
    
    private Context mContext 									= null;
    private ArrayList<String> mCertData                         = null;
    
    private AKeyChain() {
    	mContext   	= AfariaMain.getAppContext();
    	mCertData	= new ArrayList<String> ();
    }
    
    /**
     * Created lazily on first call. The instance keeps the application context that
     * AfariaMain.getAppContext() returns at that moment.
     */
    public static AKeyChain getInstance() {
        if (mInstance == null) {
            mInstance = new AKeyChain();
        }
        return (mInstance);
    }
    
    /**
	* Create an Intent to prompt the user to confirm installation of a certificate
	* Use invokeMethod to call this method because createInstallIntent is 
	* not public in SDK level 14 or lower
	* @return
	*/
    public Intent createInstallIntent() {
	    Intent installIntent = null;
	
	    // KeyChain.createInstallIntent is static, so it is invoked with a null receiver. Returns
	    // null when the class is absent or the reflective call fails, so callers must check the
	    // result.
	    try {
		    Class<?> c                      = Class.forName(QUALIFIED_CLASS_NAME);
		    Method mCreateInstallIntent     = ReflectionHelper.findMethod(c, "createInstallIntent", (Class<?>[]) null);
		    installIntent    	            = (Intent) ReflectionHelper.invokeMethod(null, mCreateInstallIntent);
	    }
	    catch (java.lang.ClassNotFoundException e) {
	        DebugLogger.logError(TAG, "ClassNotFoundException: " + e.getMessage());
	    }
	    catch(IOException | com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException e){
	        DebugLogger.logError(TAG, "IOException: " + e.getMessage());
	    }
	    return installIntent;
    }
    
    /**
	* Return a chain of X509 certificates for the specified alias
	* Use invokeMethod to call this method because getCertificateChain is 
	* not public in SDK level 14 or lower
	* @param context context of application
	* @param alias alias of certificate to retrieve
	* @return array of X509Certificate objects
	*/
	public X509Certificate[] getCertificateChain(Context context, String alias) {
		X509Certificate[] certificateChain = null;
		try {
		    Class<?> c                      = Class.forName(QUALIFIED_CLASS_NAME);
		    // Static method, invoked with a null receiver. Any failure (missing class,
		    // IOException, or a RuntimeException such as a bad cast) is logged and yields null.
		    Method mGetCertificateChain     = ReflectionHelper.findMethod(c, "getCertificateChain", new Class[]{Context.class, String.class});
		    certificateChain                = (X509Certificate[]) ReflectionHelper.invokeMethod(null, mGetCertificateChain, context, alias);
		}
		catch (java.lang.ClassNotFoundException e) {
		    DebugLogger.logError(TAG, "ClassNotFoundException: " + e.getMessage());
		}
		catch(IOException | com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException e){
		    DebugLogger.logError(TAG, "IOException: " + e.getMessage());
		}
		catch (java.lang.RuntimeException e) {
		    DebugLogger.logError(TAG, "RuntimeException: " + e.getMessage());
		}
		return certificateChain;
	}
   
    /**
	* Resets the pending installation list to the list from the file
	* and removes the file afterwards.
	*/
	public void resetPendingList() {        
        // Read first, then delete, so the file's entries move into memory. The in-memory list is
        // replaced, not merged. Entries whose resend count is zero or less are dropped by
        // readCertPendingFile.
        mCertData   = readCertPendingFile();
        deleteCertPendingFile();
	}
		
	/**
	* Returns the internal list of pending installations in the form of a String ArrayList
	* @return ArrayList of Strings in the form of <session id>::<base64 cert>::<resend count>
	*/
	public ArrayList<String> getPendingList() {
        // This is the live list, not a copy, so changes made by callers alter the pending state.
        return (mCertData);
	}
    
   
    /**
     * Checks if there is a pending certificate installation.
     * 
     * @return true if the pending certificate list is not empty
     */
    public boolean pendingInstallationExist() {
        return (!mCertData.isEmpty());
    }
        
    /**
     * Receives the pending certificate from Afaria and must perform the following:
     * <ol>
     *   <li>If the certificate is already in the in-memory pending list, the entry is replaced
     *       with the new information.</li>
     *   <li>Otherwise, if the certificate hash is not in the installed certificate list,
     *       it is appended to the in-memory pending list.</li>
     * </ol>
     * 
     * @param certData data of certificate in the form of <session id>::<base64 cert>[::<resend count>]
     */
    public void pendingCert (String certData) {
        // If the certificate part matches, it is already previously received.
        String ctemp[] = certData.split("::");
        
        // Matching uses only the second field, the base64 certificate. A repeat with a new session
        // id or count replaces the old entry in place. Every stored entry and certData must
        // contain at least one "::", or index 1 throws.
        for(int i=0; i< mCertData.size(); i++) {
        	String temp[] = mCertData.get(i).split("::");
            if (temp[1].equals(ctemp[1])) {
                mCertData.set(i, certData);
                return;
            }
        }

        // If this certificate info does not appear in the pending list nor in installed certificates, then add it pending list
        byte[] cert = Base64.decode(ctemp[1], Base64.DEFAULT);
        // The already-installed check compares getCertHash of the decoded bytes with the lines of
        // AndroidCert.dat. A certificate listed there is dropped without being queued.
        ArrayList<String> installedCerts = readCertInfoFile();
        String certHash = getCertHash(cert);
        if (!installedCerts.contains(certHash)){
        	mCertData.add(certData);
        }
    }
	   
    /**
     * Check if the List has pending actions, if yes, start the certificate dialog.
     */
    public void installCertificates() {        
        // With an empty list, no dialog is started.
        if (!mCertData.isEmpty()) {
            // Make the intent for the dialog and start it to see what happens
            Intent installCertIntent = new Intent(mContext, CertificateDialogActivity.class);
            // mContext is the application context, not an Activity, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
            installCertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(installCertIntent);
        } // endif pending is not empty
    }
        
    /**
     * Read the entire contents of the AndroidCertPending.dat file and return
     * the entries whose resend count is still above zero.
     *   
     * @return ArrayList of Strings in the form of <session id>::<base64 cert>::<resend count>
     */
    public ArrayList<String> readCertPendingFile() {
        ArrayList<String> certs = new ArrayList<String>();
        // A missing or unreadable file gives an empty list. A non-numeric count ends reading at
        // that line, and the entries read so far are returned.
        String fileName         = SessionController.getFilesDir() + File.separator + CERT_PENDING_FILENAME;
    	File certPendingFile    = new File(fileName);

    	FileInputStream fileInStream=null;

        try {
        	fileInStream=new FileInputStream(fileName);
        	DataInputStream in   = new DataInputStream (fileInStream);
        	BufferedReader br    = new BufferedReader(new InputStreamReader(in));
        	String dataLine      = "";
        	if (certPendingFile.exists()) {
        		while ((dataLine = br.readLine()) != null)   {
        			// Lines without exactly three fields get the same default of 5 that
        			// writeCertPendingFile appends, so they are kept.
        			int counter 	= 5;
        			String temp[]	= dataLine.split("::");
        			if (temp.length == 3) counter = Integer.parseInt(temp[2]);
        			// Only a positive count is kept. For example "s1::QUJD::0" is discarded, while
        			// "s1::QUJD::1" is kept.
        			if (counter > 0 ) certs.add(dataLine);
        		}
        	}
        } catch (Exception e) {
            DebugLogger.logError(TAG, "IOException: " + e.getMessage());
        } finally {
        	try {
        		fileInStream.close();
        	} catch (Exception ee) {
                DebugLogger.logError(TAG, "IOException: " + ee.getMessage());
        	}
        }
        return (certs);
    }
    
    /**
     * Write the certificate data to AndroidCertPending.dat file.
     * 
     * @param certData pending certificate information to be written
     */
    public void writeCertPendingFile (String certData) {
    	// Each write lowers a three-field entry's count by one. "s1::QUJD::5" is stored as
    	// "s1::QUJD::4". An entry without a count is stored with "::5".
    	File certPendingFile    = new File(SessionController.getFilesDir() + File.separator + CERT_PENDING_FILENAME);
        FileOutputStream fileOutStream=null;

        try {
        	// Opens in append mode, so the file is never truncated here. Callers clear it with
        	// deleteCertPendingFile, as resetPendingList does after reading.
        	fileOutStream=new FileOutputStream(certPendingFile, true);
        	DataOutputStream out   = new DataOutputStream (fileOutStream);
        	BufferedWriter bw      = new BufferedWriter(new OutputStreamWriter(out));
        	String data            = certData;
        	String temp[]          = data.split("::");
        	if (temp.length == 3) {
        		int counter = Integer.parseInt(temp[2]);
        		counter--;
        		data = temp[0] + "::" + temp[1] + "::" + counter;
        	} else {
        		data += "::5";
        	}
        	// One entry per "\n"-terminated line, matching readLine in readCertPendingFile.
        	bw.write(data+"\n");
        	bw.flush();
            DebugLogger.logInfo(TAG, "Write Pending Certificate Complete" + System.getProperty ("line.separator") +
                        "=======================" + System.getProperty ("line.separator") +                         
                        data);
        } catch (Exception e) {
            DebugLogger.logError(TAG, "Exception: " + e.getMessage());
        } finally {
	        try {
	        	fileOutStream.close();
	        } catch (Exception ee) {
                DebugLogger.logError(TAG, "Exception: " + ee.getMessage());
	        }
        }
    }
    
    /**
     * Remove the AndroidCertPending.dat file
     */
    public void deleteCertPendingFile () {
        File certPendingFile    = new File(SessionController.getFilesDir() + File.separator + CERT_PENDING_FILENAME);
        if (certPendingFile.exists()) certPendingFile.delete();
    }

    /**
     * Check existence of AndroidCertPending.dat
     */
    public boolean isCertPendingFileExist () {
        File certPendingFile    = new File(SessionController.getFilesDir() + File.separator + CERT_PENDING_FILENAME);
        return (certPendingFile.exists());
    }

    /**
     * This method reads the installed certificate hash list from the AndroidCert.dat file 
     * and returns it to the caller. 
     *    
     * @return ArrayList of certificate hashes in the AndroidCert.dat file
     */
    public ArrayList<String> readCertInfoFile(){
        // Returns one hash string per line. A missing file gives an empty list.
        ArrayList<String> certs = new ArrayList<String>();
        String fileName         = SessionController.getFilesDir() + File.separator + CERT_FILENAME;
    	File certInfoFile       = new File(fileName);
    	FileInputStream fileInStream=null;

        try {
        	fileInStream=new FileInputStream(fileName);
        	DataInputStream in   = new DataInputStream (fileInStream);
        	BufferedReader br    = new BufferedReader(new InputStreamReader(in));
        	String dataLine      = "";
        	if (certInfoFile.exists()) {
        		while ((dataLine = br.readLine()) != null)   {
        			certs.add(dataLine);
        		}
        	}

        } catch (Exception e) {
             DebugLogger.logError(TAG, "IOException: " + e.getMessage());
        } finally {
        	try {
        		fileInStream.close();
        	} catch (Exception ee) {
                DebugLogger.logError(TAG, "IOException: " + ee.getMessage());
        	}
        }
        return (certs);
    }   
    
    /**
     * This method appends the hash of the given certificate to the AndroidCert.dat file.
     *    
     * @param cert certificate bytes
     */
    public void writeCertInfoFile(byte[] cert){
    	File certInfoFile       = new File(SessionController.getFilesDir() + File.separator + CERT_FILENAME);
        FileOutputStream fileOutStream=null;

        try {
        	// Append mode: each installed certificate adds one line, and repeats are not filtered.
        	fileOutStream=new FileOutputStream(certInfoFile, true);
        	DataOutputStream out   = new DataOutputStream (fileOutStream);
        	BufferedWriter bw      = new BufferedWriter(new OutputStreamWriter(out));
        	String data            = getCertHash(cert);
        	bw.write(data+"\n");
        	bw.flush();
            DebugLogger.logInfo(TAG, "Write Certificate Info Complete" + System.getProperty ("line.separator") +
                        "=======================" + System.getProperty ("line.separator") +                         
                        data);
        } catch (Exception e) {
            DebugLogger.logError(TAG, "Exception: " + e.getMessage());
        } finally {
	        try {
	        	fileOutStream.close();
	        } catch (Exception ee) {
                DebugLogger.logError(TAG, "Exception: " + ee.getMessage());
	        }
        }
    }
    
    /**
     * Get hash string value from byte array
     * 	
     * @param cert byte array
     * @return hash code string
     */
    public String getCertHash(final byte[] cert) {
    	// The String.hashCode of the bytes, decoded with the default charset, written in decimal
    	// and possibly negative. For example, bytes "ab" give 97*31+98 = "3105". It must match the
    	// values already written to AndroidCert.dat, because pendingCert compares the strings.
    	return(""+new String(cert).hashCode());
    }
    
    /**
     * Remove the AndroidCert.dat file
     */
    public void deleteCertInfoFile(){
        File certInfoFile    = new File(SessionController.getFilesDir() + File.separator + CERT_FILENAME);
        if (certInfoFile.exists()) certInfoFile.delete();
    }

    /**
     * Check existence of AndroidCert.dat
     */
    public boolean isCertInfoFileExist(){
        File certInfoFile    = new File(SessionController.getFilesDir() + File.separator + CERT_FILENAME);
        return(certInfoFile.exists());
    }
    
    /**
     * This method returns an arraylist of X509 certificate objects from the
     * AndroidCAStore keystore.
     *  
     * @param certType combination of SYSTEM_CERT and USER_CERT flags
     * @return arraylist of X509 certificate object
     */
    public static ArrayList<X509Certificate> getInstalledCertificates(int certType){
        ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
        boolean getSystemCert = false;
        boolean getUserCert   = false;
        
        // certType is a bit set: 1 requests system certificates, 2 requests user certificates, 3
        // requests both.
        if ((SYSTEM_CERT & certType) != 0) getSystemCert = true;
        if ((USER_CERT & certType) != 0) getUserCert = true;
        
        try {
            // The AndroidCAStore keystore needs load(null, null) before aliases() can be used.
            // User-installed entries have aliases starting with "user:".
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                
                // Since there is no way of separating the type of certs myself (duplicates between the 2 sets of certs)
                // there is no way of separating out the user certs from the rest. System should always be loaded first...
                if ((alias.startsWith("user:")) && getUserCert) certificates.add(cert);
                else if (getSystemCert) certificates.add(cert);
            }
        }
        catch (KeyStoreException e) { DebugLogger.logError(TAG, "KeyStoreException: " + e.getMessage()); }
        catch (NoSuchAlgorithmException e) { DebugLogger.logError(TAG, "NoSuchAlgorithmException: " + e.getMessage()); }
        catch (CertificateException e) { DebugLogger.logError(TAG, "CertificateException: " + e.getMessage()); }
        catch (IOException e) { DebugLogger.logError(TAG, "IOException: " + e.getMessage()); }
        // After a keystore error, whatever was collected so far is returned, which may be empty.
        return(certificates);
    }

	/**
	* This method returns an arraylist of X509 certificate object that are 
	* is in a certificate blob that follows the structure of the PKCS12 set and returns this
	* in a array list
	*  
	* @param pkcs12Blob The bag with the stuff that holds the cert's
	* @param password The password string to access the data in the bag
	* @return arraylist of X509 certificate object
	*/
	public static ArrayList<X509Certificate> getCertificates(final byte[] pkcs12Blob, String password){
		// password must be non-null, because toCharArray is called on it. On a wrong password or
		// bad blob, the error is logged and an empty or partial list is returned.
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

		try {
		    KeyStore ks = KeyStore.getInstance("PKCS12");

			// Load the buffer
		    ks.load(new ByteArrayInputStream(pkcs12Blob), password.toCharArray());
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				certs.add((X509Certificate)ks.getCertificate(alias));
			}
		}
		catch (KeyStoreException e) { DebugLogger.logError(TAG, "KeyStoreException: " + e.getMessage()); }
		catch (NoSuchAlgorithmException e) { DebugLogger.logError(TAG, "NoSuchAlgorithmException: " + e.getMessage()); } 
		catch (CertificateException e) { DebugLogger.logError(TAG, "CertificateException: " + e.getMessage()); } 
		catch (IOException e) { DebugLogger.logError(TAG, "IOException: " + e.getMessage()); } 
		
		return (certs);	
	}
	
	/**
	* This is a helper method to retrieve the CN=? value in the subject name without 
	* going though too much pain and suffering. 
	*
	* @param subjectDN
	* @return
	*/
	public static String getCommonName(String subjectDN) {
		// Splits on commas. The last field containing "CN=" wins, and surrounding spaces are kept.
		// For example "O=Bar, CN=Foo" gives " Foo".
		String[] certNameArray = subjectDN.split(",");
		String certCn=null;
		for(String field:certNameArray) {
			if (field.contains("CN=")) certCn = field.replace("CN=", "");
		}
		// With no "CN=" field, the first field up to "=#" is returned. If that field has no "=#",
		// indexOf gives -1 and substring throws.
		if (certCn==null) certCn = certNameArray[0].substring(0,certNameArray[0].indexOf("=#"));
		
		return (certCn);
	}
}
