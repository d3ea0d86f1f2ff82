/*
 * Runs a proximity-based ultrasonic test whose flow depends on the property
 * ro.mmi.light_fool_support_test, which defaults to true. When that mode is on, both sensors are
 * registered. Volume-down starts the test, but only if the proximity reading is far. A near
 * reading followed by a far one marks the item finished, and the next volume-down advances through
 * the base class; a press while still testing fails the item. When the mode is off, only proximity
 * is used: the text is hidden, the image is shown, testing starts in onCreate, and the item
 * advances by itself on far after near.
 */
package com.hihonor.mmitest.items.audio;

import android.hardware.Sensor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * UltrasonicTest function class.
 *
 */
public class UltrasonicTest extends UltrasonicBase {
    protected static final String CONFIG_LIGHT_FOOL_SUPPORT_TEST = "ro.mmi.light_fool_support_test";

    // After the near status has been tested and the far distance is reached,
    // the next test item will be executed automatically
    protected static final int BACK_ULTRASONIC_TEST_AUTO_NEXT_TYPE = 1;

    // After the near status has been tested and the far distance is reached,
    // the next test item will be executed by pressing the down key
    protected static final int BACK_ULTRASONIC_TEST_PRESS_DOWN_KEY_NEXT_TYPE = 2;

    /**
     * Must be set before super.onCreate, because the base init calls initFoolProofSensors, which
     * reads this flag.
     */
    private boolean mIsLightFoolproofSupported = true;

    /**
     * Set to true by the first near reading while testing and never reset, so only a later far
     * reading completes the item.
     */
    private boolean mIsNearStatusTested = false;

    private int mNextType = BACK_ULTRASONIC_TEST_PRESS_DOWN_KEY_NEXT_TYPE;

    @Override
    protected void checkApproachResult() {
        // Proximity readings before the start, or after a stop, only update the stored value.
        if (!mIsUltraTesting) {
            MmiLog.warn(mLogTag, "checkApproachResult, Not in testing procedure, just return!");
            return;
        }

        if (isApproachFarSatisfied()) {
            MmiLog.info(mLogTag, "checkApproachResult, mIsNearStatusTested is ", mIsNearStatusTested);
            // A far reading before any near reading only updates the image; the order near then
            // far finishes the item.
            if (mIsNearStatusTested) {
                MmiItemManager.setTestFinished();
                // In press-down mode the item is only marked finished here; the user's next
                // volume-down reaches startNextTestItem through the base class.
                if (BACK_ULTRASONIC_TEST_AUTO_NEXT_TYPE == mNextType) {
                    startNextTestItem();
                    return;
                }
            }

            // isShown is false while the image is still invisible from the base init, so the near
            // and far pictures change only when the light-foolproof mode is off and the image has
            // been made visible.
            if (mImageView != null && mImageView.isShown()) {
                mImageView.setBackgroundResource(R.drawable.handset_far);
            }
        } else {
            mIsNearStatusTested = true;
            if (mImageView != null && mImageView.isShown()) {
                mImageView.setBackgroundResource(R.drawable.handset_near);
            }

            MmiLog.info(mLogTag, "checkApproachResult, the near status has been tested.");
        }
    }

    protected void startUltrasonicProcess() {
        MmiLog.info(mLogTag, "startUltrasonicProcess");
        // A second start while testing counts as a failure, so in light-foolproof mode a
        // volume-down press before completion fails the item.
        if (mIsUltraTesting) {
            setProcessResultFailed(MmiErrorCode.ULTRA_TEST_FAIL, "UltraTest check failed!");
            MmiLog.error(mLogTag, "startUltrasonicProcess, test fail due to time out!");
            return;
        }

        // The far-distance precondition applies only in light-foolproof mode; otherwise testing
        // starts right away.
        if (mIsLightFoolproofSupported) {
            boolean isDistanceFar = isApproachFarSatisfied();
            if (!isDistanceFar) {
                setProcessResultFailed(getEnvironmentStatusErrorCode(), "Test environment check failed!");
                return;
            }

            if (mTextView != null) {
                mTextView.setText(getString(R.string.ultrasonic_test_starting));
            }
        }

        startUltraChecking();
    }

    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.ULTRA_TEST_POWER_KEY_IS_PRESSED;
    }

    protected int getRegisterSensorFailedErrorCode() {
        return MmiErrorCode.ULTRA_TEST_SENSOR_REGISTER_FAILED;
    }

    protected int getEnvironmentStatusErrorCode() {
        return MmiErrorCode.ULTRA_TEST_ENV_STATUS_CHECK_ERROR;
    }

    private void startUltraChecking() {
        MmiLog.info(mLogTag, "startUltraChecking");

        mIsUltraTesting = true;
        if (null != mMmiAudioManager) {
            mMmiAudioManager.setAudioParameters("mmi_test=on;ultrasonic_test=proximity");
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the sensor choice and the rest of setup see the configured
        // mode.
        mIsLightFoolproofSupported = MmiPropertyManager
                .isFeatureSupported(CONFIG_LIGHT_FOOL_SUPPORT_TEST, true);
        MmiLog.info(mLogTag, "onCreate, mIsLightFoolproofSupported: ", mIsLightFoolproofSupported);
        super.onCreate(savedInstanceState);

        if (!mIsLightFoolproofSupported) {
            if (null == mTextView) {
                MmiLog.error(mLogTag, "onCreate, mTextView is null.");
                setProcessResultFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                return;
            } else {
                mTextView.setVisibility(View.GONE);
            }

            if (null != mImageView && !mImageView.isShown()) {
                mImageView.setVisibility(View.VISIBLE);
            }

            // With no key press to start or confirm, the item advances by itself once far follows
            // near.
            mNextType = BACK_ULTRASONIC_TEST_AUTO_NEXT_TYPE;
            startUltrasonicProcess();
        }
    }

    protected boolean initFoolProofSensors() {
        // Without light-foolproof support only proximity is registered, so the light environment
        // check never fires.
        if (!mIsLightFoolproofSupported) {
            return registerSensor(Sensor.TYPE_PROXIMITY);
        }

        return super.initFoolProofSensors();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "onKeyDown, Illegal onKeyDown event, ignore it.");
            return true;
        }

        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // In non-foolproof mode, volume-down goes straight to startNextTestItem, which
                // shows a toast if the item is not finished; otherwise the base handler decides.
                if (!mIsLightFoolproofSupported) {
                    startNextTestItem();
                    return true;
                }

                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
