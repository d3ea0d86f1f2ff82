/*
 * Runs an interactive flash light check that drives the light through MmiNativeManager and records
 * whether each required flash has been exercised. onCreate calls initParameters, which switches
 * the light off, resets the on flags and calls updateView. updateView hides the buttons the single
 * or double mode does not use, lights the first flash, marks it tested, disables the buttons and
 * posts a delayed re-enable message. Each click maps the view id to a light value, toggles or
 * swaps the light, disables the buttons again and posts the same message. startNextTestItem
 * finishes when isCheckCompleted holds or MmiItemManager reports the test finished, and
 * stopTestItem switches the light off on its first call.
 */
package com.hihonor.mmitest.items.light;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * <p>
 * test flash light
 * </p>
 *
 */
public class FlashLightTest extends BaseActivity {
    /**
     * FlashLightTest log tag
     */
    private static final String TAG = "FlashLightTest";

    /**
     * Fixed light id passed as the first argument of every setLightBrightness call in this class;
     * only the brightness argument varies.
     */
    private static final int LIGHT_ID_FLASH_LIGHT = 2;

    /**
     * Brightness value used to switch the flash off. It is also what getLightIdByButtonId returns
     * for an unknown view id, which checkFlashLight then drops in its default branch.
     */
    private static final int FLASH_LIGHT_OFF = 0;

    /**
     * Like the two constants below, this serves both as the brightness value sent to the native
     * layer and as the light id that checkFlashLight and bindFlashLightButton switch on.
     */
    private static final int FLASH_LIGHT_ID = 5;

    private static final int FLASH_LIGHT_ONE_ID = 6;

    private static final int FLASH_LIGHT_TWO_ID = 9;

    private static final String FEATURE_DOUBLE_FLASH = "ro.mmi.support_double_flash";

    /**
     * Read once when the class is loaded, so the single or double layout and completion rule stay
     * fixed for the life of the process.
     */
    private static final boolean IS_SUPPORT_DOUBLE_FLASH_LIGHT = MmiPropertyManager
        .isFeatureSupported(FEATURE_DOUBLE_FLASH, false);

    private static final int MSG_ENABLE_BUTTON = 0;

    /**
     * Buttons stay disabled for this many milliseconds after every switch, so no second click is
     * handled within 500 ms of a change.
     */
    private static final long ENABLE_BUTTON_DELAY_TIME = 500L;

    /**
     * <p> whether flash light is on... for single flash light test</p>
     */
    private boolean mIsFlashLightOn = false;

    /**
     * <p> whether flash light one is on... for double flash light test</p>
     */
    private boolean mIsFlashLightOneOn = false;

    /**
     * <p> whether flash light two is on... for double flash light test</p>
     */
    private boolean mIsFlashLightTwoOn = false;

    /**
     * <p> whether button is tested... for single flash light test</p>
     */
    private boolean mIsButtonTested = false;

    /**
     * <p> whether button one is tested... for double flash light test</p>
     */
    private boolean mIsButtonOneTested = false;

    /**
     * <p> whether button two is tested... for double flash light test</p>
     */
    private boolean mIsButtonTwoTested = false;

    /**
     * <p> whether test is stopped or not</p>
     */
    private boolean mIsTestStopped = false;

    /**
     * Used only in single mode. All three buttons must still exist in the layout, because
     * initParameters fails if any is missing.
     */
    private Button mButton = null;

    private Button mButtonOne = null;

    private Button mButtonTwo = null;

