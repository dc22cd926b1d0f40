/*
 * Turns a reflected managed-application record into plain public fields. handleField matches each
 * field by name without regard to case and copies the known ones from the inherited policyObject.
 * It skips a fixed set of fields it does not keep and throws UnknownFieldException for any other
 * name, so an unexpected field is reported rather than passed over.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Field;

public class ManagedAppInfo extends SamsungInfoBase {
    public ManagedAppInfo(Object policyObject) {
        // The class name is handed to SamsungInfoBase together with the object whose fields are
        // read.
        super(policyObject, "android.app.enterprise.ManagedAppInfo");

    }

    public String appPackage;
    public int installCount;
    public int uninstallCount;
    public int appDisabled;
    public int installationDisabled;
    public int uninstallationDisabled;

    @Override
    protected void handleField(Field field) throws UnknownFieldException, IllegalAccessException {
        String fieldName = field.getName();
        if (fieldName.equalsIgnoreCase("mAppPkg")) {
            appPackage = getStringValue(field);
        } else if (fieldName.equalsIgnoreCase("mAppInstallCount")) {
            // getInt reads the value from policyObject and throws if the field's type cannot be
            // read as an int.
            installCount = field.getInt(policyObject);
        } else if (fieldName.equalsIgnoreCase("mAppUninstallCount")) {
            uninstallCount = field.getInt(policyObject);
        } else if (fieldName.equalsIgnoreCase("mAppDisabled")) {
            appDisabled = field.getInt(policyObject);
        } else if (fieldName.equalsIgnoreCase("mAppInstallationDisabled")) {
            installationDisabled = field.getInt(policyObject);
        } else if (fieldName.equalsIgnoreCase("mAppUninstallationDisabled")) {
            uninstallationDisabled = field.getInt(policyObject);
        } else if (fieldName.equalsIgnoreCase("CREATOR") ||
                fieldName.equalsIgnoreCase("mControlStateDisableCauseMetadata") ||
                fieldName.equalsIgnoreCase("mIsEnterpriseApp") ||
                fieldName.equalsIgnoreCase("mControlStateDisableCause") ||
                fieldName.equalsIgnoreCase("mIsInstallSourceMDM")) {
            // do nothing
        } else {
            throw new UnknownFieldException("Unknown field encountered in SamsungManagedAppInfo.  Name: " + field.getName());
        }
    }
}
