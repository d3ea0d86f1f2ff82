/*
 * Runs a factory SAR sensor test as an activity. A trigger starts each step: the volume-down key,
 * an on-screen button or a matched scene, chosen by a system property. Each trigger first checks
 * that the accelerometer tilt and ambient light fit the configured thresholds, then sends one
 * calibration command, read from the native calibrate-type string, to the background
 * HandlerThread. The main-thread mHandler checks each calibration result after a delay; once every
 * command has succeeded, it registers the SAR sensor, and the test passes only after the sensor
 * has reported both the far value and the near value. Failures go through setTestFailed, which
 * first calls stopTestItem to cancel pending messages, unregister sensors and quit the worker
 * thread. Flags such as mIsSensorStartCheck, mIsCalibrating and mTestIndex carry the state between
 * these callbacks.
 */
package com.hihonor.mmitest.items.sensor;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiSensorManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Detects the state of SAR sensor.
 */
public class SarSensorTest extends BaseActivity implements MmiSceneListener {
    private static final String TAG = "SarSensorTest";

    private static final int AXIS_X = 0;

    private static final int AXIS_Y = 1;

    private static final int AXIS_Z = 2;

    private static final int SENSOR_VALUE_ARRAY_LENGTH = 3;

    private static final int POWER_SQUARE = 2;

    private static final int STATUS_SAR_SENSOR_FAR = 0;

    /**
     * Number of SAR channels, read from a system property with a default of 1; it fixes the value
     * that counts as the near status.
     */
    private static final int CHANNEL_NUMBER = MmiPropertyManager.getIntResult(SarSensorTest.CONFIG_SAR_CHANNEL_NUMBER,
        SarSensorTest.SAR_SENSOR_CHANNEL_NUMBER_DEFAULT);

    /**
     * Near status has one bit set per channel: 1 channel gives 2^1 - 1 = 1, and 3 channels give
     * 2^3 - 1 = 7. Far is 0, so a reading with only some channels near, such as 3 out of 7,
     * matches neither status.
     */
    private static final int STATUS_SAR_SENSOR_NEAR = (int) Math.pow(POWER_SQUARE, CHANNEL_NUMBER) - 1;

    /**
     * Message ids 0 to 4 are handled by mHandler on the main thread; MSG_START_CALIBRATE is
     * handled by mSarCalibrateHandler on the calibration thread.
     */
    private static final int MSG_CHECK_CALIBRATE_RESULT = 0;

    private static final int MSG_CHECK_TEST_RESULT = 1;

    private static final int MSG_CHECK_SENSOR_VALUE = 2;

    private static final int MSG_WAIT_FOR_STABLE_ENVIRONMENT = 3;

    private static final int MSG_FOOL_PROOF_SENSOR_CHECK = 4;

    private static final int MSG_START_CALIBRATE = 5;

    /**
     * Number of one-second far/near checks allowed in button mode before the test fails.
     */
    private static final int MAX_COUNT_SENSOR_DATA_CHECK = 20;

    private static final long CHECK_SAR_SENSOR_TEST_RESULT_DELAY_TIME = 1000;

    private static final long WAIT_FOR_STABLE_ENVIRONMENT_DELAY_TIME = 2000L;

    /**
     * Button states passed to updateButtonState. STATE_INVALID is only the starting value, so the
     * first real state is never skipped as a repeat.
     */
    private static final int STATE_INVALID = -1;

    private static final int STATE_VALUE_MISMATCHED = 0;

    private static final int STATE_VALUE_MATCHED = 1;

    private static final int STATE_CALIBRATING = 2;

    private static final int STATE_CALIBRATION_FAILED = 3;

    private static final int STATE_CALIBRATION_SUCCESS = 4;

    /**
     * Calibrate-type token that is never run as a command. It sets mIsCommonTestWay, which makes
     * the test finish as soon as calibration succeeds, without the far/near check.
     */
    private static final int FLAG_COMMON_TEST_WAY = 999;

    private static final int SAR_SENSOR_CHANNEL_NUMBER_DEFAULT = 1;

    /**
     * Default expected Y-axis tilt in degrees; calibrate-type token 3 overrides it.
     */
    private static final int FOOL_PROOF_GRAVITY_SENSOR_Y_THRESHOLD = -45;

    /**
     * Default highest light reading that still passes; calibrate-type token 4 overrides it.
     */
    private static final int FOOL_PROOF_LIGHT_SENSOR_THRESHOLD = 10;

    /**
     * Allowed distance in degrees between the median filtered tilt and the expected tilt. With -45
     * the median must lie in [-53, -37].
     */
    private static final int GRAVITY_Y_AXIS_DEGREE_THRESHOLD = 8;

    /**
     * Weight of the newest angle in the low-pass filter of filterAlgorithm; the previous filtered
     * value gets the remaining 0.5.
     */
    private static final float ALPHA_VALUE = 0.5f;

    private static final int MAX_LENGTH_GRAVITY_QUEUE = 9;

    private static final String CONFIG_SAR_SENSOR_START_TYPE = "ro.mmi.sar_sensor_start_type";

    private static final String CONFIG_SAR_CHANNEL_NUMBER = "ro.mmi.sar_sensor_channel_num";

    private static final String FEATURE_UX_CUSTOMIZE = "ro.mmi.support_sar_sensor_ux_customize";

    private static final String CONFIG_FOLL_PROOF = "ro.mmi.sar_support_fool_proofing_list";

    /**
     * Read once when the class loads and matched by substring. Any value containing "gravity" or
     * "light" enables that check; the default enables only the gravity check.
     */
    private static final String FOOL_PROOF_CONDITION = MmiPropertyManager.getStringResult(CONFIG_FOLL_PROOF, "gravity");

