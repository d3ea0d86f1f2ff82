package com.hihonor.mmitest;

import com.hihonor.mmitest.utils.MmiCommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: each test gets a new phone, with the app's running flag and test type (which live on
 * between tests in the one sandbox) as a new process has them, and the phone's changed answers
 * ({@code hnmmi.*}) undone after it.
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
    }

    /** Undoes the answers the test changed. */
    @After
    public void restoreAnswers() {
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("hnmmi."))
                .forEach(System::clearProperty);
    }
}
