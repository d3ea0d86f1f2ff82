package com.hihonor.mmitest.items.audio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * MmiAudioRecorderBase class
 */
public abstract class MmiAudioRecorderBase extends BaseActivity implements MediaPlayer.OnErrorListener {
    /**
     * idle state.
     */
    protected static final int IDLE_STATE = 0;

    /**
     * recording state.
     */
    protected static final int RECORDING_STATE = 1;

    /**
     * playing state.
     */
    protected static final int PLAYING_STATE = 2;

    /**
     * resource id invalid.
     */
    private static final int RESOURCE_ID_INVALID = -1;

    /**
     * max count of files.
     */
    private static final int MAX_FILES_COUNT = 3;

    /**
     * record file name postfix.
     */
    private static final String RECORD_FILE_NAME_POSTFIX = ".amr";

    /**
     * start record message.
     */
    private static final int MSG_START_RECORD = 0;

    /**
     * start play message.
     */
    private static final int MSG_START_PLAY = 1;

    /**
     * stop media player message.
     */
    private static final int MSG_STOP_MEDIA = 2;

    /**
     * record completed message.
     */
    private static final int MSG_RECORD_COMPLETED = 3;

    /**
     * play completed message.
     */
    private static final int MSG_PLAY_COMPLETED = 4;

    /**
     * save dump message.
     */
    private static final int MSG_SAVE_DUMP = 5;

    /**
     * delay time: 300ms.
     */
    private static final int DELAY_WAIT_TIME = 300;

    /**
     * save dump file time: 500ms.
     */
    private static final long SAVE_CODEC_DUMP_DELAY_TIME = 500;

    /**
     * record play time: 10s.
     */
    private static final int RECORD_PLAY_TIME = 10000;

    /**
     * add child class tag.
     */
    protected final String mLogTag = getClass().getSimpleName();

    /**
     * the audio manager.
     */
    protected MmiAudioManager mMmiAudioManager = null;

    /**
     * the alert dialog.
     */
    protected AlertDialog mAlertDialog = null;

    /**
     * the test message.
     */
    protected TextView mTestMsg = null;

    /**
     * the headset test message.
     */
    protected TextView mHeadsetTestMsg = null;

    /**
     * the test press.
     */
    protected TextView mTestPress = null;

    /**
     * play stop identification.
     */
    protected TextView mTestPlayStop = null;

    /**
     * the image view.
     */
    protected ImageView mImageView = null;

    /**
     * the button click listener.
     */
    protected View.OnClickListener mClickListener = new View.OnClickListener() {
        // Chooses record or play from the button's current label, not from a state flag. A label
        // matching neither string is only logged. Both actions wait DELAY_WAIT_TIME (300 ms), as
        // on the headset key path, and are refused during a call.
        @Override
        public void onClick(View view) {
            MmiLog.info(mLogTag, "Button.OnClickListener, button is clicked");

            if (MmiCommonUtil.isInCall(mTelephonyManager)) {
                showCallStateHint();
                return;
            }
            if (!(view instanceof Button)) {
                return;
            }
            String value;
            Button button = (Button) view;
            CharSequence text = button.getText();
            if (text != null) {
                value = text.toString();
            } else {
                value = "";
            }
            if (value.equals(getString(R.string.click_to_play))) {
                mHandler.sendEmptyMessageDelayed(MSG_START_PLAY, DELAY_WAIT_TIME);
            } else if (value.equals(getString(R.string.click_to_record))) {
                mHandler.sendEmptyMessageDelayed(MSG_START_RECORD, DELAY_WAIT_TIME);
            } else {
                MmiLog.warn(mLogTag, "Button.OnClickListener, just ignore illegal value");
            }
        }
    };

    /**
     * test is started.
     */
    protected boolean mIsHeadMicTesting = false;

    /**
     * the flag of hook pressed play.
     */
    protected boolean mIsHookPressedPlay = false;

    /**
     * record is completed.
     */
    protected boolean mIsCurrentMicItemCompleted = false;

    /**
     * power key is pressed.
     */
    protected boolean mIsPowerKeyPressed = false;

    /**
     * headset is on.
     */
    protected boolean mIsHeadsetOn = false;

    /**
     * test is stopped.
     */
    private boolean mIsTestStopped = false;

    /**
     * headset state broadcast is registered.
     */
    private boolean mIsHeadsetStateBroadcastRegistered = false;

