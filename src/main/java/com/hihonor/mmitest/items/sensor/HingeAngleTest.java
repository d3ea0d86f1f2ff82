/*
 * Runs a hinge angle factory test in an activity, showing hinge, accelerometer, gyroscope and
 * magnetic readings while checking the hinge against a list of expected angles. onCreatePhone
 * builds the layout, then initTestParameters creates one view per sensor, reads the expected
 * angles from MmiNativeManager and registers the sensors. onSensorChanged refreshes the views and
 * keeps the latest hinge reading in mAngleValue. Each Vol-Down press posts a delayed message whose
 * handler compares that reading with the next expected angle; matching all of them passes the
 * test, and one mismatch fails it. Passing, failing and the power key all go through stopTestItem,
 * which mIsTestStopped makes run its cleanup once.
 */
package com.hihonor.mmitest.items.sensor;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiSensorManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Hinge angle test. <br>
 * Displays the hinge angle, accelerometer, gyroscope and magnetic sensors and, on each
 * Vol-Down press, checks that the hinge angle matches the next expected angle within
 * ANGLE_TOLERANCE.
 */
public class HingeAngleTest extends BaseActivity implements SensorEventListener {

    private static final String TAG = "HingeAngleTest";

    /**
     * What the handler receives for a delayed check; stopTestItem removes pending messages with
     * this code.
     */
    private static final int MSG_CHECK_IS_ANGLE_MATCHED = 0;

    // Delay between the key press and the angle check
    private static final int DELAY_TIME_BEFORE_CHECK_ANGLE = 500;

    private static final String ANGLE_TOLERANCE_KEY = "ro.mmi.angle_tolerance";

    /**
     * Read once when the class loads from the property key, with 2.5f passed as the second
     * argument; a reading within this distance of the expected angle, inclusive, counts as a
     * match.
     */
    private static final float ANGLE_TOLERANCE =
            MmiPropertyManager.getAngleTolerance(ANGLE_TOLERANCE_KEY, 2.5f);

    /**
     * Sensor types are queried, and their views created, in this order.
     */
    private static final int[] SENSOR_TO_BE_REGISTERED_LIST = new int[]{
            Sensor.TYPE_HINGE_ANGLE, Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD
    };

    /**
     * Record current angle index of mAngleList
     */
    public int mCurrentAngleIndex;

    /**
     * Angle value that get from hinge sensor
     */
    public float mAngleValue;

    /**
     * Expect angle list.
     */
    public int[] mAngleList;

    /**
     * Root layout which displayed on screen
     */
    public LinearLayout mRootLayout;

    /**
     * Test status text view. Displayed on screen
     */
    public TextView mStateTextView;

    /**
     * Null until initTestParameters runs, which is why stopTestItem checks it before
     * unregistering.
     */
    private MmiSensorManager mMmiSensorManager;

    /**
     * Set on the first stopTestItem call; it also makes onKeyDown ignore Vol-Down afterwards.
     */
    private boolean mIsTestStopped = false;

    /**
     * Once set by setTestPass, further Vol-Down presses schedule no checks.
     */
    private boolean mIsTestPass = false;

    /**
     * Created with no looper argument during activity construction, so checks run on the
     * activity's main thread, the same thread that handles key events.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
            switch (msg.what) {
                case MSG_CHECK_IS_ANGLE_MATCHED:
                    checkIsAngleMatched();
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage, do not support this message");
                    break;

            }
        }
    };

    /**
     * Every sensor passed to registerMultiSensor in a single call.
     */
    private LinkedList<ManufactureSensor> mSensorList;

    /**
     * Keyed by sensor id for multi-sensor types and by sensor type otherwise; onSensorChanged
     * looks views up with the event's sensor type, so both key kinds must match what events
     * report.
     */
    private HashMap<Integer, SensorTextView> mSensorViewList;

    /**
     * Ids of several hinge angle sensors; each reports its id as its event's sensor type.
     */
    private final HashSet<Integer> mHingeSensorIds = new HashSet<>();

    /**
     * The previous result is cleared before anything can set a new one; initTestLayout returns
     * true here, so initTestParameters always runs.
     */
    @Override
    protected void onCreatePhone() {
        super.onCreatePhone();
        MmiItemManager.clearTestResult(this);
        if (initTestLayout()) {
            MmiLog.info(TAG, "initTestLayout success");
            initTestParameters();
        } else {
            MmiLog.error(TAG, "initTestLayout failed");
        }

    }

    /**
     * Init layout
     */
    protected boolean initTestLayout() {
        setContentView(R.layout.hinge_angle_test);

        mRootLayout = findViewById(R.id.root_layout);
        mStateTextView = findViewById(R.id.test_status);
        mStateTextView.setText("Initializing...");
        return true;
    }

