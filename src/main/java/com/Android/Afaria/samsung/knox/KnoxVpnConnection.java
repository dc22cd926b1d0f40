/*
 * Holds one premium VPN profile and converts it to and from a line of exactly 20 comma-separated
 * columns. The columns come in a fixed order: hash key, name, host, then auth, certificate and IKE
 * settings. parseColumns fills the inherited fields from such a line, and toColumns and toString
 * write them back in the same order. Split tunnelling, forward routes and the backup-server flag
 * are not columns: parsing resets the first two and derives the flag.
 */
package com.Android.Afaria.samsung.knox;

import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;

import java.util.ArrayList;
import java.util.Iterator;

public class KnoxVpnConnection
  extends EnterprisePremiumVpnConnection
{
  /**
   * Both parsing and output use this count, and parseColumns rejects any other number of columns.
   */
  private static Integer COLUMN_COUNT = Integer.valueOf(20);
  /**
   * Raw certificate column, which KnoxPremVpnPolicy splits into "::" fields.
   */
  public String caCertificate;
  public String hashKey = null;
  /**
   * Either an inline "::" value or a certificate name marked "(SCEP)", as KnoxPremVpnPolicy reads
   * it.
   */
  public String userCertificate = null;
  
  public KnoxVpnConnection()
  {
    this.caCertificate = null;
    this.type = "key_vpn";
  }
  
  /**
   * A null value becomes an empty column, so null and "" produce the same output.
   */
  private void addColumn(ArrayList<String> columns, Object value)
  {
    String text = "";
    if (value != null) {
      text = "" + value;
    }
    columns.add(text);
  }
  
  public ArrayList<String> toColumns()
  {
    ArrayList<String> columns = new ArrayList<String>();
    // i is the column position, and the case order must match the assignments in parseColumns.
    for (int i = 0; i < COLUMN_COUNT.intValue(); i++)
    {
      Object value;
      switch (i)
      {
      case 0: 
        value = this.hashKey;
        break;
      case 1: 
        value = this.name;
        break;
      case 2: 
        value = this.host;
        break;
      case 3: 
        value = Boolean.valueOf(this.isUserAuthEnabled);
        break;
      case 4: 
        value = this.username;
        break;
      case 5: 
        value = this.password;
        break;
      case 6: 
        value = Integer.valueOf(this.authMethod);
        break;
      case 7: 
        value = this.psk;
        break;
      case 8: 
        value = this.caCertificate;
        break;
      case 9: 
        value = this.userCertificate;
        break;
      case 10: 
        value = Integer.valueOf(this.iPSecIDType);
        break;
      case 11: 
        value = this.groupname;
        break;
      case 12: 
        value = this.backupVPNServer;
        break;
      case 13: 
        value = Integer.valueOf(this.ikeVersion);
        break;
      case 14: 
        value = Integer.valueOf(this.p1Mode);
        break;
      case 15: 
        value = Boolean.valueOf(this.mobikeEnabled);
        break;
      case 16: 
        value = Boolean.valueOf(this.deadPeerDetect);
        break;
      case 17: 
        value = Boolean.valueOf(this.pfs);
        break;
      case 18: 
        value = Integer.valueOf(this.suiteBType);
        break;
      case 19: 
        value = Integer.valueOf(this.p1DHGroup);
        break;
      default: 
        continue;
      }
      addColumn(columns, value);
    }
    return columns;
  }
  
  public void parseColumns(String line)
  {
    // Limit -1 keeps trailing empty columns, so "a,b," yields three columns, not two, and a line
    // ending in blank fields still counts 20.
    String[] columns = line.split(",", -1);
    if (columns.length != COLUMN_COUNT.intValue()) {
      throw new IllegalArgumentException("KnoxVpnConnection invalid configuration, number of columns = " + columns.length);
    }
    this.hashKey = columns[0];
    this.name = columns[1];
    this.host = columns[2];
    this.isUserAuthEnabled = KnoxConfigBase.isTrueValue(columns[3]);
    this.username = columns[4];
    this.password = columns[5];
    // Numeric columns use Integer.parseInt, whose NumberFormatException is also an
    // IllegalArgumentException.
    this.authMethod = Integer.parseInt(columns[6]);
    this.psk = columns[7];
    this.caCertificate = columns[8];
    this.userCertificate = columns[9];
    this.iPSecIDType = Integer.parseInt(columns[10]);
    this.groupname = columns[11];
    this.backupVPNServer = columns[12];
    // The backup server counts as enabled whenever its column is non-empty.
    this.backupServerEnabled = this.backupVPNServer.length() > 0;
    this.ikeVersion = Integer.parseInt(columns[13]);
    this.p1Mode = Integer.parseInt(columns[14]);
    this.mobikeEnabled = KnoxConfigBase.isTrueValue(columns[15]);
    this.deadPeerDetect = KnoxConfigBase.isTrueValue(columns[16]);
    this.pfs = KnoxConfigBase.isTrueValue(columns[17]);
    this.suiteBType = Integer.parseInt(columns[18]);
    this.p1DHGroup = Integer.parseInt(columns[19]);
    // Split tunnelling has no column, so a parsed profile starts with none; KnoxPremVpnPolicy sets
    // it from DeviceVPN entries.
    this.splitTunnelType = 0;
    this.forwardRoutes = new ArrayList<String>();
  }
  
  @Override
  public String toString()
  {
    // Joins the columns with commas and no trailing comma, giving the layout parseColumns reads.
    String result = "";
    Iterator<String> iterator = toColumns().iterator();
    while (iterator.hasNext())
    {
      result = result + iterator.next();
      if (iterator.hasNext()) {
        result = result + ",";
      }
    }
    return result;
  }
}
