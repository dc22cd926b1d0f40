/*
 * Wraps the Knox container application policy so callers can install, start, stop and uninstall
 * apps, manage home shortcuts, enable or disable packages and edit the clear-cache and clear-data
 * lists inside the container. Each operation first resolves a policy object through
 * getContainerApplicationPolicy, which asks the base class for the container id and rewraps any
 * not-ready error. Calls that go through getContainerApplicationPolicy2 pass createIfMissing true,
 * while the direct lookups pass false. Uninstall blocking uses the device ApplicationPolicy from
 * getApplicationPolicy2 on Knox 2 or later and falls back to app control on Knox 1.
 * launchContainerAndStartApp opens the container launcher on a background thread and runs a start
 * or stop once the user is past the container lock screen.
 */
package com.Android.Afaria.samsung.knox;

import android.app.ActivityManager;
import android.app.enterprise.ApplicationPolicy;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.samsung.AppControlManager;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager.EnterpriseKnoxSdkVersion;

import java.util.List;

public class ApplicationContainerPolicy extends KnoxPolicyBase {
	/**
	 * Action names are matched case-insensitively by launchContainerAndStartApp; any other action
	 * runs nothing but still ends the wait.
	 */
	private static String startAction = "start";
	private static String stopAction = "stop";

	/**
	 * Used to reach the package manager and activity manager, and to build the Knox container
	 * manager in getApplicationPolicy2.
	 */
	Context context;

	protected ApplicationContainerPolicy(Context context,
			KnoxContainerCallback callback) {
		super (callback);
		this.context = context;
	}

	// Not supported by Knox 1, supported by v2.0 onward
	private boolean isSupportedSdkVersion(EnterpriseKnoxSdkVersion version) {
		// True for any version other than the five listed 1.x ones, so a null or newer unlisted
		// version also counts as supported.
		return (version != EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_1_0
				&& version != EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_1_0_1
				&& version != EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_1_0_2
				&& version != EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_1_1_0 
				&& version != EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_1_2_0);
	}

	/**
	 * Passes createIfMissing to the base class's container id lookup and returns that container's
	 * application policy. A not-ready error is rethrown with a prefixed message, the original as
	 * its cause and the same container status, so callers can still read the status.
	 */
	private ContainerApplicationPolicy getContainerApplicationPolicy(
			boolean createIfMissing) throws KnoxContainerNotReadyException {
		try {
			int containerId = getContainerIdChecked(createIfMissing);
			return EnterpriseKnoxManager.getInstance()
					.getEnterpriseContainerManager(containerId)
					.getContainerApplicationPolicy();
		} catch (KnoxContainerNotReadyException ex) {
			throw new KnoxContainerNotReadyException(
					"getContainerRestrictionPolicy: " + ex.getMessage(), ex,
					ex.getContainerStatus());
		}

	}
	
	/**
	 * Returns the ApplicationPolicy from the Knox container manager for this container, or null on
	 * SDK 1.x, where the call is never made. Callers must check for null, as disableUninstallation
	 * and enableUninstallation do.
	 */
	public ApplicationPolicy getApplicationPolicy2(
			boolean createIfMissing) throws KnoxContainerNotReadyException {
		try {
			int containerId = getContainerIdChecked(createIfMissing);

			// KCC v1.0 does not support this
			ApplicationPolicy retval = null;
			EnterpriseKnoxManager manager = EnterpriseKnoxManager.getInstance();
			if (isSupportedSdkVersion(manager.getVersion())) {
				retval = manager.getKnoxContainerManager(context, containerId)
						.getApplicationPolicy();
			}
			return retval;
		} catch (KnoxContainerNotReadyException ex) {
			throw new KnoxContainerNotReadyException(
					"getContainerRestrictionPolicy: " + ex.getMessage(), ex,
					ex.getContainerStatus());
		}
	}
	
	/**
	 * Looks the policy up with createIfMissing set to true.
	 */
	public ContainerApplicationPolicy getContainerApplicationPolicy2()
			throws KnoxContainerNotReadyException {
		return getContainerApplicationPolicy(true);
	}
	
