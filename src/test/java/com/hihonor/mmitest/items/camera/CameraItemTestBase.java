package com.hihonor.mmitest.items.camera;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;

/** Helpers of the camera item tests: open an item from the single item menu and touch it. */
public abstract class CameraItemTestBase extends MmiTestBase {
    /** Opens an item from the single item menu and lets its camera start (first frames). */
    protected void open(String title) {
        mPhone.dial("121314").tap(title).advance(100L);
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

}
