/*
 * Runs a black level calibration on the logical multi-camera. Once preview frames arrive, a
 * volume-down press or the next-item action marks the item unfinished and restarts the preview.
 * Calibration mode is switched on in setPreviewParameter, which the base calls from onOpenSuccess,
 * but only after the test has started. Each preview result is then read until the calibrate result
 * tag appears; that result either finishes the item or fails it. The three flags keep the flow
 * from running twice and are cleared by stopTestItem.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;

/**
 * Camera blc test.
 */
public class CameraBlcTest extends CameraBase {
    /**
     * Set once a non-empty calibrate result is seen, so later preview frames skip the check.
     */
    private boolean isResultChecked = false;
    /**
     * True after calibration mode is requested; preview results are only checked while it is set,
     * and it blocks a second start.
     */
    private boolean isCalibrating = false;
    private boolean isStarted = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held key produces repeat events, which are swallowed so one press starts the test at
        // most once.
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "onKeyDown, illegal key event");
            return true;
        }

        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isReadyToStart()) {
            startBlcTest();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);

        // onPreview runs for every frame, so this guard limits checking to frames after
        // calibration began and before a result was found.
        if (!isResultChecked && isCalibrating) {
            checkBlcResult(result);
        }
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();

        if (mHintTextView != null && isCalibrating) {
            mHintTextView.setText(R.string.camera_blc_test_wait_for_result);
        }
    }

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.CAMERA_BLACK_LEVEL_CORRECTION_TEST_CAMERA_OPEN_ERROR;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.CAMERA_BLACK_LEVEL_CORRECTION_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        // Returning false also makes the base initLayoutParameter hide the focus view and the
        // hint; the hint is shown again below.
        return false;
    }

    @Override
    protected boolean getIsCaptureNeededOrNot() {
        return false;
    }

    @Override
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter", ", isStarted: ", isStarted, ", isCalibrating: ", isCalibrating);
        // Skipped before startBlcTest and after the first call, so the calibrate state is sent
        // only once per run.
        if (isStarted && !isCalibrating) {
            isCalibrating = true;
            setBlcCalibrateMode((byte) 1);
        }
    }

    @Override
    protected void stopTestItem() {
        // Checked before calling super so a second stop doesn't run the whole stop chain again.
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "Test item has been stopped");
            return;
        }

        super.stopTestItem();
        isStarted = false;
        isCalibrating = false;
        isResultChecked = false;
    }

    @Override
    protected boolean initLayoutParameter() {
        if (super.initLayoutParameter()) {
            if (mTitleTextView == null || mAutoFocusImageView == null || mHintTextView == null) {
                MmiLog.error(mLogTag, "mTitleTextView, mAutoFocusImageView or mHintTextView is null");
                return false;
            }

            mTitleTextView.setText(getClass().getSimpleName());
            mTitleTextView.setVisibility(View.VISIBLE);
            mAutoFocusImageView.setVisibility(View.INVISIBLE);
            mHintTextView.setTextColor(Color.YELLOW);
            mHintTextView.setText(R.string.camera_blc_test_hint_info);
            mHintTextView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    protected void startNextTestItem() {
        // Starting calibration takes priority. After a result, MSG_START_NEXT_ITEM lands here with
        // isStarted true, so it falls to the base, which finishes the activity if the item is
        // marked finished.
        if (isReadyToStart()) {
            startBlcTest();
        } else {
            super.startNextTestItem();
        }
    }

    private void setBlcCalibrateMode(byte state) {
        getCameraFeatureManager().setMmiCameraTestState(13, state);
    }

    private void startBlcTest() {
        MmiLog.info(mLogTag, "startBlcTest");
        // Cleared so the base startNextTestItem won't finish the activity while calibration runs.
        MmiItemManager.setTestUnfinished();
        isStarted = true;
        if (mHintTextView != null) {
            mHintTextView.setText(R.string.camera_blc_test_start);
        }
        restartPreview();
    }

    private void checkBlcResult(CaptureResult result) {
        byte[] processResultBytes = getCameraFeatureManager().
                getByteArrayValueFromResultTag(result, CameraConstants.HN_CAMERA_BLC_CALIBRATE_RESULT_FLAG);
        // An empty array means this frame doesn't carry the result yet, so checking continues on
        // later frames.
        if (processResultBytes.length < 1) {
            return;
        }

        isResultChecked = true;
        MmiLog.info(mLogTag, "checkBlcResult, result: ", Arrays.toString(processResultBytes));
        // A first byte of 0 passes, and the extended result is only logged. Any other value fails;
        // for example, bytes [2] post MSG_TEST_FAILED with "ErrorInfo: result = 2".
        if (processResultBytes[0] == 0) {
            byte[] processExtendResultBytes =
                    getCameraFeatureManager().getByteArrayValueFromResultTag(result,
                            CameraConstants.HN_CAMERA_BLC_CALIBRATE_RESULT_EXTEND_FLAG);
            MmiLog.info(
                    mLogTag, "checkBlcResult, processResultExtend: ", Arrays.toString(processExtendResultBytes));
            MmiItemManager.setTestFinished();
            Message.obtain(mUiHandler, MSG_START_NEXT_ITEM).sendToTarget();
        } else {
            MmiItemManager.setTestFinished();
            Message.obtain(mUiHandler, MSG_TEST_FAILED, MmiErrorCode.CAMERA_BLACK_LEVEL_CORRECTION_TEST_RESULT_ERROR, 0,
                    "ErrorInfo: result = " + processResultBytes[0]).sendToTarget();
        }
    }

    private boolean isReadyToStart() {
        boolean isFinished = MmiItemManager.isTestFinished();
        MmiLog.info(mLogTag, "isReadyToStart, isFinished: ", isFinished,
                ", mIsPreviewing: ", mIsPreviewing, ", isStarted: ", isStarted, ", isCalibrating: ", isCalibrating);
        // Once the item is finished, for example after a passing result, a volume-down press no
        // longer restarts calibration.
        return !isFinished && mIsPreviewing && !isStarted && !isCalibrating;
    }
}
