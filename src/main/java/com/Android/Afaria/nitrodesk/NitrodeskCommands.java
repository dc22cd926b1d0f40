/*
 * Builds agent command documents as XML strings. Wipe, get-policies and configure commands are
 * complete documents built in one call. Set-policies and set-user-configuration come as a header
 * and a footer that the caller wraps around Policy elements from policyXml or policyXmlOnlyOnce.
 * configureCommand also writes a new correlation id into the shared static field and embeds the
 * result of deviceId.
 */
package com.Android.Afaria.nitrodesk;

import android.content.Context;
import android.util.Xml;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;

import java.io.StringWriter;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

import unnamed.XmlSerializerHelper;

public class NitrodeskCommands {
	/**
	 * Every configureCommand call overwrites this, so it only holds the id of the most recent
	 * configure document.
	 */
	public static String correlationId;

	/**
	 * Only the opening of a setpolicies document: the result is well-formed only after policy
	 * elements and setPoliciesFooter are appended. String.format with no arguments returns the
	 * text unchanged because it contains no percent sign.
	 */
	public static String setPoliciesHeader(){// Spaces are important in the below string please do not adjust
		String input = "<?xml version='1.0' encoding='utf-8'?>";
		input += "<AgentCommands>";
		input += "<Command type='setpolicies'>";
		input += "<SetPolicies><Policies>";
		String ret =  String.format(input);
		return ret;
	}
	
	public static String configureCommand(
			Context context, 
			String userid, 
			String password, 
			String email, 
			String domain, 
			String server, 
			String allowanyservercert, 
			String certpassword, 
			String cert,
			boolean autostart, 
			String policies,
			String userConfig
			)
	{
		correlationId = "" + Calendar.getInstance().getTimeInMillis();
		String input = "<?xml version='1.0' encoding='utf-8'?>";
		input += "<AgentCommands>";
		input += "<Command type='configure'>";
		// The eleven attribute placeholders and three element placeholders are filled by position,
		// so the arguments to String.format must follow this order exactly.
		input += "<Configure correlationid='%s' userid='%s' email='%s' password='%s' domain='%s' server='%s' deviceid='%s' devicetype='%s' "
				+ "allowanyservercert='%s' certpassword='%s' autostart='%s' >";
		input += "<ClientCert>%s</ClientCert>";
		input += "<Policies>%s</Policies>";
		input += "<SetUserConfiguration><Policies>%s</Policies></SetUserConfiguration>";
		input += "</Configure></Command></AgentCommands>";
		
		// Values placed in single-quoted attributes go through escapeAttribute. cert, policies and
		// userConfig are inserted raw and must already be valid XML content. autostart becomes "1"
		// or "0".
		String ret =  String.format(input, 
				correlationId,
				escapeAttribute(userid), 
				escapeAttribute(email), 
				escapeAttribute(password), 
				escapeAttribute(domain), 
				escapeAttribute(server),
				NitrodeskCommands.deviceId(), //deviceid
				"TouchDown", //devicetype always TouchDown for nitrodesk
				escapeAttribute(allowanyservercert),
				escapeAttribute(certpassword),
				(autostart ? "1" : "0"),
				cert,
				policies,
				userConfig
				);
		return ret;
	}
	
