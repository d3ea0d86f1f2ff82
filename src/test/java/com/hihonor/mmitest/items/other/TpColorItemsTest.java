package com.hihonor.mmitest.items.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.model.MmiItem;

import org.junit.Test;

/** The TP colour background item, run on the pool when the background result row is tapped. */
public class TpColorItemsTest extends MmiTestBase {
    private static final String TITLE = "TP Color Test";

    /** The native check matches the TP colour; a mismatch fails the item and its row shows the code. */
    @Test
    public void tpColorPassesUnlessMismatched() {
        mPhone.dial("121314").tap("Background Test Result").advance(1000L);
        MmiItem item = MmiPhone.item(TITLE);
        assertEquals(0, item.getItemState());
        assertEquals(0, item.getItemErrorCode());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);

        System.setProperty("hnmmi.getMmiDeviceFeaturesCheckResultNative.2", "0");
        mPhone.tap("Background Test Result").advance(1000L);
        assertEquals(2, item.getItemState());
        assertEquals(702060103, item.getItemErrorCode());
        String texts = mPhone.texts().toString();
        assertTrue(texts, texts.contains(TITLE + ", TestResult:Fail, ErrorCode:702060103, ErrodInfo: [TP_COLOR]  mismatch"));
    }
}
