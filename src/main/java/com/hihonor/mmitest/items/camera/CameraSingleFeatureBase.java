/*
 * Runs one camera test item as a series of sub-tests, each read from a comma-separated
 * configuration entry "title:mask:delay" that picks a multi-camera mask. A start trigger
 * (volume-down key, action button, or compass scene match, chosen by getStartType) calls
 * startProcess, which sets calibration mode and schedules a preview restart after the entry's
 * delay. While calibrating, each preview frame goes to checkResult, which asks the subclass's
 * getProcessResult for a verdict. A zero verdict advances through mHandler to the next entry, and
 * any other verdict except -128 ends the item as failed. mCurrentSubItemIndex, isCalibrating,
 * isResultChecked and mCurrentCameraIdMask are the state these steps share.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * CameraSingleFeatureBase, Base camera test item
 *
 */
public abstract class CameraSingleFeatureBase extends CameraBase implements MmiSceneListener {
    /**
     * Field positions inside one colon-separated entry: "Wide:1:500" gives title "Wide", mask 1
     * and delay 500.
     */
    private static final int INDEX_CAMERA_TITLE = 0;

    private static final int INDEX_CAMERA_MASK = 1;

    private static final int INDEX_CAMERA_DELAY_TIME = 2;

    /**
     * An entry needs at least this many fields; a shorter entry stops parsing.
     */
    private static final int CAMERA_PARAMETER_LENGTH = 3;

    /**
     * Delay used when the current index is invalid.
     */
    private static final int DEFAULT_DELAY_TIME = 0;

    /**
     * Posted by checkResult on a passing verdict; the handler advances to the next entry and
     * refreshes the title.
     */
    private static final int MSG_START_NEXT_CAMERA_SUB_TEST = 0;

    /**
     * These states go to updateUiHintView and, cast to byte, to setTestMode.
     */
    private static final int TEST_STATE_IDLE = 0;

    private static final int TEST_STATE_TESTING = 1;

    private MmiStartActionManager mMmiStartActionManager;

    protected String mLogTag;

    protected int mStartType;

    /**
     * True from startProcess until switchToNextSubItem; it blocks another start through
     * isReadyToStart and lets frames reach checkResult.
     */
    protected boolean isCalibrating;

    /**
     * Set once a frame yields a verdict, so later frames of the same sub-test are ignored.
     */
    protected boolean isResultChecked;

    /**
     * Index into mCameraParamList; reaching its size means every entry has passed.
     */
    protected int mCurrentSubItemIndex;

    /**
     * Defaults to 1, the same fallback getCurrentCameraMask returns.
     */
    protected byte mCurrentCameraIdMask;

    protected List<CameraParameterSimple> mCameraParamList;

    private String mCurrentTitle;

    private int mTestDelayTime;

    private Handler mHandler;

    /**
     * Constructor
     */
    public CameraSingleFeatureBase() {
        super();
        mLogTag = getClass().getSimpleName();
        mStartType = MmiConstants.START_TYPE_KEY_VOLUME_DOWN;
        isCalibrating = false;
        isResultChecked = false;
        mCurrentSubItemIndex = 0;
        mCurrentCameraIdMask = 1;
        mCameraParamList = null;
        mCurrentTitle = "";
        mTestDelayTime = DEFAULT_DELAY_TIME;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // success messages are handled there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                    return;
                }

