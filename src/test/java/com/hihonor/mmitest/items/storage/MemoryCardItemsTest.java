package com.hihonor.mmitest.items.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiSingleItemMenu;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.model.MmiItem;

import org.junit.Test;

/** The memory card items, on screen and in the background, with the phone's SD card mounted or removed. */
public class MemoryCardItemsTest extends MmiTestBase {
    private static final String TITLE = "Memory Card Test";

    /** Test data written to the mounted card reads back: the pass screen; with the card removed: not mounted. */
    @Test
    public void foregroundPassesWithTheCardMounted() {
        mPhone.dial("121314").tap(TITLE);
        assertTrue(mPhone.texts().contains("Test passed"));
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(MmiSingleItemMenu.class, mPhone.top().getClass());
        assertEquals(0, MmiPhone.item(TITLE).getItemState());

        System.setProperty("hnmmi.sdcard", Environment.MEDIA_REMOVED);
        mPhone.tap(TITLE);
        assertEquals(702001101, MmiPhone.item(TITLE).getItemErrorCode());
        assertTrue(mPhone.texts().contains("Error code: 702001101"));
    }

    /** The background item runs on the pool when the background result row is tapped, and its row shows it. */
    @Test
    public void backgroundRowShowsTheCard() {
        mPhone.dial("121314").tap("Background Test Result").advance(1000L);
        MmiItem item = MmiPhone.item(TITLE);
        assertEquals(0, item.getItemState());
        assertEquals(0, item.getItemErrorCode());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);

        System.setProperty("hnmmi.sdcard", Environment.MEDIA_REMOVED);
        mPhone.tap("Background Test Result").advance(1000L);
        assertEquals(2, item.getItemState());
        assertEquals(702001101, item.getItemErrorCode());
        String texts = mPhone.texts().toString();
        assertTrue(texts, texts.contains(TITLE + ", TestResult:Fail, ErrorCode:702001101"));
    }
}