    /**
     * the telephone manager.
     */
    private TelephonyManager mTelephonyManager = null;

    /**
     * the record file directory.
     */
    private File mRecordFileDirectory = null;

    /**
     * the sample file.
     */
    private File mSampleFile = null;

    /**
     * the filter.
     */
    private IntentFilter mFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

    /**
     * the handler.
     */
    private Handler mHandler = new Handler() {
        // Messages are handled on the thread that created the activity. The two start messages
        // re-check the headset on delivery, because it may have been unplugged during the 300 ms
        // delay.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, msg.what: ", msg.what);
            switch (msg.what) {
                case MSG_START_RECORD:
                    if (!isHeadsetStateNormal()) {
                        return;
                    }
                    processStartRecord();
                    break;

                case MSG_START_PLAY:
                    if (!isHeadsetStateNormal()) {
                        return;
                    }
                    processStartPlay();
                    break;

                case MSG_STOP_MEDIA:
                    processStopMedia();
                    break;

                case MSG_PLAY_COMPLETED:
                    // Playback counts as done only here, 2000 ms after it starts. This is what
                    // lets a later headset unplug advance to the next item.
                    mIsCurrentMicItemCompleted = true;
                    updateHintInfoWaitCmd(true);
                    break;

                case MSG_RECORD_COMPLETED:
                    // Fires 2000 ms into the 10 s recording and offers the play prompt, so the
                    // user may cut the recording short.
                    updateHintInfoWaitCmd(false);
                    break;

                case MSG_SAVE_DUMP:
                    if (mMmiAudioManager == null) {
                        MmiLog.error(mLogTag, "handleMessage, MSG_SAVE_DUMP error, mMmiAudioManager is null");
                        return;
                    }
                    mMmiAudioManager.triggerToSaveCodecDump();
                    break;

                default:
                    MmiLog.error(mLogTag, "handleMessage, not support this message");
                    break;
            }
        }
    };

    /**
     * A BroadcastReceiver as an Android component.
     * The component can register with the system to receive messages
     * from other components or applications.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // ACTION_HEADSET_PLUG is a sticky broadcast, so this also runs once right after
        // registration with the current headset state. That first call does not advance the test,
        // because mIsCurrentMicItemCompleted starts false.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(mLogTag, "onReceive, intent is null");
                return;
            }
            String action = intent.getAction();
            MmiLog.info(mLogTag, "onReceive, action: ", action);
            if (!Intent.ACTION_HEADSET_PLUG.equals(action)) {
                return;
            }

            // Computed only for the log line. The decision below uses mIsHeadsetOn, which this
            // class reads but never sets.
            boolean isHeadsetStateNormal = isHeadsetStateNormal();
            MmiLog.info(mLogTag, "onReceive, mIsHeadsetOn: ", mIsHeadsetOn,
                ", isHeadsetStateNormal: ", isHeadsetStateNormal);

            if (isInChargeStatus()) {
                return;
            }

            // Advances only when the headset is removed after a finished record-and-play cycle and
            // the power key was not used. setTestFinished must come first, because
            // startNextTestItem checks isTestFinished.
            if (isReadyToRespondPlugEvent() && !mIsHeadsetOn) {
                MmiLog.info(mLogTag, "The headset test completed, start next test item");
                MmiItemManager.setTestFinished();
                startNextTestItem();
                return;
            }
        }
    };

    /**
     * PhoneStateListener implements listeners to register for state updates from a particular
     * type of broadcast receiver. When a PhoneStateListener has been added as a listener,
     * the appropriate callback method will be called at the moment the PhoneStateChangeListener
     * expresses interest in an update, as well as whenever the state changes.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // The current call state is also delivered right after registration, so starting the test
        // during a call fails it at once. Any non-idle state, ringing included, stops the item
        // through processAbnormalStopRequest.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                MmiLog.error(mLogTag,
                    "onCallStateChanged, force item failed. Phone call is coming when mic loop is testing");
                MmiCommonUtil.showDialog(mAlertDialog, false);
                String errorInfo = getString(R.string.error_info) + getString(R.string.mic_call_error);
                processAbnormalStopRequest(getInCallRingErrorCode(), errorInfo);
                return;
            }
        }
    };

    /**
     * This is called when the activity is first created.
     * @param icicle icicle
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // init parameters
        if (initParameters()) {
            // Subclass verification parameters are set only after a successful init, so they can
            // rely on the audio and telephony managers.
            MmiLog.info(mLogTag, "onCreate, init test parameter ok");

            // set headset mic item verifying parameters
            initMicItemVerifyingParameters();
        } else {
            MmiLog.error(mLogTag, "onCreate, init test parameter fail");
        }
    }

    /**
     * Called when a key was pressed down and not handled by any of the views inside the activity.
     * @param keyCode keyCode
     * @param event event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);

        // Auto-repeat events are consumed and not passed on, so holding the hook key triggers only
        // one action. A null event is consumed the same way.
        if (null == event || event.getRepeatCount() > 0) {
            return true;
        }

        // The hook key toggles between two actions. Key-down plays when mIsHookPressedPlay is
        // true, which is set once a recording starts. Key-up records when it is false, which is
        // the initial value and is set again once playback starts. A single press therefore
        // triggers at most one action, and while one runs mIsHeadMicTesting blocks both.
        if (isHeadsetKeyPressed(keyCode)) {
            // when mic loop is testing
            if (mIsHeadMicTesting) {
                MmiLog.warn(mLogTag, "onKeyDown, headset mic loop is testing");
                return true;
            }
            if (!mIsHookPressedPlay) {
                MmiLog.warn(mLogTag, "onKeyDown, headset mic loop is not ready to play");
                return true;
            }
            if (MmiCommonUtil.isInCall(mTelephonyManager)) {
                showCallStateHint();
                return true;
            }
            // The recorder may still be running here, since the play prompt appears 2000 ms into
            // the 10 s recording.
            stopRecording();
            mHandler.sendEmptyMessageDelayed(MSG_START_PLAY, DELAY_WAIT_TIME);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Called when a key was released and not handled by any of the views inside the
     * activity.
     * @param keyCode keyCode
     * @param event event
     * @return boolean
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        MmiLog.info(mLogTag, "onKeyUp, keyCode: ", keyCode);

        if (null == event || event.getRepeatCount() > 0) {
            return true;
        }

        if (isHeadsetKeyPressed(keyCode)) {
            // when mic loop is testing
            if (mIsHeadMicTesting) {
                MmiLog.warn(mLogTag, "onKeyUp, headset mic loop is testing");
                return true;
            }
            if (mIsHookPressedPlay) {
                MmiLog.warn(mLogTag, "onKeyUp, headset mic loop is not ready to record");
                return true;
            }
            if (MmiCommonUtil.isInCall(mTelephonyManager)) {
                showCallStateHint();
                return true;
            }
            mHandler.sendEmptyMessageDelayed(MSG_START_RECORD, DELAY_WAIT_TIME);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Called to indicate an error.
     * @param mediaPlayer mediaPlayer
     * @param what what
     * @param extra extra
     * @return boolean
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        MmiLog.error(mLogTag, "onError, media player occurs error, maybe unable to access sd card");
        stopMedia();
        // Mic loop test fail
        setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
        return true;
    }

    /**
     * Stop this class.
     */
    @Override
    protected void stopTestItem() {
        // super runs on every call. Only the teardown below is guarded, so it happens once.
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.info(mLogTag, "stopTestItem has been called, just return");
            return;
        }
        mIsTestStopped = true;

        // hide alert dialog
        MmiCommonUtil.showDialog(mAlertDialog, false);
        if (mTelephonyManager != null) {
            // stop listening phone state
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // reset audio parameters and stop media
        resetAudioPara();
        stopMedia();
        removeMessages();

        // unregister receiver
        if (mIsHeadsetStateBroadcastRegistered) {
            // unregisterReceiver throws for a receiver that is not registered, so it runs only if
            // initParameters reached registration.
            mIsHeadsetStateBroadcastRegistered = false;
            MmiLog.info(mLogTag, "stopTestItem, unregister receiver");
            unregisterReceiver(mReceiver);
        }

        // delete or trim the recording directory
        if (MmiCommonUtil.isCommercialVersion()) {
            // Commercial builds keep no recordings. Other builds pass the folder, an app-private
            // directory named by getRecordDirectoryName, and the limit from getMaxFileCounts (3
            // unless overridden) to cutDirectory.
            MmiFileUtil.deleteFile(mRecordFileDirectory);
        } else {
            MmiFileUtil.cutDirectory(mRecordFileDirectory, getDir(getRecordDirectoryName(),
                MODE_PRIVATE), getMaxFileCounts());
        }
    }

    /**
     * start next.
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // By default the item closes only after MmiItemManager.setTestFinished. Otherwise the user
        // gets the uncompleted toast.
        if (isReadyToSwitchNextItem()) {
            switchToNextItem();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * press power key to test down.
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Marking the item complete and setting mIsPowerKeyPressed together keeps
        // isReadyToRespondPlugEvent false, so a later unplug no longer advances the test.
        mIsCurrentMicItemCompleted = true;
        mIsPowerKeyPressed = true;
    }

    /**
     * init mic item verifying parameters.
     */
    protected abstract void initMicItemVerifyingParameters();

    /**
     * get max count of files.
     * @return count limit
     */
    protected int getMaxFileCounts() {
        return MAX_FILES_COUNT;
    }

    /**
     * do get record directory name.
     * @return directory name as string
     */
    protected abstract String getRecordDirectoryName();

    /**
     * get base record file name.
     * @return base file name as string
     */
    protected abstract String getBaseRecordFileName();

    /**
     * whether the key is headset key.
     * @param keyCode keyCode
     * @return boolean
     */
    protected abstract boolean isHeadsetKeyPressed(int keyCode);

    /**
     * update hint info start to perform cmd.
     * @param isReadyToRecord is ready to record
     */
    protected void updateHintInfoStartToPerformCmd(boolean isReadyToRecord) {
        MmiLog.info(mLogTag, "updateHintInfoStartToPerformCmd");

        if (mImageView != null) {
            mImageView.setBackgroundResource(R.drawable.wire_control_pressed_true);
        } else {
            MmiLog.error(mLogTag, "updateHintInfoStartToPerformCmd error, mImageView is null");
        }

        mIsHeadMicTesting = true;
        // After a recording starts (false) the next key press plays. After playback starts (true)
        // the next key release records.
        mIsHookPressedPlay = !isReadyToRecord;
    }

    /**
     * long period playing or recording finished.
     */
    protected abstract void updateHintInfoLongPeriodFinished();

    /**
     * update hint info wait cmd.
     * @param isToRecord is to record
     */
    protected void updateHintInfoWaitCmd(boolean isToRecord) {
        if (mImageView != null && mTestPlayStop != null) {
            MmiLog.info(mLogTag, "updateHintInfoWaitCmd");

            // reset the hook key
            mImageView.setBackgroundResource(R.drawable.wire_control_pressed_false);
            // isToRecord picks the label for the next action: playback completion offers record,
            // and recording completion offers play.
            mTestPlayStop.setText(getString(isToRecord ? R.string.record : R.string.play));
            mIsHeadMicTesting = false;
        } else {
            MmiLog.error(mLogTag, "updateHintInfoWaitCmd fail, mImageView or mTestPlayStop is null");
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }
    }

    /**
     * stop the test item because of abnormal case.
     * @param errorCode errorCode
     * @param errorInfo errorInfo
     */
    protected abstract void processAbnormalStopRequest(int errorCode, String errorInfo);

    /**
     * whether the device is in charge status.
     * @return boolean
     */
    protected boolean isInChargeStatus() {
        return false;
    }

    /**
     * return mic process result errorCode, errorInfo.
     * @param errorCode errorCode
     * @param errorInfo errorInfo
     */
    protected void setMicProcessResult(int errorCode, String errorInfo) {
        MmiLog.error(mLogTag, "setMicProcessResult, errorCode: ", errorCode, ", errorInfo: ", errorInfo);
        // Pending record, play, stop, hint and dump messages are dropped first, so none of them
        // can act after the result is reported.
        removeMessages();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    /**
     * whether is ready to do headset mic state response when a headset plug event is triggered.
     * @return boolean
     */
    protected boolean isReadyToRespondPlugEvent() {
        return (mIsCurrentMicItemCompleted && !mIsPowerKeyPressed);
    }

    /**
     * whether is ready to switch to next test items after the current test item is finished.
     * @return boolean
     */
    protected boolean isReadyToSwitchNextItem() {
        return MmiItemManager.isTestFinished();
    }

    /**
     * switch to next test.
     */
    protected void switchToNextItem() {
        // Teardown runs before finish, so recorder, player, call listener and receiver are
        // released while the activity is still alive.
        stopTestItem();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * show state change hint info while the audio state is changed.
     * @param state state
     */
    protected final void showStateChangeHintInfo(int state) {
        if (mTestMsg == null) {
            MmiLog.error(mLogTag, "showStateChangeHintInfo, fail for mTestMsg is null, state: ", state);
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }
        MmiLog.info(mLogTag, "showStateChangeHintInfo, state: ", state);
        int tipMsg;
        // Any state other than the three constants fails the item instead of leaving the old hint
        // on screen.
        switch (state) {
            case IDLE_STATE:
                tipMsg = R.string.audio_loop_test;
                break;
            case RECORDING_STATE:
                tipMsg = R.string.start_loop_test;
                break;
            case PLAYING_STATE:
                tipMsg = R.string.play_loop_test;
                break;
            default:
                MmiLog.error(mLogTag, "showStateChangeHintInfo, not support this tip state");
                // Mic loop test fail
                setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                return;
        }
        mTestMsg.setText(tipMsg);
    }

    /**
     * set audio parameters.
     */
    protected abstract void setAudioParameters();

    /**
     * reset audio para.
     */
    protected abstract void resetAudioPara();

    /**
     * init partial parameters.
     * @return true if successful, false otherwise.
     */
    protected abstract boolean initPartialParameters();

    /**
     * whether headset state is normal.
     * @return boolean
     */
    protected abstract boolean isHeadsetStateNormal();

    /**
     * get in call ring error code.
     * @return in call ring error code
     */
    protected abstract int getInCallRingErrorCode();

    /**
     * get power key pressed error code.
     * @return power key error code
     */
    protected abstract int getPowerKeyPressedErrorCode();

    /**
     * init headset mic item parameters.
     * @param prdInfoResId resource id
     * @return true if successful, false otherwise.
     */
    protected final boolean initHeadsetMicItemParameters(int prdInfoResId) {
        // get resources
        mTestMsg = findViewById(R.id.test_status);
        mHeadsetTestMsg = findViewById(R.id.mic_type);
        mTestPress = findViewById(R.id.press);
        mImageView = findViewById(R.id.wire_control_handset_hook);
        mTestPlayStop = findViewById(R.id.play_stop);

        // verify parameters
        if (mTestMsg == null || mHeadsetTestMsg == null) {
            // A missing view returns false without reporting a result, and the caller decides how
            // to fail.
            MmiLog.error(mLogTag, "initHeadsetMicItemParameters, fail for mTestMsg or mHeadsetTestMsg is null");
            return false;
        }

        if (mTestPlayStop == null || mTestPress == null || mImageView == null) {
            MmiLog.error(mLogTag,
                "initHeadsetMicItemParameters, fail for mTestPlayStop or mTestPress or mImageView is null");
            return false;
        }

        // show hint info
        mHeadsetTestMsg.setText(getString(R.string.usb_headset_mic_test));
        mTestPress.setText(getString(R.string.press));
        mImageView.setBackgroundResource(R.drawable.wire_control_pressed_false);
        mTestPlayStop.setText(getString(R.string.record));

        return true;
    }

    /**
     * stop media.
     */
    protected void stopMedia() {
        // Both halves check for a null manager, so this may run before initParameters has created
        // it or after a failed start.
        stopRecording();
        stopPlayback();
    }

    /**
     * to init parameters.
     */
    private boolean initParameters() {
        // Order matters. The audio manager is created first because every start and stop path uses
        // it. The receiver is registered last with its flag set right after, so stopTestItem
        // unregisters exactly when registration happened.
        MmiLog.info(mLogTag, "initParameters");

        // get audio manager
        mMmiAudioManager = new MmiAudioManager(this);
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(mLogTag, "initParameters fail and abort, the audio manager service is unavailable");
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        // init partial parameters
        if (!initPartialParameters()) {
            MmiLog.error(mLogTag, "initParameters fail and abort, initPartialParameters fail");
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        // get phone service for monitoring call and ring status
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager == null) {
            MmiLog.error(mLogTag, "initParameters fail and abort, mTelephonyManager is null");
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        // register for phone call state listener
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // create dialog
        mAlertDialog = MmiCommonUtil.initDialog(this, getString(R.string.headset_inserted),
            getString(R.string.alert_dialog_confirm), null).orElse(null);

        // creating the sdcard directory
        if (!createRecordingDirectory()) {
            // createRecordingDirectory has already reported its failure result, so none is set
            // again here.
            MmiLog.error(mLogTag, "initParameters fail and abort, create recording directory fail");
            return false;
        }

        // register receiver
        registerReceiver(mReceiver, mFilter);
        mIsHeadsetStateBroadcastRegistered = true;
        return true;
    }

    /**
     * create recording directory.
     * @return true if create success
     */
    private boolean createRecordingDirectory() {
        // Recordings go under external storage in Honor/MMIRecordings, and an existing directory
        // is reused as is.
        File sdcardFile = Environment.getExternalStorageDirectory();
        if (sdcardFile == null) {
            MmiLog.error(mLogTag, "createRecordingDirectory failed, the sdcard file is null");
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        String path = sdcardFile.getPath();
        if (path != null) {
            StringBuilder sb = new StringBuilder(path)
                    .append(File.separator)
                    .append("Honor")
                    .append(File.separator)
                    .append("MMIRecordings");

            mRecordFileDirectory = new File(sb.toString());
            if (!mRecordFileDirectory.exists()) {
                boolean isSuccess = mRecordFileDirectory.mkdirs();
                MmiLog.info(mLogTag, "createRecordingDirectory, mkdirs path ", path, ": ", isSuccess);
                if (!isSuccess) {
                    MmiLog.error(mLogTag, "createRecordingDirectory, create directory failed");
                    // Mic loop test fail
                    setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                    return false;
                }
            }
        } else {
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        return true;
    }

    /**
     * get record file name.
     * @return full record file name
     */
    private String getRecordFileName() {
        // get file base name
        String baseName = getBaseRecordFileName();

        // get current time
        String pattern = "yyyy-MM-dd_HH-mm-ss_SSS";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        LocalDateTime dateTime = LocalDateTime.now();
        String timeInfo = formatter.format(dateTime);

        // get full file name
        String fullFileName = baseName + "_" + timeInfo + RECORD_FILE_NAME_POSTFIX;
        // The name has the form <base>_yyyy-MM-dd_HH-mm-ss_SSS.amr. Recordings started at least 1
        // ms apart get distinct names, and the names sort in time order.
        MmiLog.info(mLogTag, "getRecordFileName, fullFileName: ", fullFileName);
        return fullFileName;
    }

    /**
     * set volume and ready to record.
     */
    private void processStartRecord() {
        MmiLog.info(mLogTag, "processStartRecord");
        // Clears earlier start, stop and hint messages, so a repeated start cannot leave an old 10
        // s stop that would cut the new recording short.
        mHandler.removeMessages(MSG_START_RECORD);
        mHandler.removeMessages(MSG_STOP_MEDIA);
        mHandler.removeMessages(MSG_RECORD_COMPLETED);
        mHandler.removeMessages(MSG_PLAY_COMPLETED);
        // The recording runs at most RECORD_PLAY_TIME (10 s). The prompt changes after 2000 ms,
        // and the codec dump is requested after 500 ms.
        mHandler.sendEmptyMessageDelayed(MSG_STOP_MEDIA, RECORD_PLAY_TIME);
        mHandler.sendEmptyMessageDelayed(MSG_RECORD_COMPLETED, 2000L);
        mHandler.sendEmptyMessageDelayed(MSG_SAVE_DUMP, SAVE_CODEC_DUMP_DELAY_TIME);
        startRecording();
        updateHintInfoStartToPerformCmd(false);
    }

    /**
     * set volume and ready to start play.
     */
    private void processStartPlay() {
        MmiLog.info(mLogTag, "processStartPlay");
        mHandler.removeMessages(MSG_START_PLAY);
        mHandler.removeMessages(MSG_STOP_MEDIA);
        // Removing MSG_STOP_MEDIA also cancels the pending 10 s stop left by the recording, so
        // playback has no timer of its own. It ends with the next recording or with teardown.
        mHandler.removeMessages(MSG_PLAY_COMPLETED);
        mHandler.sendEmptyMessageDelayed(MSG_PLAY_COMPLETED, 2000L);
        mHandler.sendEmptyMessageDelayed(MSG_SAVE_DUMP, SAVE_CODEC_DUMP_DELAY_TIME);
        startPlayback();
        updateHintInfoStartToPerformCmd(true);
    }

    /**
     * process stopMedia.
     */
    private void processStopMedia() {
        MmiLog.info(mLogTag, "processStopMedia");
        stopMedia();
        // Drops start requests queued in the last 300 ms, so they cannot restart media after the
        // timed stop.
        mHandler.removeMessages(MSG_START_RECORD);
        mHandler.removeMessages(MSG_START_PLAY);

        // update current state as long period playing finished
        updateHintInfoLongPeriodFinished();

        if (mTestMsg != null) {
            mTestMsg.setText(getString(R.string.audio_loop_record_stop));
        }
    }

    /**
     * start recording.
     */
    private void startRecording() {
        MmiLog.info(mLogTag, "startRecording");
        // Cleared first, so an unplug during a re-recording cannot advance the test until playback
        // completes again.
        mIsCurrentMicItemCompleted = false;
        stopMedia();
        setAudioParameters();

        // get record file
        try {
            mSampleFile = new File(mRecordFileDirectory, getRecordFileName());
            // A false result only means the file already existed. It is logged and not treated as
            // a failure.
            boolean isSuccess = mSampleFile.createNewFile();
            MmiLog.info(mLogTag, "startRecording, create file result: ", isSuccess);
        } catch (IOException e) {
            MmiLog.error(mLogTag, "startRecording occurs error.");
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        } catch (SecurityException e) {
            MmiLog.error(mLogTag, "startRecording occurs error: not allowed.");
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }

        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "startRecording error, mMmiAudioManager is null");
            return;
        }
        // start record test
        boolean isStartRecordingSuccess;
        int audioSource = MediaRecorder.AudioSource.MIC;
        int outputFormat = MediaRecorder.OutputFormat.AMR_NB;
        int audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
        isStartRecordingSuccess = mMmiAudioManager.startRecording(audioSource, outputFormat, audioEncoder, mSampleFile);
        MmiLog.info(mLogTag, "startRecording, isStartRecordingSuccess: ", isStartRecordingSuccess);

        // if start fail, stop recording and waiting for command
        if (!isStartRecordingSuccess) {
            // A failed start still shows the recording hint. The 10 s stop and the 2000 ms prompt
            // scheduled by the caller still run.
            MmiLog.error(mLogTag, "startRecording, start recording fail");
            stopRecording();
        }

        showStateChangeHintInfo(RECORDING_STATE);
    }

    /**
     * stop recording.
     */
    private void stopRecording() {
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "stopRecording error, mMmiAudioManager is null");
            return;
        }
        mMmiAudioManager.stopRecording();
        MmiLog.info(mLogTag, "stopRecording finish");
    }

    /**
     * stop playback.
     */
    private void stopPlayback() {
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "stopPlayback error, mMmiAudioManager is null");
            return;
        }
        mMmiAudioManager.stopPlaying();
        MmiLog.info(mLogTag, "stopPlayback finish");
    }

    /**
     * start playback.
     */
    private void startPlayback() {
        MmiLog.info(mLogTag, "startPlayback");

        // stop other playing
        stopMedia();

        // start play
        if (mSampleFile == null || mMmiAudioManager == null) {
            // mSampleFile is the file of the latest recording, so pressing play before any
            // recording fails the item.
            MmiLog.error(mLogTag, "startPlayback, mSampleFile or mMmiAudioManager is null");
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }

        // Passing this as the listener routes playback errors to onError, which fails the item.
        if (!mMmiAudioManager.startPlaying(AudioManager.USE_DEFAULT_STREAM_TYPE, true,
                Uri.fromFile(mSampleFile), this)) {
            MmiLog.error(mLogTag, "startPlayback, mMmiAudioManager.startPlaying fail");
            // Mic loop test fail
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }

        showStateChangeHintInfo(PLAYING_STATE);
    }

    /**
     * remove messages.
     */
    private void removeMessages() {
        mHandler.removeMessages(MSG_START_RECORD);
        mHandler.removeMessages(MSG_START_PLAY);
        mHandler.removeMessages(MSG_STOP_MEDIA);
        mHandler.removeMessages(MSG_RECORD_COMPLETED);
        mHandler.removeMessages(MSG_PLAY_COMPLETED);
        mHandler.removeMessages(MSG_SAVE_DUMP);
    }
}
