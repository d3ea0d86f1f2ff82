/*
 * Drives the welcome screen through the phone of MmiTestBase: each test sets the phone's answers
 * (hnmmi.* properties, battery, Wi-Fi, settings) before dialling 2845, then lets 100 ms pass so
 * the screen and its checks are up. Assertions read the top activity, the shown texts, the
 * services that run and the app's string resources, so expected messages follow the resources
 * rather than literal text. The base undoes the hnmmi.* answers after each test, but the settings
 * and configuration files written here are not reset by it.
 */
package com.hihonor.mmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.hihonor.android.irself.IrSelfLearningManager;
import com.hihonor.mmitest.host.ShadowVendorAudioManager;
import com.hihonor.mmitest.items.InfraredAssistActivity;
import com.hihonor.mmitest.items.WelcomeScreen;
import com.hihonor.mmitest.items.connectivity.BluetoothTestService;
import com.hihonor.mmitest.items.connectivity.WifiTestService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/** The welcome screen: its checks before the run, its start (services, background items), infrared assist. */
public class WelcomeScreenTest extends MmiTestBase {
    /**
     * The sandbox's application, used both to read the expected strings and to reach
     * Settings.System.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Low battery, Wi-Fi disabling and no items each warn; confirming the warning ends the run. */
    @Test
    public void conditionChecksWarnAndConfirmExits() {
        // Level 19 and the disabling Wi-Fi state each raise their own warning, checked together
        // below.
        mPhone.battery(BatteryManager.EXTRA_LEVEL, 19).wifi(WifiManager.WIFI_STATE_DISABLING);
        // A board name for which no item list is found, which adds the no-items warning.
        System.setProperty("hnmmi.getManufactureFileNameNative", "ROBO_NONE_STANDARD");
        mPhone.dial("2845").advance(100L);
        assertTrue(mPhone.top() instanceof WelcomeScreen);
        // The three warnings appear concatenated in one text, in battery, Wi-Fi, items order.
        assertTrue(mPhone.texts().contains(mApp.getString(R.string.battery_level_too_low_message)
                + mApp.getString(R.string.wifi_state_exception_message) + mApp.getString(R.string.no_test_items)));
        // Confirming the warning exits; the 1000 ms let the exit finish so no activity is left on
        // top.
        mPhone.answer(DialogInterface.BUTTON_POSITIVE).advance(1000L);
        assertNull(mPhone.top());
    }

    /**
     * A factory build also checks the downgrade flag and the signature of the configuration files: untouched
     * files go on to the first item, a file edited after signing is invalid.
     */
    @Test
    public void factoryBuildChecksDowngradeFlagAndConfigSignature() throws IOException {
        System.setProperty("hnmmi.isFactoryVersionNative", "true");
        // Answering station flag 29 lets the downgrade check pass on this first start.
        System.setProperty("hnmmi.getManufactureStationFlagNative.29", "DG P");
        // The copy is signed as it is, so this first start finds the configuration valid.
        Path board = mPhone.copyConfig().toPath().resolve("ROBO_PHONE_STANDARD_TESTITEMS.xml");
        mPhone.dial("2845").advance(100L);
        assertTrue(mPhone.texts().contains(mApp.getString(R.string.run_mode_factory)));
        assertFalse(mPhone.texts().contains(mApp.getString(R.string.configure_file_invalid)));
        // Leaving the welcome screen shows the checks passed and the run went on to an item.
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(mPhone.top() instanceof WelcomeScreen);
        // Two HOME presses and 1000 ms end the run, so the next dial starts a new one.
        mPhone.press(KeyEvent.KEYCODE_HOME).press(KeyEvent.KEYCODE_HOME).advance(1000L);
        System.clearProperty("hnmmi.getManufactureStationFlagNative.29");
        // Appending after signing changes the file's content, so its signature no longer matches.
        Files.writeString(board, "<!-- edited -->\n", StandardOpenOption.APPEND);
        mPhone.dial("2845").advance(100L);
        // With flag 29 no longer answered and the file edited, both failures are listed.
        assertTrue(mPhone.texts().containsAll(List.of(mApp.getString(R.string.downgrade_fail_message),
                mApp.getString(R.string.configure_file_invalid))));
    }

