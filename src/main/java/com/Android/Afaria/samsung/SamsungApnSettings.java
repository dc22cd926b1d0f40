/*
 * Holds one APN configuration and mirrors each change to an entry in a remote MMEP APN service.
 * The no-argument constructor asks the service to create an entry and keeps its ID. Each setter
 * sends the value to that entry first and updates the local field only if the remote call returns
 * normally, so a null service or a zero ID turns setters into no-ops. populate fills the settings
 * from a positional string array, isSameAs compares two configurations, and the Parcelable methods
 * copy the fields and the entry ID but not the service handle.
 */
package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

public class SamsungApnSettings implements Parcelable {
  public static final Parcelable.Creator<SamsungApnSettings> CREATOR =
      new Parcelable.Creator<SamsungApnSettings>() {

    @Override
    public SamsungApnSettings createFromParcel(Parcel in) {
      return new SamsungApnSettings(in);
    }

    @Override
    public SamsungApnSettings[] newArray(int size) {
      return new SamsungApnSettings[size];
    }
  };
  public long accountId;
  public String name;
  public String apn;
  public String proxy;
  public String port;
  public String username;
  public String password;
  /**
   * Remote APN service handle. It is null after unparcelling and whenever MmepSession supplies
   * none, and setters then do nothing.
   */
  private MmepApnService service;
  public String server;
  public String mmsProxy;
  public int authType;
  public String mmsc;
  public String mcc;
  public String mnc;
  public String type;
  public int bearer;

  /**
   * ID of the remote APN entry. A value of 0 means no entry was created and disables every setter.
   */
  private int serviceId;

  /**
   * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
   * matched in the other. service is not parcelled, so setters on this copy have no effect even
   * though serviceId is restored.
   */
  private SamsungApnSettings(Parcel inParcel) {
    service = null;
    serviceId = 0;
    accountId = inParcel.readLong();
    name = inParcel.readString();
    apn = inParcel.readString();
    proxy = inParcel.readString();
    port = inParcel.readString();
    username = inParcel.readString();
    password = inParcel.readString();
    server = inParcel.readString();
    mmsProxy = inParcel.readString();
    authType = inParcel.readInt();
    mmsc = inParcel.readString();
    mcc = inParcel.readString();
    mnc = inParcel.readString();
    type = inParcel.readString();
    bearer = inParcel.readInt();
    serviceId = inParcel.readInt();
  }

  public SamsungApnSettings() {
    service = null;
    serviceId = 0;
    // Strings start empty rather than null, so the equals calls in isSameAs do not fail on this
    // object's own fields.
    name = "";
    apn = "";
    proxy = "";
    port = "";
    username = "";
    password = "";
    server = "";
    mmsProxy = "";
    mmsc = "";
    mcc = "";
    mnc = "";
    type = "";
    service = MmepSession.getApnService();
    if (service != null) {
      try {
        // On a RemoteException serviceId stays 0, which makes every setter a no-op for this
        // object.
        serviceId = service.createApn();
      } catch (RemoteException e) {
        DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
      }
    }
  }

  public int getId() {
    return serviceId;
  }

