/*
 * Runs a GPS check as an activity. It forces the location mode to sensors-only and confirms the
 * GPS provider came on. It then waits up to 60 seconds for a satellite report with a nonzero
 * signal, switches location off and confirms the provider went off. Every stage is a message on
 * mHandler, so stages run one after another on one thread and share the status flags and satellite
 * count without locking. The satellite count travels in arg1 from the GNSS callback through the
 * close steps to checkGpsTestResult, and stopTestItem restores the starting mode and drops all
 * queued messages.
 */
package com.hihonor.mmitest.items.connectivity;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

public class GpsCheckTest extends BaseActivity {
    private static final int DEFAULT_ARGUMENT_VALUES = 0;

    private static final int DEFAULT_CONDITIONS_NUMBER = 0;

    private static final int DEFAULT_INDEX_STATUS = 0;

    /**
     * Delay between writing LOCATION_MODE and the stage that reads the provider state back.
     */
    private static final long GPS_MODEL_SETTING_DELAY_TIME = 2000;

    private static final long GPS_REQUEST_LOCATION_UPDATE_DELAY_TIME = 1000;

    private static final long GPS_SEARCH_COUNT_DELAY_TIME = 1000;

    /**
     * Search timeout: unless a usable satellite report arrives first, MSG_CLOSE_GPS fires after
     * 60000 ms with arg1 0, so the final check fails.
     */
    private static final long GPS_SELECT_RESULT_DELAY_TIME = 60000;

    private static final int LOCATION_MIN_DISTANCE = 1;

    /**
     * Message codes for mHandler; the value 0 of MSG_CLOSE_GPS is also reused as a satellite count
     * of zero when the open check fails.
     */
    private static final int MSG_CLOSE_GPS = 0;

    private static final int MSG_GPS_CLOSE_SETTING = 4;

    private static final int MSG_GPS_OPEN_SETTING = 3;

    private static final int MSG_GPS_SEARCH_DURATION = 5;

    private static final int MSG_GPS_TEST_RESULT = 1;

    private static final int MSG_SEARCH_GPS = 2;

    private static final String TAG = "GpsCheckTest";

    private boolean mIsOpenGpsSuccessful = false;

    private boolean mIsCloseGpsSuccessful = false;

    /**
     * Provider state before the test changed the mode; closeGpsListener uses it to choose which
     * mode to write back.
     */
    private boolean mIsOldGpsStatusEnabled = false;

    /**
     * Makes cleanup run once although stopTestItem is reached from the power key, failure and
     * finish paths.
     */
    private boolean mIsTestStopped = false;

    /**
     * Seconds shown as search time, raised by one on each MSG_GPS_SEARCH_DURATION tick.
     */
    private int mDurationCount = 0;

    private LocationManager mLocationManager = null;

    private TextView mTextMessage = null;

    private TextView mTextDuration = null;

    private GpsCallBack mCallBack = new GpsCallBack();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * stage and every listener hand-off runs there in posting order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            switch (msg.what) {
                case MSG_CLOSE_GPS:
                    // arg1 is the satellite count from the GNSS callback, or 0 when the timeout
                    // fired.
                    setGpsCloseModel(msg.arg1);
                    break;

                case MSG_GPS_TEST_RESULT:
                    checkGpsTestResult(msg.arg1);
                    break;

                case MSG_SEARCH_GPS:
                    showSearchMessage(getString(R.string.gps_search));
                    if (isLocationManagerValid()) {
                        // Updates are requested every 1000 ms or 1 m, but onLocationChanged
                        // ignores fixes; pass or fail depends only on GnssStatus reports.
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                GPS_REQUEST_LOCATION_UPDATE_DELAY_TIME, LOCATION_MIN_DISTANCE,
                                mListener);
                    }
                    break;

                case MSG_GPS_OPEN_SETTING:
                    startGpsCheckingProcess();
                    break;

                case MSG_GPS_CLOSE_SETTING:
                    if (isLocationManagerValid()) {
                        // Close counts as successful only if the provider now reads disabled; the
                        // count in arg1 is forwarded unchanged to the result check.
                        mIsCloseGpsSuccessful = !mLocationManager.isProviderEnabled(
                                LocationManager.GPS_PROVIDER);
                    }
                    Message closeMsg = mHandler.obtainMessage(MSG_GPS_TEST_RESULT, msg.arg1, 0);
                    mHandler.sendMessage(closeMsg);
                    break;

                case MSG_GPS_SEARCH_DURATION:
                    updateSearchDuration();
                    break;

