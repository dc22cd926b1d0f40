/*
 * Tracks the agent binder for one pending command, which runs on the first connection. isConnected
 * also drops a binder whose process has died.
 */
package com.garravel.android.aidl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AgentServiceConnection implements ServiceConnection {

    CommandBase command = null;

    IBinder binder = null;

    public AgentServiceConnection(CommandBase command) {
        this.command = command;
    }

    public boolean isConnected() {
        if (binder == null) {
            return false;
        }
        else if (!binder.isBinderAlive()) {
            binder = null;
        }

        return (binder != null);
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        if (command != null) {
            CommandBase command = this.command;
            // The field is cleared before execute, so a reconnect through this same connection
            // does not resend the command.
            this.command = null;
            command.execute(binder);
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }
}
