/*
 * Runs an FM radio hardware test as an abstract activity: a headset plug broadcast that matches
 * the expected headset state opens the FM receiver and tunes the low channel, and a button then
 * switches between the low and high channels. Headset broadcasts go to setFmDeviceState, which
 * either starts opening FM (busy flag, a one-second countdown on mHandler, and mOpenFmRunnable on
 * a second Handler) or closes it. Tuning goes through playChannel and tune, and the receiver's
 * tune-status callback retries a mismatched frequency a limited number of times. stopTestItem does
 * the teardown once, and setProcessFailed stops the item before it records an error code.
 */
package com.hihonor.mmitest.items.audio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hihonor.android.hardware.fmradio.FmConfig;
import com.hihonor.android.hardware.fmradio.FmReceiver;
import com.hihonor.android.hardware.fmradio.FmRxEvCallbacksAdaptor;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;

/**
 * Subclasses supply the power-key error code and may override the dialog text, the volume choice
 * and the init hooks to change the expected headset state or the channel range.
 */
public abstract class MmiFmBase extends BaseActivity {
    // Frequency 88 MHZ
    protected static final int FM_MIN_CHANNEL_FREQ = 8800;

    // Frequency 107 MHZ
    protected static final int FM_MAX_CHANNEL_FREQ = 10700;

    // Customized FM channel, frequency 89 MHZ
    protected static final int INNER_FM_MIN_CHANNEL_FREQ = 8900;

    // Customized FM channel, frequency 106 MHZ
    protected static final int INNER_FM_MAX_CHANNEL_FREQ = 10600;

    // FM state is ok, which means that headset has been inserted
    protected static final int STATE_HEADSET_INSERT = 1;

    // FM state is ok, which means that headset has been unplugged
    protected static final int STATE_HEADSET_UNPLUGGED = 0;

    private static final int DEFAULT_MIN_CHANNEL_FREQ = 8700;

    private static final int DEFAULT_MAX_CHANNEL_FREQ = 10800;

    /**
     * On Android File.separator is "/", so this is the absolute device path that openFm passes to
     * the FmReceiver constructor.
     */
    private static final String FM_RADIO_DEVICE_FD_STRING = File.separator + "dev/radio0";

    /**
     * Channel values are in units of 10 kHz (8800 is 88 MHz); multiplying by ten gives the kHz
     * scale that setStation uses and that MIN_FREQ/MAX_FREQ use, e.g. 8800 -> 88000, and the tune
     * callback divides by ten to compare.
     */
    private static final int RATE_TEN = 10;

    /**
     * Number of one-second countdown ticks updateStatus allows while FM is opening before it fails
     * the item.
     */
    private static final int MAX_COUNT_DOWN_TIME = 10;

    private static final int MSG_UPDATE_UI_FREQ = 0;

    private static final int MSG_UPDATE_STATUS = 2;

    private static final int MSG_REMOVE_UPDATE_STATUS = 4;

    private static final int MSG_SET_FM_PROCESS_FAILED = 5;

    // Finite search times
    private static final int MAX_REPEAT_TUNE_TIME = 3;

    // FM device is disabled
    private static final int STATE_DISABLED = 0;

    // FM device is enabled
    private static final int STATE_ENABLED = 1;

    /**
     * Lower and upper band limits for FmConfig, in kHz: 87000 is 87 MHz and 108000 is 108 MHz.
     */
    private static final int MIN_FREQ = 87000;

    private static final int MAX_FREQ = 108000;

    // Delay time to update FM device state after enabling FM device
    private static final long UPDATE_FM_STATE_DELAY_TIME = 1000L;

    // Delay time after switching channel
    private static final long SWITCH_CHANNEL_DELAY_TIME = 1500L;

    /**
     * closeFm sleeps the calling thread this long after it posts the close runnable.
     */
    private static final long CLOSE_FM_DELAY_TIME = 500L;

