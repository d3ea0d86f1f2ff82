/*
 * Runs a vibration-motor factory test item, with one flow for phones and one for watches. On a
 * phone, the main motor vibrates continuously and later switches to a repeating on/off pattern.
 * Any sub-vibrators listed in a hardware parameter are then turned on one by one with volume-down
 * presses, and the item finishes after the last one. On a watch, a start button vibrates for the
 * minimum time and then reveals success and fail buttons. The handler, the click listener and the
 * key handler share mIsItemCompleted, mIsTestStopped and mIsPressAllowed, which decide when
 * switching, finishing or pressing is allowed; stopTestItem tears down only once.
 */
package com.hihonor.mmitest.items.vibrator;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.android.os.VibratorEx;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;
import java.util.List;

/**
 * VibratorTest item
 *
 */
public class VibratorTest extends BaseActivity {
    private static final String TAG = "VibratorTest";
    /**
     * Each comma-separated config entry must split on ':' into exactly two parts, the title and
     * then the id.
     */
    private static final int VIBRATOR_PARAMETER_LENGTH = 2;

    private static final int INDEX_VIBRATOR_TEST_TITLE = 0;
    private static final int INDEX_VIBRATOR_ID = 1;
    private static final String GET_SUB_VIBRATOR_COMMAND = "subVibratorInfoOnChip";
    private static final String MULTI_VIBRATOR_UNSUPPORT = "unsupport";

    private static final int MSG_MIN_TIME = 1;
    private static final int MSG_SWITCH_VIBRATE_PATTERN = 2;
    /**
     * Phone main-vibrator continuous run in ms; the same delay triggers the switch to the
     * repeating pattern.
     */
    private static final int VIBRATE_CONTINUOUSLY_TIME = 10000;
    private static final long SWITCH_VIBRATE_PATTERN_DELAY_TIME = 10000;

    /**
     * Id 0 is driven through the Vibrator service; any other id is driven through VibratorEx
     * hardware-parameter commands.
     */
    private static final byte MAIN_VIBRATOR_ID = 0;

    // Pause 1s and then vibrate 2s, repeated until cancelled
    private static final long VIBRATE_ON_TIME = 2000;
    private static final long VIBRATE_OFF_TIME = 1000;
    /**
     * Repeat index 0 makes the pattern loop from its start (off 1000 ms, on 2000 ms) until
     * cancelled.
     */
    private static final int REPEAT_PATTERN = 0;
    private static final long[] VIBRATE_PATTERNS = {
            VIBRATE_OFF_TIME, VIBRATE_ON_TIME,
    };

    /**
     * Index of the next entry in mVibratorParamList to switch to; when it equals the list size,
     * every sub-vibrator has been tested.
     */
    private int mIndexOfVibratorList = 0;

    private String mTestTitle;
    private byte mTestVibratorId = 0;

    private VibratorEx mVibratorEx = new VibratorEx();
    private Vibrator mVibrator = null;

    /**
     * Set only by stopTestItem; once true, clicks, volume-down switching and repeated teardown are
     * ignored.
     */
    private boolean mIsTestStopped = false;
    /**
     * True once the current vibration has run VIBRATE_ON_TIME or the test was stopped;
     * startNextTestItem and volume-down switching both require it.
     */
    private boolean mIsItemCompleted = false;

    private Button mStartTestButton = null;
    private Button mSuccessButton = null;
    private Button mFailButton = null;
    private LinearLayout mVibratorResultLayout = null;

    /**
     * Watch only: false while the start vibration runs, so other presses show the uncompleted
     * toast instead.
     */
    private boolean mIsPressAllowed = true;

    /**
     * Filled in config order by initVibratorParameter; it stays empty when there are no
     * sub-vibrators.
     */
    private List<VibratorParameter> mVibratorParamList = new LinkedList<>();

    private TextView mTitleTextView = null;

    private static class VibratorParameter {
        private String mVibratorTitle;
        private byte mVibratorId;

        VibratorParameter(String testTitle, byte vibratorId) {
            this.mVibratorTitle = testTitle;
            this.mVibratorId = vibratorId;
        }
    }

