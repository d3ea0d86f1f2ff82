/*
 * Calibrates the vibrator once the device lies flat, face up, and volume-down has been pressed. On
 * start an accelerometer listener copies the newest reading into mAccelerometerValues while
 * mHandler polls it every 100 ms through checkSensorData. When enough consecutive polls pass and
 * the key flag is set, the sensor is released and a native start command is sent. The result is
 * read 1.5 s later and retried up to three more times at the same interval. A reply of "1" marks
 * the item finished and closes it with RESULT_OK; an empty reply or used-up retries records a
 * failure, and stopTestItem clears queued messages and the listener.
 */
package com.hihonor.mmitest.items.vibrator;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

/**
 * 马达校准测试
 *
 */
public class VibratorCalibrateTest extends BaseActivity {
    private static final String TAG = "VibratorCalibrateTest";

    /**
     * Commands passed to MmiNativeManager; the result reply is compared, after trimming, with
     * VIBRATOR_CALIBRATE_SUCCESS.
     */
    private static final String VIBRATOR_CALIBRATE_COMMAND_START = "mmi_vibrator_calib_on";
    private static final String VIBRATOR_CALIBRATE_COMMAND_GET_RESULT = "mmi_vibrator_calib_get_result";
    private static final String VIBRATOR_CALIBRATE_SUCCESS = "1";

    private static final long CHECK_SENSOR_DATA_DELAY_TIME = 100;  // 将Sensor数据判定延迟100ms
    /**
     * Wait after the start command before the first result read, and between later reads.
     */
    private static final long CHECK_VIBRATOR_CALIBRATION_RESULT_DELAY_TIME = 1500;

    /**
     * Indices into both event.values and mAccelerometerValues.
     */
    private static final int AXIS_X = 0;
    private static final int AXIS_Y = 1;
    private static final int AXIS_Z = 2;

    private static final int SENSOR_VALUE_ARRAY_LENGTH = 3;
    // 设备放平时XY轴阈值
    private static final double THRESHOLD_XY = 2.451662540435791;
    // 设备水平放置时，Z轴阈值
    private static final double THRESHOLD_Z = 3.1381280517578127;

    // 传感器数据连续5次为pass，则为有效值
    private static final int SUCCESS_COUNT = 5;
    // 检测校准结果的最大次数
    private static final int RESULT_CHECK_TIMES_MAX = 3;

    private static final int MSG_START_CALIBRATE = 0;
    private static final int MSG_CHECK_CALIBRATE_RESULT = 1;
    private static final int MSG_CHECK_SENSOR_DATA = 2;

    // sensor在页面启动时默认开启，在侦听到设备放到水平桌面并且有校准命令时，sensor关闭，在校准过程中不进行查询
    private boolean mIsSensorRegistered = false;
    // 进入页面后侦听到有校准命令，则开始校准，否则一直等待有校准命令
    private boolean mIsStartCalibrate = false;
    // 传感器数据满足条件时计数，达到5次则认为可以开始校准
    private int mSensorPassCount = 0;
    // 检测校准结果的次数
    private int mResultCheckCount = RESULT_CHECK_TIMES_MAX;

    /**
     * Written by the listener and read by every poll; it starts as zeros, so polls before the
     * first event fail the Z check (0 is about 9.8 off).
     */
    private float[] mAccelerometerValues = new float[SENSOR_VALUE_ARRAY_LENGTH];

    private SensorManager mSensorManager = null;

