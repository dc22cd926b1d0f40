/*
 * Holds the settings of an Exchange or Lotus account for the Android for Work PIM app and turns
 * them into managed app restrictions. Each setter changes a field, and raises the inherited
 * changed flag, only when the new value differs. The string and char-array setters ignore null,
 * while setLoginCertificate treats a blank value as clearing the certificate. getPolicyForSave and
 * getPolicyForLoad map the fields to and from a PolicyBundle under the AndroidWork.PIM.Exchange
 * keys. applyPolicy builds a restrictions Bundle, installing the login certificate first when one
 * is set, then unhides the app package and hands it the Bundle; removePolicy hides the package and
 * gives it an empty Bundle.
 */
package com.Android.Afaria.androidwork.pim;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkPolicy;
import com.Android.Afaria.certificates.AfariaCertificate;
import com.Android.Afaria.certificates.CertificateKeyStore;
import com.Android.Afaria.certificates.CertificateState;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;

import java.util.Arrays;
import java.util.UUID;

import org.jsoup.helper.StringUtil;

public class ExchangePolicy extends AndroidWorkPolicy {

	/**
	 * Name-based UUID from a fixed string, so it is the same on every run. It is passed to
	 * CertificateState for the login certificate, and buildPolicyBundle uses the certificate's
	 * getUUID string as the key-store and key-pair alias.
	 */
	protected static final UUID PIM_UUID = UUID.nameUUIDFromBytes("AndroidWorkPIM".getBytes());

    protected boolean trustAllCertificates = false;
	protected boolean requireSsl = false;
	protected boolean enableTasks = false;
	protected int maxAttachmentSize = 25; //MB

	protected String emailAddress = null;
	protected String exchangeHost = null;
	protected ServerType serverType = ServerType.Exchange;
	protected String username = null;
	protected String domain = null;
	protected char[] password = null;
	protected CertificateState loginCertificate = null;
	protected String signature = null;
	protected char[] certificatePassword = null;
    /**
     * Stays null until the first buildPolicyBundle call, then is saved and loaded with the other
     * fields.
     */
    protected String deviceIdentifier = null;

	protected ExchangePolicy() {
		policyType = PolicyType.AfW_PIM;
	}

	/**
	 * Compares element by element. A null on either side gives false, even when both are null, so
	 * a setter given a non-null value always stores it while no value is held yet.
	 */
	private boolean charsEqual(char[] chars1, char[] chars2) {
		if(chars1==null || chars2==null) {
			return false;
		}
		if(chars1.length!=chars2.length)	{
			return false;
		}
		for (int i=0; i<chars2.length; i++) {
			if (chars2[i] != chars1[i]) {
				return false;
			}
        }
		return true;
    }

	/**
	 * Runs loadPolicy on the new instance before returning it, so the setters then compare
	 * incoming values against what that load filled in rather than against the field defaults.
	 */
	public static ExchangePolicy newInstance() {
		ExchangePolicy policy = new ExchangePolicy();
		policy.loadPolicy();
		return policy;
	}

