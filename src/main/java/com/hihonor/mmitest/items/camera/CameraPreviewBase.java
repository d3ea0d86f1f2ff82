/*
 * Runs a series of camera preview checks, one for each entry parsed from a comma-separated
 * capability string, and switches between them on volume-down. initTestParameter loads the entries
 * and a list of wired-sync masks. setPreviewParameter then sets up the current entry's camera
 * mask, sync test mode, preview mode and OIS. Frames after the first feed the OTP and wired-sync
 * checks in onPreview, and processOnFirstFrame starts the sync timeout and a minimum delay.
 * trySwitch moves mCurrentCameraIndex forward and either restarts preview with the next mask or
 * hands off to the base class. Each failure is posted to mUiHandler as MSG_TEST_FAILED with an
 * error code from the subclass.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply the lens facing to compare against, the title prefix and the error codes that
 * go into failure messages.
 */
public abstract class CameraPreviewBase extends CameraBase {
    /**
     * Zero serves two purposes: getCameraWiredSyncMask returns it when the sync list is used up,
     * and it is passed to setWiredSyncTestMode to turn the sync test off.
     */
    private static final byte NOT_SUPPORT_WIRED_SYNC_TEST_FLAG = 0;

    /**
     * A value of -1 means the entry configures no OIS mode, and setOisMode then makes no call.
     */
    private static final int DEFAULT_CAMERA_OIS_CONTROL_MODE = -1;

    private static final byte DEFAULT_CAMERA_PREVIEW_MODE = 0;

    /**
     * Field positions inside one colon-separated entry: title, mask, AF, sub preview mode, OIS. An
     * entry needs at least three fields, and fields after the fifth are dropped.
     */
    private static final int INDEX_SUB_PREVIEW_MODE = 3;

    private static final int MIN_CAMERA_PARAMETER_LENGTH = 3;

    private static final int MAX_CAMERA_PARAMETER_LENGTH = 5;

    private static final int INDEX_OIS_CONTROL_MODE = 4;

    /**
     * Touch AF is enabled only when the trimmed AF field is exactly "1"; any other text disables
     * it.
     */
    private static final String VALUE_CAMERA_SUPPORT_AF = "1";

    private static final int INDEX_CAMERA_TITLE = 0;

    private static final int INDEX_CAMERA_MASK = 1;

    private static final int INDEX_CAMERA_AF = 2;

    /**
     * Returned as a byte, where -1 still compares equal to this int, so a mask of -1 in the
     * configuration is also treated as illegal.
     */
    private static final int ILLEGAL_CAMERA_MASK = -1;

    private static final byte MANUAL_MASK_RESET_VALUE = 0;

    private static final int MSG_WIRED_SYNC_TEST_TIMEOUT = 0;

    /**
     * Milliseconds allowed after the first frame for a usable wired-sync result to arrive.
     */
    private static final long CAMERA_WIRED_SYNC_TEST_OVERTIME = 3000;

    /**
     * Reset for each camera in switchToNextPreviewItem, so every entry gets its own OTP check.
     */
    private boolean mIsOtpCheckCompleted = false;

    private List<CameraParameter> mCameraParamList = new LinkedList<>();

    /**
     * Position in mCameraParamList; each getCurrent* helper falls back to a default once this is
     * past the end.
     */
    private int mCurrentCameraIndex = 0;

    /**
     * Masks of cameras that have a wired-sync test, used in order through mCurrentWiredTestIndex.
     */
    private LinkedList<Byte> mWiredSyncTestList = new LinkedList<>();

    /**
     * trySwitch advances only when this is true, so a pending sync check blocks switching cameras.
     */
    private boolean mIsWiredSyncCheckCompleted = false;

    private boolean mIsSupportWiredCheck = false;

    private byte mWiredSyncCameraId = NOT_SUPPORT_WIRED_SYNC_TEST_FLAG;

    /**
     * Moves forward only after a camera that actually ran the sync test, so the next mask in the
     * list is compared against later cameras.
     */
    private int mCurrentWiredTestIndex = 0;

    private int mOisControlMode = DEFAULT_CAMERA_OIS_CONTROL_MODE;

