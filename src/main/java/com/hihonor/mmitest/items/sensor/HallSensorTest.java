/*
 * Runs an interactive hall sensor check: it reads which poles to test from system properties,
 * shows a status row per pole, and listens to one sensor until every configured pole has given the
 * readings it needs. Each pole is a single bit (1, 2, 4 or 8) of the integer sensor reading; a set
 * bit lights the pole's "on" image and a clear bit lights its "off" image. onCreate runs the setup
 * chain in order: pole config and pass masks, layout lookups, row labels, then sensor
 * registration. Each event updates two masks, and when both are satisfied the activity finishes
 * with RESULT_OK; stopTestItem removes the listener at most once.
 */
package com.hihonor.mmitest.items.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.List;
import java.util.Locale;

/**
 * Activity for one test item; the BaseActivity hooks stopTestItem, pressPowerKeyDown and
 * startNextTestItem are overridden to tie the sensor listener to the item's pass or fail outcome.
 */
public class HallSensorTest extends BaseActivity {
    private static final String TAG = "HallSensorTest";

    /**
     * Comma-separated pole bit values, read once at class load; each entry must parse to a key of
     * HALL_KEYS_TO_VALUES and appear only once.
     */
    private static final String CHECK_HALL_POLES = MmiPropertyManager.getHallSensorPoles();

    private static final String CONFIG_POLES_VALUE = "ro.mmi.hall_sensor_poles_value";

    /**
     * Optional comma-separated far, near or both for each pole, matched by position to
     * CHECK_HALL_POLES; an empty value means every pole needs both a set and a clear reading.
     */
    private static final String CHECK_HALL_POLES_VALUE = MmiPropertyManager.getStringResult(
            CONFIG_POLES_VALUE, "");

    private static final String HALL0_N_PIN = "HALL0 N";

    private static final String HALL0_S_PIN = "HALL0 S";

    private static final String HALL1_N_PIN = "HALL1 N";

    private static final String HALL1_S_PIN = "HALL1 S";

    /**
     * Label shown for a pole value missing from HALL_KEYS_TO_VALUES; initPolesValue rejects such
     * values before initTestView runs, so this is only a fallback.
     */
    private static final String HALL_CONFIG_INVALID = "HALL CONFIG INVALID";

    private static final String HALL_CHECK_STATUS_FAR = "far";

    private static final String HALL_CHECK_STATUS_NEAR = "near";

    private static final String HALL_CHECK_STATUS_BOTH = "both";

    /**
     * Number of view slots in the layout; poles must be distinct keys of the four-entry map, so at
     * most four are configured, which fits these arrays.
     */
    private static final int POLE_COUNT = 4;

    /**
     * Each pole is one bit, so summing distinct poles equals OR-ing them, and a bitwise AND tests
     * a reading for one pole.
     */
    private static final int HALL0_N_PIN_VALUE = 0x00000001;

    private static final int HALL0_S_PIN_VALUE = 0x00000002;

    private static final int HALL1_N_PIN_VALUE = 0x00000004;

    private static final int HALL1_S_PIN_VALUE = 0x00000008;

    /**
     * Maps each pole bit to the label shown in its row.
     */
    private static final SparseArray<String> HALL_KEYS_TO_VALUES =
            new SparseArray<String>(POLE_COUNT);

    private TextView mSensorValue;

    private ImageView[] mViewOnImages = new ImageView[POLE_COUNT];

    private ImageView[] mViewOffImages = new ImageView[POLE_COUNT];

    private TextView[] mTextViews = new TextView[POLE_COUNT];

    /**
     * Set once by stopTestItem; it turns later sensor events and repeated stops into no-ops.
     */
    private boolean mIsTestStopped = false;

    /**
     * OR of all configured pole bits; mOnPassValue must reach this value for a pass.
     */
    private int mTestValue = 0;

    /**
     * Bits whose set reading has been seen, or that need none because they are configured far; it
     * grows by OR in updateHallStatus.
     */
    private int mOnPassValue = 0;

    /**
     * Bits still waiting for a clear reading; every event ANDs it with the reading, so a bit drops
     * out the first time a reading has it clear, and a pass needs this to be zero.
     */
    private int mOffPassValue = 0;

    /**
     * Latest reading truncated to int, clamped at zero before the masks use it.
     */
    private int mEventValue = 0;

