/*
 * Runs an audio output test as an activity. It reads a comma-separated device list from the audio
 * manager, or the subclass default, and builds one of three screens: a single hint text, a grid of
 * per-device buttons on phones, or a start/pass/fail screen on watches. startCheckingOutputChannel
 * stops any playback, sends the current device's test parameters, plays the subclass media on the
 * music stream, and schedules a two-second minimum-time message and a codec dump message on
 * mHandler. Presses are refused until that minimum-time message re-enables them. Headset plug
 * broadcasts pause or restart playback, and stopTestItem tears everything down once, guarded by
 * mIsTestStopped.
 */
package com.hihonor.mmitest.items.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.Locale;

/**
 * Base class for audio output tests on one or more devices.
 *
 */
public abstract class MmiAudioPlayerBase extends BaseActivity {

    /**
     * Taken from the runtime class, so logs and the watch start button name the concrete subclass
     * rather than this base class.
     */
    protected final String mLogTag = getClass().getSimpleName();

    /**
     * isAllDeviceTestPassed sums these flags, so CLICKED must stay 1 for the sum to equal the
     * number of clicked devices.
     */
    private static final int NOT_CLICKED = 0;
    private static final int CLICKED = 1;
    private static final int HALF = 2;
    private static final float BUTTON_WEIGHT = 1.0f;

    /**
     * the Height of Button
     */
    private static final int BUTTON_DEFAULT_HEIGHT = 200;

    /**
     * the Default Margin of Button
     */
    private static final int BUTTON_DEFAULT_MARGIN = 20;
    /**
     * Message sent when the minimum play time has elapsed
     */
    private static final int MSG_MIN_TIME = 1;

    /**
     * row count of device
     */
    private static final int ROW_COUNT_PORTRAIT = 4;
    /**
     * Grid row count in landscape; portrait uses ROW_COUNT_PORTRAIT, chosen when the grid is
     * built.
     */
    private static final int ROW_COUNT_LANDSCAPE = 2;

    protected MmiAudioManager mMmiAudioManager = null;
    protected TextView mTextView = null;
    /**
     * Set once by stopTestItem, which makes teardown idempotent; the watch listener also ignores
     * all clicks once it is true.
     */
    protected boolean mIsTestStopped = false;
    /**
     * Cleared by initCheckingParameters when playback starts and set back in
     * handleMinTimeCompletedMsg on the multi-device and watch paths; while false, grid and watch
     * clicks only show a toast.
     */
    protected boolean mIsPressAllowed = true;

    protected Button mStartTestButton = null;
    protected Button mSuccessButton = null;
    protected Button mFailButton = null;
    protected LinearLayout mAudioResultLayout = null;