    private static final boolean IS_SUPPORT_GRAVITY_CHECK = FOOL_PROOF_CONDITION.contains("gravity");

    private static final boolean IS_SUPPORT_LIGHT_CHECK = FOOL_PROOF_CONDITION.contains("light");

    /**
     * Positions in the space-separated calibrate-type string that hold thresholds instead of
     * calibration commands.
     */
    private static final int INDEX_GRAVITY_SENSOR_Y_THRESHOLD = 3;

    private static final int INDEX_LIGHT_SENSOR_THRESHOLD = 4;

    /**
     * Failed fool-proof attempts allowed; the third one ends the test through setSensorStateError.
     */
    private static final int MAX_FAIL_TRY_TIMES = 3;

    private static final int START_TYPE_BUTTON = 1;

    private static final int START_TYPE_VOLUME_KEY = 2;

    private static final int START_TYPE_SCENE = 6;

    private static final int SCENE_ID = 1;

    /**
     * Vendor sensor type used to register the SAR listener, to fetch the manufacture sensor list
     * and to query the native calibrate type and delay.
     */
    private static final int SENSOR_TYPE_SAR = 65541;

    private static final int SENSOR_TEST_SUCCESS = 0;

    private static final int SENSOR_NOT_TEST = -1;

    private static final int ERROR_CODE_SAR_SENSOR_FAIL = 702001001;

    private static final int ERROR_CODE_POWER_KEY_FAIL = 702040101;

    private static final int ERROR_CODE_SAR_SENSOR_NEAR_FAR_FAIL = 702040103;

    private static final int ERROR_CODE_SAR_SENSOR_FAR_FAIL = 702040104;

    private static final int ERROR_CODE_SAR_SENSOR_NEAR_FAIL = 702040105;

    private static final int ERROR_CODE_SAR_SENSOR_GRAVITY_CHECK_FAIL = 702040106;

    private static final int ERROR_CODE_SAR_SENSOR_LIGHT_CHECK_FAIL = 702040107;

    private static final int ERROR_CODE_SAR_SENSOR_GRAVITY_LIGHT_CHECK_FAIL = 702040108;

    private static final int ERROR_CODE_SAR_SENSOR_CALIBRATE_FAIL = 702040200;

    private int mGravitySensorThresholdY = FOOL_PROOF_GRAVITY_SENSOR_Y_THRESHOLD;

    private float[] mAccelerometerValues = new float[SENSOR_VALUE_ARRAY_LENGTH];

    /**
     * Low-pass filtered Y-axis angle in degrees. Zero means no reading has been filtered yet; see
     * filterAlgorithm.
     */
    private double mGravityFilterValueY = 0.0d;

    /**
     * The gravity and light pass flags start true, so a disabled check never blocks.
     * initTestCondition clears the flag of each enabled check until a passing reading arrives.
     */
    private boolean mIsGravityCheckedPass = true;

    /**
     * Sliding window of the most recent filtered angles, at most MAX_LENGTH_GRAVITY_QUEUE of them,
     * with the oldest dropped first.
     */
    private LinkedList<Double> mGravityDataQueueList = new LinkedList<>();

    private int mFoolProofLightSensorThreshold = FOOL_PROOF_LIGHT_SENSOR_THRESHOLD;

    /**
     * Counts the fool-proof attempts that found gravity or light failing; only stopTestItem resets
     * it.
     */
    private int mFoolProofSensorCheckTimes = 0;

    private boolean mIsLightCheckedPass = true;

    private TextView mHintText = null;

    private Button mStartButton = null;

    /**
     * Calibration commands in the order they appear in the calibrate-type string; mTestIndex
     * points at the next one to run.
     */
    private LinkedList<Integer> mCalibrationFeatures = new LinkedList<>();

    private int mStartButtonState = STATE_INVALID;

    /**
     * Command most recently issued, which showTestFailed appends to the error info.
     */
    private int mTestCmd = 0;

    /**
     * Index of the next calibration command. The worker thread increments it after issuing each
     * command, so it equals mCalibrationFeatures.size() once the last command has gone out.
     */
    private int mTestIndex = 0;

    /**
     * One-second far/near checks still left in button mode; it also supplies the count shown in
     * the hint text.
     */
    private int mTestTimeCount = MAX_COUNT_SENSOR_DATA_CHECK;

    /**
     * Set only by stopTestItem. It makes later stop calls return early and sends any later trigger
     * to startNextTestItem.
     */
    private boolean mIsTestStopped = false;

    /**
     * True from startCalibrate until checkSarSensorCalibrateResult handles the result, so a second
     * command cannot start while one is running.
     */
    private boolean mIsCalibrating = false;

    /**
     * These flags latch true when the SAR sensor reports far or near and are never cleared. Each
     * status therefore needs to be seen only once, at any time after registration.
     */
    private boolean mIsFarStatusPass = false;

    private boolean mIsNearStatusPass = false;

    /**
     * Set when the first calibration step begins. From then on a single failing gravity or light
     * reading also clears mIsSensorCheckedPass, and triggers skip the two-second wait.
     */
    private boolean mIsSensorStartCheck = false;

    // Phone is not placed in jig if there are any sensor checks failed.
    private boolean mIsSensorCheckedPass = true;

    // Set while a calibration is running, cleared once all calibration types are done.
    private boolean mIsCalibrateStarted = false;

    /**
     * Set when the calibrate-type string contains 999; the far/near status check is then skipped.
     */
    private boolean mIsCommonTestWay = false;

