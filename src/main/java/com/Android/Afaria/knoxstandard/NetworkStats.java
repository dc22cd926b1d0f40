/*
 * Copies a per-uid network usage record, read by reflection, into public fields: the uid and the
 * Wi-Fi and mobile received and sent byte counts. handleField matches each field name without
 * regard to case and reads the value from the inherited policyObject.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Field;

public class NetworkStats extends SamsungInfoBase {
    public NetworkStats(Object policyObject) {
        super(policyObject, "android.app.enterprise.NetworkStats");
    }

    public int uid;
    public long wifiRxBytes;
    public long wifiTxBytes;
    public long mobileRxBytes;
    public long mobileTxBytes;

    @Override
    protected void handleField(Field field) throws UnknownFieldException, IllegalAccessException {
        String fieldName = field.getName();
        if (fieldName.equalsIgnoreCase("uid")) {
            uid = field.getInt(policyObject);
        } else if (fieldName.equalsIgnoreCase("wifiRxBytes")) {
            wifiRxBytes = field.getLong(policyObject);
        } else if (fieldName.equalsIgnoreCase("wifiTxBytes")) {
            wifiTxBytes = field.getLong(policyObject);
        } else if (fieldName.equalsIgnoreCase("mobileRxBytes")) {
            mobileRxBytes = field.getLong(policyObject);
        } else if (fieldName.equalsIgnoreCase("mobileTxBytes")) {
            mobileTxBytes = field.getLong(policyObject);
        } else if (fieldName.equalsIgnoreCase("CREATOR")) {
            // do nothing
        } else {
            // Only CREATOR is skipped; any other unrecognized name throws UnknownFieldException
            // instead of being passed over.
            throw new UnknownFieldException("Unknown field encountered in SamsungNetworkStats.  Name: " + field.getName());
        }
    }
}