    // Marks the item as completed once the channel switch delay has passed
    private static final int MSG_MIN_TIME = 3;

    /**
     * Extra key read from the headset plug broadcast and written into the FM on/off broadcast.
     */
    private static final String STATE_EXTRA = "state";

    /**
     * Takes the runtime subclass name, so log lines show which concrete test is running.
     */
    protected final String mLogTag = getClass().getSimpleName();

    /**
     * In 10 kHz units; startNextChannel toggles it between mFrequencyLow and mFrequencyHigh, and
     * stopTestItem resets it to the low value.
     */
    protected int mCurrentFrequency = 0;

    protected int mFrequencyLow = 0;

    protected int mFrequencyHigh = 0;

    // Expected headset state, indicating the current test expectation
    protected int mExpectHeadsetState = STATE_HEADSET_INSERT;

    /**
     * True only when the latest headset broadcast state equals mExpectHeadsetState; the button
     * shows the headset dialog instead of switching channels while it is false.
     */
    protected boolean mIsHeadsetStateOk = false;

    protected boolean mIsHeadsetOn = false;

    protected AlertDialog mAlertDialog = null;

    /**
     * Read once in initPreParameter and applied to the music stream each time startOpenFm runs.
     */
    private int mMaxMediaVolume = 0;

    /**
     * Decremented on each status tick and never set back to MAX_COUNT_DOWN_TIME in this class.
     */
    private int mCountDownTime = MAX_COUNT_DOWN_TIME;

    /**
     * Retries left for the whole test when the tune callback reports a frequency other than
     * mCurrentFrequency.
     */
    private int mRepeatTuneTime = MAX_REPEAT_TUNE_TIME;

    /**
     * False between a setStation call and the next tune-status callback; playChannel skips tuning
     * while it is false.
     */
    private boolean mIsSearchCompleted = true;

    /**
     * Set by MSG_MIN_TIME 1.5 s after each channel switch and by stopTestItem; startNextChannel
     * and startNextTestItem both require it.
     */
    private boolean mIsItemCompleted = false;

    /**
     * True after openFm succeeds; disableFm only broadcasts when it is set, and the close runnable
     * clears it so startOpenFm can reopen FM after the headset is plugged in again.
     */
    private boolean mIsFmStarted = false;

    private boolean mIsDeviceBusy = false;

    /**
     * Result of mReceiver.enable; the close runnable calls disable only when it is true.
     */
    private boolean mIsDeviceEnabled = false;

    /**
     * One-way latch: makes the stopTestItem teardown run once and makes the headset receiver
     * ignore later broadcasts.
     */
    private boolean mIsTestStopped = false;

    private FmReceiver mReceiver = null;

    private TextView mTextTips = null;

    private TextView mTimeTips = null;

    private TextView mTextSearchStatus = null;

    private Button mButtonNextChannel = null;

    private MmiAudioManager mMmiAudioManager = null;

    /**
     * Created without a Looper during activity construction, so it runs on that thread's looper;
     * stopTestItem's removeCallbacksAndMessages on mHandler does not remove runnables posted here.
     */
    private Handler mRunnableHandler = new Handler();

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering mHeadsetReceiver in initParameters
     * delivers the current plug state right away, and that starts the test.
     */
    private IntentFilter mFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

    private final FmConfig mFmConfiguration = buildDefaultFmConfig();