    private MmiSensorManager mMmiSensorManager = null;

    /**
     * SAR sensors that calibration commands are sent to. initTestCondition adds a default entry
     * when the manager reports none, so the list is never empty after it runs.
     */
    private LinkedList<ManufactureSensor> mMultiSensorList = null;

    private SarSensorCalibThread mSarCalibrateThread = null;

    private Handler mSarCalibrateHandler = null;

    /**
     * Chooses which trigger starts each step: 1 is the button, 2 the volume-down key and 6 a
     * matched scene.
     */
    private int mStartType = START_TYPE_VOLUME_KEY;

    private MmiStartActionManager mMmiStartActionManager = null;

    /**
     * Bound to the thread that creates the activity, the main thread, so hint updates and result
     * checks run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.info(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_CHECK_CALIBRATE_RESULT:
                    checkSarSensorCalibrateResult();
                    break;
                case MSG_CHECK_TEST_RESULT:
                    checkTestResult();
                    break;
                case MSG_CHECK_SENSOR_VALUE:
                    checkSensorCondition();
                    break;
                case MSG_WAIT_FOR_STABLE_ENVIRONMENT:
                    mHintText.setText(getString(R.string.sar_sensor_test_wait_environment));
                    // Shows the wait hint, then runs the fool-proof check two seconds later so the
                    // readings can settle.
                    sendEmptyMessageDelayed(MSG_FOOL_PROOF_SENSOR_CHECK, WAIT_FOR_STABLE_ENVIRONMENT_DELAY_TIME);
                    break;
                case MSG_FOOL_PROOF_SENSOR_CHECK:
                    startCalibrationWithSensorState();
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage fail, illegal message id");
                    break;
            }
        }
    };

    /**
     * One listener serves the SAR, light and accelerometer registrations, so each event is routed
     * by its sensor type.
     */
    private SensorEventListener mSarEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.sensor == null) {
                MmiLog.error(TAG, "onSensorChanged, event is invalid");
                return;
            }

            switch (event.sensor.getType()) {
                case SENSOR_TYPE_SAR:
                    processSarSensorValue(event);
                    // SAR events return here and never change the button state.
                    return;
                case Sensor.TYPE_LIGHT:
                    processLightSensorValue(event);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    processGravitySensorValue(event);
                    break;
                default:
                    MmiLog.error(TAG, "onSensorChanged, illegal sensor type, ignore it");
                    return;
            }
            // Gravity and light must both pass before the button can be enabled. For other start
            // types mStartButton is null, so updateButtonState returns without drawing.
            boolean isSensorCheckPass = false;
            if (mIsGravityCheckedPass && mIsLightCheckedPass) {
                isSensorCheckPass = true;
            }
            if (mStartType == START_TYPE_BUTTON && isSensorCheckPass) {
                updateButtonState(STATE_VALUE_MATCHED);
            } else {
                updateButtonState(STATE_VALUE_MISMATCHED);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing here
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        mStartType = MmiPropertyManager.getItemStartType(CONFIG_SAR_SENSOR_START_TYPE, START_TYPE_VOLUME_KEY);
        if (mStartType == START_TYPE_SCENE) {
            mMmiStartActionManager = MmiStartActionManager.getInstance(this);
            // If the scene cannot be registered the test fails at once, and the layout and sensors
            // are never set up.
            if (!mMmiStartActionManager.registerScene(SCENE_ID, this)) {
                mMmiStartActionManager.clear();
                MmiLog.error(TAG, "onCreate, register compass scene fail");
                setTestFailed(ERROR_CODE_SAR_SENSOR_FAIL, null);
                return;
            }
        }

        if (initLayoutParameter()) {
            MmiLog.info(TAG, "initLayoutParam success");
            formatSensorCalibrateType();
            // formatSensorCalibrateType may already have failed the test through setTestFailed,
            // which sets mIsTestStopped. In that case the sensors and the worker thread are not
            // created.
            if (!mIsTestStopped) {
                initTestCondition();
            }
        } else {
            MmiLog.error(TAG, "initLayoutParam fail");
            setTestFailed(ERROR_CODE_SAR_SENSOR_FAIL, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);
        // Key repeats are consumed, so holding volume-down triggers only one step; a null event is
        // consumed as well.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mStartType == START_TYPE_VOLUME_KEY) {
            performFoolProofSensorCheck();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops first, so no pending message can replace the power-key error recorded on the next
        // line.
        stopTestItem();
        MmiItemManager.setTestResult(this, ERROR_CODE_POWER_KEY_FAIL, getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Guards against repeated calls: setTestFailed, startNextTestItem and pressPowerKeyDown
        // can each reach this method.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem ignore, item had been stopped");
            return;
        }
        mIsTestStopped = true;
        mIsSensorCheckedPass = false;
        mFoolProofSensorCheckTimes = 0;
        mIsSensorStartCheck = false;
        mIsCalibrateStarted = false;
        // Removes every pending main-thread message, so no check or calibration result runs after
        // the stop.
        mHandler.removeMessages(MSG_CHECK_CALIBRATE_RESULT);
        mHandler.removeMessages(MSG_CHECK_TEST_RESULT);
        mHandler.removeMessages(MSG_CHECK_SENSOR_VALUE);
        mHandler.removeMessages(MSG_WAIT_FOR_STABLE_ENVIRONMENT);
        mHandler.removeMessages(MSG_FOOL_PROOF_SENSOR_CHECK);
        if (mMmiSensorManager != null) {
            mMmiSensorManager.unregisterAllSensor(mSarEventListener);
        }
        // Drops a calibration start that has not run yet. quitSafely then lets messages that are
        // already due finish before the looper exits.
        if (mSarCalibrateHandler != null) {
            mSarCalibrateHandler.removeMessages(MSG_START_CALIBRATE);
        }
        if (mSarCalibrateThread != null && mSarCalibrateThread.isAlive()) {
            mSarCalibrateThread.quitSafely();
        } else {
            MmiLog.error(TAG, "stopTestItem, sar calibration thread state is illegal");
        }
        if (mStartType == START_TYPE_SCENE && mMmiStartActionManager != null) {
            mMmiStartActionManager.unregisterScene(SCENE_ID, this);
        }
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The activity closes only if an earlier step called MmiItemManager.setTestFinished;
        // otherwise a trigger just shows the uncompleted toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, SarSensorTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    public void onSceneMatched() {
        if (mStartType == START_TYPE_SCENE) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.resetStateValue(SCENE_ID);
            }
            performFoolProofSensorCheck();
        }
    }

    @Override
    public void onSceneUnMatched() {
    }

    private boolean initLayoutParameter() {
        MmiLog.info(TAG, "initLayoutParam, mStartType: ", mStartType);

        // A feature flag chooses the customized layout. Either layout must contain the hint view,
        // and in button mode the button as well.
        if (MmiPropertyManager.isFeatureSupported(FEATURE_UX_CUSTOMIZE, false)) {
            setContentView(R.layout.sar_sensor_test_customize);
        } else {
            setContentView(R.layout.sar_sensor_test);
        }
        mHintText = findViewById(R.id.sar_sensor_test_hint);
        if (mHintText == null) {
            MmiLog.error(TAG, "initLayoutParameter fail, mHintText is null");
            return false;
        }
        if (mStartType == START_TYPE_BUTTON) {
            mStartButton = findViewById(R.id.sar_sensor_test_button);
            if (mStartButton == null) {
                MmiLog.error(TAG, "initLayoutParameter fail, mButton is null");
                return false;
            }
            mStartButton.setVisibility(View.VISIBLE);
            // A click calls processCalibrateTest directly, without the fool-proof wait. The button
            // is enabled only in STATE_VALUE_MATCHED, which onSensorChanged sets only when gravity
            // and light both pass.
            mStartButton.setOnClickListener(view -> {
                updateButtonState(STATE_CALIBRATING);
                processCalibrateTest();
            });
            // The button starts disabled and stays so until a passing sensor reading arrives.
            updateButtonState(STATE_VALUE_MISMATCHED);
        }
        return true;
    }

    private void updateButtonState(int state) {
        // A repeated state is skipped, which keeps the frequent sensor callbacks from redrawing
        // the button. Calls made when there is no button, in non-button start types, also return
        // here.
        if (mStartButtonState == state || mStartButton == null) {
            MmiLog.error(TAG, "updateButtonState abort, target state: ", state, ", current state: ",
                mStartButtonState);
            return;
        }

        MmiLog.info(TAG, "updateButtonState, state: ", state, ", mStartButtonState: ", mStartButtonState);
        mStartButtonState = state;
        // Only the mismatched state sets red text; every other state keeps black text.
        int textColor = Color.BLACK;
        int backgroundColor;
        String text;
        boolean isButtonEnable;
        switch (state) {
            case STATE_VALUE_MISMATCHED:
                isButtonEnable = false;
                textColor = Color.RED;
                backgroundColor = Color.GRAY;
                text = getString(R.string.sar_calib_test_position_mismatch);
                break;
            case STATE_VALUE_MATCHED:
                isButtonEnable = true;
                backgroundColor = Color.BLUE;
                text = getString(R.string.sar_sensor_test_button);
                break;
            case STATE_CALIBRATING:
                isButtonEnable = false;
                backgroundColor = Color.YELLOW;
                text = getString(R.string.sar_sensor_calibrating);
                break;
            case STATE_CALIBRATION_SUCCESS:
                isButtonEnable = false;
                backgroundColor = Color.GREEN;
                text = getString(R.string.sar_sensor_testing);
                break;
            case STATE_CALIBRATION_FAILED:
                isButtonEnable = false;
                backgroundColor = Color.RED;
                // Shows the error code recorded for this item; setTestFailed stores the code
                // before it calls this method.
                text = getString(R.string.error_code) + MmiItemManager.getErrorCode(getString(R.string.sar_sensor_test));
                break;
            default:
                MmiLog.warn(TAG, "updateButtonState fail, illegal button state");
                return;
        }
        mStartButton.setEnabled(isButtonEnable);
        mStartButton.setBackgroundColor(backgroundColor);
        mStartButton.setTextColor(textColor);
        mStartButton.setText(text);
    }

    private void initTestCondition() {
        MmiLog.info(TAG, "initTestCondition");
        mMmiSensorManager = new MmiSensorManager(this);
        // Each enabled fool-proof check registers its sensor and counts as failing until a reading
        // passes.
        if (IS_SUPPORT_GRAVITY_CHECK) {
            MmiLog.info(TAG, "initTestCondition, sar support gravity check");
            mMmiSensorManager.registerSensorById(Sensor.TYPE_ACCELEROMETER, mSarEventListener);
            mIsGravityCheckedPass = false;
        }
        if (IS_SUPPORT_LIGHT_CHECK) {
            MmiLog.info(TAG, "initTestCondition, sar support light check");
            mMmiSensorManager.registerSensorById(Sensor.TYPE_LIGHT, mSarEventListener);
            mIsLightCheckedPass = false;
        }
        mMultiSensorList = mMmiSensorManager.getManufactureSensorList(SENSOR_TYPE_SAR);
        if (mMultiSensorList.isEmpty()) {
            MmiLog.warn(TAG, "initTestCondition, sar sensor list is empty, add the default one");
            // Fallback entry, so calibration still has one target when the manager reports no SAR
            // sensors.
            ManufactureSensor sensor = new ManufactureSensor(SENSOR_TYPE_SAR, SENSOR_TYPE_SAR, -1);
            mMultiSensorList.add(sensor);
        }

        // Calibration commands run on this worker thread. Its handler uses the thread object
        // itself as the callback, so MSG_START_CALIBRATE reaches startSensorCalibration.
        mSarCalibrateThread = new SarSensorCalibThread("MMISarSensorCalibration");
        try {
            mSarCalibrateThread.start();
        } catch (IllegalThreadStateException e) {
            MmiLog.error(TAG, "initTestCondition fail, thread state illegal");
            // When the start fails, mSarCalibrateHandler stays null.
            MmiItemManager.setTestResult(this, ERROR_CODE_SAR_SENSOR_FAIL);
            return;
        }
        mSarCalibrateHandler = new Handler(mSarCalibrateThread.getLooper(), mSarCalibrateThread);
    }

    private void processSarSensorValue(SensorEvent event) {
        if (event == null || event.values == null || event.values.length <= 0) {
            MmiLog.error(TAG, "processSarSensorValue fail, sensor event is invalid");
            return;
        }

        // The float reading is truncated to an int and compared with the all-far value 0 and the
        // all-near value; a match latches the matching flag.
        int value = (int) event.values[0];
        if (value == STATUS_SAR_SENSOR_FAR) {
            MmiLog.info(TAG, "processSarSensorValue, far state is checked");
            mIsFarStatusPass = true;
        } else if (value == STATUS_SAR_SENSOR_NEAR) {
            MmiLog.info(TAG, "processSarSensorValue, near state is checked");
            mIsNearStatusPass = true;
        } else {
            MmiLog.warn(TAG, "processSarSensorValue ignore, not defined Sar sensor status");
        }
    }

    private void processLightSensorValue(SensorEvent event) {
        if (event == null || event.values == null || event.values.length <= 0) {
            MmiLog.error(TAG, "processLightSensorValue fail, sensor event is invalid");
            return;
        }

        // Passes when the light reading is at or below the threshold, 10 by default.
        if (event.values[0] <= mFoolProofLightSensorThreshold) {
            mIsLightCheckedPass = true;
        } else {
            MmiLog.error(TAG, "processLightSensorValue, fail value: ", event.values[0]);
            mIsLightCheckedPass = false;
            // Once a calibration step has begun, one failing reading is enough for the next
            // trigger to fail the test in startCalibrationWithSensorState.
            if (mIsSensorStartCheck) {
                mIsSensorCheckedPass = false;
            }
        }
    }

    private void processGravitySensorValue(SensorEvent event) {
        if (event == null || event.values == null || event.values.length < SENSOR_VALUE_ARRAY_LENGTH) {
            MmiLog.error(TAG, "processGravitySensorValue fail, sensor event is invalid");
            return;
        }

        mAccelerometerValues[AXIS_X] = event.values[AXIS_X];
        mAccelerometerValues[AXIS_Y] = event.values[AXIS_Y];
        mAccelerometerValues[AXIS_Z] = event.values[AXIS_Z];
        if (isGravityValueCheckedPass()) {
            mIsGravityCheckedPass = true;
        } else {
            mIsGravityCheckedPass = false;
            if (mIsSensorStartCheck) {
                mIsSensorCheckedPass = false;
            }
        }
    }

    private void checkSensorCondition() {
        // Reached after a fool-proof check found gravity or light failing. If both now pass, only
        // a log line is written, and the next trigger retries.
        if (mIsGravityCheckedPass && mIsLightCheckedPass) {
            MmiLog.info(TAG, "checkSensorCondition, gravity and light sensor are checked pass");
        } else {
            mFoolProofSensorCheckTimes++;
            MmiLog.info(TAG, "checkSensorCondition, sensor checked count: ", mFoolProofSensorCheckTimes);
            // Example: the first and second failing triggers only show the hint again; the third
            // reaches MAX_FAIL_TRY_TIMES 3 and fails the test.
            if (mFoolProofSensorCheckTimes >= MAX_FAIL_TRY_TIMES) {
                setSensorStateError();
            } else {
                mHintText.setText(getString(R.string.sar_sensor_test_hint));
            }
        }
    }

    private void setSensorStateError() {
        // Picks the error code from whichever check is failing. The last branch covers the case
        // where only light fails, because this method runs only after at least one check failed.
        if (!mIsGravityCheckedPass && !mIsLightCheckedPass) {
            setTestFailed(ERROR_CODE_SAR_SENSOR_GRAVITY_LIGHT_CHECK_FAIL,
                getString(R.string.sar_sensor_test_not_in_jig));
        } else if (!mIsGravityCheckedPass) {
            setTestFailed(ERROR_CODE_SAR_SENSOR_GRAVITY_CHECK_FAIL,
                getString(R.string.sar_sensor_test_not_in_jig));
        } else {
            setTestFailed(ERROR_CODE_SAR_SENSOR_LIGHT_CHECK_FAIL,
                getString(R.string.sar_sensor_test_not_in_jig));
        }
    }

    private void startCalibrationWithSensorState() {
        MmiLog.info(TAG, "mIsGravityCheckedPass: ", mIsGravityCheckedPass,
            ", mIsLightCheckedPass: ", mIsLightCheckedPass,
            ", mIsSensorCheckedPass: ", mIsSensorCheckedPass);

        // All three flags pass: run or continue calibration. A failure while a calibration
        // sequence is in progress, or after a step has begun, ends the test at once. Before any
        // step, the failure is handed to checkSensorCondition to be counted.
        if (mIsGravityCheckedPass && mIsLightCheckedPass && mIsSensorCheckedPass) {
            processCalibrateTest();
        } else if (mIsCalibrateStarted) {
            setTestFailed(ERROR_CODE_SAR_SENSOR_FAIL,
                getString(R.string.sar_sensor_calibrating_not_in_jig));
            mIsCalibrateStarted = false;
        } else if (mIsSensorStartCheck && !mIsSensorCheckedPass) {
            setTestFailed(ERROR_CODE_SAR_SENSOR_FAIL,
                getString(R.string.sar_sensor_testing_not_in_jig));
        } else {
            mHandler.sendEmptyMessage(MSG_CHECK_SENSOR_VALUE);
        }
    }

    private boolean isGravityValueCheckedPass() {
        // Magnitude of the acceleration vector, used to turn the Y component into an angle.
        double basePowValue = Math.sqrt(Math.pow(mAccelerometerValues[AXIS_X], POWER_SQUARE)
            + Math.pow(mAccelerometerValues[AXIS_Y], POWER_SQUARE)
            + Math.pow(mAccelerometerValues[AXIS_Z], POWER_SQUARE));

        // Updates mGravityFilterValueY. A zero magnitude leaves it unchanged, so the previous
        // filtered value is queued again.
        filterAlgorithm(AXIS_Y, basePowValue);
        // Drops the oldest value first, so the window never holds more than nine values.
        if (mGravityDataQueueList.size() == MAX_LENGTH_GRAVITY_QUEUE) {
            mGravityDataQueueList.poll();
        }
        mGravityDataQueueList.offer(mGravityFilterValueY);
        double midValue = getMidValue();
        boolean isValuePass = false;
        // Example with threshold -45: a median of -40 passes (distance 5), and -30 fails (distance
        // 15).
        if (Math.abs(midValue - mGravitySensorThresholdY) <= GRAVITY_Y_AXIS_DEGREE_THRESHOLD) {
            isValuePass = true;
        }
        MmiLog.info(TAG, "isGravityValueCheckedPass, gravity values: ", Arrays.toString(mAccelerometerValues),
            ", filtered gravity Y-axis degree value: ", mGravityFilterValueY,
            ", mid value: ", midValue, ", result: ", isValuePass);
        return isValuePass;
    }

    private double getMidValue() {
        // Sorts a copy, so the queue keeps arrival order for the sliding window.
        LinkedList<Double> degreeValues = new LinkedList<>(mGravityDataQueueList);
        // Sort the queue to be sure the middle value is the median
        Collections.sort(degreeValues);
        final int size = degreeValues.size();
        int midValueIndex;
        if (size == 1) {
            return degreeValues.get(0);
        } else {
            // size >>> 1 is already an integer, so Math.ceil changes nothing. Nine values give
            // index 4, the true median; four values give index 2, the upper of the two middle
            // values.
            midValueIndex = (int)Math.ceil((size >>> 1));
            // An empty list gives index 0, fails this range check and returns 0;
            // isGravityValueCheckedPass always adds a value before calling.
            if (midValueIndex >= 0 && midValueIndex < size) {
                return degreeValues.get(midValueIndex);
            } else {
                MmiLog.error(TAG, "getMidValue failed, the index is out of range");
                return 0;
            }
        }
    }

    private void filterAlgorithm(int axis, double basePowValue) {
        if (basePowValue == 0) {
            MmiLog.error(TAG, "filterAlgorithm abort, basePowValue is illegal");
            return;
        }
        // Angle of the Y axis against the plane perpendicular to gravity. For example, x = 0, y =
        // -6.93 and z = 6.93 give a magnitude of about 9.8 and asin(-0.707), about -45 degrees,
        // which matches the default threshold.
        double degree = Math.toDegrees(Math.asin(mAccelerometerValues[axis] / basePowValue));

        // The first data do not need to be filtered.
        if (Math.abs(mGravityFilterValueY - 0.0) <= Double.MIN_VALUE) {
            // Any stored value within Double.MIN_VALUE of zero counts as no history, so the raw
            // angle is taken. This also happens later if a filtered value lands on zero.
            mGravityFilterValueY = degree;
        } else {
            // Equal-weight blend with the previous value: a previous -40 and a new -50 give -45.
            mGravityFilterValueY = ALPHA_VALUE * degree + (1 - ALPHA_VALUE) * mGravityFilterValueY;
        }
    }

    private void checkTestResult() {
        MmiLog.info(TAG, "checkTestResult mTestTimeCount: ", mTestTimeCount);
        // Post-decrement: starting at 20, checks run while the count goes from 20 down to 1, and
        // the next message fails the test, about 21 seconds after calibration success. The next
        // check is posted before this one runs; if this check passes, startNextTestItem reaches
        // stopTestItem, which removes that posted message.
        if (mTestTimeCount-- > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_TEST_RESULT, CHECK_SAR_SENSOR_TEST_RESULT_DELAY_TIME);
            checkSarSensorStatus();
        } else {
            setTestFailed(ERROR_CODE_SAR_SENSOR_FAIL, null);
        }
    }

    private void processCalibrateTest() {
        MmiLog.info(TAG, "processCalibrateTest, test index: ", mTestIndex);
        // Setting mIsSensorStartCheck here turns later fool-proof failures from counted retries
        // into immediate failure. mIsCalibrateStarted stays set until every command has succeeded.
        mIsSensorStartCheck = true;
        mIsCalibrateStarted = true;
        if (mTestIndex < mCalibrationFeatures.size()) {
            mHintText.setText(getString(R.string.sar_sensor_calibrating));
            if (!mIsCalibrating) {
                startCalibrate();
            } else {
                MmiLog.warn(TAG, "processCalibrateTest, calibration in progress, ignore the key event");
            }
        } else {
            // With every command done, this trigger evaluates the far/near statuses recorded by
            // the SAR listener.
            checkSarSensorStatus();
        }
    }

    private void formatSensorCalibrateType() {
        // The string is trimmed and split on spaces. Indexes 3 and 4 set the gravity and light
        // thresholds, 999 sets the common-test flag, and every other token becomes a calibration
        // command, in order. Example: "1 2 999 -45 10" gives commands [1, 2], the common way on,
        // and thresholds -45 and 10.
        final String allCalibrateType = MmiNativeManager.getSensorCalibrateType(SENSOR_TYPE_SAR);
        MmiLog.info(TAG, "formatSensorCalibrateType, all sar sensor calibrate type: ", allCalibrateType);
        if (TextUtils.isEmpty(allCalibrateType)) {
            MmiLog.error(TAG, "formatSensorCalibrateType, Sar sensor calibrate type is empty");
            setTestFailed(ERROR_CODE_SAR_SENSOR_FAIL, null);
            return;
        }
        final String[] types = allCalibrateType.trim().split(" ");
        for (int idx = 0; idx < types.length; idx++) {
            final int typeCmd = MmiCommonUtil.parseInt(types[idx], -1);
            // Any token that parses to -1 aborts the test, including a literal -1 threshold.
            if (typeCmd == -1) {
                MmiLog.error(TAG, "formatSensorCalibrateType, parseInt failed");
                setTestFailed(ERROR_CODE_SAR_SENSOR_FAIL, "ErrorInfo: calibrate type=" + allCalibrateType);
                return;
            }
            if (idx == INDEX_GRAVITY_SENSOR_Y_THRESHOLD) {
                mGravitySensorThresholdY = typeCmd;
                MmiLog.info(TAG, "formatSensorCalibrateType, SensorHub set mGravitySensorThresholdY: ",
                    mGravitySensorThresholdY);
            } else if (idx == INDEX_LIGHT_SENSOR_THRESHOLD) {
                mFoolProofLightSensorThreshold = typeCmd;
                MmiLog.info(TAG, "formatSensorCalibrateType, SensorHub set mFoolProofLightSensorThreshold: ",
                    mFoolProofLightSensorThreshold);
            } else {
                MmiLog.info(TAG, "formatSensorCalibrateType, typeCmd: ", typeCmd);
                if (typeCmd == FLAG_COMMON_TEST_WAY) {
                    MmiLog.warn(TAG, "formatSensorCalibrateType, the cmd type 999 is just special flag, ignore it");
                    mIsCommonTestWay = true;
                } else {
                    mCalibrationFeatures.add(typeCmd);
                }
            }
        }
    }

    private void startSensorCalibration() {
        if (mTestIndex >= mCalibrationFeatures.size()) {
            MmiLog.error(TAG, "startSensorCalibration, invalid index: ", mTestIndex);
            return;
        }

        // Runs on the calibration worker thread.
        mTestCmd = mCalibrationFeatures.get(mTestIndex);
        MmiLog.info(TAG, "startSensorCalibration, index: ", mTestIndex, " cmd: ", mTestCmd);
        int sarSensorCount = mMmiSensorManager.getMultiSensorCount(mMultiSensorList);
        mMmiSensorManager.startMultiSensorTest(0, mMultiSensorList, mTestCmd);
        int delayTime = MmiNativeManager.getSensorCalibrateDelayTime(SENSOR_TYPE_SAR);
        MmiLog.info(TAG, "startSensorCalibration, check calibrate result after ",
            delayTime * sarSensorCount, "ms");
        // The result is checked after the native per-sensor delay times the sensor count; for
        // example, 500 ms with 2 sensors gives 1000 ms.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_CALIBRATE_RESULT, delayTime * sarSensorCount);
        // Incremented after the command is issued. With two commands, the result check sees index
        // 1 after the first command and index 2, meaning all done, after the second.
        mTestIndex++;
    }

    private void startCalibrate() {
        // Set before posting, so a repeated trigger is ignored until the result has been handled.
        mIsCalibrating = true;
        mHintText.setText(getString(R.string.sar_sensor_test_progress) + mTestIndex);
        mSarCalibrateHandler.sendEmptyMessage(MSG_START_CALIBRATE);
    }

    private void checkSarSensorCalibrateResult() {
        int result = mMmiSensorManager.checkMultiSensorTestResult(0, mMultiSensorList);
        MmiLog.info(TAG, "checkSarSensorCalibrateResult, result: ", result);
        // A non-success result ends the test, and this is checked before the all-done case.
        if (result != SENSOR_TEST_SUCCESS) {
            showTestFailed(result);
        } else if (mTestIndex == mCalibrationFeatures.size()) {
            MmiLog.info(TAG, "checkSarSensorCalibrateResult, all sar sensor calibration type test success");
            // The common test way finishes here and never registers the SAR listener.
            if (mIsCommonTestWay) {
                MmiItemManager.setTestFinished();
                startNextTestItem();
                return;
            }
            if (mStartType == START_TYPE_BUTTON) {
                // Button start type, check the sar sensor status every second.
                mHintText.setText(String.format(Locale.ENGLISH, getString(R.string.sar_sensor_test_far_near), mTestTimeCount));
                // Do check sensor value every second, until 20s timeout.
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_TEST_RESULT, CHECK_SAR_SENSOR_TEST_RESULT_DELAY_TIME);
                // Runs after the status checks have been scheduled; it shows the success colour
                // while the far/near polling runs.
                updateButtonState(STATE_CALIBRATION_SUCCESS);
            } else {
                // Auto start test item, just display all calibration done.
                mHintText.setText(getString(R.string.sar_sensor_test_progress) + "all calibrate done");
            }
            // Register SensorManager to check sar sensor status.
            mMmiSensorManager.registerSensorById(SENSOR_TYPE_SAR, mSarEventListener);
            // With this cleared, later gravity or light failures give the testing error message
            // instead of the calibrating one.
            mIsCalibrateStarted = false;
        } else {
            MmiLog.info(TAG, "checkSarSensorCalibrateResult, some other type need to be calibrated,please go on");
            mHintText.setText(getString(R.string.sar_sensor_test_progress) + "calibrate " + (mTestIndex - 1) + " done");
            // Sets every listed sensor back to SENSOR_NOT_TEST before the next command, which
            // waits for another trigger.
            mMmiSensorManager.setSensorCheckState(mMultiSensorList, SENSOR_NOT_TEST);
        }
        // Cleared on every path through this method, including after a failure.
        mIsCalibrating = false;
    }

    private void showTestFailed(int result) {
        MmiLog.error(TAG, "showErrorView, result: ", result);
        StringBuilder errorInfoBuilder = new StringBuilder(getString(R.string.error_info));
        // The manager supplies the error code and text, with the calibrate-fail code passed as the
        // default; the command that was running is then appended.
        Pair<Integer, String> errorMsg = mMmiSensorManager.getMultiSensorErrorInfo(mMultiSensorList,
            ERROR_CODE_SAR_SENSOR_CALIBRATE_FAIL);
        errorInfoBuilder.append(errorMsg.second);
        errorInfoBuilder.append(", ").append(mTestCmd);
        setTestFailed(errorMsg.first, errorInfoBuilder.toString());
    }

    private void checkSarSensorStatus() {
        MmiLog.info(TAG, "checkSarSensorStatus, mIsFarStatusPass: ", mIsFarStatusPass,
            ", mIsNearStatusPass: ", mIsNearStatusPass);
        // Both statuses must have been seen; the first missing one chooses the error code.
        if (!mIsFarStatusPass && !mIsNearStatusPass) {
            setTestFailedByStartType(ERROR_CODE_SAR_SENSOR_NEAR_FAR_FAIL, getString(R.string.sar_sensor_test_far_near));
        } else if (!mIsFarStatusPass) {
            setTestFailedByStartType(ERROR_CODE_SAR_SENSOR_FAR_FAIL, getString(R.string.sar_sensor_test_far));
        } else if (!mIsNearStatusPass) {
            setTestFailedByStartType(ERROR_CODE_SAR_SENSOR_NEAR_FAIL, getString(R.string.sar_sensor_test_near));
        } else {
            MmiLog.info(TAG, "checkSarSensorStatus, sar sensor status check pass");
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
    }

    private void setTestFailedByStartType(int errorCode, String hintText) {
        // In button mode a miss only updates the hint with the remaining count, because
        // checkTestResult keeps polling; other start types fail at once.
        if (mStartType == START_TYPE_BUTTON) {
            MmiLog.info(TAG, "setTestFailedByStartType, button way just set hint count: ", mTestTimeCount);
            mHintText.setText(String.format(Locale.ENGLISH, hintText, mTestTimeCount));
        } else {
            setTestFailed(errorCode,null);
        }
    }

    private void setTestFailed(int errorCode, String errorInfo) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode, " errorInfo: ", errorInfo);
        // Stopping comes first, so no queued message runs after the failure. The result is stored
        // before updateButtonState, whose failed-state text reads the code back through
        // MmiItemManager.getErrorCode.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
        updateButtonState(STATE_CALIBRATION_FAILED);
        MmiItemManager.setTestUnfinished();
    }

    private void performFoolProofSensorCheck() {
        MmiLog.info(TAG, "performFoolProofSensorCheck");
        // Once the test is finished or stopped, a trigger either closes the activity or shows the
        // uncompleted toast.
        if (MmiItemManager.isTestFinished() || mIsTestStopped) {
            startNextTestItem();
            return;
        }

        // After calibration has begun, the check runs at once; before that, a two-second wait with
        // a hint comes first.
        if (mIsSensorStartCheck) {
            MmiLog.info(TAG, "performFoolProofSensorCheck, sar sensor test will be started by proof check");
            mHandler.sendEmptyMessage(MSG_FOOL_PROOF_SENSOR_CHECK);
        } else {
            mHandler.sendEmptyMessage(MSG_WAIT_FOR_STABLE_ENVIRONMENT);
        }
    }

    /**
     * Worker thread for calibration commands. Its handleMessage runs startSensorCalibration on
     * this thread, which posts the result check back to mHandler.
     */
    private class SarSensorCalibThread extends HandlerThread implements Handler.Callback {
        private SarSensorCalibThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "SarSensorCalibThread handleMessage fail, msg is null");
                return true;
            }
            MmiLog.info(TAG, "SarSensorCalibThread handleMessage, message id: ", msg.what);
            if (msg.what == MSG_START_CALIBRATE) {
                startSensorCalibration();
            }
            return true;
        }
    }
}