    /**
     * Re-enables whichever button set the current mode uses. It is created without a Looper
     * argument, so it runs on the thread that builds the activity.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            // update button state
            if (msg.what == MSG_ENABLE_BUTTON) {
                if (IS_SUPPORT_DOUBLE_FLASH_LIGHT) {
                    updateButtonOneAndTwoState(true);
                } else {
                    updateButtonState(true);
                }
            }
        }
    };

    /**
     * One listener is shared by all three buttons. Clicks after stopTestItem are ignored, so a
     * late tap cannot light the flash after it was switched off.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == null) {
                MmiLog.error(TAG, "onClick, view is null");
                return;
            }
            MmiLog.info(TAG, "onClick, button is clicked");
            if (!mIsTestStopped) {
                // Example: a tap on flash_light_button_1 maps to 6, and checkFlashLight routes it
                // to updateStateWhenHaveTwoLight(6).
                checkFlashLight(getLightIdByButtonId(view.getId()));
            } else {
                MmiLog.error(TAG, "onClick, test has stopped");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The old result is cleared before initParameters, so a software error recorded there is
        // the one that remains.
        MmiItemManager.clearTestResult(this);
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, init test parameter success");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // The light is switched off before the power-key failure result is recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.FLASHLIGHT_POWER_KEY_IS_PRESSED,
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Guards repeated calls from pressPowerKeyDown and startNextTestItem, so the light-off
        // command and message removal run only once.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, test has stopped, just return");
            return;
        }
        mIsTestStopped = true;
        // Drops a pending re-enable message so buttons do not come back to life after the test
        // stops.
        mHandler.removeMessages(MSG_ENABLE_BUTTON);
        setFlashLightMode(FLASH_LIGHT_OFF);
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (isCheckCompleted() || MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Returns false and records a software error when any button view is missing. Otherwise the
     * light is switched off and the flags are reset before updateView lights the first flash.
     */
    private boolean initParameters() {
        setContentView(R.layout.flash_light_test);
        mButton = findViewById(R.id.flash_light_button);
        mButtonOne = findViewById(R.id.flash_light_button_1);
        mButtonTwo = findViewById(R.id.flash_light_button_2);
        if (mButton == null || mButtonOne == null || mButtonTwo == null) {
            MmiLog.error(TAG, "initParameters, mButton or mButtonOne or mButtonTwo is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        MmiLog.info(TAG, "initParameters");
        // turn off flash light
        setFlashLightMode(FLASH_LIGHT_OFF);
        mIsFlashLightOn = false;
        mIsFlashLightOneOn = false;
        mIsFlashLightTwoOn = false;
        // show UI
        updateView();
        return true;
    }

    private void updateButtonOneAndTwoState(boolean isEnabled) {
        if (mButtonOne == null || mButtonTwo == null) {
            MmiLog.error(TAG, "updateButtonOneAndTwoState, mButtonOne or mButtonTwo is null");
            return;
        }
        MmiLog.info(TAG, "updateButtonOneAndTwoState, isEnabled: ", isEnabled);
        mButtonOne.setEnabled(isEnabled);
        mButtonTwo.setEnabled(isEnabled);
    }

    private void updateButtonState(boolean isEnabled) {
        if (mButton == null) {
            MmiLog.error(TAG, "updateButtonState, mButton is null");
            return;
        }
        MmiLog.info(TAG, "updateButtonState, isEnabled: ", isEnabled);
        mButton.setEnabled(isEnabled);
    }

    /**
     * In single mode the light starts on and mIsButtonTested is set at once, so isCheckCompleted
     * is already true before any click. In double mode light one starts on and counts as tested,
     * so only a switch to light two remains. Light one is green and light two red.
     */
    private void updateView() {
        // invalid view when init
        if (mButton == null || mButtonOne == null || mButtonTwo == null) {
            MmiLog.error(TAG, "updateView, button is null");
            return;
        }
        if (IS_SUPPORT_DOUBLE_FLASH_LIGHT) {
            MmiLog.info(TAG, "updateView, double flash light test");
            mButton.setVisibility(View.GONE);
            bindFlashLightButton(FLASH_LIGHT_ONE_ID);
            bindFlashLightButton(FLASH_LIGHT_TWO_ID);

            // Light one is sent directly without an off command first, since initParameters has
            // just sent one.
            setFlashLightMode(FLASH_LIGHT_ONE_ID);
            mIsFlashLightOneOn = true;
            mIsButtonOneTested = true;
            mButtonOne.setBackgroundColor(Color.GREEN);
            mButtonTwo.setBackgroundColor(Color.RED);
            updateButtonOneAndTwoState(false);
        } else {
            MmiLog.info(TAG, "updateView, single flash light test");
            bindFlashLightButton(FLASH_LIGHT_ID);
            mButtonOne.setVisibility(View.GONE);
            mButtonTwo.setVisibility(View.GONE);

            setFlashLightMode(FLASH_LIGHT_ID);
            mIsFlashLightOn = true;
            mIsButtonTested = true;
            mButton.setBackgroundColor(Color.GREEN);
            updateButtonState(false);
        }

        // enable button after 0.5s
        mHandler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTON, ENABLE_BUTTON_DELAY_TIME);
    }

    /**
     * set flash light mode.
     *
     * @param brightness -- the flash light brightness
     */
    private void setFlashLightMode(int brightness) {
        // Only path to the hardware in this class: every on, off and swap ends here with the fixed
        // light id.
        MmiLog.info(TAG, "setFlashLightMode, brightness: ", brightness);
        MmiNativeManager.setLightBrightness(LIGHT_ID_FLASH_LIGHT, brightness);
    }

    /**
     * An unsupported type records a software error but does not stop setup; the other bindings and
     * the initial light-on still run.
     */
    private void bindFlashLightButton(int buttonType) {
        MmiLog.info(TAG, "bindFlashLightButton, buttonId: ", buttonType);
        switch (buttonType) {
            case FLASH_LIGHT_ID:
                if (mButton == null) {
                    MmiLog.error(TAG, "bindFlashLightButton, mButton is null");
                    return;
                }
                mButton.setOnClickListener(mListener);
                break;
            case FLASH_LIGHT_ONE_ID:
                if (mButtonOne == null) {
                    MmiLog.error(TAG, "bindFlashLightButton, mButtonOne is null");
                    return;
                }
                mButtonOne.setOnClickListener(mListener);
                break;
            case FLASH_LIGHT_TWO_ID:
                if (mButtonTwo == null) {
                    MmiLog.error(TAG, "bindFlashLightButton, mButtonTwo is null");
                    return;
                }
                mButtonTwo.setOnClickListener(mListener);
                break;
            default:
                MmiLog.error(TAG, "bindFlashLightButton, do not support this id");
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    /**
     * Translates a clicked view id into the light value. Unknown ids yield FLASH_LIGHT_OFF (0).
     */
    private int getLightIdByButtonId(int buttonId) {
        int lightId = FLASH_LIGHT_OFF;
        switch (buttonId) {
            case R.id.flash_light_button:
                MmiLog.info(TAG, "getLightIdByButtonId, buttonId is flash_light_button_id");
                lightId = FLASH_LIGHT_ID;
                break;
            case R.id.flash_light_button_1:
                MmiLog.info(TAG, "getLightIdByButtonId, buttonId is flash_light_button_1_id");
                lightId = FLASH_LIGHT_ONE_ID;
                break;
            case R.id.flash_light_button_2:
                MmiLog.info(TAG, "getLightIdByButtonId, buttonId is flash_light_button_2_id");
                lightId = FLASH_LIGHT_TWO_ID;
                break;
            default:
                MmiLog.error(TAG, "getLightIdByButtonId, do not support this id");
                break;
        }
        return lightId;
    }

    /**
     * Posts the re-enable message on every path, including an illegal id where no button was
     * disabled.
     */
    private void checkFlashLight(int lightId) {
        MmiLog.info(TAG, "checkFlashLight, lightId: ", lightId);
        switch (lightId) {
            case FLASH_LIGHT_ID:
                updateStateWhenHaveOneLight();
                break;
            case FLASH_LIGHT_ONE_ID:
            case FLASH_LIGHT_TWO_ID:
                updateStateWhenHaveTwoLight(lightId);
                break;
            default:
                MmiLog.error(TAG, "checkFlashLight, lightId is illegal");
                break;
        }

        // enable button after 0.5s
        mHandler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTON, ENABLE_BUTTON_DELAY_TIME);
    }

    /**
     * Toggles the single light. A click while on turns it off and paints the button red. A click
     * while off turns it on, paints it green and marks it tested. Either way the button is
     * disabled until the delayed message.
     */
    private void updateStateWhenHaveOneLight() {
        if (mButton == null) {
            MmiLog.error(TAG, "updateStateWhenHaveOneLight, mButton is null");
            return;
        }

        MmiLog.info(TAG, "updateStateWhenHaveOneLight, mIsFlashLightOn: ", mIsFlashLightOn);
        if (mIsFlashLightOn) { // is on
            // turn off
            setFlashLightMode(FLASH_LIGHT_OFF);
            mIsFlashLightOn = false;
            mButton.setBackgroundColor(Color.RED);
        } else { // is off
            // turn on
            setFlashLightMode(FLASH_LIGHT_ID);
            mIsFlashLightOn = true;
            mButton.setBackgroundColor(Color.GREEN);
            mIsButtonTested = true;
        }
        updateButtonState(false);
    }

    /**
     * A click on the button whose light is on swaps to the other light; a click on the button
     * whose light is off lights that one. Example from the initial state (light one on): tapping
     * button one calls turnOnFlashLightTwo; then tapping button two, now on, calls
     * turnOnFlashLightOne.
     */
    private void updateStateWhenHaveTwoLight(int lightId) {
        if (mButtonOne == null || mButtonTwo == null) {
            MmiLog.error(TAG, "updateStateWhenHaveTwoLight, mButtonOne or mButtonTwo is null");
            return;
        }

        MmiLog.info(TAG, "updateStateWhenHaveTwoLight, lightId: ", lightId);
        if (lightId == FLASH_LIGHT_ONE_ID) {
            MmiLog.info(TAG, "updateStateWhenHaveTwoLight, mIsFlashLightOneOn: ",
                mIsFlashLightOneOn);
            if (mIsFlashLightOneOn) { // light one is on
                // turn on light two and turn off light one
                turnOnFlashLightTwo();
            } else { // light one is off
                // turn on light one and turn off light two
                turnOnFlashLightOne();
            }
        } else {
            MmiLog.info(TAG, "updateStateWhenHaveTwoLight, mIsFlashLightTwoOn: ",
                mIsFlashLightTwoOn);
            if (mIsFlashLightTwoOn) { // light two is on
                // turn on light one and turn off light two
                turnOnFlashLightOne();
            } else { // light two is off
                // turn on light two and turn off light one
                turnOnFlashLightTwo();
            }
        }
        updateButtonOneAndTwoState(false);
    }

    private void turnOnFlashLightOne() {
        MmiLog.info(TAG, "turnOnFlashLightOne");
        // An off command is sent before the new value, so the other flash is cleared before this
        // one is selected.
        setFlashLightMode(FLASH_LIGHT_OFF);
        setFlashLightMode(FLASH_LIGHT_ONE_ID);
        // Exactly one of the two on flags is true after either turn-on method.
        // updateStateWhenHaveTwoLight, the only caller, has already checked both buttons for null.
        mIsFlashLightOneOn = true;
        mIsFlashLightTwoOn = false;
        mIsButtonOneTested = true;
        mButtonOne.setBackgroundColor(Color.GREEN);
        mButtonTwo.setBackgroundColor(Color.RED);
    }

    private void turnOnFlashLightTwo() {
        MmiLog.info(TAG, "turnOnFlashLightTwo");
        // Same off-then-set order as turnOnFlashLightOne, with the flags and colours mirrored.
        setFlashLightMode(FLASH_LIGHT_OFF);
        setFlashLightMode(FLASH_LIGHT_TWO_ID);
        mIsFlashLightOneOn = false;
        mIsFlashLightTwoOn = true;
        mIsButtonTwoTested = true;
        mButtonOne.setBackgroundColor(Color.RED);
        mButtonTwo.setBackgroundColor(Color.GREEN);
    }

    /**
     * Double mode needs both lights to have been switched on at least once; single mode needs only
     * the one flag.
     */
    private boolean isCheckCompleted() {
        MmiLog.info(TAG, "isCheckCompleted");
        if (IS_SUPPORT_DOUBLE_FLASH_LIGHT) {
            return mIsButtonOneTested && mIsButtonTwoTested;
        } else {
            return mIsButtonTested;
        }
    }
}
