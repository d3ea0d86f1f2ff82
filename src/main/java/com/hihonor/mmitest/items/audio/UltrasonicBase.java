/*
 * An abstract activity base for ultrasonic test items that starts and stops an audio test mode and
 * fails the item when sensor readings or setup say the test conditions are not met. On creation it
 * inflates the layout, finds the text and image views, builds the audio manager and registers
 * sensors through initFoolProofSensors; each missing piece fails the item with a software or
 * sensor error code. One sensor listener sends light readings to an environment check and
 * proximity readings to the subclass's checkApproachResult. Volume-down either advances once the
 * item is finished or calls the subclass's startUltrasonicProcess, unless the item was stopped.
 * stopTestItem tears down sensors, the testing flag, pending messages and the audio mode only
 * once.
 */
package com.hihonor.mmitest.items.audio;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Ultrasonic base class.
 *
 */
public abstract class UltrasonicBase extends BaseActivity {
    /**
     * Only checkEnvironmentStatus sends this id, and clearMsgAndRestoreParameters removes it, so
     * stopping drops a failure that is still queued.
     */
    private static final int MSG_LIGHT_ENV_CHECK_ERROR = 0;

    /**
     * The light check fails only when a reading is strictly above this value and a test is
     * running.
     */
    private static final float LIGHT_THRESHOLD = 80.0f;

    /**
     * Read once, when the class loads; proximity readings at or above it count as far.
     */
    private static final float APPROACH_THRESHOLD = MmiPropertyManager
            .getApproachThreshold();

    protected String mLogTag = getClass().getSimpleName();

    protected MmiAudioManager mMmiAudioManager = null;

    protected TextView mTextView = null;

    protected ImageView mImageView = null;

    protected boolean mIsUltraTesting = false;

    /**
     * Set by stopTestItem and never cleared in this class, so after a stop, later stop calls skip
     * teardown and volume-down cannot restart the process.
     */
    private boolean mIsTestStopped = false;

    /**
     * Overwritten before any check reads it, because checkEnvironmentStatus runs only after a
     * light event has stored its reading.
     */
    private float mCurrentLightValue = LIGHT_THRESHOLD + 1.0f;

    /**
     * Starts just below the threshold, so isApproachFarSatisfied returns false until the first
     * proximity reading arrives.
     */
    private float mCurrentApproachValue = APPROACH_THRESHOLD - 1.0f;

    private SensorManager mSensorManager = null;