    /**
     * MSG_MIN_TIME arrives VIBRATE_ON_TIME (2000 ms) after a vibration starts;
     * MSG_SWITCH_VIBRATE_PATTERN arrives 10000 ms after the phone main vibration starts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_MIN_TIME:
                    // On a watch, the vibration requested for 10 s is cut off here at 2 s, and the
                    // result buttons replace the start button.
                    if (mIsWatch) {
                        stopVibrate();
                        mStartTestButton.setVisibility(View.GONE);
                        mVibratorResultLayout.setVisibility(View.VISIBLE);
                        setButtonWidth();
                        mIsPressAllowed = true;
                        mIsItemCompleted = true;
                    } else {
                        // A phone keeps vibrating; this only allows the item to finish or move to
                        // the next vibrator.
                        mIsItemCompleted = true;
                    }
                    break;
                case MSG_SWITCH_VIBRATE_PATTERN:
                    // The continuous vibration is cancelled first, then replaced by the looping
                    // pattern.
                    stopVibrate();
                    startVibrateIntermittent();
                    break;
                default:
                    MmiLog.error(TAG, "do not support this message.");
                    break;
            }
        }
    };

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == null) {
                MmiLog.error(TAG, "View is null.");
                return;
            }
            if (mIsTestStopped) {
                MmiLog.warn(TAG, "have stop test item, just return");
                return;
            }
            if (!mIsPressAllowed) {
                showUncompletedToast();
                return;
            }
            switch (view.getId()) {
                case R.id.watch_vibrator_start_test_button:
                    // Requests 10000 ms of vibration; MSG_MIN_TIME stops it after 2000 ms.
                    mVibrator.vibrate(SWITCH_VIBRATE_PATTERN_DELAY_TIME);
                    mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, VIBRATE_ON_TIME);
                    mIsPressAllowed = false;
                    break;
                case R.id.watch_vibrator_success_button:
                    // Marks the item finished so startNextTestItem passes its isTestFinished
                    // check; mIsItemCompleted is already true from MSG_MIN_TIME.
                    MmiItemManager.setTestFinished();
                    startNextTestItem();
                    break;
                case R.id.watch_vibrator_fail_button:
                    // The fail button records a failure result through MmiItemManager but does not
                    // finish the activity here.
                    MmiItemManager.setTestFinished();
                    MmiItemManager.setTestResult(VibratorTest.this,
                            MmiErrorCode.VIBRATOR_POWER_KEY_IS_PRESSED, getString(R.string.press_power_key_failed));
                    break;
                default:
                        break;
            }
        }
    };

    /**
     * Posted to the decor view so the widths are read after layout. Both buttons get the larger
     * width, for example 120 and 90 both become 120.
     */
    private void setButtonWidth() {
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (mSuccessButton == null || mFailButton == null) {
                    MmiLog.error(TAG, "mSuccessButton or mFailButton is null.");
                    return;
                }
                int sucButtonWidth = mSuccessButton.getWidth();
                int failButtonWidth = mFailButton.getWidth();
                sucButtonWidth = sucButtonWidth > failButtonWidth
                        ? sucButtonWidth : failButtonWidth;
                mSuccessButton.setWidth(sucButtonWidth);
                mFailButton.setWidth(sucButtonWidth);
            }
        });
    }

    @Override
    protected void onCreateCommon() {
        super.onCreateCommon();
        // Clears any earlier result before the layout is set.
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.vibrator_test);
        mTitleTextView = findViewById(R.id.hint_text_view);
    }

    @Override
    protected void onCreatePhone() {
        super.onCreatePhone();
        // Returns false only for a malformed config, where the result is already recorded, so no
        // vibration is started.
        if (!initVibratorParameter()) {
            MmiLog.error(TAG, "init vibrator parameter fail");
            return;
        }
        MmiLog.info(TAG, "init vibrator parameter ok");
        startMainVibrator();
        if (mVibrator == null) {
            return;
        }
        // Finished is set at once, but startNextTestItem also needs mIsItemCompleted, which only
        // becomes true 2 s later.
        MmiItemManager.setTestFinished();
    }

    @Override
    protected void onCreateWatch() {
        super.onCreateWatch();
        if (!initWatchLayout()) {
            MmiLog.error(TAG, "onCreateWatch, initParameters fail and abort, init watch layout fail.");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator == null) {
            MmiLog.error(TAG, "onCreateWatch, initTestParameter fail, mVibrator is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
    }

    /**
     * Parses entries of the form "title:id" separated by commas; for example "Sub:1,Rear:2" gives
     * two parameters with ids 1 and 2. An empty or "unsupport" value returns true with an empty
     * list, so only the main vibrator is tested. A malformed entry records VIBRATOR_CONFIG_INVALID
     * and returns false, and the entries before it stay in the list.
     */
    private boolean initVibratorParameter() {
        MmiLog.info(TAG, "initVibratorParameter");
        String vibratorParaStr = mVibratorEx.getHwParameter(GET_SUB_VIBRATOR_COMMAND);
        if (TextUtils.isEmpty(vibratorParaStr) || MULTI_VIBRATOR_UNSUPPORT.equals(vibratorParaStr)) {
            MmiLog.warn(TAG, "initVibratorParameter, vibratorParaStr is empty or unsupport");
            return true;
        }
        MmiLog.info(TAG, "initVibratorParameter, vibratorParaStr: ", vibratorParaStr);
        String[] vibratorParaStrArray = vibratorParaStr.split(",");
        for (String vibratorPara : vibratorParaStrArray) {
            String[] ret = vibratorPara.split(":");
            if (ret.length != VIBRATOR_PARAMETER_LENGTH) {
                MmiLog.error(TAG, "initVibratorParameter, vibratorPara is invalid!");
                MmiItemManager.setTestResult(this,
                        MmiErrorCode.VIBRATOR_CONFIG_INVALID, getString(R.string.vibrator_test_config_invalid));
                return false;
            }
            // -1 is passed as the default and is also the rejection value, so a configured id of
            // -1 fails too.
            byte vibratorId = MmiCommonUtil.parseByte(ret[INDEX_VIBRATOR_ID], (byte) -1);
            if (vibratorId == -1) {
                MmiItemManager.setTestResult(this,
                        MmiErrorCode.VIBRATOR_CONFIG_INVALID, getString(R.string.vibrator_test_config_invalid));
                return false;
            }
            mVibratorParamList.add(new VibratorParameter(ret[INDEX_VIBRATOR_TEST_TITLE].trim(), vibratorId));
        }
        return true;
    }

    /**
     * Timeline: at 0 s a 10 s continuous vibration starts; at 2 s the item becomes completable; at
     * 10 s the pattern loop takes over.
     */
    private void startMainVibrator() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator == null) {
            MmiLog.error(TAG, "startMainVibrator, mVibrator is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        mVibrator.vibrate(VIBRATE_CONTINUOUSLY_TIME);
        mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, VIBRATE_ON_TIME);
        mHandler.sendEmptyMessageDelayed(MSG_SWITCH_VIBRATE_PATTERN, VIBRATE_CONTINUOUSLY_TIME);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this,
                MmiErrorCode.VIBRATOR_POWER_KEY_IS_PRESSED, getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // This guard makes repeated calls from setTestFailed, startNextTestItem and the power key
        // harmless.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem has been called, just return");
            return;
        }
        mIsTestStopped = true;
        mIsItemCompleted = true;
        // Pending messages are removed so they cannot restart vibration or change state after the
        // stop.
        mHandler.removeMessages(MSG_MIN_TIME);
        mHandler.removeMessages(MSG_SWITCH_VIBRATE_PATTERN);
        stopVibrate();
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Both conditions are needed. For example, on a phone before 2 s have passed,
        // isTestFinished is true but mIsItemCompleted is false, so the toast is shown instead.
        if (MmiItemManager.isTestFinished() && mIsItemCompleted) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeat events are consumed so that holding volume-down cannot skip several
        // vibrators.
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(TAG, "onKeyDown, illegal key event");
            return true;
        }
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);
        // Switching happens only after the current vibrator has run its minimum time; with an
        // empty list, volume-down goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (mVibratorParamList.size() > 0)
                && mIsItemCompleted && !mIsTestStopped) {
            switchToNextVibrator();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean initWatchLayout() {
        mVibratorResultLayout = findViewById(R.id.vibrator_result_layout);
        mStartTestButton = findViewById(R.id.watch_vibrator_start_test_button);
        mSuccessButton = findViewById(R.id.watch_vibrator_success_button);
        mFailButton = findViewById(R.id.watch_vibrator_fail_button);
        boolean isInitSuccess = false;
        if (mVibratorResultLayout != null && mStartTestButton != null
                && mSuccessButton != null && mFailButton != null) {
            isInitSuccess = true;
        }
        if (!isInitSuccess) {
            MmiLog.error(TAG, "initWatchLayout, button null.");
            return false;
        }

        mStartTestButton.setVisibility(View.VISIBLE);
        // The start button is labelled with the TAG string.
        mStartTestButton.setText(TAG);
        mStartTestButton.setOnClickListener(mListener);
        mSuccessButton.setOnClickListener(mListener);
        mFailButton.setOnClickListener(mListener);
        return true;
    }

    /**
     * Stops the item and records the error code; on a watch the item is also marked finished.
     */
    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
        if (mIsWatch) {
            MmiItemManager.setTestFinished();
        }
    }

    private void startVibrateIntermittent() {
        if (mVibrator == null) {
            MmiLog.error(TAG, "startVibrateIntermittent failed, Vibrator is null");
            return;
        }
        // Loops off 1000 ms and on 2000 ms from index 0 until stopVibrate cancels it.
        mVibrator.vibrate(VIBRATE_PATTERNS, REPEAT_PATTERN);
    }

    private void stopVibrate() {
        // A sub-vibrator is turned off by a command string carrying its id, for example
        // "mmi_rt_vibrator_off=2"; the main vibrator goes through Vibrator.cancel.
        if (mTestVibratorId != MAIN_VIBRATOR_ID) {
            mVibratorEx.setHwParameter("mmi_rt_vibrator_off=" + mTestVibratorId);
            MmiLog.info(TAG, "stopVibrate, mTestVibratorId: ", mTestVibratorId);
            return;
        }

        if (mVibrator == null) {
            MmiLog.error(TAG, "stopVibrate failed, Vibrator is null");
            return;
        }
        if (mVibrator.hasVibrator()) {
            MmiLog.info(TAG, "stopVibrate");
            mVibrator.cancel();
        } else {
            MmiLog.error(TAG, "stopVibrate fail, the device does not have vibrator");
        }
    }

    /**
     * With two entries: the first press tests entry 0, the second press tests entry 1, and the
     * third press finds the index 2 equal to the size and finishes the item. On the first press,
     * stopVibrate still sees id 0 and cancels the main vibrator's pattern.
     */
    private void switchToNextVibrator() {
        MmiLog.info(TAG, "switchToNextVibrator");
        // Removing the pending pattern switch keeps the main vibrator from restarting while a
        // sub-vibrator runs.
        if (mHandler.hasMessages(MSG_SWITCH_VIBRATE_PATTERN)) {
            mHandler.removeMessages(MSG_SWITCH_VIBRATE_PATTERN);
        }
        if (mIndexOfVibratorList >= mVibratorParamList.size()) {
            MmiItemManager.setTestFinished();
            mIsItemCompleted = true;
            startNextTestItem();
            return;
        }
        stopVibrate();
        // Blocks the next switch or finish until MSG_MIN_TIME arrives 2 s after the sub-vibrator
        // is turned on.
        mIsItemCompleted = false;
        updateCurrentVibratorParameters();
        if (mTitleTextView == null) {
            MmiLog.error(TAG, "switchToNextVibrator, mTitleTextView is null!");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        mTitleTextView.setText(mTestTitle);
        ++mIndexOfVibratorList;
        // Turns on the selected sub-vibrator by id with the matching "mmi_rt_vibrator_on="
        // command.
        mVibratorEx.setHwParameter("mmi_rt_vibrator_on=" + mTestVibratorId);
        mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, VIBRATE_ON_TIME);
    }

    /**
     * Leaves the current title and id unchanged when the index is out of range;
     * switchToNextVibrator checks the range before calling.
     */
    private void updateCurrentVibratorParameters() {
        if (mIndexOfVibratorList < mVibratorParamList.size()) {
            mTestTitle = mVibratorParamList.get(mIndexOfVibratorList).mVibratorTitle;
            mTestVibratorId = mVibratorParamList.get(mIndexOfVibratorList).mVibratorId;
        }
        MmiLog.info(TAG, "updateCurrentVibratorParameters, mIndexOfVibratorList:", mIndexOfVibratorList,
            ", mTestTitle: ", mTestTitle, ", mTestVibratorId: ", mTestVibratorId);
    }
}