                default:
                    MmiLog.error(TAG, "handleMessage, do not support this message");
                    break;
            }
        }
    };

    private LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            MmiLog.info(TAG, "onStatusChanged, status value: ", status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Removing first leaves a single pending search start when the provider is re-enabled,
            // one second later.
            mHandler.removeMessages(MSG_SEARCH_GPS);
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_GPS,
                    GPS_REQUEST_LOCATION_UPDATE_DELAY_TIME);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stopping first restores the location mode and drops queued stages before the failure
        // result is recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.GPS_CHECK_TEST_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears any earlier result so only this run's outcome is kept.
        MmiItemManager.clearTestResult(this);
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, initParameters ok");
            mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (isLocationManagerValid()) {
                // Read before setGpsOpenModel changes the mode, so the original state can be
                // restored later.
                mIsOldGpsStatusEnabled = isGpsOpened();
            }
            setGpsOpenModel();
        } else {
            MmiLog.error(TAG, "onCreate, initParameters fail");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, test has stopped, just return");
            return;
        }
        // Set before cleanup so later calls, such as the one from startNextTestItem, return early.
        mIsTestStopped = true;
        closeGpsListener();
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Finishes only after checkGpsTestResult marked the item finished; otherwise the user is
        // told the test is incomplete.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, GpsCheckTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    // set initial parameters
    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");

        // A missing view reports a software error through setProcessFailed and returns false, so
        // onCreate skips every GPS step.
        setContentView(R.layout.gps_check_test);
        mTextMessage = findViewById(R.id.txt_message);
        if (mTextMessage == null) {
            MmiLog.error(TAG, "initParameters, mTextMessage is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mTextMessage.setText(R.string.gps_check_test_title);

        mTextDuration = findViewById(R.id.txt_duration);
        if (mTextDuration == null) {
            MmiLog.error(TAG, "initParameters, mTextDuration is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        return true;
    }

    private void startGpsCheckingProcess() {
        if (isLocationManagerValid()) {
            // This reading alone sets mIsOpenGpsSuccessful; the callback is registered before the
            // search starts so a satellite report can end the wait early.
            mIsOpenGpsSuccessful = mLocationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER);
            mLocationManager.registerGnssStatusCallback(mCallBack);
        }
        MmiLog.info(TAG, "startGpsCheckingProcess, open gps: ", mIsOpenGpsSuccessful);
        if (!mIsOpenGpsSuccessful) {
            MmiLog.error(TAG, "startGpsCheckingProcess, open gps failed");
            // arg1 is MSG_CLOSE_GPS, that is 0, taken as the satellite count, so
            // checkGpsTestResult fails one second later.
            Message msgSuccess = mHandler.obtainMessage(MSG_GPS_TEST_RESULT,
                    MSG_CLOSE_GPS, 0);
            mHandler.sendMessageDelayed(msgSuccess,
                    GPS_REQUEST_LOCATION_UPDATE_DELAY_TIME);
            return;
        }
        // The timeout is queued first, 60 s from now with count 0, and stays pending until
        // stopTestItem clears the queue; the search itself starts after 1 s.
        mHandler.removeMessages(MSG_CLOSE_GPS);
        Message msg = mHandler.obtainMessage(MSG_CLOSE_GPS,
                DEFAULT_ARGUMENT_VALUES, DEFAULT_ARGUMENT_VALUES);
        mHandler.sendMessageDelayed(msg, GPS_SELECT_RESULT_DELAY_TIME);
        mHandler.removeMessages(MSG_SEARCH_GPS);
        mHandler.sendEmptyMessageDelayed(MSG_SEARCH_GPS,
                GPS_REQUEST_LOCATION_UPDATE_DELAY_TIME);
    }

    private void setGpsOpenModel() {
        // Writing sensors-only mode switches GPS on, and the open check follows 2000 ms later.
        // Example timing from onCreate: open check at 2 s, search start at 3 s, timeout at 62 s.
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        mHandler.sendEmptyMessageDelayed(MSG_GPS_OPEN_SETTING, GPS_MODEL_SETTING_DELAY_TIME);
    }

    private void setGpsCloseModel(int gpsStatusCount) {
        // Location is switched off, then MSG_GPS_CLOSE_SETTING reads the provider back after 2000
        // ms, carrying the satellite count along in arg1.
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        Message closeMsg = mHandler.obtainMessage(MSG_GPS_CLOSE_SETTING, gpsStatusCount,
                DEFAULT_ARGUMENT_VALUES);
        mHandler.sendMessageDelayed(closeMsg, GPS_MODEL_SETTING_DELAY_TIME);
    }

    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        // Cleanup runs before the error code is recorded with the generic fail text.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, getString(R.string.gps_check_fail));
    }

    private void showSearchMessage(String message) {
        if (mTextMessage == null || mTextDuration == null) {
            MmiLog.error(TAG, "showSearchMessage, mTextMessage or mTextDuration is null");
            return;
        }
        mTextMessage.setText(message);
        mTextDuration.setVisibility(View.VISIBLE);
        // Locale.ENGLISH fixes the digit format of the counter whatever the device language.
        mTextDuration.setText(String.format(Locale.ENGLISH,
                getString(R.string.gps_search_duration), mDurationCount));
        // Starts the once-per-second tick chain that updateSearchDuration keeps reposting.
        mHandler.sendEmptyMessageDelayed(MSG_GPS_SEARCH_DURATION,
                GPS_SEARCH_COUNT_DELAY_TIME);
    }

    private void showTitleMessage(int message) {
        if (mTextMessage == null) {
            MmiLog.error(TAG, "showTitleMessage, mTextMessage is null");
            return;
        }
        mTextMessage.setText(message);
    }

    private boolean isGpsSwitchState() {
        MmiLog.info(TAG, "isGpsSwitchState, mIsOpenGpsSuccessful: ", mIsOpenGpsSuccessful,
                ", mIsCloseGpsSuccessful: ", mIsCloseGpsSuccessful);
        // Both switches must have worked: provider on after sensors-only and off after mode off.
        return mIsCloseGpsSuccessful && mIsOpenGpsSuccessful;
    }

    private boolean isGpsOpened() {
        boolean isOpened = false;
        if (isLocationManagerValid()) {
            isOpened = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return isOpened;
    }

    private boolean isLocationManagerValid() {
        if (mLocationManager == null) {
            MmiLog.error(TAG, "isLocationManagerValid false, mLocationManager is null");
            return false;
        }
        return true;
    }

    private void updateSearchDuration() {
        // The counter rises even if the view is missing; the tick chain stops only when the view
        // is null or the queue is cleared.
        mDurationCount++;
        if (mTextDuration == null) {
            MmiLog.error(TAG, "updateSearchDuration, mTextDuration is null");
            return;
        }
        mTextDuration.setText(String.format(Locale.ENGLISH,
                getString(R.string.gps_search_duration), mDurationCount));
        mHandler.sendEmptyMessageDelayed(MSG_GPS_SEARCH_DURATION,
                GPS_SEARCH_COUNT_DELAY_TIME);
    }

    private void checkGpsTestResult(int gpsStatusCount) {
        // Example: both switches worked and 8 satellites were reported, so the item passes; a
        // timeout delivers count 0 and fails even when both switches worked.
        if (isGpsSwitchState() && (gpsStatusCount > 0)) {
            MmiLog.info(TAG, "checkGpsTestResult, Gps Test Ok");
            showTitleMessage(R.string.gps_check_success);
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            showTitleMessage(R.string.gps_check_fail);
            setProcessFailed(MmiErrorCode.GPS_CHECK_TEST_RESULT_FAILED);
            MmiLog.error(TAG, "checkGpsTestResult, Gps Test Fail");
        }
    }

    private void closeGpsListener() {
        if (mIsOldGpsStatusEnabled) {
            // Only these two modes are written back: sensors-only if GPS was on at start, off
            // otherwise.
            Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
            MmiLog.info(TAG, "closeGpsListener, Gps is Open");
        } else {
            Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            MmiLog.info(TAG, "closeGpsListener, Gps is Close");
        }
        if (isLocationManagerValid()) {
            mLocationManager.removeUpdates(mListener);
            mLocationManager.unregisterGnssStatusCallback(mCallBack);
        }
        // A null token removes every pending message, including the 60 s timeout and the duration
        // ticks, so no stage runs after stopping.
        mHandler.removeCallbacksAndMessages(null);
    }

    private class GpsCallBack extends GnssStatus.Callback {
        GpsCallBack() {
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            if (status == null) {
                MmiLog.error(TAG, "onSatelliteStatusChanged, status is null");
                return;
            }
            MmiLog.debug(TAG, "onSatelliteStatusChanged, status: ", status.getSatelliteCount());
            // The count is checked before index 0 is read, so getCn0DbHz runs only when a
            // satellite exists; a first-satellite signal above 0 dB-Hz ends the search at once
            // with the count in arg1.
            if ((status.getSatelliteCount() > 0)
                    && (status.getCn0DbHz(DEFAULT_INDEX_STATUS) > 0)) {
                Message msg = mHandler.obtainMessage(MSG_CLOSE_GPS, status.getSatelliteCount(),
                        DEFAULT_CONDITIONS_NUMBER);
                mHandler.sendMessage(msg);
            }
        }
    }
}