    private int[] mTestPoles = null;

    private String[] mTestPoleValues = null;

    private SensorManager mSensorManager = null;

    private String mSensorInfo = null;

    private SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mIsTestStopped) {
                MmiLog.error(TAG, "onSensorChanged ignore, test has stopped");
                return;
            }
            if (event == null || event.values == null || event.values.length <= 0) {
                MmiLog.error(TAG, "onSensorChanged fail, invalid event");
                return;
            }
            // The cast truncates the float reading; the raw value, even a negative one, is
            // displayed before clamping.
            mEventValue = (int) event.values[0];
            MmiLog.info(TAG, "onSensorChanged, value: ", mEventValue);
            if (mSensorValue == null) {
                MmiLog.error(TAG, "onSensorChanged fail, mSensorValue text view is null");
                return;
            }
            mSensorValue.setText(mSensorInfo + mEventValue);

            // Clamping to zero makes a negative reading count as every pole clear, instead of
            // letting its two's-complement sign bits look like set poles.
            if (mEventValue < 0) {
                mEventValue = 0;
            }
            if (!updateHallStatus()) {
                MmiLog.warn(TAG, "onSensorChanged, update hall status fail");
            }
            // Checked after every event, so a pass can take several events, for example one
            // reading with a pole set and a later one with it clear.
            if (checkTestResult()) {
                MmiLog.info(TAG, "onSensorChanged, test pass");
                // Stopping before finish removes the listener and makes any event already queued a
                // no-op.
                stopTestItem();
                setResult(RESULT_OK);
                finish();
                return;
            }
            MmiLog.warn(TAG, "onSensorChanged, test not pass and go on");
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    static {
        // Keys are appended in ascending order, which SparseArray.append handles without
        // re-sorting.
        HALL_KEYS_TO_VALUES.append(HALL0_N_PIN_VALUE, HALL0_N_PIN);
        HALL_KEYS_TO_VALUES.append(HALL0_S_PIN_VALUE, HALL0_S_PIN);
        HALL_KEYS_TO_VALUES.append(HALL1_N_PIN_VALUE, HALL1_N_PIN);
        HALL_KEYS_TO_VALUES.append(HALL1_S_PIN_VALUE, HALL1_S_PIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any result left from an earlier run before setup can record a new failure.
        MmiItemManager.clearTestResult(this);
        // On failure the activity stays open; most failing steps have already stopped the item and
        // recorded a software error.
        if (initTestParameter()) {
            MmiLog.info(TAG, "initTestParameter success");
        } else {
            MmiLog.error(TAG, "initTestParameter fail");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Guards against a double stop, since setTestFailed, the power key and a pass can each
        // call this.
        if (mIsTestStopped) {
            MmiLog.info(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        unRegisterSensor();
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops first so no late sensor event can pass the item after the failure is recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.HALL_POWER_KEY_IS_PRESSED, getString(
                R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Leaves with RESULT_OK only when the item manager reports the test finished; otherwise a
        // toast is shown and the activity keeps running.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, HallSensorTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
            return;
        }
        showUncompletedToast();
    }

    /**
     * The order of steps matters: the masks need the parsed poles, initTestView needs the poles
     * and the looked-up views, and the sensor is registered last so no event arrives before the
     * masks and views exist. It stops at the first step that fails.
     */
    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        if (!initTestValue()) {
            MmiLog.error(TAG, "initTestParameter fail, initTestValue fail");
            return false;
        }
        if (!initTestControls()) {
            MmiLog.error(TAG, "initTestParameter fail, initTestControls fail");
            return false;
        }
        if (!initTestView()) {
            MmiLog.error(TAG, "initTestParameter fail, initTestView fail");
            return false;
        }
        if (!registerSensor()) {
            MmiLog.error(TAG, "initTestParameter fail, register fail");
            return false;
        }
        return true;
    }

    private boolean initTestValue() {
        MmiLog.info(TAG, "initTestValue");
        if (!initPolesValue()) {
            MmiLog.error(TAG, "initTestValue fail, initTestPoles fail");
            return false;
        }
        if (mTestPoles == null) {
            MmiLog.error(TAG, "initTestValue fail, config invalid");
            return false;
        }
        // Poles are distinct single bits here, so this sum is their bitwise OR.
        for (int poleValue : mTestPoles) {
            mTestValue += poleValue;
        }
        // Default with no per-pole states: every pole must be seen both set and clear, so
        // mOnPassValue stays 0 and all bits start in mOffPassValue.
        mOffPassValue = mTestValue;
        // mTestPoleValues is null when no states are configured; the length check repeats the one
        // in initPolesAndValues.
        if (mTestPoleValues == null || mTestPoleValues.length != mTestPoles.length) {
            return true;
        }
        // Example: poles "1,4" with states "far,both" give mTestValue 5, mOnPassValue 1 and
        // mOffPassValue 5, so pole 1 needs only a clear reading and pole 4 needs both a set and a
        // clear reading.
        mOffPassValue = 0;
        // Poles marked in mOnPassValue need no "near" reading; poles in mOffPassValue need a "far" reading
        for (int i = 0; i < mTestPoleValues.length; i++) {
            switch (mTestPoleValues[i]) {
                case HALL_CHECK_STATUS_FAR:
                    mOnPassValue += mTestPoles[i];
                    mOffPassValue += mTestPoles[i];
                    break;
                case HALL_CHECK_STATUS_NEAR:
                    break;
                case HALL_CHECK_STATUS_BOTH:
                    mOffPassValue += mTestPoles[i];
                    break;
                // Any other state string fails the item as a configuration error.
                default:
                    MmiLog.error(TAG, "initTestValue fail, invalid poles value config");
                    setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                    return false;
            }
        }
        MmiLog.info(TAG, "initTestValue, mOnPassValue: ", mOnPassValue,
                ", mOffPassValue: ", mOffPassValue);
        return true;
    }

    /**
     * Parses the two properties into mTestPoles and mTestPoleValues; range and duplicate checks
     * are left to initPolesValue.
     */
    private boolean initPolesAndValues() {
        if (TextUtils.isEmpty(CHECK_HALL_POLES)) {
            MmiLog.error(TAG, "initPolesValue, CHECK_HALL_POLES is null or empty");
            return false;
        }
        // Only the whole string is trimmed before splitting; each entry goes to parseInt as it is.
        String[] poles = CHECK_HALL_POLES.trim().split(",");
        if (poles == null || poles.length <= 0) {
            MmiLog.error(TAG, "initPolesValue fail, test poles is empty");
            return false;
        }
        mTestPoles = new int[poles.length];
        for (int i = 0; i < poles.length; i++) {
            // -1 marks a parse failure; no valid pole equals -1, so this check cannot reject a
            // good value.
            mTestPoles[i] = MmiCommonUtil.parseInt(poles[i], -1);
            if (mTestPoles[i] == -1) {
                MmiLog.error(TAG, "initPolesValue fail, CHECK_HALL_POLES: ",
                        CHECK_HALL_POLES, ", invalid config: ", poles[i]);
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }
        }
        MmiLog.info(TAG, "initPolesValue, mTestPoles.length is: ", mTestPoles.length);
        String poleState = CHECK_HALL_POLES_VALUE;
        // An empty states property leaves mTestPoleValues null, which selects the default rule in
        // initTestValue.
        if (!"".equals(poleState)) {
            MmiLog.info(TAG, "initPolesValue, CHECK_HALL_POLES_VALUE: ", poleState);
            // Lower-cased with a fixed locale so entries such as FAR match the lowercase constants
            // whatever the device language.
            mTestPoleValues = poleState.toLowerCase(Locale.ENGLISH).split(",");
            if (mTestPoleValues == null || mTestPoles.length != mTestPoleValues.length) {
                MmiLog.error(TAG, "initPolesValue fail, invalid config");
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only poles that are keys of HALL_KEYS_TO_VALUES and pairwise distinct; for example
     * "1,2,2" fails at i = 1 when j = 2 matches.
     */
    private boolean initPolesValue() {
        MmiLog.info(TAG, "initPolesValue, CHECK_HALL_POLES: ", CHECK_HALL_POLES);
        if (!initPolesAndValues()) {
            return false;
        }
        for (int i = 0; i < mTestPoles.length; i++) {
            if (HALL_KEYS_TO_VALUES.indexOfKey(mTestPoles[i]) < 0) {
                MmiLog.error(TAG, "initPolesValue, have error value in prop: ", mTestPoles[i]);
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }
            // A single pole has nothing to compare against, so it is accepted once its key check
            // passes.
            if (mTestPoles.length == 1) {
                MmiLog.info(TAG, "initPolesValue, the value set in prop is ok");
                return true;
            }
            for (int j = i + 1; j < mTestPoles.length; j++) {
                if (mTestPoles[i] == mTestPoles[j]) {
                    MmiLog.error(TAG, "initPolesValue, have same value in prop: ", mTestPoles[i]);
                    setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean initTestControls() {
        MmiLog.info(TAG, "initTestControls");
        // The layout must be set before any findViewById lookup below.
        setContentView(R.layout.hall_sensor_test);
        if (getResources() == null) {
            MmiLog.error(TAG, "getResources() is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Prefix put before each reading in mSensorValue.
        mSensorInfo = getResources().getString(R.string.sensor_value);
        mSensorValue = findViewById(R.id.sensor_value);
        if (mSensorValue == null) {
            MmiLog.error(TAG, "mSensorValue is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Four fixed slots in layout order; pole i of the config uses slot i.
        int[] poleOnStatuses = {
                R.id.pole_0_status_on, R.id.pole_1_status_on,
                R.id.pole_2_status_on, R.id.pole_3_status_on
        };
        if (!initImageViews(mViewOnImages, poleOnStatuses)) {
            return false;
        }
        int[] poleOffStatuses = {
                R.id.pole_0_status_off, R.id.pole_1_status_off,
                R.id.pole_2_status_off, R.id.pole_3_status_off
        };
        if (!initImageViews(mViewOffImages, poleOffStatuses)) {
            return false;
        }
        // Rows are only checked to exist; their references are not kept.
        if (!initTableRows()) {
            return false;
        }
        return initTextViews();
    }

    private boolean initImageViews(ImageView[] imageViews, int[] poleStatuses) {
        if (imageViews == null || poleStatuses == null
                || imageViews.length != poleStatuses.length) {
            MmiLog.error(TAG, "initImageViews, imageViews or poleStatuses is null,"
                    + " or size error");
            return false;
        }
        MmiLog.info(TAG, "initImageViews");
        for (int i = 0; i < poleStatuses.length; i++) {
            imageViews[i] = findViewById(poleStatuses[i]);
            if (imageViews[i] == null) {
                MmiLog.error(TAG, "initImageViews fail, imageView is null: ", i);
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }
        }
        return true;
    }

    private boolean initTableRows() {
        int[] poleStatuses = {
                R.id.pole_0_status, R.id.pole_1_status, R.id.pole_2_status, R.id.pole_3_status
        };
        for (int i = 0; i < poleStatuses.length; i++) {
            TableRow tableRow = findViewById(poleStatuses[i]);
            if (tableRow == null) {
                MmiLog.error(TAG, "initTableRows fail, tableRow is null, index: ", i);
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }
        }
        return true;
    }

    private boolean initTextViews() {
        int[] poleTitles = {
                R.id.pole_0_title, R.id.pole_1_title, R.id.pole_2_title, R.id.pole_3_title
        };
        if (mTextViews == null || mTextViews.length < poleTitles.length) {
            MmiLog.error(TAG, "initTextViews fail, invalid mTextViews");
            return false;
        }
        for (int i = 0; i < poleTitles.length; i++) {
            mTextViews[i] = findViewById(poleTitles[i]);
            if (mTextViews[i] == null) {
                MmiLog.error(TAG, "initTextViews fail, mTextView is null, index: ", i);
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }
        }
        return true;
    }

    /**
     * Labels the rows and resets the images only for the first mTestPoles.length slots; the other
     * slots keep what the layout defines.
     */
    private boolean initTestView() {
        if (mTestPoles == null || mTextViews == null || mViewOnImages == null
                || mViewOffImages == null) {
            MmiLog.error(TAG, "initTestView fail, component view is invalid");
            return false;
        }
        if (mTextViews.length < mTestPoles.length || mViewOnImages.length < mTestPoles.length
                || mViewOffImages.length < mTestPoles.length) {
            MmiLog.error(TAG, "initTestView fail, component view size is invalid");
            return false;
        }
        MmiLog.info(TAG, "initTestView");
        for (int i = 0; i < mTestPoles.length; i++) {
            if (mTextViews[i] == null) {
                MmiLog.error(TAG, "initTestView fail, mTextView[index] is null, index: " + i);
                return false;
            }
            if (mViewOnImages[i] == null) {
                MmiLog.error(TAG, "initTestView fail, mImageViewOn[index] is null, index: " + i);
                return false;
            }
            if (mViewOffImages[i] == null) {
                MmiLog.error(TAG, "initTestView fail, mImageViewOff[index] is null, index: " + i);
                return false;
            }
            // Shows the pole's label, for example "HALL1 N" for pole 4.
            mTextViews[i].setText(HALL_KEYS_TO_VALUES.get(mTestPoles[i], HALL_CONFIG_INVALID));
            // Both images start as pending; updateHallStatus turns them to pass.
            mViewOnImages[i].setBackgroundResource(R.drawable.hall_test_pending);
            mViewOffImages[i].setBackgroundResource(R.drawable.hall_test_pending);
        }
        return true;
    }

    private boolean registerSensor() {
        MmiLog.info(TAG, "registerSensor");
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerSensor fail, mSensorManager is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Lists sensors of the type this code queries and uses the first one; an empty list fails
        // the item, because no reading could ever arrive.
        List<Sensor> sensors = mSensorManager.getSensorList(0x00010002);
        if (MmiCommonUtil.isListEmpty(sensors)) {
            MmiLog.error(TAG, "registerSensor fail, sensors is empty");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Events arrive at SENSOR_DELAY_UI rate on the listener until unRegisterSensor removes it.
        mSensorManager.registerListener(mEventListener, sensors.get(0),
                SensorManager.SENSOR_DELAY_UI);
        return true;
    }

    /**
     * Marks each pole's on or off image from the latest reading and folds the reading into both
     * pass masks. Images are only switched to pass, never back to pending, so each one shows that
     * its reading has been seen at least once.
     */
    private boolean updateHallStatus() {
        if (mTestPoles == null || mViewOnImages == null || mViewOffImages == null) {
            MmiLog.error(TAG, "updateHallStatus fail, component view is invalid");
            return false;
        }
        if (mViewOnImages.length < mTestPoles.length || mViewOffImages.length < mTestPoles.length) {
            MmiLog.error(TAG, "updateHallStatus fail, component view size is invalid");
            return false;
        }
        MmiLog.info(TAG, "updateHallStatus");
        for (int i = 0; i < mTestPoles.length; i++) {
            if (mViewOnImages[i] == null) {
                MmiLog.error(TAG, "updateHallStatus fail, mImageViewOn[index] is null, index: ", i);
                return false;
            }
            if (mViewOffImages[i] == null) {
                MmiLog.error(TAG, "updateHallStatus fail, mImageViewOff[index] is null, index: ", i);
                return false;
            }
            // For example, pole 4 with reading 5 gives 4, a set reading, and with reading 2 gives
            // 0, a clear reading.
            int tmpValue = mTestPoles[i] & mEventValue;
            if (tmpValue > 0) {
                mViewOnImages[i].setBackgroundResource(R.drawable.hall_test_pass);
                mOnPassValue |= tmpValue;
            } else {
                mViewOffImages[i].setBackgroundResource(R.drawable.hall_test_pass);
            }
        }
        // Keeps only the bits also set in this reading, so a bit leaves mOffPassValue once any
        // reading has it clear; bits never placed in it, such as near poles, stay out because AND
        // never adds bits.
        mOffPassValue &= mEventValue;
        return true;
    }

    /**
     * Passes when each pole bit has been seen set or was pre-marked far, and each pole that needs
     * a clear reading has had one.
     */
    private boolean checkTestResult() {
        MmiLog.info(TAG, "checkTestResult");
        return mTestValue == mOnPassValue && mOffPassValue == 0;
    }

    private void unRegisterSensor() {
        if (mSensorManager == null) {
            MmiLog.error(TAG, "unRegisterSensor fail, mSensorManager is null");
            return;
        }
        MmiLog.info(TAG, "unRegisterSensor");
        mSensorManager.unregisterListener(mEventListener);
        // Nulling the manager makes a second call a logged no-op.
        mSensorManager = null;
    }

    /**
     * Stops the item before recording the code, so the listener is removed; when setup fails
     * before registration, unRegisterSensor only logs.
     */
    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}