    /**
     * Init test parameters
     */
    protected void initTestParameters() {
        mMmiSensorManager = new MmiSensorManager(this);
        mSensorList = new LinkedList<>();
        mSensorViewList = new HashMap<>();
        MmiLog.debug(TAG, "initTestParameters() called");

        // A type with several physical sensors gets one entry and one view per sensor id, and
        // hinge ids are collected for onSensorChanged; a single sensor uses its type as id, so its
        // view key is the type and its label has no hex suffix.
        for (int sensorType : SENSOR_TO_BE_REGISTERED_LIST) {
            MmiLog.debug(TAG, "initTestParameters: get multi sensor for ", sensorType);
            LinkedList<ManufactureSensor> sensorList =
                    mMmiSensorManager.getManufactureSensorList(sensorType);
            if (mMmiSensorManager.isMultiSensorSupported(sensorList)) {
                MmiLog.debug(TAG, "initTestParameters: got MULTI sensor");
                mSensorList.addAll(sensorList);
                for (ManufactureSensor sensor : sensorList) {
                    mSensorViewList.put(sensor.getId(),
                            new SensorTextView(this, sensorType, sensor.getId()));
                    if (sensorType == Sensor.TYPE_HINGE_ANGLE) {
                        mHingeSensorIds.add(sensor.getId());
                    }
                }
            } else {
                MmiLog.debug(TAG, "initTestParameters: got SINGLE sensor");
                mSensorList.add(new ManufactureSensor(sensorType, sensorType, -1));
                mSensorViewList.put(sensorType,
                        new SensorTextView(this, sensorType, sensorType));
            }
        }
        MmiLog.info(TAG, "initTestParameters: ", mSensorList.size(),
                " sensors will be registered");
        // With no angle list the test fails here, and because this returns before registerSensor,
        // no sensors are registered and no views are added.
        String hingleAngleString = MmiNativeManager.getHingeAnglesInfo();
        if (hingleAngleString == null || hingleAngleString.isEmpty()) {
            setTestFailed(MmiErrorCode.HINGE_ANGLE_TEST_GET_ANGLES_ERROR,
                    "Error: Failed to get expect angles.");
            return;
        }

        // Parse the space-separated expected hinge angles
        mAngleList = Arrays.stream(hingleAngleString.split(" "))
                .mapToInt(value -> MmiCommonUtil.parseInt(value, 0)).toArray();

        mCurrentAngleIndex = 0;

        // Register sensor
        registerSensor();
    }


    private void registerSensor() {
        // A return value of 0 means registration succeeded; anything else fails the test.
        if (mMmiSensorManager.registerMultiSensor(mSensorList, this) == 0) {
            MmiLog.info(TAG, "registerSensor success");
            executeWhenSensorRegistered();
        } else {
            MmiLog.error(TAG, "registerSensor failed");
            setTestFailed(MmiErrorCode.HINGE_ANGLE_TEST_REGISTER_SENSOR_ERROR,
                    "Error: Failed to register sensor");
        }
    }

    /**
     * Views are added only after registration succeeds; HashMap iteration order decides their
     * order on screen.
     */
    private void executeWhenSensorRegistered() {
        // add every of textView to display on screen
        for(SensorTextView sensorTextView : mSensorViewList.values()){
            mRootLayout.addView(sensorTextView);
        }
        mStateTextView.setText("Press Vol-Down button to start the test");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);
        // Repeat events from a held key are consumed without action, so holding Vol-Down schedules
        // only one check.
        if ((event == null) || (event.getRepeatCount() > 0)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !mIsTestPass && !mIsTestStopped) {
            MmiLog.debug(TAG, "delay time : ", DELAY_TIME_BEFORE_CHECK_ANGLE);
            // Each press posts its own message, so two presses within 500 ms produce two checks,
            // each advancing the index if it matches.
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_IS_ANGLE_MATCHED,
                    DELAY_TIME_BEFORE_CHECK_ANGLE);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Compares the latest hinge reading with mAngleList[mCurrentAngleIndex]; with an expected 90
     * and tolerance 2.5, a reading of 88.0 (difference 2.0) matches and advances the index, while
     * 93.0 (difference 3.0) fails the test.
     */
    private void checkIsAngleMatched() {
        MmiLog.debug(TAG, "checkIsAngleMatched: expect angle is: "
                , mAngleList[mCurrentAngleIndex]);
        // Copied once so that the comparison and the failure message use the same value even if a
        // sensor event updates the field meanwhile.
        float currentAngleValue = mAngleValue;
        MmiLog.info(TAG, "checkIsAngleMatched: Angle is MATCHED. current angle is: ",
                currentAngleValue, ", angle tolerance is : ", ANGLE_TOLERANCE);
        if (Math.abs(currentAngleValue - mAngleList[mCurrentAngleIndex]) <= ANGLE_TOLERANCE) {
            mCurrentAngleIndex++;
            mStateTextView.setText("Testing...\nCurrent Times: " + mCurrentAngleIndex);
            // The pass comes only after the last expected angle matches; for a list of three, the
            // third match makes the index 3 and triggers it.
            if (mCurrentAngleIndex == mAngleList.length) {
                setTestPass();
            }
        } else {
            setTestFailed(MmiErrorCode.HINGE_ANGLE_TEST_ANGLE_NOT_MATCHED,
                    "Error: Angle is not Matched! \n expect angle is: " +
                            mAngleList[mCurrentAngleIndex] + "\ncurrent value is: "
                            + currentAngleValue);
        }
    }

