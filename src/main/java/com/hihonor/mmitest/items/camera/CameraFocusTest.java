/*
 * Runs a camera focus test over one or more configurations, each a title and a multi-camera mask
 * parsed from a camera capability string. A button press clears collected data, puts the lens in
 * manual focus at a VCM limit and enables AF MMI control; after that, each non-first preview frame
 * is parsed into a count, a phase flag and ret/value pairs. A far-phase result triggers autofocus,
 * and once far and near lists both hold the count, the values are written to a file and every ret
 * is checked. A pass posts to mHandler, which restarts preview with the next configuration's mask
 * or, after the last one, records success and moves on; a failure records an error code and shows
 * the values in red.
 */
package com.hihonor.mmitest.items.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CameraFocusTest extends CameraBase {
    /**
     * Test view states handled by updateTestView.
     */
    private static final int TEST_STATE_IDLE = 0;

    private static final int TEST_STATE_TESTING = 1;

    private static final int TEST_STATE_FAILED = 2;

    private static final int HINT_TEXT_SIZE = 20;

    /**
     * A configuration entry must split on ':' into exactly a title and a mask.
     */
    private static final int CAMERA_PARAMETER_LENGTH = 2;

    private static final int INDEX_CAMERA_FOCUS_TEST_TITLE = 0;

    private static final int INDEX_CAMERA_MASK = 1;

    /**
     * The only message id mHandler acts on; it advances to the next configuration or finishes the
     * item.
     */
    private static final int MSG_START_NEXT_GROUP_TEST = 0;

    private static final int DEFAULT_CAPACITY = 5;

    /**
     * Values of results[1] that select which pair of lists receives the ret/value pairs.
     */
    private static final int FAR_FOCUS_FLAG = 1;

    private static final int NEAR_FOCUS_FLAG = 2;

    /**
     * A result array must hold at least the pair count and the phase flag.
     */
    private static final int FOCUS_RESULT_LENGTH_MIN = 2;

    /**
     * Stride of the ret/value pairs: pair i starts at results[2 * i].
     */
    private static final int OFFSET_VALUE_2 = 2;

    /**
     * Every collected ret is ANDed into a value starting here; the check passes only if the total
     * still equals this.
     */
    private static final int TEST_RESULT_SUCCESS = 1;

    private static final String DEFAULT_TITLE = "CameraFocus Test";

    /**
     * Mask used when the capability string is empty or "Unsupported".
     */
    private static final byte DEFAULT_CAMERA_MASK = 6;

    private String mTestTitle = DEFAULT_TITLE;

    private byte mTestCameraMask = DEFAULT_CAMERA_MASK;

    /**
     * True from startCameraFocusTest until checkTestResult or a configuration switch; onPreview
     * parses frames only while it is set.
     */
    private boolean mIsFocusing = false;

    /**
     * Gates startNextTestItem; it is cleared when a run starts and set when a run completes or the
     * item is stopped.
     */
    private boolean mIsFocusNormal = false;

    /**
     * Starts at -1 so the first reported flag is always processed; frames that repeat the last
     * flag are ignored.
     */
    private int mLastFocusFlag = -1;

    /**
     * Index of the active entry in mCameraParamList.
     */
    private int mIndexOfCameraIdMaskList = 0;

    /**
     * Ret lists hold per-pair pass codes for isFocusCheckPass; value lists hold the reported
     * values that are written to the file and shown on failure.
     */
    private List<Integer> mFarFocusRet = new ArrayList<>(DEFAULT_CAPACITY);

    private List<Integer> mFarFocusValue = new ArrayList<>(DEFAULT_CAPACITY);

    private List<Integer> mNearFocusRet = new ArrayList<>(DEFAULT_CAPACITY);

    private List<Integer> mNearFocusValue = new ArrayList<>(DEFAULT_CAPACITY);

    /**
     * Configurations tested in order; filled by initTestParameter.
     */
    private List<CameraParameter> mCameraParamList = new LinkedList<>();

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.CAMERA_FOCUS_OPEN_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.CAMERA_FOCUS_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        // getCameraParameterList returns a default entry when the capability is missing, but an
        // empty list when any entry is malformed, which fails the test here.
        mCameraParamList = getCameraParameterList();
        if (MmiCommonUtil.isListEmpty(mCameraParamList)) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                MmiErrorCode.CAMERA_FOCUS_TEST_CONFIG_INVALID, 0, "Camera Parameter Conf Invalid!").sendToTarget();
            return;
        }
        // Loads the title and mask for the current index so later preview setup and view updates
        // use them.
        getCurrentTestParameters();
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // Skips the first frame and every frame outside an active focus run.
        if (isFirstFrame || !mIsFocusing) {
            return;
        }
        checkCameraFocusResult(result);
    }

    @Override
    public void onAutoFocus(int autoFocusState) {
        MmiLog.info(mLogTag, "onAutoFocus, nothing to be done");
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // The first frame shows the hint, title and enabled button, so a run can only begin once
        // preview frames arrive.
        updateTestView(TEST_STATE_IDLE);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The button is disabled and the lists are cleared before starting, so pairs from an
        // earlier attempt never count toward the size check in checkCameraFocusResult.
        updateTestView(TEST_STATE_TESTING);
        initPivotalParam();
        startCameraFocusTest();
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Marks the run as normal so a later startNextTestItem is not blocked, and drops any
        // pending advance message.
        mIsFocusNormal = true;
        mHandler.removeMessages(MSG_START_NEXT_GROUP_TEST);
    }

    /**
     * start the next item
     */
    @Override
    protected void startNextTestItem() {
        // Advancing is allowed only while preview is running and a focus run has completed or been
        // stopped.
        if (((mIsPreviewing) && (mIsFocusNormal))) {
            super.startNextTestItem();
        } else {
            MmiLog.info(mLogTag, "startNextTestItem, show uncompleted hint for mIsPreviewing is: ", mIsPreviewing,
                ", mIsFocusNormal is: ", mIsFocusNormal);
            showUncompletedToast();
        }
    }

    private void initPivotalParam() {
        MmiItemManager.setTestUnfinished();
        mFarFocusRet.clear();
        mFarFocusValue.clear();
        mNearFocusRet.clear();
        mNearFocusValue.clear();
    }

    private void startCameraFocusTest() {
        MmiLog.info(mLogTag, "startCameraFocusTest");
        // Ignores repeated clicks during a run and clicks made before preview is running.
        if (mIsFocusing || (!mIsPreviewing)) {
            MmiLog.info(mLogTag, "startCameraFocusTest abort, mIsFocusing is: ", mIsFocusing,
                ", mIsPreviewing is: ", mIsPreviewing);
            return;
        }
        mIsFocusNormal = false;
        mIsFocusing = true;
        // In manual focus mode, the VCM is driven to the limit returned by
        // getCameraVcmLimits(true).
        if (getCameraFeatureManager().isManualFocusSupported()) {
            getCameraFeatureManager().setManualFocusState((byte) 1);
            getCameraFeatureManager().setCameraVcmValue(
                getCameraFeatureManager().getCameraVcmLimits(true));
        }
        if (getCameraFeatureManager().isAfMmiControlSupported()) {
            getCameraFeatureManager().setAfMmiControlState(1);
        }
    }

    private void checkCameraFocusResult(CaptureResult checkedResult) {
        int[] results = getCameraFeatureManager().getCameraFocusTestResult(checkedResult);
        if ((results == null) || (results.length < FOCUS_RESULT_LENGTH_MIN)) {
            return;
        }
        // Layout is [num, flag, ret1, value1, ret2, value2, ...]; for example, num = 2 needs a
        // length of at least 6, with pairs at indexes 2,3 and 4,5.
        int num = results[0];
        int flag = results[1];
        // Preview results keep reporting the same flag across frames, so this check makes each
        // phase's pairs be added only once.
        if (flag == mLastFocusFlag) {
            return;
        }
        mLastFocusFlag = flag;
        // A count larger than the array can hold is treated as a software failure, rather than
        // reading past the end.
        if (results.length < (num * 2 + FOCUS_RESULT_LENGTH_MIN)) {
            MmiLog.error(
                mLogTag, "checkCameraFocusResult fail, results data length error, length: ", results.length,
                ", num: ", num);
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0, null).sendToTarget();
            return;
        }
        MmiLog.info(mLogTag, "checkCameraFocusResult, results: ", Arrays.toString(results));
        int ret;
        int value;
        // The index starts at 1 so that index * 2 skips the two header slots.
        for (int resultIndex = 1; resultIndex <= num; resultIndex++) {
            ret = results[resultIndex * OFFSET_VALUE_2];
            value = results[(resultIndex * OFFSET_VALUE_2) + 1];

            switch (flag) {
                case FAR_FOCUS_FLAG:
                    mFarFocusRet.add(ret);
                    mFarFocusValue.add(value);
                    break;
                case NEAR_FOCUS_FLAG:
                    mNearFocusRet.add(ret);
                    mNearFocusValue.add(value);
                    // The check fires on the near pair that brings both lists to num; for example,
                    // with num = 2 and two far pairs already stored, the second near pair triggers
                    // checkTestResult.
                    if (((mFarFocusRet.size() == num)) && (mNearFocusRet.size() == num)) {
                        checkTestResult();
                    }
                    break;
                default:
                    break;
            }
        }
        // After the far pairs are stored, focus switches to autofocus so the next result can carry
        // the other flag.
        if (flag == FAR_FOCUS_FLAG) {
            executeAutoFocus();
        }
    }

    private String getDstFile() {
        // Builds <app files dir>/CameraData/TSL_FocusContrast_MMI.txt and creates the CameraData
        // directory if it is absent; failures are only logged.
        File fileDir = this.getDir("files", Context.MODE_PRIVATE);
        String srcPath = "";
        try {
            srcPath = fileDir.getCanonicalPath();
        } catch (IOException e) {
            MmiLog.error(mLogTag, "getDstFile fail, directory file operation error");
        }
        File directory = new File(srcPath + "/CameraData/");
        if (!directory.exists()) {
            boolean isSuccess = directory.mkdir();
            MmiLog.info(mLogTag, "getDstFile, make dir result: ", isSuccess);
        }
        String filePath = srcPath;
        try {
            filePath = directory.getCanonicalPath();
        } catch (IOException e) {
            MmiLog.error(mLogTag, "getDstFile fail, target file operation error");
        }
        // Appends a separator before the file name only when the canonical path does not already
        // end with one.
        if ((filePath != null) && (!filePath.endsWith(File.separator))) {
            filePath += File.separator;
        }
        filePath += "TSL_FocusContrast_MMI.txt";
        MmiLog.info(mLogTag, "getDstFile, the file name: ", filePath);
        return filePath;
    }

    private void checkTestResult() {
        MmiLog.info(mLogTag, "checkTestResult");
        String dstFile = getDstFile();
        StringBuilder fileContent = new StringBuilder("mTestTitle: ").append(mTestTitle)
            .append(System.lineSeparator()).append("FC: ").append(Arrays.toString(mFarFocusValue.toArray()))
            .append(System.lineSeparator()).append("NC: ").append(Arrays.toString(mNearFocusValue.toArray()));
        // Every configuration writes its title and its far and near values to the same file path.
        MmiFileUtil.writeFile(dstFile, fileContent.toString(), true);
        // AF MMI control is turned off, and the run is marked finished and normal before the
        // verdict, so a failed attempt can be retried with the button.
        getCameraFeatureManager().setAfMmiControlState(0);
        mIsFocusing = false;
        mIsFocusNormal = true;
        if (isFocusCheckPass()) {
            // On a pass, mHandler decides whether another configuration follows.
            mHandler.sendEmptyMessage(MSG_START_NEXT_GROUP_TEST);
        } else {
            MmiItemManager.setTestResult(MmiErrorCode.CAMERA_FOCUS_AUTO_CHECK_FAIL,
                getString(R.string.camera_focus_test), null);
            updateTestView(TEST_STATE_FAILED);
        }
    }

    private boolean isFocusCheckPass() {
        // Because of the bitwise AND, a check passes only if every ret has its lowest bit set; for
        // example, rets 1 and 3 give 1 (pass), while a ret of 2 gives 0 (fail).
        int farResult = TEST_RESULT_SUCCESS;
        int nearResult = TEST_RESULT_SUCCESS;
        int length = mFarFocusRet.size();
        try {
            for (int index = 0; index < length; index++) {
                farResult &= mFarFocusRet.get(index);
                nearResult &= mNearFocusRet.get(index);
            }
        } catch (IndexOutOfBoundsException e) {
            farResult = 0;
            nearResult = 0;
            MmiLog.error(mLogTag, "isFocusCheckPass, failed for IndexOutOfBounds");
        }
        if ((farResult != TEST_RESULT_SUCCESS) || (nearResult != TEST_RESULT_SUCCESS)) {
            MmiLog.error(mLogTag, "isFocusCheckPass false");
            return false;
        }
        MmiLog.info(mLogTag, "isFocusCheckPass true");
        return true;
    }

    /**
     * Parses a string such as "A:6,B:3" into two entries in order. A malformed entry, or a mask
     * that parses to -1, returns an empty list and discards any entries already parsed.
     */
    private List<CameraParameter> getCameraParameterList() {
        MmiLog.info(mLogTag, "getCameraParameterList");
        List<CameraParameter> retList = new LinkedList<>();
        String cameraParaStr = getCameraFeatureManager().getStringValueFromCapabilityTag(
            CameraConstants.HN_AF_MMI_MACRO_CONF);
        if (cameraParaStr.isEmpty() || "Unsupported".equals(cameraParaStr)) {
            MmiLog.error(mLogTag, "getCameraParameterList,error config");
            retList.add(new CameraParameter(DEFAULT_TITLE, DEFAULT_CAMERA_MASK));
            return retList;
        }
        String[] cameraParaStrings = cameraParaStr.split(",");
        List<CameraParameter> retEmptyList = new LinkedList<>();
        for (String s : cameraParaStrings) {
            String[] splitResults = s.split(":");
            if (splitResults.length != CAMERA_PARAMETER_LENGTH) {
                MmiLog.error(mLogTag, "cameraPara is invalid!");
                return retEmptyList;
            }
            byte cameraId = MmiCommonUtil.parseByte(splitResults[INDEX_CAMERA_MASK], (byte) -1);
            if (cameraId == -1) {
                return retEmptyList;
            }
            retList.add(new CameraParameter(splitResults[0].trim(), cameraId));
        }
        return retList;
    }

    /**
     * set multi camera mask before start preview
     */
    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter");
        // The mask is applied only when mode 3 is reported as supported.
        if (getCameraFeatureManager().isDualCameraModeSupported((byte) 3)) {
            getCameraFeatureManager().setMultiCameraMask(mTestCameraMask);
        }
    }

    private void switchToNextCameraFocusTestItem() {
        MmiLog.info(mLogTag, "switchToNextCameraFocusTestItem");
        // Advances the index, stops focus, then reloads the parameters and view before restarting
        // preview with the new mask. Clearing mIsPreviewing makes startCameraFocusTest refuse to
        // start until preview runs again.
        mIndexOfCameraIdMaskList++;
        getCameraFeatureManager().cancelAutoFocus();
        mIsFocusing = false;
        mIsPreviewing = false;
        getCurrentTestParameters();
        updateTestView(TEST_STATE_IDLE);
        getCameraFeatureManager().setMultiCameraMask(mTestCameraMask);
        getCameraFeatureManager().restartPreview();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null == msg) {
                MmiLog.error(mLogTag, "handleMessage fail, invalid message");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            if (msg.what == MSG_START_NEXT_GROUP_TEST) {
                // When no later entry exists, success code 0 is recorded, the item is marked
                // finished, and the base moves to the next item.
                if (mIndexOfCameraIdMaskList + 1 >= mCameraParamList.size()) {
                    MmiItemManager.setTestResult(0, getString(R.string.camera_focus_test));
                    MmiItemManager.setTestFinished();
                    Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
                    return;
                } else {
                    switchToNextCameraFocusTestItem();
                }
            }
        }
    };

    private void getCurrentTestParameters() {
        // An out-of-range index keeps the previous title and mask.
        if ((mIndexOfCameraIdMaskList) < mCameraParamList.size()) {
            mTestTitle = mCameraParamList.get(mIndexOfCameraIdMaskList).mCameraTitle;
            mTestCameraMask = mCameraParamList.get(mIndexOfCameraIdMaskList).mCameraMask;
        }
        MmiLog.info(mLogTag, "getCurrentTestParameters, mIndexOfCameraIdMaskList:", mIndexOfCameraIdMaskList,
            ", mTestTitle: ", mTestTitle, ", mTestCameraMask: ", mTestCameraMask);
    }

    private void executeAutoFocus() {
        MmiLog.info(mLogTag, "executeAutoFocus");
        // Manual focus is turned off and autofocus mode 1 is set before autofocus starts.
        getCameraFeatureManager().setManualFocusState((byte) 0);
        getCameraFeatureManager().setAutoFocusMode(1);
        startAutoFocus();
    }

    private void updateTestView(int state) {
        // Views belong to the base class; if any of them is missing, nothing is updated.
        if ((mActionButton == null) || (mTitleTextView == null)
            || (mHintTextView == null) || (mAutoFocusImageView == null)) {
            MmiLog.error(mLogTag, "updateTestView abort, view component is invalid");
            return;
        }
        MmiLog.info(mLogTag, "updateTestView, test state: ", state);
        switch (state) {
            case TEST_STATE_IDLE:
                mHintTextView.setVisibility(View.VISIBLE);
                mHintTextView.setTextSize(HINT_TEXT_SIZE);
                mHintTextView.setTextColor(Color.YELLOW);
                mHintTextView.setText(R.string.camera_focus_hint);
                mTitleTextView.setText(mTestTitle);
                mTitleTextView.setVisibility(View.VISIBLE);
                mAutoFocusImageView.setVisibility(View.VISIBLE);
                mAutoFocusImageView.setImageResource(R.drawable.auto_focus);
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setText(R.string.camera_focus_button_text);
                mActionButton.setEnabled(true);
                break;
            case TEST_STATE_TESTING:
                mHintTextView.setText("");
                mActionButton.setEnabled(false);
                mAutoFocusImageView.setImageResource(R.drawable.auto_focus);
                break;
            // Shows the far and near values in red and re-enables the button; a retry clears the
            // lists but stays on the current configuration index.
            case TEST_STATE_FAILED:
                mHintTextView.setTextColor(Color.RED);
                StringBuilder builder = new StringBuilder(getString(R.string.camera_focus_failed))
                    .append(System.lineSeparator()).append("FC: ").append(Arrays.toString(mFarFocusValue.toArray()))
                    .append(System.lineSeparator()).append("NC: ").append(Arrays.toString(mNearFocusValue.toArray()));
                mHintTextView.setText(builder.toString());
                mAutoFocusImageView.setImageResource(R.drawable.auto_focus_red);
                mActionButton.setEnabled(true);
                break;
            default:
                MmiLog.warn(mLogTag, "updateTestView fail, invalid test state");
                break;
        }
    }

    /**
     * One configuration entry: a display title and the multi-camera mask applied before preview.
     */
    private static class CameraParameter {
        private String mCameraTitle;

        private byte mCameraMask;

        CameraParameter(String testTitle, byte cameraMask) {
            this.mCameraTitle = testTitle;
            this.mCameraMask = cameraMask;
        }
    }
}
