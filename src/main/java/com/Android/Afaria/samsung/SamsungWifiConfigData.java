/*
 * Holds one Wi-Fi profile's settings, built either from a comma-separated text record or from a
 * string array, and turns them back into an array with toStringArray. The String constructor reads
 * the raw record and fills in password fields through SamsungConfig. The String[] constructor
 * reads the same 16-slot layout that toStringArray writes, so an array it produces can rebuild an
 * equal object. equals and hashCode compare only the profile settings, so uuid, rawConfig and the
 * password fields do not affect them.
 */
package com.Android.Afaria.samsung;

import com.Android.Afaria.tools.DebugLogger;

import java.util.Objects;

public class SamsungWifiConfigData
{
    /**
     * Set only by the String constructor, from the trimmed input; the array constructor leaves it
     * null.
     */
    public String rawConfig = null;

    public String uuid = null;
    public String ssid = null;
    public boolean blocked = false;
    public boolean hiddenSsid = false;
    public String securityType = null;
    public String identity = null;
    public String anonymousIdentity = null;
    public String clientCertificate = null;
    public String caCertificate = null;
    public String keyManagement = null;

    /**
     * These optional fields start as empty strings rather than null, so records that lack them
     * still compare equal.
     */
    public String phase2Method = "";
    public String clientCertAlias = "";
    public String privateKeyAlias = "";
    public String pacFile = "";

    public String encryptedPassword = "";
    public String password = "";
    public String encryptedPrivateKeyPassword = "";
    public String privateKeyPassword = "";
    /**
     * Nonzero only for EAP key management, where it stands in for the password entries in equals.
     */
    public int configHash = 0;

