package com.Android.Afaria.core;

import com.Android.Afaria.security.SrvrToken;
import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @class ReadConfigFile
 * A class to read the config file which has configuration data for this
 * app.
 */
public abstract class ReadConfigFile {

  private static final String TAG = "Core";
  /**
   * Static, so it is shared by every subclass instance. Only the first constructor call reads a
   * file. Later ones skip reading and work on whatever the static maps already hold, until clear()
   * resets this to 0.
   */
  private static int single = 0; // static flag to ensure only one instantiation of ReadConfigFile
  
  private BufferedReader br = null;
  private FileInputStream filestream = null;
  private File rawfile = null;
  /**
   * Both maps are static and shared by all subclasses. hashMap keeps one value per key, and a
   * later line with the same key overwrites it. hashCombo keeps every value, in file order, for
   * keys matched by checkIfComboKey.
   */
  protected static HashMap<String,String> hashMap = new HashMap<String,String>();
  protected static HashMap<String,ArrayList<String>> hashCombo = new HashMap<String,ArrayList<String>>();
  private String m_strKey = null;
  private String m_strValue = null;
  
  /*
   * @method CTOR
   * Base constructor for ReadConfigFile class. Calls open and read file methods. 
   * 
   * @params "File"
   */
  protected ReadConfigFile(File rawfile) {
    if (0 == single){
     // The flag is set before reading, so a read that fails still keeps later instances from
     // retrying until clear() is called.
     single = 1; 
     // Get it open to be read.
     getFile(rawfile);
     
     // Read file and load into HashMap.
     readFile();
    }
  }
  
  /*
   * @method CTOR
   * Base constructor for ReadConfigFile class. Calls open and read file methods. 
   * 
   * @params "String"
   */
  protected ReadConfigFile(String rawfile) {
    if (0 == single){
     single = 1; 
     // Get it open to be read.
     getFile(rawfile);
     
     // Read file and load into HashMap.
     readFile();
    }
  }
  
  /*
   * @method getKey()
   * Grab the key from the key/value pair.
   */
  protected String getKey() {
    return m_strKey;
  }
  
  /*
   * @method getValue()
   * Grab the value from the key/value pair from the config file 
   */
  protected String getValue() {
    return m_strValue;
  }
  
  /*
   * @method getFile
   * Open the Config file in UTF16 format and read bytes using a BufferedReader
   */
  private void getFile(File myfile) {
    if (null != myfile) {
       try {
         rawfile = myfile;
         // get a fileInputStream based on raw input stream file.
         filestream = new FileInputStream(rawfile);
         DataInputStream in= new DataInputStream(filestream);
         // The UTF-16 decoder takes its byte order from a leading byte-order mark and reads
         // big-endian without one. If opening fails, only a log line is written and br stays null.
         // The first read in readFile then throws into its catch-all, and no entries are loaded.
         br = new BufferedReader(new InputStreamReader(in,"UTF-16"));        
       }
       catch (FileNotFoundException fe) { 
         DebugLogger.logError(TAG, "FileNotFoundException: " + fe.getMessage());
       }
       catch (UnsupportedEncodingException uee) {
         DebugLogger.logError(TAG, "UnsupportedEncodingException: " + uee.getMessage());
       }    
    }
  }
  
  /*
   * @method getFile
   * Open the Config file in UTF16 format and read bytes using a BufferedReader
   */
  private void getFile(String myfile) {
    if (null != myfile) {
       File file = new File(myfile); 
       getFile(file);
    }
  }
  
  /*
   * @method readFile() 
   * Read key/value pairs from the config file line by line.
   */
  private void readFile() {
    try {
       // Reading ends at end of file, which returns -1; lines with no colon are skipped.
       while(-1 != readNextKeyValuePair(br)){
          String strName = getKey();
          if(strName != null)
          {
            String strValue = getValue();
            if(strValue != null) {
               StringBuffer strBufMP = new StringBuffer(strValue);
               int itemp=0;
               String tockens = null;
               int indx = 0;
               String sPwd; 
               StringBuffer sBuf = new StringBuffer();
               
               // Decrypt masked passwords if present
               if (-1 != strValue.indexOf("(MASKED)")){
                  // check if it contains multiple profiles to parse thru
                  if ( -1 != strValue.indexOf(",")){
                    // Each comma-separated item ending in "(MASKED)" loses that suffix and is
                    // decrypted; other items pass through unchanged. For example, "a,p1(MASKED),b"
                    // becomes "a,<plain p1>,b", with the commas put back.
                    while(itemp < strBufMP.length()){
                      indx = strBufMP.indexOf(",",itemp);
                      if( -1 != indx){
                          tockens = strBufMP.substring(itemp,indx);
                          // check if this profile contains a password
                          if (-1 != (tockens.lastIndexOf("(MASKED)"))){
                              // extract psw from profile data
                              sPwd = tockens.substring(0,tockens.length() - "(MASKED)".length());
                              tockens = SrvrToken.decryptPasswordWithKST(sPwd);
                          }
                          sBuf.append(tockens); 
                          sBuf.append(",");
                          itemp = indx + 1;
                      }
                      else
                      {
                          // end of string buffer
                          tockens = strBufMP.substring(itemp, strBufMP.length());
                          if( -1 != tockens.lastIndexOf("(MASKED)")){
                              // extract psw from profile data
                              sPwd = tockens.substring(0,tockens.length() - "(MASKED)".length());
                              tockens = SrvrToken.decryptPasswordWithKST(sPwd);
                          }  
                          sBuf.append(tockens);
                          itemp = strBufMP.length();
                      }
                    } // end while
                   strValue = sBuf.toString();
                  } // end parsing function
                  else if (-1 != strValue.lastIndexOf("(MASKED)"))
                  {
                     // decode and return plain text psw
                     strValue = SrvrToken.decryptPasswordWithKST(strValue.substring(0, strValue.length() - "(MASKED)".length()));
                  }                  
               }
               // update hashmap here
               addToHash(strName, strValue);
            }
          }
        }
        // close the file here
        close();
      }
     catch (Exception e){ DebugLogger.logError(TAG, "Exception: " + e.getMessage());}
    }
  