    /**
     * Posts the timeout failure unless checkWiredSyncTestResult or stopTestItem removes the
     * delayed message first.
     */
    private Handler mHandler =
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                    return;
                }

                if (msg.what == MSG_WIRED_SYNC_TEST_TIMEOUT) {
                    // 100: test failed message for the UI handler
                    Message.obtain(
                                mUiHandler,
                                CameraBase.MSG_TEST_FAILED,
                                getWiredSyncTestTimeoutErrorCode(),
                                0,
                                "ErrorInfo:sync result = -999")
                            .sendToTarget();
                } else {
                    MmiLog.error(mLogTag, "handleMessage fail, invalid message id");
                }
            }
        };

    /**
     * Returns the AF flag of the current entry, and false once the index is past the list.
     */
    @Override
    protected boolean needDoTouchAutoFocus() {
        boolean isCameraAfSupported = false;
        if (mCurrentCameraIndex < mCameraParamList.size()) {
            CameraParameter parameter = mCameraParamList.get(mCurrentCameraIndex);
            if (parameter != null) {
                isCameraAfSupported = parameter.mIsAfSupported;
            }
        }

        MmiLog.info(mLogTag, "needDoTouchAutoFocus: ", isCameraAfSupported);
        return isCameraAfSupported;
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        mWiredSyncTestList = getCameraFeatureManager().getWiredSyncTestList();
        mCameraParamList = getCameraParameterList();
        // An empty list means the configuration is missing or its first entry is malformed, so the
        // item fails at once. If a later entry is malformed, the entries before it are kept.
        if (mCameraParamList.isEmpty()) {
            MmiLog.error(mLogTag, "initTestParameter failed,the mCameraParamList is empty");
            Message.obtain(
                        mUiHandler, CameraBase.MSG_TEST_FAILED, getConfigInvalidErrorCode(), 0, getTitlePrefix() + "Camera Parameter Conf Invalid!")
                    .sendToTarget();
        }
    }

    @Override
    protected void setPreviewParameter() {
        // Yields -1 when no entry is current, and then nothing is configured.
        byte cameraMask = getCurrentCameraMask();
        if (cameraMask == ILLEGAL_CAMERA_MASK) {
            MmiLog.error(mLogTag, "setPreviewParameter failed, camera mask is illegal.");
            return;
        }

        mWiredSyncCameraId = getCameraWiredSyncMask();
        // The three steps run only when the current camera's mask equals the next pending sync
        // mask.
        if (mWiredSyncCameraId == cameraMask) {
            mIsSupportWiredCheck = true;
            mIsWiredSyncCheckCompleted = false;

            // step1:set wired testMode
            getCameraFeatureManager().setWiredSyncTestMode(mWiredSyncCameraId);

            // step2:set camera mask
            getCameraFeatureManager().setMultiCameraManualMask(cameraMask);

            // step3:set camera preview mode
            getCameraFeatureManager().setCameraPreviewMode(getCurrentCameraPreviewMode());
        } else {
            // No sync test is pending for this camera, so the check counts as already done. Sync
            // mode and the manual mask are cleared, and the camera is chosen through
            // setMultiCameraMask instead.
            mIsWiredSyncCheckCompleted = true;
            getCameraFeatureManager().setWiredSyncTestMode(NOT_SUPPORT_WIRED_SYNC_TEST_FLAG);
            getCameraFeatureManager().setMultiCameraManualMask(MANUAL_MASK_RESET_VALUE);
            getCameraFeatureManager().setMultiCameraMask(cameraMask);
        }

        // The mode stays stored after this point, so switchToNextPreviewItem can later reset it
        // with isReset true before the next camera's mode is read.
        mOisControlMode = getCurrentOisMode();
        setOisMode(false);
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        if (isFirstFrame) {
            MmiLog.info(
                    mLogTag,
                    "onPreview, the first frame may be unreliable when recreate the camera"
                            + " capture session, just ignore");
            return;
        }

        // Checked on every frame until a defined OTP result arrives; after that it is not checked
        // again for this camera.
        if (!mIsOtpCheckCompleted) {
            checkCameraOtpResult(result);
        }
        // The sync check runs only for a camera whose mask matched a sync-list entry.
        if (mIsSupportWiredCheck && (!mIsWiredSyncCheckCompleted)) {
            checkWiredSyncTestResult(result);
        }
    }

    @Override
    public void onAutoFocus(int focusResult) {
        // The item is marked finished whatever focusResult is; the value is only passed on to the
        // base class.
        super.onAutoFocus(focusResult);

        // current item test finished
        MmiItemManager.setTestFinished();
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // Entries without AF finish as soon as a preview frame arrives; the others wait for
        // onAutoFocus.
        if (!needDoTouchAutoFocus()) {
            // no touch auto focus needed, the item is finished
            MmiItemManager.setTestFinished();
        }
        // The timeout starts here, and checkWiredSyncTestResult cancels it.
        if (mIsSupportWiredCheck) {
            mHandler.sendEmptyMessageDelayed(MSG_WIRED_SYNC_TEST_TIMEOUT, CAMERA_WIRED_SYNC_TEST_OVERTIME);
        }

        updateTestView();
        int lensFacing = getCameraFeatureManager().getLensFacing();
        // Only when the reported facing differs from the subclass value and is not -1 does the
        // minimum delay start. Until then mIsDelayTimeCompleted is false and trySwitch refuses to
        // advance; in every other case opening is reported as failed.
        if ((getTestCameraLensFacing() != lensFacing) && (lensFacing != -1)) {
            mIsDelayTimeCompleted = false;
            mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_MIN_DELAY_TIME, 2000L);
        } else {
            MmiLog.error(mLogTag, getCurrentTestItemTitle(), ": Failed to open camera");
            Message.obtain(
                        mUiHandler, CameraBase.MSG_TEST_FAILED, getCameraOpenFailedErrorCode(), 0, getCurrentTestItemTitle() + ": Failed to open camera")
                    .sendToTarget();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats are consumed, so holding the key does not skip several cameras.
        if ((event == null) || (event.getRepeatCount() > 0)) {
            MmiLog.warn(mLogTag, "onKeyDown ignore, illegal key event");
            return true;
        }

        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            trySwitch();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void startNextTestItem() {
        // Routed through trySwitch so the base implementation runs only after the last entry.
        trySwitch();
    }

    @Override
    protected boolean getIsCaptureNeededOrNot() {
        return false;
    }

    @Override
    protected void stopTestItem() {
        // Cancels the sync timeout and marks the check as done so nothing fires afterwards.
        // Clearing the list makes every getCurrent* helper return its default.
        super.stopTestItem();
        mHandler.removeMessages(MSG_WIRED_SYNC_TEST_TIMEOUT);
        mIsWiredSyncCheckCompleted = true;
        mCameraParamList.clear();
        mCurrentCameraIndex = 0;
    }

    @Override
    protected void startAutoFocus() {
        MmiLog.info(mLogTag, "startAutoFocus");
        getCameraFeatureManager().setAutoFocusMode(CameraMetadata.CONTROL_AF_TRIGGER_START);
        super.startAutoFocus();
    }

    protected abstract int getTestCameraLensFacing();

    protected abstract String getTitlePrefix();

    protected abstract int getWiredSyncTestFailedErrorCode();

    protected abstract int getWiredSyncTestTimeoutErrorCode();

    protected abstract int getOtpCheckedFailedErrorCode();

    protected abstract int getConfigInvalidErrorCode();

    /**
     * Example: "Main:1:1,Wide:2:0:3:5" yields ("Main",1,AF on,0,-1) and ("Wide",2,AF off,3,5). The
     * first entry gets the defaults for its two missing fields.
     */
    private List<CameraParameter> getCameraParameterList() {
        MmiLog.info(mLogTag, "getCameraParameterList");
        List<CameraParameter> retList = new LinkedList<>();
        String cameraParaStr =
                getCameraFeatureManager().getStringValueFromCapabilityTag(CameraConstants.HN_MMI_CAMERA_PREVIEW_CONF);
        // An empty string and "Unsupported" both give an empty list, which initTestParameter
        // reports as invalid configuration.
        if (cameraParaStr.isEmpty() || "Unsupported".equals(cameraParaStr)) {
            MmiLog.error(mLogTag, "getCameraParameterList fail, error config");
            return retList;
        }

        // format: title:mask:af[:subPreviewMode[:oisControl]], entries separated by commas
        for (String cameraParaStr1 : cameraParaStr.split(",")) {
            String[] splitStrings = cameraParaStr1.split(":");
            String[] compatibleResults = new String[MAX_CAMERA_PARAMETER_LENGTH];
            // Parsing stops at the first short entry, and the entries already parsed are returned.
            if (splitStrings.length < MIN_CAMERA_PARAMETER_LENGTH) {
                MmiLog.error(mLogTag, "getCameraParameterList fail, config data is invalid");
                return retList;
            } else {
                int copyLength = Math.min(splitStrings.length, MAX_CAMERA_PARAMETER_LENGTH);
                // The defaults are written before the copy so that any fields the entry supplies
                // overwrite them.
                compatibleResults[INDEX_SUB_PREVIEW_MODE] = String.valueOf(DEFAULT_CAMERA_PREVIEW_MODE);
                compatibleResults[INDEX_OIS_CONTROL_MODE] = String.valueOf(DEFAULT_CAMERA_OIS_CONTROL_MODE);
                System.arraycopy(splitStrings, 0, compatibleResults, 0, copyLength);
                MmiLog.info("getCameraParameterList", "compatibleResults = ", Arrays.toString(compatibleResults));
            }

            // Byte.parseByte accepts only -128 to 127. A value that is not numeric or out of range
            // ends parsing with the entries collected so far.
            try {
                CameraParameter parameter =
                        new CameraParameter(
                                compatibleResults[INDEX_CAMERA_TITLE].trim(),
                                Byte.parseByte(compatibleResults[INDEX_CAMERA_MASK].trim()),
                                VALUE_CAMERA_SUPPORT_AF.equals(compatibleResults[INDEX_CAMERA_AF].trim()),
                                Byte.parseByte(compatibleResults[INDEX_SUB_PREVIEW_MODE].trim()),
                                Integer.parseInt(compatibleResults[INDEX_OIS_CONTROL_MODE].trim()));
                retList.add(parameter);
            } catch (NumberFormatException e) {
                MmiLog.error(mLogTag, "getCameraParameterList failed, data is invalid.");
                return retList;
            }
        }
        return retList;
    }

    private void updateTestView() {
        // All three views must be present; without them no visibility or text is changed.
        if ((mAutoFocusImageView == null) || (mHintTextView == null) || (mTitleTextView == null)) {
            MmiLog.error(mLogTag, "updateTestView fail, view component is invalid");
            return;
        }

        MmiLog.info(mLogTag, "updateTestView");
        // Without AF there is nothing to tap, so the focus icon and hint are hidden and the item
        // counts as finished.
        if (!needDoTouchAutoFocus()) {
            MmiItemManager.setTestFinished();
            mAutoFocusImageView.setVisibility(View.GONE);
            mHintTextView.setVisibility(View.GONE);
        } else {
            mAutoFocusImageView.setVisibility(View.VISIBLE);
            mAutoFocusImageView.setImageResource(R.drawable.auto_focus);
            mHintTextView.setVisibility(View.VISIBLE);
            mHintTextView.setText(getString(R.string.test_autofocus));
        }
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(getCurrentTestItemTitle());
    }

    /**
     * Called from onPreview on each frame while the sync check is pending.
     */
    private void checkWiredSyncTestResult(CaptureResult result) {
        int wiredSyncTestResult = getCameraFeatureManager().getWiredSyncTestResult(result);
        MmiLog.info(mLogTag, "checkWiredSyncTestResult, wiredSyncTestResult = ", wiredSyncTestResult);
        // -128: no sync result reported in this frame
        if (wiredSyncTestResult == -128) {
            MmiLog.error(mLogTag, "checkWiredSyncTestResult, ignore the result");
            return;
        }

        // Only a result equal to the expected mask passes; any other value fails the item.
        if (wiredSyncTestResult == mWiredSyncCameraId) {
            mIsWiredSyncCheckCompleted = true;
        } else {
            Message.obtain(
                        mUiHandler, CameraBase.MSG_TEST_FAILED, getWiredSyncTestFailedErrorCode(), 0, "ErrorInfo:sync result = " + wiredSyncTestResult)
                    .sendToTarget();
        }

        // The timeout is removed after either outcome, so a reported mismatch is not followed by a
        // second failure from the timeout.
        mHandler.removeMessages(MSG_WIRED_SYNC_TEST_TIMEOUT);
    }

    private void trySwitch() {
        // The item must be finished, by AF or because no AF is needed, and the minimum delay must
        // be over; otherwise a toast is shown.
        if ((!MmiItemManager.isTestFinished()) || (!mIsDelayTimeCompleted)) {
            MmiLog.info(
                    mLogTag,
                    "trySwitch abort, test uncompleted for mIsDelayTimeCompleted: ",
                    mIsDelayTimeCompleted,
                    ", isTestFinished: ",
                    MmiItemManager.isTestFinished());
            showUncompletedToast();
            return;
        }

        // While a sync check is pending, key presses are ignored with only a log entry and no
        // toast.
        if (mIsWiredSyncCheckCompleted) {
            ++mCurrentCameraIndex;
            // Clears the sync state of the camera just tested so the next camera starts without a
            // pending sync check.
            if (mIsSupportWiredCheck) {
                mIsSupportWiredCheck = false;
                mIsWiredSyncCheckCompleted = false;
                mWiredSyncCameraId = NOT_SUPPORT_WIRED_SYNC_TEST_FLAG;
                ++mCurrentWiredTestIndex;
            }

            // After the last entry, control passes to the base class's next item.
            if (mCurrentCameraIndex >= mCameraParamList.size()) {
                super.startNextTestItem();
            } else {
                switchToNextPreviewItem();
            }
        } else {
            MmiLog.error(mLogTag, "trySwitch ignore, not handle this");
        }
    }

    private void switchToNextPreviewItem() {
        MmiLog.info(mLogTag, "switchToNextPreviewItem");
        // Still uses the previous camera's OIS mode, because mOisControlMode is only replaced in
        // setPreviewParameter.
        setOisMode(true);

        getCameraFeatureManager().cancelAutoFocus();

        // The per-camera flags are cleared so the new preview repeats the first-frame, OTP and
        // delay checks.
        mIsFocusing = false;
        mIsOtpCheckCompleted = false;
        mIsDelayTimeCompleted = false;
        mIsPreviewing = false;
        removeMessages();
        MmiItemManager.setTestUnfinished();

        byte cameraMask = getCurrentCameraMask();
        if (cameraMask == ILLEGAL_CAMERA_MASK) {
            return;
        }

        // Only the mask is set here before the preview restarts.
        getCameraFeatureManager().setMultiCameraMask(cameraMask);
        getCameraFeatureManager().restartPreview();
    }

    private void checkCameraOtpResult(CaptureResult result) {
        int cameraOtpResult = getCameraFeatureManager().getCameraOtpResult(result);
        // -999: OTP result not available yet
        if (cameraOtpResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }

        // Set before the check so a failing OTP result is reported only once.
        mIsOtpCheckCompleted = true;
        // Any nonzero defined result counts as an OTP failure.
        if (cameraOtpResult != 0) {
            MmiLog.error(mLogTag, "checkCameraOtpResult fail, result: ", cameraOtpResult);
            Message.obtain(
                        mUiHandler,
                        CameraBase.MSG_TEST_FAILED,
                        getOtpCheckedFailedErrorCode(),
                        0,
                        getCurrentTestItemTitle() + " ErrorInfo:OTP result=" + cameraOtpResult)
                    .sendToTarget();
        }
    }

    /**
     * Returns an empty string once the index is past the list.
     */
    private String getCurrentTestItemTitle() {
        if (mCurrentCameraIndex < mCameraParamList.size()) {
            return getTitlePrefix() + mCameraParamList.get(mCurrentCameraIndex).mCameraTitle;
        }

        return "";
    }

    private byte getCurrentCameraMask() {
        if (mCurrentCameraIndex < mCameraParamList.size()) {
            return mCameraParamList.get(mCurrentCameraIndex).mCameraMask;
        }

        return ILLEGAL_CAMERA_MASK;
    }

    private byte getCurrentCameraPreviewMode() {
        if (mCurrentCameraIndex < mCameraParamList.size()) {
            return mCameraParamList.get(mCurrentCameraIndex).mSubPreviewMode;
        }
        return DEFAULT_CAMERA_PREVIEW_MODE;
    }

    private int getCurrentOisMode() {
        if (mCurrentCameraIndex < mCameraParamList.size()) {
            return mCameraParamList.get(mCurrentCameraIndex).mOisControl;
        }
        return DEFAULT_CAMERA_OIS_CONTROL_MODE;
    }

    /**
     * isReset false applies the mode for the current camera, and true resets it when leaving that
     * camera.
     */
    private void setOisMode(boolean isReset) {
        MmiLog.info(mLogTag, "setOisMode, isReset: ", isReset, ", oisControlMode: ", mOisControlMode);
        if (mOisControlMode != DEFAULT_CAMERA_OIS_CONTROL_MODE) {
            getCameraFeatureManager().setOisControlMode(mOisControlMode, isReset);
        }
    }

    private byte getCameraWiredSyncMask() {
        // Once the sync list is used up, the zero flag is returned.
        if (mCurrentWiredTestIndex < mWiredSyncTestList.size()) {
            return mWiredSyncTestList.get(mCurrentWiredTestIndex);
        }
        return NOT_SUPPORT_WIRED_SYNC_TEST_FLAG;
    }

    /**
     * Holds one parsed configuration entry.
     */
    private static class CameraParameter {
        private String mCameraTitle;

        private byte mCameraMask;

        private boolean mIsAfSupported;

        private byte mSubPreviewMode;

        private int mOisControl;

        CameraParameter(
                String testTitle, byte cameraMask, boolean isAfSupported, byte subPreviewMode, int oisControl) {
            mCameraTitle = testTitle;
            mCameraMask = cameraMask;
            mIsAfSupported = isAfSupported;
            mSubPreviewMode = subPreviewMode;
            mOisControl = oisControl;
        }
    }
}
