/*
 * Carries a payload and a command type to the agent. execute wraps the binder as an AgentService,
 * calls sendCommand and turns the response into a condition signal. A response code of 0 notifies
 * SUCCESSFUL and returns true, while a non-zero code, a null response or a RemoteException
 * notifies FAILED. Only GET_POLICIES and CONFIG commands have a signal to notify; the other types
 * just log.
 */
package com.garravel.android.aidl;

import android.os.IBinder;
import android.os.RemoteException;

import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.ConditionSignalManager.ResponseCode;
import com.Android.Afaria.tools.DebugLogger;

import java.util.NoSuchElementException;

public class CommandBase {

    public enum CommandType {
        REGISTER,
        CONFIG,
        GET_POLICIES,
        SET_POLICIES,
        SET_USER_CONFIG,
        WIPE
    }

    String payload = null;

    CommandType commandType;

    public CommandBase (String payload,
            CommandType commandType) {
        this.payload = payload;
        this.commandType = commandType;
    }

    public boolean execute(IBinder binder) {
        boolean success = false;
        // Locking on the binder serializes this command with any other command executing on the
        // same binder, including RegisterCommand, which takes the same lock.
        synchronized (binder) {

            AgentService agentService = AgentService.AgentServiceStub.asInterface(binder);
            try {
                ServiceResponse response = agentService.sendCommand(payload);

                if (response == null) {
                    DebugLogger.logDebug("Nitrodesk", "MDM Agent command response : " + "null");
                    notifySignal(ResponseCode.FAILED, "MDM Agent command response : null");
                } else {
                    DebugLogger.logDebug("Nitrodesk", "MDM Agent GetPolicies response : "
                            + response.getCode() + " : " + response.getMessage());
                    // The code stays FAILED unless the response code is exactly 0. For example,
                    // code 3 leaves it FAILED and success stays false.
                    ResponseCode signalCode = ResponseCode.FAILED;
                    if (response.getCode() != 0) {
                        DebugLogger.logDebug("Nitrodesk", "######## " + response.getCode() + " "
                                + response.getMessage());
                        signalCode = ResponseCode.FAILED;
                    } else {
                        DebugLogger.logDebug("Nitrodesk", "Success");
                        signalCode = ResponseCode.SUCCESSFUL;
                        success = true;
                    }

                    notifySignal(signalCode, response.getMessage());
                }
            } catch (RemoteException e) {
                DebugLogger.logDebug("Nitrodesk",
                        "MDM Agent command exception:" + e.getMessage());
                notifySignal(ResponseCode.FAILED, e.getMessage());
            } catch (NoSuchElementException e) {
                DebugLogger.logDebug("Nitrodesk",
                        "MDM Agent command exception:" + e.getMessage());
            }
        }
        return success;
    }

    private void notifySignal(ResponseCode signalCode, String message) {
        ConditionSignalManager signalManager = ConditionSignalManager.getInstance();
        // The command type picks the signal name. REGISTER, SET_POLICIES, SET_USER_CONFIG and WIPE
        // match neither branch, so nothing is notified for them.
        if (this.commandType == CommandType.GET_POLICIES) {
            signalManager.notifySignalWithMessage("NitrodeskGetPolicies",
                    signalCode, message);
        } else if (this.commandType == CommandType.CONFIG) {
            signalManager.notifySignalWithMessage("NitrodeskAccountConfiguration",
                    signalCode, message);
        }
    }

}
