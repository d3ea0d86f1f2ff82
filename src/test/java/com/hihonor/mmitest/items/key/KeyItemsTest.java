package com.hihonor.mmitest.items.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;

import org.junit.Test;

/** The key items, run from the single item menu with the keys the operator presses. */
public class KeyItemsTest extends MmiTestBase {
    /** The phone's keys (power, volume up and down) pressed once each pass; power pressed again fails. */
    @Test
    public void keypadPassesWhenEachKeyIsPressed() {
        mPhone.dial("121314").tap("Keypad Test");
        mPhone.press(KeyEvent.KEYCODE_POWER).press(KeyEvent.KEYCODE_VOLUME_UP).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed("Keypad Test");

        mPhone.tap("Keypad Test").press(KeyEvent.KEYCODE_POWER).press(KeyEvent.KEYCODE_POWER);
        assertFailed("Keypad Test", 702003101);
    }

    /** The keyboard on the pogo pins attached, a key pressed on it and detached passes; power fails. */
    @Test
    public void pogopinKeyboardPassesOnAttachKeyAndDetach() {
        mPhone.dial("121314").tap("Pogo Pin Keyboard Test").keyboard(true);
        assertTrue(mPhone.texts().contains("Keyboard attached: press a key on it, then detach it"));
        mPhone.keyboardPress(KeyEvent.KEYCODE_A).keyboard(false);
        assertPassed("Pogo Pin Keyboard Test");

        mPhone.tap("Pogo Pin Keyboard Test").press(KeyEvent.KEYCODE_POWER);
        assertFailed("Pogo Pin Keyboard Test", 702073101);
    }

    /**
     * The crown's self test passes, then turning the crown scrolls the slide text (one step up moves it 64 px down)
     * and the operator passes the slide; a failed self test fails the item.
     */
    @Test
    public void rotateCrownPassesSelfTestAndSlide() {
        mPhone.dial("121314").tap("Rotating Crown Test").advance(2000L);
        assertTrue(mPhone.texts().contains("Crown self-test passed."));
        View slide = mPhone.advance(2000L).top().findViewById(R.id.txt_slide); // the slide test starts 2 s later
        assertTrue(slide.isShown());
        int[] before = new int[2];
        int[] after = new int[2];
        slide.getLocationOnScreen(before);
        mPhone.crown(2f);
        slide.getLocationOnScreen(after);
        assertEquals(before[1] + 128, after[1]);
        mPhone.advance(4000L).click(R.id.watch_crown_pass_button); // shown 4 s after the slide test starts
        assertPassed("Rotating Crown Test");

        System.setProperty("hnmmi.getRotaryCrownSelfTestNative", "0;rc_test:Fail");
        mPhone.tap("Rotating Crown Test").advance(2000L);
        assertTrue(mPhone.texts().contains("Crown self-test failed: rc_test:Fail"));
        assertFailed("Rotating Crown Test", 702124102);
    }

}
