package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.Size;

import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * The common functions of the camera features.
 *
 */
public abstract class CameraFeatureCommon implements CameraFeature {
    /**
     * The invalid camera id.
     */
    protected static final byte INVALID_CAMERA_ID_MASK = -0x7f;
    /**
     * msg code, start test.
     */
    protected static final int MSG_START_TEST_WITH_NEW_PARAMETER = -100;
    /**
     * int, the id of this feature.
     */
    private int mFeatureId;
    /**
     * mIsStarted.
     */
    protected boolean mIsStarted;
    /**
     * mLogTag.
     */
    protected String mLogTag;
    /**
     * mHandler.
     */
    protected Handler mHandler;
    /**
     * protected MmiCameraFeatureManager, the value of mCameraFeaturesManager.
     */
    protected MmiCameraFeatureManager mCameraFeaturesManager;
    /**
     * protected CameraFeatureActionCallBack, the value of mCameraFeatureActionCallBack.
     */
    protected CameraFeatureActionCallBack mCameraFeatureActionCallBack;
    /**
     * protected byte, the value of mCameraIdMask.
     */
    protected byte mCameraIdMask;
    /**
     * protected boolean, the value of mIsPictureTaken.
     */
    protected boolean mIsPictureTaken;
    /**
     * protected boolean, the value of mIsPicTakenConfigured.
     */
    protected boolean mIsPicTakenConfigured;
    /**
     * protected int, the value of mPictureTakenCount.
     */
    protected int mPictureTakenCount;
    /**
     * protected int, the value of mPictureTakenDemand.
     */
    protected int mPictureTakenDemand;
    /**
     * protected byte, the value of mFeatureRunningMode.
     */
    protected byte mFeatureRunningMode;
    /**
     * msg code, take picture.
     */
    private static final int MSG_TAKE_PICTURE = -101;
    /**
     * private int, bit mask of the pictures that need auto focus.
     */
    private int mFocusDemand;
    /**
     * private boolean, the value of mIsFirstFrameDone.
     */
    private boolean mIsFirstFrameDone;
    /**
     * private boolean, the value of mIsAutoFocusDone.
     */
    private boolean mIsAutoFocusDone;

    /**
     * Constructor.
     *
     * @param featureId featureId
     * @param callBack callBack
     */
    public CameraFeatureCommon(int featureId, CameraFeatureActionCallBack callBack) {
        // The sentinel -127 differs from any real mask passed in later. Because of this, the first
        // startTestWithNewParameter after construction or stop always reconfigures.
        mCameraIdMask = INVALID_CAMERA_ID_MASK;
        mLogTag = getClass().getSimpleName();
        mCameraFeaturesManager = null;
        mCameraFeatureActionCallBack = null;
        // The no-argument Handler binds to the looper of the constructing thread, so a feature
        // must be built on a looper thread. All messages are then handled on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
        mIsStarted = false;
        mFeatureId = featureId;

        mIsPictureTaken = false;
        mIsPicTakenConfigured = false;
        mPictureTakenCount = 0;
        mPictureTakenDemand = 0;
        mFeatureRunningMode = 1;

        mFocusDemand = 0;
        mIsFirstFrameDone = false;
        mIsAutoFocusDone = false;

        // The default callback answers -999 to every request, so initConfigInfo falls back to its
        // defaults.
        mCameraFeatureActionCallBack = (callBack != null) ? callBack : getDefaultCallBack();
    }

    /**
     * Get the feature result together with its error code and error information.
     *
     * @param captureResult the capture result
     * @param baseErrorCode the base error code
     * @param maskId        the camera mask id
     * @return the result code and the error information
     */
    public Pair<Integer, String> getFeatureResult(CaptureResult captureResult, int baseErrorCode, byte maskId) {
        int testResult = getResult(captureResult);
        Pair<Integer, String> featureResult;
        // -999, -998 and 0 pass through unchanged with empty info. Any other value is mapped to a
        // feature error code, e.g. base 1000 gives 1103 here.
        switch (testResult) {
            case CameraConstants.UNDEFINED_RESULT_VALUE:
            case CameraConstants.ACTION_TAKE_PICTURE:
            case 0:
                featureResult = new Pair<>(testResult, "");
                break;
            default:
                int errorCode = getFeatureErrorCode(baseErrorCode, maskId, testResult);
                String errorInfo = getFeatureErrorInfo(maskId, testResult);
                featureResult = new Pair<>(errorCode, errorInfo);
                break;

        }
        return featureResult;
    }

