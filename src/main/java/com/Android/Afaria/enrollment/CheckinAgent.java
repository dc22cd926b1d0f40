/*
 * Builds an encrypted XML check-in describing this device and client, posts it to the enrollment
 * server, and applies what the server sends back. The CheckinType chosen at construction drives
 * all three stages. prepare() adds a CheckinType header, writes the version and toolbar sections
 * common to every type, adds the section for the type, and encrypts the whole document with the
 * stored SecurityKey as the post body. handleResponse() acts only on a 200 reply for Connection
 * check-ins. There it stores the session GUID, flags, tenant ID and push-registration settings in
 * ClientProperties, which the next prepare() reads again. handleAfariaException() turns an
 * authentication failure into an Authentication policy whose cause depends on the type.
 */
package com.Android.Afaria.enrollment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.ContainerType;
import com.Android.Afaria.R;
import com.Android.Afaria.SeedData;
import com.Android.Afaria.SkinBehavior;
import com.Android.Afaria.UserPrompt;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.request.DeviceSettings;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.gcm.GcmRegistration;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.security.AesUtil;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DeviceLockManager;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SystemUtils;
import com.Android.Afaria.tools.TenantIdUtil;
import com.Android.Afaria.transport.httpconnection.HttpResponse;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.helper.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import unnamed.XmlSerializerHelper;
import unnamed.XmlUtils;

/**
 * This agent sends information about a device, and data from a successful authentication,
 * back to the Enrollment Server
 */
public class CheckinAgent extends CallbackAgent
{
	public static final String TAG = "Enrollment";

    /**
     * Element names of the check-in body and of the server reply. TENANT_ID_NODE is also reused as
     * an HTTP header name in prepareConnection and as a tag looked up in the reply.
     */
    private static final String ROOT_NODE = "Checkin";
    private static final String VERSION_NODE = "Version";
    private static final String MANUFACTURER_NODE = "Manufacturer";
    private static final String MDM_VERSION_NODE = "MDMVersion";
    private static final String AES_VERSION_NODE = "AESVersion";
    private static final String CONNECTION_ID_NODE = "ConnectionID";
    private static final String USER_PROMPTS_NODE = "UserPrompts";
    private static final String GCM_REG_ID_NODE = "GcmRegistrationId";
    private static final String CLIENT_VERSION_NODE = "ClientVersion";
    private static final String TOOLBAR_NODE = "ToolbarData";
    private static final String ACTIVE_ADMINS_NODE = "ActiveAdmins";
    private static final String ALLOW_ADMIN_ACTIONS_NODE = "AllowAdminActions";
    /**
     * Marker the server may put in FcmApplicationId or FcmProjectId; handleFCMParameters maps it
     * to an empty value, and an empty project ID leads to unregistering.
     */
    private static final String GCM_OFF = "_GCM_OFF_";

    private static final String OS_VERSION_NODE = "OSVersion";
    private static final String OS_SHELL_NODE = "OSShell";
    private static final String CODE_SIGNER_NODE = "CodeSigner";
    private static final String MMEP_NODE = "MMEP";
    private static final String INSTALLED_NODE = "Installed";
    private static final String ENABLED_NODE = "Enabled";
    private static final String TENANT_ID_NODE = "TenantID";
    private static final String POTENTIAL_CONTAINERS_NODE = "PotentialContainers";
    private static final String CONTAINER_TYPE_NODE = "ContainerType";
    private static final String CLIENT_NAME_NODE = "ClientName";
    private static final String ACTIVE_SYNC_ID_NODE = "ActiveSyncID";
    private static final String EXCHANGE_USER_NODE = "ExchangeUser";
    private static final String REGISTERED_USER_NODE = "RegisteredUser";
    private static final String DEVICE_GROUPS_NODE = "DeviceGroups";
    private static final String ADMIN_ENABLED_NODE = "AdminEnabled";
    private static final String PWD_SUFFICIENT_NODE = "PwdSufficient";
    private static final String REMEDIATION_CAUSE_NODE = "RemediationCause";
    private static final String CLIENT_GUID_NODE = "ClientGUID";
    private static final String CLIENT_FRIENDLY_TYPE_NODE = "ClientFriendlyNameType";
    private static final String SERIAL_NUMBER_NODE = "SerialNumber";
    private static final String SYNC_NAME_NODE = "SyncName";
    private static final String DEVICE_TYPE_NODE = "DeviceType";
    private static final String IMEI_NODE = "IMEI";
    private static final String IMSI_NODE = "IMSI";
    private static final String TELEPHONE_NUMBER_NODE = "TelephoneNumber";
    private static final String CLIENT_FRIENDLY_NODE = "ClientFriendlyName";
    private static final String CLIENT_CAT_NODE = "ClientCategory";
    private static final String USERNAME_NODE = "Username";
    private static final String ANDROID_WORK_USER_NODE = "AndroidWorkUserName";
    private static final String SHOW_OPTIONAL_APPS = "ShowOptionalApps";
    private static final String MOBILE_PLACE_URL = "MobilePlaceURL";
    private static final String ANDROID_WORK_EMAIL_NODE = "AndroidWorkEmail";
    private static final String ANDROID_WORK_DEVICE_ID_NODE = "AndroidWorkDeviceId";

    private static final String FCM_APP_ID_NODE = "FcmApplicationId";
    private static final String FCM_PROJECT_ID_NODE = "FcmProjectId";

