/*
 * Keeps track of certificates waiting to be installed and certificates already installed, storing
 * both in files under the session files directory. Each pending entry is a "::"-separated string;
 * its second field is Base64 certificate data and an optional third field is a retry count.
 * addPending merges entries into an in-memory list and skips any whose hash already appears in
 * AndroidCert.dat. savePending appends an entry with an adjusted retry count. reloadPending reads
 * back the entries that still have retries and then deletes the file. Separately, getCertificates
 * reads the system CA store, and createInstallIntent gets KeyChain's install intent through
 * reflection.
 */
package com.Android.Afaria.security;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

public class CertificateManager {
    /**
     * Created lazily by getInstance and then reused, so every caller shares the same pendingCerts
     * list.
     */
    private static CertificateManager instance;
    /**
     * Holds the in-memory pending entries. reloadPending replaces the whole list, and
     * getPendingCertificates returns this same object rather than a copy.
     */
    private ArrayList<String> pendingCerts = new ArrayList<String>();
    private final Context context;

    public static String installAppName = "AndroidCertificateInstall";
    public static String certType = "CERT";
    public static String certNameKey = "name";
    public static String pkcs12Type = "PKCS12";

    /**
     * These are bit flags for getCertificates and can be combined with |. When both are set,
     * flagAllCerts decides the result.
     */
    public static int flagAllCerts = 1;
    public static int flagUserCerts = 2;

    /**
     * Uses the application context, which showPendingDialog later needs when starting its
     * activity.
     */
    private CertificateManager() {
        context = AfariaMain.getAppContext();
    }

    public static CertificateManager getInstance() {
        if( instance == null ){
            instance = new CertificateManager();
        }
        return instance;
    }


    /**
     * Walks every alias in the AndroidCAStore keystore, which holds both system and user CA
     * certificates. With flagAllCerts set, every certificate is added. With only flagUserCerts
     * set, only aliases beginning "user:" are added; for example, flags 2 on a store holding
     * "system:a" and "user:b" returns only b. Any keystore error is logged, and the certificates
     * gathered so far are returned, which may be an empty list.
     */
    public static ArrayList<X509Certificate> getCertificates(int flags){

        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

        boolean includeAll;
        boolean includeUser;
        includeAll = (flagAllCerts & flags) != 0;
        includeUser = (flagUserCerts & flags) != 0;


        try{

            KeyStore kstore = KeyStore.getInstance("AndroidCAStore");
            // The Android CA store is opened with a null stream and a null password.
            kstore.load(null, null);
            Enumeration<String> enumeration = kstore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();
                X509Certificate cert = (X509Certificate)kstore.getCertificate(alias);
                // The !includeAll test stops a user certificate being added a second time when
                // both flags are set (flags 3).
                if (alias.startsWith("user:") && includeUser && !includeAll){
                    certs.add(cert);
                }

                if (includeAll){
                    certs.add(cert);
                }
            }
        } catch (KeyStoreException e) {
            DebugLogger.logError("Certificate","KeyStoreException: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            DebugLogger.logError("Certificate","NoSuchAlgorithmException: " + e.getMessage());
        } catch (CertificateException e) {
            DebugLogger.logError("Certificate", "CertificateException: " + e.getMessage());
        } catch (IOException e) {
            DebugLogger.logError("Certificate","AKeyChain IOException: " + e.getMessage());
        }



        return certs;

    }

    /**
     * Adds a pending entry, or replaces one that has the same Base64 field. A match is overwritten
     * in place, so it keeps its position but takes the new retry count. A new entry is dropped if
     * the hash of its decoded bytes is already listed in AndroidCert.dat. Every entry must contain
     * at least one "::", otherwise reading field 1 throws.
     */
    public void addPending(String pending){
        boolean foundDup = false;
        String[] pendingCertsInfo = pending.split("::");
        for (int i=0; i<pendingCerts.size(); i++){
            String[] pcm = pendingCerts.get(i).split("::");
            if(pcm[1].equals(pendingCertsInfo[1])){
                foundDup= true;
                pendingCerts.set(i, pending);
                break;
            }
        }
        if (!foundDup) {
            // The hash is computed over the decoded certificate bytes. It therefore matches only
            // lines that saveCertificate wrote from the same raw bytes.
            byte[] bytes = Base64.decode(pendingCertsInfo[1], Base64.DEFAULT);



            String hashcode = computeHash(bytes);
            ArrayList<String> certs = loadCertificates();
            if(certs.contains(hashcode)){
                return;
            }

            pendingCerts.add(pending);
        }

    }

