package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.ManagementSession;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import standin.ManagementServerStandIn;

/** The manual connect screen: it runs a session with the server of the settings and shows its progress. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void connectRunsASessionAndShowsItsProgressAndResult() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ManagementServerStandIn server = new ManagementServerStandIn(0, Collections.singletonList("time"), new PrintStream(log, true));
        Thread serverThread = ManagementSession.serve(server);

        ActivityController<StatusUI> controller = Robolectric.buildActivity(StatusUI.class).setup();
        StatusUI screen = controller.get();
        assertTrue(texts(screen.getWindow().getDecorView()).contains(app.getString(R.string.ID_CAP_CANCEL)));
        AlarmJobTest.awaitSessions();
        serverThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(log.toString(), log.toString().contains("<- DATE_TIME"));
        assertEquals("pass", ClientProperties.getString("LastStatus", ""));
        String shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("127.0.0.1"));
        assertTrue("the button offers to connect again", shown.contains(app.getString(R.string.ID_CAP_CONNECT)));
        assertFalse(screen.isFinishing());
        controller.pause().stop().destroy();
    }
}
