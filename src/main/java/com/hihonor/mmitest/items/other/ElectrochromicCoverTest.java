/*
 * Drives an interactive test that loops the back_cover_50hz raw resource with audio parameters
 * that select the back cover as output device. onCreate checks the audio manager, builds the
 * layout and dialog, sets media volume, registers a headset-plug receiver, and starts output
 * unless a wired headset is already on. Output must run 2000 ms without being stopped before
 * MSG_MIN_TIME marks the test finished, and startNextTestItem closes the activity only after that.
 * Plugging a headset in stops output and unplugging restarts it along with the timer. stopTestItem
 * tears down once, guarded by mIsTestStopped, and every failure path passes through it before the
 * result is recorded.
 */
package com.hihonor.mmitest.items.other;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * ElectrochromicCoverTest
 *
 */
public class ElectrochromicCoverTest extends BaseActivity {
    private static final String TAG = "ElectrochromicCoverTest";

    private static final long SAVE_CODEC_DUMP_DELAY_TIME = 500;

    private static final long RESTORE_AUDIO_PARAMETER_DELAY_TIME = 500;

    private static final long DELAY_TIME_AFTER_STOP_PLAY = 200;

    private static final String STATE_EXTRA = "state";

    private static final int STATE_HEADSET_UNPLUGGED = 0;

    private static final int STATE_HEADSET_INSERTED = 1;

    private static final int MSG_MIN_TIME = 101;

    private static final int MSG_SAVE_DUMP = 102;

    /**
     * Set on the first stopTestItem; blocks repeated teardown and any later button toggle.
     */
    private boolean mIsTestStopped = false;

    /**
     * Reflects the last start or stop request and drives the button toggle; it does not confirm
     * that playback is running.
     */
    private boolean mIsOutputEnable = false;

    private boolean mIsReceiverRegistered = false;

    private AlertDialog mAlertDialog = null;

    private MmiAudioManager mMmiAudioManager;

    /**
     * Created on the activity's thread, so both messages are handled there; returning true marks
     * each message handled.
     */
    private final Handler mHandler = new Handler(
            msg -> {
                MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
                switch (msg.what) {
                    case MSG_MIN_TIME:
                        // Reached only if output ran 2000 ms without stopOutputToCover removing
                        // this message.
                        MmiItemManager.setTestFinished();
                        break;
                    case MSG_SAVE_DUMP:
                        if (mMmiAudioManager != null) {
                            mMmiAudioManager.triggerToSaveCodecDump();
                        }
                        break;
                    default:
                        MmiLog.warn(TAG, "handleMessage, do not support this message, just ignore");
                        break;
                }
                return true;
            });

