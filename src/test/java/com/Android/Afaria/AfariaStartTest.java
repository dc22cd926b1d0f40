package com.Android.Afaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start, as the launcher does it: the manifest's MAIN/LAUNCHER activity is built and left
 * to settle; where it hands on to another screen, that screen is followed. The texts on the screen are
 * printed and the screen is saved as target/start-screen.png. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfariaStartTest {
    @Test
    public void theLauncherShowsTheEnrollmentScreenOnAFreshDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(AfariaMain.class, launch).setup().get();
        Intent next = settle();
        while (next != null && screen.isFinishing()) {
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = settle();
        }
        List<String> texts = new ArrayList<>();
        View root = screen.getWindow().getDecorView();
        collectTexts(root, texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String t : texts)
            System.out.println("  " + t);
        save(root, new File("target/start-screen.png"));
        assertTrue(screen.getClass().getName(), screen instanceof com.Android.Afaria.enrollment.EnrollmentCodeActivity);
        assertTrue(texts.toString(), !texts.isEmpty());
    }

    /** Runs the main looper until the screen's background work is done; returns the screen it started. */
    private static Intent settle() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(50);
        }
        return null;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    private static void save(View root, File file) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
