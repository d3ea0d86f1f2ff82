package com.hihonor.mmitest.items.key;

import static org.junit.Assert.assertTrue;

import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.host.ShadowPhoneInput;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** The key items, run from the single item menu with the keys the operator presses. */
public class KeyItemsTest extends MmiTestBase {
    private static final int KEYBOARD_ID = 7;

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
        ShadowPhoneInput input = Shadow.extract(InputManagerGlobal.getInstance());
        mPhone.dial("121314").tap("Pogo Pin Keyboard Test");
        input.plug(new InputDevice.Builder().setId(KEYBOARD_ID).setName("Pogo pin keyboard")
                .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
        mPhone.run();
        assertTrue(mPhone.texts().contains("Keyboard attached: press a key on it, then detach it"));
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            mPhone.top().dispatchKeyEvent(new KeyEvent(0L, 0L, action, KeyEvent.KEYCODE_A, 0, 0, KEYBOARD_ID, 0));
        }
        input.unplug(KEYBOARD_ID);
        mPhone.run();
        assertPassed("Pogo Pin Keyboard Test");

        mPhone.tap("Pogo Pin Keyboard Test").press(KeyEvent.KEYCODE_POWER);
        assertFailed("Pogo Pin Keyboard Test", 702073101);
    }

    /** The crown's self test passes, then the operator passes the slide; a failed self test fails the item. */
    @Test
    public void rotateCrownPassesSelfTestAndSlide() {
        mPhone.dial("121314").tap("Rotating Crown Test").advance(2000L);
        assertTrue(mPhone.texts().contains("Crown self-test passed."));
        mPhone.advance(2000L).advance(2000L).click(R.id.watch_crown_pass_button);
        assertPassed("Rotating Crown Test");

        System.setProperty("hnmmi.getRotaryCrownSelfTestNative", "0;rc_test:Fail");
        mPhone.tap("Rotating Crown Test").advance(2000L);
        assertTrue(mPhone.texts().contains("Crown self-test failed: rc_test:Fail"));
        assertFailed("Rotating Crown Test", 702124102);
    }

}
