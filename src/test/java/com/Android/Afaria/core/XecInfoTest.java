package com.Android.Afaria.core;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XecInfoTest {
    @Test
    public void aFileWithoutTheSessionDataIsNotValid() {
        assertFalse(new xecInfo("", false).isValid());
    }
}
