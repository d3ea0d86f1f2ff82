/*
 * Decides the compass test item from the sensor self-test result and records pass or fail through
 * MmiItemManager. When started from a previous test, the phone path reads the result at once,
 * either for every manufacture sensor in multi-sensor mode or from the native single-sensor
 * result. The watch path instead starts a native self-test and reads its result when a delayed
 * handler message arrives. Otherwise both paths only show the stored error code. A zero result
 * marks the item finished and startNextTestItem closes the activity; any other result goes through
 * handleProcessFailed to setProcessFailed, which stops the item and stores the error.
 */
package com.hihonor.mmitest.items.sensor;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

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
 * Compass test UI
 * get sensor data by MmiSensorManager and initialize test result
 * display compass test result
 */
public class CompassTest extends BaseActivity
{
    private static final String TAG = "CompassTest";

    private static final int COMPASS_SELF_TEST_SUCCESS = 0;

    private static final int START_SENSOR_SELF_TEST_SUCCESS = 0;

    private static final int CMD_START = 1;

    private static final int MSG_COMPASS_SELF_TEST_FINISH = 0;

    /**
     * Created only on the phone path and used only when mIsMultiSensorSupported is true.
     */
    private MmiSensorManager mMmiSensorManager = null;

    private LinkedList<ManufactureSensor> mMultiSensorList = null;

    /**
     * Set only on the phone path, so watch-path failures are reported with COMPASS_TEST_FAIL
     * unless the phone path has already set it.
     */
    private boolean mIsMultiSensorSupported = false;

    /**
     * Created with the no-argument constructor, so it is tied to the thread that builds the
     * activity and the delayed result check runs there. stopTestItem removes any pending check.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (null == msg)
            {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            int msgCode = msg.what;
            MmiLog.info(TAG, "handleMessage, msg.what: ", msgCode);
            if (msgCode == MSG_COMPASS_SELF_TEST_FINISH)
            {
                // Read only after the delay reported by the native layer, so the self-test started
                // in checkSensorSelfAutoTestResult has had that time to run.
                int result = MmiNativeManager.getSensorSelfTestResult(2);
                MmiLog.info(TAG, "checkSensorSelfAutoTestResult, result: ", result);

                if (result == COMPASS_SELF_TEST_SUCCESS)
                {
                    // pass
                    MmiLog.info(TAG, "checkSensorSelfAutoTestResult, test pass");
                    MmiItemManager.setTestFinished();
                    startNextTestItem();
                }
                else
                {
                    handleProcessFailed(result);
                }
            }
        }
    };

    @Override
    protected void onCreatePhone()
    {
        super.onCreatePhone();

        // get compass sensor to check the reliability
        if (MmiItemManager.isFromPreviousTest())
        {
            MmiItemManager.clearTestResult(this);

            mMmiSensorManager = new MmiSensorManager(this);
            // all sensor information
            mMultiSensorList = mMmiSensorManager.getManufactureSensorList(2);
            // Decides whether checkSensorSelfTestResult and handleProcessFailed use the per-sensor
            // results or the single native result.
            mIsMultiSensorSupported = mMmiSensorManager.isMultiSensorSupported(mMultiSensorList);

            // do autotest
            checkSensorSelfTestResult();
        }
        else
        {
            // show the result of this mode
            showProcessResult();
        }
    }

    @Override
    protected void onCreateWatch()
    {
        super.onCreateWatch();

        // get the sensor self-autotest result and judge pass/fail
        if (MmiItemManager.isFromPreviousTest())
        {
            // init
            MmiItemManager.clearTestResult(this);

            // do self-autotest
            checkSensorSelfAutoTestResult();
        }
        else
        {
            showProcessResult();
        }
    }

    /**
     * start the sensor self-autotest and check its result after a delay
     */
    private void checkSensorSelfAutoTestResult()
    {
        // Do self-autotest for compass sensor in single sensor mode.
        MmiLog.info(TAG, "checkSensorSelfAutoTestResult start");
        int startRet = MmiNativeManager.startSensorSelfTest(2, CMD_START);
        int delayTime = MmiNativeManager.getSensorSelfTestDelayTime(2);

        // Both a zero start code and a non-negative delay are required. E.g. a delay of -1 fails
        // the item with COMPASS_TEST_FAIL and empty fault data, and no message is sent.
        if (startRet == START_SENSOR_SELF_TEST_SUCCESS && delayTime >= 0)
        {
            // check the result after the delay
            MmiLog.info(TAG, "checkSensorSelfAutoTestResult, delayTime: ", delayTime);
            mHandler.sendEmptyMessageDelayed(MSG_COMPASS_SELF_TEST_FINISH, delayTime);
        }
        else
        {
            MmiLog.error(TAG, "checkSensorSelfAutoTestResult, failed to start self test");
            setProcessFailed(MmiErrorCode.COMPASS_TEST_FAIL, "");
        }
    }