    /**
     * Volume-down starts the services and the background items; MmiService sets the test environment and
     * restores it when the run ends.
     */
    @Test
    public void startRunsServicesAndBackgroundItemsAndServiceRestoresOnExit() {
        ContentResolver settings = mApp.getContentResolver();
        // Values differing from what the run sets, so their restore on exit can be told apart.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(settings, "accelerometer_rotation", 1);
        // Waiting on MmiBackgroundThread lets the background items finish before their states are
        // read.
        mPhone.dial("2845").advance(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN).awaitIdle("MmiBackgroundThread");
        assertNotNull(mPhone.service(MmiService.class));
        assertNotNull(mPhone.service(WifiTestService.class));
        assertNotNull(mPhone.service(BluetoothTestService.class));
        assertEquals(0, MmiPhone.item("TP Color Test").getItemState());
        // Starting the run already writes the NV value "3,0", the one a failed run writes.
        assertEquals("3,0", System.getProperty("hnmmi.setMmiResultNative.last"));
        // While running, auto brightness and rotation are off and brightness is 102.
        assertEquals(List.of(0, 102, 0), List.of(setting(Settings.System.SCREEN_BRIGHTNESS_MODE),
                setting(Settings.System.SCREEN_BRIGHTNESS), setting("accelerometer_rotation")));
        assertEquals("true", Settings.System.getString(settings, "disableRapidCapture"));
        assertEquals("off", ShadowVendorAudioManager.getSetParameter("mmi_audioeffect"));
        mPhone.press(KeyEvent.KEYCODE_HOME).press(KeyEvent.KEYCODE_HOME).advance(1000L);
        // After the exit MmiService is gone and its restore has run, bringing back 1, 200 and 1.
        assertNull(mPhone.service(MmiService.class));
        assertEquals(List.of(1, 200, 1), List.of(setting(Settings.System.SCREEN_BRIGHTNESS_MODE),
                setting(Settings.System.SCREEN_BRIGHTNESS), setting("accelerometer_rotation")));
        assertEquals("false", Settings.System.getString(settings, "disableRapidCapture"));
        assertEquals("on", ShadowVendorAudioManager.getSetParameter("mmi_audioeffect"));
    }

    /**
     * Gives -1 for a setting never written, so a missing value fails the comparison instead of
     * throwing.
     */
    private int setting(String name) {
        return Settings.System.getInt(mApp.getContentResolver(), name, -1);
    }

    /** The infrared icon opens infrared assist after a question: start shows learning, stop ends it. */
    @Test
    public void infraredAssistStartsAndStopsLearning() {
        mPhone.dial("2845").advance(100L).click(R.id.start_infrared_test);
        assertTrue(mPhone.texts().contains(mApp.getString(R.string.msg_start_infrared_test)));
        // The positive answer opens infrared assist; the first start click begins learning.
        mPhone.answer(DialogInterface.BUTTON_POSITIVE).click(R.id.button_start_test).advance(2000L);
        assertTrue(mPhone.top() instanceof InfraredAssistActivity);
        assertTrue(mPhone.texts().contains(mApp.getString(R.string.infrared_start_learning)));
        mPhone.click(R.id.button_start_test).advance(2000L);
        assertTrue(mPhone.texts().contains(mApp.getString(R.string.infrared_stop_learning)));
        // After stop, the infrared manager reports that it is no longer learning.
        assertFalse(IrSelfLearningManager.getDefault().getLearningStatus());
        // Back asks before leaving; confirming it returns to the welcome screen.
        mPhone.press(KeyEvent.KEYCODE_BACK).answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mPhone.top() instanceof WelcomeScreen);
    }

    /** Stopped while it waits for a code, infrared assist ends that round: started again, it learns again. */
    @Test
    public void infraredAssistLearnsAgainAfterStop() {
        // Start, wait, stop while waiting for a code, wait, then start a second round.
        mPhone.dial("2845").advance(100L).click(R.id.start_infrared_test).answer(DialogInterface.BUTTON_POSITIVE)
                .click(R.id.button_start_test).advance(2000L).click(R.id.button_start_test).advance(2000L)
                .click(R.id.button_start_test);
        boolean learning = false;
        // Polls at most 100 steps of 50 ms, 5 s of phone time, until learning is reported again.
        for (int step = 0; step < 100 && !learning; step++) {
            mPhone.pass(50L);
            learning = IrSelfLearningManager.getDefault().getLearningStatus();
        }
        // The activity is left before the assertion, with learning possibly still reported.
        mPhone.press(KeyEvent.KEYCODE_BACK).answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(learning);
    }
}
