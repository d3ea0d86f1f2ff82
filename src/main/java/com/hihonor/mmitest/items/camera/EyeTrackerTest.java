/*
 * Runs an eye-tracker check on camera 1 that can only start while an uncalibrated magnetometer
 * shows the device is in place. onCreate either loads the parameters and registers the sensor,
 * when arriving from the previous item, or only shows the stored result. Before the start, each
 * sensor event compares the absolute Z reading with a native limit and counts consecutive matches.
 * After three matches, volume-down dims the backlight, lights the front flash and queues a delayed
 * picture. Once the picture is taken, preview restarts and each frame is polled for the feature
 * result, which either advances the item or records a failure. stopTestItem does its cleanup once,
 * restoring the lights and the IR camera state.
 */
package com.hihonor.mmitest.items.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.widget.Toast;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;

/**
 * Eye tracker test class
 *
 */
public class EyeTrackerTest extends CameraBase {
    private static final String TAG = "EyeTrackerTest";

    private static final int BRIGHTNESS_OFF = 0;

    private static final int LIGHT_ID_BACKLIGHT = 1;

    private static final int LIGHT_ID_FRONT_FLASH = 3;

    private static final int FRONT_FLASH_LIGHT_OFF = 0;

    private static final int FRONT_FLASH_LIGHT_ON = 1;

    private static final String PREFIX_TEST_RESULT = "Test Result: ";

    private static final String PREFIX_ERROR_INFO = "ErrorInfo: ";

    private static final int INDEX_COMPASS_Z_AXIS_VALUE = 2;

    private static final int INVALID_DEFAULT_VALUE = -1;

    private static final int MIN_TIMES_FOR_COMPASS_VALUE_MATCH = 3;

    /**
     * Values for setEyeTrackerTestState: starting is paired with hardware camera flag 1 in
     * setPreviewParameter, and stopping with flag 0 in stopTestItem.
     */
    private static final byte STATE_STOPPING_IR_CAMERA_TEST = 0;

    private static final byte STATE_STARTING_IR_CAMERA_TEST = 1;

    private boolean mIsCompassSensorRegistered = false;

    /**
     * Set by startTestItem and cleared by stopTestItem. While it is set, sensor events watch for
     * the device leaving its place, and the power key is ignored.
     */
    private boolean mIsTestStarted = false;

    /**
     * True from picture capture until the first defined feature result; onPreview polls only while
     * it is set.
     */
    private boolean mIsTestResultToCheck = false;

    /**
     * test has stopped
     */
    private boolean mIsTestToStop = false;

    /**
     * test has failed
     */
    private boolean mIsTestFailed = false;

    /**
     * Milliseconds between lighting the flash and the take-picture message; initParameters reads
     * it from the feature manager.
     */
    private int mDelayOfCameraShot = 0;

    /**
     * Screen brightness captured in initParameters, written back to the backlight when a started
     * test stops.
     */
    private int mCurrentBrightness = BRIGHTNESS_OFF;

    private int mCompassRawValueLimit = BRIGHTNESS_OFF;

    /**
     * Consecutive in-place readings before the start, capped at 3; volume-down starts the test
     * only at 3.
     */
    private int mCompassRawValueMatchTimes = BRIGHTNESS_OFF;

    /**
     * Latest absolute Z reading, or -1 when the event came from another sensor type.
     */
    private float mCompassRawValue = BRIGHTNESS_OFF;

    private SensorManager mSensorManager = null;