    @Override
    public int getResult(CaptureResult result) {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "getResult, mCameraFeaturesManager is null");
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        // The result is checked only once enough pictures are taken; until then -999 is returned.
        // With the default demand of 0 it is checked at once.
        if (mPictureTakenCount >= mPictureTakenDemand) {
            return checkResult(result);
        }
        return CameraConstants.UNDEFINED_RESULT_VALUE;
    }

    @Override
    public void startTest(MmiCameraFeatureManager cameraTestManager) {
        // The camera id 0 is ignored because the flag is false.
        initTestParameter(cameraTestManager, (byte) 0, false);
    }

    @Override
    public void startTest(MmiCameraFeatureManager cameraTestManager, byte cameraId) {
        initTestParameter(cameraTestManager, cameraId, true);
    }

    @Override
    public void stopTest() {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "stopTest, mCameraFeaturesManager is null");
            return;
        }
        MmiLog.info(mLogTag, "stopTest, mPictureTakenCount: ", mPictureTakenCount);
        // Pending start and take-picture messages are dropped first, so none fires after the test
        // is stopped.
        removeMessages();
        setTestState(false);
        performOnStop();
    }

    @Override
    public int getFeatureId() {
        return mFeatureId;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Perform command.
     *
     * @param control   the control command
     * @param parameter the para
     * @return the result of the command
     */
    @Override
    public int performCmd(int control, int parameter) {
        MmiLog.info(mLogTag, "performCmd, control: ", control, ", parameter: ", parameter);
        int ret = 0;
        // Handled controls return 0, except 4, which returns the count. Unknown controls return
        // -1.
        switch (control) {
            case CameraConstants.FEATURE_TEST_CMD_ON_FIRST_PREVIEW_FRAME: // first preview frame
                onFirstPreviewFrame();
                break;
            case CameraConstants.FEATURE_TEST_CMD_ON_FOCUS: // auto focus done
                mIsAutoFocusDone = true;
                // A finished auto focus leads straight to the picture when more are still needed.
                if (mPictureTakenCount < mPictureTakenDemand) {
                    takePicture();
                }
                break;
            case CameraConstants.FEATURE_TEST_CMD_ON_PICTURE_TAKEN: // picture taken
                mIsPictureTaken = true;
                mPictureTakenCount++;
                break;
            case CameraConstants.FEATURE_TEST_CMD_ON_TRIGGER_INTERACT: // interact
                processInteractCmd();
                break;
            case CameraConstants.FEATURE_TEST_CMD_GET_PICTURE_TAKEN_COUNT: // get picture taken count
                ret = mPictureTakenCount;
                break;
            default:
                ret = CameraConstants.UNSUPPORTED_CMD;
                MmiLog.error(mLogTag, "performCmd, unsupported control");
                break;
        }
        return ret;
    }

    /**
     * Dispatch messages.
     *
     * @param msg Messages.
     */
    protected void processMessage(Message msg) {
        if (msg == null) {
            MmiLog.error(mLogTag, "processMessage fail, msg is null");
            return;
        }
        int id = msg.what;
        MmiLog.info(mLogTag, "processMessage, id; ", id);
        switch (id) {
            case MSG_START_TEST_WITH_NEW_PARAMETER:
                // msg.obj holds the Byte boxed in initTestParameter; the cast unboxes it.
                byte cameraId = (Byte) msg.obj;
                startTestWithNewParameter(cameraId);
                break;
            case MSG_TAKE_PICTURE:
                // request to take a picture
                mCameraFeatureActionCallBack.onReceiveActionRequest(4);
                break;
            default:
                MmiLog.warn(mLogTag, "processMessage, unsupported message id");
                break;
        }
    }

    /**
     * Check the feature result once enough pictures are taken.
     *
     * @param result CaptureResult.
     * @return The check result.int.
     */
    protected int checkResult(CaptureResult result) {
        // Subclasses override this; the default -999 means no result is ever reported as a pass.
        return CameraConstants.UNDEFINED_RESULT_VALUE;
    }

    /**
     * Perform on start of the test.
     *
     * @param isStartWithCameraId if the test is started with cameraId.
     */
    protected void performOnStart(boolean isStartWithCameraId) {
        MmiLog.info(mLogTag, "performOnStart, isStartWithCameraId: ", isStartWithCameraId,
                ", mCameraIdMask: ", mCameraIdMask, ", mFeatureRunningMode: ", mFeatureRunningMode);
    }

    /**
     * Called before stopping the test.
     */
    protected void performOnStop() {
        // The picture count is reset only here, not in setTestState. Overrides must call super so
        // that a restart begins at zero and with the sentinel mask.
        mPictureTakenCount = 0;
        mCameraIdMask = INVALID_CAMERA_ID_MASK;
    }

    /**
     * Get the delay time before take picture.
     *
     * @return time
     */
    protected int getTakePictureDelayTime() {
        return 0;
    }

    /**
     * Return the specified picture size.
     *
     * @return the specified picture size
     */
    protected Size getPictureSize() {
        // Depends on mCameraIdMask, so the mask must be assigned before this is called.
        return mCameraFeaturesManager.getPictureSizeByMultiCameraId(mCameraIdMask);
    }

    /**
     * Get the default number of pictures to take when none is configured.
     *
     * @return default taken times
     */
    protected int getDefaultPictureTakenConfig() {
        return 0;
    }

    /**
     * Get feature error information.
     *
     * @param maskId the camera mask id
     * @param result feature result
     * @return the error information of this feature
     */
    protected String getFeatureErrorInfo(byte maskId, int result) {
        StringBuilder builder = new StringBuilder(0);
        builder.append(getClass().getSimpleName()).append(" FAILED!!!").append(System.lineSeparator());
        builder.append("result = ").append(result);
        return builder.toString();
    }

    /**
     * Get feature error code.
     *
     * @param baseErrorCode the base error code
     * @param maskId        the camera mask id
     * @param result        feature result
     * @return the error code of this feature
     */
    protected int getFeatureErrorCode(int baseErrorCode, byte maskId, int result) {
        return (baseErrorCode + 103);
    }

    /**
     * Start test when camera id has been changed.
     *
     * @param cameraId the new camera id
     */
    protected void startTestWithNewParameter(byte cameraId) {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "startTestWithNewParameter fail, mCameraFeaturesManager is null");
            return;
        }
        MmiLog.info(mLogTag, "startTestWithNewParameter, cameraId: ", cameraId,
                ", mCameraIdMask: ", mCameraIdMask);
        // An unchanged mask only restarts preview and skips performOnStart and the picture size
        // setup.
        if (mCameraIdMask == cameraId) {
            MmiLog.info(mLogTag, "startTestWithNewParameter, "
                    + "camera id does change so in the feature, start preview");
            // request to start preview
            mCameraFeatureActionCallBack.onReceiveActionRequest(2);
            return;
        }
        // The mask is set before performOnStart and getPictureSize because both read it.
        mCameraIdMask = cameraId;
        performOnStart(true);
        Size testPictureSize = getPictureSize();
        // When setPictureSize returns false, action 1 is requested from the callback.
        if (!mCameraFeaturesManager.setPictureSize(testPictureSize)) {
            mCameraFeatureActionCallBack.onReceiveActionRequest(1);
        }
    }

    /**
     * Remove all pending messages.
     */
    protected void removeMessages() {
        mHandler.removeMessages(MSG_START_TEST_WITH_NEW_PARAMETER);
        mHandler.removeMessages(MSG_TAKE_PICTURE);
    }

    /**
     * A callback answer of -999 means "not configured" for each of the three values.
     */
    private void initConfigInfo() {
        // -999 means the value is not configured
        int configPictureTakeInfo = mCameraFeatureActionCallBack.onReceiveActionRequest(6);
        if (configPictureTakeInfo == CameraConstants.UNDEFINED_RESULT_VALUE) {
            mPictureTakenDemand = getDefaultPictureTakenConfig();
            mIsPicTakenConfigured = false;
        } else {
            mPictureTakenDemand = configPictureTakeInfo;
            mIsPicTakenConfigured = true;
        }

        // Bit n of the focus demand marks picture n as needing auto focus. For example, 5 (binary
        // 101) focuses before pictures 0 and 2.
        int configFocusResult = mCameraFeatureActionCallBack.onReceiveActionRequest(5);
        mFocusDemand = (configFocusResult != CameraConstants.UNDEFINED_RESULT_VALUE) ? configFocusResult : 0;

        int featureRunningMode = mCameraFeatureActionCallBack.onReceiveActionRequest(7);
        // The configured mode is narrowed to a byte.
        mFeatureRunningMode = (featureRunningMode != CameraConstants.UNDEFINED_RESULT_VALUE) ? (byte) featureRunningMode
                : 1;
    }

    private void initTestParameter(MmiCameraFeatureManager cameraTestManager, byte cameraId,
                                   boolean isStartWithCameraId) {
        if (cameraTestManager == null) {
            MmiLog.error(mLogTag, "initTestParameter failed, cameraTestManager is null");
            return;
        }
        mCameraFeaturesManager = cameraTestManager;
        // This must run before initConfigInfo, because setTestState clears mIsPicTakenConfigured,
        // which initConfigInfo then sets.
        setTestState(true);
        initConfigInfo();
        MmiLog.info(mLogTag, "initTestParameter, mPictureTakenCount: ", mPictureTakenCount,
                ", mPictureTakenDemand: ", mPictureTakenDemand, ", mIsPicTakenConfigured: ",
                mIsPicTakenConfigured, ", mFocusDemand: ", mFocusDemand);
        if (isStartWithCameraId) {
            // The camera id is boxed into the message, so the camera change runs later on the
            // handler thread rather than inside startTest.
            Message.obtain(mHandler, MSG_START_TEST_WITH_NEW_PARAMETER, cameraId).sendToTarget();
        } else {
            performOnStart(false);
        }
    }

    private void onFirstPreviewFrame() {
        // Only the first preview frame per start counts. The flag is cleared again by
        // setTestState.
        if (mIsFirstFrameDone) {
            MmiLog.warn(mLogTag, "onFirstPreviewFrame abort, first frame is done");
            return;
        }
        mIsFirstFrameDone = true;
        boolean isNeedDoAutoFocus = isNeedDoAutoFocus();
        MmiLog.info(mLogTag, "onFirstPreviewFrame, isNeedDoAutoFocus: ",
                isNeedDoAutoFocus, ", mPictureTakenCount: ", mPictureTakenCount,
                ", mIsAutoFocusDone: ", mIsAutoFocusDone, ", mIsPictureTaken: ",
                mIsPictureTaken);
        if (mPictureTakenCount < mPictureTakenDemand) {
            // Auto focus comes first when the current picture needs it; control 2 then takes the
            // picture.
            if (isNeedDoAutoFocus && !mIsAutoFocusDone) {
                // request auto focus
                mCameraFeatureActionCallBack.onReceiveActionRequest(3);
            } else if (!mIsPictureTaken) {
                takePicture();
            } else {
                MmiLog.info(mLogTag, "onFirstPreviewFrame, picture ia already taken");
            }
        }
    }

    private void setTestState(boolean isStarted) {
        mIsFirstFrameDone = false;
        mIsPicTakenConfigured = false;

        mIsAutoFocusDone = false;
        mIsPictureTaken = false;

        mIsStarted = isStarted;
    }

    private void takePicture() {
        int delayTime = getTakePictureDelayTime();
        // Even with the default delay of 0, the request goes through the handler and is sent
        // asynchronously.
        mHandler.sendEmptyMessageDelayed(MSG_TAKE_PICTURE, delayTime);
    }

    private boolean isNeedDoAutoFocus() {
        // Java masks int shift distances to 5 bits, so a count of 32 tests bit 0 again.
        return (mFocusDemand & (1 << mPictureTakenCount)) != 0;
    }

    private void processInteractCmd() {
        if (mPictureTakenCount >= mPictureTakenDemand) {
            MmiLog.warn(mLogTag, "processInteractCmd, has taken enough pictures, just return");
            return;
        }
        // The per-picture flags are cleared so the next picture repeats the focus-then-capture
        // sequence.
        mIsAutoFocusDone = false;
        mIsPictureTaken = false;

        if (isNeedDoAutoFocus()) {
            mCameraFeatureActionCallBack.onReceiveActionRequest(3);
        } else {
            takePicture();
        }
    }

    private CameraFeatureActionCallBack getDefaultCallBack() {
        return new CameraFeatureActionCallBack() {
            @Override
            public int onReceiveActionRequest(int ctrl) {
                int result = CameraConstants.UNDEFINED_RESULT_VALUE;
                MmiLog.warn(mLogTag, "onReceiveActionRequest, default implementation, ctrl = ",
                        ctrl, ", result = ", result);
                return result;
            }
        };
    }
}
