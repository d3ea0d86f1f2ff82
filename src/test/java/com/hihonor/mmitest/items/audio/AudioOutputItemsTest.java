package com.hihonor.mmitest.items.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.host.ShadowVendorAudioManager;

import org.junit.Test;

/** Speaker, receiver and SmartPA: the phone plays a clip on each output; the operator or the HAL judges. */
public class AudioOutputItemsTest extends AudioItemsTestBase {
    private static final String SPEAKER = "Speaker Test";

    private static final String RECEIVER = "Receiver Test";

    private static final String CALIBRATE = "SmartPA Calibration";

    private static final String VERIFY = "SmartPA Test";

    /** The speaker passes once it has played 2 s; the receiver, routed to the receiver, fails on POWER. */
    @Test
    public void speakerPassesAfterPlayingReceiverFailsOnPowerKey() {
        open(SPEAKER);
        mPhone.advance(2000L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed(SPEAKER);

        mPhone.tap(RECEIVER);
        assertEquals("receiver", ShadowVendorAudioManager.getSetParameter("output_device"));
        mPhone.advance(2000L).press(KeyEvent.KEYCODE_POWER);
        assertFailed(RECEIVER, 702016101);
    }

    /** Two speakers whose ids are not consistent fail with the consistency code. */
    @Test
    public void inconsistentSpeakersFail() {
        System.setProperty("hnmmi.audio.speaker_test_content", "speaker,top_speaker");
        System.setProperty("hnmmi.audio.speaker_id_test_result", "F");
        open(SPEAKER);
        assertFailed(SPEAKER, 702015102);
    }

    /** SmartPA calibration fails on a speaker calibration error while the verification passes. */
    @Test
    public void smartPaCalibrationFailsVerificationPasses() throws InterruptedException {
        System.setProperty("hnmmi.audio.getSmartPANV", "1");
        runBackgroundItems();
        assertEquals(2, state(CALIBRATE));
        assertTrue(mPhone.texts().contains("ErrorCode:702030102"));
        assertEquals(0, state(VERIFY));
    }

    /** SmartPA calibration passes while the verification fails on a bad coefficient. */
    @Test
    public void smartPaCalibrationPassesVerificationFails() throws InterruptedException {
        System.setProperty("hnmmi.audio.SmartPA_coef", "0P-1F-2P");
        runBackgroundItems();
        assertEquals(0, state(CALIBRATE));
        assertEquals(2, state(VERIFY));
        assertTrue(mPhone.texts().contains("ErrorCode:702030101"));
    }

    /** A calibration answer other than the four known ones fails the calibration instead of leaving it testing. */
    @Test
    public void smartPaCalibrationFailsOnUnknownAnswer() throws InterruptedException {
        System.setProperty("hnmmi.audio.getSmartPANV", "4");
        runBackgroundItems();
        assertEquals(2, state(CALIBRATE));
        assertTrue(mPhone.texts().contains("ErrorCode:702001001"));
        assertEquals(0, state(VERIFY));
    }

    /** Starts the background items from their result screen and waits (20 s at most) for SmartPA to end. */
    private void runBackgroundItems() throws InterruptedException {
        open("Background Test Result");
        for (int i = 0; i < 200 && (state(CALIBRATE) == 1 || state(VERIFY) == 1); i++) {
            Thread.sleep(100L);
        }
        mPhone.advance(1000L);
    }

    /** The state the background item of that title recorded. */
    private static int state(String title) {
        return MmiItemManager.getBackgroundItem(title).get().getItemState();
    }
}
