package com.hihonor.mmitest.items.camera;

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

    /** Touches the middle of the camera preview on top. */
    protected void touchPreview() {
        View preview = mPhone.top().findViewById(R.id.preview_surface);
        int[] place = new int[2];
        preview.getLocationInWindow(place);
        float x = place[0] + preview.getWidth() / 2f;
        float y = place[1] + preview.getHeight() / 2f;
        mPhone.touch(MotionEvent.ACTION_DOWN, x, y, false).touch(MotionEvent.ACTION_UP, x, y, false);
    }

    /** Presses volume down, the operator's "next". */
    protected void next() {
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
    }

}
