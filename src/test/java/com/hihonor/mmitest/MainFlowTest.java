package com.hihonor.mmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.mmitest.host.ShadowVendorAudioManager;
import com.hihonor.mmitest.items.MmiResult;
import com.hihonor.mmitest.utils.MmiCommonUtil;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main flow from the start: entries, the chain of items and its keys, the single item menu, boot. */
public class MainFlowTest extends MmiTestBase {
    /** Board of a smaller phone (stubs/etc): two background items, two items and the result screens. */
    static final String LITE_BOARD = "ROBO_LITE_STANDARD";

    /** The operator confirms the item on top with volume-down until the next screen comes. */
    static void confirm(MmiPhone phone) {
        Activity item = phone.top();
        for (int i = 0; i < 5 && phone.top() == item; i++) {
            phone.press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(1000L);
        }
    }

    /** Code 2845: the welcome screen, then every enabled item in config order, then the passed result. */
    @Test
    public void manualNormalRunPassesEveryItemInConfigOrder() {
        System.setProperty("hnmmi.getManufactureFileNameNative", LITE_BOARD);
        mPhone.dial("2845").advance(100L);
        while (!(mPhone.top() instanceof MmiResult)) {
            confirm(mPhone);
        }
        assertEquals(Arrays.asList("MMI Manual Normal", "Welcome", "Flash Light Test", "Vibrator Test",
                "Background Test Result", "Test Result"), mPhone.shown());
        assertTrue(mPhone.texts().contains("MMI test passed"));
        assertEquals("3,1", System.getProperty("hnmmi.setMmiResultNative.last"));
    }

    /** A board that lists no result screen: after its last item the run ends, as with nothing left to test. */
    @Test
    public void chainWithoutResultScreenEndsAfterItsLastItem() throws IOException {
        System.setProperty("hnmmi.getManufactureFileNameNative", LITE_BOARD);
        Path board = mPhone.copyConfig().toPath().resolve(LITE_BOARD + "_TESTITEMS.xml");
        Files.writeString(board, Files.readString(board).replaceAll("(?m)^.*ro\\.mmi\\.test_result.*\\R", ""));
        mPhone.dial("2845").advance(100L);
        for (int i = 0; i < 10 && mPhone.top() != null; i++) {
            confirm(mPhone);
        }
        assertNull(mPhone.top());
        assertEquals(Arrays.asList("MMI Manual Normal", "Welcome", "Flash Light Test", "Vibrator Test",
                "Background Test Result", "MMI Manual Normal"), mPhone.shown());
        assertFalse(MmiCommonUtil.getMmiRunningState());
    }

