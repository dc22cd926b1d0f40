/*
 * Turns the device's Bluetooth adapter on or off and starts or cancels discovery, driven by
 * AndroidBluetooth.* keys read through the inherited config reader. loadConfig refreshes the
 * shared static adapter, then calls EnableBluetooth before StartDiscovery, so any discovery change
 * comes after the power change has finished waiting. The static methods can also be called on
 * their own. They fetch the default adapter lazily, and only log when the device has none.
 */
package com.Android.Afaria.core.request;

import android.bluetooth.BluetoothAdapter;

import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.tools.DebugLogger;

public class AndroidBluetoothRequest extends ConfigFileReader {

    /**
     * Cached default adapter, shared by every instance and by the static methods. It stays null on
     * devices without Bluetooth, so each use checks it again.
     */
    private static BluetoothAdapter mBluetoothAdapter;

    public AndroidBluetoothRequest(String fileName) {
        super(fileName);
    }

    public static void EnableBluetooth(boolean enableMode)
    {
        String logMessage;

        DebugLogger.logInfo("Bluetooth", "AndroidBluetooth.EnableBluetooth");

        if(mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if(mBluetoothAdapter != null) {

            DebugLogger.logInfo("Bluetooth", "BluetoothAdapter != null");

            // Give Bluetooth 60 seconds to either turn on or turn off.
            int timeout = 60;
            if(enableMode) {
                mBluetoothAdapter.enable();
                // State 11 is BluetoothAdapter.STATE_TURNING_ON. The loop polls once a second
                // until the adapter leaves that state or 60 polls have passed, so this call can
                // block for about a minute. An interrupted sleep is logged and still counts as one
                // poll.
                while(mBluetoothAdapter.getState() == 11 && timeout > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        DebugLogger.logError("Bluetooth", "InterruptedException: " + e.getMessage());
                    }
                    --timeout;
                    DebugLogger.logInfo("Bluetooth", "Bluetooth turning on.");
                }
                // Logged once the wait ends, whether the state changed or the timeout ran out.
                logMessage = "Bluetooth enabled";
            } else {
                mBluetoothAdapter.disable();
                // Same wait, for state 13, STATE_TURNING_OFF.
                while(mBluetoothAdapter.getState() == 13 && timeout > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        DebugLogger.logError("Bluetooth", "InterruptedException: " + e.getMessage());
                    }
                    --timeout;
                    DebugLogger.logInfo("Bluetooth", "Bluetooth turning off.");
                }
                logMessage = "Bluetooth disabled";
            }
        } else {
            logMessage = "BluetoothAdapter == null";
        }

        DebugLogger.logInfo("Bluetooth",logMessage);
    }

    public static void StartDiscovery(boolean startDiscovery)
    {
        String logMessage;

        DebugLogger.logInfo("Bluetooth", "AndroidBluetooth.StartDiscovery");

        if(mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if(mBluetoothAdapter != null) {
            DebugLogger.logInfo("Bluetooth", "BluetoothAdapter != null");

            // Short pause before changing discovery.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                DebugLogger.logError("Bluetooth", "InterruptedException: " + e.getMessage());
            }
            
            if(startDiscovery) {
                logMessage = "Bluetooth starting discovery: ";
                // The boolean from startDiscovery is only logged. This branch returns here because
                // its log line already carries that result.
                boolean discoveryResult = mBluetoothAdapter.startDiscovery();
                DebugLogger.logInfo("Bluetooth", logMessage + discoveryResult);
                return;
            } else {
                mBluetoothAdapter.cancelDiscovery();
                logMessage = "Bluetooth canceling discovery";
            }
        } else {
            logMessage = "BluetoothAdapter == null";
        }

        DebugLogger.logInfo("Bluetooth",logMessage);
    }

    public void loadConfig() {

        // Fetched again on every load, replacing any cached adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(valueMap.containsKey("AndroidBluetooth.EnableBluetooth")) {
            // Only the value "1" enables. Any other value that is present disables, and an absent
            // key leaves the adapter alone.
            EnableBluetooth(getValue("AndroidBluetooth.EnableBluetooth").equals("1"));
        }

        if(valueMap.containsKey("AndroidBluetooth.StartDiscovery")) {
            StartDiscovery(getValue("AndroidBluetooth.StartDiscovery").equals("1"));
        }
    }

}