    private final BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive, intent is null, just return");
                return;
            }

            String action = intent.getAction();
            MmiLog.info(TAG, "onReceive, action: ", action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing extra defaults to unplugged, which starts output.
                int state = intent.getIntExtra(STATE_EXTRA, STATE_HEADSET_UNPLUGGED);
                MmiLog.info(TAG, "onReceive, current headset state: ", state);
                if (state == STATE_HEADSET_INSERTED) {
                    // Insertion shows the dialog and stops output, cancelling the pending finish
                    // timer; removal hides the dialog and starts output again, restarting the 2000
                    // ms wait.
                    MmiCommonUtil.showDialog(mAlertDialog, true);
                    stopOutputToCover();
                } else {
                    MmiCommonUtil.showDialog(mAlertDialog, false);
                    startOutputToCover();
                }
            }
        }
    };

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        setProcessFailed(getPowerKeyPressedErrorCode(), getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();

        // setProcessFailed and startNextTestItem can both reach here, so only the first call does
        // the teardown.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem abort, item has been stopped");
            return;
        }
        mIsTestStopped = true;

        // Order: stop playback and timers, drop the receiver so no plug event can restart output,
        // then wait 500 ms and switch the test parameter off.
        stopOutputToCover();
        unregisterHeadsetPlugReceiver();
        restorePreviousParameter();
    }

    private int getPowerKeyPressedErrorCode() {
        return MmiErrorCode.ELECTROCHROMIC_COVER_TEST_POWER_KEY_PRESSED;
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();

        // True only after MSG_MIN_TIME fired; otherwise the user is told the item is not done and
        // stays on it.
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears any earlier result before init can record a failure.
        MmiItemManager.clearTestResult(this);
        // A false return covers real failures, which are already recorded, and a headset present
        // at start, where output waits for the unplug broadcast.
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, init parameters SUCCESS.");
            startOutputToCover();
        } else {
            MmiLog.error(TAG, "onCreate, init parameters FAIL!");
        }
    }

    private boolean initParameters() {
        mMmiAudioManager = new MmiAudioManager(this);
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "initParameters, init failed because the audio manager service is unavailable");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    "init audiomanager failed");
            return false;
        }

        if (!initLayout()) {
            MmiLog.error(TAG, "initParameters, init failed, init layout failed");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    "init layout failed");
            return false;
        }

        mMmiAudioManager.setMaxMediaVolume(false);
        mMmiAudioManager.setAudioParameters("mmi_test=on;output_device=back_cover");
        // Registered before the headset check so that removing an already-inserted headset starts
        // output through the receiver.
        registerHeadsetPlugReceiver();

        // With a headset in, the dialog is shown and false is returned so onCreate does not start
        // output.
        if (mMmiAudioManager.isWiredHeadsetOn(false)) {
            MmiCommonUtil.showDialog(mAlertDialog, true);
            return false;
        }

        return true;
    }

    private boolean initLayout() {
        MmiLog.info(TAG, "initLayout.");
        setContentView(R.layout.electrochromic_cover_test);

        // initDialog yields an Optional; null is kept on absence and passed to showDialog as is.
        mAlertDialog = MmiCommonUtil.initDialog(this,
                getString(R.string.headset_inserted),
                getString(R.string.alert_dialog_confirm), null)
                .orElse(null);

        TextView textButton = findViewById(R.id.enable_button);
        textButton.setOnClickListener(
                v -> {
                    if (v == null) {
                        MmiLog.error(TAG, "onClick, view is null");
                        return;
                    }

                    MmiLog.info(TAG,
                            "onClick, button is clicked, current mIsOutputEnable is: ",
                            mIsOutputEnable);
                    // Once stopped, the receiver is gone and the audio parameter is reset, so
                    // toggling is refused.
                    if (mIsTestStopped) {
                        MmiLog.error(TAG, "onClick, test has stopped");
                        return;
                    }
                    // Red marks stopped output and green marks playing; only clicks change the
                    // color, not headset events.
                    if (mIsOutputEnable) {
                        stopOutputToCover();
                        v.setBackgroundColor(Color.RED);
                    } else {
                        startOutputToCover();
                        v.setBackgroundColor(Color.GREEN);
                    }
                });
        return true;
    }

    private void startOutputToCover() {
        MmiLog.info(TAG, "startOutputToCover");
        mIsOutputEnable = true;
        // The null check short-circuits, so a missing manager counts as a failed start without
        // calling startPlaying.
        boolean isSuccess = (mMmiAudioManager != null) && mMmiAudioManager.startPlaying(
                AudioManager.STREAM_MUSIC,
                true,
                R.raw.back_cover_50hz);
        if (!isSuccess) {
            MmiLog.error(TAG, "startOutputToCover fail, mMmiAudioManager state is illegal");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    "startOutputToCover fail");
            return;
        }
        // Sent again after each start because every stop sets mmi_test=off.
        mMmiAudioManager.setAudioParameters("mmi_test=on;output_device=back_cover");
        // Each start schedules a fresh 2000 ms finish timer and a 500 ms dump request; stopping
        // removes both, so only an uninterrupted run finishes.
        mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, 2000L);
        mHandler.sendEmptyMessageDelayed(MSG_SAVE_DUMP, SAVE_CODEC_DUMP_DELAY_TIME);
    }

    private void stopOutputToCover() {
        MmiLog.info(TAG, "stopOutputToCover");
        mIsOutputEnable = false;
        mHandler.removeMessages(MSG_MIN_TIME);
        mHandler.removeMessages(MSG_SAVE_DUMP);

        if (mMmiAudioManager == null) {
            MmiLog.error(TAG, "stopOutputToCover abort, mMmiAudioManager is null");
            return;
        }
        mMmiAudioManager.stopPlaying();
        mMmiAudioManager.setAudioParameters("mmi_test=off");
        // Blocks the calling thread for 200 ms after playback stops.
        MmiCommonUtil.sleep(DELAY_TIME_AFTER_STOP_PLAY);
    }

    private void setProcessFailed(int errorCode, String errorInfo) {
        MmiLog.info(TAG, "setProcessFailed, errorCode: ", errorCode, "errorInfo: ", errorInfo);
        // Teardown runs before the result is recorded; if the item was already stopped it returns
        // at once and only the result is written.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode , errorInfo);
    }

    private void registerHeadsetPlugReceiver() {
        MmiLog.info(TAG, "registerHeadsetPlugReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadsetPlugReceiver, intentFilter);
        mIsReceiverRegistered = true;
    }

    private void unregisterHeadsetPlugReceiver() {
        MmiLog.info(TAG, "unregisterHeadsetPlugReceiver");
        // The guard lets stopTestItem call this even when init failed before registration.
        if (mIsReceiverRegistered) {
            unregisterReceiver(mHeadsetPlugReceiver);
            mIsReceiverRegistered = false;
        }
    }

    private void restorePreviousParameter() {
        MmiLog.info(TAG, "restorePreviousParameter");
        // Waits 500 ms on the calling thread, after the 200 ms wait in stopOutputToCover, before
        // switching the test parameter off.
        MmiCommonUtil.sleep(RESTORE_AUDIO_PARAMETER_DELAY_TIME);
        if (mMmiAudioManager == null) {
            MmiLog.error(TAG, "mAudioManager is null");
            return;
        }
        mMmiAudioManager.setAudioParameters("mmi_test=off");
    }
}
