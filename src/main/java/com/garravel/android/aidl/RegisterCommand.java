/*
 * Sends the stored RegisterRequest through the agent's register call instead of sendCommand. It
 * reports the outcome on the NitrodeskRegistration signal, which
 * AfariaNitrodeskClientService.register locks before binding. Only a response code of 0 notifies
 * SUCCESSFUL and returns true. A null response, a non-zero code or any exception falls through to
 * a FAILED notification and returns false.
 */
package com.garravel.android.aidl;

import android.os.IBinder;

import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.ConditionSignalManager.ResponseCode;
import com.Android.Afaria.tools.DebugLogger;

import java.util.NoSuchElementException;

public class RegisterCommand extends CommandBase {

    RegisterRequest request = null;

    public RegisterCommand (RegisterRequest request) {
        // The payload is null because this execute sends the request object, never a payload
        // string.
        super(null, CommandType.REGISTER);
        this.request = request;
    }

    @Override
    public synchronized boolean execute(IBinder binder) {
        ConditionSignalManager signalManager = ConditionSignalManager.getInstance();

        synchronized (binder) {
            AgentService agentService = AgentService.AgentServiceStub.asInterface(binder);

            try {
                ServiceResponse response = agentService.register(request);
                if (response == null) {
                    DebugLogger.logDebug("Nitrodesk", "MDM Agent Config response : " + "null");
                } else {
                    DebugLogger.logDebug("Nitrodesk", "MDM Agent Config response : "
                            + response.getCode() + " : " + response.getMessage());
                    if (response.getCode() == 0) {
                        DebugLogger.logDebug("Nitrodesk", "Success");
                        try {
                            DebugLogger
                                    .logDebug("Nitrodesk",
                                            "Done registering to Nitrodesk... SUCCESFUL");
                            DebugLogger.logDebug("Nitrodesk",
                                    "Notifying registration signal");
                            // Success is notified without a message, unlike the failure path
                            // below, which passes an empty one.
                            signalManager.notifySignal("NitrodeskRegistration",
                                    ResponseCode.SUCCESSFUL);
                            return true;
                        } catch (NoSuchElementException
                                | IllegalArgumentException e) {
                            DebugLogger.logError("Nitrodesk",
                                    "Exception: ", e);
                            // The agent already accepted the registration, so the result stays
                            // true even when notifying the signal fails.
                            return true;
                        }

                    } else {
                        DebugLogger.logDebug("Nitrodesk", "######## "
                                + response.getCode() + " " + response.getMessage());
                    }
                }
            } catch (Exception e) {
                DebugLogger.logDebug("Nitrodesk",
                        "MDM Agent configuration exception:" + e.getMessage());
            }
            // Every failure reaches this point: a null response, a non-zero code such as 1, or an
            // exception thrown by register.
            try {
                DebugLogger.logDebug("Nitrodesk",
                        "Done registering to Nitrodesk... FAIL");
                signalManager.notifySignalWithMessage(
                        "NitrodeskRegistration", ResponseCode.FAILED, "");
            } catch (NoSuchElementException ne) {
                // to make sure we catch the case where there is no
                // registration signal at all.
            }

            return false;
        }
    }

}