    private TextView mHintTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        // A false return only logs; the failing helper has already stored the result, and no
        // polling is started.
        if (initParameters()) {
            MmiLog.info(TAG, "init test parameter ok");
        } else {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽长按重复事件
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(TAG, "onKeyDown, illegal key event");
            return true;
        }

        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);
        // The press only arms calibration and still reaches the base class; further presses before
        // the device is flat change nothing.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 收到校准命令，待传感器数据满足条件后开始校准
            mIsStartCalibrate = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stopping first removes queued messages and the listener before the failure is stored.
        stopTestItem();
        MmiItemManager.setTestResult(this,
                MmiErrorCode.VIBRATOR_CALIBRATE_FAIL_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Unguarded, so this runs on every call; unregisterGravitySensor checks its own flag.
        removeMessage();
        unregisterGravitySensor();
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Only a calibration reply of "1" sets finished, so an earlier call shows the incomplete
        // toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, " + TAG + " is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    // 初始化测试参数
    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");
        setContentView(R.layout.vibrator_calibrate_test);
        mHintTextView = findViewById(R.id.vibrator_calibrate_description);
        if (mHintTextView == null) {
            MmiLog.error(TAG, "initTestParameter fail, mTextView is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mHintTextView.setText(R.string.vibrator_calibrate_description);

        /* 找当前目标Sensor, 并进行注册*/
        mIsSensorRegistered = registerGravitySensor();
        // Polling starts only with a registered sensor; otherwise nothing further is scheduled.
        if (mIsSensorRegistered) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_SENSOR_DATA, CHECK_SENSOR_DATA_DELAY_TIME);
        }

        return mIsSensorRegistered;
    }

    // sensor注册
    private boolean registerGravitySensor() {
        mSensorManager = (SensorManager) getSystemService((Context.SENSOR_SERVICE));
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerGravitySensor fail, mSensorManager is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            MmiLog.error(TAG, "registerGravitySensor fail, sensor is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // The listener keeps delivering until unregisterGravitySensor, so the stored values stay
        // current for each 100 ms poll.
        mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        return true;
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with fewer than three values are dropped so the copy below cannot read past
            // event.values.
            if ((event == null) || (event.sensor == null)
                    || (event.values == null) || (event.values.length < SENSOR_VALUE_ARRAY_LENGTH)) {
                MmiLog.error(TAG, "onSensorChanged fail, event is invalid");
                return;
            }

            switch (event.sensor.getType()) {
                // Only the latest reading is kept; pass or fail is decided by the timed poll, not
                // per event.
                case Sensor.TYPE_ACCELEROMETER:
                    // get last value array
                    System.arraycopy(event.values, AXIS_X, mAccelerometerValues, AXIS_X,
                            SENSOR_VALUE_ARRAY_LENGTH);
                    break;
                default:
                    MmiLog.error(TAG, "onSensorChanged wrong sensor type: ", event.sensor.getType());
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // no need to process it
        }
    };


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_START_CALIBRATE:
                    // The handler only waits 1.5 s after the start command before reading the
                    // result.
                    MmiNativeManager.setVibratorParameter(VIBRATOR_CALIBRATE_COMMAND_START);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_CALIBRATE_RESULT,
                            CHECK_VIBRATOR_CALIBRATION_RESULT_DELAY_TIME);
                    break;

                case MSG_CHECK_CALIBRATE_RESULT:
                    checkVibratorCalibrateResult();
                    break;

                case MSG_CHECK_SENSOR_DATA:
                    checkSensorData();
                    break;

                default:
                    MmiLog.error(TAG, "handleMessage fail, invalid message");
                    break;
            }
        }
    };

    // 检测Sensor的值是否满足测试条件，并进行后续动作
    private void checkSensorData() {
        // Example: five passing polls raise the count to 5; the sixth poll sets isPass without
        // checking the readings and resets the count, while a failing poll at any point resets it
        // to 0.
        boolean isPass = false;
        // 如果计数器达到SUCCESS_COUNT, 则sensor测试通过并清空计数器
        if (mSensorPassCount == SUCCESS_COUNT) {
            isPass = true;
            mSensorPassCount = 0;
        } else if (isSensorValuePass()) {
            mSensorPassCount += 1;
        } else {
            mSensorPassCount = 0;
        }

        MmiLog.info(TAG, "checkSensorData, sensor pass count: ", mSensorPassCount,
                ", mIsStartCalibrate: ", mIsStartCalibrate);
        // If the key has not been pressed when the pass comes, the count is already reset and must
        // build up again, so calibration starts at the first pass after the press.
        if (isPass && mIsStartCalibrate) {
            mIsStartCalibrate = false;
            // Posting no new MSG_CHECK_SENSOR_DATA here ends the poll loop, and the sensor stays
            // released for the rest of the run.
            unregisterGravitySensor();
            updateHintText();
            mHandler.sendEmptyMessage(MSG_START_CALIBRATE);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_SENSOR_DATA,
                    CHECK_SENSOR_DATA_DELAY_TIME);
        }
    }

    // 检测校准结果是否为成功，若不成功，则1.5s再次检测，直到重试次数用完
    private void checkVibratorCalibrateResult() {
        String resultValue = MmiNativeManager.getVibratorCalibrateResult(
                VIBRATOR_CALIBRATE_COMMAND_GET_RESULT);

        // An empty or null reply fails at once as a software error without using a retry.
        if (TextUtils.isEmpty(resultValue)) {
            MmiLog.error(TAG, "checkVibratorCalibrateResult fail, calibrate result is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        MmiLog.info(TAG, "checkVibratorCalibrateResult, result: ", resultValue,
                " count: ",
                mResultCheckCount);

        if (VIBRATOR_CALIBRATE_SUCCESS.equals(resultValue.trim())) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
            return;
        }

        // Trace: the count goes 3, 2, 1, 0 over three failed reads; the fourth failed read finds 0
        // and fails the test.
        if (mResultCheckCount > 0) {
            mResultCheckCount--;
            updateHintText();
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_CALIBRATE_RESULT,
                    CHECK_VIBRATOR_CALIBRATION_RESULT_DELAY_TIME);
        } else {
            setTestFailed(MmiErrorCode.VIBRATOR_CALIBRATE_RESULT_IS_FAILED);
        }
    }


    // 更新正在进行校准的文本显示内容，若mHintTextView为NULL，则不赋值
    private void updateHintText() {
        if (mHintTextView == null) {
            MmiLog.error(TAG, "updateHintText fail, TextView is null");
            return;
        }
        MmiLog.info(TAG, "updateHintText, result check count: ", mResultCheckCount);
        String hintText =
                String.format(Locale.ENGLISH, getString(R.string.vibrator_calibrating), mResultCheckCount);
        mHintTextView.setText(hintText);
    }


    /** 取消重力感应器的注册信息 */
    private void unregisterGravitySensor() {
        // The flag is true only after a successful registration, so mSensorManager is set whenever
        // it is used here.
        if (mIsSensorRegistered) {
            mIsSensorRegistered = false;
            mSensorManager.unregisterListener(mSensorEventListener);
        } else {
            MmiLog.warn(TAG, "The gravity sensor has been unregistered");
        }
    }

    // 判断Sensor值是否满足设备平放，并正面向上
    private boolean isSensorValuePass() {
        // All three must hold. Example: (0.3, -0.5, 9.7) passes; (9.8, 0, 0) fails on X; face
        // down, Z near -9.8 is about 19.6 off and fails.
        boolean isPosLandscape = Math.abs(mAccelerometerValues[AXIS_X]) < THRESHOLD_XY;
        boolean isPosPortrait = Math.abs(mAccelerometerValues[AXIS_Y]) < THRESHOLD_XY;

        // Z轴值减去标准重力加速度9.80665后比较绝对值
        boolean isPosTowardSky = Math.abs(mAccelerometerValues[AXIS_Z] - 9.80665F) < THRESHOLD_Z;
        MmiLog.info(TAG, "isSensorValuePass, AXIS_X: ", mAccelerometerValues[AXIS_X], " AXIS_Y: ",
                mAccelerometerValues[AXIS_Y], " AXIS_Z: ", mAccelerometerValues[AXIS_Z], " isPosPortrait: ",
                isPosPortrait, " isPosLandscape: ", isPosLandscape, " isPosTowardSky: ", isPosTowardSky);
        return isPosLandscape && isPosPortrait && isPosTowardSky;
    }

    // 移除当前handler队列中的所有未执行信息，防止切换界面后消息继续传递
    private void removeMessage() {
        MmiLog.info(TAG, "removeMessage");
        // Covers all three message types, so no poll, start or result read can run after stopping.
        mHandler.removeMessages(MSG_START_CALIBRATE);
        mHandler.removeMessages(MSG_CHECK_CALIBRATE_RESULT);
        mHandler.removeMessages(MSG_CHECK_SENSOR_DATA);
    }

    // 设置检测结果为失败
    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        // Stopping before storing keeps any queued poll or read from running after the failure.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}