    /**
     * Returns null when a SCEP login certificate must be fetched again and the fetch fails, the
     * state has no UUID, or the key-store save fails; applyPolicy then changes nothing on the
     * device. A failed installKeyPair does not stop the build: the Bundle is still returned, just
     * without LoginCertificateAlias.
     */
    protected Bundle buildPolicyBundle(DevicePolicyHelper devPolicy, ComponentName adminName) {
        Bundle config = new Bundle();
        if (loginCertificate != null) {
            boolean needsPush = loginCertificate.getChangeStatus();
            boolean expiringSoon = CertificateState.hasExpired(loginCertificate);
            DebugLogger.logDebug("AndroidForWork", "applyPolicy: dataChanged=" + needsPush);
            DebugLogger.logDebug("AndroidForWork", "applyPolicy: expiringSoon=" + expiringSoon);
            AfariaCertificate cert = null;
            // SCEP certificates are fetched again when changed or expired
            if ((needsPush  || expiringSoon) && loginCertificate.isSCEP()) {
                cert = CertificatesAPI.retrieveCertificate(loginCertificate.getData(), EnrollmentAPI.CertContext.Exchange);
                if(cert==null) return null;
                if (loginCertificate.getUUID()==null || !CertificateKeyStore.saveCertToKeyStore(loginCertificate.getUUID().toString(), cert)) {
                    return null;
                }
            }

            // Non-SCEP certificates, and SCEP ones that are neither changed nor expired, fall back
            // to the certificate held in the state.
            if(cert == null) {
                cert = loginCertificate.getCertificate();
            }

            if (loginCertificate != null && loginCertificate.getUUID() != null && cert != null && devPolicy != null && adminName != null) {
                // The private key comes from the cast to PkcsCertificate. The alias is the UUID
                // string, the same one written to LoginCertificateAlias below.
                boolean certLoaded = devPolicy.installKeyPair(adminName, cert.getCertificate(), ((PkcsCertificate)cert).getPrivateKey(), loginCertificate.getUUID().toString());
                if(certLoaded) {
                    DebugLogger.logDebug("AndroidForWork", "applyPolicy: loginCertificateSet=true");
                    config.putString("LoginCertificateAlias", loginCertificate.getUUID().toString());
                }
            }
        }

        config.putString("EmailAddress", emailAddress);
        // A missing password is sent as an empty string rather than left out.
        config.putString("Password", (password == null) ? "" : new String(password));
        config.putString("Host", exchangeHost);
        config.putInt("ServerType", serverType.getValue());
        // user name is sent as DOMAIN\\user unless it already carries a domain
        config.putString("Username", (!StringUtil.isBlank(domain) && username != null && !username.contains("\\") && !username.contains("@")) ? domain + "\\" + username : username);
        // The identifier is made once and then kept. getPolicyForSave persists it, so later
        // bundles reuse the same value.
        if (deviceIdentifier == null) {
            deviceIdentifier = SessionController.getFormattedClientGuid();
        }
        config.putString("DeviceIdentifier", deviceIdentifier);
        config.putBoolean("RequireSSL", requireSsl);
        config.putString("EmailSignatureDefault", signature);
        // Converts megabytes to bytes: the default 25 is sent as 26214400.
        config.putInt("EmailMaxAttachmentSize", maxAttachmentSize * 1024 * 1024);
        config.putBoolean("EnableTasks", enableTasks);
        config.putBoolean("TrustAllCertificates", trustAllCertificates);

        return config;
    }

