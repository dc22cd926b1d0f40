/*
 * Applies the policy documents returned by the server. processPolicies parses the XML and reads
 * the Policies and UnchangedPolicies bitmasks from the Afaria root. For each processor from
 * createProcessors it then applies, clears or keeps that processor's section. An AppConfiguration
 * section is used only when the app is device admin for its package: it rebuilds the stored app
 * list, sets per-package restrictions and keeps the block list in step with each Required
 * attribute. handleMessage sends String messages into the same synchronized path.
 */
package com.Android.Afaria.policy;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.inventory.InventoryPolicyHandler;
import com.Android.Afaria.policy.schedule.ScheduleProcessor;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

import org.jsoup.helper.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.AppBlockList;
import unnamed.AppRestrictionsDb;
import unnamed.XmlUtils;

public class PolicyHandler extends Handler {

	/**
	 * Each flag is one bit of the Policies bitmask. None has value 0, so parseFlag never includes
	 * it.
	 */
	public enum PolicyFlag {
		None(0x00),
		Schedule(0x01),
		Inventory(0x02);

		private int m_Bit = 0;

		PolicyFlag(int bits) {
			m_Bit = bits;
		}

		public int toInt() {
			return m_Bit;
		}

		/**
		 * For example, bits 3 gives {Schedule, Inventory}, bits 2 gives {Inventory}, and 0 gives
		 * an empty set.
		 */
		public static EnumSet<PolicyFlag> parseFlag(int bits) {
			EnumSet<PolicyFlag> flags = EnumSet.noneOf(PolicyFlag.class);

			for (PolicyFlag flag : PolicyFlag.values()) {
				int bit = flag.toInt();

				if ((bit & bits) > 0)
					flags.add(flag);
			}

			return flags;
		}
	}

	/**
	 * Fresh instances are built on every call. HashSet.add returns false for an element equal to
	 * one already present, so the and-assignment makes the check fail if the processors compare
	 * equal.
	 */
	private static HashSet<PolicyProcessor> createProcessors() {
		HashSet<PolicyProcessor> processors = new HashSet<PolicyProcessor>();
		boolean res = false;

		res = processors.add(new ScheduleProcessor());
		res &= processors.add(new InventoryPolicyHandler());

		if (res == false) {
			throw new IllegalStateException(
					"Processors in hashset are not unique!");
		}

		return processors;
	}

