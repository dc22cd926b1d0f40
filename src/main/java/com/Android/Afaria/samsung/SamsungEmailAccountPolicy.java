/*
 * Adapts an email account policy object, held in the inherited policy field, to the
 * AccountServiceWrapper operations. Each method looks up one target method by name and parameter
 * types on the policy's runtime class and invokes it through ReflectionHelper. The returned object
 * is turned into a long or boolean through its string form, or is type-checked and cast to Account
 * types. IOException and DisableKeyguardFeaturesMissingException from the helper are logged and
 * replaced by 0, false or null, so callers cannot tell a failed call from a real zero or false
 * result. Each generic setting method maps to one fixed policy setter, named in the comments
 * below.
 */
package com.Android.Afaria.samsung;

import android.app.enterprise.Account;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Calls the Samsung email account policy through reflection.
 */
public class SamsungEmailAccountPolicy extends  AccountServiceWrapper{

    private static AccountServiceWrapper instance;
    /**
     * The wrapped object is handed to the superclass together with the name getEmailAccountPolicy;
     * every method after this constructor reads the inherited policy field rather than anything
     * stored here.
     */
    public SamsungEmailAccountPolicy(Object instance) {
        super(instance, "getEmailAccountPolicy");
    }
    
    @Override
    public long getAccountId(String address, String user_name, String protocol) {
        
        // The lookup is repeated on every call here, with three String parameter classes, and
        // address, user_name and protocol are passed below in that same order.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"getAccountId",new Class[]{String.class, String.class, String.class});
        try {
            // The result is read through toString and Long.parseLong, so a boxed Long 42 becomes
            // 42L. A string form that is not a decimal long makes parseLong throw
            // NumberFormatException, which neither catch clause handles.
            return Long.parseLong(ReflectionHelper.invokeMethod(policy, method, address, user_name, protocol).toString());
        } catch (IOException e) {
            // The IOException is reduced to its message under this class's log tag, and control
            // falls through to the return 0 below.
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            // This exception is logged with the full exception through logException, while the
            // IOException branch above logs only its message.
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        // Reached only after a caught exception; a genuine account id of 0 would give the same
        // value.
        return 0;
    }

    @Override
    public long addAccount(String emailDomain,
            String emailAddress,
            String emailPassword,
            int port,
            String incomingServerName,
            String protocol,
            String incomingUsername, String outgoingServerName, int OutgoingPort, String outgoingUsername, String outgoingPassword, boolean isSSl, boolean isOutSSL, boolean acceptAllCertificates, boolean isOutAcceptAll, boolean signOption, boolean pushOption, String accountSignature, boolean mDefaultAccount) {
        
        // The 19 parameter classes must line up with the declared parameters of addNewAccount in
        // order: three Strings, an int, four Strings, an int, two Strings, six booleans, a String
        // and a boolean. int.class and boolean.class are primitive classes, distinct from
        // Integer.class and Boolean.class, so swapping one changes which method the lookup can
        // match.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"addNewAccount",new Class[]{String.class, String.class, String.class, int.class, String.class,
                String.class, String.class, String.class, int.class,String.class,String.class,boolean.class,
                boolean.class, boolean.class,boolean.class,boolean.class,boolean.class,String.class,boolean.class});
        try {
            // Arguments follow the type list above, so port is the int after emailPassword and
            // OutgoingPort the int after outgoingServerName. Reordering a value here without
            // reordering the classes puts it in the wrong slot, or makes a String land where a
            // boolean is expected.
            return Long.parseLong(ReflectionHelper.invokeMethod(policy, method, emailDomain,emailAddress,emailPassword,port,incomingServerName,
                    protocol, incomingUsername, outgoingServerName, OutgoingPort, outgoingUsername, outgoingPassword, isSSl, isOutSSL, acceptAllCertificates,
                    isOutAcceptAll, signOption, pushOption, accountSignature, mDefaultAccount).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        // Fallback id after a logged exception, the same value getAccountId returns on failure.
        return 0;
    }

    /**
     * Calls sendAccountsChangedBroadcast on the policy with no arguments and returns nothing, so a
     * failed call is visible only in the log.
     */
    @Override
    public void applyChanges() {
        Method method = null;
        try{
            // Only the lookup is guarded for NullPointerException; if it throws, the message is
            // logged, method stays null, and that null is still passed to invokeMethod below.
            method = ReflectionHelper.findMethod(policy.getClass(), "sendAccountsChangedBroadcast", (Class[]) null);
        }catch(NullPointerException e){
            DebugLogger.logError("Samsung", "NullPointerException: " + e.getMessage());
        }
        
       try {
           // No arguments follow the Method, in line with the null parameter-type array given to
           // the lookup.
           ReflectionHelper.invokeMethod(policy, method);
        } catch (IOException e1) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e1.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
    }

    /**
     * The generic int setting maps to setInComingServerPort(int, long): attribute is sent as the
     * int and accountId as the long.
     */
    @Override
    public boolean setIntSetting(int attribute, long accountId) {
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setInComingServerPort", new Class[]{int.class, long.class});
        try {
            // Boolean.parseBoolean is true only for the text true in any letter case, so a
            // returned Boolean.TRUE gives true while an Integer 1, whose string form is 1, gives
            // false.
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        // false here follows a caught exception, but a policy result of false returns the same
        // value.
        return false;
    }

    @Override
    public boolean clearAccount(long accountId) {
        // This override sends only accountId to setAsDefaultAccount(long); its boolean result is
        // read through parseBoolean as in setIntSetting.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setAsDefaultAccount", new Class[]{long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;
    }

    @Override
    public boolean setStringSetting(String attribute, long accountId) {
        // The generic String setting maps to setOutGoingServerPathPrefix(String, long), with
        // attribute as the String.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setOutGoingServerPathPrefix", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;
    }

    @Override
    public boolean setBooleanSetting(boolean attribute, long accountId) {
        // The generic boolean setting maps to setSilentVibrateOnEmailNotification(boolean, long);
        // true comes back only if the result prints as true.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setSilentVibrateOnEmailNotification", new Class[]{boolean.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;
    }

    @Override
    public boolean updateIntSetting(int attribute, long accountId) {
        // The update form of the int setting maps to setOutGoingServerPort(int, long), while
        // setIntSetting covers the incoming port.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setOutGoingServerPort", new Class[]{int.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;
    }

    @Override
    public boolean deleteAccount(long accountId) {
        // Calls the policy's deleteAccount(long) with the same id; false covers both a refused
        // deletion and a caught exception.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"deleteAccount", new Class[]{long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;
    }

    @Override
    public boolean updateStringSetting(String attribute, long accountId) {
        // The update form of the String setting maps to setInComingServerPathPrefix(String, long),
        // while setStringSetting covers the outgoing prefix.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setInComingServerPathPrefix", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;
    }

    @Override
    public boolean updateBooleanSetting(boolean attribute, long accountId) {
        // The update form of the boolean setting maps to
        // setAlwaysVibrateOnEmailNotification(boolean, long), while setBooleanSetting uses the
        // silent-vibrate setter.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setAlwaysVibrateOnEmailNotification", new Class[]{boolean.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;
    }

    /**
     * Returns the policy's accounts as an Account[], or null when the call throws a caught
     * exception, returns null, or returns an array of another runtime type.
     */
    public Account[] getAllEmailAccounts() {
        Method method = ReflectionHelper.findMethod(policy.getClass(),"getAllEmailAccounts", (Class[]) null);
        Account[] accountResults = null;
        try {
            // A result that is not an object array makes this cast throw ClassCastException, which
            // neither catch clause handles.
            Object[] results = (Object[]) ReflectionHelper.invokeMethod(policy, method);
            if (results != null) {
                // instanceof tests the array's runtime type, so an Object[] that merely holds
                // Account elements fails and null is returned, while an Account[] passes.
                if (results instanceof Account[]) {
                    accountResults = (Account[]) results;
                }
            }
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return accountResults;
    }

    /**
     * Same pattern for one account: getAccountDetails(long) is called with accountId, and only an
     * Account result is kept.
     */
    public Account getAccountDetails(long accountId) {
        Method method = ReflectionHelper.findMethod(policy.getClass(),"getAccountDetails", new Class[]{long.class});
        Account accountDetails = null;
        try {
           Object result = ReflectionHelper.invokeMethod(policy, method, accountId);
           if (result != null){
               // A result of any other type is dropped without logging, so null covers a null
               // result, a wrong type and a caught exception alike.
               if(result instanceof Account){
                   accountDetails = (Account) result;
               }
           }
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return accountDetails;
    }

    @Override
    public boolean removeIntSetting(int attribute, long accountId) {
        // The remove form of the int setting maps to setSyncInterval(int, long), with attribute as
        // the interval value and accountId as the long.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setSyncInterval", new Class[]{int.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;

    }

    @Override
    public boolean removeStringSetting(String attribute, long accountId) {
        // The remove form of the String setting maps to setAccountName(String, long), so attribute
        // becomes the account name.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setAccountName", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;
    }

    @Override
    public boolean removeBooleanSetting(boolean attribute, long accountId) {
        // The remove form of the boolean setting maps to
        // setInComingServerAcceptAllCertificates(boolean, long), with attribute passed as the
        // flag.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setInComingServerAcceptAllCertificates", new Class[]{boolean.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);

        }
        return false;

    }

    @Override
    public boolean enableStringSetting(String attribute, long accountId) {
        // The enable form of the String setting maps to setOutGoingServerPassword(String, long),
        // so attribute carries the outgoing password.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setOutGoingServerPassword", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;

    }

    @Override
    public boolean enableBooleanSetting(boolean attribute, long accountId) {
        // The enable form of the boolean setting maps to
        // setOutGoingServerAcceptAllCertificates(boolean, long), the outgoing twin of
        // removeBooleanSetting.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setOutGoingServerAcceptAllCertificates", new Class[]{boolean.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;

    }

    @Override
    public boolean disableStringSetting(String attribute, long accountId) {
        // The disable form of the String setting maps to setInComingServerPassword(String, long),
        // the incoming twin of enableStringSetting.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setInComingServerPassword", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;

    }

    @Override
    public boolean disableBooleanSetting(boolean attribute, long accountId) {
        // The disable form of the boolean setting maps to setInComingServerSSL(boolean, long), so
        // attribute sets SSL on the incoming server.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setInComingServerSSL", new Class[]{boolean.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;

    }

    @Override
    public boolean lockStringSetting(String attribute, long accountId) {
        // The lock form of the String setting maps to setSignature(String, long), so attribute
        // becomes the account signature text.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setSignature", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;
    }

    @Override
    public boolean lockBooleanSetting(boolean attribute, long accountId) {
        // The lock form of the boolean setting maps to setOutGoingServerSSL(boolean, long), the
        // outgoing twin of disableBooleanSetting.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setOutGoingServerSSL", new Class[]{boolean.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;
    }

    @Override
    public boolean unlockStringSetting(String attribute, long accountId) {
        // The unlock form of the String setting maps to setSenderName(String, long), so attribute
        // becomes the sender name.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setSenderName", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;
    }
    
    @Override
    public boolean wipeStringSetting(String attribute, long accountId) {
        // The wipe form of the String setting maps to setInComingProtocol(String, long), so
        // attribute is sent as the incoming protocol name.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setInComingProtocol", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;
    }

    @Override
    public boolean resetStringSetting(String attribute, long accountId) {
        // The reset form of the String setting maps to setOutGoingProtocol(String, long), the
        // outgoing twin of wipeStringSetting.
        Method method = ReflectionHelper.findMethod(policy.getClass(),"setOutGoingProtocol", new Class[]{String.class, long.class});
        try {
            return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, attribute, accountId).toString());
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungEmailAccountPolicyLocal IOException: " + e.getMessage());
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logException("Samsung", "Caught "
                    + DisableKeyguardFeaturesMissingException.class.getName()
                            + ". Should Never happen.", e);
        }
        return false;
    }

}
