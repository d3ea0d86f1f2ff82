package com.hihonor.mmitest.items.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiSingleItemMenu;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.model.MmiItem;

/** Helpers of the camera item tests: open an item from the single item menu, touch it, judge its end. */
public abstract class CameraItemTestBase extends MmiTestBase {
    /** Opens an item from the single item menu and lets its camera start (first frames). */
    protected Activity open(String title) {
        mPhone.dial("121314").tap(title).advance(100L);
        return mPhone.top();
    }

    /** Lets the phone's clock run on in steps of 100 ms, so that the app's picture threads keep pace. */
    protected void pass(long millis) {
        for (long step = 0; step < millis; step += 100L) {
            mPhone.advance(100L);
        }
    }

    /** Touches the middle of the camera preview on top. */
    protected void touchPreview() {
        View preview = mPhone.top().findViewById(R.id.preview_surface);
        int[] place = new int[2];
        preview.getLocationInWindow(place);
        float x = place[0] + preview.getWidth() / 2f;
        float y = place[1] + preview.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        mPhone.top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mPhone.top().dispatchTouchEvent(MotionEvent.obtain(now, now + 50L, MotionEvent.ACTION_UP, x, y, 0));
        mPhone.run();
    }

    /** Presses volume down, the operator's "next". */
    protected void next() {
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    /** Asserts that the item passed: recorded 0, finished with RESULT_OK and back at the menu. */
    protected void assertPassed(Activity item) {
        MmiItem recorded = MmiPhone.item(item.getTitle().toString());
        assertEquals(0, recorded.getItemErrorCode());
        assertEquals(0, recorded.getItemState());
        assertTrue(item.isFinishing() || item.isDestroyed());
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        assertTrue(mPhone.top() instanceof MmiSingleItemMenu);
    }

    /** Asserts that the item on top recorded a failure with that code and shows it on the error screen. */
    protected void assertFailed(int code) {
        Activity item = mPhone.top();
        assertEquals(code, MmiPhone.item(item.getTitle().toString()).getItemErrorCode());
        assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Error code: " + code));
    }
}