  /*
   * @method close
   * Close the config file
   */
  private void close() {
      try{
         filestream.close();
      }
      catch (IOException ie) { DebugLogger.logError(TAG, "IOException: " + ie.getMessage());}
  }
  
  /*
   * @method readNextKeyValuePair()
   * Parse the config file line by line looking for a key/value pair seperated by a colon in 
   * it strcuture.
   * 
   * @return Returns index of an occurance of the ':'
   */
  protected int readNextKeyValuePair(BufferedReader br) {
    int val = -1;

    /*
     * The Key/Value pair are key and value as a String that 
     * are broken up and stored in the hashMap as a key/value
     * pair.
     */
    m_strKey = null;
    m_strValue = null;
    
    /*
     * The following will be used to temporarily store 
     * the key and value pair.
     */
    String strBuf = null;
    
    try {
      strBuf = br.readLine();
      while (null != strBuf && -1 == strBuf.indexOf(':')) {
        strBuf = br.readLine();
      }
      if (null != strBuf) {
        // Splits at the first colon only, so values may hold colons: "Server:host:5001" gives key
        // "Server" and value "host:5001". The key is not trimmed.
        val = strBuf.indexOf(':');
        if (-1 !=val) {
          String strTemp1 = strBuf.substring(0, val);
          String strTemp2 = strBuf.substring(val+1);
          // Trim quotes surrounding the value.
          if (strTemp2.startsWith("\"") && strTemp2.endsWith("\"")) {
            // Quotes are removed only when the value both starts and ends with one; each \" inside
            // is then turned into a plain quote.
            strTemp2 = strTemp2.substring(1, strTemp2.length() - 1); 
            // Replace double-quote escape sequence.
            strTemp2 = strTemp2.replace("\\\"", "\"");
          }
          m_strKey = strTemp1;
          m_strValue = strTemp2;
        }
      }
    }
    catch (IOException ie) { DebugLogger.logError(TAG, "IOException: " + ie.getMessage());}
    
    return val;
  }
  
  /*
   * @method addToHash()
   * First have to check if we're dealing with 
   * a key that exists already as in the case of telecom 
   * pairs because there can be more than one of those.
   */
  private void addToHash(String strName, String value) {
    ArrayList<String> myARList = new ArrayList<String>();
    if (checkIfComboKey(strName)){
       if (!hashCombo.containsKey(strName)){
          myARList.add(value);
          hashCombo.put(strName, myARList);  // put the key and arrray as a new data set       
       }
       else { // take the existing list for the key and push a new value into it
           // Takes the list already stored for this key and appends to it in place, so earlier
           // values are kept.
           for (Map.Entry<String,ArrayList<String>> entry : hashCombo.entrySet()) {
              if (strName.equals(entry.getKey())){
                  myARList = entry.getValue();
              }
           }
           myARList.add(value);
           hashCombo.put(strName , myARList); // just updated a key
       }
    }
    else {
      hashMap.put(strName, value);
    }
  }
  
  /*
   * @method pullFromCombo()
   * Pull the data off the ArrayList 
   */
  protected ArrayList<String> pullFromCombo(String strCatName) {
    
    ArrayList<String> myARList = new ArrayList<String>();
    
    // Returns the stored list itself, not a copy, and leaves it in hashCombo. A key that is not a
    // combo key, or has no entries, gets a new empty list.
    if (checkIfComboKey(strCatName)){
       for (Map.Entry<String,ArrayList<String>> entry : hashCombo.entrySet()) {
          if (strCatName.equals(entry.getKey())){
              myARList = entry.getValue();
          }
       }
    }
    else {
      return myARList; 
    }
    return myARList;
  }
  
  /*
   * @method checkIfComboKey
   * We have to handle certain keys differently 
   * since they can be a combo of same keys.
   */
  private boolean checkIfComboKey(String key){
    
    // This is a substring match, so any key merely containing one of these names is treated as a
    // combo key.
    if (key.contains("AndroidCertificate") || key.contains("Motorola") || key.contains("Samsung")
        || key.contains("LGVPNCategory") || key.contains("LGEmailCategory")
        || key.contains("LGExchangeCategory") || key.contains("LGBlackListPolicy")
        || key.contains("LGWhiteListPolicy") || key.contains("LGSecurityPolicy") 
        || key.contains("LGWipeInstallPolicy") || key.contains("LGAppPermissionsPolicy")) {
       return true;
    }
    else
       return false;
  }
  
  /*
   * @method pullFromHash
   * Pull the data off the hashmap 
   */
  protected String pullFromHash(String strName) {
    
    // A missing key yields "". The entry is removed after reading, so a second pull of the same
    // key also yields "".
    String value = "";
    
    for (Map.Entry<String,String> entry : hashMap.entrySet()) {
       if (strName.equals(entry.getKey())){
           value = entry.getValue();
       }
    }
    // have to scrub off what's been pulled.
    hashMap.remove(strName);
    
    return value;
  }
  
  /**
   * read configuration data
   */
  public abstract void setConfiguration();
  
  /**
   * @method clear
   * Reset the static flag and clear the stored data
   */
  public static void clear() {
    // re-set the single flag.
    single = 0;
    hashMap.clear();
    hashCombo.clear();
  }
  
}
