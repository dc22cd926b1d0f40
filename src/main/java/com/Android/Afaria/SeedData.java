/*
 * Turns provisioning ("seed") XML into stored client settings, credentials, user prompts,
 * remediation flags and enrollment data. The XML can come from a string, from seed files found on
 * storage mount points, or from DOM elements. The pull-parser path runs through parseSeedData. It
 * walks every parser event and hands each element's text to applySetting, which accepts only names
 * in the allowedKeys whitelist. It also branches into sub-parsers for enrollment variables, user
 * prompts and remediation policy, which advance the same parser. A persisted seed_data_flag is set
 * once a parse applies at least one field, and every later pull parse is then refused. init must
 * run first with a context: appContext gates applySetting and file loading, and it is used for
 * broadcasts, activities and services.
 */
package com.Android.Afaria;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.remediation.RemediationService;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.UrlParser;
import com.Android.Afaria.tools.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.helper.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.FileSizeChecker;

public class SeedData { 

	/**
	 * Whitelist of element names that applySetting accepts; any other name is rejected without
	 * being stored. It is filled once by initAllowedKeys from init, and 100 is only the initial
	 * capacity.
	 */
	private static ArrayList<String> allowedKeys     		   = new ArrayList<String>(100);
	/**
	 * Set by the first init call with a non-null context; later calls keep the first context.
	 */
	private static Context  		 appContext                = null;