    /**
     * Header name whose value is the numeric ID of the check-in type, for example "2" for
     * ManagedByDevice.
     */
    private static final String CHECKIN_TYPE = "CheckinType";

    /**
     * Selects which body section prepare writes, which failure cause handleAfariaException
     * reports, and whether handleResponse does anything beyond logging.
     */
    public enum CheckinType
	{
        Connection(0),
        GcmRegistrationId(1),
        ManagedByDevice(2),
        AndroidWorkProvisioned(3),
        FcmRegistrationError(4);

		private final int m_ID;

        CheckinType(int ID)
        {
            m_ID = ID;
        }

        public int getID()
        {
            return m_ID;
        }
	}

    /**
     * Stays Connection for agents built with the url constructor, so those send a full Connection
     * check-in to the given path.
     */
    private CheckinType m_Type = CheckinType.Connection;

    /**
     * Check-ins of an explicit type always go to the fixed /clientCheckin path.
     */
    public CheckinAgent(Context context, CheckinType type)
    {
        super(context, "/clientCheckin");
        m_Type = type;
    }

    public CheckinAgent(Context context, String url)
    {
        super(context, url);
    }

    @Override
    protected String getDescription()
    {
        return "CheckinAgent(" + m_Type.name() + ")";
    }

    @Override
    protected void handleAfariaException(AfariaException ex)
    {
        DebugLogger.logError(TAG, "CheckinAgent: ", ex);

        // Only authentication failures produce a policy; every other error, and a null exception,
        // is just logged.
        if ((ex != null) && (ex.getErrorCode() == AfariaException.E_AUTHENTICATION_FAILED))
        {
            Context context = AfariaMain.getAppContext();
            // The Connection cause is the starting value and is kept for Connection check-ins,
            // because the switch below only replaces it for the other four types.
            int policyID = AuthenticationUI.AuthFailureCause.ConnectionCheckinRequest.getID();

            switch (m_Type)
            {
                case ManagedByDevice:

                    policyID = AuthenticationUI.AuthFailureCause.MbdCheckinRequest.getID();
                    break;

                case GcmRegistrationId:
                case FcmRegistrationError:

                    policyID = AuthenticationUI.AuthFailureCause.GcmCheckinRequest.getID();
                    break;

                case AndroidWorkProvisioned:

                    policyID = AuthenticationUI.AuthFailureCause.AndroidWorkProvisionedCheckinRequest.getID();
                    break;
            }

            // The bundle carries the failing error code under StatusCode; refresh runs after
            // addPolicy so that the new policy is picked up.
            PolicyBundle policy = new PolicyBundle(policyID, PolicyType.Authentication);
            policy.putInt("StatusCode", ex.getErrorCode());

            PolicyManager.addPolicy(context, policy);
            PolicyManager.refresh(context);
        }
    }

    @Override
    protected void prepare()
    {
        try
        {
            // The header is set before the body is built, so it is already in place even if
            // building the body later throws.
            addHeader(CHECKIN_TYPE, Integer.toString(m_Type.getID()));
            // One decrypted key encrypts both the whole XML body and, for Connection check-ins,
            // the TenantID header value.
            String key = ClientProperties.getDecryptedString("SecurityKey", null);

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            XmlSerializerHelper.addStartTag(serializer, ROOT_NODE);

            // Every type carries the ClientVersion and ToolbarData sections first, ahead of its
            // own elements.
            prepareCommon(serializer);

            switch (m_Type)
            {
                case ManagedByDevice:

                    prepareManagedByDevice(serializer);
                    break;

                case GcmRegistrationId:

                    prepareGcmRegistrationId(serializer);
                    break;

                case FcmRegistrationError:

                    prepareFcmRegistrationError(serializer);
                    break;

                case AndroidWorkProvisioned:

                    prepareAndroidWorkProvisioned(serializer);
                    break;

                default:

                    // Connection is the only type that reaches this branch, and it writes the
                    // largest body.
                    prepareConnection(serializer, key);
                    break;
            }

            XmlSerializerHelper.addEndTag(serializer, ROOT_NODE);

            serializer.endDocument();

            // Encryption happens only after endDocument has completed the XML; if any earlier step
            // throws, this line is skipped and no post data is set by this call.
            setPostData(AesUtil.encryptString(writer.toString(), key));
        }
        catch (Exception e)
        {
            // Errors from any builder, including the type-specific ones, end here and are only
            // logged.
            DebugLogger.logError(TAG, "CheckinAgent.prepare(): " + e.getMessage());
        }
    }

    private void prepareCommon(XmlSerializer serializer)
    {
        addVersionInfo(serializer);
        addToolbarInfo(serializer);
    }