	/**
	 * Synchronized, so two responses are never applied at once. A missing Afaria root or a
	 * non-numeric Policies attribute throws before any processor runs and is only logged by the
	 * outer catch.
	 */
	public static synchronized void processPolicies(String resp) {
		Document document;
		try {
			document = XmlUtils.parseDocument(resp);
			Element root;

			root = (Element) document.getElementsByTagName("Afaria").item(0);

			String version = root.getAttribute("Version");

			// getAttribute returns an empty string for a missing attribute, and parseInt rejects
			// it, so Policies is required while UnchangedPolicies is optional.
			EnumSet<PolicyFlag> updatedPolicies = PolicyFlag.parseFlag(Integer
					.parseInt(root.getAttribute("Policies")));

			EnumSet<PolicyFlag> unchangedPolicies = EnumSet
					.noneOf(PolicyFlag.class);

			String unchanged = root
					.getAttribute("UnchangedPolicies");

			// As long as its not blank parsing our attribute as an int will work
			if (!StringUtil.isBlank(unchanged)) {
				unchangedPolicies = PolicyFlag.parseFlag(Integer
						.parseInt(unchanged));
			}

			HashSet<PolicyProcessor> processors = createProcessors();

			// The inner try keeps one failing processor from stopping the others. HashSet gives no
			// fixed order between them.
			for (PolicyProcessor processor : processors) {
				try {
					// A processor flagged as updated applies its section, one flagged in neither
					// set is cleared, and one flagged only as unchanged is left alone. Example:
					// Policies=1 with UnchangedPolicies=2 applies the schedule and keeps
					// inventory, while Policies=1 alone clears inventory. item(0) passes null when
					// the named section is missing.
					if (updatedPolicies.contains(processor.getFlag())) {
						processor.applyPolicy(
								version,
								(Element) document.getElementsByTagName(
										processor.getName()).item(0));

						// Queue a set admin if we need to
						if (!SessionController.isDeviceAdminCompliant()) {
							DebugLogger
									.logDebug(
											"Policy",
											"We're not an admin, but we should be.  Queueing AfariaAdmin.");
							ClientProperties.setEncryptedBoolean(
									"AdminEnableFlag", true);
						}
					} else {
						if (!unchangedPolicies.contains(processor.getFlag())) {
							processor.clearPolicy();
						}
					}
				} catch (Exception ex) {
					DebugLogger.logError("Policy",
							"PolicyHandler.processPolicies(Message): "
									+ processor.getName(), ex);
				}
			}

			// Only the first AppConfiguration element is used. When it is absent, or the app is
			// not device admin for its package, the stored app configurations are left as they
			// are.
			Element appsRoot = (Element) document.getElementsByTagName(
					"AppConfiguration").item(0);

			// App configurations are handled here, independent of the
			// updatedPolicies list
			if (appsRoot != null) {
				if (AndroidWorkHelper.isDeviceAdminForPackage()) {
					applyAppConfigurations(appsRoot);

					// Queue a set admin if we need to
					if (!SessionController.isDeviceAdminCompliant()) {
						DebugLogger.logDebug("Policy", "We're not an admin, but we should be.  Queueing AfariaAdmin.");
						ClientProperties.setEncryptedBoolean("AdminEnableFlag", true);
					}
				}
			}
			
		} catch (Exception ex) {
			DebugLogger.logError("Policy",
					"PolicyHandler.processPolicies(Message):", ex);
		}
	}

	/**
	 * Collects every nestedRestrictions element under parent at any depth, in document order, and
	 * turns each into a Bundle of its nestedRestriction elements.
	 */
	private static Bundle[] parseNestedRestrictions(Element parent) {
		NodeList restrictions = parent.getElementsByTagName("nestedRestrictions");
		Bundle[] nestedRestrictions = new Bundle[restrictions.getLength()];
		
		for(int i = 0; i < restrictions.getLength(); i++) {
			Element curRestriction = (Element) restrictions.item(i);
			nestedRestrictions[i] = parseRestrictions(curRestriction, "nestedRestriction");
		}
		
		return nestedRestrictions;
	}
	
	/**
	 * Any type other than bundle or bundleArray adds nothing.
	 */
	private static void putRestriction(Bundle bundle, String type, String id, Element parent) {
		if (type.equalsIgnoreCase("bundle")) {
			bundle.putBundle(id, parseRestrictions(parent, "nestedRestriction"));
		} else if(type.equalsIgnoreCase("bundleArray")) {
			Bundle[] bundleArray = parseNestedRestrictions(parent);
					 
			bundle.putParcelableArray(id, bundleArray);
		}
	}
	
