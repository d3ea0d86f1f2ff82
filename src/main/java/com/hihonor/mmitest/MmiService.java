/*
 * An Android service that records a set of device settings when it is created, forces them to
 * fixed values for a test run, and puts them back when it is destroyed. onCreate calls
 * initTestParameter, which saves the current values into fields and fails only when the audio
 * manager is unavailable. Only on success does startMmiProcess apply the test values and set
 * mIsMmiProcessStarted. onDestroy checks that flag before stopMmiProcess restores each setting,
 * mostly from the saved fields. Each set helper takes a start/stop flag or a target value and
 * chooses between the test value and the saved one. Binding returns null.
 */
package com.hihonor.mmitest;

import android.app.Service;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.SystemProperties;
import android.provider.Settings;

import com.hihonor.android.hardware.input.HwSideTouchManagerEx;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiLog;

public class MmiService extends Service {
    private static final String TAG = "MmiService";

    private static final String KEY_DISABLE_RAPID_CAPTURE = "disableRapidCapture";

    private static final String VALUE_DISABLE_RAPID_CAPTURE = "true";

    private static final String VALUE_ENABLE_RAPID_CAPTURE = "false";

    private static final String KEY_SINGLE_HAND_SCREEN_ZOOM = "single_hand_screen_zoom";

    private static final String KEY_VIBRATOR_FOR_TOUCH = "haptic_feedback_enabled";

    private static final String PARAMETERS_DTS_MODE_OFF = "mmi_audioeffect=off";

    private static final String PARAMETERS_DTS_MODE_ON = "mmi_audioeffect=on";

    /**
     * Read once when the class loads; when false, setDisablePowerControl returns at once on both
     * start and stop, so sys.factory_pwr_ctrl is never written.
     */
    private static final boolean IS_FACTORY_CHARGE_CONTROL_OFF = SystemProperties.getBoolean("ro.config.charge_ctrl_off",
                                                                                            false);

    /**
     * Raw string read before the test and written back unchanged on stop; it can be null when
     * Settings returns no value for the key.
     */
    private String mSingleHandScreenZoomValue = null;

    private int mScreenBrightMode = 0;

    private int mPreviousBrightness = 0;

    /**
     * The initial value only lasts until initTestParameter overwrites it with the current
     * side-touch volume mode; a saved value of 0 makes setSideTouchVolumeMode skip both the start
     * and the stop call.
     */
    private int mPreviousSideTouchVolumeMode = 202;

    /**
     * Saved knuckle smart-shot setting; setFingerSmartShotStatus changes anything only when this
     * equals VALUE_FINGER_SMART_SHOT_ON.
     */
    private int mFingerSensorProStatus = 1;

    private int mPreviousMusicVolume = 0;

    /**
     * Stays false when the device returns no NFC adapter, because it is then never read.
     */
    private boolean mIsNfcPreStateEnabled = false;

    /**
     * Set only after startMmiProcess has run, so onDestroy never restores settings that were never
     * changed or saved.
     */
    private boolean mIsMmiProcessStarted = false;

    private MmiAudioManager mMmiAudioManager = null;

    private NfcAdapter mNfcAdapter = null;

    private static final String KEY_FINGER_SMART_SHOT = "fingersense_smartshot_enabled";

    private static final String KEY_ROTATION = "accelerometer_rotation";

    private static final int VALUE_FINGER_SMART_SHOT_OFF = 0;

    private static final int VALUE_FINGER_SMART_SHOT_ON = 1;

    private static final int VALUE_ROTATION_OFF = 0;

    private static final int VALUE_ROTATION_ON = 1;

    private static final int VALUE_VIBRATOR_FOR_TOUCH_OFF = 0;

    /**
     * Saved auto-rotate value; it is both the guard that skips rotation writes when it is 0 and
     * the value written back on stop.
     */
    private int mPreviousRotationValue = 0;

    /**
     * Saved haptic-feedback value; 0 makes setVibratorForTouchValue skip both writes, otherwise
     * stop writes this value back.
     */
    private int mPreviousVibratorForTouchValue = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        MmiLog.info(TAG, "onCreate");
        // If init fails, no setting is changed and the flag stays false, so onDestroy also changes
        // nothing.
        boolean isInitSuccess = initTestParameter();
        if (isInitSuccess) {
            MmiLog.info(TAG, "init test parameter ok");
            startMmiProcess();
            mIsMmiProcessStarted = true;
        } else {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false only when the audio manager is unavailable, which happens before any setting
     * is read, so all saved fields keep their declared defaults in that case.
     */
    private boolean initTestParameter() {
        // Outside single-test mode the native test result is cleared to false before the run
        // begins.
        if (!MmiCommonUtil.isMmiSingleTest()) {
            MmiNativeManager.setMmiResult(false);
        }
        if (MmiNativeManager.isAutoStartSupported()) {
            MmiNativeManager.disableAutoStart();
        }

        mMmiAudioManager = new MmiAudioManager(this);
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "getPreviousParameter fail and abort, the audio manager is unavailable");
            return false;
        }

