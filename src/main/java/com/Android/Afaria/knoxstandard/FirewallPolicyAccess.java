/*
 * Gives the agent one shared handle for changing the device firewall through the Samsung
 * enterprise API. The iptables proxy methods look up a method by name and parameter types on the
 * inherited policy object and invoke it with ReflectionHelper. The rule, deny-rule and clean
 * methods instead fetch a fresh EnterpriseDeviceManager from the application context on each call.
 * Nothing is shared between calls beyond the single instance and its policy object, and most
 * failures are logged or printed and come back as null or false.
 */
package com.Android.Afaria.knoxstandard;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;
import com.sec.enterprise.firewall.Firewall;
import com.sec.enterprise.firewall.FirewallRule;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Wraps the KNOX Standard firewall policy.  The iptables proxy calls go through Java
 * reflection on the policy object; the Firewall and FirewallPolicy calls are made directly.
 */
public class FirewallPolicyAccess extends ReflectivePolicyBase
   {
   /**
    * Private so that instances come only from getInstance.
    */
   private FirewallPolicyAccess(Object policy)
      {
      super(policy, "getFirewallPolicy");
      }

   private static FirewallPolicyAccess instance = null;
   /**
    * Creates the single instance lazily on the first call; later calls return that instance and
    * ignore their argument.
    */
   static FirewallPolicyAccess getInstance(Object policy)
      {
      if (instance == null)
         {
         instance = new FirewallPolicyAccess(policy);
         }
      return instance;
      }

   public List<String> getIptablesProxyRules()
      {
      // Looked up with no parameter types, so only a no-argument getIptablesProxyRules matches.
      Method proxyRules =  ReflectionHelper.findMethod(policy.getClass(), "getIptablesProxyRules", (Class[]) null);

      List<String> rules = null;
      
      try 
      {
    	  // The reflected result is cast unchecked to a list of strings; any exception from the
    	  // call is logged and leaves rules null, which the caller then receives.
    	  rules = (List<String>)ReflectionHelper.invokeMethod(policy, proxyRules);
      } catch (Exception e) {
    	  
    	  DebugLogger.logError("Samsung", "Exception: " + e.getMessage()); 
      }
      
      return rules;
      }

   public void clearRules(int i)
   {
	   Firewall fw;
	   
	   try 
	   {
	      
       // The manager is fetched anew from the application context on each call, not through the
       // reflected policy object.
       EnterpriseDeviceManager edmInstance = (EnterpriseDeviceManager) AfariaMain.getAppContext().getSystemService("enterprise_policy");
       fw = edmInstance.getFirewall();

	      // The argument is passed unchanged to Firewall.clearRules; any exception, including a
	      // failed cast or a null manager, is logged and the method returns normally.
	      fw.clearRules(i);
	   } catch (Exception e) {
   	  
 	  DebugLogger.logError("Samsung", "Exception: " + e.getMessage()); 
       }
   }
   
   
   public void addFirewallRules(FirewallRule[] rules)
   {
	   Firewall fw;
	   
	   try 
	   {
	      
       EnterpriseDeviceManager edmInstance = (EnterpriseDeviceManager) AfariaMain.getAppContext().getSystemService("enterprise_policy");
       fw = edmInstance.getFirewall();
	      // Rules are added before the firewall is enabled; if addRules throws, enableFirewall is
	      // skipped and the exception is only logged.
	      fw.addRules(rules);
	      fw.enableFirewall(true);
	   } catch (Exception e) {
   	  
 	  DebugLogger.logError("Samsung", "Exception: " + e.getMessage()); 
       }
   }

   
   public boolean setIptablesProxyRules(String address, String port)
      {
      Method setIptablesProxyRules = 
    		  ReflectionHelper.findMethod(policy.getClass(), "setIptablesProxyRules", 
   											new Class[] {String.class, String.class});
      
      boolean result = false;
      
      try 
      {
    	  // The reflected return value is turned to text and parsed: a returned Boolean.TRUE gives
    	  // "true" and so true, and any other text gives false. A null return throws on toString
    	  // and is caught, which also gives false.
    	  result = Boolean.parseBoolean(
    			    ReflectionHelper
    			    .invokeMethod(policy, setIptablesProxyRules, address, port).toString());
      } catch (Exception e) {
    	  
    	  DebugLogger.logError("Samsung", "Exception: " + e.getMessage()); 
      }
      return result;
      }
   
   	  public boolean addIptablesDenyRules(List<String> rules)
	  {
	      boolean result = false;
	      
	      
	      try 
	      {
	          // Only SecurityException and IllegalArgumentException are caught here; any other
	          // runtime exception leaves the method.
	          EnterpriseDeviceManager edmInstance = (EnterpriseDeviceManager) AfariaMain.getAppContext().getSystemService("enterprise_policy");
	          FirewallPolicy fwPolicy = edmInstance.getFirewallPolicy();

	          result = fwPolicy.addIptablesDenyRules(rules);
	          // Iptables filtering is switched on whether or not the deny rules were accepted;
	          // result reflects only the addIptablesDenyRules call.
	          fwPolicy.setIptablesOption(true);
	      } catch (SecurityException e) {
	          e.printStackTrace();
	      } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	      }

	      return result;
	  }
   
   public boolean setIptablesProxyOption(boolean enabled) 
      {
      Method setIptablesProxyOption = 
    		  ReflectionHelper.findMethod(policy.getClass(), "setIptablesProxyOption", 
   											new Class[] {boolean.class});
      
      boolean result = false;
      
      try 
      {
    	  result = Boolean.parseBoolean(
    			    ReflectionHelper
    			    .invokeMethod(policy, setIptablesProxyOption, enabled).toString());
      } catch (Exception e) {
    	  
    	  DebugLogger.logError("Samsung", "Exception: " + e.getMessage()); 
      }
      return result;
      }

   public boolean getIptablesProxyOption()
    {
        Method getIptablesProxyOption = 
      		  ReflectionHelper.findMethod(policy.getClass(), "getIptablesProxyOption", (Class[]) null);
        
        boolean result = false;
        
        try 
        {
      	  Object resultO = ReflectionHelper
      			  				.invokeMethod(policy, getIptablesProxyOption);
      	  // A null reflected result leaves the option reported as false, the same answer as a
      	  // failure.
      	  if (resultO != null ) {
      	      result = Boolean.parseBoolean(resultO.toString());
      	  }
        } catch (Exception e) {

        	  DebugLogger.logError("Samsung", "Exception: " + e.getMessage()); 
        }
        return result;
    }
    
   public boolean cleanIptablesProxyRules()
	{
        Method cleanIptablesProxyRules = 
      		  ReflectionHelper.findMethod(policy.getClass(), "cleanIptablesProxyRules", (Class[]) null);
        
        boolean result = false;
        
        try 
        {
      	  // Parsed the same way as in setIptablesProxyRules, so anything but the text "true", or
      	  // any exception, gives false.
      	  result = Boolean.parseBoolean(
      			    ReflectionHelper
      			    .invokeMethod(policy, cleanIptablesProxyRules).toString());
        } catch (Exception e) {
      	  
      	  DebugLogger.logError("Samsung", "Exception: " + e.getMessage()); 
        }
        return result;
    }
	
	   public boolean cleanIptablesDenyRules2()
		{
			    boolean result = false;

			    try 
			    {
				      EnterpriseDeviceManager edmInstance = (EnterpriseDeviceManager) AfariaMain.getAppContext().getSystemService("enterprise_policy");
				      FirewallPolicy fwPolicy = edmInstance.getFirewallPolicy();
				      
				      // Uses FirewallPolicy directly rather than reflection; any exception prints
				      // its stack trace and the method returns false.
				      result = fwPolicy.cleanIptablesDenyRules();
		    	 
			    } catch (Exception e) {
			        e.printStackTrace();
			      }

			    return result;
		}

	   
   }
