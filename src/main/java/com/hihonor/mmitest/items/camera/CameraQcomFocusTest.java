/*
 * Runs a camera focus check for one or more cameras listed in a capability string, one camera at a
 * time. For each camera, the lens is set to hyperfocal, a preview frame is taken after a run of
 * discarded frames, and a contrast score is computed over a 160x160 center window from 3x3 edge
 * gradients divided by the squared mean luma. Autofocus is then triggered and a second frame is
 * scored the same way. The first score must not exceed that camera's far threshold and the second
 * must reach its near threshold, both read from a config file in camera order. Scores go out as
 * big-data values, frames and edge maps are saved as .yuv files, and a private handler moves to
 * the next camera, finishes the item, or shows the failure.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.BigDataValue;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A measurement is driven by a flag sequence: startCameraFocusTest sets mIsFocusing and
 * mIsBeforeFocus, the first scored frame clears mIsBeforeFocus and starts autofocus, onAutoFocus
 * sets mIsAfterFocus, and the next scored frame clears it and calls checkTestResult, which clears
 * mIsFocusing.
 */
public class CameraQcomFocusTest extends CameraBase {
    /**
     * Frames skipped before each measurement. The counter restarts after each scored frame, so
     * with 15 the 16th eligible frame is scored, both before and after autofocus.
     */
    private static final int DISCARD_FRAME_NUM = 15;

    /**
     * Side of the square window, centered in the preview, over which contrast is measured.
     * Previews narrower or shorter than 160 pixels give INVALID_FRAME_SIZE_ERROR.
     */
    private static final int FRAME_IMAGE_WIDTH = 160;

    private static final int FRAME_IMAGE_HEIGHT = 160;

    /**
     * Step from one side of the 3x3 gradient kernel to the opposite side. It also shortens the
     * scan so the kernel stays inside the 160x160 window.
     */
    private static final int OFFSET_VALUE_2 = 2;

    private static final int DIVISOR_VALUE_TWO = 2;

    /**
     * Device name and item id attached to every BigDataValue this test sends.
     */
    private static final String CAMERA_AUTO_FOCUS_DEVICE_NAME = "MMI_CAMERA";

    private static final int CAMERA_AUTO_FOCUS_ITEM_ID = 703005001;

    /**
     * Appended to mTestTitle to form the big-data name for the before-focus score; the near
     * variant is used after autofocus.
     */
    private static final String CAMERA_AUTO_FOCUS_FAR_TEST_NAME = "farContrastPrimary";

    private static final String CAMERA_AUTO_FOCUS_NEAR_TEST_NAME = "nearContrastPrimary";

    private static final int CONTRAST_ERROR = -997;

    /**
     * Directory for saved preview frames and edge maps. writeFile creates only this last level, so
     * the log path above it must already exist.
     */
    private static final String FILE_DIR = MmiPropertyManager.getLogPath() + File.separator
            + "Camera_Qcom_Pictures" + File.separator;

    /**
     * File name prefixes placed after mTestTitle; the same prefix marks both the raw frame and its
     * edge maps from the same phase.
     */
    private static final String BEFORE_FOUCS_FILE_NAME = "Before_Focus_YUV_";

    private static final String AFTER_FOUCS_FILE_NAME = "After_Focus_YUV_";

    private static final String DEFAULT_TITLE = "Focus Test";

    /**
     * Camera id 0, used with DEFAULT_TITLE when the capability string is empty or reports
     * Unsupported.
     */
    private static final byte DEFAULT_CAMERA_MASK = 0;

    /**
     * System property selecting how a measurement is started: 0 or 1 uses the on-screen action
     * button, 2 uses the volume-down key, and an absent property reads as 1.
     */
    private static final String PROP_CAMERA_FOCUS_TEST_SWITCH_TYPE = "ro.mmi.camera_focus_test_switch_type";

    private static final String YUV_FORMAT_SUFFIX = ".yuv";

    /**
     * Big-data names longer than this stop the item. With the default title, "Focus Test" plus
     * "nearContrastPrimary" is 29 characters and passes.
     */
    private static final int BIG_DATA_TEST_NAME_MAX_LENGTH = 32;

    /**
     * Reused as a fourth view state for updateTestView next to the states 0 to 2 below, so it must
     * stay distinct from them.
     */
    private static final int BIG_DATA_TEST_NAME_OVERFLOW = 3;

    /**
     * Returned in place of a contrast score for a null frame or a zero dimension; -998 is returned
     * when the preview is smaller than the window.
     */
    private static final int INVALID_PARAMETER_ERROR = -1;

    private static final int INVALID_FRAME_SIZE_ERROR = -998;

    /**
     * Posted to mQcomUiHandler after a camera passes; stopTestItem removes it if it is still
     * pending.
     */
    private static final int MSG_START_NEXT_GROUP_TEST = 0;

    /**
     * View states passed to updateTestView: idle shows the hint and enables the button, testing
     * disables it, and failed shows the two scores in red.
     */
    private static final int TEST_STATE_IDLE = 0;

    private static final int TEST_STATE_TESTING = 1;

    private static final int TEST_STATE_FAILED = 2;

    private static final int HINT_TEXT_SIZE = 20;

    /**
     * Cameras to test, in configured order; entry i is paired with threshold entry i.
     */
    private List<CameraParameter> mCameraParamList = new LinkedList<>();

    // Focus factor xml path.