    /**
     * Records result code 0 and marks the test finished, which lets startNextTestItem close the
     * activity.
     */
    private void setTestPass() {
        MmiLog.info(TAG, "setTestPass.");
        mIsTestPass = true;
        mStateTextView.setText("Test Pass");
        mStateTextView.setTextColor(Color.GREEN);
        MmiItemManager.setTestResult(this, 0);
        MmiItemManager.setTestFinished();
        stopTestItem();
    }

    /**
     * Do something when user press power key
     */
    @Override
    protected void pressPowerKeyDown() {
        // Sensors are stopped before the power-key error result is recorded.
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager
                .setTestResult(this, getPowerKeyErrorCode(), getString(R.string.press_power_key_failed));
    }

    /**
     * Set test failed result
     */
    protected void setTestFailed(int errorCode, String errorInfo) {
        // Stopping first unregisters the sensors and drops pending checks, so no later check can
        // overwrite this failure.
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode, ", errorInfo: ", errorInfo);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    /**
     * Do something when BaseActivity call startNextTestItem()
     */
    @Override
    protected void startNextTestItem() {
        // The activity finishes with RESULT_OK only when MmiItemManager reports the test finished;
        // otherwise a toast is shown and the test stays open.
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.debug(TAG, "startNextTestItem() called, HingeAngleTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Do something when BaseActivity call stopTestItem()
     */
    @Override
    protected void stopTestItem() {
        // The parent's stop runs on every call, but the cleanup below runs only the first time.
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "Test item has been stopped");
            return;
        }
        mIsTestStopped = true;

        if (mMmiSensorManager != null) {
            mMmiSensorManager.unregisterAllSensor(this);
        }
        // Drops checks still waiting out their 500 ms delay, so none runs after the test has
        // stopped.
        mHandler.removeMessages(MSG_CHECK_IS_ANGLE_MATCHED);
    }

    /**
     * Protected so a subclass can report its own code for the power key.
     */
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.HINGE_ANGLE_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The view map is looked up by sensor type here. The hinge angle, from the one hinge sensor
        // or any of several, shows values[0] as one number, and other sensors show three axes.
        Integer sensorId = event.sensor.getType();
        float[] values = event.values;
        switch (mHingeSensorIds.contains(sensorId) ? Sensor.TYPE_HINGE_ANGLE : sensorId) {
            case Sensor.TYPE_HINGE_ANGLE:
                mSensorViewList.get(sensorId).updateValue(values[0]);
                // With several hinge sensors, this holds whichever one reported last.
                mAngleValue = event.values[0];
                break;
            default:
                // copyOf pads with zeros when an event carries fewer than three values and drops
                // any beyond three.
                mSensorViewList.get(sensorId).updateValue(Arrays.copyOf(values, 3));
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    /**
     * Label for one sensor, showing its name and latest value and logging that value at most once
     * per LOG_INTERVAL_TIME.
     */
    private class SensorTextView extends TextView {

        private static final int LOG_INTERVAL_TIME = 500;

        private String mSensorName;

        /**
         * Starting at creation time means the first log comes at least 500 ms after the view is
         * built.
         */
        private long mTimeStamp = System.currentTimeMillis();

        public SensorTextView(Context context, int sensorType, int id) {
            super(context);
            switch (sensorType) {
                case Sensor.TYPE_HINGE_ANGLE:
                    mSensorName = "HingeAngle";
                    setTextSize(20f);
                    setTextColor(Color.YELLOW);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    mSensorName = "Acc";
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    mSensorName = "Gyro";
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mSensorName = "Magnet";
                    break;
                default:
                    mSensorName = "UnknownSensorType";
                    break;
            }
            // Only multi-sensor views have an id that differs from their type, so for example id
            // 257 on an accelerometer gives the label "Acc_101:".
            if (sensorType != id) {
                mSensorName += "_" + Integer.toHexString(id);
            }
            mSensorName += ":";
            setText(mSensorName + "NA");
        }

        public void updateValue(float[] value) {
            // Logging is throttled per view, but the text below is updated on every event.
            if (System.currentTimeMillis() - mTimeStamp > LOG_INTERVAL_TIME) {
                MmiLog.info(TAG, "updateValue: Log-Sensors:[sensorId=",
                        mSensorName, ", value=", Arrays.toString(value), "]");
                mTimeStamp = System.currentTimeMillis();
            }
            setText(mSensorName + Arrays.toString(value));
        }

        public void updateValue(float value) {
            if (System.currentTimeMillis() - mTimeStamp > LOG_INTERVAL_TIME) {
                MmiLog.info(TAG, "updateValue: Log-Sensors:[sensorId=",
                        mSensorName, ", value=", value, "]");
                mTimeStamp = System.currentTimeMillis();
            }

            setText(mSensorName + value);
        }
    }
}
