package com.hihonor.mmitest.items.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;

import org.junit.Test;

import java.util.Map;

/** The light items, reached from the single item menu: the phone's lights are driven through the native stand-in. */
public class LightItemsTest extends MmiTestBase {
    /** The light the app set last, "lightId,level". */
    private static final String LIT = "hnmmi.setLightBrightnessNative.last";

    /** Each test starts on the single item menu. */
    public LightItemsTest() {
        super(true);
    }

    /**
     * The operator presses the button of the lit light three times, then a wrong one seven times; the item
     * passes after the first, and fails after the second with its code and the wrong-choice text.
     */
    private void chooseRightThenWrong(String title, Map<String, Integer> buttons, String off, int code) {
        mPhone.tap(title);
        assertTrue(mPhone.texts().contains(title));
        for (int i = 0; i < buttons.size(); i++) {
            mPhone.click(buttons.get(System.getProperty(LIT))).advance(500L);
        }
        assertPassed(title);
        assertEquals(off, System.getProperty(LIT));

        mPhone.tap(title);
        for (int i = 0; i < 7; i++) {
            String lit = System.getProperty(LIT);
            mPhone.click(buttons.entrySet().stream().filter(e -> !e.getKey().equals(lit)).findFirst().get().getValue());
        }
        assertFailed(title, code);
        assertTrue(mPhone.texts().contains("Wrong choice more than 6 times"));
        assertEquals(off, System.getProperty(LIT));
    }

    /** Indicator: red, green and blue in a random order. */
    @Test
    public void indicatorLightPassesOnLitColoursAndFailsOnWrongOnes() {
        chooseRightThenWrong("Indicator Light Test", Map.of("0,-65536", R.id.red_button,
                "0,-16711936", R.id.green_button, "0,-16776961", R.id.blue_button), "0,0", 702007102);
    }

    /** Light bar: the upper (LED 1), the lower (LED 0) or both LEDs in a random order. */
    @Test
    public void lightBarPassesOnLitBarsAndFailsOnWrongOnes() {
        chooseRightThenWrong("Light Bar Test", Map.of("5,65280", R.id.upper_right_button,
                "5,16711680", R.id.lower_right_button, "5,16776960", R.id.both_button), "5,0", 702085102);
    }

    /** The lamps the operator only looks at: lit while shown, off after Volume Down, the power key fails. */
    @Test
    public void lampsLightUntilVolumeDownAndFailOnPowerKey() {
        Object[][] lamps = {{"Flash Light Test", "2,5", "2,0", 702039101},
            {"Front Flash Light Test", "3,1", "3,0", 702034101},
            {"Keypad Light Test", "4,65535", "4,0", 702008101}};
        for (Object[] lamp : lamps) {
            String title = (String) lamp[0];
            mPhone.tap(title);
            assertTrue(mPhone.texts().contains(title));
            assertEquals(lamp[1], System.getProperty(LIT));
            mPhone.advance(2000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
            assertPassed(title);
            assertEquals(lamp[2], System.getProperty(LIT));

            mPhone.tap(title).press(KeyEvent.KEYCODE_POWER);
            assertFailed(title, (Integer) lamp[3]);
            mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
    }
}
