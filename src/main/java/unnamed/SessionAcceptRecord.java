/*
 * Parses the server's reply to a session request and applies it to client state. readFields reads
 * the 16-byte header and uses its id bits to pick readSessionRefused or readSessionAccept. Each
 * reads a fixed block and then calls processTrailingData, which walks tagged strings and
 * length-prefixed binary blocks. A refusal maps its reason and subreason to a status code, message
 * and fault value, may start recovery session threads, and reports to SessionController and
 * SessionLog. setRemaining must be called first, because every stage subtracts the bytes it
 * consumes from remaining.
 */
package unnamed;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.storage.AuthTokenST;
import com.Android.Afaria.core.storage.CprsST;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.enrollment.EnrollmentKeyTask;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.security.SrvrToken;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.SystemUtils;

import java.io.DataInput;
import java.io.IOException;

/**
 * This class processes the session response received from the server.
 */
public class SessionAcceptRecord
    extends AbstractDataIo {
    /**
     * Bytes of the reply still unread; every parsing stage reduces it, and it bounds both loops in
     * processTrailingData.
     */
    private int remaining;
    private int errorCode;
    private byte reason;
    private byte subreason;
    private int retryDelay;
    private int transactionId;
    private int dataLength;
    /**
     * Set from any trailing string entry whose id has no explicit case, so the last such entry
     * wins.
     */
    private String serverSessionId;
    private short sessionFlags;
    private short sessionTimeout;
    private short pollInterval;
    private int dataSize;
    /**
     * Reused on every readFields call and refilled from the stream each time.
     */
    private final HeaderRecord header = new HeaderRecord();
    private final int versionMajor = 1;
    private final int versionMinor = 2;
    /**
     * Changed only when the header carries the refusal or accept bit; otherwise it keeps its
     * earlier value.
     */
    private boolean accepted = false;
    /**
     * Filled by trailing entry 56. It is read when handling reason 13, subreason 3, and trailing
     * data is parsed before that switch, so a URL from the same reply is visible there.
     */
    private String enrollmentUrl = null;

    public SessionAcceptRecord() {
    }

    /**
     * Give the full reply size, header included; the parse methods decrement this value in place.
     */
    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void readFields(DataInput in)
        throws IOException {
        this.header.readFields(in);

        int cmd = this.header.getRecordId();
        // The header just read is 16 bytes (see HeaderRecord).
        remaining -= 16;

        // Bit 32 is tested first, so an id with both bits, such as 48, counts as a refusal. An id
        // with neither bit, such as 1, reads nothing more.
        if ((cmd & 32) > 0) {
            readSessionRefused(in);
            accepted = false;
        } else if ((cmd & 16) > 0) {
            readSessionAccept(in);
            accepted = true;
        }
    }

    void readSessionRefused(DataInput in)
        throws IOException {
        // 22 stays as the status for reasons that set none, such as 12, or 10 on a non-secure
        // connection.
        int status = 22;
        String troubleString;
        int fault = 0;

        // The stream must be a LittleEndianInput or the cast throws ClassCastException; its
        // available() measures how much each stage consumes.
        LittleEndianInput lei = (LittleEndianInput)in;

        // Snapshot taken before the fixed block so processTrailingData can charge those bytes to
        // remaining.
        int aval = lei.available();

        this.errorCode = in.readInt();
        this.reason = in.readByte();
        this.subreason = in.readByte();
        // The discarded short here and int below keep the fixed block at 4+1+1+2+4+4 = 16 bytes.
        in.readShort();
        this.retryDelay = in.readInt();
        in.readInt();

        // Runs before the reason switch, so values it stores, such as enrollmentUrl, are available
        // to the switch.
        processTrailingData(in, lei, aval);

        DebugLogger.logDebug("Session",
            "Server refused connection. Reason=" + Integer.valueOf(this.reason).toString()
            + " Subreason: " + Integer.valueOf(this.subreason).toString());

        fault = 0;

        // Each reason chooses a status, a message and sometimes a fault. Reasons 3 and 7 share an
        // outcome, as do 4 and 8, and unlisted reasons give status 5.
        switch (this.reason) {
            case 1: // "Server Down"
                status = 9;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_SERVER_DOWN);
                break;
            case 2: // "Server Suspended"
                status = 10;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_SERVER_SUSPENDED);
                break;
            case 3:
            case 7:
                status = 17;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_CHANNEL_NOTREADY);
                break;
            case 4:
            case 8:
                status = 18;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_CHANNEL_UNKNOWN);
                break;
            case 5: // Wrong version
                status = 15;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_VERSION);
                // IsNewServer defaults to true, so the first version failure sets it to false and
                // starts one session thread with the OldBlowfishServer reason. Later failures only
                // report status 15.
                if(ClientProperties.getBoolean("IsNewServer", true)) {
                    SessionLog.logSuccess("Version failure. NEW_SERVER=False");
                    ClientProperties.setBoolean("IsNewServer", false);
                    AfariaSessionThread obssKeyGenThread = new AfariaSessionThread(
                            AfariaMain.getAppContext(),
                            AfariaSessionThread.Reason.OldBlowfishServer,
                            SessionController.getXecData());
                    obssKeyGenThread.start();
                }
                break;
            case 6: // Channel not published
                status = 16;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_CHANNEL_NOTPUBLISHED);
                break;
            case 9:
                status = 19;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_CHANNEL_ERROR);
                break;
            case 10: // Channel encryption required
                // Status becomes 20 only on a secure connection; otherwise the initial 22 is
                // reported.
                if (SessionController.getXecData().getSecure() == true)
                    status = 20;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_CHANNEL_ENCRYPTED);
                break;
            case 11: // Channel encryption disabled
                status = 21;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_CHANNEL_NOTENCRYPTED);
                break;
            case 12:
                troubleString = StringResolver.getString2(R.string.IDS_SESS_CRYPT_ERROR);
                break;
            case 13:
                status = 23;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_SECURITY);
                // A NewAESKey session thread starts only when an enrollment URL arrived and
                // acquireKey returns true. A false result breaks out early, but status 23 is still
                // reported.
                if(this.subreason == 3) {
                    if(enrollmentUrl != null) {
                        SessionLog.logSuccess("EnrollURL: " + enrollmentUrl);

                            // Kick off the session to get a key.
                            if(EnrollmentKeyTask.acquireKey() == false) {
                                break;
                            }
                        AfariaSessionThread obssKeyGenThread = new AfariaSessionThread(AfariaMain.getAppContext(),
                                AfariaSessionThread.Reason.NewAESKey, SessionController.getXecData());
                        obssKeyGenThread.start();
                    }
                }
                break;
            case 14:
                status = 25;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_LICENSE);
                break;
            case 15: // Session auth required
                // Fault starts at 102; subreason 0 changes it to 101 and any subreason above 1 to
                // 103, so subreason 1 reports 102.
                fault = 102;
                xecInfo xec = SessionController.getXecData();
                String authName = xec.getAuthName();
                // Drops the auth token session object stored under the current auth name and sets
                // flag 2048 on the shared xec data before choosing the message.
                AuthTokenST auth = (AuthTokenST)SessionController
                    .getSessionObject(authName, 2);
                SessionController.removeSessionObjectFor(auth);
                xec.setFlags(2048);
                switch (this.subreason) {
                    case 0:
                        status = 26;
                        troubleString = StringResolver.getString2(R.string.IDS_SESS_AUTHENTICATION_REQD);
                        fault = 101;
                        break;
                    case 1:
                        status = 27;
                        // With stored credentials the message is unauthenticated user; without
                        // them it is incomplete authentication.
                        if (Credentials.hasCredentials())
                            troubleString = StringResolver.getString2(R.string.IDS_SESS_UNAUTHENTICATED_USER);
                        else
                            troubleString = StringResolver.getString2(R.string.IDS_SESS_INCOMPLETE_AUTH);
                        break;
                    default:
                        status = 28;
                        troubleString = StringResolver.getString2(R.string.IDS_SESS_USER_AUTH_ERROR);
                        fault = 103;
                        break;
                }
                break;
            case 16:
                switch (this.subreason) {
                    case 0: // no assignment for user
                        status = 29;
                        troubleString = StringResolver.getString2(R.string.IDS_SESS_USER_NOT_ASSIGNED);
                        fault = 104;
                        break;
                    case 1:
                    default:
                        status = 30;
                        troubleString = StringResolver.getString2(R.string.IDS_SESS_USER_ASN_ERROR);
                        fault = 105;
                        break;
                }
                break;
            case 17:
                status = 33;
                troubleString = StringResolver.getString2(R.string.IDS_SESS_NO_VALID_WORKOBJS);
                break;
            case 18: // Content not approved
                switch (this.subreason) {
                    case 1:
                        status = 37;
                        troubleString = StringResolver.getString2(R.string.IDS_SESS_NOT_APPROVED_BAD_PACKAGE_CODE);
                        break;
                    case 0:
                    default:
                        status = 36;
                        troubleString = StringResolver.getString2(R.string.IDS_SESS_NOT_APPROVED);
                        break;
                }
                break;
            case 20:
                SessionController.getXecData().setFlags(2048);
                // Every subreason gives status 39 and fault 102.
                switch (this.subreason) {
                    case 0:
                    case 1:
                    default:
                        status = 39;
                        troubleString = StringResolver.getString2(R.string.IDS_SESS_USER_AUTH_ID_ERROR);
                        fault = 102;
                        break;
                }
                break;
            default:
                status = 5;
                troubleString = StringResolver.getString2(R.string.UI_ABORTED);
                break;
        }

        SessionController.setStatusCode(status);
        // The subreason is passed on as the sub type alongside the status code.
        SessionController.setSubType(this.subreason);

        SessionLog.logStatusCode(troubleString, fault);

        // Status 37 (content not approved, bad package code) is the only outcome that keeps the
        // makekit GUID.
        if (status != 37)
            this.resetMakekitGuid();
    }

    void processTrailingData(
            DataInput in, LittleEndianInput lei, int avail)
        throws IOException {
        // Charges the fixed-block bytes read since avail was taken, then resets avail so each loop
        // pass measures only its own entry.
        remaining -= avail - lei.available();
        avail = lei.available();

        // The header's type code bounds the first loop and is reduced by the bytes each entry
        // uses; with a type code of 0, no tagged entries are read.
        int records = this.header.getTypeCode();

        xecInfo xec = SessionController.getXecData();
        boolean gotDeviceGroups = false;
        boolean gotTenantId = false;
        boolean gotRegisteredUser = false;

        // Each entry is a one-byte id followed by a string read with limit -1. Every branch reads
        // the string, even when it only logs it, so the stream stays aligned.
        while (records > 0 && remaining > 0) {
            byte id = in.readByte();
            String data;

            switch (id) {
                case 3: // Server name
                    data = DataIoUtils.readString(in, -1);
                    SessionLog.logSuccess(StringResolver.getString2(R.string.UI_DBG_SERVER) + "=" + data);
                    break;
                case 15: // Trans id
                    data = DataIoUtils.readString(in, -1);
                    xec.setTransId(data);
                    String encXidProp = "TransmitterID";
                    // Stores the trans id both in the shared xec data and as an encrypted client
                    // property.
                    ClientProperties.setEncryptedString(encXidProp, data);
                    break;
                case 16: // Channel
                    data = DataIoUtils.readString(in, -1);
                    SessionLog.logSuccess(StringResolver.getString2(R.string.UI_DBG_CHANNEL) + "=" + data);
                    break;
                case 17: // Trans name
                    data = DataIoUtils.readString(in, -1);
                    SessionLog.logSuccess(StringResolver.getString2(R.string.UI_DBG_TRANSMITTER) + "=" + data);
                    break;
                case 28: // Device groups
                    data = DataIoUtils.readString(in, -1);
                    SessionLog.logSuccess("DeviceGroups=" + data);
                    gotDeviceGroups = true;
                    break;
                case 29: // Last session guid
                    data = DataIoUtils.readString(in, -1);
                    String encGuidProp = "LastSessionGUID";
                    ClientProperties.setEncryptedString(encGuidProp, data);
                    break;
                case 44: // Tenant id
                    data = DataIoUtils.readString(in, -1);
                    ClientProperties.setString("tenantID", data);
                    SessionLog.logSuccess("TenantID=" + data);
                    DebugLogger.logDebug("Session", "CntReturnDataFromServer.processTrailingData(): "
                        + "Xcomms returned a TenantId (" + data + ").");
                    gotTenantId = true;
                    break;
                case 46: // Registered user
                    data = DataIoUtils.readString(in, -1);
                    SessionLog.logSuccess("RegisteredUser=" + data);
                    gotRegisteredUser = true;
                    break;
                case 56: // Enrollment Server
                    {
                    // Get the URL from in
                    data = DataIoUtils.readString(in, -1);
                    // A null or blank URL clears enrollmentUrl and logs an error, so reason 13
                    // will not start a key thread for this reply.
                    if (data == null || data.trim().length() == 0) {
                        enrollmentUrl = null;
                        SessionLog.logError(StringResolver.getString2(R.string.IDS_SESS_NO_ENROLLMENT_SERVER));
                    } else {
                        EnrollmentAPI.setEnrollmentUrl(data);
                        enrollmentUrl = data;
                    }
                    break;
                    }
                case 57: // Call back support
                    {
                    data = DataIoUtils.readString(in, -1);
                    SessionLog.logSuccess("-- Supports Callback=" + data);
                    // The flag is set to true whatever string the server sent.
                    ClientProperties.setBoolean("CallbackSupport", true);
                    break;
                    }
                default:
                    // Unrecognized ids are logged with their number, and their string becomes
                    // serverSessionId.
                    data = DataIoUtils.readString(in, -1);
                    SessionLog.logSuccess(StringResolver.getString2(R.string.UI_DBG_UNKNOWN) + " [" + id + "]=" + data);
                    this.serverSessionId = data;
                    break;
            }

            // Both budgets drop by the bytes this entry consumed, measured through available().
            records -= avail - lei.available();
            remaining -= avail - lei.available();
            avail = lei.available();
        }

        // Values missing from this reply are cleared: device groups and registered user become
        // empty strings, and the tenant id property is removed.
        if (!gotDeviceGroups) {
            ClientProperties.setString("deviceGroups", "");
        }
        if (!gotTenantId) {
            ClientProperties.remove(new String[]{"tenantID"});
            DebugLogger.logDebug("Session", "CntReturnDataFromServer.processTrailingData(): "
                + "Xcomms has not returned a TenantId.");
        }
        if (!gotRegisteredUser) {
            ClientProperties.setString("RegisteredUserName", "");
        }

        // The rest of the reply is blocks made of an int total length, an int type and length-8
        // payload bytes. A length below 8 or above remaining throws IOException; for example, a
        // length of 24 leaves 16 payload bytes.
        while (remaining > 0) {
            int length = in.readInt();
            if (length < 8 || length > remaining) {
                throw new IOException("Invalid trailing data length: " + length);
            }
            remaining -= length;

            int type = in.readInt();

            length -= 8;

            switch (type) {
                case 5851971: // SrvrToken
                    boolean readTokenOk = true;
                    String msg;
                    // The token holder is looked up under the auth name when authentication was
                    // requested, else under ALLTRANS:DEFAULT.
                    AuthTokenST auth = (AuthTokenST)SessionController
                        .getSessionObject(
                            xec.isAuthenticationRequested()?
                            xec.getAuthName():"ALLTRANS:DEFAULT",
                            2);
                    byte[] dataBuffer = new byte[length];
                    SessionLog.logSuccess(StringResolver.getString2(R.string.UI_DBG_RECVTOKEN) + " [" + length + "]");
                    // If the read fails, the error is logged and the token is not processed.
                    // Errors while processing it go only to the debug log.
                    try {
                        in.readFully(dataBuffer, 0, length);
                    } catch (Exception e) {
                        readTokenOk = false;
                        SessionLog.logError(StringResolver.getString2(R.string.AUTHTOKEN_READ_ERROR) + e);
                    }
                    if (readTokenOk) {
                        try {
                            SrvrToken token = new SrvrToken(dataBuffer);
                            token.DumpTokenContents(auth.getToken(), true);
                            token.timeStampToken();
                            auth.processSrvToken(token);
                            SessionLog.logSuccess("Cookie expires @ "
                                + SystemUtils.formatTimestamp(token.getExpiredTime()));
                            token.DumpTokenContents(auth.getToken(), true);
                        } catch (Exception e) {
                            msg = StringResolver.getString2(R.string.AUTHTOKEN_PROCESS_ERROR) + e;
                            DebugLogger.logDebug("Session", msg);
                        }
                    }
                    break;
                case 4475203: // client guid
                    // The payload bytes are formatted as a UUID string and stored as the client
                    // GUID; any failure is logged as a GUID error.
                    byte[] cguid = new byte[length];
                    try {
                        in.readFully(cguid, 0, length);
                        String guid = SystemUtils.formatUuid(cguid);
                        SessionController.setClientGuid(guid);
                    } catch (Exception e) {
                        SessionLog.logError(StringResolver.getString2(R.string.GUID_PROCESS_ERROR) + e);
                    }
                    break;
                default:
                    // Other block types are only logged by their type number.
                    msg = StringResolver.getString2(R.string.AUTH_DATATYPE_ERROR) + type;
                    DebugLogger.logDebug("Session", msg);
                    break;
            }
        }
    }

    public boolean isAccepted() {
        return this.accepted;
    }

    public int getSessionFlags() {
        return this.sessionFlags;
    }

    void readSessionAccept(DataInput in)
        throws IOException {
        // An accepted session resets the makekit GUID before anything is parsed.
        resetMakekitGuid();

        LittleEndianInput lei = (LittleEndianInput)in;

        int aval = lei.available();

        // The fixed block is 28 bytes: transaction id, data length, an ignored int, flags,
        // timeout, poll interval, an ignored short, data size and a final ignored int.
        this.transactionId = in.readInt();
        this.dataLength = in.readInt();
        in.readInt();
        this.sessionFlags = in.readShort();
        this.sessionTimeout = in.readShort();
        this.pollInterval = in.readShort();
        in.readShort();
        this.dataSize = in.readInt();
        in.readInt();

        processTrailingData(in, lei, aval);
        // the server session id arrives in the trailing data
        CprsST cprs = (CprsST)SessionController
            .getSessionObject(SessionController.getXecData().getCprsName(), 1);
        // If no unrecognized trailing entry arrived, serverSessionId keeps its previous value,
        // which is null on a fresh object.
        cprs.setSrvrSessId(this.serverSessionId);
        SessionLog.logSuccess("-- [sid: " + cprs.getSrvrSessId() + "]");
    }

    public int getSessionTimeout() {
        return this.sessionTimeout;
    }

    public int getPollInterval() {
        return this.pollInterval;
    }

    /**
     * Reads makekitGUID with an empty default and writes the fixed GUID string only when the
     * stored value differs, so a repeat call changes nothing.
     */
    void resetMakekitGuid() {
        StringBuilder b = new StringBuilder();
        ClientProperties.readStringInto("makekitGUID", b, "");
        String makekitGUID = b.toString();
        if (makekitGUID != null
            && !makekitGUID.equals("{00000000-0000-0000-0000-000000000000}")) {
            ClientProperties.setString("makekitGUID", "{00000000-0000-0000-0000-000000000000}");
        }
    }
}