	protected void launchContainerAndStartApp(final String action, final String packageName, final String className) {
		// The whole wait runs on a new thread, so the caller returns at once and learns the
		// outcome only through the debug log.
		new Thread() {
        	@Override
        	public void run() {
        		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sec.knox.app.container");
        		// Tries the container app first and then the Knox launcher; if neither package has
        		// a launch intent, the thread ends without doing anything.
        		if (intent == null) {
        			intent = context.getPackageManager().getLaunchIntentForPackage("com.sec.android.app.knoxlauncher");
        			if (intent == null) {
        				return;
        			}
        		}
        		// startActivity from a context that is not an Activity needs
        		// FLAG_ACTIVITY_NEW_TASK.
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(intent);

        		// Polls every 200 ms for at most 5 minutes, which is 300000 / 200 = 1500 polls;
        		// the lock-screen phase lasts at most 10000 / 200 = 50 polls.
        		int sleepMs = 200;
        		int overallMs = 5 * (60 * 1000);
        		int waitMs = 10 * 1000; // how long we are willing to wait for the lock screen to show up
        		boolean waitingForLockScreen = true;
        		// Two phases: wait for the lock screen to appear or for 10 s to pass, then wait
        		// for the lock screen to go away and run the action. If the lock screen never
        		// shows, the second phase finds it absent on its first poll and runs the action
        		// roughly 10 s after launch.
        		while (overallMs > 0) {
        			try {
            			Thread.sleep(sleepMs);
            		} catch (InterruptedException e) {
            			// An interrupt stops waiting without running the action.
            			break;
            		}
        			if (waitingForLockScreen) {
        				// Wait until the lock screen appears or the wait interval runs out
        				if (isContainerLockScreenShowing() || waitMs <= 0) {
        					waitingForLockScreen = false;
        				}
        			}
        			else if (!isContainerLockScreenShowing()) {
        				// The user is past the lock screen, so run the requested action
        				boolean result = false;
        				try {
         					// An action that is neither start nor stop leaves result false and
         					// still returns.
         					if (action.equalsIgnoreCase(startAction)) {
	        					result = startApp(packageName, className);
	        				}
	        				else if (action.equalsIgnoreCase(stopAction)) {
	        					result = stopApp(packageName);
	        				}
         					DebugLogger.logDebug("Knox", "Attempting to startApp result = " + result);
         					// Returns after one attempt, whether startApp or stopApp reported
         					// success or not.
         					return;
         				}
        				catch (KnoxContainerNotReadyException ex) {
        					// A container that isn't ready abandons the attempt for good instead
        					// of polling again.
        					break;
        				}
        			}
        			// Both budgets shrink by the poll interval on each pass; waitMs only matters
        			// during the lock-screen phase.
        			overallMs -= sleepMs;
        			waitMs -= sleepMs;
        		}
        	}
        	
		}.start();
	}
	
	/**
	 * Sets whether packageName can be uninstalled. On Knox 2 or later, addToBlacklist true
	 * disables uninstallation and false enables it, and a container that isn't ready leaves the
	 * setting unchanged without throwing. On Knox 1 the same flag is passed to
	 * appControlManager.setPackageEnabled.
	 */
	public void applyUninstallPolicy(String packageName, boolean addToBlacklist, AppControlManager appControlManager) {
		if (KnoxPolicyBase.isKnox2OrLater()) {
			try {
				if (addToBlacklist) {
					disableUninstallation(packageName);
				}
				else {
					enableUninstallation(packageName);
				}
			}
			catch (KnoxContainerNotReadyException ex) {
			}
		}
		else {
			// Knox 1 packages are managed through app control
			appControlManager.setPackageEnabled(packageName, addToBlacklist);
		}
	}
	