    @Override
    protected void pressPowerKeyDown()
    {
        super.pressPowerKeyDown();

        // set power key failed for last test item
        stopTestItem();
        // The item is stopped first, so a pending self-test check cannot record a result after the
        // power-key failure.
        MmiItemManager.setTestResult(this, MmiErrorCode.COMPASS_TEST_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem()
    {
        // The finished state is checked after super. An unfinished item only shows a toast and the
        // activity stays open.
        super.startNextTestItem();

        // check if finished
        if (MmiItemManager.isTestFinished())
        {
            // finish the mode
            MmiLog.info(TAG, "startNextTestItem, CompassTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            // show uncompleted Toast
            showUncompletedToast();
        }
    }

    @Override
    protected void stopTestItem()
    {
        super.stopTestItem();

        // drop the pending self test check
        mHandler.removeMessages(MSG_COMPASS_SELF_TEST_FINISH);
    }

    /**
     * Phone path: no self-test is started here and no delay applies; the result is read
     * immediately.
     */
    private void checkSensorSelfTestResult()
    {
        int result;
        if (mIsMultiSensorSupported)
        {
            result = mMmiSensorManager.checkMultiSensorTestResult(1, mMultiSensorList);
        }
        else
        {
            result = MmiNativeManager.getSensorSelfTestResult(2);
        }

        MmiLog.info(TAG, "checkSensorSelfTestResult, result: ", result);
        // Zero means pass for both the multi-sensor and the single-sensor source.
        if (result == 0)
        {
            // pass
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
        else
        {
            handleProcessFailed(result);
        }
    }

    private void handleProcessFailed(int result)
    {
        String faultData;
        int errorCode;

        if (mIsMultiSensorSupported)
        {
            // In multi-sensor mode, the error code and fault text come from the sensor manager,
            // with COMPASS_MULTI_SENSOR_ERROR_BASE as the base, and result is not used.
            Pair<Integer, String> value = mMmiSensorManager.getMultiSensorErrorInfo(mMultiSensorList,
                    MmiErrorCode.COMPASS_MULTI_SENSOR_ERROR_BASE);
            errorCode = value.first;
            faultData = value.second;
        }
        else
        {
            errorCode = MmiErrorCode.COMPASS_TEST_FAIL;
            // E.g. result 3 gives the error_info string followed by "result = 3".
            faultData = getString(R.string.error_info) + "result = " + result;
        }

        setProcessFailed(errorCode, faultData);
    }

    private void setProcessFailed(int errorCode, String faultData)
    {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        // process failed
        stopTestItem();
        // Stopping first removes any pending check, so a late message cannot record a second
        // result.
        MmiItemManager.setTestResult(this, errorCode, faultData);
    }

    /**
     * show the result of the test
     */
    private void showProcessResult()
    {
        MmiLog.info(TAG, "showProcessResult");
        // A non-zero error code stored for compass_test means failure, and it is re-recorded with
        // null fault data.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.compass_test));

        if (errorCode != 0)
        {
            MmiLog.error(TAG, "compass test fail, errorCode: ", errorCode);
            setProcessFailed(errorCode, null);
        }
        else
        {
            MmiItemManager.setTestFinished();
            setContentView(R.layout.test_pass);
        }
    }
}
