package com.Android.Afaria.tools;

import com.Android.Afaria.core.ClientProperties;
import standin.ManagementServerStandIn;

/**
 * Test helper: the management-server stand-in serves one session in the background, and the client's
 * serverIP setting points at it, as the settings screen would set it.
 */
public final class ManagementSession {
    private ManagementSession() {
    }

    public static Thread serve(ManagementServerStandIn server) {
        Thread serving = new Thread(() -> {
            try {
                server.serveOneSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.setDaemon(true);
        serving.start();
        ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:" + server.getLocalPort());
        return serving;
    }
}