        // Can be null on devices without NFC; the NFC state is then not read and setNfcStatus only
        // logs an error.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // obtain the previous value before test
        mScreenBrightMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                                   Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        mPreviousBrightness = MmiCondition.getScreenBrightness(this);
        mSingleHandScreenZoomValue = Settings.System.getString(getContentResolver(), KEY_SINGLE_HAND_SCREEN_ZOOM);
        if (mNfcAdapter != null) {
            mIsNfcPreStateEnabled = mNfcAdapter.isEnabled();
        }
        // A missing smart-shot setting counts as ON, so by default the test turns it off and stop
        // turns it back on.
        mFingerSensorProStatus = Settings.System.getInt(getContentResolver(), KEY_FINGER_SMART_SHOT,
                                                        VALUE_FINGER_SMART_SHOT_ON);
        // A missing rotation setting counts as ON (1), so rotation writes go ahead; a missing
        // haptic setting below counts as OFF (0), so haptic writes are skipped.
        mPreviousRotationValue = Settings.System.getInt(getContentResolver(), KEY_ROTATION, VALUE_ROTATION_ON);
        mPreviousVibratorForTouchValue = Settings.System.getInt(getContentResolver(), KEY_VIBRATOR_FOR_TOUCH,
            VALUE_VIBRATOR_FOR_TOUCH_OFF);
        mPreviousSideTouchVolumeMode = HwSideTouchManagerEx.getSideTouchVolumeMode();
        // Music volume is only saved here; startMmiProcess never changes it, but stopMmiProcess
        // writes this value back.
        mPreviousMusicVolume = mMmiAudioManager.getMusicStreamVolumeIndex();
        MmiLog.info(TAG, "initTestParameter, previous value bright mode: ", mScreenBrightMode, ", brightness: ",
                    mPreviousBrightness, ", single hand zoom: ", mSingleHandScreenZoomValue, ", NFC enable: ",
                    mIsNfcPreStateEnabled, ", finger smart short: ", mFingerSensorProStatus, ", auto rotation mode: ",
                    mPreviousRotationValue, ", vibrator for touch mode: ", mPreviousVibratorForTouchValue,
                    ", ring mode: ", mPreviousSideTouchVolumeMode, ", music volume: ", mPreviousMusicVolume);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MmiLog.info(TAG, "onDestroy");
        // Runs only when onCreate started the test process.
        if (mIsMmiProcessStarted) {
            stopMmiProcess();
        }
    }

    /**
     * Applies the test values. Rotation and touch haptics receive their OFF constants and
     * side-touch volume mode receives 0; each of those helpers still skips the write when the
     * saved value was already off.
     */
    private void startMmiProcess() {
        MmiLog.info(TAG, "startMmiProcess");

        setDisableRapidCaptureStatus(true);
        setDtsMode(true);
        setNfcStatus(true);
        setScreenBrightnessMode(true);
        setScreenBrightness(true);
        setSingleHandScreenZoomEnabler(true);
        setFingerSmartShotStatus(true);
        setSystemRotationValue(VALUE_ROTATION_OFF);
        setVibratorForTouchValue(VALUE_VIBRATOR_FOR_TOUCH_OFF);
        setDisablePowerControl(true);
        setSideTouchVolumeMode(0);
    }

    /**
     * Reverses startMmiProcess. Rotation, haptics and side-touch mode get their saved values, but
     * rapid capture, DTS and smart shot are set to fixed values. Music volume restore and
     * setMmiState(false) happen only here.
     */
    private void stopMmiProcess() {
        MmiLog.info(TAG, "stopMmiProcess");

        setDisableRapidCaptureStatus(false);
        setDtsMode(false);
        setNfcStatus(false);
        setScreenBrightnessMode(false);
        setScreenBrightness(false);
        setSingleHandScreenZoomEnabler(false);
        restoreMusicVolume();
        setFingerSmartShotStatus(false);
        setSystemRotationValue(mPreviousRotationValue);
        MmiNativeManager.setMmiState(this, false);
        setVibratorForTouchValue(mPreviousVibratorForTouchValue);
        setDisablePowerControl(false);
        setSideTouchVolumeMode(mPreviousSideTouchVolumeMode);
    }

    /**
     * When starting to test, turn DTS mode off. When test is finished, turn DTS mode on.
     *
     * @param isStartTest True: start test; False: stop test
     */
    private void setDtsMode(boolean isStartTest) {
        if (mMmiAudioManager == null || !mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "setDtsMode abort, the audio manager is unavailable, isStartTest: ",
                         isStartTest);
            return;
        }

        MmiLog.info(TAG, "setDtsMode, isStartTest: ", isStartTest);
        if (isStartTest) {
            mMmiAudioManager.setAudioParameters(PARAMETERS_DTS_MODE_OFF);
        } else {
            mMmiAudioManager.setAudioParameters(PARAMETERS_DTS_MODE_ON);
            // The stop path also sends "mmi_test=off", a parameter the start path never sends.
            mMmiAudioManager.setAudioParameters("mmi_test=off");
        }
    }

    /**
     * When starting to test, disable rapid capture. When stopping to test, enable rapid capture.
     *
     * @param isStartTest True: start test; False: finish test
     */
    private void setDisableRapidCaptureStatus(boolean isStartTest) {
        MmiLog.info(TAG, "setRapidCaptureStatus, isStartTest: ", isStartTest);
        if (isStartTest) { // disable rapid capture
            Settings.System.putString(getContentResolver(), KEY_DISABLE_RAPID_CAPTURE, VALUE_DISABLE_RAPID_CAPTURE);
        } else { // enable rapid capture
            Settings.System.putString(getContentResolver(), KEY_DISABLE_RAPID_CAPTURE, VALUE_ENABLE_RAPID_CAPTURE);
        }
    }

    /**
     * Set screen brightness mode: manual or automatic. When starting to test, set mode to manual. When stopping to
     * test, restore the previous mode.
     *
     * @param isStartTest True: start test; False: stop test
     */
    private void setScreenBrightnessMode(boolean isStartTest) {
        MmiLog.info(TAG, "setScreenBrightnessMode, isStartTest: ", isStartTest);
        if (isStartTest) { // set to manual mode
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                   Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } else {
            // Writes the mode saved in initTestParameter, which defaulted to manual if the setting
            // was missing.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mScreenBrightMode);
            MmiLog.info(TAG, "setScreenBrightnessMode, mode: ", mScreenBrightMode);
        }
    }

    /**
     * Before test, set the brightness to a fixed test value. When test is finished, restore the brightness value.
     *
     * @param isStartTest True: start test; False: stop test
     */
    private void setScreenBrightness(boolean isStartTest) {
        MmiLog.info(TAG, "setScreenBrightness, isStartTest: ", isStartTest);
        if (isStartTest) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                                   MmiConstants.DEFAULT_BRIGHTNESS);
        } else {
            // Writes the brightness read through MmiCondition before the test.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, mPreviousBrightness);
            MmiLog.info(TAG, "setScreenBrightness, brightness: ", mPreviousBrightness);
        }
    }

    /**
     * Start testing to disable the one handed zoom mode. Stop testing to restore one handed zoom mode to the state it
     * was before testing
     *
     * @param isStartTest True: start test; False: stop test
     */
    private void setSingleHandScreenZoomEnabler(boolean isStartTest) {
        MmiLog.info(TAG, "setSingleHandScreenZoomEnabler, isStartTest: ", isStartTest);
        if (isStartTest) { // Disable single hand mode, screen zoom value is zero.
            // The test value is written as an int while the restore below writes the saved string.
            Settings.System.putInt(getContentResolver(), KEY_SINGLE_HAND_SCREEN_ZOOM, 0);
        } else { // Restore single hand zoom mode screen zoom value.
            Settings.System.putString(getContentResolver(), KEY_SINGLE_HAND_SCREEN_ZOOM, mSingleHandScreenZoomValue);
            MmiLog.info(TAG, "setSingleHandScreenZoomEnabler, zoom value: ", mSingleHandScreenZoomValue);
        }
    }

    /**
     * isEnable true means the test is starting, and in that case NFC is disabled, not enabled.
     */
    private void setNfcStatus(boolean isEnable) {
        if (mNfcAdapter == null) {
            MmiLog.error(TAG, "setNfcStatus failed, NFC adapter is null");
            return;
        }
        if (isEnable) {
            boolean isNfcOperationSuccess = mNfcAdapter.disable();
            MmiLog.info(TAG, "Disable NFC success: " + isNfcOperationSuccess);
        } else {
            // On stop NFC is left disabled only when it was off before the test and the native
            // manager does not ask for it; for example, NFC off before but shouldNfcEnable true
            // leads to enable().
            if (!mIsNfcPreStateEnabled && !MmiNativeManager.shouldNfcEnable()) {
                boolean isNfcOperationSuccess = mNfcAdapter.disable();
                MmiLog.info(TAG, "Disable NFC: " + isNfcOperationSuccess);
            } else {
                boolean isNfcOperationSuccess = mNfcAdapter.enable();
                MmiLog.info(TAG, "Enable NFC success: " + isNfcOperationSuccess);
            }
        }
    }

    /**
     * After test is finished, restore the music volume.
     */
    private void restoreMusicVolume() {
        if (mMmiAudioManager == null || !mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "restoreMusicVolume fail, AudioManager is invalid");
            return;
        }

        MmiLog.info(TAG, "restoreMusicVolume, volume: ", mPreviousMusicVolume);
        // Restores the stream index saved before the test, undoing any volume change made while
        // testing.
        mMmiAudioManager.setMusicStreamVolumeIndex(mPreviousMusicVolume);
    }

    private void setFingerSmartShotStatus(boolean isStartTest) {
        MmiLog.info(TAG, "setFingerSmartShotStatus, isStartTest: ", isStartTest);
        // When smart shot was already off before the test, both start and stop return here,
        // leaving the setting untouched.
        if (mFingerSensorProStatus != VALUE_FINGER_SMART_SHOT_ON) {
            return;
        }

        if (isStartTest) { // Disable finger knuckle smart shot.
            Settings.System.putInt(getContentResolver(), KEY_FINGER_SMART_SHOT, VALUE_FINGER_SMART_SHOT_OFF);
        } else { // Enable finger knuckle smart shot.
            Settings.System.putInt(getContentResolver(), KEY_FINGER_SMART_SHOT, VALUE_FINGER_SMART_SHOT_ON);
        }
    }

    /**
     * Set the auto-rotate setting; skipped when auto-rotate was off before the test.
     *
     * @param rotationValue 1: screen auto-rotate mode; 0: manual mode
     */
    private void setSystemRotationValue(int rotationValue) {
        // Start passes 0 and stop passes the saved value, so a saved 0 leaves nothing to change.
        // Example: saved 1 gives a start write of 0 and a stop write of 1.
        if (mPreviousRotationValue == VALUE_ROTATION_OFF) {
            MmiLog.warn(TAG, "setSystemRotationValue abort, auto rotation mode is off");
            return;
        }
        MmiLog.info(TAG, "setSystemRotationValue, rotationValue: ", rotationValue);
        Settings.System.putInt(getContentResolver(), KEY_ROTATION, rotationValue);
    }

    private void setVibratorForTouchValue(int vibratorForTouchValue) {
        // Same scheme as rotation: with a saved value of 1, start writes 0 and stop writes 1; with
        // a saved 0 both calls return here.
        if (mPreviousVibratorForTouchValue == VALUE_VIBRATOR_FOR_TOUCH_OFF) {
            MmiLog.warn(TAG, "setVibratorForTouchValue abort, touch vibrator is off");
            return;
        }
        MmiLog.info(TAG, "setVibratorForTouchValue: ", vibratorForTouchValue);
        Settings.System.putInt(getContentResolver(), KEY_VIBRATOR_FOR_TOUCH, vibratorForTouchValue);
    }

    private void setDisablePowerControl(boolean isControlOn) {
        // Only when ro.config.charge_ctrl_off is true does this write sys.factory_pwr_ctrl, "true"
        // on start and "false" on stop.
        if (!IS_FACTORY_CHARGE_CONTROL_OFF) {
            return;
        }

        MmiLog.info(TAG, "setDisablePowerControl, isControlOn: ", isControlOn);
        String value = (isControlOn) ? String.valueOf(true) : String.valueOf(false);
        SystemProperties.set("sys.factory_pwr_ctrl", value);
    }

    private void setSideTouchVolumeMode(int sideTouchVolumeMode) {
        // With a saved mode of 0 both start (which passes 0) and stop return here; otherwise start
        // writes 0 and stop writes the saved mode back.
        if (mPreviousSideTouchVolumeMode == 0) {
            MmiLog.warn(TAG, "setSideTouchVolumeMode abort, ring mode is off");
            return;
        }
        MmiLog.info(TAG, "setSideTouchVolumeMode: ", sideTouchVolumeMode);
        HwSideTouchManagerEx.setSideTouchVolumeMode(sideTouchVolumeMode);
    }
}