    /**
     * Appends the hash of the certificate bytes as a single line of AndroidCert.dat, the file that
     * loadCertificates reads. Append mode keeps earlier lines, and saving the same certificate
     * twice writes two identical lines.
     */
    public void saveCertificate(byte[] bytes) {
        File file = new File(SessionController.getFilesDir() + File.separator + "AndroidCert.dat");
        FileOutputStream fstream = null;
        try{
            fstream = new FileOutputStream(file, true);
            DataOutputStream dstream = new DataOutputStream(fstream);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(dstream));
            String hashcode = computeHash(bytes);
            out.write(hashcode + '\n');
            out.flush();

            DebugLogger.logInfo("Certificate", "Write Certificate Info Complete"
                    + System.getProperty("line.separator")
                    + "=======================" + System.getProperty("line.separator")
                    + hashcode);
        } catch (Exception e){
            DebugLogger.logError("Certificate", "Exception: " + e.getMessage());
        } finally{
            try {
                // If the FileOutputStream constructor failed, fstream is still null here; the
                // exception this raises is caught and logged.
                fstream.close();
            } catch (Exception e) {
                DebugLogger.logError("Certificate", "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Finds android.security.KeyChain by name and calls its static no-argument createInstallIntent
     * through ReflectionHelper, using a null receiver. If the class is missing or the helper
     * throws, the error is logged and null is returned.
     */
    public Intent createInstallIntent(){
        try {
            Class akeyChain;
            Method method;
            akeyChain = Class.forName("android.security.KeyChain");
            method = ReflectionHelper.findMethod(akeyChain,"createInstallIntent", (Class[]) null);
            return (Intent) ReflectionHelper.invokeMethod(null,method);
        } catch (ClassNotFoundException e) {
            DebugLogger.logError("Certificate", "ClassNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            DebugLogger.logError("Certificate","AKeyChain IOException: "+e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logError("Certificate","Caught com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException. Should Never happen.",e);
        }
        return null;
    }

    /**
     * Decodes the bytes with the platform default charset and returns the String hashCode as
     * decimal text; for example, the bytes of "ab" give "3105". Because the result is a 32-bit
     * value, different certificates can produce the same text.
     */
    public String computeHash(byte[] bytes){
        String s = new String(bytes);
        return s.hashCode() + "";
    }

    /**
     * Appends one entry to AndroidCertPending.dat after adjusting its retry count. An entry with
     * three fields has the third field decremented; any other entry gets "::5" appended. For
     * example, "a::b" is written as "a::b::5" and "a::b::5" as "a::b::4". loadPendingCertificates
     * drops a line once its count reaches 0.
     */
    public void savePending(String pending){
        File file = new File(SessionController.getFilesDir() + File.separator + "AndroidCertPending.dat");
        FileOutputStream fstream = null;
        try{
            fstream = new FileOutputStream(file, true);
            DataOutputStream dstream = new DataOutputStream(fstream);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(dstream));
            String[] certInfo = pending.split("::");
            if(certInfo.length == 3){
                // A non-numeric third field makes parseInt throw. The catch below logs it, and
                // nothing is written.
                int retry = Integer.parseInt(certInfo[2]);
                retry--;
                pending = certInfo[0] + "::" + certInfo[1] + "::" +retry;
            }else{
                pending = pending + "::5";
            }
            out.write(pending + '\n');
            out.flush();
            DebugLogger.logInfo("Certificate", "Write Pending Certificate Complete"
                    + System.getProperty("line.separator")
                    + "=======================" + System.getProperty("line.separator")
                    + pending);
        } catch (Exception e){
            DebugLogger.logError("Certificate", "Exception: " + e.getMessage());
        } finally{
            try {
                fstream.close();
            } catch (Exception e) {
                DebugLogger.logError("Certificate", "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the file before deleting it. Any entries added through addPending but not yet saved
     * are lost when the list is replaced.
     */
    public void reloadPending(){
        pendingCerts = loadPendingCertificates();
        deletePendingFile();
    }

    public ArrayList<String> getPendingCertificates(){
        return pendingCerts;
    }

    /**
     * Returns true exactly when pendingCerts holds at least one entry.
     */
    public boolean hasPendingCertificates(){
        if (pendingCerts.isEmpty())
            return false;
        return true;
    }

    /**
     * Starts CertificateDialogActivity only when something is pending. NEW_TASK is required
     * because the context is the application context rather than an activity.
     */
    public void showPendingDialog(){
        if (!pendingCerts.isEmpty()){
            Intent showDialog = new Intent(context, CertificateDialogActivity.class);
            showDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(showDialog);
        }
    }

    /**
     * Reads AndroidCertPending.dat line by line. A line is dropped only if it has three "::"
     * fields and a retry count of 0 or less; other field counts are treated as 5 retries. For
     * example, "a::b::0" is dropped, while "a::b::2" and "a::b" are kept unchanged. A missing file
     * gives an empty list. A read or parse error stops reading and returns the lines collected so
     * far.
     */
    public ArrayList<String> loadPendingCertificates(){
        ArrayList<String> result = new ArrayList<String>();
        FileInputStream fs = null;
        String path = SessionController.getFilesDir() + File.separator + "AndroidCertPending.dat";
        File file = new File(path);
        try{
            if (file.exists()){
                fs = new FileInputStream(file);
                DataInputStream dstream = new DataInputStream(fs);
                BufferedReader in = new BufferedReader(new InputStreamReader(dstream));
                String line;
                while ((line = in.readLine()) != null){
                    int retry = 5;
                    String[] splitPending = line.split("::");
                    if (splitPending.length == 3){
                        retry = Integer.parseInt(splitPending[2]);
                    }
                    if(retry>0)
                        result.add(line);
                }
            }
        } catch (Exception e) {
            DebugLogger.logError("Certificate", "AKeyChain IOException: " + e.getMessage());
        } finally {
            if (fs != null){
                try {
                    fs.close();
                } catch (Exception e) {
                    DebugLogger.logError("Certificate", "AKeyChain IOException: " + e.getMessage());
                }
            }
        }

        return result;
    }
    public void deletePendingFile(){
        File file = new File(SessionController.getFilesDir() + File.separator + "AndroidCertPending.dat");
        if (file.exists())
            file.delete();
    }

    /**
     * Returns each line of AndroidCert.dat, which are the hashes written by saveCertificate, in
     * file order. A missing file makes the FileInputStream constructor throw; this is logged and
     * an empty list is returned.
     */
    public ArrayList<String> loadCertificates(){
        ArrayList<String> result = new ArrayList<String>();
        FileInputStream fs = null;
        String path = SessionController.getFilesDir() + File.separator + "AndroidCert.dat";
        File file = new File(path);
        try{
            fs = new FileInputStream(path);
            DataInputStream dstream = new DataInputStream(fs);
            BufferedReader in = new BufferedReader(new InputStreamReader(dstream));
            String line;
            if (file.exists()){
                while ((line = in.readLine()) != null){
                    result.add(line);
                }
            }
        }catch(Exception e){
            DebugLogger.logError("Certificate", "AKeyChain IOException: " + e.getMessage());
        } finally {
            if (fs != null){
                try {
                    fs.close();
                } catch (Exception e) {
                    DebugLogger.logError("Certificate","AKeyChain IOException: "+e.getMessage());
                }
            }
        }

        return result;
    }
}