	/**
	 * Removes one pair of surrounding double quotes only when both ends carry one, e.g. "\"abc\""
	 * becomes "abc" while "\"abc" is returned unchanged.
	 */
	static String stripQuotes(String value) {
		if (value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length()-1);
		}
		return value;
	}

	/**
	 * Example: the seed text a_/b becomes a\b.
	 */
	static String unescapeSlashes(String value) {
	    
	    // For Seed data, the _/ sequence needs to be replaced with the backslash character
	    
	    return value.replace("_/", "\\");
	}
	
	public static void init(Context context) {
	    
        // appContext is assigned before initAllowedKeys runs because that method adds keys only
        // when appContext is non-null. The size check keeps repeated calls from adding duplicate
        // keys.
        if (appContext == null && context != null) {
 
	        appContext = context;
            if (allowedKeys.size() == 0)
                initAllowedKeys();
 
        }
        
	}
	
	/**
	 * Stores the Exchange user name of the enrollment variables
	 * 
	 * @param xPP the parser positioned in the enrollment variables
	 */
    public static boolean processEnrollmentVariables(final XmlPullParser xPP) {
        
        DebugLogger.logDebug("SeedData", "Process Enrollment Variables XML");
        boolean status = true;
        boolean endDocument = false;
        int xmlEvent = 0;
        try {
            // Scans forward from the caller's current event to the first ExchangeUser start tag,
            // matched in any case, or to the end of the document. getEventType is read at the top
            // of the loop, so the event the caller is positioned on is examined before the parser
            // advances.
            while (endDocument == false && xmlEvent != XmlPullParser.END_DOCUMENT) {
                xmlEvent = xPP.getEventType();
                switch (xmlEvent) {
                    case XmlPullParser.START_TAG: {
                        String xmlTag = xPP.getName();
                        if (xmlTag.equalsIgnoreCase("ExchangeUser")) {
                            // nextText leaves the parser on the element's end tag, so the caller's
                            // next() continues after it. If the element has child elements,
                            // nextText throws, and the catch below turns that into a false result.
                            String exchangeUserName = xPP.nextText();
                            ClientProperties.setEncryptedString("exchangeUserName", exchangeUserName);
                            endDocument = true;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Once the tag is found, the parser is not advanced again; otherwise the caller's
                // own next() would skip one more event.
                if (endDocument == false) {
                    xmlEvent = xPP.next();
                }
            }
        }
        catch (Exception e) {
            status = false;
            DebugLogger.logError("SeedData", "processEnrollmentVariables: ", e);
        }
        
        DebugLogger.logDebug("SeedData", "processEnrollmentVariables: " + status);
        // Returns true even when no ExchangeUser tag is found; it returns false only when an
        // exception is thrown.
        return status;
    }

	/**
	 * Parses the UserPrompt elements of the seed data into a list.
	*/
	public static ArrayList<UserPrompt> parseUserPrompts(XmlPullParser xPP) {

	    // Works in two phases. The first skips events until a start tag named exactly UserPrompt
	    // (case-sensitive). The second reads every remaining event to the end of the document.
	    // Each start tag with attributes begins a new prompt, and the text of a Display element
	    // completes it. Example: <UserPrompt var="x"><Display>Name</Display></UserPrompt> yields
	    // one prompt with variable x and display Name.
	    ArrayList<UserPrompt> userPrompts = new ArrayList<UserPrompt>();

		try {
            UserPrompt userPrompt = null;
            boolean endDocument = false;
            String xmlTag = "";
            int xmlEvent = 0;

            // Advance (skipping input elements) to beginning of the first (or any) UserPrompt elements

            while (endDocument == false && xmlEvent != XmlPullParser.END_DOCUMENT) {
                xmlEvent = xPP.getEventType();
                switch (xmlEvent) {
                case XmlPullParser.START_TAG: {
                    xmlTag = xPP.getName();
                    if (xmlTag.equals("UserPrompt")) {
                        endDocument = true;
                    }
                    break;
                }
                default: {
                    break;
                }
                }
                // The matching UserPrompt tag is not skipped, so the second loop sees it as its
                // first event and reads its attributes.
                if (endDocument == false) {
                    xmlEvent = xPP.next();
                }
            }
            // Runs to END_DOCUMENT, so any seed elements after the prompts are consumed here and
            // are never applied as settings by parseSeedData.
            while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                switch (xmlEvent) {
                case XmlPullParser.START_TAG: {
                    xmlTag = xPP.getName();
                    // A Display start tag has no attributes, so it keeps the prompt begun by its
                    // parent. If Display text arrives before any attributed tag, userPrompt is
                    // null; the resulting exception is caught below and the prompts gathered so
                    // far are returned.
                    if (xPP.getAttributeCount() > 0) {
                        userPrompt = new UserPrompt();
                        userPrompt.variable = xPP.getAttributeValue(null, "var");
                        userPrompt.map = xPP.getAttributeValue(null, "map");
                        userPrompt.type = xPP.getAttributeValue(null, "type");
                        userPrompt.setSvType(xPP.getAttributeValue(null, "svtype"));
                        userPrompt.setMask(xPP.getAttributeValue(null, "mask"));
                        userPrompt.setMaxLen(xPP.getAttributeValue(null, "Maxlen"));
                        userPrompt.setMinLen(xPP.getAttributeValue(null, "MinLen"));
                    }
                    break;
                }
                case XmlPullParser.TEXT: {
                    if (xmlTag.equals("Display")) {
                        userPrompt.display = xPP.getText();
                        userPrompts.add(userPrompt);
                        // The white space after </Display> is no second prompt
                        xmlTag = "";
                    }
                    break;
                }
                default: {
                    break;
                }
                }

                xmlEvent = xPP.next();
            }
            DebugLogger.logInfo("SeedData", "End document");
            return userPrompts;
        }
        catch (Exception e) {
            // On any parser error the partial list built so far is returned rather than null.
            DebugLogger.logError("SeedData", "Exception: " + e.getMessage());
        }
		
		return userPrompts;
		
	}
	
	/**
	 * DOM counterpart of the pull-parser prompt reading. Missing attributes come back as empty
	 * strings under DOM rules, not null. The display text comes from the first element child,
	 * whatever its name, after skipping whitespace text nodes; it is null when there is no element
	 * child.
	 */
	private static UserPrompt parseUserPrompt(Element userPrompt) {
        String display;
        
        UserPrompt prompt = null;
        if (userPrompt != null) {
            
            prompt = new UserPrompt();
            prompt.variable = userPrompt.getAttribute("var");
            prompt.map = userPrompt.getAttribute("map");
            prompt.type = userPrompt.getAttribute("type");
            prompt.setSvType(userPrompt.getAttribute("svtype"));
            prompt.setMask(userPrompt.getAttribute("mask"));
            prompt.setMaxLen(userPrompt.getAttribute("Maxlen"));
            prompt.setMinLen(userPrompt.getAttribute("MinLen"));
            Node promptDisplay = userPrompt.getFirstChild();
            while (promptDisplay != null && promptDisplay.getNodeType() != Node.ELEMENT_NODE) {
                promptDisplay = promptDisplay.getNextSibling();
            }
            display = promptDisplay != null ? promptDisplay.getTextContent() : null;
            prompt.display = display;
        }
        return prompt;
    }
	
	/**
	 * Stores each child element with a non-empty name and text as a numbered pair, with the value
	 * encrypted. Example: children <A>1</A><B/><C>3</C> give SubstVar0 = A/1 and SubstVar1 = C/3,
	 * and a count of 2. B is skipped because the counter advances only on a save.
	 */
	private static void saveSubstitutionVariables(Element substitutionVariables) {
        
        if (substitutionVariables != null) {
            
            NodeList substitutionVariableData = substitutionVariables.getChildNodes();    
            int substitutionVariableCount = 0;
            for (int i = 0; i < substitutionVariableData.getLength(); i++) {
                
                if (substitutionVariableData.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element substitutionVariable = (Element) substitutionVariableData.item(i);
                    String substitutionVariableName = substitutionVariable.getNodeName();
                    String substitutionVariableValue = substitutionVariable.getTextContent();
                    if (substitutionVariableName.isEmpty() == false && substitutionVariableValue.isEmpty() == false) {
                        // save the substitution variable name/value pairs
                        String substitutionVariableKey = String.format("SubstVar%s_Name", Integer.valueOf(substitutionVariableCount));
                        String substitutionValueKey = String.format("SubstVar%s_Value", Integer.valueOf(substitutionVariableCount));
                        ClientProperties.setString(substitutionVariableKey, substitutionVariableName);
                        ClientProperties.setEncryptedString(substitutionValueKey, substitutionVariableValue);
                        DebugLogger.logInfo("SeedData", "Saved SubstVar: " + substitutionVariableName);
                        ++substitutionVariableCount;
                    }
                }
            }
            // Save the substitution variable count
            ClientProperties.setInt("SubstVar_Count", substitutionVariableCount);
            // Set whenever the element exists, even when no pair was saved and the count is 0.
            ClientProperties.setBoolean("SubstVar_Send", true);
        }
    }
	
	/**
	 * Parses each element child into a prompt. When a user name is already configured, prompts for
	 * the UserName variable are dropped. A non-empty result stores userPrompts as "0", which
	 * parseSeedData later reads to hold back automatic connection.
	 */
	public static ArrayList<UserPrompt> getUserPrompts(Element userPrompts) {
	    ArrayList<UserPrompt> prompts = new ArrayList<UserPrompt>();
        if (userPrompts != null) {
            
            NodeList userPromptData = userPrompts.getChildNodes();
            for (int j = 0; j < userPromptData.getLength(); j++) {
                if (userPromptData.item(j).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element userPrompt = (Element) userPromptData.item(j);
                UserPrompt prompt = parseUserPrompt(userPrompt);
                // If a user has already been configured do not prompt for a user name
                if (!StringUtil.isBlank(Credentials.getConfiguredUserName()) && prompt != null) {
                    // check if the prompt is a UserPrompt
                    if (prompt.variable.equals("UserName"))
                        continue;
                }
                prompts.add(prompt);
            }
            // Got User Prompts. Set User Prompts Flag
            if (!prompts.isEmpty()) {
                ClientProperties.setString("userPrompts", "0");
            }
        }
        
        return prompts;
    }
	
	/**
	 * Phase one skips to the first REMEDIATION start tag, matched in any case. Phase two reads the
	 * child tags to the end of the document, or stops as soon as the policy is disabled. Each
	 * recognised tag's first attribute is read as a boolean: Boolean.parseBoolean gives true only
	 * for "true" in any case, so null or any other text gives false. A tag without attributes
	 * makes getAttributeValue(0) throw, which yields a false status.
	 */
	public static boolean processRemediationPolicy(XmlPullParser xPP) {
	    
	    DebugLogger.logDebug("SeedData", "Process Remediation Policy XML");
	    boolean status = true;
	    boolean endDocument = false;
	    boolean hasRemediationPolicy = false;
        boolean isEnabled = true;
        boolean disableAdmin = false;
        boolean disablePassword = false;
        boolean deviceCompromised = false;
        String notifyUserMessage = "";
        int xmlEvent = 0;
        try {
            while (endDocument == false && xmlEvent != XmlPullParser.END_DOCUMENT) {
                xmlEvent = xPP.getEventType();
                switch (xmlEvent) {
                case XmlPullParser.START_TAG: {
                    String xmlTag = xPP.getName();
                    if (xmlTag.equalsIgnoreCase("REMEDIATION")) {
                        hasRemediationPolicy = true;
                        endDocument = true;
                    }
                    break;
                }
                default: {
                    break;
                }
                }
                if (endDocument == false) {
                    xmlEvent = xPP.next();
                }
            }
            
            if (hasRemediationPolicy) {
                while (xmlEvent != XmlPullParser.END_DOCUMENT && isEnabled) {
                    switch (xmlEvent) {
                        case XmlPullParser.START_TAG: {
                            String xmlTag = xPP.getName();
                            DebugLogger.logVerbose("SeedData", "Tag: " + xmlTag);
                            if (xmlTag.equalsIgnoreCase("Remediation")) {
                                // The attribute is taken by position, not by name, so the enabled
                                // value must be the tag's first attribute.
                                isEnabled = Boolean.parseBoolean(xPP.getAttributeValue(0));
                                if (!isEnabled) {
                                    // Clears every stored remediation key. The loop then ends
                                    // because isEnabled is false, and the validation below writes
                                    // Remediation_Policy_Processed back as false.
                                    ClientProperties.remove(new String[] { 
                                            "Disable_Admin_Remediation",
                                            "Disable_Pass_Remediation",
                                            "Device_Rooted_Remediation",
                                            "Wipe_Nitro_Remediation_Action",
                                            "Notify_User_Remediation_Action",
                                            "Notify_User_Message_Remediation_Action",
                                            "Remediation_Policy_Processed"
                                        });
                                }
                            }
                            else if (xmlTag.equalsIgnoreCase("AdminDisabled")) {
                                disableAdmin = Boolean.parseBoolean(xPP.getAttributeValue(0));
                                ClientProperties.setBoolean("Disable_Admin_Remediation", disableAdmin);
                            }
                            else if (xmlTag.equalsIgnoreCase("PasswordDisabled")) {
                                disablePassword = Boolean.parseBoolean(xPP.getAttributeValue(0));
                                ClientProperties.setBoolean("Disable_Pass_Remediation", disablePassword);
                            }
                            else if (xmlTag.equalsIgnoreCase("DeviceCompromised")) {
                                deviceCompromised = Boolean.parseBoolean(xPP.getAttributeValue(0));
                                ClientProperties.setBoolean("Device_Rooted_Remediation", deviceCompromised);
                            }
                            else if (xmlTag.equalsIgnoreCase("WipeNitrodesk")) {
                                boolean wipeNitroEnabled = Boolean.parseBoolean(xPP.getAttributeValue(0));
                                ClientProperties.setBoolean("Wipe_Nitro_Remediation_Action", wipeNitroEnabled);
                            }
                            else if(xmlTag.equalsIgnoreCase("C2DM")){
                                boolean notifyUserEnabled = Boolean.parseBoolean(xPP.getAttributeValue(0));
                                // The second attribute by position holds the notification text
                                // shown to the user.
                                notifyUserMessage = xPP.getAttributeValue(1);
                                ClientProperties.setBoolean("Notify_User_Remediation_Action", notifyUserEnabled);
                                ClientProperties.setString("Notify_User_Message_Remediation_Action", notifyUserMessage);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }     
                    xmlEvent = xPP.next();
                }

                // Validate Remediation Policy
                if ((isEnabled == true) 
                 && (disableAdmin|| disablePassword || deviceCompromised)) {
                    ClientProperties.setBoolean("Remediation_Policy_Processed", true);
                } else {
                    ClientProperties.setBoolean("Remediation_Policy_Processed", false);
                }
            }
            
        }
        catch (Exception e) {
            status = false;
            DebugLogger.logError("SeedData", "processRemediationPolicyXML: ", e);
        }
        
        DebugLogger.logDebug("SeedData", "processRemediationPolicyXML: " + status);
        
        // Runs after the try/catch, so the remediation service is queued whether parsing
        // succeeded, failed or found no policy. It needs appContext from init.
        Intent remediationServiceIntent = new Intent(appContext, RemediationService.class);
        remediationServiceIntent.setAction("com.Android.Afaria.action.REMEDIATION_SERVICE");
        RemediationService.enqueueIntent(appContext, remediationServiceIntent);
        
	    return status;
	}

	/**
	 * A true result persists seed_data_flag and broadcasts a UI update; once the flag is set,
	 * parseSeedData refuses any later parse. A false result re-runs AppSetup.initialize instead.
	 */
	public static void setSeedDataFlag(boolean isSeedDataProcessed) {
		
		if(isSeedDataProcessed) {
			// If the Seed data was processed, set seed_data_flag = true
		    if (!ClientProperties.isInitialized())
                ClientProperties.init(appContext);
			ClientProperties.setBoolean("seed_data_flag", true);
			appContext.sendBroadcast(new Intent("com.Android.Afaria.UpdateUI"));
		}
		else {
			// If the Seed data was not processed refresh config settings
			AppSetup.initialize();
		}
		
	}
	
	public static boolean isSeedDataFlagSet() {
		boolean seedDataFlag = false;
		// A failure reading the flag leaves it false, so parsing is allowed to proceed.
		try {
			if (!ClientProperties.isInitialized())
				ClientProperties.init(appContext);
			seedDataFlag = ClientProperties.getBoolean("seed_data_flag", false);
		}
		catch (Exception e) {
			DebugLogger.logError("SeedData", e.getMessage());
		}
		return seedDataFlag;
	}
	       		    
	/**
	 * Feeds the string to a pull parser with both parseSeedData options off. It returns false if
	 * the parser cannot be created or set up.
	 */
	public static boolean readSeedDataFromString(String incomingData) {
		
	    try {
            XmlPullParserFactory      xPPF   = XmlPullParserFactory.newInstance();
            XmlPullParser xPP = xPPF.newPullParser();
            xPP.setInput(new StringReader(incomingData));
            return parseSeedData(xPP, false, false);
	    } catch (Exception e) {
			DebugLogger.logError("SeedData.readSeedDataFromSMS", ": " + e.toString());
	    }

        return false;
	    
	}
	
    private static boolean applySetting(String name, String value) { 
     	
		// The checks run in this order: context, empty name, null or single-newline value, then
		// the whitelist. Any failure returns false before anything is stored.
		if (appContext == null)
			return false;
		
		if (name == null || name.length() == 0 || value == null || value.equals("\n")) 
		    return false;
		
		if (allowedKeys.contains(name) == false) 
	        return false;
		
        boolean encrypted = false;
		boolean allowed   = false;
        String normalizedValue = "";
        StringBuilder temp = new StringBuilder();

        // These four values are trimmed, unquoted and unescaped, then stored encrypted.
        if (name.equals("serverChannel") || name.equals("relayServerFarmID") ||
                   name.equals("relayServerPrefix") || name.equals("TransmitterID")) {
            allowed = normalizeValue(value, temp);
            if (allowed) {
                normalizedValue = temp.toString();
                encrypted = true;
            }
        } else if (name.equals("serverIP")) {
            // serverIP is stored in the form UrlParser produces from the unquoted value,
            // encrypted.
            allowed = normalizeQuotedValue(value, temp);
            if (allowed) {
                normalizedValue = temp.toString();
                encrypted = true;
            }
        } else if (name.equals("username")) {
            // The user name goes to the credentials store only, never to the properties
            value = stripQuotes(value);
            // Only the first seeded user name is kept; an existing one is never overwritten.
            // allowed stays false here, so this returns false and the caller does not count it as
            // a field.
            String existingUser = Credentials.getUserName();
            if (existingUser == null || existingUser.length() == 0) {
                Credentials.setUserName(appContext, value);
            }
        } else if (name.equals("mbdPrefix") || name.equals("mbdDnv") || name.equals("serverName")) {
            normalizedValue = stripQuotes(value);
            allowed = true;
        } else if (name.equals("promptForPassword") || name.equals("connectAfterInstall") ||
                   name.equals("mbdType") || name.equals("mbdPromptVar") || 
                   name.equals("deviceGroups") || name.equals("RegisteredUserName") ||
                   name.equals("userPrompts")) {
            allowed = normalizeValue(value, temp);
            if (allowed) 
            	normalizedValue = temp.toString();
        } else if (name.equals("makekitGUID")) {
            // Example: the text "_(ABC_)" with quotes normalises to _(ABC_) and is stored as
            // {ABC}.
            value = value.trim();
            allowed = normalizeValue(value, temp);
            if (allowed) {
                normalizedValue = temp.toString();
                // Seed data writes the GUID braces as _( and _)
                if (normalizedValue.startsWith("_(")) {
                    normalizedValue = "{" + normalizedValue.substring(2);
                }
                if (normalizedValue.endsWith("_)")) {
                    normalizedValue = normalizedValue.substring(0, normalizedValue.length() - 2) + "}";
                }
            }
        } else if (name.equals("OOBInventorySupport")) {
            // Any accepted text stores "true"; the seed's value itself is ignored.
            allowed = true;
            normalizedValue = "true";
        } else if (name.equals("ShowOptionalApps") || name.equals("MobilePlaceURL")) { 
            // A blank value removes the stored key and returns false, so it is not counted as a
            // field.
            value = value.trim();
            if (!value.isEmpty()) {
                normalizedValue = value; // string not null or empty
                allowed = true;
                encrypted = true;
            }
            else {
                // Remove the key if the seed data value is empty
                ClientProperties.removeKey(name);
            }
        } else if (name.equals("iOSAndroidEnrollmentUri")) {
            // The enrollment address is handed to the enrollment API, not stored here
            if (normalizeValue(value, temp)) {
               EnrollmentAPI.setEnrollmentUrl(temp.toString());
            }
        }
        else if (name.equals("c2dmAccount")) {
            normalizedValue = stripQuotes(value);
            allowed = true;
            encrypted = true;
        } 
        else if (name.equals("tenantID")) {
            // Only the text after the last colon is kept as the tenant, and the part before it is
            // applied recursively as TransmitterID. Example: a:b:c stores TransmitterID a:b
            // (encrypted) and tenantID c.
            allowed = normalizeValue(value, temp);
            if (allowed) {
               String valueValue = temp.toString();
               if (valueValue != null) {
                  value = valueValue;
                  int ASC = valueValue.lastIndexOf(":");
                  if (ASC != -1) {
                     // A value of the form transmitter:tenant also sets the transmitter ID
                     value = valueValue.substring(ASC + 1);
                     applySetting("TransmitterID", valueValue.substring(0, ASC));
                  }
               }
               normalizedValue = stripQuotes(value);
            }
        }
        else if (name.equalsIgnoreCase("UseIdentityCertificate")) {
            // Accepted only on API level 14 or later; on older devices the setting is rejected.
            allowed = normalizeValue(value, temp) && Build.VERSION.SDK_INT >= 14;
            if (allowed) 
                normalizedValue = temp.toString();
        }
              
        if (allowed) {
        	DebugLogger.logInfo ("SeedData", name + " : " + normalizedValue);
		    ClientProperties.init(appContext);
            if (encrypted) {
                ClientProperties.setEncryptedString(name, normalizedValue);
            } else {
                ClientProperties.setString(name, normalizedValue);
            }
        } else {
        	// The raw value is logged on rejection. The username and enrollment-URI branches
        	// always end here after their side effects.
        	DebugLogger.logInfo("SeedData", "FAILED - " + name + " : " + value);
            return false;
        }
                
		return true;
    }
    
    /**
     * Strips surrounding quotes, replaces the _/ sequences with backslashes and
     * trims the given value.
     * 
     * @param value - parsed text from input field.
     * @param output - StringBuilder which will be populated in method.
     * 
     * @return - a boolean indicating if the parsing process was successful.
     */
    
    private static boolean normalizeValue(String value, StringBuilder output) {
        
    	boolean success = false;
    	value = stripQuotes(value);
        String interim = unescapeSlashes(value);
        
        // The only value rejected is one that is exactly "\n\r" after unquoting and unescaping;
        // every other value, including an empty one, succeeds trimmed. Example: "\" a_/b \""
        // becomes a\b.
        if (interim.equals("\n\r") == false && interim.length() >= 0) {
    		interim = interim.trim();
    		StringBuffer reverser = new StringBuffer(interim);
    		String reverse = reverser.reverse().toString();
    		reverse = reverse.trim();
    		reverser = new StringBuffer(reverse);
    		interim = reverser.reverse().toString();
    		if (interim.length() >= 0) {
    		    output.setLength(0);
    		    output.append(interim);
    		    if (output.length() >= 0) {
    			    success = true;
    		    }
    		}
        }
       	return success;
    }

	/**
	 * Returns false without touching the parser when seed_data_flag is already set. Otherwise
	 * numFields counts the settings applySetting accepts plus the successful prompt and
	 * remediation sub-parses. The parse succeeds only when that count is above 0, and the result
	 * is persisted through setSeedDataFlag either way. base64Encoded is not read; clearOld only
	 * changes how the status screen is launched.
	 */
	private static boolean parseSeedData(XmlPullParser xPP, boolean base64Encoded, boolean clearOld) {
  	    
	    boolean status = false;
	    
		String xmlTag  = "";
		String xmlTagPrev  = "";
		int    numFields = 0;
		
		if (isSeedDataFlagSet()) {
			DebugLogger.logInfo("SeedData", "Seed Data flag set. No processing of Seed Data allowed.");
			status = false;
		}
		else { 
			if (xPP != null) {
				
				try {
					while (xPP.getEventType() != XmlPullParser.END_DOCUMENT) {
						switch (xPP.getEventType()) {
							case XmlPullParser.TEXT: {
								// End tags do not reset xmlTag, so whitespace text between
								// elements is offered under the last start tag's name.
								if (xmlTag.length() > 0) {
									String value = xPP.getText();
									DebugLogger.logInfo("SeedData", "> " + xmlTag + " : " + value);
									// A tag counts only when applySetting accepts it. The != test
									// compares the String references of this tag and the last
									// applied one.
									if (xmlTag != xmlTagPrev && applySetting(xmlTag, value)) {
										numFields++;
										xmlTagPrev = xmlTag;
									}
								}
							} break;
							case XmlPullParser.START_TAG: {
								xmlTag = xPP.getName();
								// The root element's name is cleared so that whitespace directly
								// inside it is never treated as a setting.
								if (xmlTag.equals("SeedData")) {
									xmlTag = "";
								}
								if (xmlTag.equalsIgnoreCase("ENROLLMENTVARIABLES")) {
								    // Moves the shared parser forward to the ExchangeUser end tag;
								    // its result is not counted in numFields.
								    processEnrollmentVariables(xPP);
								}
								if (xmlTag.equalsIgnoreCase("USERPROMPT")) {
								    
								    // If XML has prompts, process, store values and alert user for network prompts
								    
								    DebugLogger.logInfo("SeedData", "Process User Prompts XML");
								    // parseUserPrompts reads to the end of the document, so this
								    // outer loop finishes right after it.
								    ArrayList<UserPrompt>  userPrompts = parseUserPrompts(xPP);
								    if (!userPrompts.isEmpty()) {
								        // The prompt screen opens only when the app is in the
								        // foreground. userPrompts is set to "0" either way, which
								        // blocks the automatic connection below.
								        if (AfariaMain.isAppForeground()) {
								            Intent userPromptIntent = new Intent(appContext, UserPromptActivity.class);
								            userPromptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								            userPromptIntent.putParcelableArrayListExtra("UserPrompts", userPrompts);
	                                        appContext.startActivity(userPromptIntent);
	                                    }
	                                    ClientProperties.setString("userPrompts", "0");
	                                    ++numFields;
                                    }
								}
								if (xmlTag.equalsIgnoreCase("REMEDIATION")) {
								    // When a REMEDIATION tag is found, this sub-parser also reads
								    // to the end of the document.
								    if (processRemediationPolicy(xPP)) {
								        ++numFields;
								    }
								}
							} break;
						}
						// After a sub-parser has reached the end, next() reports END_DOCUMENT
						// again under the XmlPullParser contract, and the loop exits.
						xPP.next();
					}
					status = numFields > 0 ? true : false;
				} catch (Exception e) {
					DebugLogger.logError("SeedData", e.toString());
					status = false; 
				}
				setSeedDataFlag(status);
			}
		}
		
		if (status) {
            // IsNewServer becomes true exactly when a non-empty decrypted Enrollment_Url is
            // stored.
            String enrollmentURL = ClientProperties.getDecryptedString("Enrollment_Url", null);
            ClientProperties.setBoolean("IsNewServer", enrollmentURL != null && !enrollmentURL.isEmpty());
            
            if (enrollmentURL != null && !enrollmentURL.isEmpty()) {
                // Generates a 1024-bit RSA key pair and passes it, together with 256, to
                // EnrollmentAPI.getServerKey. The returned bytes are stored encrypted as
                // SecurityKey in Base64 without line breaks. Errors are only logged.
                Thread serverKeyThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                            kpg.initialize(1024);
                            KeyPair keyPair = kpg.generateKeyPair();
                            ClientProperties.setEncryptedString("SecurityKey",
                                    Base64.encodeToString(EnrollmentAPI.getServerKey((RSAPublicKey) keyPair.getPublic(),
                                            (RSAPrivateKey) keyPair.getPrivate(), 256), Base64.NO_WRAP));
                        }
                        catch (Exception e) {
                            DebugLogger.logError("SeedData", "Retrieving Server Key:", e);
                        }
                    }
                };
                serverKeyThread.start();

                try {
                    // Blocks the caller for up to 2 * 60 * 1000 = 120000 ms. After a timeout the
                    // thread keeps running, and SecurityKey may still be unset when the code below
                    // runs.
                    serverKeyThread.join(2 * 60 * 1000);
                } catch (InterruptedException e) {
                    DebugLogger.logError("SeedData", "Retrieving Server Key:", e);
                }
            }

            // Check to see if we are allowed to auto connect
            String connectAfterInstall = ClientProperties.getString("connectAfterInstall", "0");
            // Auto-connect needs three things: connectAfterInstall set to "1", an active device
            // admin, and userPrompts still "1" (or unset), meaning no prompts were seeded.
            // connectAfterInstall is reset to "0" first so the connection is attempted only once.
            if (connectAfterInstall.equals("1")) {
                DevicePolicyManager devicePM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                String userPrompts = ClientProperties.getString("userPrompts", "1");
                if (devicePM.isAdminActive(new ComponentName(appContext, DeviceAdminController.class)) && userPrompts.equals("1")) {
                    ClientProperties.setString("connectAfterInstall", "0");
                    // Show the status screen when the app is in front, otherwise connect in the background.
                    if (AfariaMain.isAppForeground()) {
                        Intent intent = new Intent(appContext, StatusUI.class);
                        // Only with clearOld is the new-task flag added and the status screen
                        // asked to exit after its session.
                        if (clearOld) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("ExitAfterSession", true);
                        }
                        appContext.startActivity(intent);
                    } else {
                        AfariaSessionThread connectThread = new AfariaSessionThread(appContext, AfariaSessionThread.Reason.AutoConnect, 0);
                        connectThread.start();
                    }
                }
            }
        }
		return status;
	}
	
    /**
     * Rejects a null or blank value, and rejects "\n\r" once one pair of surrounding quotes is
     * removed. Otherwise the stored text is whatever UrlParser yields, and it must be non-empty.
     * Example: a value of two quotes unquotes to empty and returns false.
     */
    private static boolean normalizeQuotedValue(String value, StringBuilder output) {

        boolean status = false;
        
        if (value == null || value.trim().length() == 0)
            return false;
        
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length()-1);
        }
        
        if (value.equals("\n\r")) 
            return false;
        
        if (value.length() > 0) {
            UrlParser parser = new UrlParser();
            parser.parse(value);
            output.setLength(0);
            output.append(parser.getUrl());
            if (output.length() > 0) 
                status = true;
        }
        return status;
    }


    /**
     * Initialize List of allowed settings
    */
    private static void initAllowedKeys() {
    	
    	// init assigns appContext before calling this, so the list is filled on the first init
    	// with a context.
    	if (appContext != null) {
			allowedKeys.add("serverIP");
			allowedKeys.add("serverChannel");
			allowedKeys.add("username");
			allowedKeys.add("relayServerFarmID");
	        allowedKeys.add("relayServerPrefix");
	        allowedKeys.add("mbdPrefix");
	        allowedKeys.add("mbdDnv");
			allowedKeys.add("mbdType");
			allowedKeys.add("mbdPromptVar");
			allowedKeys.add("serverName");
			allowedKeys.add("tenantID");
			allowedKeys.add("TransmitterID");
			allowedKeys.add("connectAfterInstall");
			allowedKeys.add("UseIdentityCertificate");
			allowedKeys.add("userPrompts");
			allowedKeys.add("promptForPassword");
			allowedKeys.add("makekitGUID");
			allowedKeys.add("deviceGroups");
			allowedKeys.add("c2dmAccount");
			allowedKeys.add("RegisteredUserName");
			allowedKeys.add("iOSAndroidEnrollmentUri");
			allowedKeys.add("OOBInventorySupport");
			allowedKeys.add("MobilePlaceURL");
			allowedKeys.add("ShowOptionalApps");
		}

    }

    /**
     * Returns null unless the file exists and is both readable and writable; loadSeedFilesFrom
     * deletes the file after reading it.
     */
    private static File getWritableFile(String path) {
        File f = new File(path);
        if (f.exists() && f.canRead() && f.canWrite())
            return f;
        else 
            return null;
    }

    /**
     * load seed data file from the root of each storage card.
    */
    public static boolean loadSeedFiles() {
        // An empty subpath gives paths with a doubled separator, which java.io.File collapses to
        // one.
        return loadSeedFilesFrom("");
    }

    /**
     * load seed data file from the given dir under each storage card.
    */
    public static boolean loadSeedFilesFrom(String path) {
        // status holds the result of the last file parsed across all mount points. Because a
        // successful parse sets seed_data_flag, a later file on another mount point parses as
        // false.
        boolean status = false;
        if (appContext == null) {
            return false;
        }
        String sdCardState = Environment.getExternalStorageState();
        // Environment reports "shared" while the storage is exported over USB and unreadable to
        // the app, so the user is only told with a toast.
        if (sdCardState.contains("shared")) {
            DebugLogger.logError("SeedData", ": shared");
            Toast.makeText(appContext, appContext.getString(R.string.sdcard_shared_invisible_seed_data), Toast.LENGTH_LONG).show();
        } else {
            if (path == null) {
                path = "";
            }
            
            // Search all mount points for seed file
            ArrayList<String> mountPoints = SystemUtils.getMountPoints();
            // The primary external storage directory is searched after the mount points
            // SystemUtils reports.
            mountPoints.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            for (String mountPoint : mountPoints) {
                // Test for a seed file on a mount point
                File storageDir = new File(mountPoint);
                String filePathXML = storageDir.getAbsolutePath() + "/" + path + "/afariaseed.xml";
                File seedFile = getWritableFile(filePathXML);
                // File names are tried in a fixed order, and the first writable one on each mount
                // point is used; filePathXML then names that file.
                if (seedFile == null) {
                    filePathXML = storageDir.getAbsolutePath() + "/" + path + "/afariaseed.txt";
    				DebugLogger.logInfo("SeedData", "Trying " + filePathXML);
                    seedFile = getWritableFile(filePathXML);
                }
                if (seedFile == null) {
                    filePathXML = storageDir.getAbsolutePath() + "/" + path + "/afariaseed.htm";
    				DebugLogger.logInfo("SeedData", "Trying " + filePathXML);
                    seedFile = getWritableFile(filePathXML);
                }
                if (seedFile == null) {
                    filePathXML = storageDir.getAbsolutePath() + "/" + path + "/afariaseed.html";
    				DebugLogger.logInfo("SeedData", "Trying " + filePathXML);
                    seedFile = getWritableFile(filePathXML);
                }
                if (seedFile == null) {
                    DebugLogger.logInfo("SeedData", filePathXML + ": invalid or MIA");
                    continue;
                }
                try {
                    // 20 * 1024 = 20480 bytes is the size limit. A larger file is not parsed but
                    // still falls through to deletion below.
                    if (FileSizeChecker.isFileLengthBelow(filePathXML, 20 * 1024L)) {
                        // file exists on mount point
                        XmlPullParserFactory xPPF = XmlPullParserFactory.newInstance();
                        XmlPullParser xPP = xPPF.newPullParser();
                        FileReader seedReader = new FileReader(new File(filePathXML));
                        try {
                            xPP.setInput(seedReader);
                            status = parseSeedData(xPP, false, false);
                        } finally {
                            seedReader.close();
                        }
                    } else {
                        status = false;
                        DebugLogger.logError("SeedData", "Seed data: File size too large to parse. SEC 227");
                    }
                } catch (Exception e) {
                    DebugLogger.logError("SeedData", ": " + e.toString());
                    // An exception skips the deletion, so a file that failed to read or parse
                    // stays on the card.
                    continue;
                }
                try {
                    if (seedFile.delete()) {
                        DebugLogger.logInfo("SeedData", filePathXML + ": deleted");
                    } else {
                        DebugLogger.logError("SeedData", filePathXML + ": delete FAILED");
                    }
                } catch (SecurityException se) {
                    DebugLogger.logError("SeedData", se.getMessage());
                } catch (Exception e) {
                    DebugLogger.logError("SeedData", ": " + e.toString());
                }
            }
        }
        
        return status;
    }

    /**
     * Searches the given element's children for specific elements.  If found, each will
     * be stored in the {@link ClientProperties}, otherwise called to 
     * {@link SeedData#applySetting(String, String)}.
     * 
     * @param seedDataElement the root seed data element
     * @return true if any setting was applied
     */
    public static boolean processSeedElement(Element seedDataElement) {
        if (seedDataElement == null) {
            return false;
        }
        boolean success = false;
        for (int i = 0; i < seedDataElement.getChildNodes().getLength(); i++) {
            if (seedDataElement.getChildNodes().item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) seedDataElement.getChildNodes().item(i);
            if (element.getNodeName().equalsIgnoreCase("ENROLLMENTVARIABLES")) {
                processExchangeUser(element);
            } else if (element.getNodeName().equalsIgnoreCase("SubstitutionVariables")) {
                // parse substitution value and name pairs for android devices
                saveSubstitutionVariables(element);
            } else {
                // |= keeps success true once any child applies, so later rejections do not reset
                // it.
                success |= applySetting(element.getNodeName(), element.getTextContent());
            }
        }
       
        return success;
        
    }
    
    /**
     * Stores the user name only when exactly one ExchangeUser element exists at any depth, matched
     * case-sensitively; zero or several store nothing.
     */
    private static void processExchangeUser(Element enrollmentVariablesElement) {
        if (enrollmentVariablesElement == null) {
            return;
        }
        NodeList exchangeUser = enrollmentVariablesElement.getElementsByTagName("ExchangeUser");
        if (exchangeUser != null && exchangeUser.getLength() == 1) {
            ClientProperties.setEncryptedString("exchangeUserName", exchangeUser.item(0).getTextContent());
        }
    }
    
    /**
     * Gets the "value" attribute of the single element with the given tag.
     * 
     * @param root the parent node
     * @param tag the elements tag
     * @return the attribute value, or null if the element does not exist
     * @throws IllegalArgumentException if more than one element exists with the tag
     */
    private static String getElementValue(Element root, String tag) {
        // getElementsByTagName searches all descendants, not just direct children. Under DOM rules
        // a missing value attribute yields an empty string.
        NodeList elements = root.getElementsByTagName(tag);
        if (elements == null || elements.getLength() == 0) {
            return null;
        } else if (elements.getLength() > 1) {
            throw new IllegalArgumentException();
        }
        String value = ((Element) elements.item(0)).getAttribute("value");
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return value;
    }
    
    /**
     * Parses a ClientSeedInfo XML seed file and passes its enrollment server address
     * to the enrollment API.
     * @param filePath the path of the seed file
     * @return false
     */
    public static boolean parseClientSeedFile(String filePath) {
        // Parses the file as DOM with comments dropped and CDATA merged into text. A root other
        // than ClientSeedInfo stops processing. The address comes from the value attribute and may
        // be null when the element is absent. Every path, including an IllegalArgumentException
        // for duplicate elements that is caught below, returns false.
        try {
            if (!FileSizeChecker.isFileLengthBelow(filePath, 20 * 1024L)) {
                DebugLogger.logError("SeedData", "AppServerSettings: File size too large to parse. SEC 227");
                return false;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            factory.setCoalescing(true);
            factory.setExpandEntityReferences(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            FileInputStream is = new FileInputStream(filePath);
            Document document;
            try {
                document = builder.parse(is);
            } finally {
                is.close();
            }
            Element root = document.getDocumentElement();
            if (!root.getNodeName().equals("ClientSeedInfo")) {
                return false;
            }
            String enrollmentUrl = getElementValue(root, "EnrollmentServerAddress");
            EnrollmentAPI.setEnrollmentUrl(enrollmentUrl);
        } catch (Exception e) {
            DebugLogger.logError("SeedData", "parsePolicy: ", e);
        }
        return false;
    }
}