	public boolean addHomeShortcut(String name) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		// Second readiness check from the base class, run after the lookup and before the policy
		// call; installApp, startApp, stopApp, deleteHomeShortcut and uninstallApp use the same
		// pair.
		checkContainerReady();
		return policy.addHomeShortcut(name);
	}
	
	public boolean installApp(String name, Context context) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		checkContainerReady();
		// The base class's callback is passed so the container can report install status to it.
		return policy.installPackage(name, 503, this.callback);
	}
	
	public boolean startApp(String packageName, String className) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		checkContainerReady();
		return policy.startApp(packageName, className);
	}
	
	public boolean addClearCacheBlackList(List<String> list) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		return policy.addPackagesToClearCacheBlackList(list);
	}

	// Checks whether one of the container's password screens is the top activity
	protected boolean isContainerLockScreenShowing() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for up to 1000 tasks but reads only the first, which is the foreground one. An
		// empty task list (this app has no task) shows no lock screen.
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1000);
		String activity = runningTasks.isEmpty() ? "" : runningTasks.get(0).topActivity.getClassName();
		// These are substring checks, so any class name that contains either password activity
		// name counts.
		return activity.contains("com.sec.knox.containeragent.lock.password.PasswordVerifyActivity") ||
				activity.contains("com.sec.knox.containeragent.lock.password.ApplicationPasswordActivity") ;
	}
	
	public boolean deleteHomeShortcut(String name) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		checkContainerReady();
		return policy.deleteHomeShortcut(name);
	}

	public boolean addClearCacheWhiteList(List<String> list) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		return policy.addPackagesToClearCacheWhiteList(list);
	}

	public boolean disableApplication(String packageName) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		return policy.setDisableApplication(packageName);
	}

	public boolean addClearDataBlackList(List<String> list) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		return policy.addPackagesToClearDataBlackList(list);
	}
	
	public String[] getPackages2() throws KnoxContainerNotReadyException {
		// Passes createIfMissing false, as the other list and state reads here do.
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.getPackages();
	}

	public List<String> getClearCacheBlackList() throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.getPackagesFromClearCacheBlackList();
	}

	public boolean enableApplication(String packageName) throws KnoxContainerNotReadyException {
		// Unlike disableApplication, this looks the policy up with createIfMissing false.
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.setEnableApplication(packageName);
	}

	public boolean addClearDataWhiteList(List<String> list) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		return policy.addPackagesToClearDataWhiteList(list);
	}

	public List<String> getClearCacheWhiteList() throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.getPackagesFromClearCacheWhiteList();
	}

	public boolean stopApp(String appName) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		checkContainerReady();
		return policy.stopApp(appName);
	}

	public boolean removeClearCacheBlackList(List<String> list) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.removePackagesFromClearCacheBlackList(list);
	}

	public List<String> getClearDataBlackList() throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.getPackagesFromClearDataBlackList();
	}

	/**
	 * Re-allows uninstallation before removing the package. On Knox 2 or later this undoes any
	 * block set by applyUninstallPolicy; on Knox 1 it passes false to setPackageEnabled. Any
	 * exception from this step is ignored, so the uninstall still runs.
	 */
	public boolean uninstallApp(String name) throws KnoxContainerNotReadyException {
		try {
			applyUninstallPolicy(name, false, new SamsungPolicyHelper().getAdminWrapper());
		}
		catch (Exception ex) {
		}
		
		ContainerApplicationPolicy policy = getContainerApplicationPolicy2();
		checkContainerReady();
		// Uninstall status is reported to the base class's callback.
		return policy.uninstallPackage(name, this.callback);
	}

	public boolean removeClearCacheWhiteList(List<String> list) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.removePackagesFromClearCacheWhiteList(list);
	}

	public List<String> getClearDataWhiteList() throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.getPackagesFromClearDataWhiteList();
	}

	/**
	 * Does nothing on SDK 1.x, where getApplicationPolicy2 returns null.
	 */
	public void disableUninstallation(String packageName) throws KnoxContainerNotReadyException {
		ApplicationPolicy policy = getApplicationPolicy2(false);
		if (policy != null) {
			policy.setApplicationUninstallationDisabled(packageName);
		}
	}
	
	public boolean removeClearDataBlackList(List<String> list) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.removePackagesFromClearDataBlackList(list);
	}

	/**
	 * Counterpart of disableUninstallation; it is also a no-op when getApplicationPolicy2 returns
	 * null.
	 */
	public void enableUninstallation(String packageName) throws KnoxContainerNotReadyException {
		ApplicationPolicy policy = getApplicationPolicy2(false);
		if (policy != null) {
			policy.setApplicationUninstallationEnabled(packageName);
		}
	}
	
	public boolean removeClearDataWhiteList(List<String> list) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.removePackagesFromClearDataWhiteList(list);
	}

	public boolean isApplicationStateEnabled(String packageName) throws KnoxContainerNotReadyException {
		ContainerApplicationPolicy policy = getContainerApplicationPolicy(false);
		return policy.getApplicationStateEnabled(packageName);
	}
	
	/**
	 * A name with the sec_container_1. prefix can only match on Knox 1, and a name without it only
	 * on Knox 2 or later; any other combination returns false without asking the container. For
	 * example, on Knox 2 sec_container_1.com.a gives false at once, while com.a is looked up.
	 */
	public boolean isPackageInContainer(String packageName) {

		if (packageName.startsWith("sec_container_1.")) {
			if (KnoxPolicyBase.isKnox2OrLater()) {
				return false;
			}
		}
		else if (!KnoxPolicyBase.isKnox2OrLater()) {
			return false;
		}

		// Any failure, including a container that isn't ready, counts as not in the container, and
		// so does a null package list.
		try {
			String[] packages = getPackages2();
			if (packages != null) {
				for (String curPackage : packages) {
					// A prefixed name matches the bare name the container returns,
					// e.g. sec_container_1.com.a matches com.a.
					if (packageName.equals(curPackage) || packageName.equals("sec_container_1." + curPackage)) {
						return true;
					}
				}
			}
		}
		catch (Exception e) {
		}
		return false;
	}
}
