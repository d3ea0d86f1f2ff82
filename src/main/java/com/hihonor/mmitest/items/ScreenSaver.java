/*
 * A full-screen activity that keeps the screen on and moves its content between top, center and
 * bottom every two seconds, closing on the first touch or key press. The handler schedules its
 * next message after each move, so the cycle runs until onDestroy removes the pending message.
 */
package com.hihonor.mmitest.items;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiLog;

public class ScreenSaver extends Activity {
    private static final String TAG = "ScreenSaver";

    private static final int[] SCREEN_SAVER_GRAVITYS = {Gravity.TOP, Gravity.CENTER, Gravity.BOTTOM};

    private static final int ARRAY_MAX_COUNT = 3;

    private static final int MSG_SCREEN_CHANGE = 2;

    /**
     * Goes up by one on each tick, and modulo 3 picks the gravity, so ticks 1, 2 and 3 give
     * center, bottom and top.
     */
    private int mCurrentIndexGravity = 0;

    private LinearLayout mScreenSaver = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);

            if (msg.what == MSG_SCREEN_CHANGE) {
                // Move the content between top, center and bottom in turn
                if (mScreenSaver != null) {
                    mCurrentIndexGravity++;
                    mScreenSaver.setGravity(SCREEN_SAVER_GRAVITYS[mCurrentIndexGravity % ARRAY_MAX_COUNT]);
                }
                // The next tick is scheduled even when mScreenSaver is null, so the two-second
                // loop stops only in onDestroy.
                mHandler.sendEmptyMessageDelayed(MSG_SCREEN_CHANGE, 2000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MmiLog.info(TAG, "onCreate");

        setContentView(R.layout.screen_save);

        mScreenSaver = findViewById(R.id.screen_save);
        if (mScreenSaver == null) {
            MmiLog.error(TAG, "mScreenSaver is null");
            return;
        }

        setWindowParameter();

        // Not reached when the layout lookup failed, so in that case the loop never starts.
        mHandler.sendEmptyMessageDelayed(MSG_SCREEN_CHANGE, 2000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MmiLog.info(TAG, "onDestroy");

        mHandler.removeMessages(MSG_SCREEN_CHANGE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MmiLog.info(TAG, "onTouchEvent");

        // The isFinishing check keeps a burst of events from calling finish again, and returning
        // true consumes the event.
        if (!ScreenSaver.this.isFinishing()) {
            ScreenSaver.this.finish();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyDown, keycode: ", keycode);

        // Any key, back included, closes the saver the same way as a touch does.
        if (!ScreenSaver.this.isFinishing()) {
            ScreenSaver.this.finish();
        }
        return true;
    }

    private void setWindowParameter() {
        Window window = getWindow();
        if (window == null) {
            MmiLog.error(TAG, "setWindowParameter fail, window is null");
            return;
        }

        // Keeps the display from sleeping while the saver is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MmiCondition.setFullScreen(window);
        MmiCondition.setWindowHnFlag(window, -2147483136);
        MmiCondition.setDisplaySideMode(window, 1);
    }
}
