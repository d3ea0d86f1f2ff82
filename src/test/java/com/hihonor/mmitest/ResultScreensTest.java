package com.hihonor.mmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.mmitest.items.MmiResult;
import com.hihonor.mmitest.items.ScreenSaver;
import com.hihonor.mmitest.items.SnShow;
import com.hihonor.mmitest.utils.MmiCommonUtil;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The screens that show results: an item's error screen, the result screen, the background result, SN. */
public class ResultScreensTest extends MmiTestBase {
    /** Walks the run of the smaller phone to the result screen, failing its first item with the power key if asked. */
    private void runToResult(boolean failFirstItem) {
        System.setProperty("hnmmi.getManufactureFileNameNative", MainFlowTest.LITE_BOARD);
        mPhone.dial("2845").advance(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        if (failFirstItem) {
            mPhone.press(KeyEvent.KEYCODE_POWER);
        }
        while (!(mPhone.top() instanceof MmiResult)) {
            MainFlowTest.confirm(mPhone);
        }
    }

    /** A failed item shows the error screen: its title, the failure, its code and a QR code of the code. */
    @Test
    public void failedItemShowsErrorScreenWithCodeAndQrCode() {
        System.setProperty("hnmmi.getSensorSelfTestResultNative.4", "1");
        mPhone.dial("121314").advance(100L).tap("Gyroscope Test").advance(1000L);
        assertEquals(List.of("Gyroscope Test", "Item: Gyroscope Test", "Test failed", "Error code: 702025102"),
                mPhone.texts());
        assertTrue(mPhone.qr(R.id.image_QRCode).endsWith(";702025102|NA|001;"));
    }

    /**
     * A passed run writes the NV pass and offers shutdown, exit and the SN: a QR code of the SN, which gives way
     * to the screen saver after 5 minutes; back on the result, exit ends the app.
     */
    @Test
    public void passedResultWritesNvPassAndOffersShutdownExitAndSn() {
        runToResult(false);
        assertEquals("3,1", System.getProperty("hnmmi.setMmiResultNative.last"));
        List<String> texts = mPhone.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Shut down", "Exit", "Show SN")));
        mPhone.answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(mPhone.top() instanceof SnShow);
        assertEquals("ROBO0000000000SN", mPhone.qr(R.id.image_QRCode));
        mPhone.advance(300000L);
        assertTrue(mPhone.top() instanceof ScreenSaver);
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).click(R.id.back_button);
        assertTrue(mPhone.top() instanceof MmiResult);
        mPhone.answer(DialogInterface.BUTTON_NEGATIVE).advance(1000L);
        assertNull(mPhone.top());
        assertFalse(MmiCommonUtil.getMmiRunningState());
    }

    /** A failed run writes the NV fail and lists the failed items; volume-up shows every item. */
    @Test
    public void failedResultListsTheFailedItems() {
        runToResult(true);
        assertEquals("3,0", System.getProperty("hnmmi.setMmiResultNative.last"));
        assertEquals(List.of("Test Result", "Flash Light Test"), mPhone.texts());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(List.of("Test Result", "Welcome", "Auxiliary Board Test", "TP Color Test", "Flash Light Test",
                "Vibrator Test", "Background Test Result", "Test Result"), mPhone.texts());
    }

    /**
     * The background items run on the pool; their result screen shows each one's state, and the code of a failure,
     * also in its QR code.
     */
    @Test
    public void backgroundItemsRunOnThePoolAndShowStateAndCode() {
        System.setProperty("hnmmi.getMmiDeviceFeaturesCheckResultNative.0", "0");
        mPhone.dial("121314").advance(100L).tap("Background Test Result").awaitIdle("MmiBackgroundThread")
                .advance(1000L);
        ListView list = mPhone.top().findViewById(R.id.background_test_result_list);
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.test_title) + "|" + text(row, R.id.test_result) + "|"
                    + text(row, R.id.test_error_code));
        }
        assertEquals(Set.of("Auxiliary Board Test|TestResult:Fail|ErrorCode:702060101",
                "Battery Test|TestResult:Success|", "SmartPA Calibration|TestResult:Success|",
                "SmartPA Test|TestResult:Success|", "TP Color Test|TestResult:Success|"), rows);
        assertTrue(mPhone.qr(R.id.test_qrcodeimage).contains("702060101"));
        assertEquals(702060101, MmiPhone.item("Auxiliary Board Test").getItemErrorCode());
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