    private static final String THRESHOLD_FILE =
            "camera" + File.separator + "mmi7cm" + File.separator
                    + "mmi7cmConfig.xml";

    /**
     * Far and near thresholds per camera, appended in file order by parserThreshold. The list must
     * hold at least as many entries as mCameraParamList.
     */
    private List<CameraThresholdParameter> mThresholdParamList = new LinkedList<>();

    // Indexes into a "title:cameraId" camera parameter entry
    private static final int INDEX_CAMERA_FOCUS_TEST_TITLE = 0;

    private static final int INDEX_CAMERA_MASK = 1;

    /**
     * Used by initThreshold as a token count: the last token is read as the contrast method only
     * when there are more than this many tokens.
     */
    private static final int CONTRAST_METHOD_INDEX = 2;

    /**
     * Each camera entry must split into exactly this many parts at the colon.
     */
    private static final int CAMERA_PARAMETER_LENGTH = 2;

    /**
     * Minimum tokens in one threshold entry: far first, near second.
     */
    private static final int THRESHOLD_VALUE_LENGTH = 2;

    // Contrast method used when the configured value can't be parsed.

    private static final int DEFAULT_CONTRAST_METHOD = 1;

    /**
     * True from startCameraFocusTest until checkTestResult; it blocks a second start and gates
     * frame processing.
     */
    private boolean mIsFocusing = false;

    /**
     * False while a measurement is under way, so startNextTestItem refuses to leave the item until
     * the measurement completes or the item is stopped.
     */
    private boolean mIsFocusNormal = false;

    /**
     * Set when measuring starts and cleared after the hyperfocal frame is scored. It is still true
     * during getFrameContrast, which is how saveFrameedgeImage and sendBigDataValue pick the
     * before-focus names.
     */
    private boolean mIsBeforeFocus = false;

    /**
     * Set by the onAutoFocus callback whatever its result; cleared once the post-focus frame is
     * scored.
     */
    private boolean mIsAfterFocus = false;

    /**
     * Counts discarded frames toward DISCARD_FRAME_NUM; reset to 0 each time a frame is scored.
     */
    private int mCurrentNumber = 0;

    /**
     * Limits for the current camera. The start values make isFocusCheckPass fail if no threshold
     * entry is ever loaded, since almost any far score exceeds Integer.MIN_VALUE.
     */
    private int mFarThreshold = Integer.MIN_VALUE;

    private int mNearThreshold = Integer.MAX_VALUE;

    /**
     * 0 reads luma bytes as signed, any other value as unsigned. Set from the last threshold
     * token, falling back to 1 when it does not parse, and left at 0 when no method token is
     * present.
     */
    private int mFrameContrastMethod = 0;

    /**
     * Scores from the hyperfocal frame and the post-autofocus frame; -1 until measured, and shown
     * in the failed view.
     */
    private int mFarResult = -1;

    private int mNearResult = -1;

    private String mTestTitle = DEFAULT_TITLE;

    /**
     * Last name built by sendBigDataValue, kept so the overflow view can show it and its length.
     */
    private String mBigDataTestName = "";

    /**
     * Id of the camera under test, returned by getTestCameraId and used to reopen the device when
     * switching cameras.
     */
    private byte mTestCameraMask = DEFAULT_CAMERA_MASK;

    /**
     * Position in both mCameraParamList and mThresholdParamList; only ever advanced.
     */
    private int mIndexOfCameraList = 0;

    /**
     * Message ids distinct from MSG_START_NEXT_GROUP_TEST, handled only by mQcomUiHandler.
     */
    private static final int MSG_QCOM_FOCUS_TEST_FAILED = 107;

    private static final int MSG_QCOM_FOCUS_FAILED_BY_NAME_OVERFLOW = 108;

    /**
     * Handles this test's own messages: advancing to the next camera or finishing the item, and
     * the two failure views.
     */
    private Handler mQcomUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_START_NEXT_GROUP_TEST:
                    // When the current index is the last camera, every camera has passed: result 0
                    // is recorded and the base handler moves to the next item. Example: with two
                    // cameras, index 0 switches to camera 1 and index 1 finishes.
                    if (mIndexOfCameraList + 1 >= mCameraParamList.size()) {
                        int finalResult = 0;
                        MmiItemManager.setTestResult(finalResult,
                                getString(R.string.camera_qcom_focus_test));
                        MmiItemManager.setTestFinished();
                        Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
                        return;
                    }
                    switchToNextCameraFocusTestItem();
                    break;

                case MSG_QCOM_FOCUS_TEST_FAILED:
                    updateTestView(TEST_STATE_FAILED);
                    break;