	/**
	 * Like the other setters, this raises changed only on a real difference, so sending identical
	 * configuration again leaves the policy unchanged.
	 */
	public void setMaxAttachmentSize(int maxAttachmentSize) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setMaxAttachmentSize: " + maxAttachmentSize);
		if (maxAttachmentSize != this.maxAttachmentSize) {
			this.maxAttachmentSize = maxAttachmentSize;
			changed = true;
		}
	}

	/**
	 * A null address is ignored, so this setter cannot clear a stored address. The host, user
	 * name, domain and signature setters behave the same way.
	 */
	public void setEmailAddress(String emailAddress) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setEmailAddress: " + emailAddress);
		if (emailAddress != null && !emailAddress.equals(this.emailAddress)) {
			this.emailAddress = emailAddress;
			changed = true;
		}
	}

	/**
	 * Stores a copy, so the caller may overwrite its array afterwards, as ExchangeConfigurator
	 * does. Only whether a value was given is logged.
	 */
	public void setPassword(char[] password) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setPassword: " + (password != null ? "*" : "null"));
		if (password != null && !charsEqual(password, this.password)) {
			this.password = Arrays.copyOf(password, password.length);
			changed = true;
        }
    }
	@Override
	public boolean removePolicy() {
		// Hides the PIM package and gives it an empty restrictions Bundle. It returns true without
		// checking either call, and the stored fields are left as they are.
		DevicePolicyHelper devPolicy = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
		ComponentName adminName = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
		devPolicy.setApplicationHidden2(adminName, "com.google.android.apps.work.pim", true);
		devPolicy.setApplicationRestrictions2(adminName, "com.google.android.apps.work.pim", new Bundle());
		return true;
	}

	public void setExchangeHost(String exchangeHost) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setExchangeHost: " + exchangeHost);
		if (exchangeHost != null && !exchangeHost.equals(this.exchangeHost)) {
			this.exchangeHost = exchangeHost;
			changed = true;
        }
    }

	/**
	 * Same comparison and copying as setPassword, applied to the certificate password.
	 */
	public void setCertificatePassword(char[] password) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setCertificatePassword: " + (password != null ? "*" : "null"));
		if (password != null && !charsEqual(password, this.certificatePassword)) {
			this.certificatePassword = Arrays.copyOf(password, password.length);
			changed = true;
        }
    }
	@Override
	public boolean applyPolicy() {
		DebugLogger.logDebug("AndroidForWork", "applyPolicy: Start policyType=" + policyType);
		DevicePolicyHelper devPolicy = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
		ComponentName adminName = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);

		Bundle config = buildPolicyBundle(devPolicy, adminName);
		if(config != null) {
			logBundle("Exchange", config);
			devPolicy.setApplicationHidden2(adminName, "com.google.android.apps.work.pim", false);
			devPolicy.setApplicationRestrictions2(adminName, "com.google.android.apps.work.pim", config);
			ClientProperties.setEncryptedString("exchangeUserName", emailAddress);

			DebugLogger.logDebug("AndroidForWork", "applyPolicy: Done policyType=" + policyType);
			return true;

		}
		return false;
	}

	@Override
	public PolicyBundle getPolicyForSave() {
		// serverType is written as the enum name, which ServerType.fromString reads back. The
		// certificate password is written as a String, while the password is written as chars.
		PolicyBundle policyBundle = new PolicyBundle(PolicyType.AfW_PIM);

		policyBundle.setStringData("AndroidWork.PIM.Exchange.EmailAddress", emailAddress);
		policyBundle.setStringData("AndroidWork.PIM.Exchange.ExchangeHost", exchangeHost);
		policyBundle.setStringData("AndroidWork.PIM.Exchange.ServerType", serverType.toString());
		policyBundle.setStringData("AndroidWork.PIM.Exchange.Username", username);
		policyBundle.setStringData("AndroidWork.PIM.Exchange.Domain", domain);
		policyBundle.setCharsData("AndroidWork.PIM.Exchange.Password", password);
		policyBundle.setBooleanData("AndroidWork.PIM.Exchange.TrustAllCertificates", trustAllCertificates);
		policyBundle.setBooleanData("AndroidWork.PIM.Exchange.RequireSSL", requireSsl);
		policyBundle.setObjectData("AndroidWork.PIM.Exchange.LoginCertificate", loginCertificate);
		policyBundle.setStringData("AndroidWork.PIM.Exchange.CertificatePassword", certificatePassword == null ? null : new String(certificatePassword));
		policyBundle.setStringData("AndroidWork.PIM.Exchange.Signature", signature);
		policyBundle.setIntData("AndroidWork.PIM.Exchange.MaxAttachmentSize", maxAttachmentSize);
		policyBundle.setBooleanData("AndroidWork.PIM.Exchange.EnableTasks", enableTasks);
        policyBundle.setStringData("AndroidWork.PIM.Exchange.DeviceIdentifier", deviceIdentifier);

		return policyBundle;
    }

	/**
	 * Any string other than "Lotus" in any letter case maps to Exchange, so an unknown value such
	 * as "Notes" switches a Lotus policy back to Exchange.
	 */
	public void setServerType(String serverType) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setServerType: " + serverType);
		if (serverType != null) {
			ServerType type = ServerType.fromString(serverType);
			if (type != this.serverType) {
				this.serverType = type;
				changed = true;
            }
		}
    }

	/**
	 * Uses the enabled field inherited from AndroidWorkPolicy, which getPolicyForSave does not
	 * write under the AndroidWork.PIM.Exchange keys.
	 */
	public void setEnablePim(boolean enabled) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setEnablePim: " + enabled);
		if (enabled != this.enabled) {
			this.enabled = enabled;
			changed = true;
        }
    }
	@Override
	public PolicyBundle getPolicyForLoad() {
		PolicyBundle policyBundle = new PolicyBundle(PolicyType.AfW_PIM);
		
		if(policyBundle.load()) {
			emailAddress = policyBundle.getStringData("AndroidWork.PIM.Exchange.EmailAddress");
			exchangeHost = policyBundle.getStringData("AndroidWork.PIM.Exchange.ExchangeHost");
			// A missing or unrecognised server type loads as Exchange.
			serverType = ServerType.fromString(policyBundle.getStringData("AndroidWork.PIM.Exchange.ServerType"));
			username = policyBundle.getStringData("AndroidWork.PIM.Exchange.Username");
			domain = policyBundle.getStringData("AndroidWork.PIM.Exchange.Domain");
			// password and loginCertificate are read only when hasData reports them, and are
			// otherwise set to null.
			password = policyBundle.hasData("AndroidWork.PIM.Exchange.Password") ? (char[]) policyBundle.getCharsData("AndroidWork.PIM.Exchange.Password") : null;
			loginCertificate = policyBundle.hasData("AndroidWork.PIM.Exchange.LoginCertificate") ? (CertificateState) policyBundle.getObjectData("AndroidWork.PIM.Exchange.LoginCertificate") : null;
			signature = policyBundle.getStringData("AndroidWork.PIM.Exchange.Signature");
			// Turned back into chars from the String form that getPolicyForSave writes.
			certificatePassword = policyBundle.getStringData("AndroidWork.PIM.Exchange.CertificatePassword") != null ? policyBundle.getStringData("AndroidWork.PIM.Exchange.CertificatePassword").toCharArray() : null;
			maxAttachmentSize = policyBundle.getIntData("AndroidWork.PIM.Exchange.MaxAttachmentSize");
			trustAllCertificates = policyBundle.getBooleanData("AndroidWork.PIM.Exchange.TrustAllCertificates", this.trustAllCertificates);
			requireSsl = policyBundle.getBooleanData("AndroidWork.PIM.Exchange.RequireSSL", this.requireSsl);
			enableTasks = policyBundle.getBooleanData("AndroidWork.PIM.Exchange.EnableTasks", this.enableTasks);
            deviceIdentifier = policyBundle.getStringData("AndroidWork.PIM.Exchange.DeviceIdentifier");
		}
		return policyBundle;
	}

	public void setUsername(String username) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setUsername: " + username);
		if (username != null && !username.equals(this.username)) {
			this.username = username;
			changed = true;
        }
    }

    public void setTrustAllCertificates(boolean trustAllCertificates) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setTrustAllCertificates: " + trustAllCertificates);
		if (trustAllCertificates != this.trustAllCertificates) {
			this.trustAllCertificates = trustAllCertificates;
			changed = true;
        }
    }

	public void setDomain(String domain) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setDomain: " + domain);
		if (domain != null && !domain.equals(this.domain)) {
			this.domain = domain;
			changed = true;
        }
    }

	public void setRequireSsl(boolean requireSsl) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setRequireSsl: " + requireSsl);
		if (requireSsl != this.requireSsl) {
			this.requireSsl = requireSsl;
			changed = true;
        }
    }

	/**
	 * A non-blank value replaces the stored certificate when it differs or the stored one has
	 * expired. It also sets the new state's change status, which buildPolicyBundle reads through
	 * getChangeStatus to decide whether a SCEP certificate is fetched again. A blank or null value
	 * clears the certificate, raising changed only if one was held.
	 */
	public void setLoginCertificate(String certData) {
		boolean certPresent = !StringUtil.isBlank(certData);
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setLoginCertificate: certPresent=" + certPresent);
		if(certPresent) {
			CertificateState state = new CertificateState(PIM_UUID, certData);
			if (!state.equals(loginCertificate) || CertificateState.hasExpired(loginCertificate)) {
				loginCertificate = state;
				loginCertificate.setChangeStatus(true);
				changed = true;
			}
		}
		else {
			if(loginCertificate != null) {
				changed = true;
			}
			loginCertificate = null;
		}
	}

	public void setEnableTasks(boolean enableTasks) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setEnableTasks: " + enableTasks);
		if (enableTasks != this.enableTasks) {
			this.enableTasks = enableTasks;
			changed = true;
        }
    }

	public void setSignature(String signature) {
		DebugLogger.logVerbose("AndroidForWork", "Exchange.setSignature: " + signature);
		if (signature != null && !signature.equals(this.signature)) {
			this.signature = signature;
			changed = true;
        }
    }

    public String getDeviceIdentifier() {
        return this.deviceIdentifier;
    }
}
