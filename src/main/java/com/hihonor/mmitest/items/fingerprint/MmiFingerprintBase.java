/*
 * Runs a fingerprint hardware test screen as an activity. It takes feature codes one at a time
 * from a list that a subclass supplies, starts each through FingerprintMmi.mmiFingerprintTest, and
 * polls its result through the Handler every 200 ms. onCreate calls initParameters, which builds
 * the name map and views and then either starts the first feature at once (start type 0) or waits
 * for volume-down presses. A success moves on to the next feature or ends the item. Any other
 * result, a missing view or a power-key abort records an error code through MmiItemManager and
 * stops the test; a stop guard keeps that cleanup from repeating.
 */
package com.hihonor.mmitest.items.fingerprint;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * fingerprint test
 *
 */
public abstract class MmiFingerprintBase extends BaseActivity {
    /**
     * The two result images under this folder are passed with every failure report in
     * setProcessFailed.
     */
    protected static final String FINGERPRINT_TEST_IMAGES_PATH =
            "/data/fingerprint_mmi_test/result_show_image";
    protected static final String SNR_PICTURES_PATH =
            FINGERPRINT_TEST_IMAGES_PATH + "/Image_snr.bmp";
    protected static final String BAD_PIXEL_PICTURES_PATH =
            FINGERPRINT_TEST_IMAGES_PATH + "/Image_bad_pixel.bmp";
    protected static final int FINGERPRINT_OPERATION_SUCCESS = 0;
    /**
     * These are the result codes read by checkFingerprintResult: 1 means the current feature
     * passed and 2 means it is still running, which queues another poll; any other value counts as
     * a failure.
     */
    protected static final int FINGERPRINT_TEST_SUCCESS = 1;
    protected static final int FINGERPRINT_TESTING = 2;
    protected static final String[] IMAGES_PATHS = {SNR_PICTURES_PATH, BAD_PIXEL_PICTURES_PATH};
    /**
     * processMessage uses this when a poll message carries no Integer; it only shows up in logs.
     */
    protected static final int ERROR_FINGERPRINT_TEST_TYPE = -1;
    protected static final int MSG_GET_FINGERPRINT_TEST_RESULT = 0;
    /**
     * Delay in milliseconds between starting a feature and its first poll, and between polls while
     * the result stays FINGERPRINT_TESTING.
     */
    protected static final long START_NEXT_FEATURE_DELAY_TIME = 200;
    protected static final int INVALID_FEATURE_LIST_LENGTH = 0;
    protected static final int FIRST_FEATURE_INDEX = 0;
    private static final int DEFAULT_TOP_MARGIN = 0;
    protected final String mLogTag = getClass().getSimpleName();
    /**
     * Set by stopTestItem and cleared only in initParameters. While it is set, stopTestItem skips
     * its cleanup and volume-down presses start nothing.
     */
    protected boolean mIsTestStopped = false;
    /**
     * True only for start type 0; in volume-down mode the cyan background set by
     * createLayoutByVolumeDownType stays in place across features.
     */
    protected boolean mIsNeedChangeBackgroundColor = false;
    /**
     * These flags track the volume-down and power keys while they are held. They are set on key
     * down and cleared on key up, and isStopCheckItem combines them to detect the abort
     * combination.
     */
    protected boolean mIsPressVolumeDown = false;
    protected boolean mIsPressPowerDown = false;
    /**
     * True from a successful start in getFingerprintResult until a final result or a stop. While
     * true, a volume-down press cannot start another feature.
     */
    protected boolean mIsFeatureTesting = false;
    /**
     * Code of the feature now running, taken from the head of mFingerprintTestList. It also
     * chooses the hint layout and the failure error code.
     */
    protected int mFingerprintTestType = 0;
    protected int mStartType = 0;
    protected TextView mHintText = null;
    protected TextView mWaitText = null;
    protected RelativeLayout mRelativeLayout = null;
    /**
     * Queue of feature codes still to run. Each start removes its head, so an empty list after a
     * success means every feature passed.
     */
    protected ArrayList<Integer> mFingerprintTestList = new ArrayList<>();
    protected SparseArray<String> mFingerprintFeatureNames = new SparseArray<>();
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * polls and the UI changes they cause run on the main thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    };
    private ImageView mHintImageView = null;

    /**
     * Key repeats are swallowed so a held key counts only once. Volume down records its state and
     * checks for the power abort first; then, in volume-down start mode, it starts the next
     * feature if none is running and the item is neither finished nor stopped. Power with the
     * screen off only wakes the screen; otherwise it is recorded and may abort the test. Other
     * keys, and a volume-down press that starts nothing, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event == null) {
            return true;
        }
        if (event.getRepeatCount() > 0) {
            return true;
        }
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mIsPressVolumeDown = true;
            if (isStopCheckItem()) {
                return true;
            }
            MmiLog.info(
                    mLogTag,
                    "onKeyDown, mStartType: ",
                    mStartType,
                    ", mIsFeatureTesting: ",
                    mIsFeatureTesting,
                    ", mIsTestStopped: ",
                    mIsTestStopped);
            // start type 2: each feature is started by the volume down key
            if (!(MmiItemManager.isTestFinished()
                    || (mStartType != MmiConstants.START_TYPE_KEY_VOLUME_DOWN)
                    || mIsFeatureTesting
                    || mIsTestStopped)) {
                startFingerprintFeatureCheck();
                return true;
            }
            MmiLog.error(mLogTag, "onKeyDown, condition is not matched, ignore it");
        }
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            if (!MmiCommonUtil.isScreenOn(this)) {
                MmiCommonUtil.wakeUpScreen(this);
                return true;
            }
            mIsPressPowerDown = true;
            if (isStopCheckItem()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the held-key flags and consumes both keys, so the superclass never sees their key-up
     * or repeat events.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event == null) {
            return true;
        }
        if (event.getRepeatCount() > 0) {
            return true;
        }
        MmiLog.info(mLogTag, "onKeyUp, keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mIsPressVolumeDown = false;
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            mIsPressPowerDown = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The old result is cleared before initParameters, because setup can already record a
        // failure.
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        initParameters();
    }

    /**
     * mIsFeatureTesting is cleared on every call. restoreHbmState and removal of queued polls run
     * only on the first call after initParameters; removing MSG_GET_FINGERPRINT_TEST_RESULT keeps
     * a pending poll from reporting or starting a feature after the stop.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        mIsFeatureTesting = false;
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem, test has stopped, just return");
            return;
        }
        mIsTestStopped = true;
        restoreHbmState();
        mHandler.removeMessages(MSG_GET_FINGERPRINT_TEST_RESULT);
    }

    @Override
    protected void startNextTestItem() {
        // checkFingerprintResult calls this right after setTestFinished. If the manager reports
        // the test finished, the activity stops, returns RESULT_OK to its caller and closes;
        // otherwise it shows a toast and stays open.
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Handles one poll. It recovers the feature code from msg.obj, then reads the result using the
     * subclass's getResultCheckType code, not the feature code, and passes both to
     * checkFingerprintResult, which may queue the next poll.
     */
    private void processMessage(Message msg) {
        if (msg == null) {
            MmiLog.error(mLogTag, "handleMessage, msg is null");
            return;
        }
        MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
        if (msg.what == MSG_GET_FINGERPRINT_TEST_RESULT) {
            int fingerprintTestType = ERROR_FINGERPRINT_TEST_TYPE;
            if (msg.obj instanceof Integer) {
                fingerprintTestType = ((Integer) msg.obj).intValue();
            }
            int result = FingerprintMmi.mmiFingerprintTest(getResultCheckType(), null);
            checkFingerprintResult(fingerprintTestType, result);
        } else {
            MmiLog.error(mLogTag, "handleMessage, do not support this message");
        }
    }

    /**
     * Order matters: the start type must be known before initActionByStartType, and the views must
     * exist before a type-0 start reaches updateTextView. A null list fails the item and skips all
     * setup, so no layout is set.
     */
    protected void initParameters() {
        mStartType = getStartType();
        mFingerprintTestList = getFingerprintCheckTypeList();
        if (mFingerprintTestList == null) {
            MmiLog.error(mLogTag, "initParameters, mFingerprintTestList is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        MmiLog.info(
                mLogTag,
                "initParameters, mStartType: ",
                mStartType,
                ", mFingerprintTestList: ",
                Arrays.toString(mFingerprintTestList.toArray()));
        // Re-arms the one-time cleanup in stopTestItem for this run.
        mIsTestStopped = false;
        initFingerprintFeatureName();
        initLayoutParameter();
        initActionByStartType();
    }

    /**
     * 0 starts features automatically, MmiConstants.START_TYPE_KEY_VOLUME_DOWN waits for the
     * volume-down key, and any other value fails the item with a software error.
     */
    protected abstract int getStartType();

    /**
     * Code passed to mmiFingerprintTest on every poll to read the running feature's result.
     */
    protected abstract int getResultCheckType();

    /**
     * Feature codes in the order they run. The base class consumes the list by removing entries,
     * and a null return fails the item.
     */
    protected abstract ArrayList<Integer> getFingerprintCheckTypeList();

    /**
     * Only codes 11 through 17 get display names. These names prefix the hint text and form the
     * success text; a code outside this set has no entry.
     */
    protected void initFingerprintFeatureName() {
        if (mFingerprintFeatureNames == null) {
            MmiLog.error(mLogTag, "initFingerprintFeatureName, mFingerprintFeatureNames is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        MmiLog.info(mLogTag, "initFingerprintFeatureName");
        mFingerprintFeatureNames.put(11, "AUTO_TEST");
        mFingerprintFeatureNames.put(12, "INTERRUPT_TEST");
        mFingerprintFeatureNames.put(13, "FAKE_FINGER");
        mFingerprintFeatureNames.put(16, "BUBBLE_TEST");
        mFingerprintFeatureNames.put(15, "SNR_WHITE_IMAGE");
        mFingerprintFeatureNames.put(14, "SNR_SIGNAL_IMAGE");
        mFingerprintFeatureNames.put(17,
                "OPTICAL_CALIBRATION");
    }

    /**
     * A failed view lookup records a software error, but initParameters still goes on to
     * initActionByStartType, so every later user of the views repeats the null check.
     */
    protected void initLayoutParameter() {
        setContentView(R.layout.fingerprint_test);
        mRelativeLayout = findViewById(R.id.back_ground);
        mHintImageView = findViewById(R.id.hint_image);
        mWaitText = findViewById(R.id.wait_text);
        mHintText = findViewById(R.id.show_text);
        if ((mRelativeLayout == null)
                || (mHintImageView == null)
                || (mWaitText == null)
                || (mHintText == null)) {
            MmiLog.error(mLogTag, "initLayoutParameter, view component is invalid");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        MmiLog.info(mLogTag, "initLayoutParameter");
    }

    /**
     * Prepares the idle screen for volume-down mode: a cyan background, the image and wait text
     * re-added centered at the top but hidden, and a black key-press prompt.
     */
    protected void createLayoutByVolumeDownType() {
        if ((mRelativeLayout == null)
                || (mHintImageView == null)
                || (mWaitText == null)
                || (mHintText == null)) {
            MmiLog.error(mLogTag, "createLayoutByVolumeDownType, view component is invalid");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        MmiLog.info(mLogTag, "createLayoutByVolumeDownType");
        mRelativeLayout.setBackgroundColor(Color.CYAN);
        setViewInRelativeLayout(mWaitText, RelativeLayout.CENTER_HORIZONTAL, DEFAULT_TOP_MARGIN);
        mWaitText.setVisibility(View.INVISIBLE);
        setViewInRelativeLayout(mHintImageView, RelativeLayout.CENTER_HORIZONTAL, DEFAULT_TOP_MARGIN);
        mHintImageView.setVisibility(View.INVISIBLE);
        mHintText.setTextColor(Color.BLACK);
        mHintText.setText(R.string.fingerprint_volume_down_key_hint);
    }

    /**
     * Type 0 turns on background changes and starts the first feature right away. Volume-down mode
     * only draws the prompt screen and leaves starting to onKeyDown.
     */
    protected void initActionByStartType() {
        MmiLog.info(mLogTag, "initActionByStartType, mStartType: ", mStartType);
        switch (mStartType) {
            case 0:
                mIsNeedChangeBackgroundColor = true;
                startFingerprintFeatureCheck();
                break;
            case MmiConstants.START_TYPE_KEY_VOLUME_DOWN:
                mIsNeedChangeBackgroundColor = false;
                createLayoutByVolumeDownType();
                break;
            default:
                MmiLog.error(mLogTag, "initActionByStartType, do not support this type");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    /**
     * Removing the child first lets a view that already belongs to mRelativeLayout be added again
     * with new params; addView would throw if the view still had this parent. verb is a
     * RelativeLayout rule such as CENTER_HORIZONTAL.
     */
    protected void setViewInRelativeLayout(View childView, int verb, int topMargin) {
        if (mRelativeLayout == null) {
            MmiLog.error(mLogTag, "setViewInRelativeLayout, mRelativeLayout is null");
            return;
        }
        MmiLog.info(mLogTag, "setViewInRelativeLayout");
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = topMargin;
        layoutParams.addRule(verb);
        mRelativeLayout.removeView(childView);
        mRelativeLayout.addView(childView, layoutParams);
    }

    /**
     * Order matters: the list head must be popped into mFingerprintTestType before updateTextView
     * and getFingerprintResult read it.
     */
    protected void startFingerprintFeatureCheck() {
        MmiLog.info(mLogTag, "startFingerprintFeatureCheck");
        getFingerprintCheckType();
        updateTextView();
        getFingerprintResult();
    }

    /**
     * After a success with features left, type 0 starts the next feature at once. Volume-down mode
     * shows the success text and waits for the next key press.
     */
    protected void judgeNextActionByStartType() {
        MmiLog.info(mLogTag, "judgeNextActionByStartType, mStartType: ", mStartType);
        switch (mStartType) {
            case 0:
                startFingerprintFeatureCheck();
                break;
            case MmiConstants.START_TYPE_KEY_VOLUME_DOWN:
                showSuccessHint();
                break;
            default:
                MmiLog.error(mLogTag, "judgeNextActionByStartType, do not support this type");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    /**
     * The type argument is only logged and carried into the next poll; failure codes come from
     * mFingerprintTestType. Example with list [11, 15] at type 0: feature 11 runs, two polls
     * return 2 and each queues another 200 ms poll, then 1 arrives with [15] left, so 15 starts.
     * When 15 returns 1 the list is empty and the item ends.
     */
    protected void checkFingerprintResult(int type, int result) {
        MmiLog.info(mLogTag, "checkFingerprintResult, type: ", type, ", result: ", result);
        switch (result) {
            case FINGERPRINT_TEST_SUCCESS:
                mIsFeatureTesting = false;
                if (mFingerprintTestList.size() > 0) {
                    judgeNextActionByStartType();
                } else {
                    MmiLog.info(mLogTag, "checkFingerprintResult, all fingerprint types test success");
                    MmiItemManager.setTestFinished();
                    startNextTestItem();
                }
                break;
            case FINGERPRINT_TESTING:
                // The poll is queued again with the same type, so the loop continues until a final
                // result arrives or stopTestItem removes the message.
                Message msg = mHandler.obtainMessage(MSG_GET_FINGERPRINT_TEST_RESULT, type);
                mHandler.sendMessageDelayed(msg, START_NEXT_FEATURE_DELAY_TIME);
                break;
            default:
                mIsFeatureTesting = false;
                setFingerprintProcessFailed();
                break;
        }
    }

    /**
     * Pops the head of the queue. On an empty list, mFingerprintTestType keeps its previous value
     * (0 before any start) and that code is started again.
     */
    protected void getFingerprintCheckType() {
        if (MmiCommonUtil.isListEmpty(mFingerprintTestList)) {
            MmiLog.error(mLogTag, "getFingerprintCheckType, mFingerprintTestList is empty");
            return;
        }
        mFingerprintTestType = mFingerprintTestList.get(FIRST_FEATURE_INDEX).intValue();
        mFingerprintTestList.remove(FIRST_FEATURE_INDEX);
        MmiLog.info(mLogTag, "getFingerprintCheckType: ", mFingerprintTestType);
    }

    /**
     * Shows the finished feature's name followed by " test success". For an unmapped code the
     * lookup returns null, and string concatenation prints it as "null".
     */
    protected void showSuccessHint() {
        String featureName;
        if ((mHintText == null) || (mFingerprintFeatureNames == null)) {
            MmiLog.error(mLogTag, "showSuccessHint, mHintText of mFingerprintFeatureNames is null");
        } else {
            featureName = mFingerprintFeatureNames.get(mFingerprintTestType);
            MmiLog.info(mLogTag, "showSuccessHint, featureName: ", featureName);
            mHintText.setText(featureName + " test success");
        }
    }

    /**
     * Chooses the hint, image, wait text and background by feature. Codes 11 and 17 show the
     * no-touch image and the wait text over the no-touch hint. Code 15 asks for a touch on a blue
     * background. All other codes ask for a touch on black.
     */
    protected void updateTextView() {
        if ((mRelativeLayout == null)
                || (mHintImageView == null)
                || (mWaitText == null)
                || (mHintText == null)) {
            MmiLog.error(mLogTag, "updateTextView, view component is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        MmiLog.info(mLogTag, "updateTextView, mFingerprintTestType: ", mFingerprintTestType);
        String hintText = getString(R.string.fingerprint_no_touch_hint);
        int hintImageId = R.drawable.fingerprint;
        int waitTextState = View.INVISIBLE;
        int hintImageState = View.VISIBLE;
        int backgroundColor = Color.BLACK;
        switch (mFingerprintTestType) {
            case 11:
            case 17:
                hintImageId = R.drawable.fingerprint_no_touch;
                waitTextState = View.VISIBLE;
                break;
            case 15:
                hintText = getString(R.string.fingerprint_touch_hint);
                backgroundColor = Color.BLUE;
                break;
            default:
                hintText = getString(R.string.fingerprint_touch_hint);
                backgroundColor = Color.BLACK;
                waitTextState = View.INVISIBLE;
                break;
        }
        // The feature name goes in front of the hint; for example, type 15 gives "SNR_WHITE_IMAGE"
        // followed by the touch hint string.
        hintText = mFingerprintFeatureNames.get(mFingerprintTestType) + hintText;
        MmiLog.info(
                mLogTag,
                "updateTestView, mFingerprintTestType: ",
                mFingerprintTestType,
                ", hintText: ",
                hintText,
                ", waitTextState: ",
                waitTextState,
                ", hintImageState: ",
                hintImageState,
                ", mIsNeedChangeBackgroundColor: ",
                mIsNeedChangeBackgroundColor,
                ", backgroundColor: ",
                backgroundColor);
        // Only type 0 recolors the background; volume-down mode keeps cyan.
        if (mIsNeedChangeBackgroundColor) {
            mRelativeLayout.setBackgroundColor(backgroundColor);
        }
        mHintImageView.setVisibility(hintImageState);
        mHintImageView.setImageResource(hintImageId);
        mWaitText.setVisibility(waitTextState);
        mHintText.setText(hintText);
    }

    /**
     * Starts the feature by passing its own code to mmiFingerprintTest. A negative return fails
     * the item at once. Otherwise the first poll is queued 200 ms later, with the code boxed as an
     * Integer in msg.obj so processMessage can read it back.
     */
    protected void getFingerprintResult() {
        int fingerprintTestType = mFingerprintTestType;
        int testResult = FingerprintMmi.mmiFingerprintTest(fingerprintTestType, null);
        MmiLog.info(mLogTag, "getFingerprintResult, testResult: ", testResult, ", mFingerprintTestType:", mFingerprintTestType);
        if (testResult < 0) {
            MmiLog.error(mLogTag, "getFingerprintResult, fingerprint test fail");
            setFingerprintProcessFailed();
            return;
        }
        mIsFeatureTesting = true;
        Message msg = mHandler.obtainMessage(MSG_GET_FINGERPRINT_TEST_RESULT, mFingerprintTestType);
        mHandler.sendMessageDelayed(msg, START_NEXT_FEATURE_DELAY_TIME);
    }

    /**
     * Maps the current feature code, 11 through 17, to its own error code; any other code keeps
     * FAIL_BY_SOFTWARE_ERROR.
     */
    protected void setFingerprintProcessFailed() {
        MmiLog.error(mLogTag, "setFingerprintProcessFailed, mFingerprintTestType: ",
                mFingerprintTestType);
        int errorCode = MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
        switch (mFingerprintTestType) {
            case 11:
                errorCode = MmiErrorCode.FINGERPRINT_AUTO_TEST_FAIL;
                break;
            case 12:
                errorCode = MmiErrorCode.FINGERPRINT_INTERRUPT_TEST_FAIL;
                break;
            case 13:
                errorCode = MmiErrorCode.FINGERPRINT_FAKE_FINGER_TEST_FAIL;
                break;
            case 14:
                errorCode = MmiErrorCode.FINGERPRINT_SNR_SIGNAL_IMAGE_TEST_FAIL;
                break;
            case 15:
                errorCode = MmiErrorCode.FINGERPRINT_SNR_WHITE_IMAGE_TEST_FAIL;
                break;
            case 16:
                errorCode = MmiErrorCode.FINGERPRINT_BUBBLE_TEST_FAIL;
                break;
            case 17:
                errorCode = MmiErrorCode.FINGERPRINT_CALIBRATION_FAILED;
                break;
            default:
                break;
        }
        setProcessFailed(errorCode);
    }

    /**
     * Stops first, so queued polls are removed before the failure is recorded with the two result
     * image paths. Volume-down mode also marks the item unfinished. Type 12, named INTERRUPT_TEST
     * in the name map, skips the error view color change.
     */
    protected void setProcessFailed(int errorCode) {
        MmiLog.error(mLogTag, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, IMAGES_PATHS);
        if (mStartType == MmiConstants.START_TYPE_KEY_VOLUME_DOWN) {
            MmiItemManager.setTestUnfinished();
        }
        if (mFingerprintTestType != 12) {
            MmiItemManager.changeErrorViewColor(this);
        }
    }

    /**
     * Aborts and returns true only while power is held and either the screen has a side region or
     * volume down is also held. The error code comes from the subclass, and the error color change
     * is skipped for type 19.
     */
    protected boolean isStopCheckItem() {
        MmiLog.info(
                mLogTag,
                "isStopCheckItem, mIsPressVolumeDown: ",
                mIsPressVolumeDown,
                ", mIsPressPowerDown: ",
                mIsPressPowerDown);
        if (mIsPressPowerDown) {
            if (MmiPropertyManager.hasSideRegionInScreen() || mIsPressVolumeDown) {
                stopTestItem();
                MmiItemManager.setTestResult(this, getPressPowerKeyErrorCode(), getString(R.string.press_power_key_failed));
                if (mFingerprintTestType != 19) {
                    MmiItemManager.changeErrorViewColor(this);
                }
                return true;
            }
        }
        return false;
    }

    //Restore HBM as needed
    private void restoreHbmState() {
        // The return value is ignored. This runs from stopTestItem, once per stop.
        FingerprintMmi.mmiFingerprintTest(932, null);
        MmiLog.info(mLogTag, "restoreHbmState is ok");
    }

    /**
     * Error code recorded when isStopCheckItem aborts the test because of the power key.
     */
    protected abstract int getPressPowerKeyErrorCode();
}
