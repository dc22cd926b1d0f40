package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An exception that nothing catches opens the error screen, which saves the trace or restarts the client. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
    }

    @Test
    public void anUncaughtExceptionOpensTheErrorScreen() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker broke");
        }, "Worker");
        worker.start();
        worker.join(5000);

        Intent error = shadowOf(app).getNextStartedActivity();
        assertNotNull(error);
        assertEquals(AfariaError.class.getName(), error.getComponent().getClassName());
        AfariaError screen = Robolectric.buildActivity(AfariaError.class, error).setup().get();
        String trace = ((TextView) screen.findViewById(R.id.errorStackTrace)).getText().toString();
        assertTrue(trace, trace.contains("IllegalStateException: worker broke"));

        screen.findViewById(R.id.errorSaveBtn).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "StackTraceLog.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("worker broke"));
        assertTrue(screen.isFinishing());

        AfariaError again = Robolectric.buildActivity(AfariaError.class, error).setup().get();
        again.findViewById(R.id.errorRestartBtn).performClick();
        assertEquals(AfariaMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