	/**
	 * Entries without Id or Type are skipped, and a later entry with the same Id overwrites an
	 * earlier one. A non-numeric Integer value throws NumberFormatException to the caller. Bool
	 * uses Boolean.parseBoolean, so only "true" in any letter case gives true, and "1" gives
	 * false.
	 */
	private static Bundle parseRestrictions(Element parent, String restrictionType) {
		Bundle result = new Bundle();
		NodeList restrictions = parent.getElementsByTagName(restrictionType);
		
		for(int i = 0; i < restrictions.getLength(); i++) {
			Element curRestriction = (Element) restrictions.item(i);
			NamedNodeMap attributes = curRestriction.getAttributes();
			String id = null;
			String type = null;
			
			if(attributes.getNamedItem("Id") != null) {
				id = attributes.getNamedItem("Id").getNodeValue().toString();
			}
			
			if(attributes.getNamedItem("Type") != null) {
				type = attributes.getNamedItem("Type").getNodeValue().toString();
			}
			
			if ((id != null) && (type != null)) {
				String value = null;
				
				if(curRestriction.getFirstChild() != null) {
					value = curRestriction.getFirstChild().getNodeValue().toString();
				}
				
				if (value != null) {
					if (type.equalsIgnoreCase("Integer")) {
						result.putInt(id, Integer.parseInt(value));
					} else if (type.equalsIgnoreCase("Bool")) {
						result.putBoolean(id, Boolean.parseBoolean(value));
					} else if (type.equalsIgnoreCase("String") || type.equalsIgnoreCase("Choice") || type.equalsIgnoreCase("hidden")
							|| type.equalsIgnoreCase("multiselect")) {
						result.putString(id, value);
					} else if ((type.equalsIgnoreCase("bundle") || type.equalsIgnoreCase("bundleArray"))) {
						putRestriction(result, type, id, curRestriction);
					} else {
						DebugLogger
							.logInfo("Policy",
									"Unknown application restriction type found.  Type is " + type);
					}
				} else if ((type.equalsIgnoreCase("bundle") || type.equalsIgnoreCase("bundleArray"))) {
					// Nested bundles and arrays of bundles are the only
					// types allowed to have empty values
					putRestriction(result, type, id, curRestriction);
				} else {
					DebugLogger
							.logInfo("Policy",
									"Unknown application restriction type found.  Type is " + type);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The exchange_device_id is generated once and stored in client properties, so later calls
	 * reuse it. A new id is a random UUID without hyphens, 32 hex characters.
	 */
	private static Bundle addGmailConfiguration(Bundle gmailBundle) {
		String exchangeDeviceId = ClientProperties.getString("AndroidWorkGmailSafeGuid", "");
		if (exchangeDeviceId.isEmpty()) {
			exchangeDeviceId = UUID.randomUUID().toString();
			exchangeDeviceId = exchangeDeviceId.replace("-", "");
			exchangeDeviceId = exchangeDeviceId.replace("{", "");
			exchangeDeviceId = exchangeDeviceId.replace("}", "");
			
			ClientProperties.setString("AndroidWorkGmailSafeGuid", exchangeDeviceId);
		}
		
		gmailBundle.putCharSequence("exchange_device_id", exchangeDeviceId);
		
		boolean gmailGuidTransmitted = ClientProperties.getBoolean("AndroidWorkGmailGuidTransmitted", false);
		// The flag is stored before the thread starts, so only the first call ever starts a
		// GmailAsid session.
		if (gmailGuidTransmitted == false) {
			ClientProperties.setBoolean("AndroidWorkGmailGuidTransmitted", true);

			Thread newThread = new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.GmailAsid, 0);
			newThread.start();
		}
		
		StringBuilder strBuilder = new StringBuilder();
		Formatter fmt = new Formatter(strBuilder, Locale.US);
		for (String key : gmailBundle.keySet())
			fmt.format("\t\t%1$40s: %2$s%n", key, gmailBundle.get(key));
		
		DebugLogger.logDebug("Policy", "Gmail Managed Configuration Settings: \n" + strBuilder.toString());
		
		return gmailBundle;
	}
	
	/**
	 * Required "1" adds the package to the block list and "0" removes it. setPackageEnabled runs
	 * only when the list actually changes, with true for a newly blocked package and false for an
	 * unblocked one. Any other value does nothing.
	 */
	private static void setPackageRequired(String packageId, String required) {
		AppBlockList blocks = new AppBlockList();
		boolean state = false;
		
		if (required.equals("1")) {
			// Trying to disable the app
			if (blocks.getApps().contains(packageId) == false) {
				blocks.blockApp(packageId);
				state = true;
			} else {
				return;
			}
		} else if (required.equals("0")) {
			// Trying to enable the app
			if (blocks.getApps().contains(packageId) == true) {
				blocks.unblockApp(packageId);
				state = false;
			} else {
				return;
			}
		} else {
			return;
		}
		
		setPackageEnabled(packageId, state);
	}
	
	private static void setPackageEnabled(String packageId, boolean enabled) {
		DevicePolicyHelper dpm = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
		ComponentName admin = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
		
		dpm.ignoreApplicationHidden(admin, packageId, enabled);
	}
	
	/**
	 * Every blocked package that is not named with a Required attribute in the current response is
	 * unblocked and passed false, for example a package blocked last time but missing now.
	 */
	private static void removeStalePackages(Hashtable<String, String> requiredPackages) {
		AppBlockList blocks = new AppBlockList();
		ArrayList<String> packages = blocks.getApps();
		
		for (int idx = 0; idx < packages.size(); idx++) {
			String packageId = packages.get(idx).toString();
			
			if (requiredPackages.containsKey(packageId) == false) {
				blocks.unblockApp(packageId);
				setPackageEnabled(packageId, false);
			}
		}
	}
	
	private static void applyAppConfigurations(Element appsRoot) {
		if (appsRoot != null) {
			// Records every package that has a Required attribute, including "0" values, so
			// removeStalePackages leaves those alone.
			Hashtable<String, String> requiredPackages = new Hashtable<String, String>();
			DevicePolicyHelper dpm = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
			ComponentName admin = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
			
			NodeList appRestrictions = appsRoot.getElementsByTagName("Package");
			
			AppRestrictionsDb appRestrictionsDb = new AppRestrictionsDb();
			
			// The stored list is emptied first, and resetPackageState then re-inserts the packages
			// seen in this response.
			appRestrictionsDb.clearApps();
			
			for (int i = 0; i < appRestrictions.getLength(); i++) {
				String curPkgName = null;
				Element curPackage = (Element) appRestrictions.item(i);
				NamedNodeMap attributes = curPackage.getAttributes();
				
				if (attributes.getNamedItem("PackageName") != null) {
					curPkgName = attributes.getNamedItem("PackageName").getNodeValue().toString();
				}
				
				// No requirement or restrictions are applied to these packages
				if (!"com.google.android.apps.work.pim".equalsIgnoreCase(curPkgName)
						&& !"com.android.chrome".equalsIgnoreCase(curPkgName)) {
					String required = null;
					
					if (attributes.getNamedItem("Required") != null) {
						required = attributes.getNamedItem("Required").getNodeValue().toString();
					}
					
					if ((required != null) && (curPkgName != null)) {
						setPackageRequired(curPkgName, required);
						requiredPackages.put(curPkgName, required);
					}
					
					if (curPkgName == null) {
						// continue also skips resetPackageState, so a Package without a name is
						// not re-inserted into the store.
						continue;
					}
					
					Bundle restrictions = parseRestrictions(curPackage, "Configuration");
					
					if(curPkgName.equalsIgnoreCase("com.google.android.gm")) {
						restrictions = addGmailConfiguration(restrictions);
					}
					
					// Restrictions are set before the app is unhidden.
					dpm.setApplicationRestrictions2(admin, curPkgName, restrictions);
					// I.E., don't hide the app once the restrictions are set
					dpm.setApplicationHidden2(admin, curPkgName, false);
				}
				
				// Also runs for the two excluded packages, so they stay listed in the store.
				resetPackageState(curPkgName);
			}
			
			// Runs after the loop because it needs the full set of required packages from this
			// response.
			removeStalePackages(requiredPackages);
		}
	}
	
	private static void resetPackageState(String curPkgName) {
		AppRestrictionsDb appRestrictionsDb = new AppRestrictionsDb();
		appRestrictionsDb.insertApp2(curPkgName);
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Messages with any other payload are ignored.
		if (msg.obj != null && msg.obj instanceof String) {
			processPolicies((String) msg.obj);
		}
	}
}
