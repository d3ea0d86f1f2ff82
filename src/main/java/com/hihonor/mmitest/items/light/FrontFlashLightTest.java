/*
 * Runs a front flash check in which one image button toggles the front light through
 * MmiNativeManager while a text view shows the state. initParameters attaches the click handler,
 * sends an off command and then switches the light on. Each toggle disables the button with a gray
 * image, updates the text and posts a delayed message whose arg1 carries the drawable the handler
 * applies when re-enabling. The click picks its direction by comparing the text view's string with
 * the two state strings, so the displayed text is the state record. startNextTestItem finishes
 * once the light has been turned on or MmiItemManager reports the test finished.
 */
package com.hihonor.mmitest.items.light;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * <p>
 * test front flash light
 * </p>
 *
 */
public class FrontFlashLightTest extends BaseActivity {
    /**
     * FrontFlashLightTest log tag.
     */
    private static final String TAG = "FrontFlashLightTest";

    private static final int FRONT_FLASH_LIGHT_OFF = 0;

    private static final int FRONT_FLASH_LIGHT_ON = 1;

    /**
     * Fixed light id for every setLightBrightness call here; the brightness is 0 for off and 1 for
     * on.
     */
    private static final int LIGHT_ID_FRONT_FLASH = 3;

    private static final int MSG_ENABLE_BUTTON = 0;

    /**
     * The button stays disabled and gray for this many milliseconds after each switch.
     */
    private static final long SWITCH_FLASH_LIGHT_STATE_DELAY_TIME = 500L;

    /**
     * <p> whether flash light has been turned on</p>
     */
    private boolean mIsTurnOnLight = false;

    /**
     * <p> whether test is stopped or not</p>
     */
    private boolean mIsTestStopped = false;

    private TextView mTextView = null;
    private ImageButton mSwitchButton= null;

    /**
     * On MSG_ENABLE_BUTTON, re-enables the button and applies the drawable id carried in arg1,
     * lamp_turn_on or lamp_turn_off as set by turnOnOrOffFlashLight.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            // update button state and image
            if (msg.what == MSG_ENABLE_BUTTON) {
                if (mSwitchButton != null) {
                    mSwitchButton.setEnabled(true);
                    mSwitchButton.setBackgroundResource(msg.arg1);
                } else {
                    MmiLog.error(TAG, "handleMessage, mSwitchButton is null");
                }
            }
        }
    };

    /**
     * stop the test and turn off the front flash light
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Repeated calls return early, so the message removal and the off command run only once.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, test has stopped, just return");
            return;
        }
        mIsTestStopped = true;
        // Removes a pending re-enable so the button stays disabled after the test stops.
        mHandler.removeMessages(MSG_ENABLE_BUTTON);
        setFrontFlashLightMode(FRONT_FLASH_LIGHT_OFF);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this,
            MmiErrorCode.FRONT_FLASHLIGHT_POWER_KEY_IS_PRESSED,
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (mIsTurnOnLight || MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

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

    private boolean initParameters() {
        setContentView(R.layout.front_flash_light_test);
        mTextView = findViewById(R.id.front_flash_light_description);
        mSwitchButton = findViewById(R.id.front_flash_light_img);
        if (mTextView == null || mSwitchButton == null) {
            MmiLog.error(TAG, "initParameters, mTextView or mSwitchButton is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        MmiLog.info(TAG, "initParameters");
        // Clicks after stopTestItem are logged and ignored, so the light cannot be switched on
        // again once the test has turned it off.
        mSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MmiLog.info(TAG, "onClick, button is clicked");
                if (!mIsTestStopped) {
                    checkFrontFlashLight();
                } else {
                    MmiLog.error(TAG, "onClick, test has stopped");
                }
            }
        });
        // An off command is sent before the first switch-on, which also marks the item complete
        // and posts the first re-enable message.
        setFrontFlashLightMode(FRONT_FLASH_LIGHT_OFF);
        turnOnOrOffFlashLight(true);
        return true;
    }

    /**
     * If the text matches neither state string, nothing is switched and no re-enable message is
     * posted.
     */
    private void checkFrontFlashLight() {
        if (mTextView == null) {
            MmiLog.error(TAG, "checkFrontFlashLight, mTextView or mSwitchButton is null");
            return;
        }

        MmiLog.info(TAG, "checkFrontFlashLight");
        String state = mTextView.getText().toString();
        if (getString(R.string.front_flash_light_state_turn_off).equals(state)) {
            turnOnOrOffFlashLight(true);
        } else if (getString(R.string.front_flash_light_state_turn_on).equals(state)) {
            turnOnOrOffFlashLight(false);
        } else {
            MmiLog.error(TAG, "checkFrontFlashLight, do not support this state");
        }
    }

    /**
     * set  front flash light mode.
     *
     * @param brightness -- the flash light brightness
     */
    private void setFrontFlashLightMode(int brightness) {
        MmiLog.info(TAG, "setFrontFlashLightMode, brightness: ", brightness);
        MmiNativeManager.setLightBrightness(LIGHT_ID_FRONT_FLASH, brightness);
    }

    private void turnOnOrOffFlashLight(boolean isTurnOn) {
        if (mSwitchButton == null || mTextView == null) {
            MmiLog.error(TAG, "turnOnOrOffFlashLight fail, view component is null");
            return;
        }
        MmiLog.info(TAG, "turnOnOrOffFlashLight, isTurnOn: ", isTurnOn);
        // The button is disabled here and only re-enabled by the handler after the delay, so
        // clicks during a switch are not handled.
        mSwitchButton.setEnabled(false);
        mSwitchButton.setBackgroundResource(R.drawable.lamp_gray);
        Message message = mHandler.obtainMessage();
        message.what = MSG_ENABLE_BUTTON;
        if (isTurnOn) {
            setFrontFlashLightMode(FRONT_FLASH_LIGHT_ON);
            mTextView.setText(R.string.front_flash_light_state_turn_on);
            mTextView.setTextColor(Color.GREEN);
            mIsTurnOnLight = true;
            // The drawable for the new state travels in arg1 so the handler can show it when the
            // button is re-enabled.
            message.arg1 = R.drawable.lamp_turn_on;
        } else {
            setFrontFlashLightMode(FRONT_FLASH_LIGHT_OFF);
            mTextView.setText(R.string.front_flash_light_state_turn_off);
            mTextView.setTextColor(Color.WHITE);
            message.arg1 = R.drawable.lamp_turn_off;
        }
        mHandler.sendMessageDelayed(message, SWITCH_FLASH_LIGHT_STATE_DELAY_TIME);
    }
}