  public void setBearer(int bearer) {
    try {
      // This is the pattern of every setter here. The local field changes only after the remote
      // call succeeds, and a RemoteException is logged and leaves the field unchanged.
      if (serviceId != 0 && service != null) {
        service.setBearer(serviceId, bearer);
        this.bearer = bearer;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }
  public void setAccountId(long id) {
    try {
      if (serviceId != 0 && service != null) {
        service.setAccountId(serviceId, id);
        accountId = id;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  public void setApn(String apn) {
    try {
      if (serviceId != 0 && service != null) {
        service.setApn(serviceId, apn);
        this.apn = apn;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  /**
   * Reads values[1] to values[13] by position and never reads values[0]. Empty strings are
   * skipped, so those fields keep their current value. Positions map as 1 name, 2 apn, 3 MMS
   * proxy, 4 auth type, 5 username, 6 server, 7 password, 8 MNC, 9 MMSC, 10 MCC, 11 proxy, 12
   * port, 13 bearer. The array needs at least 14 elements.
   */
  public void populate(String values[]) {
    if (!"".equals(values[1])) {
      setName(values[1]);
    }
    if (!"".equals(values[2])) {
      setApn(values[2]);
    }
    if (!"".equals(values[3])) {
      setMmsProxy(values[3]);
    }
    if (!"".equals(values[4])) {
      // Non-empty values at positions 4 and 13 must be decimal integers; otherwise parseInt throws
      // NumberFormatException out of populate.
      setAuthType(Integer.parseInt(values[4]));
    }
    if (!"".equals(values[5])) {
      setUsername(values[5]);
    }
    if (!"".equals(values[6])) {
      setServer(values[6]);
    }
    if (!"".equals(values[7])) {
      setPassword(values[7]);
    }
    if (!"".equals(values[8])) {
      setMnc(values[8]);
    }
    if (!"".equals(values[9])) {
      setMmsc(values[9]);
    }
    if (!"".equals(values[10])) {
      setMcc(values[10]);
    }
    if (!"".equals(values[11])) {
      setProxy(values[11]);
    }
    if (!"".equals(values[12])) {
      setPort(values[12]);
    }
    if (!"".equals(values[13])) {
      setBearer(Integer.parseInt(values[13]));
    }
    // The type is taken only from an array of exactly 15 elements, even when that value is empty.
    // A longer array leaves type unchanged.
    if (values.length == 15) {
      setType(values[14]);
    }
  }

  /**
   * Compares field by field and returns false at the first difference, or for a null argument. mcc
   * is not compared, and type uses a looser containment test.
   */
  public boolean isSameAs(SamsungApnSettings apn) {
    if (apn != null) {
      if (accountId != apn.accountId) {
        return false;
      }
      if (!server.equals(apn.server)) {
        return false;
      }
      if (!name.equals(apn.name)) {
        return false;
      }
      if (!this.apn.equals(apn.apn)) {
        return false;
      }
      if (!mmsProxy.equals(apn.mmsProxy)) {
        return false;
      }
      if (authType != apn.authType) {
        return false;
      }
      if (!username.equals(apn.username)) {
        return false;
      }
      if (!password.equals(apn.password)) {
        return false;
      }
      if (!mnc.equals(apn.mnc)) {
        return false;
      }
      if (!mmsc.equals(apn.mmsc)) {
        return false;
      }
      if (!proxy.equals(apn.proxy)) {
        return false;
      }
      if (!port.equals(apn.port)) {
        return false;
      }
      if (bearer != apn.bearer) {
        return false;
      }
      // Two types match when either one, lower-cased, contains the other. For example,
      // "default,mms" and "MMS" match, and an empty type matches any type because every string
      // contains the empty string.
      if (!type.toLowerCase().contains(apn.type.toLowerCase()) &&
          !apn.type.toLowerCase().contains(type.toLowerCase())) {
        return false;
      }

      return true;
    } else {
      return false;
    }
  }

  public void setAuthType(int authType) {
    try {
      if (serviceId != 0 && service != null) {
        service.setAuthType(serviceId, authType);
        this.authType = authType;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  public void setProxy(String proxy) {
    try {
      if (serviceId != 0 && service != null) {
        service.setProxy(serviceId, proxy);
        this.proxy = proxy;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  public void setMcc(String mcc) {
    try {
      if (serviceId != 0 && service != null) {
        service.setMcc(serviceId, mcc);
        this.mcc = mcc;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  public void setMmsc(String mmsc) {
    try {
      if (serviceId != 0 && service != null) {
        service.setMmsc(serviceId, mmsc);
        this.mmsc = mmsc;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }
  @Override
  public int describeContents() {
    return 0;
  }

  public void setMnc(String mnc) {
    try {
      if (serviceId != 0 && service != null) {
        service.setMnc(serviceId, mnc);
        this.mnc = mnc;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  public void setPort(String port) {
    try {
      if (serviceId != 0 && service != null) {
        service.setPort(serviceId, port);
        this.port = port;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }
  public void setName(String name) {
    try {
      if (serviceId != 0 && service != null) {
        service.setName(serviceId, name);
        this.name = name;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  public void setServer(String server) {
    try {
      if (serviceId != 0 && service != null) {
        service.setServer(serviceId, server);
        this.server = server;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  public void setMmsProxy(String mmsProxy) {
    try {
      if (serviceId != 0 && service != null) {
        service.setMmsProxy(serviceId, mmsProxy);
        this.mmsProxy = mmsProxy;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }
  public void setPassword(String passwd) {
    try {
      if (serviceId != 0 && service != null) {
        service.setPassword(serviceId, passwd);
        password = passwd;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }
  public void setType(String type) {
    try {
      if (serviceId != 0 && service != null) {
        service.setType(serviceId, type);
        this.type = type;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }
  public void setUsername(String username) {
    try {
      if (serviceId != 0 && service != null) {
        service.setUsername(serviceId, username);
        this.username = username;
      }
    } catch (RemoteException e) {
      DebugLogger.logWarning("Samsung", "RemoteException: " + e.getMessage());
    }
  }

  /**
   * The field order must match the Parcel constructor, and serviceId is written last.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeLong(accountId);
    parcel.writeString(name);
    parcel.writeString(apn);
    parcel.writeString(proxy);
    parcel.writeString(port);
    parcel.writeString(username);
    parcel.writeString(password);
    parcel.writeString(server);
    parcel.writeString(this.mmsProxy);
    parcel.writeInt(authType);
    parcel.writeString(mmsc);
    parcel.writeString(mcc);
    parcel.writeString(mnc);
    parcel.writeString(type);
    parcel.writeInt(bearer);
    parcel.writeInt(serviceId);
  }
}
