package com.hihonor.mmitest.items.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.host.ShadowVendorMediaPlayer;
import com.hihonor.mmitest.model.MmiItem;

import org.junit.Test;

/** The screen items: patterns, brightness, the DisplayPort screen and video interpolation. */
public class ScreenTest extends MmiTestBase {
    /**
     * In the auto simple run (no light leak item there) each of the six patterns stays for its time while the
     * panel cycles its refresh rates; the panel is back at its default rate at the end.
     */
    @Test
    public void lcdPatternsCycleRefreshRates() {
        System.setProperty("hnmmi.getScreenFpsConfig", "1,60,2,90:500;120:1000");
        mPhone.dial("28465").advance(1000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(mPhone.top() instanceof ScreenDisplayTest);
        assertEquals("90", System.getProperty("hnmmi.setScreenFps.last"));
        for (int pattern = 0; pattern < 6; pattern++) {
            mPhone.advance(1500L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        MmiItem item = MmiPhone.item("LCD Test");
        assertTrue(mPhone.top() instanceof TouchScreenTest);
        assertEquals(0, item.getItemState());
        assertEquals(0, item.getItemErrorCode());
        assertEquals("60", System.getProperty("hnmmi.setScreenFps.last"));
    }

    /** With the light leak item the screen shows maximum white and black; a bad rate config fails it. */
    @Test
    public void lcdLightLeak() {
        mPhone.dial("121314").tap("LCD Light Leak Test").advance(2000L).press(KeyEvent.KEYCODE_VOLUME_DOWN)
                .advance(2000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed("LCD Light Leak Test");

        System.setProperty("hnmmi.getScreenFpsConfig", "2,60");
        mPhone.tap("LCD Light Leak Test");
        assertFailed("LCD Light Leak Test", 702004102);
    }

    /** The backlight steps up to full before the item can pass and is left at its normal level. */
    @Test
    public void lcdBrightnessSteps() {
        mPhone.dial("121314").tap("LCD Brightness Test").press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(mPhone.top() instanceof ScreenBrightnessTest);
        mPhone.advance(1000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed("LCD Brightness Test");
        assertEquals("1,102", System.getProperty("hnmmi.setLightBrightnessNative.last"));

        mPhone.tap("LCD Brightness Test").press(KeyEvent.KEYCODE_POWER);
        assertFailed("LCD Brightness Test", 702005101);
    }

    /** A screen plugged in for 3 s and pulled out passes; a link failure reported by the kernel fails. */
    @Test
    public void displayPortScreen() {
        mPhone.dial("121314").tap("DisplayPort Test");
        mPhone.hdmi(1).advance(3000L).hdmi(0);
        assertPassed("DisplayPort Test");

        mPhone.tap("DisplayPort Test")
                .uevent("DEVPATH=/devices/virtual/dp/source\0MANUFACTURE_DP_LINK_EVENT=EDID_FAILED\0");
        assertFailed("DisplayPort Test", 702069102);
    }

    /**
     * Each of the three models is applied, its colour shown, as its clip starts, while the phone's time passes as
     * on the phone; volume-down at the end of a clip goes to the next, the last one passes and the default model is
     * set back. A malformed model list fails the item.
     */
    @Test
    public void videoInterpolationModels() {
        mPhone.dial("121314").tap("Video Frame Interpolation Test");
        String[] colours = {"red", "green", "blue"};
        for (int model = 1; model <= 3; model++) {
            mPhone.pass(ShadowVendorMediaPlayer.CLIP_DURATION_MS + 100L);
            assertTrue(mPhone.texts().toString(), mPhone.texts().contains(colours[model - 1]));
            assertEquals(model + ",60", System.getProperty("hnmmi.setVideoInterpolationModelNative.last"));
            mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        assertPassed("Video Frame Interpolation Test");
        assertEquals("0,60", System.getProperty("hnmmi.setVideoInterpolationModelNative.last"));

        System.setProperty("hnmmi.getVideoInterpolationModelNative", "1");
        mPhone.tap("Video Frame Interpolation Test");
        assertFailed("Video Frame Interpolation Test", 702128102);
    }

    /**
     * Each pattern starts its own refresh-rate sequence at its first rate; a pattern that does not switch shows the
     * default rate for the default time, whatever the pattern before it switched.
     */
    @Test
    public void lcdPatternsStartTheirOwnRefreshRates() {
        System.setProperty("hnmmi.getScreenFpsConfig.1", "1,60,3,90:500;120:500;144:500"); // colour bar
        System.setProperty("hnmmi.getScreenFpsConfig.6", "1,60,2,30:1250;40:1250"); // black
        System.setProperty("hnmmi.getScreenFpsConfig.2", "1,60,1,75:500"); // red; white (7) does not switch
        mPhone.dial("28465").advance(1000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(mPhone.top() instanceof ScreenDisplayTest);
        mPhone.advance(1700L).press(KeyEvent.KEYCODE_VOLUME_DOWN); // the colour bar's 4th switch, back to 90, is done
        assertEquals("30", System.getProperty("hnmmi.setScreenFps.last"));
        mPhone.advance(2500L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("60", System.getProperty("hnmmi.setScreenFps.last"));
        mPhone.advance(1500L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("75", System.getProperty("hnmmi.setScreenFps.last"));
    }

    /** A screen pulled out before its 3 s are up does not pass the item; plugged in again for 3 s, it does. */
    @Test
    public void displayPortScreenPulledEarly() {
        mPhone.dial("121314").tap("DisplayPort Test");
        mPhone.hdmi(1).advance(1000L).hdmi(0).advance(3000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(mPhone.top() instanceof DpTest);
        mPhone.hdmi(1).advance(3000L).hdmi(0);
        assertPassed("DisplayPort Test");
    }
}