    private SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with no Z component (index 2) are dropped, leaving both the reading and the
            // counter unchanged.
            if (event == null || event.values == null || event.values.length <= INDEX_COMPASS_Z_AXIS_VALUE) {
                MmiLog.error(TAG, "onSensorChanged ignore, event is invalid");
                return;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                mCompassRawValue = Math.abs(event.values[INDEX_COMPASS_Z_AXIS_VALUE]);
            } else {
                // A value of -1 falls below any non-negative limit, so such events count as out of
                // place.
                mCompassRawValue = INVALID_DEFAULT_VALUE;
            }
            MmiLog.info(TAG, "onSensorChanged, mCompassRawValue: ", mCompassRawValue,
                    ", mIsTestStarted: ", mIsTestStarted,
                    ", mIsTestResultToCheck: ", mIsTestResultToCheck);
            if (mIsTestStarted) {
                // After the start but before result polling begins, a reading below the limit
                // fails the item with the picture-timeout code. Once polling begins, only
                // checkTestResult uses the value.
                if (!mIsTestResultToCheck
                        && mCompassRawValue < mCompassRawValueLimit) {
                    setTestFailed(MmiErrorCode.EYE_TRACKER_TEST_TAKE_PICTURE_TIMEOUT,
                            PREFIX_ERROR_INFO + getString(R.string.eye_tracker_take_picture_timeout));
                }
            } else {
                // Before the start, every valid event updates the match counter.
                checkCompassRawValue();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.EYE_TRACKER_TEST_CAMERA_OPEN_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.EYE_TRACKER_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected File getPictureFileName() {
        // The picture goes into the app's private "MMICamera" directory, named with the current
        // time in yyyyMMddHHmmss form.
        File picturePath = getDir("MMICamera", Context.MODE_PRIVATE);
        return new File(picturePath,
                "EYE_TRACKER_TEST_"
                        + MmiCommonUtil.getCurrentTime("yyyyMMddHHmmss")
                        + ".jpg");
    }

    @Override
    protected Size getTargetPictureSize() {
        return getCameraFeatureManager().getSubCameraPictureSize();
    }

    @Override
    protected void setPreviewParameter() {
        // Preview switches to mode 2 only when the feature manager reports that mode as supported.
        // The IR test state is set to starting either way.
        if (getCameraFeatureManager().isDualCameraModeSupported((byte) 2)) {
            MmiLog.error(TAG, "setPreviewParameter, switch to secondary camera");
            getCameraFeatureManager().setDualCameraPreviewMode((byte) 2);
        }

        setEyeTrackerTestState(STATE_STARTING_IR_CAMERA_TEST, (byte) 1);
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        if (mIsTestResultToCheck) {
            checkTestResult(result);
        }
    }

    @Override
    public void onPictureTaken(Image image) {
        super.onPictureTaken(image);
        // After a stop, preview is not restarted, so result polling never begins.
        if (mIsTestToStop) {
            MmiLog.info(TAG, "onPictureTaken just return, test item has been stopped");
            return;
        }

        mIsTestResultToCheck = true;
        // Restarting preview delivers the frames that onPreview polls for the feature result.
        getCameraFeatureManager().startPreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arriving from the previous item starts a fresh run. Otherwise only the recorded outcome
        // is shown, and the compass is never registered.
        if (MmiItemManager.isFromPreviousTest()) {
            initParameters();
        } else {
            showTestResult();
        }
    }

    @Override
    protected boolean initLayoutParameter() {
        setContentView(R.layout.eye_tracker_test);
        mPreviewTextureView = findViewById(R.id.preview_surface);
        // Each required view is checked in turn, and the first missing one returns false; the
        // autofocus image view is not looked up in this layout.
        if (mPreviewTextureView == null) {
            MmiLog.error(TAG, "mPreviewTextureView is null");
            return false;
        }

        mPreviewTextureView.setSurfaceTextureListener(this);
        mTitleTextView = findViewById(R.id.title_text_view);
        if (mTitleTextView == null) {
            MmiLog.error(TAG, "mTitleTextView is null");
            return false;
        }

        mHintTextView = findViewById(R.id.hint_text_view);
        if (mHintTextView == null) {
            MmiLog.error(TAG, "mHintText is null");
            return false;
        }

        return true;
    }

    @Override
    protected void setTestFailed(int errorCode, String errorInfo) {
        super.setTestFailed(errorCode, errorInfo);

        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode, ", errorInfo: ", errorInfo);
        mIsTestFailed = true;
        // Marking the item unfinished makes the volume-down handler skip its first branch and
        // reach the failed branch, which shows the power-key hint instead of advancing.
        MmiItemManager.setTestUnfinished();
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Once the test has started, the power key does nothing here beyond the base handling.
        if (mIsTestStarted) {
            MmiLog.error(TAG, "pressPowerKeyDown just return, test has started");
            return;
        }

        // Before the start, the item is marked finished. Then, unless it already stopped, it is
        // stopped and the power-key error code is recorded as the result.
        MmiItemManager.setTestFinished();
        if (mIsTestToStop) {
            MmiLog.error(TAG, "pressPowerKeyDown just return, test has stopped");
            return;
        }

        stopTestItem();
        MmiItemManager.setTestResult(this, getPowerKeyErrorCode(),
                getString(R.string.press_power_key_failed));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Null events and key repeats are consumed, so only the first press of a key acts;
        // BRIGHTNESS_OFF serves here as zero.
        if (event == null || event.getRepeatCount() > BRIGHTNESS_OFF) {
            return true;
        }

        MmiLog.info(TAG, "onKeyDown, the keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            processVolumeDownKeyEvent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * override stopTestItem
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // The base stop runs on every call, but the cleanup below runs only on the first.
        if (mIsTestToStop) {
            MmiLog.error(TAG, "test has stopped, just return");
            return;
        }

        mIsTestToStop = true;
        unregisterCompassSensor();
        setEyeTrackerTestState(STATE_STOPPING_IR_CAMERA_TEST, (byte) 0);
        // The lights are touched only if the test started, restoring the saved backlight level and
        // turning the flash off.
        if (mIsTestStarted) {
            mIsTestStarted = false;
            setLightBrightness(LIGHT_ID_BACKLIGHT, mCurrentBrightness);
            setLightBrightness(LIGHT_ID_FRONT_FLASH, FRONT_FLASH_LIGHT_OFF);
        }
    }

    /*
     * override startNextTestItem
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Stops and cleans up before reporting OK and closing the activity.
        stopTestItem();
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void checkCompassRawValue() {
        MmiLog.info(TAG, "checkCompassRawValue, compass raw value: ", mCompassRawValue);
        // For example, with a limit of 40, readings of 45 and 50 give a count of 2, and 41 makes
        // it 3, where it stays. A single 39 resets the count to 0.
        if (mCompassRawValue >= mCompassRawValueLimit) {
            if (++mCompassRawValueMatchTimes >= MIN_TIMES_FOR_COMPASS_VALUE_MATCH) {
                mCompassRawValueMatchTimes = MIN_TIMES_FOR_COMPASS_VALUE_MATCH;
            }
        } else {
            mCompassRawValueMatchTimes = BRIGHTNESS_OFF;
        }
    }

    private void showTestResult() {
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.eye_tracker_test));
        MmiLog.info(TAG, "showTestResult, errorCode: " + errorCode);
        // A nonzero stored code sets the failed and stopped flags, so later stop and power calls
        // return early, and then reports that code. A zero code shows the pass layout and marks
        // the item finished, so volume-down advances.
        if (errorCode != 0) {
            mIsTestFailed = true;
            mIsTestToStop = true;
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
        }
    }

    private void showToastHint(String hint) {
        MmiLog.info(TAG, "showToastHint, hint: ", hint);
        MmiCommonUtil.showToast(this, hint, Toast.LENGTH_SHORT);
    }

    private void initParameters() {
        // Brightness is captured before the sensor is registered, so stopTestItem can restore it.
        mCurrentBrightness = MmiCondition.getScreenBrightness(this);
        mDelayOfCameraShot = getCameraFeatureManager().getEyeTrackerShotDelay();
        mCompassRawValueLimit = MmiNativeManager.getCompassRawValueLimit();
        MmiLog.info(TAG, "initParameters, mCurrentBrightness: ", mCurrentBrightness,
                ", mDelayOfCameraShot: ", mDelayOfCameraShot,
                ", mCompassRawValueLimit: ", mCompassRawValueLimit);

        registerCompassSensor();
    }

    private void registerCompassSensor() {
        mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        // Each failure path here records a failure and returns, leaving mIsCompassSensorRegistered
        // false.
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerCompassSensor fail, mSensorManager is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    PREFIX_ERROR_INFO
                            + getString(R.string.eye_tracker_sensor_manager_unavailable));
            return;
        }

        Sensor compassSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        if (compassSensor == null) {
            MmiLog.error(TAG, "registerCompassSensor fail, compassSensor is null");
            setTestFailed(MmiErrorCode.EYE_TRACKER_TEST_COMPASS_UNAVAILABLE,
                    PREFIX_ERROR_INFO
                            + getString(R.string.eye_tracker_compass_unavailable));
            return;
        }

        // Listens at the UI delivery rate; the return value decides whether
        // unregisterCompassSensor does anything later.
        mIsCompassSensorRegistered = mSensorManager.registerListener(mEventListener,
                compassSensor, SensorManager.SENSOR_DELAY_UI);
        MmiLog.info(TAG, "registerCompassSensor, result: ", mIsCompassSensorRegistered);
        if (!mIsCompassSensorRegistered) {
            MmiLog.error(TAG, "registerCompassSensor fail");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    PREFIX_ERROR_INFO
                            + getString(R.string.eye_tracker_compass_unavailable));
        }
    }

    private void unregisterCompassSensor() {
        // Nothing to remove when registration never succeeded.
        if (!mIsCompassSensorRegistered) {
            MmiLog.warn(TAG, "unregisterCompassSensor, compass sensor was not registered before");
            return;
        }

        MmiLog.info(TAG, "unregisterCompassSensor");
        if (mSensorManager != null && mEventListener != null) {
            mSensorManager.unregisterListener(mEventListener);
            mSensorManager = null;
        }
    }

    private void setLightBrightness(int lightId, int brightness) {
        MmiLog.info(TAG, "setLightBrightness, id: ", lightId, ", brightness: ", brightness);
        MmiNativeManager.setLightBrightness(lightId, brightness);
    }

    private void updateViewWhenNotReady() {
        if (mHintTextView == null) {
            MmiLog.error(TAG, "updateViewWhenNotReady fail, mHintTextView is null");
            return;
        }

        MmiLog.info(TAG, "updateViewWhenNotReady");
        // Yellow text warns that the device is out of place.
        mHintTextView.setText(R.string.eye_tracker_device_place_mismatch);
        mHintTextView.setTextColor(Color.YELLOW);
    }

    private void setEyeTrackerTestState(byte state, byte hwCameraFlag) {
        MmiLog.info(TAG, "setEyeTrackerTestState, state: ", state,
                ", hwCameraFlag: ", hwCameraFlag);
        getCameraFeatureManager().setEyetrackerTestState(state, hwCameraFlag);
    }

    private void checkTestResult(CaptureResult result) {
        // Polls the feature test result, passing 7 as given.
        int testResult = getCameraFeatureManager().getCameraFeatureTestResult(result,
                7);
        // -999 means no result is available yet
        if (testResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }

        MmiLog.info(TAG, "checkTestResult, result: ", testResult);
        mIsTestResultToCheck = false;
        // Zero passes and advances. A nonzero result fails, with the placement mismatch added when
        // the latest reading is below the limit. For example, result 3 with reading 30 and limit
        // 40 gives "Test Result: 3", a line separator, then "ErrorInfo: " plus the mismatch text.
        if (testResult == 0) {
            startNextTestItem();
        } else if (mCompassRawValue
                < mCompassRawValueLimit) {
            MmiLog.error(TAG,
                    "checkTestResult fail, compass raw value mismatches once during test process "
                            + "with value: " + mCompassRawValue);
            setTestFailed(MmiErrorCode.EYE_TRACKER_TEST_RESULT_FAILED,
                    PREFIX_TEST_RESULT + testResult + System.lineSeparator()
                            + PREFIX_ERROR_INFO
                            + getString(R.string.eye_tracker_device_place_mismatch));
        } else {
            setTestFailed(MmiErrorCode.EYE_TRACKER_TEST_RESULT_FAILED,
                    PREFIX_TEST_RESULT + testResult);
        }
    }

    private void processVolumeDownKeyEvent() {
        MmiLog.info(TAG, "processVolumeDownKeyEvent");
        // The branch order matters: finished, then failed, then ready, else not ready. A failed
        // item is marked unfinished, so it reaches the failed branch rather than advancing.
        if (MmiItemManager.isTestFinished()) {
            startNextTestItem();
        } else if (mIsTestFailed) {
            MmiLog.info(TAG, "test failed before");
            showToastHint(getString(R.string.eye_tracker_test_powerkey_hint));
        } else if (mCompassRawValueMatchTimes
                >= MIN_TIMES_FOR_COMPASS_VALUE_MATCH) {
            if (mIsTestStarted) {
                MmiLog.info(TAG, "In testing procedure, just return!");
            } else {
                startTestItem();
            }
        } else {
            // When not ready, the counter is reset, so three fresh in-place readings are needed
            // before a start.
            mCompassRawValueMatchTimes = BRIGHTNESS_OFF;
            updateViewWhenNotReady();
            showToastHint(getString(R.string.eye_tracker_test_hint));
        }
    }

    private void startTestItem() {
        MmiLog.info(TAG, "startTestItem");
        // The flag is set first so sensor events switch to the failure watch; the picture message
        // then waits mDelayOfCameraShot milliseconds.
        mIsTestStarted = true;
        setLightBrightness(LIGHT_ID_BACKLIGHT, BRIGHTNESS_OFF);
        setLightBrightness(LIGHT_ID_FRONT_FLASH, FRONT_FLASH_LIGHT_ON);
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_TAKE_PICTURE,
                mDelayOfCameraShot);
    }
}
