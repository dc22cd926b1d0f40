package com.Android.Afaria.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.Android.Afaria.R;
import com.Android.Afaria.tools.CheckCharGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How an enrollment code is read: its type letter, nested codes, and the codes it refuses. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentCodeTest {
    private static void assertRefused(String code, int message) {
        try {
            new EnrollmentCode(code);
            fail("accepted " + code);
        } catch (IllegalArgumentException e) {
            assertEquals(code, RuntimeEnvironment.getApplication().getString(message), e.getMessage());
        }
    }

    @Test
    public void badCodesAreRefusedWithTheirMessage() {
        assertRefused("  ", R.string.ID_INCORRECT_CODE);
        assertRefused("zabc", R.string.ID_INCORRECT_CODE);          // no such type
        assertRefused("Http://127.0.0.1/seed", R.string.ID_INCORRECT_CODE); // URL prefix is case-sensitive
        assertRefused("abcd", R.string.ID_INCORRECT_CODE);          // a default code needs an outer URL
        assertRefused("saa!!!", R.string.ID_INCORRECT_CODE);        // payload is no Base64
        String inner = "1234http://127.0.0.1/seed";
        char check = new CheckCharGenerator().computeCheckChar(inner);
        char wrong = check == 'a' ? 'b' : 'a';
        assertRefused("x" + wrong + inner, R.string.ID_CODE_NOT_VALID);
    }

    @Test
    public void nestedCodesGiveTheirUrlAndActivationDigits() {
        String inner = "1234http://127.0.0.1/seed";
        EnrollmentCode activation = new EnrollmentCode("x" + new CheckCharGenerator().computeCheckChar(inner) + inner);
        assertEquals("http://127.0.0.1/seed", activation.getUrl());
        assertEquals("1234", activation.getActivationCode());

        EnrollmentCode ssp = new EnrollmentCode(ImportTokenActivityTest.token("http://127.0.0.1:8080/seed?x=a b"));
        assertEquals(EnrollmentCode.CodeType.SSP, ssp.getType());
        assertEquals("http://127.0.0.1:8080/seed?x=a%20b", ssp.getUrl());
        assertNull(ssp.getActivationCode());
    }
}