    /** The keys through the chain: power fails the item, volume-down next, volume-up back, home twice exits. */
    @Test
    public void keysMoveThroughTheChainAndHomeTwiceExits() {
        System.setProperty("hnmmi.getManufactureFileNameNative", LITE_BOARD);
        mPhone.dial("2845").advance(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN).press(KeyEvent.KEYCODE_POWER);
        assertEquals(702039101, MmiPhone.item("Flash Light Test").getItemErrorCode());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).press(KeyEvent.KEYCODE_VOLUME_UP).press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(Arrays.asList("MMI Manual Normal", "Welcome", "Flash Light Test", "Vibrator Test",
                "Flash Light Test", "Welcome"), mPhone.shown());
        mPhone.press(KeyEvent.KEYCODE_HOME).press(KeyEvent.KEYCODE_HOME).advance(1000L);
        assertNull(mPhone.top());
        assertFalse(MmiCommonUtil.getMmiRunningState());
    }

    /**
     * Code 2847: InstrumentsAutoTest runs the auto items over the welcome screen, then lists pass and fail with a
     * QR code; the chain then goes on from the welcome screen and back to it.
     */
    @Test
    public void manualSimpleRunsAutoItemsThenTheChain() {
        System.setProperty("hnmmi.getSensorSelfTestResultNative.1", "1");
        mPhone.dial("2847").advance(100L).awaitIdle("MmiAutoTestBackgroundThread").advance(32000L);
        List<String> texts = mPhone.texts();
        assertTrue(texts.toString(), texts.contains("FM Test : Pass"));
        assertTrue(texts.contains("Gravity Sensor Test : failed\nError code: 702023104"));
        assertTrue(mPhone.qr(R.id.test_qrcodeimage).contains("702023104"));
        assertEquals(702023104, MmiPhone.item("Gravity Sensor Test").getItemErrorCode());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).press(KeyEvent.KEYCODE_VOLUME_DOWN)
                .press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(Arrays.asList("MMI Manual Simple", "Welcome", "Instruments Auto Test", "Welcome", "LCD Test",
                "Welcome"), mPhone.shown());
    }

    /**
     * Code 2847 on a phone whose mics (main and auxiliary) hear too little: the auxiliary mic is the one recorded
     * beside the main mic, and the multi-mic item fails as the mic item does.
     */
    @Test
    public void manualSimpleFailsMultiMicWhenMicsHearTooLittle() {
        System.setProperty("hnmmi.getMaxAmplitude", "1");
        mPhone.dial("2847").advance(100L).awaitIdle("MmiAutoTestBackgroundThread").advance(32000L);
        assertEquals("submic", ShadowVendorAudioManager.getSetParameter("input_device"));
        assertNotEquals(0, MmiPhone.item("Multi-Mic Test").getItemErrorCode());
    }

    /** Codes 28465 and 2846, and the two entries started from outside: each welcome, then its first item. */
    @Test
    public void otherEntriesShowTheirWelcomeThenTheirFirstItem() {
        mPhone.dial("28465").advance(100L);
        List<String> firsts = new ArrayList<>(Arrays.asList(welcomeThenFirstItem()));
        mPhone.dial("2846").advance(100L);
        firsts.addAll(Arrays.asList(welcomeThenFirstItem()));
        mPhone.launch(MMITestFactoryExtend.class).advance(100L);
        firsts.addAll(Arrays.asList(welcomeThenFirstItem()));
        mPhone.launch(MMITestBackupBoard.class).advance(100L);
        firsts.addAll(Arrays.asList(welcomeThenFirstItem()));
        assertEquals(Arrays.asList("MMI Auto Simple Test", "LCD Test", "MMI Audio Simple Test", "Speaker Test",
                "MMI Factory Extend Test", "LCD Test", "MMI Backup Board Test", "Bluetooth Test"), firsts);
    }

    /** The welcome screen's mode title and the title of the item after it; home twice then ends the run. */
    private String[] welcomeThenFirstItem() {
        String mode = ((TextView) mPhone.top().findViewById(R.id.test_title)).getText().toString();
        String first = mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).top().getTitle().toString();
        mPhone.press(KeyEvent.KEYCODE_HOME).press(KeyEvent.KEYCODE_HOME).advance(1000L);
        return new String[] {mode, first};
    }

    /**
     * Code 121314: the menu lists the enabled items, runs the one tapped and colours its row by the result; it is
     * refused once the station flag reads "LT P ".
     */
    @Test
    public void singleItemMenuRunsTheTappedItem() {
        mPhone.dial("121314").advance(100L);
        ListView menu = mPhone.top().findViewById(R.id.listview);
        assertEquals("0. Memory Card Test", row(menu, 0).getText().toString());
        mPhone.tap("Flash Light Test").press(KeyEvent.KEYCODE_VOLUME_DOWN);
        mPhone.tap("Vibrator Test").press(KeyEvent.KEYCODE_POWER).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(Color.GREEN, row(menu, position(menu, "Flash Light Test")).getCurrentTextColor());
        assertEquals(Color.RED, row(menu, position(menu, "Vibrator Test")).getCurrentTextColor());
        mPhone.press(KeyEvent.KEYCODE_BACK).advance(1000L);

        System.setProperty("hnmmi.getManufactureStationFlagNative.5", "LT P ");
        mPhone.dial("121314");
        assertNull(mPhone.top());
    }

    private static int position(ListView menu, String title) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (row(menu, i).getText().toString().endsWith(". " + title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static TextView row(ListView menu, int position) {
        return menu.getAdapter().getView(position, null, menu).findViewById(R.id.text_item_id);
    }

    /**
     * Boot: without the phone's auto start flag the factory HAL is released and nothing starts; with it the run
     * starts in the mode of ro.mmi.start_mode (this board: manual simple) and auto start is turned off.
     */
    @Test
    public void bootStartsTheConfiguredModeOnlyWhenAutoStartIsFlagged() {
        System.setProperty("hnmmi.getManufactureFileNameNative", LITE_BOARD);
        mPhone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(mPhone.top());
        assertEquals("", System.getProperty("hnmmi.releaseFactoryHidlResourceNative.last"));

        System.setProperty("hnmmi.getMmiAutoStartFlagNative", "1");
        mPhone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)).advance(100L);
        assertEquals(Arrays.asList("MMI Manual Simple", "Welcome"), mPhone.shown().subList(0, 2));
        assertEquals("0", System.getProperty("hnmmi.disableMmiAutoStartNative.last"));
    }
}
