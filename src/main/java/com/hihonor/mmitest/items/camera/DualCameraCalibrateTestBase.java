/*
 * Drives a hardware dual-camera calibration (HDC) item that works through a list of camera masks
 * one at a time. initTestParameter loads the mask list, the optional names, the picture counts and
 * the autofocus-demand list, checks that their sizes agree, and selects entry 0. Each volume-down
 * press optionally autofocuses and then schedules a capture. onPictureTaken counts the shot and
 * restarts preview. Once the expected number of shots is reached, preview results are polled for
 * the calibration result. A pass posts a message to the local handler, which advances to the next
 * mask; a fail ends the item. After the last mask, the item is finished and the next item is
 * requested.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * The DualCameraCalibrateTest is from CameraBase.
 */
public abstract class DualCameraCalibrateTestBase extends CameraBase {
    /**
     * Starts at 1 until initTestParameter selects the first list entry. It is then used for file
     * names, hints, JPEG size lookup and the failure text.
     */
    protected byte mCurrentCameraIdMask = 1;
    /**
     * Counts the shots taken for the current mask and is reset to 0 on each switch. Once it
     * reaches the expected count, volume-down stops capturing and result polling begins.
     */
    protected int mHdcPicTakenCount = TAKE_PICTURE_COUNT_ZERO;
    private static final int TAKE_PICTURE_COUNT_ZERO = 0;

    /**
     * Used as the expected shot count when no per-camera count list is configured.
     */
    private static final int DEFAULT_TIMES_PIC_TAKEN_FOR_HDC_TEST = 3;

    private static final int MSG_START_NEXT_CAMERA_HDC_TEST = 0;

    /**
     * Set when a capture is scheduled and cleared on each first preview frame. While it is set,
     * shouldStartTest rejects volume-down presses.
     */
    private boolean mIsTakePicture = false;
    /**
     * Reset on each mask switch, so the next mask autofocuses again if its demand entry asks for
     * it.
     */
    private boolean mIsAutoFocusDone = false;
    private boolean mIsDoAutoFocusBeforeCapture = false;

    /**
     * Makes only the first defined result of a round count. It is cleared when the last capture of
     * the round is scheduled.
     */
    private boolean mIsHdcResultChecked = false;

    /**
     * Empty means the title bar keeps the activity title; otherwise it shows this name.
     */
    private String mCurrentTitle = "";
    private int mHdcPicTakenTimesExpected = DEFAULT_TIMES_PIC_TAKEN_FOR_HDC_TEST;
    /**
     * Read when the camera opens and used as the delay in milliseconds before MSG_TAKE_PICTURE is
     * sent.
     */
    private int mHdcTestDelayTime = 0;

    /**
     * Shared index into the mask, name, count and autofocus lists.
     */
    private int mIndexOfCameraIdMaskList = 0;

    private LinkedList<String> mHdcCameraNameList = new LinkedList<>();
    private LinkedList<Byte> mHdcCameraIdMaskList = new LinkedList<>();

    /**
     * Null means no per-camera counts were configured, and the default count is used for every
     * mask.
     */
    private LinkedList<Integer> mCameraPicTakenTimesList = null;
    /**
     * Null means no autofocus-demand list was configured, so every mask captures without
     * autofocus.
     */
    private LinkedList<Boolean> mCameraHdcAfDemandList = null;