                case MSG_QCOM_FOCUS_FAILED_BY_NAME_OVERFLOW:
                    updateTestView(BIG_DATA_TEST_NAME_OVERFLOW);
                    break;
                default:
                    MmiLog.error(mLogTag, "handleMessage fail, invalid message id");
                    break;
            }
        }
    };

    @Override
    protected void initTestParameter() {
        // The camera list and current entry are set before the base initialization runs, so from
        // then on getTestCameraId reports the first configured camera.
        mCameraParamList = getCameraParameterList();
        updateCurrentTestParameters();
        super.initTestParameter();
        initThreshold();
        // Fails the item when the camera config was malformed (empty list) or when some camera has
        // no threshold entry; for example, three cameras with two threshold entries fail here.
        if (MmiCommonUtil.isListEmpty(mCameraParamList)
                || (mCameraParamList.size() > mThresholdParamList.size())) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.CAMERA_FOCUS_TEST_CONFIG_INVALID, 0, "Camera Parameter Conf Invalid!")
                    .sendToTarget();
            return;
        }
        // Loads the thresholds for index 0 only once both lists are known to match.
        updateCurrentThresholdParameters();
    }

    @Override
    protected boolean initLayoutParameter() {
        super.initLayoutParameter();
        mSwitchType = MmiPropertyManager.getIntResult(PROP_CAMERA_FOCUS_TEST_SWITCH_TYPE, 1);
        MmiLog.info(mLogTag, "initLayoutParameter, mSwitchType = ", mSwitchType);
        // The button starts disabled; updateTestView enables it on the first preview frame through
        // processOnFirstFrame.
        if (mActionButton != null && (mSwitchType == 1 || mSwitchType == 0)) {
            mActionButton.setText(R.string.camera_focus_button_text);
            mActionButton.setVisibility(View.VISIBLE);
            mActionButton.setEnabled(false);
        }
        return true;
    }

    @Override
    public int getCaptureImagePreviewFormat() {
        // getFrameContrast indexes the bytes extracted from this format as luma rows of
        // previewWidth bytes each.
        return ImageFormat.YUV_420_888;
    }

    @Override
    protected boolean getCapturePreviewFrameOrNot() {
        return true;
    }

    private void initThreshold() {
        MmiLog.info(mLogTag, "initThreshold");
        String filePath = MmiFileUtil.getMmiResourceBasePath(THRESHOLD_FILE);
        String readStr = MmiFileUtil.readFile(filePath);
        // An absent or empty file leaves mThresholdParamList empty, which makes initTestParameter
        // fail the item.
        if (TextUtils.isEmpty(readStr)) {
            MmiLog.error(mLogTag, "initThreshold fail, the threshold is empty");
            return;
        }
        String[] readStrings;
        // Comma form: one "far near" entry per comma-separated part, with the last part holding
        // the contrast method. Example: "f=100 n=500,f=80 n=400,m=1" gives two threshold entries
        // and method 1.
        if (readStr.contains(",")) {
            readStrings = readStr.trim().split(",");
            for (int i = 0; i < readStrings.length - 1; i++) {
                String[] results = readStrings[i].split(" ");
                parserThreshold(results);
            }
        } else {
            // Whitespace form: a single camera entry from the first two tokens, with the last
            // token taken as the method when there are at least three tokens.
            readStrings = readStr.trim().split("\\s");
            parserThreshold(readStrings);
        }
        if (readStrings.length > CONTRAST_METHOD_INDEX) {
            // Only the text after the first '=' is parsed; with no '=' the whole token is parsed.
            String methodString = readStrings[readStrings.length - 1];
            mFrameContrastMethod = MmiCommonUtil.parseInt(
                    methodString.substring(methodString.indexOf("=") + 1),
                    DEFAULT_CONTRAST_METHOD);
            MmiLog.info(mLogTag, "initThreshold, mFrameContrastMethod = ", mFrameContrastMethod);
        }
    }

    @Override
    protected int getTestCameraId() {
        return mTestCameraMask;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.CAMERA_FOCUS_OPEN_FAILED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        // Focus is driven by executeAutoFocus after the first frame is scored, not by touch.
        return false;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.CAMERA_FOCUS_POWER_KEY_IS_PRESSED;
    }

    @Override
    public void onAutoFocus(int focusResult) {
        // Any focus result, success or not, only marks the next scored frame as the post-focus
        // one.
        MmiLog.info(mLogTag, "onAutoFocus is overwrite");
        mIsAfterFocus = true;
    }

    @Override
    protected void processOnFirstFrame() {
        // Enables the start control once preview frames arrive.
        super.processOnFirstFrame();
        updateTestView(TEST_STATE_IDLE);
    }

    @Override
    public void onProcessPreviewFrame(Image image) {
        if (image == null) {
            MmiLog.error(mLogTag, "onProcessPreviewFrame returned for image is null.");
            return;
        }

        // Frames are scored only between a start and its result, and only while a phase is
        // pending. Frames in between, such as those during autofocus, are dropped without
        // advancing the discard counter.
        if (!mIsFocusing || (!mIsBeforeFocus && !mIsAfterFocus)) {
            MmiLog.error(mLogTag, "onProcessPreviewFrame abort, mIsFocusing: ",
                    mIsFocusing, ", mIsBeforeFocus: ", mIsBeforeFocus,
                    ", mIsAfterFocus: ", mIsAfterFocus);
            return;
        }

        // discard unstable frames

        if (mCurrentNumber < DISCARD_FRAME_NUM) {
            // The counter goes from 0 to 14 on dropped frames; at 15 the else branch resets it and
            // the frame is scored, so each phase waits 15 frames.
            mCurrentNumber = mCurrentNumber + 1;
            MmiLog.info(mLogTag, "onProcessPreviewFrame, discard the unstable  frames");
            return;
        } else {
            mCurrentNumber = 0;
        }
        byte[] imageBytes = getCameraFeatureManager().getNvDataFromImage(image);

        if (imageBytes.length == 0) {
            MmiLog.info(mLogTag, "onProcessPreviewFrame fail, imageBytes is null");
            return;
        }
        String currentTime = getCurrentTime();
        // Scoring runs while the phase flag is still set, which saveFrameedgeImage relies on to
        // name its edge maps.
        int frameContrast = getFrameContrast(imageBytes,
                image.getWidth(), image.getHeight());
        String fileName = "None";
        if (mIsBeforeFocus) {
            fileName = mTestTitle + BEFORE_FOUCS_FILE_NAME;
            // sendBigDataValue must run before the flag is cleared, because it reads
            // mIsBeforeFocus to choose the far name and threshold.
            sendBigDataValue(frameContrast);
            mIsBeforeFocus = false;
            mFarResult = frameContrast;
            // Starts autofocus; the post-focus phase begins when onAutoFocus reports back.
            executeAutoFocus();
        } else if (mIsAfterFocus) {
            fileName = mTestTitle + AFTER_FOUCS_FILE_NAME;
            sendBigDataValue(frameContrast);
            mIsAfterFocus = false;
            mNearResult = frameContrast;
            checkTestResult();
        } else {
            MmiLog.error(mLogTag, "onProcessPreviewFrame, invalid focus state");
        }

        MmiLog.info(mLogTag, fileName, " frame contrast is: ", frameContrast);

        // A file is written only when one of the two phases scored this frame. The name is the
        // title, the phase prefix, the timestamp, "_" plus the score (for example "_256"), and
        // ".yuv".
        if (!"None".equals(fileName)) {
            File targetFile = new File(
                    FILE_DIR + fileName + currentTime + "_" + frameContrast + YUV_FORMAT_SUFFIX);
            writeFile(imageBytes, targetFile);
        }
    }

    private void parserThreshold(String[] readStrings) {
        // Entries with fewer than two tokens add nothing, and initTestParameter then fails the
        // item if the cameras outnumber the remaining entries.
        if (readStrings.length < THRESHOLD_VALUE_LENGTH) {
            MmiLog.error(mLogTag, "initThreshold fail, invalid data length: ",
                    readStrings.length);
            return;
        }
        String farFc = readStrings[0];
        String nearFc = readStrings[1];
        // Unparseable values fall back to extremes that cannot fail: near to Integer.MIN_VALUE and
        // far to Integer.MAX_VALUE, so that side of isFocusCheckPass always passes.
        int nearFcValue = MmiCommonUtil.parseInt(nearFc.substring(nearFc.indexOf("=") + 1),
                Integer.MIN_VALUE);
        int farFcValue = MmiCommonUtil.parseInt(farFc.substring(farFc.indexOf("=") + 1),
                Integer.MAX_VALUE);
        mThresholdParamList.add(new CameraThresholdParameter(farFcValue, nearFcValue));
        MmiLog.info(mLogTag, "initThreshold, mNearFc = ", nearFcValue, ", mFearFc = ", farFcValue);
    }

    private void sendBigDataValue(int frameContrast) {
        // Only the threshold of the current phase is reported, the far limit as the maximum before
        // focus and the near limit as the minimum after focus; the other side stays NA.
        String farThreshold = "NA";
        String nearThreshold = "NA";
        if (mIsBeforeFocus) {
            farThreshold = mFarThreshold + "";
            mBigDataTestName = "" + mTestTitle + CAMERA_AUTO_FOCUS_FAR_TEST_NAME;
        } else if (mIsAfterFocus) {
            nearThreshold = mNearThreshold + "";
            mBigDataTestName = "" + mTestTitle + CAMERA_AUTO_FOCUS_NEAR_TEST_NAME;
        } else {
            MmiLog.error(mLogTag, "sendBigDataValue, invalid focus state");
        }
        // Example: a 14-character title plus "nearContrastPrimary" (19) gives 33, over the 32
        // limit, so the item stops and the overflow view is shown.
        if (mBigDataTestName.length() > BIG_DATA_TEST_NAME_MAX_LENGTH) {
            Message.obtain(mQcomUiHandler, MSG_QCOM_FOCUS_FAILED_BY_NAME_OVERFLOW).sendToTarget();
            stopTestItem();
            return;
        }
        BigDataValue bigDataValue = new BigDataValue(
                CAMERA_AUTO_FOCUS_ITEM_ID, CAMERA_AUTO_FOCUS_DEVICE_NAME,
                mBigDataTestName, String.valueOf(frameContrast));
        bigDataValue.setThresholdMin(nearThreshold);
        bigDataValue.setThresholdMax(farThreshold);
        MmiNativeManager.sendBigDataValue(bigDataValue);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Clicks start a measurement only in the button modes; mode 2 ignores them here.
        if (mSwitchType == 0 || mSwitchType == 1) {
            trySwitch();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(mLogTag, "onKeyDown, keyCode = ", keyCode);
        // Repeated key events are consumed without action, so holding a key starts at most one
        // measurement.
        if (event != null && event.getRepeatCount() <= 0) {
            // In mode 2, volume down starts a measurement unless the item is already finished.
            if (mSwitchType == 2 && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    && !MmiItemManager.isTestFinished()) {
                trySwitch();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private void trySwitch() {
        MmiLog.info(mLogTag, "trySwitch");
        // Marks the item unfinished again, so a retry after a failure counts as a new run.
        MmiItemManager.setTestUnfinished();
        updateTestView(TEST_STATE_TESTING);
        startCameraFocusTest();
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Lets startNextTestItem leave the item even if a measurement was in progress.
        mIsFocusNormal = true;
        mQcomUiHandler.removeMessages(MSG_START_NEXT_GROUP_TEST);
    }

    @Override
    protected void startNextTestItem() {
        // Leaving the item needs a running preview and no measurement under way; otherwise a hint
        // is shown and the item stays.
        if (mIsPreviewing && mIsFocusNormal) {
            super.startNextTestItem();
            return;
        }
        MmiLog.info(mLogTag, "startNextTestItem, show uncompleted hint for mIsPreviewing is "
                + mIsPreviewing + ";mIsFocusNormal is " + mIsFocusNormal);
        showUncompletedToast();
    }

    private void startCameraFocusTest() {
        // Ignored while a measurement is running or before preview starts, so repeated presses do
        // not restart the phases.
        if (!mIsFocusing && mIsPreviewing) {
            MmiLog.info(mLogTag, "startCameraFocusTest");
            // Hyperfocal gives the far-focus reference frame; if the camera rejects it, the item
            // fails as a software error.
            boolean isFocusSuccess = getCameraFeatureManager().setFocusTypeToHyperfocal();
            if (!isFocusSuccess) {
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                return;
            }
            mIsFocusNormal = false;
            mIsFocusing = true;
            mIsBeforeFocus = true;
        } else {
            MmiLog.info(mLogTag,
                    "startCameraFocusTest abort for mIsFocusing is "
                            + mIsFocusing + ";mIsPreviewing is "
                            + mIsPreviewing);
        }
    }

    private void checkTestResult() {
        MmiLog.info(mLogTag, "checkTestResult");
        // Clearing mIsFocusing allows a new start and makes further frames drop until then.
        mIsFocusing = false;
        mIsFocusNormal = true;
        // A pass posts the next camera. A fail records the error and shows the scores, and the
        // enabled button lets the same camera be retried.
        if (isFocusCheckPass()) {
            mQcomUiHandler.sendEmptyMessage(MSG_START_NEXT_GROUP_TEST);
        } else {
            MmiItemManager.setTestResult(MmiErrorCode.CAMERA_FOCUS_AUTO_CHECK_FAIL,
                    getString(R.string.camera_qcom_focus_test), null);
            Message.obtain(mQcomUiHandler, MSG_QCOM_FOCUS_TEST_FAILED).sendToTarget();
        }
    }

    private boolean isFocusCheckPass() {
        // Passes when the hyperfocal score is at most the far threshold and the focused score is
        // at least the near threshold. Example with far 100 and near 500: scores 80 and 620 pass,
        // 120 and 620 fail, and 80 and 450 fail.
        if (mFarResult > mFarThreshold || mNearResult < mNearThreshold) {
            MmiLog.info(mLogTag, "isFocusCheckPass false, camera Qcom focus test fail");
            return false;
        } else {
            MmiLog.info(mLogTag, "isFocusCheckPass true, camera Qcom focus test pass");
            return true;
        }
    }

    private List<CameraParameter> getCameraParameterList() {
        MmiLog.info(mLogTag, "getCameraParameterList");
        List<CameraParameter> retList = new LinkedList<>();
        List<CameraParameter> retEmptyList = new LinkedList<>();
        String cameraParaStr = getCameraFeatureManager().getStringValueFromCapabilityTag(
                CameraConstants.HN_AF_MMI_MACRO_CONF);
        // An empty or Unsupported capability value falls back to one camera with the default title
        // and id 0.
        if (cameraParaStr.isEmpty() || "Unsupported".equals(cameraParaStr)) {
            MmiLog.error(mLogTag, "getCameraParameterList,error config");
            retList.add(new CameraParameter(DEFAULT_TITLE, DEFAULT_CAMERA_MASK));
            return retList;
        }
        // Expected format is "title:id,title:id"; for example, "A:0,B:2" gives two entries with
        // ids 0 and 2.
        String[] cameraParaStrings = cameraParaStr.split(",");
        for (String s : cameraParaStrings) {
            String[] splitResults = s.split(":");
            // Any malformed entry discards the whole list, and the empty result makes
            // initTestParameter fail the item.
            if (splitResults.length != CAMERA_PARAMETER_LENGTH) {
                MmiLog.error(mLogTag, "cameraPara is invalid!");
                return retEmptyList;
            }
            // -1 is the parse-failure value, so an entry whose id is literally -1 is rejected too.
            byte cameraId = MmiCommonUtil.parseByte(splitResults[INDEX_CAMERA_MASK],
                    (byte) -1);
            if (cameraId == -1) {
                return retEmptyList;
            }
            retList.add(
                    new CameraParameter(splitResults[INDEX_CAMERA_FOCUS_TEST_TITLE].trim(),
                            cameraId));
        }
        return retList;
    }

    private void switchToNextCameraFocusTestItem() {
        MmiLog.info(mLogTag, "switchToNextCameraFocusTestItem");
        // The index advances first so the parameter and threshold lookups below pick the next
        // camera.
        mIndexOfCameraList += 1;
        getCameraFeatureManager().cancelAutoFocus();
        updateCurrentTestParameters();
        updateTestView(TEST_STATE_IDLE);
        updateCurrentThresholdParameters();
        // The old device is released and a new feature manager is built for the new id. It gets
        // the same callback, output sizes and preview surface before the camera is opened and
        // preview restarts.
        getCameraFeatureManager().releaseCameraDevice();
        mCameraFeaturesManager = null;
        mCameraFeaturesManager = new MmiCameraFeatureManager(this, mTestCameraMask);
        mCameraFeaturesManager.setCameraStateCallback(this);
        getCameraFeatureManager().setCameraOutputSizes(mPreviewTextureView, getTargetPictureSize(),
                getCapturePreviewFrameOrNot(), getIsCaptureNeededOrNot());
        getCameraFeatureManager().openCameraDevice(mTestCameraMask);
        getCameraFeatureManager().restartPreview();
    }

    private void updateCurrentTestParameters() {
        // An out-of-range index keeps the previous title and id.
        if (mIndexOfCameraList < mCameraParamList.size()) {
            mTestTitle = mCameraParamList.get(mIndexOfCameraList).mCameraTitle;
            mTestCameraMask = mCameraParamList.get(mIndexOfCameraList).mCameraMask;
        }
        MmiLog.info(mLogTag, "getCurrentTestParameters, mIndexOfCameraList:", mIndexOfCameraList,
                ", mTestTitle: ", mTestTitle, ", mTestCameraMask: ", mTestCameraMask);
    }

    private void executeAutoFocus() {
        MmiLog.info(mLogTag, "executeAutoFocus");
        // Switches from hyperfocal to auto AF mode, clears the manual focus state and fires an AF
        // trigger before starting focus; onAutoFocus then sets mIsAfterFocus.
        getCameraFeatureManager()
                .setCameraPreviewParameter(CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_AUTO);
        getCameraFeatureManager().setManualFocusState((byte) 0x0);
        getCameraFeatureManager().setAutoFocusMode(CaptureRequest.CONTROL_AF_TRIGGER_START);
        startAutoFocus();
    }

    private void updateTestView(int state) {
        // Does nothing until the base layout views exist.
        if (mActionButton == null || mHintTextView == null || mAutoFocusImageView == null) {
            MmiLog.error(mLogTag, "updateTestView fail, view component is invalid");
            return;
        }
        MmiLog.info(mLogTag, "updateTestView, test state: ", state);
        switch (state) {
            case TEST_STATE_IDLE:
                mAutoFocusImageView.setVisibility(View.VISIBLE);
                mAutoFocusImageView.setImageResource(R.drawable.auto_focus);
                mHintTextView.setVisibility(View.VISIBLE);
                mHintTextView.setTextSize(HINT_TEXT_SIZE);
                mHintTextView.setTextColor(Color.YELLOW);
                mHintTextView.setText(R.string.camera_focus_hint);
                mTitleTextView.setText(mTestTitle);
                mTitleTextView.setVisibility(View.VISIBLE);
                if (mSwitchType == 0 || mSwitchType == 1) {
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setText(R.string.camera_focus_button_text);
                    mActionButton.setEnabled(true);
                }
                break;

            case TEST_STATE_TESTING:
                mActionButton.setEnabled(false);
                mHintTextView.setText("");
                mAutoFocusImageView.setImageResource(R.drawable.auto_focus);
                break;

            case TEST_STATE_FAILED:
                mAutoFocusImageView.setImageResource(R.drawable.auto_focus_red);
                mActionButton.setEnabled(true);
                mHintTextView.setTextColor(Color.RED);
                StringBuilder builder = new StringBuilder(getString(R.string.camera_focus_failed))
                        .append(System.lineSeparator()).append("FC: ").append(mFarResult)
                        .append(System.lineSeparator()).append("NC:").append(mNearResult);
                mHintTextView.setText(builder.toString());
                break;

            // Shows the overflowing name and its length and hides the button and focus icon, so no
            // retry is offered.
            case BIG_DATA_TEST_NAME_OVERFLOW:
                showOverflowNameInfo();
                break;
            default:
                MmiLog.warn(mLogTag, "Invalid test state");
                break;
        }
    }

    private void showOverflowNameInfo() {
        mAutoFocusImageView.setVisibility(View.INVISIBLE);
        mActionButton.setVisibility(View.INVISIBLE);
        mHintTextView.setTextColor(Color.RED);
        StringBuilder lengthbuilder = new StringBuilder(getString(R.string.camera_focus_failed))
                .append(System.lineSeparator()).append("because length is overflow: ")
                .append(mBigDataTestName.length()).append(System.lineSeparator())
                .append(mBigDataTestName);
        mHintTextView.setText(lengthbuilder.toString());
    }

    private String getCurrentTime() {
        // One-second resolution, in the pattern year-month-day-hour-minute-second. Writes with the
        // same name within one second replace each other, because writeFile deletes an existing
        // file.
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return simpleDateFormat.format(nowTime);
    }

    private int getFrameContrast(byte[] frames, int previewWidth, int previewHeight) {
        if (frames == null) {
            MmiLog.error(mLogTag, "getFrameContrast fail, the frames is null.");
            return INVALID_PARAMETER_ERROR;
        }
        if (previewWidth == 0 || previewHeight == 0) {
            MmiLog.error(mLogTag,
                    "getFrameContrast fail,the previewWidth or previewHeight is illegal.");
            return INVALID_PARAMETER_ERROR;
        }

        // Top-left corner of the centered window. Example: 640x480 gives left 320-80=240 and top
        // 240-80=160, while a 120-pixel-wide preview gives left -20 and returns -998.
        int left = previewWidth / DIVISOR_VALUE_TWO - FRAME_IMAGE_WIDTH / DIVISOR_VALUE_TWO;
        int top = previewHeight / DIVISOR_VALUE_TWO - FRAME_IMAGE_HEIGHT / DIVISOR_VALUE_TWO;
        if (left < 0 || top < 0) {
            MmiLog.error(mLogTag, "getFrameContrast fail, focus area is invalid");
            return INVALID_FRAME_SIZE_ERROR;
        }

        MmiLog.info(mLogTag, "getFrameContrast, previewWidth: ",
                previewWidth, ", previewHeight: ", previewHeight, ", focus area: ",
                left, top, FRAME_IMAGE_WIDTH, FRAME_IMAGE_HEIGHT);
        return getFrameCalculationResult(frames, previewWidth, left, top);
    }

    private int getFrameCalculationResult(byte[] frames, int previewWidth, int left, int top) {
        // The edge energy is computed first, and this step also saves the edge maps.
        long edgeValue = getEdgeValue(frames, previewWidth, left, top);
        int averageY = 0;
        // Method 0 sums the bytes as signed, so luma of 128 or more counts as negative; method 1
        // converts them to 0 to 255. Both sum the same window, with row r and column c at
        // previewWidth*(top+r)+left+c.
        if (mFrameContrastMethod == 0) {
            int firstLineHeader = previewWidth * top + left;
            for (int i = 0; i < FRAME_IMAGE_WIDTH * FRAME_IMAGE_HEIGHT; i++) {
                averageY += frames[firstLineHeader + i / FRAME_IMAGE_WIDTH * previewWidth + i % FRAME_IMAGE_WIDTH];
            }
        } else {
            int firstLineHeader = previewWidth * top + left;
            for (int i = 0; i < FRAME_IMAGE_HEIGHT; i++) {
                for (int j = 0; j < FRAME_IMAGE_WIDTH; j++) {
                    averageY += Byte.toUnsignedInt(frames[firstLineHeader + j]);
                }
                firstLineHeader += previewWidth;
            }
        }
        // Integer mean over the 25,600 window pixels; the sum fits in an int, since 25,600*255 =
        // 6,528,000 at most.
        averageY /= FRAME_IMAGE_WIDTH * FRAME_IMAGE_HEIGHT;
        int result;
        if (averageY != 0) {
            // Dividing by the squared mean offsets overall brightness, since the squared gradients
            // grow with its square. Example: an edge sum of 2,560,000 and a mean of 100 give 256.
            // A zero mean keeps the raw edge sum.
            result = (int) (edgeValue / (averageY * averageY));
        } else {
            result = (int) edgeValue;
        }
        MmiLog.info(mLogTag, "getFrameCalculationResult, result: ", result,
                ", averageY: ", averageY);
        return result;
    }

    private long getEdgeValue(byte[] frame, int previewWidth, int left, int top) {
        long result = 0;
        // Start offsets of the three rows of a sliding 3x3 block, at window rows i, i+1 and i+2;
        // each outer step moves all three down one preview row.
        int firstLineHeader = previewWidth * top + left;
        int secondLineHeader = firstLineHeader + previewWidth;
        int thirdLineHeader = secondLineHeader + previewWidth;
        int i;
        int j;
        int edgeValueX;
        int edgeValueY;
        // Edge maps are written into copies, so the frame used for the luma mean stays unchanged;
        // positions not written keep their original bytes.
        byte[] frameEdgesX = frame.clone();
        byte[] frameEdgesY = frame.clone();
        // There are 158 by 158 block positions, so the kernel, which reaches two columns and two
        // rows ahead, stays inside the 160x160 window.
        for (i = 0; i < FRAME_IMAGE_HEIGHT - OFFSET_VALUE_2; i++) {
            for (j = 0; j < FRAME_IMAGE_WIDTH - OFFSET_VALUE_2; j++) {
                if (mFrameContrastMethod == 0) {
                    // Horizontal gradient is the right column minus the left column, weighted 1,
                    // 2, 1 down the rows. Vertical gradient is the bottom row minus the top row,
                    // weighted 1, 2, 1 across. Each absolute value is divided by 4; for example, a
                    // step of 100 across the block gives 400/4 = 100.
                    edgeValueX = Math.abs(frame[firstLineHeader + j + OFFSET_VALUE_2]
                            + (frame[secondLineHeader + j + OFFSET_VALUE_2] << 1)
                            + frame[thirdLineHeader + j + OFFSET_VALUE_2]
                            - frame[firstLineHeader + j]
                            - (frame[secondLineHeader + j] << 1)
                            - frame[thirdLineHeader + j]) >> 2;
                    edgeValueY = Math.abs(frame[thirdLineHeader + j]
                            + (frame[thirdLineHeader + j + 1] << 1)
                            + frame[thirdLineHeader + j + OFFSET_VALUE_2]
                            - frame[firstLineHeader + j]
                            - (frame[firstLineHeader + j + 1] << 1)
                            - frame[firstLineHeader + j + OFFSET_VALUE_2]) >> 2;
                } else {
                    // Same kernel on values from 0 to 255, so each gradient is at most 255.
                    edgeValueX = Math.abs(Byte.toUnsignedInt(frame[firstLineHeader + j + OFFSET_VALUE_2])
                            + (Byte.toUnsignedInt(frame[secondLineHeader + j + OFFSET_VALUE_2]) << 1)
                            + Byte.toUnsignedInt(frame[thirdLineHeader + j + OFFSET_VALUE_2])
                            - Byte.toUnsignedInt(frame[firstLineHeader + j])
                            - (Byte.toUnsignedInt(frame[secondLineHeader + j]) << 1)
                            - Byte.toUnsignedInt(frame[thirdLineHeader + j])) >> 2;
                    edgeValueY = Math.abs(Byte.toUnsignedInt(frame[thirdLineHeader + j])
                            + (Byte.toUnsignedInt(frame[thirdLineHeader + j + 1]) << 1)
                            + Byte.toUnsignedInt(frame[thirdLineHeader + j + OFFSET_VALUE_2])
                            - Byte.toUnsignedInt(frame[firstLineHeader + j])
                            - (Byte.toUnsignedInt(frame[firstLineHeader + j + 1]) << 1)
                            - Byte.toUnsignedInt(frame[firstLineHeader + j + OFFSET_VALUE_2])) >> 2;
                }
                // Each gradient is stored at the block's top row and middle column, truncated to a
                // byte.
                frameEdgesX[firstLineHeader + j + 1] = (byte) edgeValueX;
                frameEdgesY[firstLineHeader + j + 1] = (byte) edgeValueY;
                // Summed as a long because, with up to 255 per gradient, 158*158 positions can
                // reach about 3.2 billion, past the int range.
                result += edgeValueX * edgeValueX + edgeValueY * edgeValueY;
            }
            firstLineHeader += previewWidth;
            secondLineHeader += previewWidth;
            thirdLineHeader += previewWidth;
        }
        saveFrameedgeImage(frameEdgesX, frameEdgesY);
        return result;
    }

    private void saveFrameedgeImage(byte[] frameEdgesX, byte[] frameEdgesY) {
        String currentTime = getCurrentTime();
        File targetFile;
        // mIsBeforeFocus is still set while the before-focus frame is scored, so it selects the
        // prefix here; any other call is named as after-focus.
        if (mIsBeforeFocus) {
            targetFile = new File(FILE_DIR + mTestTitle + BEFORE_FOUCS_FILE_NAME
                    + "frameEdgesX"
                    + currentTime + YUV_FORMAT_SUFFIX);
            writeFile(frameEdgesX, targetFile);
            targetFile = new File(FILE_DIR + mTestTitle + BEFORE_FOUCS_FILE_NAME
                    + "frameEdgesY"
                    + currentTime + YUV_FORMAT_SUFFIX);
            writeFile(frameEdgesY, targetFile);
        } else {
            targetFile = new File(FILE_DIR + mTestTitle + AFTER_FOUCS_FILE_NAME
                    + "frameEdgesX"
                    + currentTime + YUV_FORMAT_SUFFIX);
            writeFile(frameEdgesX, targetFile);
            targetFile = new File(FILE_DIR + mTestTitle + AFTER_FOUCS_FILE_NAME
                    + "frameEdgesY"
                    + currentTime + YUV_FORMAT_SUFFIX);
            writeFile(frameEdgesY, targetFile);
        }
    }

    private void writeFile(byte[] imageBytes, File file) {
        FileOutputStream outputStream = null;
        File parentFile = file.getParentFile();

        // Nothing is written without a parent directory, and mkdir creates only one level.
        if (parentFile == null) {
            MmiLog.error(mLogTag, "writeFile abort, parent file is null");
            return;
        }
        if (!parentFile.exists()) {
            boolean mkdirResult = parentFile.mkdir();
            if (!mkdirResult) {
                MmiLog.error(mLogTag, "writeFile fail, make parent dir fail");
                return;
            }
        }
        try {
            // An existing file of the same name is replaced.
            if (file.exists()) {
                boolean isDeleted = file.delete();
                MmiLog.info(mLogTag, "writeFile, delete picture result: ", isDeleted);
            }
            if (file.createNewFile()) {
                outputStream = new FileOutputStream(file);
                outputStream.write(imageBytes);
                outputStream.flush();
                MmiLog.info(mLogTag, "writeFile, picture data is saved");
            } else {
                MmiLog.error(mLogTag, "writeFile fail, failed to create file!");
            }

        } catch (IOException e) {
            MmiLog.error(mLogTag, "writeFile fail, IO error");
        } finally {
            // The stream is closed whether writing succeeded or threw.
            MmiFileUtil.closeFileStream(outputStream);
        }
    }

    private void updateCurrentThresholdParameters() {
        // An out-of-range index keeps the previous limits.
        if (mThresholdParamList != null && mIndexOfCameraList < mThresholdParamList.size()) {
            mFarThreshold = mThresholdParamList.get(mIndexOfCameraList).mFarThreshold;
            mNearThreshold = mThresholdParamList.get(mIndexOfCameraList).mNearThreshold;
        }
        MmiLog.info(mLogTag, "updateCurrentThresholdParameters, mIndexOfCameraThresholdList:",
                mIndexOfCameraList, ", mFarThreshold: ", mFarThreshold,
                ", mNearThreshold: ", mNearThreshold);
    }

    /**
     * One parsed "title:id" entry: the title is shown in the view and used in names, and the id is
     * the camera to open.
     */
    private class CameraParameter {
        private String mCameraTitle;

        private byte mCameraMask;

        CameraParameter(String testTitle, byte cameraMask) {
            mCameraTitle = testTitle;
            mCameraMask = cameraMask;
        }
    }

    /**
     * Limits for one camera from one threshold entry: far applies before focus and near after it.
     */
    private class CameraThresholdParameter {
        private int mFarThreshold;

        private int mNearThreshold;

        CameraThresholdParameter(int farThreshold, int nearThreshold) {
            mFarThreshold = farThreshold;
            mNearThreshold = nearThreshold;
        }
    }
}
