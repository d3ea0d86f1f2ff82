package com.hihonor.mmitest.items.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.host.ShadowVendorAudioManager;

import org.junit.Test;

/** The other items, reached from the single item menu. */
public class OtherItemsTest extends MmiTestBase {
    /** Each test starts on the single item menu. */
    public OtherItemsTest() {
        super(true);
    }

    /** The cover's sound plays to the back cover for 2 s, then Volume Down passes; the power key fails. */
    @Test
    public void electrochromicCoverPlaysToBackCover() {
        mPhone.tap("Electrochromic Cover Test");
        assertTrue(mPhone.texts().contains("Cover sound on/off"));
        assertEquals("back_cover", ShadowVendorAudioManager.getSetParameter("output_device"));
        mPhone.advance(2000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed("Electrochromic Cover Test");
        assertEquals("off", ShadowVendorAudioManager.getSetParameter("mmi_test"));

        mPhone.tap("Electrochromic Cover Test").press(KeyEvent.KEYCODE_POWER);
        assertFailed("Electrochromic Cover Test", 702129101);
    }

    /** The security chip's intercept test is started, passes on its status 0 and is stopped; status 1 fails. */
    @Test
    public void highTemperatureInterceptFollowsChipStatus() {
        mPhone.tap("High Temperature Interception Test").advance(1000L);
        assertPassed("High Temperature Interception Test");
        assertEquals("hisee_mmi,stop 0", System.getProperty("hnmmi.executeHighTemperInterceptCmdNative.last"));

        System.setProperty("hnmmi.executeHighTemperInterceptCmdNative.get_status", "1");
        mPhone.tap("High Temperature Interception Test").advance(1000L);
        assertFailed("High Temperature Interception Test", 702095102);
    }

    /** The background auxiliary board check, started with the background result screen: a wrong battery fails. */
    @Test
    public void auxiliaryBoardChecksDevicesInBackground() {
        mPhone.tap("Background Test Result").advance(100L);
        assertTrue(mPhone.texts().contains("Auxiliary Board Test"));
        assertEquals(0, MmiPhone.item("Auxiliary Board Test").getItemState());
        assertEquals(0, MmiPhone.item("Auxiliary Board Test").getItemErrorCode());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);

        System.setProperty("hnmmi.getMmiDeviceFeaturesCheckResultNative.1", "0");
        mPhone.tap("Background Test Result").advance(100L);
        assertEquals(702060102, MmiPhone.item("Auxiliary Board Test").getItemErrorCode());
        assertTrue(mPhone.texts().toString(), mPhone.texts().contains("ErrorCode:702060102"));
    }
}
