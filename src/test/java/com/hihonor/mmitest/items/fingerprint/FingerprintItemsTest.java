package com.hihonor.mmitest.items.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.hihonor.mmitest.MmiTestBase;

import org.junit.Test;

/** The fingerprint items, run from the single item menu against the fingerprint HAL of the native stand-in. */
public class FingerprintItemsTest extends MmiTestBase {
    private static final String HAL = "hnmmi.sendCmdToFingerprintHalNative";

    /** Each feature starts and its poll answers "passed": the items pass; a failed poll fails that feature. */
    @Test
    public void featuresPassUntilThePollFails() {
        mPhone.dial("121314");
        for (String title : new String[] {"Fingerprint Test", "Fingerprint Auto Test", "Fingerprint Manual Test"}) {
            mPhone.tap(title).advance(1000L);
            assertPassed(title);
            assertEquals("932,", System.getProperty(HAL + ".last")); // the HBM is restored at the end
        }

        System.setProperty(HAL + ".31", "0");
        mPhone.tap("Fingerprint Test").advance(200L);
        assertFailed("Fingerprint Test", 702035102); // the first feature of the default list, AUTO_TEST
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP).tap("Fingerprint Auto Test").advance(200L);
        assertFailed("Fingerprint Auto Test", 702035103); // its list holds INTERRUPT_TEST only
    }

    /** The slave (under-screen) features pass on its own poll; a sensor that gives no highlight size is not ready. */
    @Test
    public void slaveFingerprintPassesUnlessNotReady() {
        mPhone.dial("121314").tap("Secondary Fingerprint Test").advance(1000L);
        assertPassed("Secondary Fingerprint Test");

        System.setProperty(HAL + ".902", "-1");
        mPhone.tap("Secondary Fingerprint Test");
        assertTrue(mPhone.texts().contains("The fingerprint sensor is not ready."));
        assertFailed("Secondary Fingerprint Test", 702080109);
    }

    /** Each press of the side fingerprint (power) key is marked; power while Vol-Down is held fails the item. */
    @Test
    public void sideFingerprintPressesPassUnlessVolumeDownIsHeld() {
        mPhone.dial("121314").tap("Side Fingerprint Pressure Test");
        mPhone.press(KeyEvent.KEYCODE_POWER).press(KeyEvent.KEYCODE_POWER).press(KeyEvent.KEYCODE_POWER);
        assertPassed("Side Fingerprint Pressure Test");

        mPhone.tap("Side Fingerprint Pressure Test").press(KeyEvent.KEYCODE_POWER).hold(KeyEvent.KEYCODE_VOLUME_DOWN)
                .press(KeyEvent.KEYCODE_POWER);
        assertFailed("Side Fingerprint Pressure Test", 702109101);
    }

}
