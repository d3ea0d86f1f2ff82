/*
 * Front camera test that opens camera 1, shows a preview and, when configured, verifies a wired
 * sync check reported in preview results. initTestParameter loads the wired sync list, and
 * setPreviewParameter takes its first entry; a non-zero entry puts the feature manager into wired
 * sync mode in place of the base preview setup. On the first frame a 3000 ms timeout is posted on
 * a private handler, and later preview results are checked until one reports a decisive id, which
 * clears the timeout. Going on to the next item needs the minimum delay, an active preview and,
 * when sync is enabled, a finished sync check.
 */
package com.hihonor.mmitest.items.camera;

import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.LinkedList;

/**
 * front camera test
 *
 */
public class FrontCameraTest extends CameraBase {
    /**
     * Message id the private handler receives when no wired sync result has arrived in time.
     */
    private static final int MSG_WIRED_SYNC_TEST_TIMEOUT = 1;
    /**
     * A sync camera id of 0, or an empty list, means the sync check is skipped and the base
     * preview setup is used.
     */
    private static final int NOT_SUPPORT_WIRED_SYNC_TEST_FLAG = 0;
    /**
     * Milliseconds allowed after the first frame for a decisive wired sync result.
     */
    private static final long CAMERA_WIRED_SYNC_OVERTIME = 3000L;
    /**
     * System property that, when true, turns on the OTP check for each preview result after the
     * first.
     */
    private static final String FEATURE_SAVE_CAMERA_OTP_CHECK =
            "ro.mmi.support_slave_camera_otp";