    private void prepareConnection(XmlSerializer serializer, String pwdKey)
    {
        // -1 means no tenant. With tenant 42, for example, the header carries the encrypted text
        // "42" and the body gets a plain TenantID element with "42".
        int iTenantId = TenantIdUtil.getTenantIdOrDefault(-1);

        if (iTenantId != -1)
        {
            addHeader(TENANT_ID_NODE, AesUtil.encryptString(Integer.toString(iTenantId), pwdKey));
            DebugLogger.logDebug(TAG, "CheckinAgent.prepareConnection(): Sending TenantId (" + iTenantId + ") to Enrollment Server.");
        }
        else
            DebugLogger.logDebug(TAG, "CheckinAgent.prepareConnection(): The TenantId is not set.");

        DeviceSettings dev = new DeviceSettings();

        XmlSerializerHelper.addTag(serializer, OS_VERSION_NODE, SystemUtils.getOsVersion());
        // OSShell and CodeSigner are always sent, always with empty text.
        XmlSerializerHelper.addTag(serializer, OS_SHELL_NODE, "");
        XmlSerializerHelper.addTag(serializer, CODE_SIGNER_NODE, "");

        // The null value here is what lets addTagIfKnown receive no tenant when none is set.
        String szTenantId = (iTenantId == -1) ? null : Integer.toString(iTenantId);
        XmlSerializerHelper.addTagIfKnown(serializer, TENANT_ID_NODE, szTenantId);

        XmlSerializerHelper.addTag(serializer, CLIENT_NAME_NODE, dev.getAndroidId());
        XmlSerializerHelper.addTagIfKnown(serializer, ACTIVE_SYNC_ID_NODE, dev.getActiveSyncId());

        String exchange = ClientProperties.getDecryptedString("exchangeUserName", null);
        XmlSerializerHelper.addTagIfKnown(serializer, EXCHANGE_USER_NODE, exchange);

        String registered = ClientProperties.getString("RegisteredUserName", null);
        XmlSerializerHelper.addTagIfKnown(serializer, REGISTERED_USER_NODE, registered);

        String deviceGroups = ClientProperties.getString("deviceGroups", null);
        // Keeps only the text after the last colon and makes sure it ends with a comma. For
        // example, "site:GroupA,GroupB" becomes "GroupA,GroupB," and "GroupA," is left as it is.
        // handleResponse deletes this property after a successful Connection check-in.
        if (deviceGroups != null)
        {
            int index = deviceGroups.lastIndexOf(":");

            if (index != -1)
            {
                deviceGroups = deviceGroups.substring(index + 1);
            }

            if (!deviceGroups.endsWith(","))
            {
                deviceGroups += ",";
            }
        }

        XmlSerializerHelper.addTagIfKnown(serializer, DEVICE_GROUPS_NODE, deviceGroups);

        // Both compliance flags are sent as "1" or "0".
        XmlSerializerHelper.addTag(serializer, ADMIN_ENABLED_NODE, SessionController.isDeviceAdminCompliant() ? "1" : "0");
        XmlSerializerHelper.addTag(serializer, PWD_SUFFICIENT_NODE, SessionController.isPasswordStrengthSufficient() ? "1" : "0");
        // getRemediationCauses may clear the stored cause while returning it, so an InCompliance
        // value is sent only once.
        XmlSerializerHelper.addTagIfKnown(serializer, REMEDIATION_CAUSE_NODE, getRemediationCauses());
        XmlSerializerHelper.addTagIfKnown(serializer, USER_PROMPTS_NODE, getUserPrompts());

        String gcmId = GcmRegistration.getRegistrationId(AfariaMain.getAppContext());

        // A blank registration ID is reported as the literal "No" rather than left empty.
        if (StringUtil.isBlank(gcmId))
            gcmId = "No";

        XmlSerializerHelper.addTag(serializer, GCM_REG_ID_NODE, gcmId);

        // Connection check-ins also include the whole managed-by-device section, so its
        // identifiers and friendly name go out here as well.
        prepareManagedByDevice(serializer);

        ContainerType.Container container = ContainerType.getContainer();
        XmlSerializerHelper.addTag(serializer, CONTAINER_TYPE_NODE, container.name());

        DebugLogger.logDebug(
                TAG,
                "Transmitting container type as " + container.name());

		// The account and device ID elements are added only for the AndroidForWork container; the
		// stored account falls back to "NOT_SET".
		if (container == ContainerType.Container.AndroidForWork)
		{
			XmlSerializerHelper.addTag(
					serializer,
					ANDROID_WORK_EMAIL_NODE,
					ClientProperties.getDecryptedString(
							"com.Android.Afaria.androidwork.THE_ADDED_ACCOUNT",
							"NOT_SET"));

			XmlSerializerHelper.addTag(
					serializer,
					ANDROID_WORK_DEVICE_ID_NODE,
					AndroidWorkHelper.getGoogleServicesId());
		}

        // Joins the potential containers with ", ", so a list of two entries A and B becomes "A,
        // B". An empty list still sends an empty element.
        List<ContainerType.Container> potentialContainers = ContainerType.getPotentialContainers();
        final StringBuilder sb = new StringBuilder();

        for (final ContainerType.Container c : potentialContainers)
        {
            if (sb.length() != 0)
            {
                sb.append(", ");
            }

            sb.append(c.name());
        }

        XmlSerializerHelper.addTag(serializer, POTENTIAL_CONTAINERS_NODE, sb.toString());

        DebugLogger.logDebug(
                TAG,
                "Transmitting potential container types as " + sb);
    }