	// Escapes characters that would break out of a single quoted xml attribute
	private static String escapeAttribute(String value){
		// A null value stays null, and String.format writes it as the text null.
		if(value == null){return null;}
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again, for example a'b& becomes a&apos;b&amp;.
		return value.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public static String policyXml(String name, String value){
		try{
			// Use an xml serializer
			// The serializer will assure special characters are parsed properly
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			// There is no startDocument call, so no XML declaration is written and the result is a
			// bare Policy element that can sit between a header and a footer.
			serializer.setOutput(writer);
			
			XmlSerializerHelper.addStartTag(serializer, "Policy");
			XmlSerializerHelper.addAttribute(serializer, "name", name);
			XmlSerializerHelper.addAttributeIfKnown(serializer, "value", value);
			XmlSerializerHelper.addEndTag(serializer, "Policy");

			// End the document
			serializer.endDocument();
			
			return writer.toString();
		}catch(Exception e){
			// Build the xml by hand if the serializer fails
			String policy = "";
			// Like the serializer path, the value attribute is left out when value is null, so
			// ("A", null) gives <Policy name='A'/>.
			if(null == value){policy = "<Policy name='%s'/>";}else{policy = "<Policy name='%s' value='%s'/>";}
			policy = String.format(policy, name,value);
			return policy;
		}
	}
	
	/**
	 * onlyOnce has three states: null leaves out the onlyonce attribute, true writes "1" and false
	 * writes "0".
	 */
	public static String policyXmlOnlyOnce(String name, String value, Boolean onlyOnce){
		try{
			// Use an xml serializer
			// The serializer will assure special characters are parsed properly
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			
			XmlSerializerHelper.addStartTag(serializer, "Policy");
			XmlSerializerHelper.addAttribute(serializer, "name", name);
			XmlSerializerHelper.addAttributeIfKnown(serializer, "value", value);
			if(null != onlyOnce){
				XmlSerializerHelper.addAttribute(serializer, "onlyonce", (onlyOnce ? "1" : "0"));
			}
			XmlSerializerHelper.addEndTag(serializer, "Policy");

			// End the document
			serializer.endDocument();
			
			return writer.toString();
		}catch(Exception e){
			// Build the xml by hand if the serializer fails
			String policy = "";
			// The fallback chooses one of four templates by whether onlyOnce and value are null,
			// so ("A", "5", false) gives <Policy name='A' value='5' onlyonce='0'/>.
			if(null != onlyOnce){
				String onceOnly = (onlyOnce ? "1":"0");
				if(null == value){policy = "<Policy name='%s' onlyonce='%s'/>";
					policy = String.format(policy, name, onceOnly);
				}else{policy = "<Policy name='%s' value='%s' onlyonce='%s'/>";
					policy = String.format(policy, name, value, onceOnly);
				}
			}else{
				if(null == value){policy = "<Policy name='%s'/>";}else{policy = "<Policy name='%s' value='%s'/>";}
				policy = String.format(policy, name,value);
			}
			return policy;
		}
	}
	
	/**
	 * If getClientGuidInto returns false or anything throws, the fixed default id is returned
	 * instead.
	 */
	public static String deviceId(){
		String defaultDeviceId = "DEVMDM124";
		StringBuilder sb = new StringBuilder();
		try{
			
			// Remove '-' and what might be [{}] characters from the api
			if(SessionController.getClientGuidInto(sb)){
				// Remove '-'
				int posHyphen = sb.indexOf("-");
				// Each pass searches again from the start because every deletion shifts later
				// characters left, so {ab-cd} becomes {abcd}.
				while(posHyphen != -1){
					sb.deleteCharAt(posHyphen);
					posHyphen = sb.indexOf("-");
				}
				
				// remove [{}] characters
				String rawId = sb.substring(1, sb.length() - 1);
				return rawId;
			}
		}catch(Exception ex){
			// Could not access static guid
			DebugLogger.logError("Nitrodesk", ex.getMessage());
		}
		
		return defaultDeviceId;
	}
	
	/**
	 * Closes the elements opened by setPoliciesHeader, in reverse order.
	 */
	public static String setPoliciesFooter(){// Spaces are important in the below string please do not adjust
		String input = "</Policies></SetPolicies></Command></AgentCommands>";
		String ret =  String.format(input);
		return ret;
	}
	
	public static String setUserConfigurationHeader(){
		String input = "<?xml version='1.0' encoding='utf-8'?>";
		input += "<AgentCommands>";
		input += "<Command type='setuserconfiguration'>";
		input += "<SetUserConfiguration><Policies>";
		String ret =  String.format(input);
		return ret;
	}
	
	public static String setUserConfigurationFooter(){
		String input = "</Policies></SetUserConfiguration></Command></AgentCommands>";
		String ret =  String.format(input);
		return ret;
	}
	
	public static String wipeCommand(){
		String input = "<?xml version='1.0' encoding='utf-8'?>";
		input += "<AgentCommands>";
		input += "<Command type='wipe'>";
		input += "<Wipe></Wipe></Command></AgentCommands>";
		String ret =  String.format(input);
		return ret;
	}
	
	/**
	 * Identical to wipeCommand apart from the wipeSD='1' attribute on Wipe.
	 */
	public static String wipeWithSdCommand(){
		String input = "<?xml version='1.0' encoding='utf-8'?>";
		input += "<AgentCommands>";
		input += "<Command type='wipe'>";
		input += "<Wipe wipeSD='1'></Wipe></Command></AgentCommands>";
		String ret =  String.format(input);
		return ret;
	}
	
	public static String getPoliciesCommand(){
		String input = "<?xml version='1.0' encoding='utf-8'?>";
		input += "<AgentCommands>";
		input += "<Command type='getpolicies'>";
		input += "<GetPolicies></GetPolicies></Command></AgentCommands>";
		String ret =  String.format(input);
		return ret;
	}
	
}
