package com.hihonor.mmitest.items.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiSensorManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * Mmi Sensor Base class
 */
public abstract class MmiSensorBase extends BaseActivity {
    /**
     * Message ID: sensor self-test finish
     */
    private static final int MSG_SENSOR_SELF_TEST_FINISH = 0;

    /**
     * sensor self-test result value success
     */
    private static final int SENSOR_SELF_TEST_SUCCESS = 0;

    /**
     * start sensor self-test result value success
     */
    private static final int START_SENSOR_SELF_TEST_SUCCESS = 0;

    /**
     * sensor start command
     */
    private static final int CMD_START = 1;

    /**
     * Uses the runtime subclass name, so each test item logs under its own tag.
     */
    protected final String mLogTag = getClass().getSimpleName();

    /**
     * Set only by initTestParameters and false before it runs.
     */
    protected boolean mIsMultiSensorSupported = false;

    /**
     * store multi-sensors in current project
     */
    protected LinkedList<ManufactureSensor> mMultiSensorList = null;

    private MmiSensorManager mMmiSensorManager = null;

    /**
     * Once set, never cleared. Events are then dropped and stopTestItem does its cleanup only
     * once.
     */
    private boolean mIsTestStopped = false;

    private SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mIsTestStopped) {
                MmiLog.warn(mLogTag, "onSensorChanged abort, item has been stopped");
                return;
            }
            processSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing
        }
    };

    /**
     * The self-test result is read when the delayed message fires. 0 passes; any other value fails
     * with the self-test error code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(mLogTag, "handleMessage, msg.what: ", msg.what);
            if (msg.what == MSG_SENSOR_SELF_TEST_FINISH) {
                int result = MmiNativeManager.getSensorSelfTestResult(getTestSensorId());
                MmiLog.info(mLogTag, "checkSensorSelfAutoTestResult, result: ", result);
                if (result == SENSOR_SELF_TEST_SUCCESS) {
                    MmiLog.info(mLogTag, "checkSensorSelfAutoTestResult, test pass");
                    MmiItemManager.setTestFinished();
                    startNextTestItem();
                } else {
                    setTestFailed(getSelfTestErrorCode(), "");
                }
            }
        }
    };

    /**
     * abstract method, return sensor ID which is used by current Activity
     *
     * @return sensor ID
     */
    protected abstract int getTestSensorId();

    /**
     * Abstract method, get sensor null error code
     *
     * @param result sensor register result
     * @return sensor null error code
     */
    protected abstract int getSensorNullErrorCode(int result);

    /**
     * abstract method, get power key error code
     *
     * @return power key error code
     */
    protected abstract int getPowerKeyErrorCode();

    /**
     * abstract method, initialize test layout for current Activity
     *
     * @return true if success
     */
    protected abstract boolean initTestLayout();

    /**
     * abstract method, call it when sensor event update
     *
     * @param event sensor event
     */
    protected abstract void processSensorEvent(SensorEvent event);

    @Override
    protected void onCreatePhone() {
        // The phone path registers sensors and tests live events.
        super.onCreatePhone();
        if (isNeedTest()) {
            initTestItem();
        } else {
            showTestResult();
        }
    }

    @Override
    protected void onCreateWatch() {
        super.onCreateWatch();
        if (isNeedTest()) {
            // The watch path never registers sensors, so executeWhenSensorRegistered does not run
            // there; the native self-test alone decides the result.
            MmiItemManager.clearTestResult(this);
            initTestParameters();
            if (initTestLayout()) {
                MmiLog.info(mLogTag, "initTestLayout success");
                checkSensorSelfAutoTestResult();
            } else {
                MmiLog.error(mLogTag, "initTestLayout failed");
            }
        } else {
            showTestResult();
        }
    }

    private void checkSensorSelfAutoTestResult() {
        MmiLog.info(mLogTag, "checkSensorSelfAutoTestResult start");
        int startResult = MmiNativeManager.startSensorSelfTest(getTestSensorId(), CMD_START);
        int selfTestDelayTime = MmiNativeManager.getSensorSelfTestDelayTime(getTestSensorId());
        // A negative delay counts as a failure to start.
        if (startResult == START_SENSOR_SELF_TEST_SUCCESS && selfTestDelayTime >= 0) {
            MmiLog.info(
                mLogTag, "checkSensorSelfAutoTestResult, delayTime: ", selfTestDelayTime);
            mHandler.sendEmptyMessageDelayed(MSG_SENSOR_SELF_TEST_FINISH, selfTestDelayTime);
        } else {
            MmiLog.error(mLogTag, "checkSensorSelfAutoTestResult, failed to start self test");
            setTestFailed(getSelfTestErrorCode(), "");
        }
    }

    /**
     * Whether the sensor needs to be tested, override it for sensors that may skip the test
     *
     * @return boolean
     */
    protected boolean isNeedTest() {
        return true;
    }

    /**
     * execute this function when the sensor registered successfully, override it if you need to do something
     */
    protected void executeWhenSensorRegistered() {
        MmiLog.info(mLogTag, "executeWhenSensorRegistered");
    }

    /**
     * release resource, override it if you need to release extra resources
     */
    protected void releaseTestResource() {
        MmiLog.info(mLogTag, "releaseTestResource");
    }

    /**
     * Press power key test, stop all sensor when power key pressed
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops first so listeners and pending messages are gone before the power-key error is
        // recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, getPowerKeyErrorCode(),
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        // super runs on every call; only the local cleanup is guarded against repeats.
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem ignore, the item has been stopped");
            return;
        }
        mIsTestStopped = true;

        mHandler.removeMessages(MSG_SENSOR_SELF_TEST_FINISH);
        unregisterSensor();
        releaseTestResource();
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // If the item is not finished, a toast is shown and the test keeps running.
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Mark the test item failed: stop the test and record the error code
     *
     * @param errorCode error code of the failed test item
     * @param errorInfo detail info, only logged
     */
    protected void setTestFailed(int errorCode, String errorInfo) {
        MmiLog.error(mLogTag, "setTestFailed, errorCode: ", errorCode, ", errorInfo: ", errorInfo);
        // Stops before recording, so no later event or message can overwrite the failure.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    /**
     * Initialize test parameters before the test,
     * override it if you need to add extra parameters.
     */
    protected void initTestParameters() {
        // Overrides must call super first, because the fields set here are read by the subclass
        // setup.
        mMmiSensorManager = new MmiSensorManager(this);
        mMultiSensorList = mMmiSensorManager.getManufactureSensorList(getTestSensorId());
        mIsMultiSensorSupported = mMmiSensorManager.isMultiSensorSupported(mMultiSensorList);
    }

    /**
     * Get self test error code
     *
     * @return self test error code
     */
    protected int getSelfTestErrorCode() {
        return MmiErrorCode.FAIL_BY_SELF_TEST_ERROR;
    }

    /**
     * Created lazily in case it is needed before initTestParameters runs.
     */
    protected MmiSensorManager getSensorManager() {
        if (mMmiSensorManager == null) {
            mMmiSensorManager = new MmiSensorManager(this);
        }
        return mMmiSensorManager;
    }

    private void initTestItem() {
        MmiItemManager.clearTestResult(this);
        initTestParameters();
        if (initTestLayout()) {
            MmiLog.info(mLogTag, "initTestLayout success");
            registerSensor();
        } else {
            MmiLog.error(mLogTag, "initTestLayout failed");
        }
    }

    private void showTestResult() {
        // A non-zero stored error code is reported again; zero shows the pass layout.
        int errorCode = MmiItemManager.getErrorCode(getTitle().toString());
        if (errorCode != 0) {
            MmiLog.error(mLogTag, "showTestResult, errorCode: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            MmiItemManager.setTestFinished();
            setContentView(R.layout.test_pass);
        }
    }

    private void registerSensor() {
        // 0 means registered; any other value is passed to getSensorNullErrorCode.
        int result = -1;
        if (mIsMultiSensorSupported) {
            result = mMmiSensorManager.registerMultiSensor(mMultiSensorList, mEventListener);
        } else {
            result = mMmiSensorManager.registerSensorById(getTestSensorId(), mEventListener);
        }

        if (result == 0) {
            MmiLog.info(mLogTag, "registerSensor success");
            executeWhenSensorRegistered();
        } else {
            MmiLog.error(mLogTag, "registerSensor failed");
            setTestFailed(getSensorNullErrorCode(result), null);
        }
    }

    private void unregisterSensor() {
        // Null when initTestParameters never ran, e.g. when a stop comes on the skip-test path.
        if (mMmiSensorManager == null) {
            MmiLog.error(mLogTag, "unregisterSensor abort, mSensorTestManager is null");
            return;
        }
        mMmiSensorManager.unregisterAllSensor(mEventListener);
    }
}