    /**
     * Set when the reported sync id matches or the item stops; it gates both the per-frame check
     * and startNextTestItem.
     */
    private boolean mIsWiredSyncCheckCompleted = false;
    /**
     * Turned on by setPreviewParameter when a non-zero sync id is configured.
     */
    private boolean mIsSupportWiredCheck = false;
    private LinkedList<Byte> mWiredSyncTestList = new LinkedList<>();
    /**
     * Expected id that a preview result must report for the sync check to pass.
     */
    private byte mWiredSyncCameraId = 0;

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        // Replaces the empty default list; getWiredSyncCameraId reads only its first element.
        mWiredSyncTestList = getCameraFeatureManager().getWiredSyncTestList();
    }

    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_OPEN_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected void startNextTestItem() {
        // Both conditions must hold; otherwise a toast is shown and the user stays on this item.
        if (isTestConditionNormal() && isWiredSyncTestFinished()) {
            super.startNextTestItem();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);

        // The check runs on every frame, the first included, until it completes or the item stops.
        if (mIsSupportWiredCheck && !mIsWiredSyncCheckCompleted) {
            checkWiredSyncTestResult(result);
        }

        // The OTP check does not depend on the wired sync check, and it skips the first frame.
        if (MmiPropertyManager.isFeatureSupported(FEATURE_SAVE_CAMERA_OTP_CHECK, false)) {
            if (!isFirstFrame) {
                checkFrontCameraOtpResult(result);
            }
        }
    }

    @Override
    protected void setPreviewParameter() {
        mWiredSyncCameraId = getWiredSyncCameraId();
        // A non-zero id clears the completion flag and sets sync mode, DF mode 1 and multi-camera
        // mask 6; the base preview parameters are not applied in that case.
        if (mWiredSyncCameraId != NOT_SUPPORT_WIRED_SYNC_TEST_FLAG) {
            mIsSupportWiredCheck = true;
            mIsWiredSyncCheckCompleted = false;
            getCameraFeatureManager().setWiredSyncTestMode(mWiredSyncCameraId);
            getCameraFeatureManager().setCameraDfMode((byte) 1);
            getCameraFeatureManager().setMultiCameraMask((byte) 6);
        } else {
            super.setPreviewParameter();
        }
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // Without touch focus the item is marked finished at once; otherwise onAutoFocus marks it
        // finished.
        if (!needDoTouchAutoFocus()) {
            // close the test item if not supported auto focus
            MmiItemManager.setTestFinished();
        }
        if (mIsSupportWiredCheck) {
            // The timeout starts only now, so the time spent opening the camera does not count
            // toward the 3000 ms.
            mHandler.sendEmptyMessageDelayed(MSG_WIRED_SYNC_TEST_TIMEOUT, CAMERA_WIRED_SYNC_OVERTIME);
        }
        // Posts the minimum delay message to the UI handler; startNextTestItem also waits on
        // mIsDelayTimeCompleted.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_MIN_DELAY_TIME, 2000L);
    }

    @Override
    public void onAutoFocus(int result) {
        super.onAutoFocus(result);
        MmiItemManager.setTestFinished();
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Marking the check completed stops onPreview from reading further sync results.
        mIsWiredSyncCheckCompleted = true;
    }

    @Override
    protected void removeMessages() {
        super.removeMessages();
        // Cancels a pending sync timeout so it cannot report a failure once the other messages are
        // cleared.
        mHandler.removeMessages(MSG_WIRED_SYNC_TEST_TIMEOUT);
    }

    private boolean isTestConditionNormal() {
        MmiLog.info(mLogTag, "isTestConditionNormal, mIsDelayTimeCompleted = ",
                mIsDelayTimeCompleted, ", mIsPreviewing = ", mIsPreviewing);
        return mIsDelayTimeCompleted && mIsPreviewing;
    }

    private boolean isWiredSyncTestFinished() {
        // Returns true when sync is not enabled, so devices without it are not held back.
        if (!mIsSupportWiredCheck) {
            MmiLog.warn(mLogTag, "wired sync test is not supported,just return true");
            return true;
        }

        MmiLog.info(mLogTag, "isWiredSyncTestFinished, mIsWiredSyncCheckCompleted = ",
                mIsWiredSyncCheckCompleted);
        return mIsWiredSyncCheckCompleted;
    }

    private void checkWiredSyncTestResult(CaptureResult result) {
        byte wiredSyncTestResult = getCameraFeatureManager().getWiredSyncTestResult(result);
        MmiLog.info(mLogTag, "checkWiredSyncTestResult, wiredSyncTestResult = "
                + (int) wiredSyncTestResult);
        // -128 means there is no result to check yet
        if (wiredSyncTestResult == -128) {
            MmiLog.warn(mLogTag, "checkWiredSyncTestResult, ignore the result");
            return;
        }
        // Any result other than the expected id fails the item and puts the value in the error
        // text; for example, expecting 2 and receiving 3 gives "sync result = 3".
        if (wiredSyncTestResult != mWiredSyncCameraId) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.FRONT_CAMERA_WIRED_SYNC_CHECK_TEST_FAILED, 0,
                    "ErrorInfo:sync result = " + (int) wiredSyncTestResult).sendToTarget();
        } else {
            mIsWiredSyncCheckCompleted = true;
        }
        // A decisive result, pass or fail, cancels the timeout; the early return above leaves it
        // running.
        mHandler.removeMessages(MSG_WIRED_SYNC_TEST_TIMEOUT);
    }

    private void dealWiredSyncTestTimeOut() {
        MmiLog.info(mLogTag, "dealWiredSyncTestTimeOut");
        // -999 lies outside the byte range, so it cannot be confused with a reported sync value.
        Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                MmiErrorCode.FRONT_CAMERA_GET_WIRED_SYNC_TEST_RESULT_TIMEOUT, 0,
                "ErrorInfo:sync result = -999").sendToTarget();
    }

    private void checkFrontCameraOtpResult(CaptureResult result) {
        int otpResult = getCameraFeatureManager().getCameraOtpResult(result);
        // Zero and the undefined marker both count as not failed; any other value fails the item.
        if (otpResult != 0 && otpResult != CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.error(mLogTag, "checkFrontCameraOtpResult fail, result: ", otpResult);
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.FRONT_CAMERA_OTP_CHECK_FAIL, 0,
                    "ErrorInfo:OTP result = " + otpResult).sendToTarget();
        }
    }

    private byte getWiredSyncCameraId() {
        // An empty list gives 0, which setPreviewParameter treats as wired sync not supported.
        if (mWiredSyncTestList.isEmpty()) {
            MmiLog.error(mLogTag, "getWiredSyncCameraId, list is empty");
            return NOT_SUPPORT_WIRED_SYNC_TEST_FLAG;
        }
        byte testId = mWiredSyncTestList.get(0);
        MmiLog.info(mLogTag, "getWiredSyncCameraId, id = ", testId);
        return testId;
    }

    /**
     * Handles only the sync timeout; null messages and other ids are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, msg id: ", msg.what);
            switch (msg.what) {
                case MSG_WIRED_SYNC_TEST_TIMEOUT:
                    dealWiredSyncTestTimeOut();
                    break;
                default:
                    break;
            }
        }
    };
}
