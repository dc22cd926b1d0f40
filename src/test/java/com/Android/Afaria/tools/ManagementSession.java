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
        return serve(server, "xnet");
    }

    /** As serve, with serverIP in the given scheme (http for the relay's HTTP form). */
    public static Thread serve(ManagementServerStandIn server, String scheme) {
        Thread serving = new Thread(() -> {
            try {
                server.serveOneSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.setDaemon(true);
        serving.start();
        ClientProperties.setEncryptedString("serverIP", scheme + "://127.0.0.1:" + server.getLocalPort());
        return serving;
    }
}
