package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.Android.Afaria.core.ProductInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void theAboutBoxInflatesWithItsTexts() {
        Context ctx = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(ctx).inflate(R.layout.about_dlg, null);
        TextView version = (TextView) view.findViewById(R.id.about_version);
        assertNotNull(view.findViewById(R.id.about_title));
        version.setText(String.format(ctx.getString(R.string.version_format), ProductInfo.fullVersionString));
        assertEquals("Version " + ProductInfo.fullVersionString, version.getText().toString());
    }
}
