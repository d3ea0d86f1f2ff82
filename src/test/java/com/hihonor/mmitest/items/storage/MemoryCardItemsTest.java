package com.hihonor.mmitest.items.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiSingleItemMenu;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.model.MmiItem;

import org.junit.Test;

import java.util.List;

/** The memory card items: on screen from the single item menu, in the background beside the auto simple run. */
public class MemoryCardItemsTest extends MmiTestBase {
    private static final String TITLE = "Memory Card Test";

    /**
     * Test data written to the mounted card reads back: the pass screen, recorded on the on-screen item itself;
     * with the card removed: not mounted.
     */
    @Test
    public void foregroundPassesWithTheCardMounted() {
        mPhone.dial("121314").tap(TITLE);
        assertTrue(mPhone.texts().contains("Test passed"));
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(MmiSingleItemMenu.class, mPhone.top().getClass());
        MmiItem item = MmiItemManager.getAllSupportedItems().stream()
                .filter(i -> MemoryCardForegroundTest.class.getName().equals(i.getItemClassName()))
                .findFirst().get();
        assertEquals(0, item.getItemState());

        System.setProperty("hnmmi.sdcard", Environment.MEDIA_REMOVED);
        mPhone.tap(TITLE);
        assertEquals(702001101, item.getItemErrorCode());
        assertTrue(mPhone.texts().contains("Error code: 702001101"));
    }

    /**
     * Code 28465: the background item checks the card from the welcome screen on; with the four items failed by
     * the power key, the run's background result screen passes on its own and the result lists only those four.
     * With the card removed, the background result screen stays with the card's failure.
     */
    @Test
    public void backgroundRunsBesideTheAutoSimpleRun() {
        runAutoSimpleFailingItsItems();
        assertEquals(Integer.valueOf(Activity.RESULT_OK), mPhone.result("Background Test Result"));
        assertEquals(0, MmiPhone.item(TITLE).getItemState());
        assertEquals(List.of("Test Result", "LCD Test", "Touch Screen Test", "Vibrator Test", "Speaker Test"),
                mPhone.texts());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN).advance(1000L);

        System.setProperty("hnmmi.sdcard", Environment.MEDIA_REMOVED);
        runAutoSimpleFailingItsItems();
        String texts = mPhone.texts().toString();
        assertTrue(texts, texts.contains(TITLE + ", TestResult:Fail, ErrorCode:702001101"));
    }

    private void runAutoSimpleFailingItsItems() {
        mPhone.dial("28465").advance(100L).press(KeyEvent.KEYCODE_VOLUME_DOWN).awaitIdle("MmiBackgroundThread");
        for (int i = 0; i < 4; i++) {
            mPhone.press(KeyEvent.KEYCODE_POWER).press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        mPhone.advance(1000L);
    }
}