    /**
     * This prepares the Managed-by-Device part of a checkin.
     *
     * @param serializer    The xml serializer
     */
    private void prepareManagedByDevice(XmlSerializer serializer)
    {
        // Writes the client GUID, the user name, the device identifiers and a friendly name whose
        // source is picked by the stored mbdType. Connection check-ins call it too.
        DeviceSettings dev = new DeviceSettings();

        XmlSerializerHelper.addTag(serializer, CLIENT_GUID_NODE, SessionController.readClientGuid());
        XmlSerializerHelper.addTag(serializer, CLIENT_CAT_NODE, SessionController.getDefaultErrorCode());
        XmlSerializerHelper.addTag(serializer, USERNAME_NODE, Credentials.getUserName());

        int type = -1;

        // A missing or non-numeric mbdType leaves type at -1, which picks the prompt-based
        // friendly name below.
        try
        {
            String value = ClientProperties.getString("mbdType", "-1");
            type = Integer.parseInt(value);
        }
        catch (NumberFormatException ex)
        {
        }

        XmlSerializerHelper.addTag(serializer, CLIENT_FRIENDLY_TYPE_NODE, Integer.toString(type));

        String serial = dev.getSerialNumber();
        XmlSerializerHelper.addTagIfKnown(serializer, SERIAL_NUMBER_NODE, serial);

        // The ID may be null; unlike the serial number, it is passed to addTag rather than
        // addTagIfKnown.
        String androidID = dev.getAndroidIdOrNull();
        XmlSerializerHelper.addTag(serializer, SYNC_NAME_NODE, androidID);

        XmlSerializerHelper.addTag(serializer, DEVICE_TYPE_NODE, SystemUtils.getOsVersion());

        // The identifiers start empty so that the friendly-name switch still has a value when the
        // telephony service, the permission or the API level stops them from being read.
        String imei = "";
        String imsi = "";
        String telephone = "";

        // Without a telephony service, the IMEI, IMSI and telephone elements are not written at
        // all.
        TelephonyManager phone = (TelephonyManager) AfariaMain.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null)
        {
            try {
                // The three identifier elements are written only when READ_PHONE_STATE is granted;
                // on Android 10 and above they are written with empty values.
                if (ContextCompat.checkSelfPermission(AfariaMain.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    // Device identifiers are only read below Android 10
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    {
                        int phoneType = phone.getPhoneType();
                        switch (phoneType)
                        {
                            case TelephonyManager.PHONE_TYPE_CDMA:
                                // CDMA phones report the MEID from Android 8 on and the device ID
                                // before that.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    imei = phone.getMeid();
                                else
                                    imei = phone.getDeviceId();
                                break;

                            case TelephonyManager.PHONE_TYPE_GSM:
                            default:

                                // GSM phones, and phones reporting no phone type on two specific
                                // device names, read the IMEI on Android 8 and above. Every other
                                // phone type falls back to getDeviceId, and a null or empty result
                                // there becomes "".
                                if(phoneType == TelephonyManager.PHONE_TYPE_GSM
                                        || (phoneType == TelephonyManager.PHONE_TYPE_NONE && Build.DEVICE.equalsIgnoreCase("SCH-I905")))
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        imei = phone.getImei();
                                    else
                                        imei = phone.getDeviceId();
                                }
                                else if(phoneType == TelephonyManager.PHONE_TYPE_NONE && Build.DEVICE.equalsIgnoreCase("Indigo"))
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        imei = phone.getImei();
                                    else
                                        imei = phone.getDeviceId();
                                }
                                else
                                {
                                    imei = phone.getDeviceId();

                                    if ((imei == null) || (imei.length() == 0))
                                        imei = "";
                                }
                                break;
                        }
                    }

                    XmlSerializerHelper.addTagIfKnown(serializer, IMEI_NODE, imei);

                    // The IMSI and the line number are read only below Android 10; otherwise they
                    // stay empty.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    {
                        imsi = phone.getSubscriberId();
                        telephone = phone.getLine1Number();
                    }

                    XmlSerializerHelper.addTagIfKnown(serializer, IMSI_NODE, imsi);
                    XmlSerializerHelper.addTagIfKnown(serializer, TELEPHONE_NUMBER_NODE, telephone);
                }
            } catch (SecurityException e) {
                // A SecurityException skips the rest of the identifier block, but elements written
                // before the throw remain in the body.
                DebugLogger.logWarning(TAG,
                        "Device doesnt have READ_PHONE_STATE permission and app target Android 10 or higher",e);
            }
        }

        // The friendly name is the prefix plus an identifier chosen by type. For example, prefix
        // "NY-" with type 4 and serial "ABC123" gives "NY-ABC123". Type 8 ignores the prefix and
        // uses mbdDnv, types 6 and 7 append fixed text, and unknown types append "default".
        String prefix = ClientProperties.getString("mbdPrefix", "");
        String name = prefix;

        switch (type)
        {
            case -1:
                // With type -1 the stored prompt variable is expanded by UserPrompt.format. If
                // there is no variable, or it expands to null, the name is the prefix alone.
                String str = ClientProperties.getString("mbdPromptVar", null);

                if (str != null)
                {
                    String prompt = UserPrompt.format(str);

                    if (prompt != null)
                    {
                        name = prefix + prompt;
                    }
                }

                break;

            case 0:

                name = prefix + Credentials.getUserName();
                break;

            case 1:

                name = prefix + imei;
                break;

            case 2:

                name = prefix + imsi;
                break;

            case 3:

                name = prefix + telephone;
                break;

            case 4:

                name = prefix + serial;
                break;

            case 5:

                name = prefix + androidID;
                break;

            case 6:

                name = prefix + "MbdIPaddress";
                break;

            case 7:

                name = prefix + "MbdRegistryValue";
                break;

            case 8:

                name = ClientProperties.getString("mbdDnv", "");
                break;

            case 9:

                // With an empty prefix and an OS version of "9", for example, the name is "Android
                // v. 9".
                name = prefix + "Android v. " + SystemUtils.getOsVersion();
                break;

            default:

                name = prefix + "default";
                break;
        }

        XmlSerializerHelper.addTagIfKnown(serializer, CLIENT_FRIENDLY_NODE, name);
    }
    
    /**
     * This prepares a checkin that carries the GCM registration ID.
     * 
     * @param serializer The xml serializer
     */
    private void prepareGcmRegistrationId(XmlSerializer serializer)
    {
        // A GCM check-in carries only the client GUID and the registration ID, with the same "No"
        // fallback as the Connection body.
        XmlSerializerHelper.addTag(serializer, CLIENT_GUID_NODE, SessionController.readClientGuid());

        String gcmId = GcmRegistration.getRegistrationId(AfariaMain.getAppContext());

        if (StringUtil.isBlank(gcmId))
            gcmId = "No";

        XmlSerializerHelper.addTag(serializer, GCM_REG_ID_NODE, gcmId);
    }

    /**
     * This tells the Enrollment server about an FCM registration error by flagging
     * the client as an FCM client.
     */
    private void prepareFcmRegistrationError(XmlSerializer serializer)
    {
        XmlSerializerHelper.addTag(serializer, CLIENT_GUID_NODE, SessionController.readClientGuid());
        // A fixed marker goes in the registration-ID element in place of a real ID.
        XmlSerializerHelper.addTag(serializer, GCM_REG_ID_NODE, "_IS_FCM_CLIENT_");
    }


    /**
     * This indicates to the ES that we are an Android Work provisioned device.
     * @param serializer The xml serializer
     */
    private void prepareAndroidWorkProvisioned(XmlSerializer serializer)
    {

        // The work account and device ID are sent here whatever container type is current, unlike
        // the Connection body, which adds them only for AndroidForWork.
        XmlSerializerHelper.addTag(serializer, CLIENT_GUID_NODE, SessionController.readClientGuid());

        ContainerType.Container container = ContainerType.getContainer();
        XmlSerializerHelper.addTag(serializer, CONTAINER_TYPE_NODE, container.name());

        DebugLogger.logDebug(
                TAG,
                "Transmitting container type as " + container.name());

        XmlSerializerHelper.addTag(
                serializer,
                ANDROID_WORK_EMAIL_NODE,
                ClientProperties.getDecryptedString(
                        "com.Android.Afaria.androidwork.THE_ADDED_ACCOUNT",
                        "NOT_SET"));

        XmlSerializerHelper.addTag(
                serializer,
                ANDROID_WORK_DEVICE_ID_NODE,
                AndroidWorkHelper.getGoogleServicesId());
    }


    /**
     * Builds a text of records, each made of a key, a carriage return, a value and a newline. The
     * ExchangeUser and UserName records always come first, even with empty values. For example,
     * user name "user1" and one modified prompt Dept=Sales, with no exchange user, give
     * "ExchangeUser\r\nUserName\ruser1\nDept\rSales\n".
     */
    private String getUserPrompts()
    {
        int count = ClientProperties.getInt("userPromptCount", 0);

        String exchange = ClientProperties.getDecryptedString("exchangeUserName", "");
        String netOrUser = Credentials.getUserName();
        boolean sendSubVars = ClientProperties.getBoolean("SubstVar_Send",false);

        StringBuilder builder = new StringBuilder();
        builder.append(EXCHANGE_USER_NODE);
        builder.append('\r');

        if (exchange.length() > 0)
        {
            builder.append(exchange);
        }

        builder.append('\n');

        // User name sent to the ES
        builder.append("UserName");
        builder.append('\r');

        if ((netOrUser != null) && (netOrUser.length() > 0))
        {
            builder.append(netOrUser);
        }

        builder.append('\n');

        for (int i = 0; i < count; i++)
        {
            // Prompt properties are indexed from 0 to userPromptCount - 1; with a count of 0 no
            // prompt records are added.
            String keyProperty = String.format("UserPrompt%s_Key", i);
            String valueProperty = String.format("UserPrompt%s_Val", i);
            String modifiedProperty = String.format("UserPrompt%s_Mod", i);

            String key = ClientProperties.getString(keyProperty, "");
            String value = ClientProperties.getDecryptedString(valueProperty, "");
            // The modified flag defaults to true, so a prompt is skipped only when its flag is
            // explicitly false.
            boolean modified = ClientProperties.getBoolean(modifiedProperty, true);

            if (modified)
            {
                builder.append(key);
                builder.append('\r');
                builder.append(value);
                builder.append('\n');
            }
        }

        // Substitution variables are only sent when flagged
        if(sendSubVars)
        {
            // The flag stays set until a Connection check-in succeeds, so substitution variables
            // are resent on every check-in until then.
            int numOfSubVars = ClientProperties.getInt("SubstVar_Count",0);
            String subValName, subValVal;
            for( int i = 0; i < numOfSubVars; i++)
            {
                String nameProperty = String.format("SubstVar%s_Name",i);
                String valueProperty = String.format("SubstVar%s_Value",i);

                subValName = ClientProperties.getString(nameProperty,"");
                subValVal = ClientProperties.getDecryptedString(valueProperty,"");

                // The name is logged before the empty check, so skipped entries are logged too.
                DebugLogger.logInfo(TAG,"Sending SubstVar to Server: " + subValName);

                // Skip entries without a name or a value
                if(subValName.isEmpty() || subValVal.isEmpty())
                    continue;

                builder.append(subValName);
                builder.append('\r');
                builder.append(subValVal);
                builder.append('\n');
            }
        }

        return builder.toString();
    }

    /**
     * Returns the stored remediation cause unchanged. When it is InCompliance, in any letter case,
     * the stored value is cleared, so only this check-in reports it.
     */
    private String getRemediationCauses()
    {
        String causes = ClientProperties.getString("Remediation_Cause", "");

        if ((causes.length() > 0) && causes.equalsIgnoreCase("InCompliance"))
        {
            ClientProperties.setString("Remediation_Cause", "");
        }

        return causes;
    }

    /**
     * toUpperCase below is called without a locale, which is what the suppression covers.
     */
    @SuppressLint("DefaultLocale")
    private void addVersionInfo(XmlSerializer serializer)
    {
        XmlSerializerHelper.addStartTag(serializer, CLIENT_VERSION_NODE);

        String version = "Unknown";

        try
        {
            // The app's own versionName is used; if the package lookup fails, "Unknown" is sent.
            version = AfariaMain.getAppContext().getPackageManager().getPackageInfo(AfariaMain.getAppContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        XmlSerializerHelper.addTag(serializer, VERSION_NODE, version);
		XmlSerializerHelper.addTag(serializer, MANUFACTURER_NODE, Build.MANUFACTURER);

        // The MMEP block reports enabled and installed as "true" or "false", plus the package
        // version.
        XmlSerializerHelper.addStartTag(serializer, MMEP_NODE);

        XmlSerializerHelper.addTag(serializer, ENABLED_NODE, Boolean.toString(MmepManager.isMmepEnabled(AfariaMain.getAppContext())));
        XmlSerializerHelper.addTag(serializer, INSTALLED_NODE, Boolean.toString(MmepManager.isMmepInstalled(AfariaMain.getAppContext())));
        XmlSerializerHelper.addTag(serializer, VERSION_NODE, MmepManager.getPackageVersion(AfariaMain.getAppContext()));

        XmlSerializerHelper.addEndTag(serializer, MMEP_NODE);

        // The element is named after the manufacturer string itself; it gets MDM and
        // target-version children only when that string contains the checked vendor name, and is
        // otherwise empty.
        XmlSerializerHelper.addStartTag(serializer, Build.MANUFACTURER);

        if (Build.MANUFACTURER.toUpperCase().contains("SAMSUNG"))
        {
            SamsungPolicyHelper sh = new SamsungPolicyHelper();

            XmlSerializerHelper.addTag(serializer, MDM_VERSION_NODE, Integer.toString(sh.getApiVersion()));

            XmlSerializerHelper.addTag(
                serializer,
                AES_VERSION_NODE,
                ClientProperties.getString("SamsungTarget", "Unknown"));
        }

        XmlSerializerHelper.addEndTag(serializer, Build.MANUFACTURER);

        XmlSerializerHelper.addEndTag(serializer, CLIENT_VERSION_NODE);
    }

    /**
     * Admin package names come from one of two sources. If the device policy manager is available
     * and this app's admin component is active, the list is read from the platform. Otherwise, if
     * MMEP is installed, it is read through an MMEP session. If neither applies, the list is empty
     * and admin actions are "No".
     */
    private void addToolbarInfo(XmlSerializer serializer)
    {
        XmlSerializerHelper.addStartTag(serializer, TOOLBAR_NODE);

        Context context = AfariaMain.getAppContext();
        ComponentName admin = new ComponentName(context, DeviceAdminController.class);
        DevicePolicyHelper policy = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        boolean allowActions = false;

        StringBuilder builder = new StringBuilder();

        if (policy.isManagerAvailable() && policy.isAdminActive(admin))
        {
            for (ComponentName name : policy.getActiveAdmins())
            {
                builder.append(name.getPackageName());
                builder.append(",");
            }

            // Drops the trailing comma, so "a,b," becomes "a,b".
            if (builder.length() != 0)
            {
                builder = new StringBuilder(builder.substring(0, builder.length() - 1));
            }

            // If Samsung ELM has been activated
            if (ClientProperties.getBoolean("SamsungElmActivated", false))
            {
                // The ELM marker is appended as one more comma-separated entry.
                builder.append(",");
                builder.append("com.Android.SamsungMMEP(ELM Activated)");
            }

            DeviceLockManager deviceLock = new DeviceLockManager(context);
            // In the platform branch, admin actions are allowed only when DeviceLockManager
            // reports that the administrator can be unlocked.
            allowActions = deviceLock.canUnlockAdministrator();
        }
        else if (MmepManager.isMmepInstalled(context))
        {
            try
            {
                // The session is bound before getInstance is used and unbound afterwards. After a
                // RemoteException, any names appended before it are still sent, and allowActions
                // stays false if it had not yet been set.
                MmepSession session = new MmepSession(context);
                session.bind();

                for (ComponentName name : MmepSession.getInstance().getActiveAdmins())
                {
                    builder.append(name.getPackageName());
                    builder.append(",");
                }

                if (builder.length() != 0)
                {
                    builder = new StringBuilder(builder.substring(0, builder.length() - 1));
                }

                allowActions = MmepSession.getInstance().isAdminActive();
                session.unbind();
            }
            catch (RemoteException e)
            {
                DebugLogger.logInfo(TAG, "IsAdminActive failed: " + e.getMessage());
            }
        }

        XmlSerializerHelper.addTag(serializer, ACTIVE_ADMINS_NODE, builder.toString());
        XmlSerializerHelper.addTag(serializer, ALLOW_ADMIN_ACTIONS_NODE, allowActions ? "Yes" : "No");
        XmlSerializerHelper.addEndTag(serializer, TOOLBAR_NODE);
    }

    @Override
    protected boolean handleResponse(HttpResponse response)
    {
        DebugLogger.logInfo(TAG, "CheckinAgent(" + m_Type.name() + ") returned with response code " + response.getResponseCode());

        // Only a 200 reply counts as success. Every other code returns false without parsing.
        if (response.getResponseCode() == 200)
        {
            Document doc = XmlUtils.parseDocument(response.getResponseString());

            DebugLogger.logDebug(TAG, "CheckinAgent Document:\n" + getStringFromDocument(doc));

            switch (m_Type)
            {
                // The four non-Connection types only log and return true; nothing is stored for
                // them.
                case ManagedByDevice:
                case AndroidWorkProvisioned:

                    DebugLogger.logDebug(TAG, m_Type.name() + " returning, no action to take.");
                    break;

                case GcmRegistrationId:

                    DebugLogger.logDebug(TAG, m_Type.name() + " returning.");

                    break;

                case FcmRegistrationError:

                    DebugLogger.logDebug(TAG, m_Type.name() + " returning.");

                    break;

                default:

                    DebugLogger.logDebug(TAG, m_Type.name() + " returning.");

                    // Reset the SubstVar_Send flag so the variables are not sent again
                    if(ClientProperties.getBoolean("SubstVar_Send",false))
                        ClientProperties.setBoolean("SubstVar_Send",false);

                    // The ConnectionID element is stored encrypted as LastSessionGUID.
                    Element element = (Element) doc.getElementsByTagName(CONNECTION_ID_NODE).item(0);
                    ClientProperties.setEncryptedString("LastSessionGUID", XmlUtils.getNodeText(element));

                    // The work user name and the ShowOptionalApps flag are stored only when the
                    // reply has them; stored values are otherwise left unchanged.
                    NodeList androidWorkUserNodes = doc.getElementsByTagName(ANDROID_WORK_USER_NODE);
                    if ((androidWorkUserNodes != null) && androidWorkUserNodes.getLength() > 0)
                    {
                        String androidWorkUser = XmlUtils.getNodeText(androidWorkUserNodes.item(0));
                        DebugLogger.logInfo(
                                TAG, "Received Android for Work User Name: \"" + androidWorkUser + "\"");

                        ClientProperties.setEncryptedString(
                                "AndroidWorkInflationUserName",
                                androidWorkUser);
                    }

                    NodeList showAppsNodes = doc.getElementsByTagName(SHOW_OPTIONAL_APPS);
                    if ((showAppsNodes != null) && (showAppsNodes.getLength() > 0)) {
                        String showOptionalApps = XmlUtils.getNodeText(showAppsNodes.item(0));
                        DebugLogger.logDebug(
                                TAG,
                                "Received the Show Optional Apps flag.");
                        ClientProperties.setEncryptedString(
                                "ShowOptionalApps",
                                showOptionalApps);

                        // The stored behavior is reset so the new ShowOptionalApps value takes
                        // effect.
                        SkinBehavior.resetBehavior();
                    }

                    // Unlike the other optional elements, a missing MobilePlaceURL clears the
                    // stored URL to an empty string.
                    NodeList pwMobilePlaceNodes = doc.getElementsByTagName(MOBILE_PLACE_URL);
                    if ((pwMobilePlaceNodes != null) && (pwMobilePlaceNodes.getLength() > 0)) {
                        String mobilePlaceUrl = XmlUtils.getNodeText(pwMobilePlaceNodes.item(0));
                        DebugLogger.logDebug(
                                TAG,
                                "Received the Mobile Place URL from the server.");
                        ClientProperties.setEncryptedString(
                                "MobilePlaceURL",
                                mobilePlaceUrl);

                    } else {
                        ClientProperties.setEncryptedString(
                                "MobilePlaceURL",
                                "");
                    }

                    NodeList tenantIdList = doc.getElementsByTagName(TENANT_ID_NODE);

                    // A returned TenantID is stored, a session-not-approved notification is queued
                    // and the seed-data flag is set. Without one, tenantID and RegisteredUserName
                    // are removed, so the next Connection check-in sends no tenant header or
                    // element.
                    if ((tenantIdList != null) && (tenantIdList.getLength() > 0))
                    {
                        Element nodeTenantId = (Element) tenantIdList.item(0);
                        String szTenantId = XmlUtils.getNodeText(nodeTenantId);
                        ClientProperties.setString("tenantID", szTenantId);

                        DebugLogger.logDebug(TAG, "CheckinAgent.handleResponse(): The Enrollment Server returned a TenantId (" + szTenantId + ").");

                        // Notify that the session was not approved.

                        String szToastMsg = AfariaMain.getAppContext().getString(R.string.IDS_SESS_NOT_APPROVED);
                        // The notification ID is the hash of the localized message, so the same
                        // message text always yields the same ID.
                        PolicyBundle auth = new PolicyBundle(szToastMsg.hashCode(), PolicyType.Notification);
                        auth.putString("NotifyMsg", szToastMsg);
                        PolicyManager.addPolicy(AfariaMain.getAppContext(), auth);

                        SeedData.setSeedDataFlag(true);
                    }
                    else
                    {
                        String[] propertyArray = {"tenantID", "RegisteredUserName"};
                        ClientProperties.remove(propertyArray);
                        DebugLogger.logDebug(TAG, "CheckinAgent.handleResponse(): The Enrollment Server did not return a TenantId.");
                    }

                    // Push settings are applied while the reply document is still available,
                    // before the device groups are cleared.
                    handleFCMParameters(doc);

                    // Removing deviceGroups means the group list is sent only until one Connection
                    // check-in succeeds.
                    String[] deviceGroups = {"deviceGroups"};
                    ClientProperties.remove(deviceGroups);

                    return true;
            }

            return true;
        }

        return false;
    }

    /**
     * Used only to log the reply with indentation; returns "" when the transform fails.
     */
    private String getStringFromDocument(Document doc)
    {
        try
        {
            DOMSource domSource = new DOMSource(doc);

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            
            // Set options to look prettier
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(domSource, result);
            return writer.toString();
        }
        catch (IllegalArgumentException ex)
        {
            DebugLogger.logError(TAG, "Error with getStringFromDocument.", ex);
        }
        catch (TransformerException ex)
        {
            DebugLogger.logError(TAG, "Error with getStringFromDocument.", ex);
        }

        return "";
    }

    /**
     * This method is used to parse and store the GCM registration from the CheckinAgent
     * response. If the projectId is passed as an empty value (_GCM_OFF_) we remove the
     * registration from gcm.
     *
     * @param doc The response document from the checkin agent
     */
    private void handleFCMParameters(Document doc) {
        // Compares the app ID and project ID in the reply with the stored values, stores any that
        // changed, and then registers or unregisters once. For example, with a stored fcmAppId of
        // "a" and no FcmApplicationId in the reply, the new value is "", which differs, so "" is
        // stored and a change is flagged.
        String gcmProjectId = ClientProperties.getDecryptedString("connectionC2dmAccount", "");

        String existingC2DmAccount   = ClientProperties.getDecryptedString("c2dmAccount", "");
        String existingFcmAppId      = ClientProperties.getDecryptedString("fcmAppId", "");
        String fcmAppId;
        boolean notifyChanges = false;

        // Nothing to do without a registered C2DM account
        if(TextUtils.isEmpty(existingC2DmAccount))
        {
            return;
        }

        NodeList gcmAppIdNodes = doc.getElementsByTagName(FCM_APP_ID_NODE);
        if( (gcmAppIdNodes != null) && (gcmAppIdNodes.getLength() != 0))
        {
            // Only the first FcmApplicationId element is used, and the marker value becomes "".
            fcmAppId = ((Element) gcmAppIdNodes.item(0)).getTextContent();
            if(fcmAppId.equals(GCM_OFF))
                fcmAppId = "";
        }
        else
        {
            fcmAppId = "";
        }

        if(!existingFcmAppId.equals(fcmAppId))
        {
            ClientProperties.setEncryptedString("fcmAppId", fcmAppId);
            notifyChanges = true;
        }

        NodeList gcmProjectIdNodes = doc.getElementsByTagName(FCM_PROJECT_ID_NODE);
        if ( (gcmProjectIdNodes != null) && (gcmProjectIdNodes.getLength() > 0))
        {
            String projectId = ((Element) gcmProjectIdNodes.item(0)).getTextContent();

            if(projectId.equals(GCM_OFF))
                projectId = "";

            // The stored connectionC2dmAccount is updated, and a change flagged, only when the
            // reply's project ID differs from it.
            if(!gcmProjectId.equals(projectId))
            {
                ClientProperties.setEncryptedString("connectionC2dmAccount", projectId);
                notifyChanges = true;
            }

            gcmProjectId = projectId;
        }
        else
        {
            try
            {
                // When the reply has no project ID, servers whose parsed version is at or below
                // the fixed threshold, and which have no stored registration ID, get the
                // workaround app ID with the existing C2DM account as project. The workaround ID
                // is only passed to register; it is not stored as fcmAppId.
                long currentVersion = SystemUtils.parseVersionCode(ClientProperties.getString("ServerVersion", ""));
                long invalidVersion = SystemUtils.parseVersionCode("7.0.18000.0");
                String existingRegistration = ClientProperties.getString("gcm_registration_id", "");

                // Old servers without an existing registration fall back to the workaround registration
                if (  (currentVersion <= invalidVersion) && (TextUtils.isEmpty(existingRegistration)) )
                {
                    fcmAppId = "gcm_registration_workaround";
                    notifyChanges = true;
                    gcmProjectId = existingC2DmAccount;

                    ClientProperties.setEncryptedString("connectionC2dmAccount", existingC2DmAccount);
                }
            }
            catch (Exception ex)
            {
                // If the stored server version cannot be parsed, this path is logged and skipped;
                // an app-ID change may still trigger registration below.
                DebugLogger.logError(TAG, "Invalid server version", ex);
            }
        }

        // Registration runs only after a change. A non-empty project registers with the current
        // app ID, and an empty one unregisters. For example, a reply with FcmProjectId "_GCM_OFF_"
        // while "123" is stored turns the stored value into "" and unregisters.
        if(notifyChanges)
        {
            if (!TextUtils.isEmpty(gcmProjectId)) {
                GcmRegistration.register(context, gcmProjectId, fcmAppId);
            }
            else
            {
                GcmRegistration.unregister(context);
            }
        }
    }
}
