/*
 * Copies Android for Work PIM settings from a key/value configuration map into the stored
 * ExchangePolicy and saves it. loadConfig is the entry point. It runs saveExchangePolicy, which
 * gets the policy through ExchangePolicy.newInstance, calls one setter for each key that is
 * present, and then calls savePolicy(false). Absent keys leave the loaded values as they were. If
 * AndroidWork.PIM.EnableExchange itself is missing, only the PIM switch is turned off. Flag values
 * count as true only when they are exactly "1".
 */
package com.Android.Afaria.androidwork.pim;

import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

import java.util.Arrays;
import java.util.HashMap;

public class ExchangeConfigurator extends ConfigFileReader {

    public ExchangeConfigurator() {
	}

	/**
	 * Keeps the caller's map itself rather than a copy, so changes the caller makes to it
	 * afterwards are seen by this reader.
	 */
	public ExchangeConfigurator(HashMap<String, String> config) {
		valueMap = config;
    }
	private void saveExchangePolicy() {		

		ExchangePolicy policy = ExchangePolicy.newInstance();
		// Every other setting is read only inside this branch. With EnableExchange absent, the
		// stored host, user and other fields are kept and only the enabled flag is cleared.
		if(valueMap.containsKey("AndroidWork.PIM.EnableExchange"))
		{
			policy.setEnablePim(getValue("AndroidWork.PIM.EnableExchange").equals("1"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.EmailAddress"))
				policy.setEmailAddress(getValue("AndroidWork.PIM.Exchange.EmailAddress"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.ExchangeHost"))
				policy.setExchangeHost(getValue("AndroidWork.PIM.Exchange.ExchangeHost"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.Username"))
				policy.setUsername(getValue("AndroidWork.PIM.Exchange.Username"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.Domain"))
				policy.setDomain(getValue("AndroidWork.PIM.Exchange.Domain"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.ServerType"))
				policy.setServerType(getValue("AndroidWork.PIM.Exchange.ServerType"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.Password"))
			{
				// setPassword keeps its own copy of the chars, so blanking this local array
				// afterwards does not erase the stored password.
				char[] password = getValue("AndroidWork.PIM.Exchange.Password").toCharArray();
				policy.setPassword(password);
				Arrays.fill(password, ' ');
			}	
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.RequireSSL"))
				policy.setRequireSsl(getValue("AndroidWork.PIM.Exchange.RequireSSL").equals("1"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.TrustAllCertificates"))
				policy.setTrustAllCertificates(getValue("AndroidWork.PIM.Exchange.TrustAllCertificates").equals("1"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.LoginCertificate"))
				policy.setLoginCertificate(getValue("AndroidWork.PIM.Exchange.LoginCertificate"));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.CertificatePassword"))
			{
				char[] certPassword = getValue("AndroidWork.PIM.Exchange.CertificatePassword").toCharArray();
				policy.setCertificatePassword(certPassword);
				Arrays.fill(certPassword, ' ');
			}
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.Signature"))
				policy.setSignature(getValue("AndroidWork.PIM.Exchange.Signature"));
			
			// Integer.parseInt throws on a non-numeric value such as "25MB". The exception skips
			// EnableTasks and the savePolicy call, so nothing set in this run is saved.
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.MaxAttachmentSize"))
				policy.setMaxAttachmentSize(Integer.parseInt(getValue("AndroidWork.PIM.Exchange.MaxAttachmentSize")));
			
			if(valueMap.containsKey("AndroidWork.PIM.Exchange.EnableTasks"))
				policy.setEnableTasks(getValue("AndroidWork.PIM.Exchange.EnableTasks").equals("1"));
		}
		else
			policy.setEnablePim(false);

		policy.savePolicy(false);

    }

	public void loadConfig() {
		DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Start");
		DebugLogger.logVerbose("AndroidForWork", "setConfiguration: policyType=" + PolicyType.AfW_PIM);
		
		try {
			// Any exception from reading or saving is logged here and not passed on, so callers
			// cannot tell that the policy was not saved.
			saveExchangePolicy();
		} 
		catch (Exception e) 
		{
			DebugLogger.logError("AndroidForWork", "setConfiguration: ", e);
		}
		DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Done");
    }  
}