    /**
     * Handles only the next-camera message. It switches the mask first, so the title is refreshed
     * with the new name.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(mLogTag, "handleMessage, msg id: ", msg.what);
            switch (msg.what) {
                case MSG_START_NEXT_CAMERA_HDC_TEST:
                    switchToNextHdcItem();
                    updateTitleView();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected boolean needDoTouchAutoFocus() {
        // Touch autofocus is disabled; focusing happens only through the autofocus-demand list on
        // a key press.
        return false;
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        // Fills both lists; a false return fails the item with the invalid-mask code.
        if (!getCameraFeatureManager().getHdcMultiCameraNamesAndIds(mHdcCameraNameList, mHdcCameraIdMaskList)) {
            MmiLog.error(mLogTag, "initTestParameter, HDC camera id mask is invalid");
            String errorString = "Invalid Camera Mask!";
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getInvalidCameraMaskErrorCode(), 0, errorString)
                .sendToTarget();

            return;
        }

        // An empty name list is allowed and leaves titles unchanged; otherwise names must pair
        // one-to-one with masks.
        if ((mHdcCameraNameList.size() != 0)
            && (mHdcCameraNameList.size() != mHdcCameraIdMaskList.size())) {
            MmiLog.error(mLogTag, "The size of camera name list and camera id list are not equation.");
            String errorString = "Invalid Camera Name and Mask!";
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getInvalidCameraMaskErrorCode(), 0, errorString)
                    .sendToTarget();
            return;
        }

        mCameraPicTakenTimesList = getCameraFeatureManager().getHdcPicTakenTimes();
        // A null count list is accepted, but a non-null list must have one entry per mask.
        if ((mCameraPicTakenTimesList != null)
            && (mHdcCameraIdMaskList.size() != mCameraPicTakenTimesList.size())) {
            MmiLog.error(mLogTag, "initTestParameter, "
                + "size is different between mHDCCameraIdMaskList and mCameraPicTakenTimesList");
            String errorString = "Invalid HDC Test Conf!";
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getInvalidConfErrorCode(), 0, errorString)
                .sendToTarget();

            return;
        }

        mCameraHdcAfDemandList = getCameraFeatureManager().getHdcCameraAdDemandList();
        if ((mCameraHdcAfDemandList != null)
            && (mHdcCameraIdMaskList.size() != mCameraHdcAfDemandList.size())) {
            MmiLog.error(mLogTag, "initTestParameter, "
                + "size is different between mHDCCameraIdMaskList and mCameraHDCAFDemandList");
            String errorString = "Invalid HDC Test AF Conf!";
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getInvalidConfErrorCode(), 0, errorString)
                .sendToTarget();

            return;
        }

        // The mask is selected first, then the shot count and autofocus flag are read for the same
        // index 0.
        getHdcCurrentCameraIdMask();
        getHdcPicTakenTimes();
        mIsDoAutoFocusBeforeCapture = isHdcCameraDoAutoFocus();
    }

    @Override
    protected boolean initLayoutParameter() {
        super.initLayoutParameter();

        updateTitleView();
        return true;
    }

    private void updateTitleView() {
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "updateTitleView fail, mTitleTextView is null");
            return;
        }

        String titleString = getTitle().toString();
        if (!"".equals(mCurrentTitle)) {
            // For example, a current name of "Wide" produces the title "Wide calibration test".
            titleString = mCurrentTitle + " calibration test";
        }

        MmiLog.info(mLogTag, "updateTitleView, titleString: ", titleString);
        mTitleTextView.setText(titleString);
        mTitleTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected Size getTargetPictureSize() {
        return getCameraFeatureManager().getHdcAvailableJpegSize(mCurrentCameraIdMask);
    }

    @Override
    public void onOpenSuccess() {
        super.onOpenSuccess();
        // Read after the base open handling, so the delay is in place before any key press
        // schedules a capture.
        mHdcTestDelayTime = getCameraFeatureManager().getHdcTakePictureDelayTime();
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // Skips the reset once the item is finished, so the last hint stays on screen.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(mLogTag, "processOnFirstFrame just return, test item has finished");
            return;
        }

        mIsTakePicture = false;
        // Re-reads the count because a mask switch may have changed the expected value.
        getHdcPicTakenTimes();
        updateTestView();
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // For example, with 3 expected shots, polling begins once the third picture has raised the
        // count to 3.
        if (mHdcPicTakenCount >= mHdcPicTakenTimesExpected) {
            checkHdcCalibrateResult(result);
        }
    }

    @Override
    public void onAutoFocus(int focusResult) {
        super.onAutoFocus(focusResult);

        mIsAutoFocusDone = true;
        // An autofocus callback always leads straight into a capture.
        startToPerformHdc();
    }

    @Override
    public void onPictureTaken(Image image) {
        super.onPictureTaken(image);

        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(mLogTag, "onPictureTaken just return, test item has finished");
            return;
        }

        // The count rises only for an item that is not finished. The restarted preview's first
        // frame then clears mIsTakePicture and refreshes the hint.
        mHdcPicTakenCount++;
        startPreview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Null events and auto-repeat events are consumed, so holding the key does not schedule
        // repeated captures.
        if ((event == null) || (event.getRepeatCount() > 0)) {
            MmiLog.warn(mLogTag, "onKeyDown, illegal key event");
            return true;
        } else {
            MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        }

        return handleKeyDown(keyCode, event);
    }

    private boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Volume-down pressed when not ready, and every other key, falls through to the base
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && shouldStartTest()) {
            // Autofocus runs first only when the current mask asks for it and has not focused yet;
            // its callback then starts the capture.
            if (!mIsAutoFocusDone && mIsDoAutoFocusBeforeCapture) {
                doAutoFocus();
            } else {
                startToPerformHdc();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Drops a pending mask switch so it cannot run after the item stops.
        mHandler.removeMessages(MSG_START_NEXT_CAMERA_HDC_TEST);
    }

    private boolean shouldStartTest() {
        boolean isTestItemReady = !MmiItemManager.isTestFinished() && !mIsTakePicture;
        // Equal to ready && count < expected. For example, with 3 expected shots and 3 taken, it
        // returns false.
        return !(!isTestItemReady || (mHdcPicTakenCount >= mHdcPicTakenTimesExpected));
    }

    private void switchToNextHdcItem() {
        MmiLog.info(mLogTag, "switchToNextHdcItem");

        mHdcPicTakenCount = 0;
        // Both counters are cleared before the bounds check, so after the last mask the expected
        // count stays 0.
        mHdcPicTakenTimesExpected = 0;
        mIndexOfCameraIdMaskList = mIndexOfCameraIdMaskList + 1;
        mIsAutoFocusDone = false;

        // For example, with two masks, the second pass raises the index to 2, which ends the item
        // and requests the next one.
        if (mIndexOfCameraIdMaskList >= mHdcCameraIdMaskList.size()) {
            MmiItemManager.setTestFinished();
            Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
            return;
        }

        getHdcCurrentCameraIdMask();
        getHdcPicTakenTimes();
        mIsDoAutoFocusBeforeCapture = isHdcCameraDoAutoFocus();
        // The JPEG size is looked up for the new mask. If setPictureSize returns false, preview is
        // restarted explicitly.
        Size pictureSize = getCameraFeatureManager().getHdcAvailableJpegSize(mCurrentCameraIdMask);

        if (!getCameraFeatureManager().setPictureSize(pictureSize)) {
            getCameraFeatureManager().restartPreview();
        }
    }

    private void updateTestView() {
        MmiLog.info(mLogTag, "updateTestView, take picture count: ", mHdcPicTakenCount);
        String hintString = "CAMERA ID MASK: " + mCurrentCameraIdMask + System.lineSeparator();

        // For example, with 3 expected shots: 0 taken shows the centred start hint, 1 taken shows
        // the take-picture text with 2, and 3 taken shows the wait-for-result text.
        if (mHdcPicTakenCount == 0) {
            MmiCondition.setViewCenterInRelativeLayout(mLayoutView, mHintTextView);
            hintString += getString(R.string.multi_camera_calibrate_hint);
        } else if (mHdcPicTakenTimesExpected == mHdcPicTakenCount) {
            hintString += getString(R.string.dual_camera_calibrate_wait_result);
        } else {   // take specifed picture num
            hintString += getString(R.string.dual_camera_calibrate_take_picture) + (mHdcPicTakenCount + 1);
        }

        if (mHintTextView != null) {
            mHintTextView.setTextColor(Color.YELLOW);
            mHintTextView.setVisibility(View.VISIBLE);
            mHintTextView.setText(hintString);
        }
    }

    private void getHdcCurrentCameraIdMask() {
        // An index beyond the list ends the item with a software-error failure.
        if (mIndexOfCameraIdMaskList < mHdcCameraIdMaskList.size()) {
            mCurrentCameraIdMask = mHdcCameraIdMaskList.get(mIndexOfCameraIdMaskList);
            if (mHdcCameraNameList.size() != 0) {
                mCurrentTitle = mHdcCameraNameList.get(mIndexOfCameraIdMaskList);
            }

            MmiLog.info(mLogTag, "getHdcCurrentCameraIdMask, mCurrentCameraIdMask: ", mCurrentCameraIdMask);
        } else {
            MmiLog.error(mLogTag, "getHdcCurrentCameraIdMask failed, mIndexOfCameraIdMaskList: ",
                mIndexOfCameraIdMaskList);

            MmiItemManager.setTestFinished();
            String errorString = "Invalid Camera Id Mask Index!";
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0, errorString).sendToTarget();
        }
    }

    private boolean isHdcCameraDoAutoFocus() {
        boolean isCameraDoAutoFocus = false;
        // Returns false when the list is missing or too short, which means the capture runs
        // without autofocus.
        if (mCameraHdcAfDemandList != null && mIndexOfCameraIdMaskList < mCameraHdcAfDemandList.size()) {
            isCameraDoAutoFocus = mCameraHdcAfDemandList.get(mIndexOfCameraIdMaskList);
            MmiLog.info(mLogTag, "isHdcCameraDoAutoFocus, isCameraDoAutoFocus: ", isCameraDoAutoFocus);
        } else {
            MmiLog.error(mLogTag, "isHdcCameraDoAutoFocus false, index: ", mIndexOfCameraIdMaskList);
        }

        return isCameraDoAutoFocus;
    }

    private void startToPerformHdc() {
        MmiLog.info(mLogTag, "startToPerformHdc");
        mIsTakePicture = true;

        // For example, with 3 expected shots and 2 taken, this is the last capture: the result
        // flag is cleared and the wait hint is shown.
        if ((mHdcPicTakenCount + 1) == mHdcPicTakenTimesExpected) {
            mIsHdcResultChecked = false;
            String hintString = "CAMERA ID MASK: " + mCurrentCameraIdMask
                    + System.lineSeparator() + getString(R.string.dual_camera_calibrate_wait_result);

            if (mHintTextView != null) {
                mHintTextView.setText(hintString);
            }
        }

        // The capture itself happens when CameraBase's UI handler processes MSG_TAKE_PICTURE after
        // the configured delay.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_TAKE_PICTURE, mHdcTestDelayTime);
    }

    private void checkHdcCalibrateResult(CaptureResult result) {
        if (mIsHdcResultChecked) {
            return;
        }

        // The result is read from each preview capture result and polled until it becomes defined.
        int hdcResult = getCameraFeatureManager().getCameraFeatureTestResult(
            result, 3);

        // -999 means the result is not available yet
        if (hdcResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }

        mIsHdcResultChecked = true;
        // On success the switch goes through the local handler rather than happening directly
        // inside the preview callback.
        if (hdcResult == 0) {
            MmiLog.info(mLogTag, "checkHdcCalibrateResult success, index: ", mIndexOfCameraIdMaskList);
            mHandler.sendEmptyMessage(MSG_START_NEXT_CAMERA_HDC_TEST);
            return;
        }

        MmiLog.error(mLogTag, "checkHdcCalibrateResult fail, result: ", hdcResult);
        MmiItemManager.setTestFinished();

        String errorString = "ErrorInfo: " + mCurrentTitle + "[MaskID = " + mCurrentCameraIdMask
                + "] result = " + hdcResult;
        Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getResultIsFailedErrorCode(),
                0, errorString).sendToTarget();
    }

    private void getHdcPicTakenTimes() {
        // Three cases: with no list the default of 3 is used, with an index inside the list that
        // entry is used, and with an index past the end the item fails.
        if (mCameraPicTakenTimesList == null) {
            MmiLog.error(mLogTag, "getHdcPicTakenTimes, mCameraPicTakenTimesList is null, "
                + "so we use default times: ", DEFAULT_TIMES_PIC_TAKEN_FOR_HDC_TEST,
                ", id index: ", mIndexOfCameraIdMaskList);
            mHdcPicTakenTimesExpected = DEFAULT_TIMES_PIC_TAKEN_FOR_HDC_TEST;
        } else if (mIndexOfCameraIdMaskList < mCameraPicTakenTimesList.size()) {
            mHdcPicTakenTimesExpected = mCameraPicTakenTimesList.get(mIndexOfCameraIdMaskList);
            MmiLog.info(mLogTag, "getHdcPicTakenTimes, times: ",
                mHdcPicTakenTimesExpected, ", index: ", mIndexOfCameraIdMaskList);
        } else {
            MmiLog.error(mLogTag, "getHdcPicTakenTimes fail, index: ", mIndexOfCameraIdMaskList);
            MmiItemManager.setTestFinished();
            String errorString = "HDC Index is invalid!";
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0, errorString).sendToTarget();
        }
    }

    /**
     * Error code sent when the HDC mask list is invalid or does not match the name list.
     */
    protected abstract int getInvalidCameraMaskErrorCode();

    /**
     * Error code sent when the count list or autofocus list is not the same size as the mask list.
     */
    protected abstract int getInvalidConfErrorCode();

    /**
     * Error code sent when a defined calibration result other than 0 arrives.
     */
    protected abstract int getResultIsFailedErrorCode();
}