    /**
     * The failure is posted here rather than raised inside the sensor callback, so
     * setProcessResultFailed runs later from the message queue.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (null == msg) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null.");
                return;
            }

            MmiLog.info(mLogTag, "handleMessage, msg id: ", msg.what);

            switch (msg.what) {
                case MSG_LIGHT_ENV_CHECK_ERROR:
                    setProcessResultFailed(getEnvironmentStatusErrorCode(), "Test environment check failed!");
                    break;
                default:
                    break;
            }
        }
    };

    private SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.sensor == null
                    || event.values == null || event.values.length <= 0) {
                MmiLog.error(mLogTag, "onSensorChanged, event is illegal");
                return;
            }

            // Only the first value is used; for the light and proximity sensors Android reports
            // lux and distance there.
            float sensorValue = event.values[0];
            int sensorType = event.sensor.getType();
            MmiLog.info(mLogTag, "onSensorChanged, type: ", sensorType, ", value: ", sensorValue);

            switch (sensorType) {
                case Sensor.TYPE_LIGHT:
                    mCurrentLightValue = sensorValue;
                    checkEnvironmentStatus();
                    break;
                case Sensor.TYPE_PROXIMITY:
                    MmiLog.info(mLogTag, "onSensorChanged, mCurrentApproachValue: ",
                            mCurrentApproachValue);
                    // The reading is stored before checkApproachResult so the subclass's
                    // isApproachFarSatisfied sees the new value; the log above shows the previous
                    // one.
                    mCurrentApproachValue = sensorValue;
                    checkApproachResult();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // do nothing
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Null and auto-repeat events are consumed without action, so holding volume-down acts
        // only once.
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "onKeyDown, Illegal onKeyDown event, ignore it.");
            return true;
        }

        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                processVolumeDownKeyEvent();
                // Consumed here, so the key does not also change the system volume.
                return true;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The old result is cleared first because a failing init writes a fresh result through
        // setProcessResultFailed.
        MmiItemManager.clearTestResult(this);
        if (initUltrasonicParameters()) {
            MmiLog.info(mLogTag, "onCreate, init test parameter ok.");
        } else {
            MmiLog.error(mLogTag, "onCreate, init test parameter fail.");
        }
    }

    protected abstract void startUltrasonicProcess();

    protected void startNextTestItem() {
        super.startNextTestItem();
        // If the item is not finished yet, the user stays on this screen and only sees a toast.
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * The parent's stopTestItem runs on every call; the flag guards only this class's teardown.
     */
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem abort, item has been stopped");
            return;
        }

        mIsTestStopped = true;
        // This also sets the sensor manager to null, which makes later unregister calls do
        // nothing.
        unRegisterSensors();
        mIsUltraTesting = false;
        clearMsgAndRestoreParameters();
    }

    /**
     * Power key is a failure: the item is stopped first, then the subclass's error code is
     * recorded.
     */
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, getPowerKeyErrorCode(), getString(R.string.press_power_key_failed));
    }

    abstract protected int getPowerKeyErrorCode();

    abstract protected int getRegisterSensorFailedErrorCode();

    abstract protected int getEnvironmentStatusErrorCode();

    /**
     * Called for every valid proximity event, after mCurrentApproachValue has been updated.
     */
    abstract protected void checkApproachResult();

    /**
     * The steps run in order and stop at the first failure, which returns false after
     * setProcessResultFailed has stopped the item; sensors are registered last, so the listener
     * starts only after the views and audio manager exist.
     */
    protected boolean initUltrasonicParameters() {
        MmiLog.info(mLogTag, "initUltrasonicParameters");

        setContentView(R.layout.ultrasonic_test);

        mTextView = findViewById(R.id.ultra_test);
        if (null == mTextView) {
            MmiLog.error(mLogTag, "initUltrasonicParameters, mTextView is null.");
            setProcessResultFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        mImageView = findViewById(R.id.ultra_approach_test);
        if (null == mImageView) {
            MmiLog.error(mLogTag, "initUltrasonicParameters, mImageView is null.");
            setProcessResultFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        } else {
            // The image starts hidden; while it stays hidden, isShown returns false.
            mImageView.setVisibility(View.INVISIBLE);
        }

        mMmiAudioManager = new MmiAudioManager(this);
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(mLogTag, "initUltrasonicParameters, the audio manager is unavailable");
            setProcessResultFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (null == mSensorManager) {
            MmiLog.error(mLogTag, "initUltrasonicParameters, mSensormanager is null!");
            setProcessResultFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "Sensormanager is null!");
            return false;
        }

        if (!initFoolProofSensors()) {
            MmiLog.error(mLogTag, "initUltrasonicParameters, approach or light sensor init error!");
            setProcessResultFailed(getRegisterSensorFailedErrorCode(), "Sensor register fail!");
            return false;
        }

        return true;
    }

    protected boolean registerSensor(int sensorType) {
        boolean isRegisterSensorSuccess = false;
        // getDefaultSensor returns null when the device has no sensor of this type.
        Sensor sensor = mSensorManager.getDefaultSensor(sensorType);
        if (null == sensor) {
            MmiLog.error(mLogTag, "registerSensor, sensor is null.");
            return isRegisterSensorSuccess;
        }

        // The listener receives events at the UI rate for as long as it stays registered.
        isRegisterSensorSuccess = mSensorManager.registerListener(mEventListener, sensor,
                SensorManager.SENSOR_DELAY_UI);
        MmiLog.info(mLogTag, "registerSensor: ", isRegisterSensorSuccess, ", type: ", sensorType);

        return isRegisterSensorSuccess;
    }

    protected boolean initFoolProofSensors() {
        // The && stops early: if proximity fails, light is not tried. If light fails after
        // proximity succeeded, setProcessResultFailed calls stopTestItem, which removes the
        // proximity listener.
        return registerSensor(Sensor.TYPE_PROXIMITY) && registerSensor(Sensor.TYPE_LIGHT);
    }

    /**
     * The item is stopped before the result is recorded, so sensors and the audio mode are off
     * when the failure is stored.
     */
    protected void setProcessResultFailed(int errorCode, String errorInfo) {
        MmiLog.error(mLogTag, "setProcessResultFailed, errorCode: ", errorCode,
                ", errorInfo: ", errorInfo);

        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    protected boolean isApproachFarSatisfied() {
        MmiLog.info(mLogTag, "isApproachFarSatisfied, mCurrentApproachValue: ",
                mCurrentApproachValue, ", APPROACH_THRESHOLD: ", APPROACH_THRESHOLD);

        // The comparison is inclusive: with a threshold of 5.0, a reading of 5.0 is far and 4.9 is
        // near.
        return mCurrentApproachValue >= APPROACH_THRESHOLD;
    }

    protected void clearMsgAndRestoreParameters() {
        MmiLog.info(mLogTag, "clearMsgAndRestoreParameters");

        mHandler.removeMessages(MSG_LIGHT_ENV_CHECK_ERROR);
        if (null != mMmiAudioManager) {
            // The audio mode is set off even if it was never turned on; the call is skipped only
            // when the audio manager was never created.
            mMmiAudioManager.setAudioParameters("mmi_test=off");
        }
    }

    private void checkEnvironmentStatus() {
        MmiLog.info(mLogTag, "checkEnvironmentStatus, mCurrentLightValue: ",
                mCurrentLightValue, ", mIsUltraTesting: ", mIsUltraTesting);

        // For example, while testing, 80.0 passes and 80.5 posts a failure; when not testing, any
        // level is ignored.
        if (mCurrentLightValue > LIGHT_THRESHOLD && mIsUltraTesting) {
            mHandler.sendEmptyMessage(MSG_LIGHT_ENV_CHECK_ERROR);
        }
    }

    private void processVolumeDownKeyEvent() {
        MmiLog.info(mLogTag, "processVolumeDownKeyEvent");

        // Checking for finished first lets volume-down advance after success, even though
        // startNextTestItem then stops the item.
        if (MmiItemManager.isTestFinished()) {
            startNextTestItem();
        } else if (mIsTestStopped) {
            MmiLog.info(mLogTag, "processVolumeDownKeyEvent, test has been stopped, do nothing.");
        } else {
            startUltrasonicProcess();
        }
    }

    private void unRegisterSensors() {
        MmiLog.info(mLogTag, "unRegisterSensors");

        // The null check makes repeated calls harmless after the manager has been cleared.
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(mEventListener);
            mSensorManager = null;
        }
    }
}