    /**
     * Any parsing failure, such as fewer than ten entries, is caught and logged. Fields assigned
     * before the failure keep their values, and the rest keep their defaults.
     */
    public SamsungWifiConfigData(String info)
    {
        if(info != null)
        {
            try
            {
                rawConfig = info.trim();
                // split drops trailing empty strings, so empty fields at the end of the record
                // shorten the array. The optional fields after index 9 then keep their defaults.
                String[] entries = info.trim().split(",");
                String id = entries[0];

                // If the id at index 0 fails this check, uuid stays null and is still passed to
                // applyEntry below.
                if (SamsungConfig.markAndroidWork(id))
                {
                    uuid = SamsungConfig.isMultiValueKey(id);
                }
                else
                {
                    DebugLogger.logWarning("Samsung","SamsungWifiConfigData<init>(String): Invalid uuid detected.");
                }
                ssid = entries[1];
                // Anything other than "UNBLOCK", in any case, counts as blocked. For example,
                // "unblock" gives false and "BLOCK" gives true.
                blocked = !entries[2].equalsIgnoreCase("UNBLOCK");
                hiddenSsid = entries[3].equalsIgnoreCase("YES");
                securityType = entries[4];
                identity = entries[5];
                anonymousIdentity = entries[6];
                clientCertificate = entries[7];
                caCertificate = entries[8];
                keyManagement = entries[9];

                int max = entries.length;

                // Each optional field is read only when the record is long enough to contain its
                // index. For example, a 12-entry record fills both password pairs but leaves
                // phase2Method and everything after it as "".
                if(max > 10)
                {
                    encryptedPassword = entries[10];
                    password = SamsungConfig.applyEntry(encryptedPassword, uuid);
                }
                if(max > 11)
                {
                    encryptedPrivateKeyPassword = entries[11];
                    privateKeyPassword = SamsungConfig.applyEntry(encryptedPrivateKeyPassword, uuid);
                }
                if(max > 12)
                {
                    phase2Method = entries[12];
                }
                if(max > 13)
                {
                    clientCertAlias = entries[13];
                }
                if(max > 14)
                {
                    privateKeyAlias = entries[14];
                }
                if(max > 15)
                {
                    pacFile = entries[15];
                }
                // A missing password entry contributes "" to the concatenation, so the hash is
                // still computed.
                if(keyManagement.contains("EAP"))
                {
                    configHash = (encryptedPassword + encryptedPrivateKeyPassword).hashCode();
                }
            }
            catch (Exception e)
            {
                DebugLogger.logError("Samsung", "SamsungWifiConfigData<init>(String): Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Expects the layout produced by toStringArray. Index 14 is skipped because hashCode is
     * recomputed from the fields, and password fields are not restored.
     */
    public SamsungWifiConfigData(String[] values)
    {
        if(values != null)
        {
            try
            {
                uuid = values[0];
                ssid = values[1];
                // parseBoolean returns true only for "true" in any case; every other string,
                // including null, gives false.
                blocked = Boolean.parseBoolean(values[2]);
                hiddenSsid = Boolean.parseBoolean(values[3]);
                securityType = values[4];
                identity = values[5];
                anonymousIdentity = values[6];
                clientCertificate = values[7];
                caCertificate = values[8];
                keyManagement = values[9];

                int max = values.length;

                if(max > 10)
                {
                    phase2Method = values[10];
                }
                if(max > 11)
                {
                    clientCertAlias = values[11];
                }
                if(max > 12)
                {
                    privateKeyAlias = values[12];
                }
                if(max > 13)
                {
                    pacFile = values[13];
                }
                // index 14 holds the stored hashCode(), which is recomputed
                if(max > 15)
                {
                    // A non-numeric value throws NumberFormatException, which is caught below,
                    // leaving configHash at 0.
                    configHash = Integer.parseInt(values[15]);
                }
            }
            catch (Exception e)
            {
                DebugLogger.logError("Samsung", "SamsungWifiConfigData<init>(String[]): Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns 16 entries whose order must match the indexes read by the String[] constructor.
     */
    public String[] toStringArray()
    {
        return new String[]
        {
            uuid,
            ssid,
            Boolean.toString(blocked),
            Boolean.toString(hiddenSsid),
            securityType,
            identity,
            anonymousIdentity,
            clientCertificate,
            caCertificate,
            keyManagement,
            phase2Method,
            clientCertAlias,
            privateKeyAlias,
            pacFile,
            Integer.toString(hashCode()),
            Integer.toString(configHash)
        };
    }

    /**
     * Leaves out uuid, rawConfig and the password fields, so two records that differ only in those
     * compare equal.
     */
    @Override
    public boolean equals(final Object object)
    {
        boolean isEqual = false;

        if(object != null)
        {
            if(object instanceof  SamsungWifiConfigData)
            {
                SamsungWifiConfigData other = (SamsungWifiConfigData)object;
                isEqual = Objects.equals(ssid, other.ssid) &&
                        blocked == other.blocked &&
                        hiddenSsid == other.hiddenSsid &&
                        Objects.equals(securityType, other.securityType) &&
                        Objects.equals(identity, other.identity) &&
                        Objects.equals(anonymousIdentity, other.anonymousIdentity) &&
                        Objects.equals(clientCertificate, other.clientCertificate) &&
                        Objects.equals(caCertificate, other.caCertificate) &&
                        Objects.equals(keyManagement, other.keyManagement) &&
                        Objects.equals(phase2Method, other.phase2Method) &&
                        Objects.equals(clientCertAlias, other.clientCertAlias) &&
                        Objects.equals(privateKeyAlias, other.privateKeyAlias) &&
                        Objects.equals(pacFile, other.pacFile) &&
                        hashCode() == other.hashCode() &&
                        configHash == other.configHash;
            }
        }

        return isEqual;
    }

    /**
     * String concatenation turns a null field into "null" and the booleans into "true" or "false",
     * so nulls never throw here. It uses the same fields as equals, which keeps equal objects at
     * equal hashes.
     */
    @Override
    public int hashCode()
    {
        return (ssid + blocked + hiddenSsid + securityType + identity + anonymousIdentity +
                clientCertificate + caCertificate + keyManagement + phase2Method +
                clientCertAlias + privateKeyAlias + pacFile).hashCode();
    }
}