                MmiLog.info(mLogTag, "handleMessage, id: ", msg.what);
                switch (msg.what) {
                    case MSG_START_NEXT_CAMERA_SUB_TEST: {
                        // The switch runs first because updateSubTestItemInfo refreshes
                        // mCurrentTitle, which updateTitleView then shows.
                        switchToNextSubItem();
                        updateTitleView();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
    }

    public int getCurrentSubItemIndex() {
        return mCurrentSubItemIndex;
    }

    @Override
    public void onSceneUnMatched() {
    }

    @Override
    public void onSceneMatched() {
        MmiLog.info(mLogTag, "onTestSceneMatched");
        // Scene matches act only for the compass start type; other start types ignore them.
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                // Scene id 1 is the same id used in registerScene and unregisterScene.
                mMmiStartActionManager.resetStateValue(1);
            }

            if (isReadyToStart()) {
                startProcess();
            } else {
                // When not ready (finished, not previewing or already calibrating), a match calls
                // startNextTestItem instead of starting.
                startNextTestItem();
            }
        }
    }

    /**
     * onClick method
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == null) {
            MmiLog.error(mLogTag, "onClick fail, view is null");
            return;
        }

        if (view.getId() == R.id.action_button) {
            if (isReadyToStart()) {
                MmiLog.info(mLogTag, "onClick, action_button");
                startProcess();
            }
        }
    }

    /**
     * onKeyDown method
     *
     * @param keyCode int
     * @param event   KeyEvent
     * @return true if the event has been handled, false otherwise
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats and null events are consumed, so holding the key cannot start the test twice.
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "onKeyDown, illegal key event");
            return true;
        }

        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        // Volume-down starts only when that is the configured start type and the item is ready;
        // otherwise the key falls through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                && mStartType == MmiConstants.START_TYPE_KEY_VOLUME_DOWN) {
            if (isReadyToStart()) {
                startProcess();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setPreviewParameter() {
        // The mask is re-read from the current entry so the preview opens the cameras of this
        // sub-test.
        mCurrentCameraIdMask = getCurrentCameraMask();
        getCameraFeatureManager().setMultiCameraMask(mCurrentCameraIdMask);
    }

    @Override
    protected Size getTargetPictureSize() {
        return getCameraFeatureManager()
                .getPictureSizeByMultiCameraId(mCurrentCameraIdMask);
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // Frames are checked only while calibrating and before a verdict has been reached.
        if (isCalibrating && !isResultChecked) {
            checkResult(result);
        }
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();

        // Once the item is finished, the idle hint is not shown again.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(mLogTag, "processOnFirstFrame just return, test item has finished");
            return;
        }

        // During a running sub-test the "testing" hint is kept.
        if (!isCalibrating) {
            updateUiHintView(TEST_STATE_IDLE);
        }
    }

    @Override
    protected void stopTestItem() {
        // Stopping twice returns early, so the scene is unregistered only once.
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem, test item has been stopped, just return");
            return;
        }

        // Drops a queued success so the item cannot advance after it has been stopped.
        mHandler.removeMessages(MSG_START_NEXT_CAMERA_SUB_TEST);
        if (mMmiStartActionManager != null) {
            mMmiStartActionManager.unregisterScene(1, this);
        }

        super.stopTestItem();
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();

        mCameraParamList = getCameraParameterList();
        // An empty list (no configuration, "Unsupported", or a bad first entry) fails the item and
        // skips start-type setup.
        if (mCameraParamList.size() <= 0) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getConfigInvalidErrorCode(), 0,
                    getTitlePrefix() + "initTestParameter, Camera Parameter Conf Invalid!")
                    .sendToTarget();
            return;
        }

        mStartType = getStartType();
        MmiLog.info(mLogTag, "initTestParameter, mStartType: ", mStartType);
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            mMmiStartActionManager = MmiStartActionManager.getInstance(this);
            boolean ret = mMmiStartActionManager.registerScene(1, this);
            // On registration failure the manager is cleared, the item fails, and
            // updateSubTestItemInfo is skipped.
            if (!ret) {
                mMmiStartActionManager.clear();
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        getRegisterSensorFailedErrorCode(), 0,
                        getTitlePrefix() + "Fail to register compass sensor!").sendToTarget();
                return;
            }
        }

        // Loads the title, mask and delay of the entry at index 0.
        updateSubTestItemInfo();
    }

    @Override
    protected boolean initLayoutParameter() {
        super.initLayoutParameter();
        MmiLog.info(mLogTag, "initLayoutParameter");
        // The title is set here because updateTitleView returns early while mTitleTextView is
        // null.
        updateTitleView();
        return true;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    protected void updateSubTestItemInfo() {
        mCurrentTitle = getCurrentTestItemTitle();
        mCurrentCameraIdMask = getCurrentCameraMask();
        mTestDelayTime = getDelayTime();
    }

    protected void switchToNextSubItem() {
        MmiLog.info(mLogTag, "switchToNextSubItem");

        // Clearing these flags keeps isReadyToStart false until mIsPreviewing is set true again.
        mIsPreviewing = false;
        isCalibrating = false;
        isResultChecked = false;
        mCurrentSubItemIndex++;
        setTestMode((byte) TEST_STATE_IDLE);

        // With two entries, passing the second makes the index 2, so 2 >= 2 marks the item
        // finished and posts MSG_START_NEXT_ITEM.
        if (mCurrentSubItemIndex >= mCameraParamList.size()) {
            MmiItemManager.setTestFinished();
            Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
            return;
        }

        updateSubTestItemInfo();

        Size pictureSize = getCameraFeatureManager()
                .getPictureSizeByMultiCameraId(mCurrentCameraIdMask);
        // restartPreview is called only when setPictureSize returns false.
        if (!getCameraFeatureManager().setPictureSize(pictureSize)) {
            getCameraFeatureManager().restartPreview();
        }
    }

    protected abstract int getStartType();

    protected abstract int getConfigInvalidErrorCode();

    protected abstract int getResultFailedErrorCode();

    protected abstract int getRegisterSensorFailedErrorCode();

    protected abstract String getTitlePrefix();

    protected abstract String getCameraParasInfo();

    protected abstract void setTestMode(byte mode);

    /**
     * Verdict contract used by checkResult: -128 means no verdict yet, 0 means pass, and any other
     * value is a failure code.
     */
    protected abstract byte getProcessResult(CaptureResult result);

    private boolean isReadyToStart() {
        boolean isFinished = MmiItemManager.isTestFinished();
        // Ready means the item is not finished, the preview is running, and no sub-test is in
        // progress.
        boolean isPreviewState = !isFinished && mIsPreviewing;
        MmiLog.info(mLogTag, "isReadyToStart, isFinished: ", isFinished,
                ", mIsPreviewing: ", mIsPreviewing,
                ", isCalibrating: ", isCalibrating);
        if (isPreviewState && !isCalibrating) {
            return true;
        }
        return false;
    }

    private void startProcess() {
        MmiLog.info(mLogTag, "startProcess");
        isCalibrating = true;
        setTestMode((byte) TEST_STATE_TESTING);
        updateUiHintView(TEST_STATE_TESTING);
        // The preview restart is delayed by the entry's delay, in milliseconds, as
        // sendEmptyMessageDelayed expects.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_START_PREVIEW,
                mTestDelayTime);
    }

    private List<CameraParameterSimple> getCameraParameterList() {
        MmiLog.info(mLogTag, "getCameraParameterList");
        List<CameraParameterSimple> retList = new LinkedList<>();
        String cameraParaStr = getCameraParasInfo();
        // "Unsupported" is treated the same as an empty configuration.
        if (cameraParaStr.isEmpty() || "Unsupported".equals(cameraParaStr)) {
            MmiLog.error(mLogTag, "getCameraParameterList, cameraParaStr is null!");
            return retList;
        }

        // "A:1:0,B:2:300" splits into two entries; spaces around each field are trimmed below.
        String[] cameraParaStrings = cameraParaStr.split(",");
        for (String cameraParaString : cameraParaStrings) {
            String[] results = cameraParaString.split(":");
            // Parsing stops here but keeps the entries already parsed; fields past the third are
            // ignored.
            if (results.length < CAMERA_PARAMETER_LENGTH) {
                MmiLog.error(mLogTag, "getCameraParameterList, cameraPara conf is invalid!");
                return retList;
            }

            try {
                // Byte.parseByte accepts only -128 to 127, so a mask such as "200" throws
                // NumberFormatException just like non-numeric text.
                CameraParameterSimple parameterSimple = new CameraParameterSimple(
                        results[INDEX_CAMERA_TITLE].trim(),
                        Byte.parseByte(results[INDEX_CAMERA_MASK].trim()),
                        Integer.parseInt(results[INDEX_CAMERA_DELAY_TIME].trim()));
                retList.add(parameterSimple);
            } catch (NumberFormatException e) {
                MmiLog.error(mLogTag, "getCameraParameterList, parse configuration error, results: ",
                        Arrays.toString(results));
                // Like the length check, break keeps the entries parsed before the bad one.
                break;
            }
        }

        return retList;
    }

    private boolean isCurrentIndexValid() {
        MmiLog.info(mLogTag,
                "isCurrentIndexValid, mCurrentSubItemIndex: ", mCurrentSubItemIndex);
        // An invalid index is not only reported: the item is marked finished and a software-error
        // failure is posted before false is returned.
        if (mCameraParamList == null || mCurrentSubItemIndex >= mCameraParamList.size()) {
            MmiLog.error(mLogTag,
                    "isCurrentIndexValid, mCurrentSubItemIndex: ", mCurrentSubItemIndex);
            MmiItemManager.setTestFinished();
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0,
                    getTitlePrefix() + "test Index is invalid!").sendToTarget();
            return false;
        }

        return true;
    }

    private String getCurrentTestItemTitle() {
        if (isCurrentIndexValid()) {
            // The title is the prefix followed by the entry's own title, so "Wide" is shown after
            // the prefix.
            return getTitlePrefix() + mCameraParamList.get(mCurrentSubItemIndex).mCameraTitle;
        }
        return getTitlePrefix();
    }

    private byte getCurrentCameraMask() {
        if (isCurrentIndexValid()) {
            return mCameraParamList.get(mCurrentSubItemIndex).mCameraMask;
        }
        // Falls back to mask 1 when the index is invalid.
        return 1;
    }

    private int getDelayTime() {
        if (isCurrentIndexValid()) {
            return mCameraParamList.get(mCurrentSubItemIndex).mDelayTime;
        }
        return DEFAULT_DELAY_TIME;
    }

    private void updateUiHintView(int state) {
        if (mHintTextView == null || mActionButton == null) {
            MmiLog.error(mLogTag,
                    "updateUiHintView, mHintTextView or mActionButton is null, just return");
            return;
        }

        MmiLog.info(mLogTag, "updateUiHintView, state: ", state);
        // The hint always begins with the mask line, for example "CAMERA ID MASK: 2", and then the
        // state text.
        String hintText = "CAMERA ID MASK: " + mCurrentCameraIdMask + System.lineSeparator();
        switch (state) {
            case TEST_STATE_TESTING: {
                // The action button is changed only for the button start type; other start types
                // leave it alone.
                if (mStartType == MmiConstants.START_TYPE_BUTTON) {
                    mActionButton.setEnabled(false);
                }
                hintText += getString(R.string.camera_simple_test_wait_for_result);
                break;
            }
            case TEST_STATE_IDLE: {
                MmiCondition.setViewCenterInRelativeLayout(mLayoutView, mHintTextView);
                if (mStartType == MmiConstants.START_TYPE_BUTTON) {
                    mActionButton.setText(R.string.click_to_start);
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setEnabled(true);
                }
                // Locale.ENGLISH keeps the formatting the same on every device locale; the
                // placeholder receives the hint text of the start type.
                hintText += String.format(
                        Locale.ENGLISH,
                        getString(R.string.camera_simple_test_start_hint),
                        MmiCommonUtil.getStartTypeHintText(mStartType));
                break;
            }
            default: {
                MmiLog.error(mLogTag, "updateUiHintView, invalid test state, just return");
                break;
            }
        }

        // Text colour and visibility are set even for an invalid state, which shows only the mask
        // line.
        mHintTextView.setTextColor(Color.YELLOW);
        mHintTextView.setVisibility(View.VISIBLE);
        mHintTextView.setText(hintText);
    }

    private void updateTitleView() {
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "updateUiHintView, mTitleTextView is null");
            return;
        }

        MmiLog.info(mLogTag, "updateTitleView");
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(mCurrentTitle);
    }

    private void checkResult(CaptureResult result) {
        byte ret = getProcessResult(result);
        // With no verdict yet, isResultChecked stays false so the next frame is checked again.
        if (ret == -128) {
            return;
        }

        // Set before dispatching so later frames of this sub-test are ignored by onPreview.
        isResultChecked = true;
        if (ret == 0) {
            MmiLog.info(mLogTag, "checkResult, test success, index: ", mCurrentSubItemIndex);
            mHandler.sendEmptyMessage(MSG_START_NEXT_CAMERA_SUB_TEST);
        } else {
            //test failed, finish the test and report the result
            MmiLog.error(mLogTag, "checkResult, test failed, result: ", ret);
            MmiItemManager.setTestFinished();

            // With mask 2 and verdict 5 this appends "[MaskID = 2] result = 5" after the current
            // title.
            String resultInfo = "[MaskID = " + mCurrentCameraIdMask + "] "
                    + "result = " + ret;
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getResultFailedErrorCode(),
                    0, "ErrorInfo: " + mCurrentTitle + resultInfo).sendToTarget();
        }
    }

    /**
     * One parsed configuration entry; the outer class reads its fields directly.
     */
    protected static class CameraParameterSimple {
        private String mCameraTitle;

        private byte mCameraMask;

        private int mDelayTime;

        CameraParameterSimple(String testTitle, byte cameraMask, int delayTime) {
            mCameraTitle = testTitle;
            mCameraMask = cameraMask;
            mDelayTime = delayTime;
        }
    }
}
