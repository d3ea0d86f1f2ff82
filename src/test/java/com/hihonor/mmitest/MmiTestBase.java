package com.hihonor.mmitest;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.host.ShadowVendorAudioManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: each test gets a new phone, with the app's running flag, test type and chain position (which
 * live on between tests in the one sandbox, while the phone kills the app's process at each exit) as a new process
 * has them, and the phone's changed answers ({@code hnmmi.*}) undone after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MmiTestBase {
    /** The phone of this test. */
    protected MmiPhone mPhone;

    /** Makes the phone for a test. */
    @Before
    public void setUpPhone() {
        mPhone = new MmiPhone(true);
        MmiCommonUtil.setMmiRunningState(false);
        MmiCommonUtil.setMmiTestType(0);
        ReflectionHelpers.setStaticField(MmiItemManager.class, "sLastItem", null);
        ReflectionHelpers.setStaticField(MmiItemManager.class, "sIsFromPreviousTest", true);
    }

    /**
     * Ends the test as the app's exit does: the background items stop (no pool thread writes into the next
     * test); then the answers the test changed are undone, and the audio parameters the app set are forgotten.
     */
    @After
    public void restoreAnswers() {
        MmiItemManager.stopBackgroundItems();
        ShadowVendorAudioManager.reset();
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("hnmmi."))
                .forEach(System::clearProperty);
    }
}
