/*
 * Tests the proximity sensor by asking the user to move a hand near it and then away. A button tap
 * registers a listener on the default proximity sensor. Each reading's first value is truncated to
 * an int and passed to checkProcessResult. The item passes only when a near reading is followed by
 * an away reading; it then marks itself finished, unregisters the listener and closes. Errors go
 * through setProcessFailed, which stops the test before recording the error code. mIsTestStopped
 * makes the listener ignore events that arrive after the test has stopped.
 */
package com.hihonor.mmitest.items.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * TXC approach test class
 */
public class TxcApproachTest extends BaseActivity {
    private static final String TAG = "TxcApproachTest";
    /**
     * Readings must match exactly after truncation: 9.7 becomes 9 and counts as away, while 5.0 is
     * only logged.
     */
    private static final int TXC_APPROACH_NEAR = 0;
    private static final int TXC_APPROACH_AWAY = 9;

    private SensorManager mSensorManager = null;
    private TextView mTextView = null;
    private ImageView mImageView = null;
    private Button mButton = null;
    private boolean mIsTestStopped = false;
    /**
     * Set by the first near reading and never reset, so an away reading seen earlier only changes
     * the image.
     */
    private boolean mIsNearTestFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is cleared on every creation, before the views are checked.
        MmiItemManager.clearTestResult(this);
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, init test parameter success");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, test has stopped, just return");
        }
        mIsTestStopped = true;
        // Nulling the manager means a repeated stop logs an error instead of unregistering twice.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mEventListener);
            mSensorManager = null;
        } else {
            MmiLog.error(TAG, "stopTestItem, mSensorManager is null");
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stopping first ensures no sensor event can mark the item finished after the failure is
        // recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.TXC_APPROACH_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        boolean isTestFinished = MmiItemManager.isTestFinished();
        if (isTestFinished) {
            MmiLog.info(TAG, "startNextTestItem, " + TAG + " is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    ///// private method ///////
    private boolean initParameters() {
        setContentView(R.layout.txc_approach_test);
        mTextView = findViewById(R.id.txc_approach_description);
        mImageView = findViewById(R.id.txc_approach_view);
        mButton = findViewById(R.id.txc_approach_button);
        // If any view is missing, the click listener is never installed, so the test cannot be
        // started.
        if (mTextView == null || mImageView == null || mButton == null) {
            MmiLog.error(TAG, "initParameters, mTextView or mImageView or mButton is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        } else {
            MmiLog.info(TAG, "initParameters");
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MmiLog.info(TAG, "onClick, button is clicked");
                    // Disabling the button prevents the same listener from being registered more
                    // than once.
                    mButton.setEnabled(false);
                    if (registerSensorListener()) {
                        MmiLog.info(TAG, "onClick, register success");
                        mImageView.setVisibility(View.VISIBLE);
                        mTextView.setText(R.string.txc_approach_description_near);
                    } else {
                        // registerSensorListener has already recorded the specific error before
                        // returning false.
                        MmiLog.error(TAG, "onClick, register fail");
                    }
                }
            });
        }
        return true;
    }

    private boolean registerSensorListener() {
        // Kept in the field so that stopTestItem can unregister the listener.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerSensorListener, mSensorManager is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            MmiLog.error(TAG, "registerSensorListener, sensor is null");
            setProcessFailed(MmiErrorCode.TXC_APPROACH_SENSOR_IS_NULL);
            return false;
        }
        MmiLog.info(TAG, "registerSensorListener");
        // SENSOR_DELAY_UI sets the rate at which readings are delivered.
        mSensorManager.registerListener(mEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
        return true;
    }

    private void checkProcessResult(int value) {
        if (mTextView == null || mImageView == null) {
            MmiLog.error(TAG, "checkProcessResult, mTextView or mImageView is null");
            return;
        }
        MmiLog.info(TAG, "checkProcessResult, value: ", value);
        switch (value) {
            case TXC_APPROACH_NEAR: {
                mIsNearTestFinished = true;
                mImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.handset_near));
                mTextView.setText(R.string.txc_approach_description_away);
                break;
            }
            case TXC_APPROACH_AWAY: {
                mImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.handset_far));
                if (mIsNearTestFinished) {
                    // Marks the item finished, then unregisters the listener so no late reading is
                    // handled, then closes with RESULT_OK.
                    MmiItemManager.setTestFinished();
                    stopTestItem();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
            default: {
                MmiLog.error(TAG, "checkProcessResult, do not support this value");
                break;
            }
        }
    }

    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    ///// class init ///////
    private SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event != null && event.values != null && event.values.length > 0) {
                // Events queued before unregistration can still arrive; this check drops them.
                if (mIsTestStopped) {
                    MmiLog.error(TAG, "onSensorChanged, test has finished, just return");
                    return;
                }
                // The cast truncates toward zero, so a fractional distance matches only its whole
                // part.
                int value = (int) event.values[0];
                checkProcessResult(value);
            } else {
                MmiLog.error(TAG, "onSensorChanged, event is null");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // do nothing here
        }
    };
}
