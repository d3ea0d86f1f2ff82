/*
 * Runs a factory gray-value check over a configured list of cameras. For each camera the user
 * presses volume down a set number of times, and each press takes a picture after a delay. Once
 * enough pictures exist, preview results are read until the camera feature manager gives a
 * verdict. On an AMOLED panel a full-screen picture is shown at brightness 255, and on foldable
 * devices a camera can lock a fold or expand display mode. Shared counters and flags pace key,
 * capture and preview callbacks; a zero verdict moves to the next camera through mHandler, and
 * stopTestItem restores brightness and display mode.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PictureGrayValueTest extends CameraBase {
    /**
     * Fallback picture name, used when a camera's config entry carries no fold or expand suffix.
     */
    private static final String PICTURE_NAME = "lightleak.png";
    private static final String PICTURE_PATH = "factory" + File.separator + "Pictures"
            + File.separator + "Lightleak" + File.separator;
    private static final int DEFAULT_CAPACITY = 5;
    /**
     * Each ';'-separated entry must split on ',' into exactly two parts, and its camera part on
     * '_' into at most two.
     */
    private static final int CAMERA_PARAMETER_LENGTH = 2;
    private static final int INDEX_CAMERA_ID = 0;
    private static final int INDEX_SCREEN_STATE = 1;
    private static final String EXTRA_AMOLED = "amoled";

    /**
     * Maps a camera entry's screen-state suffix to the display mode passed to
     * HwFoldScreenManagerEx.lockDisplayMode; 0 is kept free to mean an unknown suffix.
     */
    private static final Map<String, Integer> SCREEN_STATE_MAP = new HashMap<>();
    private static final Map<Integer, String> SCREEN_STATE_PICTURE_PATH_MAP = new HashMap<>();
    /**
     * mCameraIdList and mVolumeDownKeyPressTimesList are parallel, both indexed by
     * mIndexOfTestItem, so a camera id and its press count share one index.
     */
    private final List<Byte> mCameraIdList = new ArrayList<>(DEFAULT_CAPACITY);
    /**
     * Only cameras whose entry has a known suffix appear here and in mPictureFilePathMap; the rest
     * keep the current display mode and use PICTURE_NAME.
     */
    private final Map<Byte, Integer> mScreenStateMap = new HashMap<>(DEFAULT_CAPACITY);
    private final Map<Byte, String> mPictureFilePathMap = new HashMap<>(DEFAULT_CAPACITY);
    private final List<Integer> mVolumeDownKeyPressTimesList = new ArrayList<>(DEFAULT_CAPACITY);
    /**
     * Position of the press count within a ','-split entry; it equals INDEX_SCREEN_STATE but
     * applies to a different split.
     */
    private static final int INDEX_VOLUME_DOWN_PRESS_TIMES = 1;
    private static final int MSG_START_NEXT_CAMERA_GRAY_VALUE_CHECK = 0;
    private String mPictureFilePath = null;
    private boolean mIsOledScreen = false;
    /**
     * Camera under test; starts at 1 and is overwritten from mCameraIdList by getCurrentCameraId.
     */
    private byte mCurrentCameraId = 1;
    /**
     * True from a volume-down press until the first frame of the restarted preview, so presses
     * made during a capture are ignored.
     */
    private boolean mIsTakePicture = false;
    /**
     * Set once a verdict is read so later preview frames don't report it again; cleared on each
     * accepted press.
     */
    private boolean mIsGrayValueChecked = false;
    /**
     * Pictures taken for the current camera; reset to 0 when switching cameras.
     */
    private int mVolumeDownKeyPressCount = 0;
    private int mVolumeDownKeyPressTimesExpected = 0;
    /**
     * Delay in milliseconds between an accepted press and MSG_TAKE_PICTURE, read from the camera
     * capability.
     */
    private int mDelayTimeOfTakingPicture = 0;
    /**
     * Display mode from before the test, restored in stopTestItem; only read when mIsFoldable is
     * true.
     */
    private int mPreviousScreenState;
    /**
     * Restored in stopTestItem, but only once initTestParameter has forced the brightness to 255.
     */
    private int mPreviousScreenBrightness = 102; // default screen_brightness is 40%
    private boolean mIsBrightnessChanged = false;
    /**
     * Index into the parallel config lists; only switchToNextCameraTest advances it.
     */
    private int mIndexOfTestItem = 0;
    private boolean mIsFoldable;
    private ImageView mImageView;
    /**
     * Runs the switch to the next camera from this handler's queue instead of inside the preview
     * callback; checkGrayValueCheckResult posts the message and stopTestItem removes any pending
     * one.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            MmiLog.info(mLogTag,
                    "handleMessage, message id: ", msg.what);
            if (msg.what == MSG_START_NEXT_CAMERA_GRAY_VALUE_CHECK) {
                switchToNextCameraTest();
            }
        }
    };

    static {
        Integer foldState = 2;
        SCREEN_STATE_MAP.put("fold", foldState);
        SCREEN_STATE_PICTURE_PATH_MAP.put(foldState, "lightleak_fold.png");
        Integer expandState = 1;
        SCREEN_STATE_MAP.put("expand", expandState);
        SCREEN_STATE_PICTURE_PATH_MAP.put(expandState, "lightleak_expand.png");
    }

    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.PICTURE_GRAY_VALUE_TEST_OPEN_CAMERA_FAILD;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.PICTURE_GRAY_VALUE_TEST_POWER_KEY_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    @Override
    protected void addWindowFlags() {
        super.addWindowFlags();
        MmiCondition.setFullScreen(getWindow());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        MmiLog.info(mLogTag, "onSurfaceTextureAvailable");
        // Opens mCurrentCameraId rather than getTestCameraId(); a failure sends MSG_TEST_FAILED
        // with the open-failed code as arg1.
        mCameraFeaturesManager = new MmiCameraFeatureManager(this, mCurrentCameraId);
        mCameraFeaturesManager.setCameraStateCallback(this);
        getCameraFeatureManager().setCameraOutputSizes(mPreviewTextureView, getTargetPictureSize(),
                getCapturePreviewFrameOrNot(), getIsCaptureNeededOrNot());
        boolean isSuccess = getCameraFeatureManager().openCameraDevice();
        if (!isSuccess) {
            MmiLog.error(mLogTag, "onSurfaceTextureAvailable fail, open camera device "
                    + "process ERROR!!!");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getCameraOpenFailedErrorCode(), 0,
                            getString(R.string.camera_open_failed)).sendToTarget();
        }
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        // init camera para: CameraID_ExpectedScreenState, PressTimesExpected
        if (!initTestParameterList()) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.PICTURE_GRAY_VALUE_TEST_INVALID_CONF, 0,
                    "Invalid Test Conf!").sendToTarget();
            return;
        }
        // The current brightness is saved before 255 is forced so stopTestItem can put it back; if
        // it can't be read, the test fails without changing it.
        try {
            mPreviousScreenBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException exception) {
            MmiLog.error(mLogTag, "initTestParameter, setting not found error: "
                    +  Settings.System.SCREEN_BRIGHTNESS);
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0,
                    "Can not get " + "screen brightness!").sendToTarget();
            return;
        }
        MmiLog.info(mLogTag, "initTestParameter, mPreviousScreenBrightness: "
                + mPreviousScreenBrightness);
        // 255 is the top of the SCREEN_BRIGHTNESS range, so the shown picture is at full
        // brightness while pictures are taken.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        mIsBrightnessChanged = true;
        // get screen state if it is foldable
        mIsFoldable = HwFoldScreenManagerEx.isFoldable();
        // The fold state is saved only on foldable devices; stopTestItem checks the same flag
        // before restoring it.
        if (mIsFoldable) {
            mPreviousScreenState = HwFoldScreenManagerEx.getDisplayMode();
        }
        // get the current camera id before show picture
        getCurrentCameraId();
        // get the volume down key press times
        getKeyPressTimesExpected();
        // get the delay time from capability
        mDelayTimeOfTakingPicture = getCameraFeatureManager().getIntValueFromCapabilityTag(
                CameraConstants.ANDROID_GRAY_VALUE_TEST_CAPTURE_DELAY);
        // init the picture file path
        mIsOledScreen = isOledScreen();
        // On other panels mPictureFilePath stays null, so showPicture loads no bitmap there.
        if (mIsOledScreen) {
            initTestPicPath();
        }
    }

    /**
     * Fills the parallel lists and maps from the capability string and returns false at the first
     * malformed entry; entries already added stay. For example "1_fold,2;2,1" gives camera 1 with
     * display mode 2, picture lightleak_fold.png and 2 presses, then camera 2 with no display mode
     * and 1 press.
     */
    private boolean initTestParameterList() {
        MmiLog.info(mLogTag, "initTestParameterList");
        String cameraParaStr = getCameraFeatureManager().getStringValueFromCapabilityTag(
                CameraConstants.ANDROID_GRAY_VALUE_TEST_PARA);
        if (cameraParaStr.isEmpty() || "Unsupported".equals(cameraParaStr)) {
            MmiLog.error(mLogTag, "initTestParameterList,error config.");
            return false;
        }
        // Only the whole string is trimmed here; the id and press count are trimmed per part, but
        // the screen-state suffix is compared exactly as written.
        String[] cameraParaStrings = cameraParaStr.trim().split(";");
        for (String cameraPara : cameraParaStrings) {
            String[] results = cameraPara.split(",");
            if (results.length != CAMERA_PARAMETER_LENGTH) {
                MmiLog.error(mLogTag, "initTestParameterList, cameraPara is invalid!");
                return false;
            }
            try {
                String[] cameraIdStrings = results[INDEX_CAMERA_ID].split("_");
                // The id is parsed before the part count is checked, so a non-numeric id fails
                // through NumberFormatException; ids must fit a byte, -128 to 127.
                byte cameraId = Byte.parseByte(cameraIdStrings[INDEX_CAMERA_ID].trim());
                if (cameraIdStrings.length > CAMERA_PARAMETER_LENGTH) {
                    MmiLog.error(mLogTag, "initTestParameterList, "
                            + "cameraPara is invalid! Error para: ", results[INDEX_CAMERA_ID]);
                    return false;
                }

                // An unknown suffix maps to 0 and is ignored rather than rejected, leaving that
                // camera without a display mode.
                if (cameraIdStrings.length > INDEX_SCREEN_STATE) {
                    // if foldable, get the index and add to the map
                    int screenState = SCREEN_STATE_MAP.getOrDefault(
                            cameraIdStrings[INDEX_SCREEN_STATE], 0);
                    if (screenState != 0) {
                        mScreenStateMap.put(cameraId, screenState);
                        mPictureFilePathMap.put(cameraId, SCREEN_STATE_PICTURE_PATH_MAP
                                .getOrDefault(screenState, PICTURE_NAME));
                        MmiLog.debug(mLogTag, "initTestParameterList, "
                                + "add CameraId:", cameraId, " with ScreenState:", screenState, ".");
                    }
                }
                // Both lists grow together, keeping each camera id aligned with its press count.
                mCameraIdList.add(cameraId);
                mVolumeDownKeyPressTimesList.add(Integer.parseInt(results[INDEX_VOLUME_DOWN_PRESS_TIMES].trim()));
            } catch (NumberFormatException exception) {
                MmiLog.error(mLogTag, "initTestParameterList, number format error: invalid config");
                return false;
            }
        }
        return true;
    }

    /**
     * Compares MmiPropertyManager.getLcdType() with "amoled" case-sensitively.
     */
    private boolean isOledScreen() {
        boolean isOledScreen =
                MmiPropertyManager.getLcdType().equals(EXTRA_AMOLED);
        MmiLog.info(mLogTag, "isOledScreen: ", isOledScreen);
        return isOledScreen;
    }

    /**
     * Picks the picture for mCurrentCameraId's display mode, or lightleak.png when it has none,
     * under factory/Pictures/Lightleak/ in the resource base path; a missing file clears the path
     * and fails the test.
     */
    private void initTestPicPath() {
        String pictureName = mPictureFilePathMap.getOrDefault(mCurrentCameraId, PICTURE_NAME);
        mPictureFilePath = MmiFileUtil.getMmiResourceBasePath(PICTURE_PATH + pictureName);
        MmiLog.info(mLogTag, "initTestPicPath, mPictureFilePath: ", mPictureFilePath);
        if (!MmiFileUtil.isFileExists(mPictureFilePath)) {
            MmiLog.error(mLogTag, "initTestPicPath, the picture ", PICTURE_NAME, " does not exist!");
            mPictureFilePath = null;
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0, "The picture " + PICTURE_NAME
                            + " does not exist!").sendToTarget();
        }
    }

    @Override
    protected boolean initLayoutParameter() {
        super.initLayoutParameter();
        // Both views must exist before the picture is shown and the hint is centred; otherwise
        // layout setup reports failure.
        if (mLayoutView != null && mHintTextView != null) {
            MmiLog.info(mLogTag, "initLayoutParameter");
            // show the test picture on the screen if it is an OLED screen
            if (!showPicture()) {
                return false;
            }
            // lock the specific screen state after show picture
            if (mIsFoldable) {
                // Locks the first camera's display mode after its picture is shown; later cameras
                // are locked in switchToNextCameraTest.
                Integer currentScreenState = mScreenStateMap.get(mCurrentCameraId);
                if (currentScreenState != null) {
                    HwFoldScreenManagerEx.lockDisplayMode(currentScreenState);
                }
            }
        } else {
            MmiLog.error(mLogTag, "initLayoutParameter fail, view component is invalid");
            return false;
        }
        mHintTextView.setTextColor(Color.BLUE);
        mHintTextView.setVisibility(View.VISIBLE);
        mHintTextView.setText(getTitle());
        MmiCondition.setViewCenterInRelativeLayout(mLayoutView, mHintTextView);
        return true;
    }

    private boolean showPicture() {
        // The ImageView is created once and reused for every camera; later calls only swap its
        // bitmap.
        if (mImageView == null) {
            mImageView = new ImageView(this);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLayoutView.addView(mImageView);
        }
        // Without an AMOLED panel or a picture path nothing is loaded, yet this still returns
        // true, so those devices run with an empty view.
        if (mIsOledScreen && !TextUtils.isEmpty(mPictureFilePath)) {
            Optional<Bitmap> bitmap = MmiFileUtil.getBitmapFromPath(mPictureFilePath);
            if (!bitmap.isPresent()) {
                MmiLog.error(mLogTag, "initLayoutParameter, bitmap is null.");
                return false;
            }
            mImageView.setImageBitmap(bitmap.get());
            MmiLog.info(mLogTag, "initLayoutParameter, picture is shown on the screen.");
        }
        return true;
    }

    @Override
    protected File getPictureFileName() {
        // Example: camera 1 before any picture yields Front_GrayValue_CameraID_1_Num_0.jpg; adding
        // the press count gives each capture of a round its own file.
        return new File(this.getDir("MMICamera", MODE_PRIVATE),
                "Front_GrayValue_CameraID_" + mCurrentCameraId + "_Num_"
                        + mVolumeDownKeyPressCount + ".jpg");
    }

    @Override
    protected void setPreviewParameter() {
        // Hands the camera under test to the feature manager before preview; the state 1 set next
        // is set back to 0 in stopTestItem.
        getCameraFeatureManager().setGrayValueCameraId(mCurrentCameraId);
        // set the switch while taking the picture.
        getCameraFeatureManager().setMmiCameraTestState(1,
                (byte) 1);
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // After the last camera, the finish flag keeps late first frames from reopening key
        // handling or rewriting the hint.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(mLogTag, "processOnFirstFrame just return, test item has finished");
            return;
        }
        // A first frame marks the end of the preview restart that follows each capture, so the
        // next volume-down press is accepted again.
        mIsTakePicture = false;
        updateTestView();
    }

    @Override
    public void onPreview(CaptureResult partialResult, boolean isFirstFrame) {
        super.onPreview(partialResult, isFirstFrame);
        // Results are read only after this camera's required number of pictures, and only until
        // one verdict arrives; the first frame is always skipped.
        if (isFirstFrame
                || mVolumeDownKeyPressCount < mVolumeDownKeyPressTimesExpected
                || mIsGrayValueChecked) {
            return;
        }
        checkGrayValueCheckResult(partialResult);
    }

    @Override
    public void onPictureTaken(Image image) {
        super.onPictureTaken(image);
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(mLogTag, "onPictureTaken just return, test item has finished");
            return;
        }
        // Each completed picture counts toward mVolumeDownKeyPressTimesExpected; the preview
        // restart leads to processOnFirstFrame, which refreshes the hint and clears
        // mIsTakePicture.
        mVolumeDownKeyPressCount++;
        startPreview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeat events from a held key are consumed without effect, so holding volume down
        // takes one picture.
        if (event != null && event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "Illegal key event");
            return true;
        }
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        // start gray value check while pressing volume down key
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                && !MmiItemManager.isTestFinished()
                && mVolumeDownKeyPressCount < mVolumeDownKeyPressTimesExpected
                && !mIsTakePicture) {
            startGrayValueTest();
            return true;
        }
        // Other keys, and volume-down presses past the expected count, during a capture or after
        // the test finished, go to the base class.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // if it is foldable, restore and unlock the screen state
        if (mIsFoldable) {
            // The saved mode is locked first and then unlocked, returning the device to its mode
            // from before the test.
            HwFoldScreenManagerEx.lockDisplayMode(mPreviousScreenState);
            HwFoldScreenManagerEx.unlockDisplayMode();
        }
        // reset the screen brightness
        if (mIsBrightnessChanged) {
            // Brightness is written back only if initTestParameter forced it to 255.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    mPreviousScreenBrightness);
        }
        getCameraFeatureManager().setMmiCameraTestState(
                1, (byte) 0);
        // Drops a pending switch so no camera is reopened after the item stops.
        mHandler.removeMessages(MSG_START_NEXT_CAMERA_GRAY_VALUE_CHECK);
    }

    /**
     * Resets the counters and moves to the next config entry. Past the last entry it finishes the
     * item; otherwise it releases the current camera, reloads id, picture, display mode and press
     * count for the new index, and opens a new manager on the same preview texture. With two
     * entries, the first call moves to index 1 and the second reaches index 2 and finishes.
     */
    private void switchToNextCameraTest() {
        MmiLog.info(mLogTag, "switchToNextCameraTest");
        mVolumeDownKeyPressCount = 0;
        mVolumeDownKeyPressTimesExpected = 0;
        ++mIndexOfTestItem;
        // finish the test activity while all the items have tested
        if (mCameraIdList != null && mIndexOfTestItem >= mCameraIdList.size()) {
            // Setting the finish flag first makes processOnFirstFrame, onPictureTaken and
            // onKeyDown ignore anything still in flight.
            MmiItemManager.setTestFinished();
            Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
            return;
        }
        // close the current camera device first
        mCameraFeaturesManager.releaseCameraDevice();
        // get the current camera id
        getCurrentCameraId();
        // init the picture file path while the current device is oled screen.
        if (mIsOledScreen) {
            initTestPicPath();
        }
        // set screen state while it is foldable
        if (mIsFoldable) {
            Integer currentScreenState = mScreenStateMap.get(mCurrentCameraId);
            if (currentScreenState != null) {
                HwFoldScreenManagerEx.lockDisplayMode(currentScreenState);
            }
        }
        // show the picture
        showPicture();
        // get the volume down key press times
        getKeyPressTimesExpected();
        // The manager is constructed with the camera id, so a new one is made for the new camera
        // after the old device was released.
        mCameraFeaturesManager = new MmiCameraFeatureManager(this, mCurrentCameraId);
        mCameraFeaturesManager.setCameraStateCallback(this);
        mCameraFeaturesManager.setCameraOutputSizes(mPreviewTextureView, getTargetPictureSize(),
                getCapturePreviewFrameOrNot(), getIsCaptureNeededOrNot());
        mCameraFeaturesManager.openCameraDevice();
    }

    private void updateTestView() {
        MmiLog.info(mLogTag, "updateTestView, volume down key press count: "
                , mVolumeDownKeyPressCount);
        // Example: camera 1, expected 2, count 0 shows the take-picture text followed by 1; once
        // the count reaches 2 the wait-result text replaces it.
        String hintText = "CAMERA ID: " + mCurrentCameraId + System.lineSeparator();
        if (mVolumeDownKeyPressCount < mVolumeDownKeyPressTimesExpected) {
            hintText += getString(R.string.picture_gray_value_check_take_picture)
                    + (mVolumeDownKeyPressCount + 1);
        } else {
            hintText += getString(R.string.picture_gray_value_check_wait_result);
        }
        if (mHintTextView != null) {
            mHintTextView.setText(getTitle() + System.lineSeparator() + hintText);
        }
    }

    /**
     * An index past the list fails the test and leaves the previous camera id in place.
     */
    private void getCurrentCameraId() {
        if (mCameraIdList != null && mIndexOfTestItem < mCameraIdList.size()) {
            mCurrentCameraId = mCameraIdList.get(mIndexOfTestItem);
            MmiLog.info(mLogTag, "getCurrentCameraId, mCurrentCameraId: ", mCurrentCameraId);
        } else {
            MmiLog.error(mLogTag, "getCurrentCameraId failed, mCameraIdList: ",
                    mCameraIdList, ", mIndexOfCameraIdList: ", mIndexOfTestItem);
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0,
                    "Invalid Camera Id Index!").sendToTarget();
        }
    }

    private void startGrayValueTest() {
        MmiLog.info(mLogTag, "startGrayValueTest");
        // mIsTakePicture blocks further presses until the next first frame; clearing
        // mIsGrayValueChecked lets onPreview read a verdict again once enough pictures exist.
        mIsTakePicture = true;
        mIsGrayValueChecked = false;
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_TAKE_PICTURE, mDelayTimeOfTakingPicture);
    }

    private void checkGrayValueCheckResult(CaptureResult partialResult) {
        int checkResult = getCameraFeatureManager().getCameraFeatureTestResult(partialResult,
                10);
        // Until a defined value arrives, checking continues on later preview frames; the first
        // defined value is final, 0 passing this camera and anything else failing the test with
        // the value in the message.
        if (checkResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }
        mIsGrayValueChecked = true;
        if (checkResult == 0) {
            MmiLog.info(mLogTag, "checkGrayValueCheckResult success, index: "
                    , mIndexOfTestItem);
            // start check the next camera
            mHandler.sendEmptyMessage(MSG_START_NEXT_CAMERA_GRAY_VALUE_CHECK);
        } else {
            MmiLog.error(mLogTag, "checkGrayValueCheckResult"
                    + " fail, result: ", checkResult);
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.PICTURE_GRAY_VALUE_TEST_RESULT_IS_FAILED, 0,
                    "ErrorInfo: [CameraID = " + mCurrentCameraId + "] result= "
                            + checkResult).sendToTarget();
        }
    }

    /**
     * An index out of range fails the test and leaves the expected count unchanged, which is 0
     * after switchToNextCameraTest.
     */
    private void getKeyPressTimesExpected() {
        MmiLog.info(mLogTag, "getKeyPressTimesExpected, camera index: "
                , mIndexOfTestItem);
        if (mVolumeDownKeyPressTimesList != null
                && mIndexOfTestItem < mVolumeDownKeyPressTimesList.size()) {
            mVolumeDownKeyPressTimesExpected = mVolumeDownKeyPressTimesList.get(mIndexOfTestItem);
            MmiLog.info(mLogTag, "getKeyPressTimesExpected, time: "
                    , mVolumeDownKeyPressTimesExpected);
        } else {
            MmiLog.error(mLogTag, "getKeyPressTimesExpected fail, id: " + mIndexOfTestItem);
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0,
                    "Invalid camera index!").sendToTarget();
        }
    }
}
