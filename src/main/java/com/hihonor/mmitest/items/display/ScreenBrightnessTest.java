/*
 * Cycles the display brightness through fixed levels for a lighting test, holding each level for a
 * set delay. mHandler drives the cycle, and each message's what value is the brightness it
 * applies. initParameters queues the first message, and the cycle marks the item finished once it
 * reaches maximum brightness. AMOLED screens go through setDisplayBackgroundBrightness with a
 * scene id, and other screens through setLightBrightness. stopTestItem removes the pending message
 * and applies fixed restore values.
 */
package com.hihonor.mmitest.items.display;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/*
 * Describe  ScreenBrightnessTest class .
 * Display lighting test.
 * Change the screen brightness from small to middle and to large.
 */
public class ScreenBrightnessTest extends BaseActivity {
    private static final String TAG = "ScreenBrightnessTest";

    /**
     * Read once, when the class loads; isAmoLedScreen compares it with EXTRA_AMOLED.
     */
    private static final String LCD_TYPE = MmiPropertyManager.getLcdType();

    private static final String EXTRA_AMOLED = "amoled";

    private static final int FACTORY_SCENE = 0;

    private static final int FACTORY_HBM_SCENE = 1;

    /**
     * These brightness values also serve as handler message codes, and MIN_BRIGHTNESS shares 0
     * with FACTORY_SCENE, so a message for brightness 0 restarts the cycle.
     */
    private static final int MAX_BRIGHTNESS = 255;

    private static final int MID_BRIGHTNESS = 127;

    private static final int MIN_BRIGHTNESS = 0;

    private static final int DIM_BRIGHTNESS = 4;

    private static final int LIGHT_LEVELS = 2;

    private static final int LIGHT_ID_BACK_LIGHT = 1;

    private static final int LIGHT_SPACE = 127;

    private static final long DIM_LIGHT_LEVEL_CHANGE_DELAY_TIME = 2 * 1000L;

    private static final long OLED_MAX_LEVEL_CHANGE_DELAY_TIME = 2 * 1000L;

    private static final long DEFAULT_LIGHT_LEVEL_CHANGE_DELAY_TIME = 500L;

    private static final String CONFIG_DIM_BACKLIGHT = "ro.mmi.need_dim_backlight";

    /**
     * Brightness to apply when the next message is handled; it also equals that message's what.
     */
    private int mBrightness = 0;

    private boolean mIsAmoLedScreen = false;

    private boolean mIsTestStopped = false;

    private PowerManager mPowerManager = null;

    /**
     * Applies the brightness chosen by the previous message, then picks the next one. With dim
     * backlight, the trace runs 0 (500 ms), 4 (2000 ms), 127 (500 ms), 255 (500 ms, or 2000 ms on
     * AMOLED), then back to 0, and it repeats until stopped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
            setLcdBrightness(mBrightness);
            long delayTime = DEFAULT_LIGHT_LEVEL_CHANGE_DELAY_TIME;
            switch (msg.what) {
                case FACTORY_SCENE:
                    // Without the dim backlight property, the cycle skips level 4 and goes
                    // straight from 0 to 127.
                    if (MmiPropertyManager.isFeatureSupported(CONFIG_DIM_BACKLIGHT, false)) {
                        mBrightness = DIM_BRIGHTNESS;
                    } else {
                        mBrightness = MID_BRIGHTNESS;
                    }
                    break;
                case DIM_BRIGHTNESS:
                    delayTime = DIM_LIGHT_LEVEL_CHANGE_DELAY_TIME;
                    mBrightness = MID_BRIGHTNESS;
                    break;
                case MID_BRIGHTNESS:
                    mBrightness = MAX_BRIGHTNESS;
                    break;
                case MAX_BRIGHTNESS:
                    mBrightness = MIN_BRIGHTNESS;
                    if (mIsAmoLedScreen) {
                        MmiLog.info(TAG, "handleMessage, AmoLed type, delay two seconds");
                        delayTime = OLED_MAX_LEVEL_CHANGE_DELAY_TIME;
                    }

                    // The item is marked finished once maximum brightness has been applied, while
                    // the cycle keeps running until stopTestItem.
                    MmiItemManager.setTestFinished();
                    break;
                // An unknown what stops the cycle here without queuing another message.
                default:
                    MmiLog.error(TAG, "handleMessage, Brightness value is error");
                    setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                    return;
            }

            sendEmptyMessageDelayed(mBrightness, delayTime);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);

        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, initParameters ok");
        } else {
            MmiLog.error(TAG, "onCreate, initParameters fail");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }

        mIsTestStopped = true;
        // The only pending message has what equal to mBrightness, so removing that code stops the
        // cycle.
        mHandler.removeMessages(mBrightness);
        if (mIsAmoLedScreen) {
            MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager, -1, -1, -1, -1);
        } else {
            MmiNativeManager.setLightBrightness(LIGHT_ID_BACK_LIGHT, 102);
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        // Stops first, then records the power-key error code.
        MmiItemManager.setTestResult(this, MmiErrorCode.LCD_LIGHT_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Finishes with RESULT_OK only after the cycle has reached maximum brightness; otherwise
        // it shows the uncompleted toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, ScreenBrightnessTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");

        setContentView(R.layout.lcd_test);
        final LinearLayout layout =
                findViewById(R.id.lcd_colors);
        if (layout == null) {
            MmiLog.error(TAG, "initParameters, layout is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        layout.setBackgroundResource(android.R.color.white);

        final TextView textMessage =
                findViewById(R.id.message);
        if (textMessage == null) {
            MmiLog.error(TAG, "initParameters, textMessage is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        textMessage.setText(R.string.lcd_light_test);
        // Queued before mPowerManager and mIsAmoLedScreen are set; the handler runs on this
        // thread's looper after onCreate returns, so both are set by the time the first message is
        // handled.
        mHandler.sendEmptyMessage(FACTORY_SCENE);

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mIsAmoLedScreen = isAmoLedScreen();
        return true;
    }

    private void setLcdBrightness(int brightness) {
        MmiLog.info(TAG, "setLcdBrightness, brightness: ", brightness,
            ", mIsAmoLedScreen: ", mIsAmoLedScreen);

        // Keeps a message that is still handled after stopping from overriding the restore values
        // set in stopTestItem.
        if (mIsTestStopped) {
            MmiLog.error(TAG, "setLcdBrightness, test has finished, "
                + "should not call setLightBrightness again");
            return;
        }

        if (mIsAmoLedScreen) {
            // On AMOLED only level 255 uses the HBM scene; every other level uses FACTORY_SCENE.
            if (brightness == MAX_BRIGHTNESS) {
                MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager, 0, FACTORY_HBM_SCENE,
                        brightness, 0);
            } else {
                MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager, 0, FACTORY_SCENE,
                        brightness, 0);
            }
        } else {
            MmiNativeManager.setLightBrightness(LIGHT_ID_BACK_LIGHT, brightness);
        }
    }

    private boolean isAmoLedScreen() {
        final boolean isTypeMatched = EXTRA_AMOLED.equals(LCD_TYPE);
        MmiLog.info(TAG, "isAmoLedScreen: ", isTypeMatched);
        return isTypeMatched;
    }
}