    protected static final long DELAY_TIME_BETWEEN_DEVICE_PLAY = 200;
    private static final long DELAY_TIME_AFTER_STOP_PLAY = 200;
    /**
     * The dump message fires 500 ms into playback, well before the 2000 ms minimum-time message.
     */
    private static final long SAVE_CODEC_DUMP_DELAY_TIME = 500;
    private static final int MSG_SAVE_DUMP = 2;
    private static final String STATE_EXTRA = "state";
    private static final int STATE_HEADSET_UNPLUGGED = 0;
    private static final int STATE_HEADSET_INSERTED = 1;
    /**
     * Stays 1 until initContentViewLayout replaces it with the split device list length; any value
     * above 1 selects the multi-device grid.
     */
    private int mDeviceNumber = 1;
    /**
     * Index of the device being played; starts at 0, so the first device is the one played at
     * creation, and grid clicks change it.
     */
    private int mTestIndex = 0;
    /**
     * Filled by updateUiHintInfo from mDeviceInfoArray[mTestIndex] and sent as the output device
     * in initAudioParameters.
     */
    private String mCurrentDeviceId;
    private String[] mDeviceInfoArray;
    private TextView mMultiTextView = null;
    private boolean mIsReceiverRegistered = false;
    private AlertDialog mAlertDialog = null;
    private Button[] mTestImageButtons;
    /**
     * One 0/1 flag per device, parallel to mTestImageButtons.
     */
    private int[] mHasClickedButtons;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so both
     * messages are handled on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, msg.what: ", msg.what);
            switch (msg.what) {
                // Arrives 2000 ms after a successful start unless stopCheckingOutputChannel
                // removed it first.
                case MSG_MIN_TIME:
                    handleMinTimeCompletedMsg();
                    break;
                case MSG_SAVE_DUMP:
                    if (mMmiAudioManager != null) {
                        mMmiAudioManager.triggerToSaveCodecDump();
                    }
                    break;
                default:
                    MmiLog.warn(mLogTag, "handleMessage, do not support this message, just ignore");
                    break;
            }
        }
    };
    private BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(mLogTag, "onReceive, intent is null, just return");
                return;
            }
            String action = intent.getAction();
            MmiLog.info(mLogTag, "onReceive, action: ", action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing state extra counts as unplugged, which restarts playback.
                int state = intent.getIntExtra(STATE_EXTRA, STATE_HEADSET_UNPLUGGED);
                MmiLog.info(mLogTag, "onReceive, current headset state: ", state);
                // A plugged headset hides the test behind the dialog and stops playback. An unplug
                // hides the dialog and replays the current device from the start. Because this
                // broadcast is sticky, registering can deliver the present state at once.
                if (state == STATE_HEADSET_INSERTED) {
                    MmiCommonUtil.showDialog(mAlertDialog, true);
                    stopCheckingOutputChannel();
                } else {
                    MmiCommonUtil.showDialog(mAlertDialog, false);
                    startCheckingOutputChannel();
                }
            }
        }
    };
    /**
     * Attached only to the three watch buttons in initWatchLayout. A stopped test ignores every
     * click, and a test still within its minimum time shows the toast instead.
     */
    private View.OnClickListener mListener = view -> {
        if (view == null) {
            MmiLog.error(mLogTag, "View is null.");
            return;
        }
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "have stop test item, just return");
            return;
        }
        if (!mIsPressAllowed) {
            showUncompletedToast();
            return;
        }

        switch (view.getId()) {
            case R.id.watch_audio_start_test_button:
                startCheckingOutputChannel();
                break;
            // Marks the item finished first so that startNextTestItem passes its check, stops the
            // item and closes with RESULT_OK.
            case R.id.watch_audio_success_button:
                MmiItemManager.setTestFinished();
                startNextTestItem();
                break;
            // Records the failure result but leaves the activity open.
            case R.id.watch_audio_fail_button:
                MmiItemManager.setTestFinished();
                MmiItemManager.setTestResult(this, getPowerKeyPressedErrorCode(),
                        getString(R.string.press_power_key_failed));
                break;
            default:
                break;
        }
    };

    /**
     * Get the media resource to play.
     *
     * @return the resource id of the media data
     */
    protected abstract int getMediaDataResourceId();

    /**
     * Get the speaker's default info.
     *
     * @return the speaker's default info string
     */
    protected abstract String getDefaultDeviceId();

    /**
     * Get the powerkey error code
     *
     * @return PowerKey Error Code
     */
    protected abstract int getPowerKeyPressedErrorCode();

    /**
     * Clear the previous result and create the audio manager.
     */
    @Override
    protected void onCreateCommon() {
        super.onCreateCommon();
        // Clears the earlier result before the manager is created, so a rerun does not carry an
        // old verdict.
        MmiItemManager.clearTestResult(this);
        mMmiAudioManager = new MmiAudioManager(this);
    }

    /**
     * Phone specific ui and test start
     */
    @Override
    protected void onCreatePhone() {
        super.onCreatePhone();
        // Phone setup order: manager availability, layout, plug receiver, dialog, headset check,
        // then playback; each failure returns before the later steps.
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(mLogTag, "onCreatePhone, initParameters fail and abort, the audio manager "
                    + "service is unavailable");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        if (!initContentViewLayout()) {
            MmiLog.error(mLogTag, "onCreatePhone, initParameters fail and abort, "
                    + "init content view layout fail");
            // Skips recording a second result when the item is already stopped.
            if (!mIsTestStopped) {
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            }
            return;
        }
        registerHeadsetPlugReceiver();
        // An empty Optional leaves mAlertDialog null, and that null is what showDialog receives
        // later.
        mAlertDialog = MmiCommonUtil.initDialog(this,
                getString(R.string.headset_inserted), getString(R.string.alert_dialog_confirm),
                null).orElse(null);
        // With a headset present no playback starts here; it begins when the receiver later
        // reports an unplug.
        boolean isWiredHeadsetOn = mMmiAudioManager.isWiredHeadsetOn(false);
        if (isWiredHeadsetOn) {
            MmiCommonUtil.showDialog(mAlertDialog, true);
            return;
        }

        // The start result is only logged; a failed start has already recorded a failure through
        // setProcessFailed.
        if (startCheckingOutputChannel()) {
            MmiLog.info(mLogTag, "onCreatePhone, initParameters, start receiver test ok");
        } else {
            MmiLog.error(mLogTag, "onCreatePhone, initParameters, start receiver test fail");
        }
    }

    /**
     * Watch specific ui
     */
    @Override
    protected void onCreateWatch() {
        super.onCreateWatch();

        // On a watch nothing plays at creation; playback waits for the start button.
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(mLogTag,
                    "onCreateWatch, initParameters fail and abort,"
                            + " the audio manager service is unavailable");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        if (!initWatchLayout()) {
            MmiLog.error(mLogTag, "onCreateWatch, initParameters fail and abort, "
                    + "init watch layout fail");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    /**
     * Stop test item.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // A second call returns here, so the receiver is not unregistered twice and the parameters
        // are not restored twice.
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem abort, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Unregistering first keeps plug events from restarting playback after the stop; the
        // subclass restore runs last, once audio is silent.
        unregisterHeadsetPlugReceiver();
        stopCheckingOutputChannel();
        restorePreviousParameter();
    }

    /**
     * Do the actions for power key
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();

        // Stops playback and records the power-key failure but does not mark the item finished.
        stopCheckingOutputChannel();
        MmiItemManager.setTestResult(this, getPowerKeyPressedErrorCode(),
                getString(R.string.press_power_key_failed));
    }

    /**
     * Move to the next item when click pass or fail key
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();

        // The item stays unfinished from each start until the minimum time passes, so an early
        // pass press only shows the toast.
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Handle mmi min time completed msg
     */
    protected void handleMinTimeCompletedMsg() {
        MmiLog.info(mLogTag, "handleMinTimeCompletedMsg");
        // Multi-device path: allows presses again, turns the played device's button green, and
        // finishes once every flag is set. With 3 devices, device 0 flagged at grid build plus
        // clicks on 1 and 2 gives a sum of 3, so the test finishes.
        if (mDeviceNumber > 1) {
            mIsPressAllowed = true;
            if (mTestIndex >= mTestImageButtons.length) {
                MmiLog.error(mLogTag, "invalid mTestIndex: ", mTestIndex);
            } else {
                mTestImageButtons[mTestIndex].setBackgroundColor(Color.GREEN);
            }
            if (isAllDeviceTestPassed()) {
                MmiItemManager.setTestFinished();
            }
        } else {
            // A single-device watch stops playback and swaps the start button for the pass/fail
            // layout. A single-device phone only marks the item finished.
            if (this.mIsWatch) {
                stopCheckingOutputChannel();
                mStartTestButton.setVisibility(View.GONE);
                mAudioResultLayout.setVisibility(View.VISIBLE);
                setButtonWidth();
                mIsPressAllowed = true;
            } else {
                MmiItemManager.setTestFinished();
            }
        }
    }

    /**
     * start checking output channel
     *
     * @return false if the checking parameters could not be initialized
     */
    protected boolean startCheckingOutputChannel() {
        MmiLog.info(mLogTag, "startCheckingOutputChannel");
        // Marking the item unfinished before anything else blocks a pass until this run's
        // minimum-time message arrives.
        MmiItemManager.setTestUnfinished();
        // Updates the hint, stops previous playback, applies the device parameters and blocks
        // presses; a false result stops the start before any audio plays.
        if (!initCheckingParameters()) {
            return false;
        }
        boolean isSuccess = mMmiAudioManager != null && mMmiAudioManager.startPlaying(
                AudioManager.STREAM_MUSIC, !mIsWatch, getMediaDataResourceId());
        if (!isSuccess) {
            MmiLog.error(mLogTag, "startCheckingOutputChannel fail, mMmiAudioManager state is "
                    + "illegal");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // The 2000 ms literal is the minimum play time; the dump is requested at 500 ms.
        mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, 2000L);
        mHandler.sendEmptyMessageDelayed(MSG_SAVE_DUMP, SAVE_CODEC_DUMP_DELAY_TIME);
        return true;
    }

    /**
     * stop checking output channel
     */
    protected void stopCheckingOutputChannel() {
        MmiLog.info(mLogTag, "stopCheckingOutputChannel");
        // Removing both messages keeps a stale timer from a stopped or replaced run from firing
        // later.
        mHandler.removeMessages(MSG_MIN_TIME);
        mHandler.removeMessages(MSG_SAVE_DUMP);
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "stopCheckingOutputChannel abort, mMmiAudioManager is null");
            return;
        }
        mMmiAudioManager.stopPlaying();
        // Sleeps 200 ms on the calling thread, which is also the handler thread, after each stop.
        MmiCommonUtil.sleep(DELAY_TIME_AFTER_STOP_PLAY);
    }

    /**
     * Get ItemInfo Layout content view.
     */
    protected boolean initContentViewLayout() {
        MmiLog.info(mLogTag, "initContentViewLayout");
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "mMmiAudioManager = null");
            return false;
        }
        // Queries the audio manager with the subclass key. For example, "A,B" gives two devices
        // and the grid, while an empty reply falls back to getDefaultDeviceId.
        String deviceInfo = mMmiAudioManager.getAudioParameters(getDeviceType(), "");
        mDeviceInfoArray = getAllSplitDeviceInfo(deviceInfo);
        if (mDeviceInfoArray == null) {
            MmiLog.error(mLogTag, "mDeviceInfoArray = null");
            return false;
        }
        mDeviceNumber = mDeviceInfoArray.length;
        if (mDeviceNumber > 1) {
            if (!initMultiDeviceInfo()) {
                MmiLog.error(mLogTag, "Init multi device info fail");
                return false;
            }
        } else {
            // A single device uses a plain text screen; for a list ["X"] the hint reads "X test".
            setContentView(R.layout.item_info);
            mTextView = findViewById(R.id.message);
            if (mTextView == null) {
                MmiLog.error(mLogTag, "mTextView = null");
                return false;
            }
            String hintInfo = mDeviceInfoArray[0] + " test";
            mTextView.setText(hintInfo);
        }
        return true;
    }

    /**
     * Initialize the parameters before start detect output channel.
     */
    protected boolean initCheckingParameters() {
        MmiLog.info(mLogTag, "initCheckingParameters");
        // The hint update runs only on phones, and it is also where mCurrentDeviceId is set.
        if (!this.mIsWatch) {
            updateUiHintInfo();
        }
        if (!initAudioParameters()) {
            MmiLog.error(mLogTag, "Init audio parameters fail");
            return false;
        }
        // Presses stay blocked from here until the minimum-time message.
        mIsPressAllowed = false;
        return true;
    }

    /**
     * initWatchLayout
     */
    private boolean initWatchLayout() {
        setContentView(R.layout.audio_test_watch);
        mAudioResultLayout = findViewById(R.id.audio_result_layout);

        mStartTestButton = findViewById(R.id.watch_audio_start_test_button);
        mSuccessButton = findViewById(R.id.watch_audio_success_button);
        mFailButton = findViewById(R.id.watch_audio_fail_button);

        // Any missing view fails the whole watch setup.
        boolean isInitSuccess = mAudioResultLayout != null && mStartTestButton != null
                && mSuccessButton != null && mFailButton != null;
        if (!isInitSuccess) {
            MmiLog.error(mLogTag, "initWatchLayout error, button null");
            return false;
        }

        mStartTestButton.setText(mLogTag);
        mStartTestButton.setOnClickListener(mListener);
        mSuccessButton.setOnClickListener(mListener);
        mFailButton.setOnClickListener(mListener);
        return true;
    }

    private void registerHeadsetPlugReceiver() {
        MmiLog.info(mLogTag, "registerHeadsetPlugReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The flag lets unregister skip the call when nothing is registered, since
        // unregisterReceiver throws IllegalArgumentException for an unknown receiver.
        registerReceiver(mHeadsetPlugReceiver, intentFilter);
        mIsReceiverRegistered = true;
    }

    private void unregisterHeadsetPlugReceiver() {
        MmiLog.info(mLogTag, "unregisterHeadsetPlugReceiver");
        if (mIsReceiverRegistered) {
            unregisterReceiver(mHeadsetPlugReceiver);
            mIsReceiverRegistered = false;
        }
    }

    /**
     * Stop test and put error code
     */
    protected void setProcessFailed(int errorCode) {
        MmiLog.info(mLogTag, "setProcessFailed, errorCode: ", errorCode);
        // Stops the item before storing the code. On a watch the item is also marked finished, so
        // a later pass press closes the activity.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
        if (mIsWatch) {
            MmiItemManager.setTestFinished();
        }
    }

    /**
     * set the width of the success button and fail button
     */
    protected void setButtonWidth() {
        // Posting to the decor view defers the measurement until after layout, when getWidth
        // returns real widths; both buttons then take the larger width.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (mSuccessButton == null || mFailButton == null) {
                    MmiLog.error(mLogTag, "mSuccessButton or mFailButton is null.");
                    return;
                }
                int successWidth = mSuccessButton.getWidth();
                int failWidth = mFailButton.getWidth();
                int setWidth = (successWidth > failWidth) ? successWidth : failWidth;
                mSuccessButton.setWidth(setWidth);
                mFailButton.setWidth(setWidth);
            }
        });
    }

    /**
     * Split deviceInfo to get a String list
     *
     * @param deviceInfo the configured speaker information
     */
    protected String[] getAllSplitDeviceInfo(String deviceInfo) {
        MmiLog.info(mLogTag, "getAllSplitDeviceInfo");
        String finalDeviceInfo;
        // Falls back to the subclass default when the reply is empty; if the default is empty too,
        // the result is null, which initContentViewLayout treats as failure.
        if (TextUtils.isEmpty(deviceInfo)) {
            finalDeviceInfo = getDefaultDeviceId();
        } else {
            finalDeviceInfo = deviceInfo;
        }
        MmiLog.info(mLogTag, "DeviceInfo: ", deviceInfo, ", finalDeviceInfo: ", finalDeviceInfo);
        // Only the outer whitespace is trimmed: "A, B" splits to ["A", " B"], and "A,B," gives
        // ["A", "B"] because String.split drops trailing empty strings.
        return TextUtils.isEmpty(finalDeviceInfo) ? null : finalDeviceInfo.trim().split(",");
    }

    /**
     * get Device Type
     *
     * @return device type
     */
    protected abstract String getDeviceType();

    /**
     * initMultiDeviceInfo
     */
    protected boolean initMultiDeviceInfo() {
        MmiLog.info(mLogTag, "initMultiDeviceInfo");
        // The buttons are created in a posted task, so this method returns before they exist and
        // the arrays hold nulls until the grid has been laid out and has a height.
        setContentView(R.layout.multi_speaker);
        mTestImageButtons = new Button[mDeviceNumber];
        mHasClickedButtons = new int[mDeviceNumber];
        GridLayout gridLayout = findViewById(R.id.button_container);
        gridLayout.post(() -> {
            int rowCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    ? ROW_COUNT_PORTRAIT : ROW_COUNT_LANDSCAPE;
            gridLayout.setRowCount(rowCount);
            // Caps the rows at the device count; three devices in portrait give row 3.
            int row = Math.min(rowCount, mDeviceNumber);
            // Worked example: a grid height of 1000 with 3 rows gives (1000 - 600) / 4 = 100.
            int margin = getButtonMargin(BUTTON_DEFAULT_HEIGHT, gridLayout.getHeight(), row);
            for (int i = 0; i < mDeviceNumber; i++) {
                Button button = createButton(i, margin, row);
                gridLayout.addView(button);
                mTestImageButtons[i] = button;
                mHasClickedButtons[i] = NOT_CLICKED;
            }
            // Device 0 is flagged and greyed at once because onCreatePhone already plays it with
            // mTestIndex 0.
            mHasClickedButtons[0] = CLICKED;
            mTestImageButtons[0].setBackgroundColor(Color.GRAY);
        });

        // Looked up right away, unlike the buttons, so a missing text view fails the setup at
        // once.
        mMultiTextView = findViewById(R.id.speaker_text);
        if (mMultiTextView == null) {
            MmiLog.error(mLogTag, "mMultiTextView = null");
            return false;
        }
        return true;
    }

    private Button createButton(int index, int margin, int row) {
        Button button = new Button(this);
        button.setBackgroundColor(Color.RED);
        button.setText(mDeviceInfoArray[index]);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
        layoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, BUTTON_WEIGHT);
        layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, BUTTON_WEIGHT);
        // Every row-th index gets a full top margin and the one before it a full bottom margin,
        // while the rest use half. With row 3 and margin 100, index 0 gets top 100 and bottom 50,
        // and index 2 gets top 50 and bottom 100.
        int topMargin = (index % row == 0) ? margin : margin / HALF;
        int bottomMargin = ((index + 1) % row == 0) ? margin : margin / HALF;
        layoutParams.setMargins(BUTTON_DEFAULT_MARGIN, topMargin, BUTTON_DEFAULT_MARGIN,
                bottomMargin);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MmiLog.info(mLogTag, "updateStateWhenButtonPressed, index: ", index);
                // mTestIndex must be set before startCheckingOutputChannel, which reads it for the
                // hint and output device. Clearing the press flag here also blocks presses when
                // the start fails early.
                if (mIsPressAllowed) {
                    mTestIndex = index;
                    startCheckingOutputChannel();
                    mIsPressAllowed = false;
                    mHasClickedButtons[index] = CLICKED;
                    v.setBackgroundColor(Color.GRAY);
                } else {
                    showUncompletedToast();
                }
            }
        });
        return button;
    }

    private int getButtonMargin(int buttonHeight, int parentHeight, int row) {
        // Integer division; when the parent is too short the result goes negative and the floor
        // below applies. A height of 500 with 3 rows gives -25, raised to 20.
        int margin = (parentHeight - buttonHeight * row) / (row + 1);
        MmiLog.debug(mLogTag, "parentHeight = ", parentHeight, ", rowNumber = ", row,
                "margin = ", margin);
        return Math.max(margin, BUTTON_DEFAULT_MARGIN);
    }

    private boolean isAllDeviceTestPassed() {
        MmiLog.info(mLogTag, "isAllDeviceTestPassed");
        // Because each flag is 0 or 1, clicking the same button twice still adds only 1.
        int buttonClickNum = Arrays.stream(mHasClickedButtons).sum();
        MmiLog.info(mLogTag, "buttonClickNum: ", buttonClickNum, ", mDeviceNumber: ", mDeviceNumber);
        return buttonClickNum >= mDeviceNumber;
    }

    private void updateUiHintInfo() {
        MmiLog.info(mLogTag, "updateUiHintInfo");
        // The bounds check only logs and returns, which leaves mCurrentDeviceId unchanged.
        if (mTestIndex >= mDeviceInfoArray.length) {
            MmiLog.error(mLogTag, "invalid mTestIndex: ", mTestIndex);
            return;
        }
        MmiLog.info(mLogTag, "mDeviceNumber: ", mDeviceNumber);
        mCurrentDeviceId = mDeviceInfoArray[mTestIndex];

        if (mDeviceNumber > 1) {
            if (mMultiTextView != null) {
                // Update UI hint information
                mMultiTextView.setText(String.format(Locale.ENGLISH,
                        getString(R.string.speaker_hint_info), mCurrentDeviceId,
                        mDeviceInfoArray.length, mDeviceNumber));
            }
        } else {
            if (mTextView != null) {
                // Replaces the "X test" hint with the class name once playback starts.
                mTextView.setText(this.getClass().getSimpleName());
            }
        }
    }

    /**
     * Reset the audio parameters to previous state.
     */
    protected abstract void restorePreviousParameter();

    private boolean initAudioParameters() {
        MmiLog.info(mLogTag, "initAudioParameters");
        if (mMmiAudioManager == null) {
            MmiLog.error(mLogTag, "mMmiAudioManager = null");
            return false;
        }

        // Stops the previous device and its pending messages before switching; multiple devices
        // also get a 200 ms gap.
        stopCheckingOutputChannel();
        if (mDeviceNumber > 1) {
            MmiCommonUtil.sleep(DELAY_TIME_BETWEEN_DEVICE_PLAY);
        }
        mMmiAudioManager.setMaxMediaVolume(false);

        StringBuilder audioParam = new StringBuilder();
        // Builds "mmi_test=on;output_device=<id>", so an id "X" gives
        // "mmi_test=on;output_device=X".
        audioParam.append("mmi_test").append("=").append("on").append(";")
                .append("output").append("_").append("device")
                .append("=").append(mCurrentDeviceId);

        String audioParameters = audioParam.toString();
        MmiLog.info(mLogTag, "audioParameters = ", audioParameters);
        mMmiAudioManager.setAudioParameters(audioParameters);
        return true;
    }
}
