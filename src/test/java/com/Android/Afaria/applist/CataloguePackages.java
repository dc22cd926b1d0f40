package com.Android.Afaria.applist;

import android.app.Application;
import com.Android.Afaria.core.ClientProperties;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import standin.HttpStandIn;

/**
 * Test helper for the catalogue tests: the files of the package folder the package-server stand-in
 * serves, and the client's catalogue settings pointed at the stand-in.
 */
final class CataloguePackages {
    private CataloguePackages() {
    }

    /**
     * The catalogue keeps the context of its first init for the process and reads its settings
     * through it (a refresh points the settings there): they are written there and here.
     */
    static void pointAt(Application app, HttpStandIn server, String clientGuid) {
        AppListManager.init(app);
        for (int i = 0; i < 2; i++) {
            ClientProperties.setEncryptedString("appServerIP", "http://127.0.0.1:" + server.getPort());
            ClientProperties.setEncryptedString("appServerIdentifier", "AppSvr");
            ClientProperties.setEncryptedString("ClientGUID", clientGuid);
            PackageRequestQueue.refresh();
        }
        ClientProperties.init(app);
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** An APK whose manifest names the package and version, with codeBytes of code beside it. */
    static byte[] apk(String pkg, String version, int codeBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                    + "\" android:versionName=\"" + version + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            if (codeBytes > 0) {
                zip.putNextEntry(new ZipEntry("classes.dex"));
                byte[] code = new byte[codeBytes];
                new Random(1).nextBytes(code);
                zip.write(code);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
