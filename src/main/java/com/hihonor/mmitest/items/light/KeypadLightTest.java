/*
 * Blinks the keypad backlight as a visual check. mRunnable alternates light id 4 between full and
 * zero brightness, re-posting itself on mHandler: 2 s on, then 1 s off. After the first off step
 * it marks the item finished, so startNextTestItem can then close with RESULT_OK. stopTestItem,
 * reached from a power-key press, a failure or onDestroy, cancels the loop and turns the light
 * off; the mIsTestStopped flag makes it act only once.
 */
package com.hihonor.mmitest.items.light;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class KeypadLightTest extends BaseActivity {
    private static final String TAG = "KeypadLightTest";

    private static final int LIGHT_ID_KEYPAD = 4;
    private static final int MIN_BRIGHTNESS = 0;
    private static final int MAX_BRIGHTNESS = 65535;
    private static final int MIN_BRIGHTNESS_DURATION = 1000;
    private static final int MAX_BRIGHTNESS_DURATION = 2000;
    /**
     * Brightness that the next run of mRunnable applies; it is always MAX_BRIGHTNESS or
     * MIN_BRIGHTNESS.
     */
    private int mCurrentBrightness = MAX_BRIGHTNESS;
    private boolean mIsTestStopped = false;

    private Handler mHandler = new Handler();
    /**
     * Applies the current brightness, then flips it and picks the delay. Trace: first run sets
     * 65535, switches to 0 and waits 2000 ms; second run sets 0, switches back and waits 1000 ms.
     * It marks the test finished on each off step.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setKeypadLight();
            int delay;
            if (mCurrentBrightness == MAX_BRIGHTNESS) {
                mCurrentBrightness = MIN_BRIGHTNESS;
                delay = MAX_BRIGHTNESS_DURATION;
            } else if (mCurrentBrightness == MIN_BRIGHTNESS) {
                mCurrentBrightness = MAX_BRIGHTNESS;
                delay = MIN_BRIGHTNESS_DURATION;
                MmiItemManager.setTestFinished();
            } else {
                MmiLog.error(TAG, "run, brightness value is error");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return;
            }

            mHandler.postDelayed(this, delay);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);

        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, init test parameter success");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes sure the loop is cancelled and the light is off when the activity goes away.
        stopTestItem();
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // A power-key stop followed by onDestroy reaches here twice; this guard keeps the cancel
        // and switch-off to one time, while super.stopTestItem still runs each time.
        if (mIsTestStopped) {
            MmiLog.info(TAG, "stopTestItem, test has stopped, just return");
            return;
        }

        mIsTestStopped = true;
        // Cancelling before switching off keeps a queued run from turning the light back on.
        mHandler.removeCallbacks(mRunnable);
        MmiNativeManager.setLightBrightness(LIGHT_ID_KEYPAD, MIN_BRIGHTNESS);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.KEYPAD_LIGHT_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, KeypadLightTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private void setKeypadLight() {
        // Guards against a run that was already executing when the test stopped.
        if (mIsTestStopped) {
            MmiLog.error(TAG, "setKeypadLight abort, test has stopped");
            return;
        }

        MmiLog.info(TAG, "setKeypadLight");
        MmiNativeManager.setLightBrightness(LIGHT_ID_KEYPAD, mCurrentBrightness);
    }

    private boolean initParameters() {
        setContentView(R.layout.item_info);
        TextView hintText = findViewById(R.id.message);
        if (hintText == null || mRunnable == null) {
            MmiLog.error(TAG, "initParameters fail, hintText or mRunnable is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        MmiLog.info(TAG, "initParameters");
        hintText.setText(R.string.keypad_light_test);
        // Posting without delay lights the keypad at full brightness as soon as setup ends.
        mHandler.post(mRunnable);
        return true;
    }

    /**
     * Stops first so the light is off before the failure result is recorded.
     */
    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}
