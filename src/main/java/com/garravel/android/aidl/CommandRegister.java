/*
 * Sends a stored registration request to an agent service through its binder and reports the
 * outcome. The execute method locks both this command and the binder, then calls doRegister. Only
 * response code 0 counts as success: it then sets the core state to 1 and notifies the
 * "NitrodeskRegistration" signal as SUCCESSFUL. Every other outcome notifies the same signal as
 * FAILED. The method returns whether registration succeeded.
 */
package com.garravel.android.aidl;

import android.os.IBinder;

import com.Android.Afaria.core.Core;
import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.tools.ConditionSignalManager;

import java.util.NoSuchElementException;

public class CommandRegister extends CommandBase {

    private static final String TAG = "Nitrodesk";
    /**
     * Request passed to doRegister; it is assigned only in the constructor.
     */
    RegisterRequest mRequest = null;

    public CommandRegister(RegisterRequest oReq) {
        super(null, CommandType.REGISTER);
        mRequest = oReq;
    }

    @Override
    public synchronized boolean execute(IBinder mBinder) {
        ConditionSignalManager cs = ConditionSignalManager.getInstance();
        // Locking the binder serializes this call with any other code that synchronizes on the
        // same binder object.
        synchronized (mBinder) {
            try {
                IMDMAgentService mService = IMDMAgentService.Stub.asInterface(mBinder);
                ServiceResponse response = mService.doRegister(mRequest);
                // A null response is not thrown; it falls through to the FAILED notification
                // below.
                if (response == null) {
                    ALog.d(TAG, "MDM Agent Config response : null");
                } else {
                    ALog.d(TAG, "MDM Agent Config response : " + response.getResponseCode() + " : " + response.getResponseMessage());
                    if (response.getResponseCode() == 0) {
                        ALog.d(TAG, "Success");
                        Core.setNitrodeskState(1);
                        // Notification errors are only printed, so the method still returns true
                        // after a successful registration.
                        try {
                            ALog.d(TAG, "Done registering to Nitrodesk... SUCCESFUL");
                            ALog.d(TAG, "Notifying registration signal");
                            cs.notifySignal("NitrodeskRegistration", ConditionSignalManager.ResponseCode.SUCCESSFUL);
                        } catch (NoSuchElementException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else {
                        ALog.d(TAG, "######## " + response.getResponseCode() + " " + response.getResponseMessage());
                    }
                }
            } catch (Exception e) {
                ALog.d(TAG, "MDM Agent configuration exception:" + e.getMessage());
            }
            // Reached after a null response, a nonzero response code, or an exception.
            try {
                ALog.d(TAG, "Done registering to Nitrodesk... FAIL");
                cs.notifySignal("NitrodeskRegistration", ConditionSignalManager.ResponseCode.FAILED);
            } catch (NoSuchElementException e) {
            }
            return false;
        }
    }
}
