package com.hihonor.mmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.host.ShadowVendorAudioManager;
import com.hihonor.mmitest.model.MmiItem;
import com.hihonor.mmitest.model.XmlParserUtil;
import com.hihonor.mmitest.utils.MmiCommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: each test gets a new phone, with the app's running flag, test type, chain position and
 * configuration folder (which live on between tests in the one sandbox, while the phone kills the app's process at
 * each exit) as a new process has them, and the phone's changed answers ({@code hnmmi.*}) undone after it. It judges
 * an item's end as the single item menu shows it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MmiTestBase {
    /** The phone of this test. */
    protected MmiPhone mPhone;

    private final boolean mOpensMenu;

    /** Makes a test that starts on the phone's home screen. */
    protected MmiTestBase() {
        this(false);
    }

    /**
     * Makes a test.
     *
     * @param opensMenu true to start each test on the single item menu (121314 dialled)
     */
    protected MmiTestBase(boolean opensMenu) {
        mOpensMenu = opensMenu;
    }

    /** Makes the phone for a test. */
    @Before
    public void setUpPhone() {
        mPhone = new MmiPhone(true);
        MmiCommonUtil.setMmiRunningState(false);
        MmiCommonUtil.setMmiTestType(0);
        ReflectionHelpers.setStaticField(MmiItemManager.class, "sLastItem", null);
        ReflectionHelpers.setStaticField(MmiItemManager.class, "sIsFromPreviousTest", true);
        ReflectionHelpers.setStaticField(XmlParserUtil.class, "sConfigurationDirectory", null);
        if (mOpensMenu) {
            mPhone.dial("121314");
        }
    }

    /**
     * Asserts the item of that title passed: its screen was shown and finished with RESULT_OK, it recorded
     * state 0 and error code 0, and the single item menu is back on top.
     */
    protected void assertPassed(String title) {
        MmiItem item = MmiPhone.item(title);
        assertEquals(title + " still open: " + mPhone.texts(), MmiSingleItemMenu.class, mPhone.top().getClass());
        assertTrue(title + " not shown: " + mPhone.shown(), mPhone.shown().contains(title));
        assertEquals(title + " result", Integer.valueOf(Activity.RESULT_OK), mPhone.result(title));
        assertEquals(title + " error code", 0, item.getItemErrorCode());
        assertEquals(title + " state", 0, item.getItemState());
    }

    /** Asserts the item of that title failed (state 2) with that error code, shown on the error screen. */
    protected void assertFailed(String title, int code) {
        MmiItem item = MmiPhone.item(title);
        assertEquals(title + " error code", code, item.getItemErrorCode());
        assertEquals(title + " state", 2, item.getItemState());
        assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Error code: " + code));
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