    // Handles UI and status updates of the FM test
    private Handler mHandler = new Handler() {
        // All UI and completion changes pass through here; a message id it does not know fails the
        // item with a software error.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage, msg is null");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_UPDATE_UI_FREQ:
                    updateFrequency();
                    break;
                case MSG_UPDATE_STATUS:
                    updateStatus();
                    break;
                case MSG_MIN_TIME:
                    mIsItemCompleted = true;
                    updateButtonState(true);
                    break;
                // Sent by openFm after it succeeds: stops the countdown loop that startOpenFm
                // started and clears its text.
                case MSG_REMOVE_UPDATE_STATUS:
                    mHandler.removeMessages(MSG_UPDATE_STATUS);
                    mTimeTips.setText("");
                    break;
                case MSG_SET_FM_PROCESS_FAILED:
                    // arg1 carries the error code that the tune callback posts, so the failure is
                    // handled on mHandler's thread.
                    setProcessFailed(msg.arg1);
                    break;
                default:
                    MmiLog.error(mLogTag, "handleMessage, do not support this message");
                    setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                    break;
            }
        }
    };

    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(mLogTag, "onReceive, intent is null");
                return;
            }
            if (mIsTestStopped) {
                MmiLog.error(mLogTag, "onReceive, test has finished, just return");
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                MmiLog.info(mLogTag, "onReceive, ACTION_HEADSET_PLUG");
                mIsHeadsetOn = mMmiAudioManager != null && mMmiAudioManager.isWiredHeadsetOn(false);
                // A missing extra counts as unplugged, so the comparison in setFmDeviceState
                // treats it as state 0.
                int intExtra = intent.getIntExtra(STATE_EXTRA, STATE_HEADSET_UNPLUGGED);
                setFmDeviceState(intExtra);
            }
        }
    };

    private FmRxEvCallbacksAdaptor mFmCallbacks = new FmRxEvCallbacksAdaptor() {
        // Example: a report of 88000 becomes 8800 and matches a low channel of 8800, so nothing
        // more happens; a mismatch retunes mCurrentFrequency up to mRepeatTuneTime more times and
        // then posts FM_SEARCH_CHANNEL_FAIL.
        public void FmRxEvRadioTuneStatus(int frequency) {
            int cureentFreq = frequency / RATE_TEN;
            MmiLog.info(mLogTag, "FmRxEvRadioTuneStatus, frequency: ", frequency,
                ", receivedFrequency: ", cureentFreq, ", mCurrentFrequency: ", mCurrentFrequency);
            // Set before the retry so the playChannel called from startProcessFm is allowed to
            // call tune again.
            mIsSearchCompleted = true;
            if (cureentFreq != mCurrentFrequency) {
                MmiLog.info(mLogTag,
                    "FmRxEvRadioTuneStatus, test FM again, mRepeatTuneTime: ", mRepeatTuneTime);
                if (mRepeatTuneTime > 0) {
                    --mRepeatTuneTime;
                    startProcessFm(mCurrentFrequency);
                } else {
                    Message.obtain(mHandler, MSG_SET_FM_PROCESS_FAILED,
                        MmiErrorCode.FM_SEARCH_CHANNEL_FAIL, 0).sendToTarget();
                }
            }
        }
    };

    /**
     * Runs on mRunnableHandler; openFm reports its own failures, and after a success the thread
     * waits one second before tuning mCurrentFrequency.
     */
    private Runnable mOpenFmRunnable = () -> {
        if (!openFm()) {
            MmiLog.error(mLogTag, "mOpenFmRunnable run, open FM fail");
        } else {
            MmiCommonUtil.sleep(UPDATE_FM_STATE_DELAY_TIME);
            startProcessFm(mCurrentFrequency);
        }
    };

    /**
     * disableFm broadcasts only when FM was started, and the receiver is disabled only if enable
     * had succeeded.
     */
    private Runnable mCloseFmRunnable = () -> {
        disableFm();
        if (mReceiver == null) {
            MmiLog.error(mLogTag, "mCloseFmRunnable run, mReceiver is null");
            return;
        }
        if (!mIsDeviceEnabled) {
            MmiLog.error(mLogTag, "mCloseFmRunnable run, device has not been enabled");
            return;
        }
        boolean isDisabled = mReceiver.disable();
        MmiLog.info(mLogTag, "mCloseFmRunnable run, isDisabled: ", isDisabled);
        mIsFmStarted = false;
    };

    /**
     * Clears any previous result, then sets up audio and frequencies before views and the headset
     * receiver; initPostParameter runs only if initParameters succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        initPreParameter();
        if (!initParameters()) {
            MmiLog.error(mLogTag, "onCreate, init test parameter fail");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        } else {
            MmiLog.info(mLogTag, "onCreate, init test parameter success");
            initPostParameter();
        }
    }

    /**
     * Error code that pressPowerKeyDown records when the power key ends the test.
     */
    protected abstract int getPowerKeyErrorCode();

    /**
     * Returns early, showing a toast, while FM is opening, so nothing is torn down mid-open;
     * otherwise it marks the item completed and, guarded by the latch, tears down exactly once.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (isDeviceBusy()) {
            return;
        }
        mIsItemCompleted = true;
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem, test has finished");
            return;
        }
        mIsTestStopped = true;
        mCurrentFrequency = mFrequencyLow;
        MmiCommonUtil.cancelToast();
        updateButtonState(false);
        // Drops the pending countdown tick and the delayed MSG_MIN_TIME, so neither can re-enable
        // the button or fail the item after the stop.
        mHandler.removeCallbacksAndMessages(null);
        closeFm();
        unregisterReceiver(mHeadsetReceiver);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        // The stop runs first, so the power-key error code is what this method records.
        MmiItemManager.setTestResult(this, getPowerKeyErrorCode(),
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (isDeviceBusy()) {
            return;
        }
        // Passes only after playChannel has tuned the high channel successfully and at least 1.5 s
        // have passed since the last switch; otherwise a toast is shown.
        if (MmiItemManager.isTestFinished() && mIsItemCompleted) {
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Returns false if any of the four views is missing; in that case the headset receiver is not
     * registered.
     */
    protected boolean initParameters() {
        setContentView(R.layout.fm_test);
        mIsSearchCompleted = true;
        mButtonNextChannel = findViewById(R.id.button_next);
        mTextTips = findViewById(R.id.fm_channel);
        mTimeTips = findViewById(R.id.fm_time_countdown);
        mTextSearchStatus = findViewById(R.id.fm_searching);
        if (mButtonNextChannel == null || mTextTips == null || mTimeTips == null
            || mTextSearchStatus == null) {
            MmiLog.error(mLogTag, "initParameters, mButtonNextChannel or mTextTips or mTimeTips or"
                + " mTextSearchStatus is null");
            return false;
        }
        MmiLog.info(mLogTag, "initParameters");
        mButtonNextChannel.setOnClickListener(view -> {
            MmiLog.info(mLogTag, "onClick, button is clicked");
            if (!mIsHeadsetStateOk) {
                MmiLog.error(mLogTag, "onClick, mIsHeadsetStateOk: ", mIsHeadsetStateOk);
                MmiCommonUtil.showDialog(mAlertDialog, true);
            } else {
                startNextChannel();
            }
        });
        registerReceiver(mHeadsetReceiver, mFilter);
        return true;
    }

    /**
     * If the audio manager is unavailable, it records a failure and returns before the frequencies
     * are set, so they keep their zero defaults.
     */
    protected void initPreParameter() {
        mMmiAudioManager = new MmiAudioManager(this);
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(mLogTag, "initPreParameter fail and abort, the audio manager is"
                + " unavailable");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        MmiLog.info(mLogTag, "initPreParameter");
        mAlertDialog =
            MmiCommonUtil.initDialog(this, getDialogMessage(),
                getString(R.string.alert_dialog_confirm), null).orElse(null);
        mIsHeadsetOn = mMmiAudioManager.isWiredHeadsetOn(false);
        // The flag from isMaxVolumeCustomized decides which maximum getStreamMaxVolume returns.
        mMaxMediaVolume = mMmiAudioManager.getStreamMaxVolume(isMaxVolumeCustomized());
        // The test always begins on the low channel.
        mFrequencyLow = FM_MIN_CHANNEL_FREQ;
        mFrequencyHigh = FM_MAX_CHANNEL_FREQ;
        mCurrentFrequency = FM_MIN_CHANNEL_FREQ;
        MmiLog.info(mLogTag, "initPreParameter, mIsHeadsetOn: ", mIsHeadsetOn, ", mMaxMediaVolume: "
            , mMaxMediaVolume, ",mCurrentFrequency: ", mCurrentFrequency);
    }

    /**
     * Text of the dialog shown while the headset state does not match the expectation.
     */
    protected String getDialogMessage() {
        return getString(R.string.headset_removed);
    }

    /**
     * Hook for subclasses; runs only after initParameters succeeds.
     */
    protected void initPostParameter() {
        MmiLog.info(mLogTag, "initPostParameter");
    }

    /**
     * Busy is cleared only by openFm (on success or a failed enable) or by the countdown running
     * out. While busy, stopTestItem, startNextTestItem and startNextChannel all back off.
     */
    protected void startOpenFm() {
        if (mIsFmStarted) {
            MmiLog.error(mLogTag, "startOpenFm, FM has started");
            return;
        }
        if (mIsDeviceBusy) {
            MmiLog.error(mLogTag, "startOpenFm, device is busy");
            return;
        }
        MmiLog.info(mLogTag, "startOpenFm");
        mIsDeviceBusy = true;
        // Starts the one-second countdown, which runs until openFm sends MSG_REMOVE_UPDATE_STATUS
        // or the count reaches zero.
        mHandler.sendEmptyMessage(MSG_UPDATE_STATUS);
        mRunnableHandler.post(mOpenFmRunnable);
        // The open runnable is already posted, so an unavailable audio manager only skips the
        // audio parameter and volume setup.
        if (mMmiAudioManager == null || !mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(mLogTag, "startOpenFm fail, the audio manager is unavailable");
            return;
        }
        mMmiAudioManager.setAudioParameters("mmi_test=off");
        mMmiAudioManager.setMusicStreamVolumeIndex(mMaxMediaVolume);
    }

    /**
     * Subclasses return true to change the maximum that getStreamMaxVolume reports.
     */
    protected boolean isMaxVolumeCustomized() {
        return false;
    }

    /**
     * The limits use the same kHz scale as the values tune sends to setStation.
     */
    private static FmConfig buildDefaultFmConfig() {
        FmConfig config = new FmConfig();
        config.setChSpacing(1);
        config.setEmphasis(1);
        config.setRadioBand(4);
        config.setRdsStd(1);
        config.setLowerLimit(MIN_FREQ);
        config.setUpperLimit(MAX_FREQ);
        return config;
    }

    /**
     * Example: 8800 -> 10700 -> 8800; each switch restarts the 1.5 s completion timer and
     * refreshes the channel text.
     */
    private void startNextChannel() {
        if (mReceiver == null) {
            MmiLog.error(mLogTag, "startNextChannel, mReceiver is null");
            return;
        }
        if (isDeviceBusy()) {
            MmiLog.error(mLogTag, "startNextChannel, FM device is busy");
            return;
        }
        if (!mIsItemCompleted) {
            MmiLog.error(mLogTag, "startNextChannel, test item is uncompleted");
            return;
        }
        if (mCurrentFrequency == mFrequencyHigh) {
            mCurrentFrequency = mFrequencyLow;
        } else if (mCurrentFrequency == mFrequencyLow) {
            mCurrentFrequency = mFrequencyHigh;
        } else {
            MmiLog.error(mLogTag, "startNextChannel, do not support this channel");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
        MmiLog.info(mLogTag, "startNextChannel, mCurrentFrequency: ", mCurrentFrequency);
        playChannel(mCurrentFrequency);
        mHandler.sendEmptyMessage(MSG_UPDATE_UI_FREQ);
    }

    /**
     * Example with mExpectHeadsetState 1: state 1 hides the dialog and opens FM, state 0 shows the
     * dialog and closes FM.
     */
    private void setFmDeviceState(int state) {
        mIsHeadsetStateOk = (state == mExpectHeadsetState);
        MmiLog.info(mLogTag, "setFmDeviceState, state: ", state,
            ", mIsHeadsetStateOk: ", mIsHeadsetStateOk);
        if (state == STATE_HEADSET_INSERT) {
            MmiCommonUtil.setHeadsetState(STATE_ENABLED);
        } else if (MmiCommonUtil.getHeadsetState() != -1) {
            MmiCommonUtil.setHeadsetState(STATE_DISABLED);
        }
        if (mIsHeadsetStateOk) {
            MmiCommonUtil.showDialog(mAlertDialog, false);
            startOpenFm();
        } else {
            MmiCommonUtil.showDialog(mAlertDialog, true);
            closeFm();
        }
    }

    /**
     * Returns true without reopening if FM is already started; otherwise it builds a new receiver
     * on the radio device with mFmCallbacks.
     */
    private boolean openFm() {
        if (mIsFmStarted) {
            MmiLog.error(mLogTag, "openFm, FM has started");
            return true;
        }
        MmiLog.info(mLogTag, "openFm");
        try {
            mReceiver = new FmReceiver(FM_RADIO_DEVICE_FD_STRING, mFmCallbacks);
        } catch (InstantiationException e) {
            MmiLog.error(mLogTag, "openFm, new mReceiver error");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // The device must be enabled before the FM broadcast and RDS registration. On failure,
        // mIsFmStarted stays false and busy is cleared, so the failure stops the item.
        mIsDeviceEnabled = mReceiver.enable(mFmConfiguration);
        if (!mIsDeviceEnabled) {
            MmiLog.error(mLogTag, "openFm, enable FM fail");
            mIsDeviceBusy = false;
            setProcessFailed(MmiErrorCode.FM_ENABLE_FM_RECEIVER_FAIL);
            return false;
        }
        enableFm();
        mReceiver.registerRdsGroupProcessing(23);
        mIsFmStarted = true;
        mIsDeviceBusy = false;
        // Stops the countdown because the open finished within the allowed ticks.
        mHandler.sendEmptyMessage(MSG_REMOVE_UPDATE_STATUS);
        return true;
    }

    /**
     * Shared by the open runnable and the tune-callback retry: tunes the channel and refreshes the
     * shown frequency.
     */
    private void startProcessFm(int channel) {
        MmiLog.info(mLogTag, "startProcessFm, channel: ", channel);
        playChannel(channel);
        mHandler.sendEmptyMessage(MSG_UPDATE_UI_FREQ);
    }

    /**
     * Posting to mRunnableHandler runs the close outside mHandler's message stream, so it survives
     * stopTestItem's message purge.
     */
    private void closeFm() {
        MmiLog.info(mLogTag, "closeFm");
        mRunnableHandler.post(mCloseFmRunnable);
        MmiCommonUtil.sleep(CLOSE_FM_DELAY_TIME);
    }

    /**
     * Shows a toast as a side effect whenever it returns true, so each caller that backs off also
     * tells the user why.
     */
    private boolean isDeviceBusy() {
        MmiLog.info(mLogTag, "isDeviceBusy, mIsDeviceBusy: ", mIsDeviceBusy);
        if (mIsDeviceBusy) {
            MmiCommonUtil.showToast(this, R.string.fm_busy, Toast.LENGTH_SHORT);
        }
        return mIsDeviceBusy;
    }

    /**
     * Broadcasts the FM on/off state as 1 or 0 under STATE_EXTRA.
     */
    private void enableFm() {
        MmiLog.info(mLogTag, "enableFm");
        Intent intent = new Intent("android.intent.action.FM");
        intent.putExtra(STATE_EXTRA, STATE_ENABLED);
        sendBroadcast(intent);
    }

    private void disableFm() {
        if (!mIsFmStarted) {
            MmiLog.error(mLogTag, "disableFm, FM has not started");
            return;
        }
        MmiLog.info(mLogTag, "disableFm");
        Intent intent = new Intent("android.intent.action.FM");
        intent.putExtra(STATE_EXTRA, STATE_DISABLED);
        sendBroadcast(intent);
    }

    private void updateButtonState(boolean isEnabled) {
        if (mButtonNextChannel == null) {
            MmiLog.error(mLogTag, "updateButtonState, mButtonNextChannel is null");
            return;
        }
        MmiLog.info(mLogTag, "updateButtonState, isEnabled: ", isEnabled);
        mButtonNextChannel.setEnabled(isEnabled);
    }

    /**
     * Resets completion and disables the button for 1.5 s before MSG_MIN_TIME re-enables it.
     * Example: 10700 is sent as 107000, and a successful command for the high channel marks the
     * whole test finished.
     */
    private void playChannel(int frequency) {
        MmiLog.info(mLogTag, "playChannel, frequency: ", frequency);
        mIsItemCompleted = false;
        if (mHandler.hasMessages(MSG_MIN_TIME)) {
            mHandler.removeMessages(MSG_MIN_TIME);
        }
        mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, SWITCH_CHANNEL_DELAY_TIME);
        updateButtonState(false);
        boolean isTuned = false;
        if (mIsSearchCompleted) {
            isTuned = tune(frequency * RATE_TEN);
            MmiLog.info(mLogTag, "playChannel, isTuned: ", isTuned);
        }
        if (isTuned && frequency == mFrequencyHigh) {
            MmiItemManager.setTestFinished();
        }
    }

    /**
     * Clears mIsSearchCompleted before setStation so the tune-status callback is what sets it
     * back; without a receiver it returns false and leaves the flag unchanged.
     */
    private boolean tune(int frequency) {
        MmiLog.info(mLogTag, "tune, frequency: ", frequency);
        boolean isCommandSent = false;
        if (mReceiver == null) {
            MmiLog.error(mLogTag, "tune, mReceiver is null");
            return isCommandSent;
        }
        mIsSearchCompleted = false;
        isCommandSent = mReceiver.setStation(frequency);
        MmiLog.info(mLogTag, "tune, isCommandSent: ", isCommandSent);
        return isCommandSent;
    }

    /**
     * Shows the raw channel value, e.g. "8800", and hides the countdown and searching texts.
     */
    private void updateFrequency() {
        if (mTimeTips == null || mTextSearchStatus == null || mTextTips == null) {
            MmiLog.error(mLogTag,
                "updateFrequency, mTimeTips or mTextSearchStatus or mTextTips is null");
            return;
        }
        MmiLog.info(mLogTag, "updateFrequency");
        mTimeTips.setVisibility(View.INVISIBLE);
        mTextSearchStatus.setVisibility(View.INVISIBLE);
        mTextTips.setText(String.valueOf(mCurrentFrequency));
    }

    /**
     * Each tick shows the count and then decrements it: 10, 9, ... 1. On the eleventh tick the
     * count is 0, so FM is closed, busy is cleared and the item fails.
     */
    private void updateStatus() {
        MmiLog.info(mLogTag, "updateStatus");
        if (mCountDownTime <= 0) {
            closeFm();
            mIsDeviceBusy = false;
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        if (mTimeTips == null) {
            MmiLog.error(mLogTag, "updateStatus, mTimeTips is null");
            return;
        }
        int counTime = mCountDownTime--;
        mTimeTips.setText(String.valueOf(counTime));
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, UPDATE_FM_STATE_DELAY_TIME);
    }

    /**
     * Stops the item first so the teardown happens before the error code is recorded.
     */
    private void setProcessFailed(int errorCode) {
        MmiLog.error(mLogTag, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}
