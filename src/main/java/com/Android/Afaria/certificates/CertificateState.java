/*
 * Wraps one certificate entry, a UUID plus the hash and parsed form of its raw text, so it can be
 * passed between Android components as a Parcel or kept through Java serialization. The string
 * constructors split or accept the UUID, hash the raw certificate text, then parse it. Plain and
 * PKCS#12 certificates are written to CertificateKeyStore under the UUID string, while a SCEP
 * entry only keeps its certificate name in data. getCertificate later reads the key store under
 * that same UUID string, and hasExpired looks up SCEP entries in CertExpirationStore by name.
 */
package com.Android.Afaria.certificates;

import android.os.Parcel;
import android.os.Parcelable;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.HashUtil;

import java.io.Serializable;
import java.util.UUID;

import unnamed.Pkcs12CertificateData;
import unnamed.ScepCertificateData;
import unnamed.CerCertificateData;
import unnamed.CertificateData;

public class CertificateState implements Parcelable, Serializable {
	private static final long serialVersionUID = 845734756769788370L;
	public static final String TAG = "Certificate";
	
	private UUID uuid = null;
	private String data = null;
	private String hash = null;
	
	/**
	 * getChangeStatus maps a null value to false, but writeToParcel unboxes it directly and needs
	 * a non-null value.
	 */
	private Boolean changeStatus = false;

	/**
	 * Android looks up this static field by name to rebuild instances that writeToParcel wrote.
	 */
	public static final Parcelable.Creator<CertificateState> CREATOR = new CertificateStateCreator();

	/**
	 * Reads the fields in the exact order writeToParcel writes them: UUID string, data, hash, then
	 * the flag as 1 or 0; any other order would mix the values up.
	 */
	public CertificateState(Parcel parcel) {
		this.uuid = UUID.fromString(parcel.readString());
		this.data = parcel.readString();
		this.hash = parcel.readString();
		this.changeStatus = parcel.readInt() == 1;
	}

	/**
	 * Create a CertificateState object from the raw certificate data. The
	 * constructor will parse the certificate. The data must be in the form: UUID,CertString
	 * 
	 * @param certData
	 *            - Raw certificate data
	 * @throws IllegalArgumentException
	 *             - if the certData is not defined correctly
	 */
	public CertificateState(String certData) {
		if (certData == null) {
			throw new IllegalArgumentException("Certificate data must not be null.");
		}
		if (!certData.contains(",")) {
			throw new IllegalArgumentException("Certificate data must be in the following format: UUID,CertString");
		}
		// Splits only at the first comma, so commas inside the certificate text stay with it;
		// "{id},A,B" gives the UUID part "{id}" and the certificate text "A,B".
		String[] result = {certData.substring(0, certData.indexOf(",")), certData.substring(certData.indexOf(",") + 1)};
		// Braces are stripped so a GUID written in braces parses; any other text that is not a
		// UUID makes fromString throw IllegalArgumentException.
		this.uuid = UUID.fromString(result[0].replace("{", "").replace("}", ""));
		// The hash covers only the text after the comma, so the same certificate under another
		// UUID gets the same hash.
		this.hash = HashUtil.sha256Base64FromString(result[1]);
		parseCertificate(result[1]);
	}

	/**
	 * Create a CertificateState object from the UUID and raw certificate data.
	 * The constructor will parse the certificate.
	 * 
	 * @param uuid
	 *            - UUID of the certificate
	 * @param certData
	 *            - Raw certificate data
	 * @throws IllegalArgumentException
	 *             - if the certData is not defined correctly
	 */
	public CertificateState(UUID uuid, String certData) {
		if (uuid == null) {
			throw new IllegalArgumentException("Certificate UUID must not be null.");
		} else {
			this.uuid = uuid;
		}
		
		if (certData == null) {
			throw new IllegalArgumentException("Certificate data must not be null.");
		} else {
			this.hash = HashUtil.sha256Base64FromString(certData);
			parseCertificate(certData);
		}
	}

	/*-[ Public Functions ] --------------------------------------------------*/
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		if ((obj != null) && (obj instanceof CertificateState)) {
			CertificateState other = (CertificateState) obj;
			// Objects missing a UUID or hash never compare equal, not even to themselves.
			if ((this.isValid()) && (other.isValid())) {
				if (this.uuid.equals(other.uuid)) {
					// Compares the hash strings only through their hashCode values, via hashCode
					// below.
					if (this.hashCode() == other.hashCode()) {
						equals = true;
					}
				}
			}
		}
		return equals;
	}

	public AfariaCertificate getCertificate() {
		return CertificateKeyStore.loadCertFromKeyStore(uuid.toString());
	}

	public boolean getChangeStatus() {
		return changeStatus != null ? changeStatus : false;
	}

	public String getData() {
		return data;
	}

	public String getHash() {
		return hash;
	}

	public UUID getUUID() {
		return this.uuid;
	}

	@Override
	public int hashCode() {
		// Needs a non-null hash; an object without one throws NullPointerException here.
		return hash.hashCode();
	}

	public boolean isSCEP() {
		// After construction from text, data is non-null only for SCEP entries, since only that
		// parse branch sets it.
		return data != null;
	}

	public boolean isValid() {
		boolean valid = false;
		if ((this.uuid != null) && (this.hash != null)) {
			valid = true;
		}
		return valid;
	}

	public void setChangeStatus(boolean changeStatus) {
		this.changeStatus = changeStatus;
	}

	public static boolean hasExpired(CertificateState certificate) {
		// Only SCEP certificates are checked against the stored expiration information
		boolean expired = false;
		if (certificate.isSCEP()) {
			// The expiration store is queried under the SCEP certificate name with "(SCEP)"
			// appended.
			String alias = certificate.getData() + "(SCEP)";
			expired = CertExpirationStore.getInstance(AfariaMain.getAppContext()).isCertExpiring2(alias);
		}
		
		return expired;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid.toString());
		dest.writeString(data);
		dest.writeString(hash);
		dest.writeInt(changeStatus ? 1 : 0);
	}
	
	/*-[ Private Functions ]--------------------------------------------------*/
	
	private void parseCertificate(String certData) {
		CertificateData certificate = CertificateData.parseCertificateData(certData);
		// Plain certificates are stored under the UUID string; store exceptions here propagate
		// unwrapped, unlike in the PKCS#12 branch.
		if (certificate instanceof CerCertificateData) {
			CertificateKeyStore.saveCertToKeyStore(uuid.toString(), certificate.getTrustedCert());
		} else if (certificate instanceof ScepCertificateData) {
			// SCEP entries are not stored here; keeping the name is what makes isSCEP return true.
			data = ((ScepCertificateData) certificate).getCertName();
		} else if (certificate instanceof Pkcs12CertificateData) {
			try {
				CertificateKeyStore.saveCertToKeyStore(uuid.toString(), certificate.getTrustedCert());
				// Clearing data keeps a PKCS#12 entry from counting as SCEP.
				data = null;
			} catch (Exception exception) {
				// Any storage failure becomes IllegalArgumentException, the exception the
				// constructors document.
				throw new IllegalArgumentException(exception);
			}
		} else {
			throw new IllegalArgumentException("Invalid certificate data. Must be SingleCertData or ScepCertData or Pkcs12Data.");
		}
	}

}
