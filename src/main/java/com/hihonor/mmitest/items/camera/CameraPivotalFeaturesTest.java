/*
 * Runs a camera test item that works through a two-level list of camera features: an outer list of
 * positions, each holding features that are tested one after another. A trigger (start button,
 * volume-down key or compass scene match, picked from a system property) starts the first feature
 * of the next position, or passes an interaction command to the feature already running. Each
 * preview frame goes to the running feature through checkProcessResult, whose result code decides
 * whether to keep waiting, take a picture, start the next feature, wait for the next position, or
 * fail the item. Per-feature settings (camera id, equipment, focus demand, picture count, running
 * mode) are kept in lists that run parallel to the feature lists and share mTestPositionIndex and
 * mPositionFeatureIndex. Both indices are advanced right after a start, so while a feature runs
 * they point one past it.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.Size;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.model.camerafeatures.CameraFeatureCommon;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;

public class CameraPivotalFeaturesTest extends CameraBase implements CameraFeatureActionCallBack, MmiSceneListener {
    private static final String CONFIG_CAMERA_PIVOTAL_FEATURES_START_TYPE =
            "ro.mmi.camera_pivotal_feature_start_type";
    private static final String FEATURE_BUTTON_START =
            "ro.mmi.enable_start_button";
    private static final String LOG_POSITION_STR = ", mPositionFeatureIndex: ";
    private static final String UNDER_SCORE = "_";

    /**
     * Each index here matches the same index in mPositionImages, and the array is passed to the
     * feature manager in initTestParameter.
     */
    private static final int[] FOCUS_POSITION_IDS = { //don't modify the order
            R.id.focus_one_position,
            R.id.focus_two_position,
            R.id.focus_three_position,
            R.id.focus_four_position,
            R.id.focus_five_position,
            R.id.focus_six_position,
            R.id.focus_seven_position,
            R.id.focus_eight_position
    };

    /**
     * Static, so one lock is shared by every instance of this class and its subclasses; it
     * serialises processPictureTakenExtend.
     */
    protected static final Object PICTURE_TAKEN_LOCK = new Object();
    // field positions in a "cameraId:equipment" config entry
    private static final int CAMERA_ID_INDEX = 0;
    private static final int EQUIPMENT_INDEX = 1;
    private static final int CONFIG_FIELDS_NUM = 2;

    private static final int FOCUS_POSITION_COUNT = 8;
    private static final int INDEX_INIT = 0;

    private static final int MSG_UPDATE_TEST_VIEW = 0;
    private static final int MSG_STOP_FEATURE_TEST = 1;

    private static final int STATE_START_TEST = 0;
    private static final int STATE_TEST_IN_PROGRESS = 1;
    private static final int STATE_TEST_IN_INTERACT = 2;

    /**
     * Volatile because the picture callback writes these counters and the UI-side code reads them;
     * mCount is the number of pictures handled for the current feature and is reset to 0 when each
     * feature starts.
     */
    protected volatile boolean mIsPictureTakenFinished = false;
    protected volatile int mPictureCountPerTrigger = 0;
    protected volatile int mCount = 0;
    /**
     * Outer index is the position and inner index is the feature. An empty result makes
     * initTestParameter fail the item.
     */
    private LinkedList<LinkedList<CameraFeature>> mTestFeaturesList = new LinkedList<>();
    /**
     * Features of the position now being tested. The mPosition* lists below hold settings for the
     * same position and are read with mPositionFeatureIndex.
     */
    private LinkedList<CameraFeature> mPositionFeaturesList = new LinkedList<>();
    private CameraFeature mCurrentTestFeature = null;
    /**
     * Both indices are incremented right after a start, so during a test they hold the index of
     * the running item plus one.
     */
    private int mTestPositionIndex = 0;
    private int mPositionFeatureIndex = 0;

    private int mScreenWidth = 0;  //screen width
    private int mScreenHeight = 0; //screen height

    // multi camera start

    private ImageView[] mPositionImages = new ImageView[FOCUS_POSITION_COUNT];

    private boolean mIsMultiCameraSupported = false; //multi camera config
    /**
     * Filled by initFeaturesCameraIdAndEquipment with one inner list per non-null config row, so a
     * non-empty config makes isMultiCameraConfigured true even if no id parsed.
     */
    private LinkedList<LinkedList<String>> mEquipmentList = new LinkedList<>();
    private LinkedList<LinkedList<Byte>> mCameraIdList = new LinkedList<>();
    private LinkedList<LinkedList<Integer>> mFocusDemandList = new LinkedList<>();
    private LinkedList<LinkedList<Integer>> mPictureTakenList = new LinkedList<>();
    private LinkedList<LinkedList<Byte>> mFeatureRunningModeList = new LinkedList<>();
    private LinkedList<String> mPositionEquipmentList = new LinkedList<>();
    private LinkedList<Byte> mPositionCameraIdList = new LinkedList<>();
    private LinkedList<Integer> mPositionFocusDemandList = new LinkedList<>();
    private LinkedList<Integer> mPositionPictureTakenList = new LinkedList<>();
    private LinkedList<Byte> mPositionFeatureRunningModeList = new LinkedList<>();
    private String mCurrentEquipment = "";
    /**
     * Default camera id, also used as the fallback when no id is configured for a feature; it is
     * returned as the multi-camera mask.
     */
    private byte mCurrentCameraId = 1;
    private int mCurrentFocusDemandState = CameraConstants.UNDEFINED_RESULT_VALUE; //current Auto Focus
    private int mCurrentPictureNeedTaken = 0; //current need taken picture count
    private int mCurrentFeatureRunningMode = 1; //current feature running mode
    // multi camera end

    private int mStartType = MmiConstants.START_TYPE_KEY_VOLUME_DOWN;
    private MmiStartActionManager mMmiStartActionManager = null;

    /**
     * Moves hint text and button changes to the thread that created this instance, so callbacks
     * from the camera path post here instead of touching views directly. MSG_UPDATE_TEST_VIEW must
     * carry one of the STATE_* values as an Integer.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }

            int id = msg.what;
            MmiLog.info(mLogTag, "handleMessage, message id: ", id);
            switch (id) {
                case MSG_UPDATE_TEST_VIEW:
                    if (!(msg.obj instanceof Integer)) {
                        MmiLog.error(mLogTag,
                                "handleMessage fail, the msg.obj data is invalid");
                        return;
                    }

                    int state = (Integer) msg.obj;
                    updateUiHintView(state);
                    break;

                case MSG_STOP_FEATURE_TEST:
                    stopProcessCurrentFeature();
                    break;

                default:
                    MmiLog.error(mLogTag, "handleMessage, invalid message id");
                    break;
            }
        }
    };


    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        if (isFeatureStarted()) {
            checkProcessResult(result);
        }
    }

    @Override
    public void onPictureTaken(Image image) {
        preprocessPictureTaken(image);
        postprocessPictureTaken();
    }

    @Override
    public int getMultiCameraMaskId() {
        return mCurrentCameraId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeated event from a held key is consumed and ignored, so holding the key neither
        // exits nor triggers more than once.
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.error(mLogTag, "onKeyDown, Illegal onKeyDown event, ignore it");
            return true; // not exit when hold on key.
        }
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);

        // handle volume key down
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (mStartType == MmiConstants.START_TYPE_KEY_VOLUME_DOWN)) {
            if (onReceiveInteractCmd(2)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAutoFocus(int result) {
        super.onAutoFocus(result);
        if (isFeatureStarted()) {
            mCurrentTestFeature.performCmd(2, 0);
        }
    }

    @Override
    public int onReceiveActionRequest(int ctrl) {
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "onReceiveActionRequest, test item has been stopped, ctrl: ", ctrl);
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }

        int result = CameraConstants.UNDEFINED_RESULT_VALUE;
        switch (ctrl) {
            case CameraConstants.ACTION_REQUEST_RESTART_PREVIEW:
                restartPreview();
                break;

            case CameraConstants.ACTION_REQUEST_START_PREVIEW:
                mUiHandler.sendEmptyMessage(CameraBase.MSG_START_PREVIEW);
                break;

            case CameraConstants.ACTION_REQUEST_DO_AUTO_FOCUS:
                doAutoFocus();
                break;

            case CameraConstants.ACTION_REQUEST_TAKE_PICTURE:
                takePicture();
                break;

            case CameraConstants.ACTION_REQUEST_GET_FOCUS_DEMAND_CONFIG:
                result = mCurrentFocusDemandState;
                break;

            case CameraConstants.ACTION_REQUEST_GET_PICTURE_TAKEN_CONFIG:
                result = mCurrentPictureNeedTaken;
                break;

            case CameraConstants.ACTION_REQUEST_GET_RUNNING_MODE_CONFIG:
                result = mCurrentFeatureRunningMode;
                break;

            default:
                MmiLog.error(mLogTag, "onReceiveActionRequest, unsupported, ctrl: ", ctrl);
                break;
        }

        MmiLog.info(mLogTag, "onReceiveActionRequest, ctrl: ", ctrl, ", result: ", result);
        return result;
    }

    @Override
    public void onSceneMatched() {
        MmiLog.info(mLogTag, "onTestSceneMatched");
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.resetStateValue(1);
            }
            if (onReceiveInteractCmd(6)) {
                return;
            }
            startNextTestItem();
        }
    }

    @Override
    public void onSceneUnMatched() {
        // do nothing in this test item
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == null) {
            MmiLog.error(mLogTag, "onClick fail, the view is null");
            return;
        }

        switch (view.getId()) {
            case R.id.start_button:
                onReceiveInteractCmd(1);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean initLayoutParameter() {
        setContentView(R.layout.camera_pivotal_features_test);

        mPreviewTextureView = findViewById(R.id.preview_surface);
        if (mPreviewTextureView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, AutoFitTextureView init failed");
            return false;
        }
        mPreviewTextureView.setSurfaceTextureListener(this);

        mHintTextView = findViewById(R.id.hint_text_view);
        if (mHintTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, Hint TextView init failed");
            return false;
        }
        mTitleTextView = findViewById(R.id.title_text_view);
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, Title TextView init failed");
            return false;
        }
        mTitleTextView.setText(getCurrentTitleInfo());

        String hintText = getHintPrefixInfo();
        hintText += String.format(Locale.ENGLISH,
                getString(R.string.camera_pivotal_features_test_hint_key),
                MmiCommonUtil.getStartTypeHintText(mStartType));
        mHintTextView.setTextColor(Color.YELLOW);
        mHintTextView.setText(hintText);

        if (mStartType == MmiConstants.START_TYPE_BUTTON) {
            mActionButton = findViewById(R.id.start_button);
            if (mActionButton == null) {
                MmiLog.error(mLogTag, "initLayoutParameter, Start Button is null");
                return false;
            }
            mActionButton.setOnClickListener(this);
        }

        // All eight position image views must exist, because the whole array is passed to the
        // feature manager.
        for (int idx = 0; idx < FOCUS_POSITION_COUNT; idx++) {
            mPositionImages[idx] = findViewById(FOCUS_POSITION_IDS[idx]);
            if (mPositionImages[idx] == null) {
                MmiLog.error(mLogTag, "initLayoutParameter, mPositionImages is null");
                return false;
            }
        }

        initScreenSize();
        return true;
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        initStartType();

        getCameraFeatureManager().initSupportedCameraFeatures(
                mPositionImages, mScreenWidth, mScreenHeight, this);
        mTestFeaturesList = getTestFeatures();
        // Fails the item with the base error code and returns before any settings lists are
        // loaded, so they all stay empty.
        if (mTestFeaturesList.size() == 0) { //check features is valid
            String errorInfo = "ErrorInfo: "
                    + this.getClass().getSimpleName()
                    + System.lineSeparator()
                    + "TestFeatureList is Invalid";
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getErrorCodeBase(), 0, errorInfo).sendToTarget();
            return;
        }

        mIsMultiCameraSupported = getCameraFeatureManager().isMultiCameraSupported();
        initFeaturesCameraIdAndEquipment();
        mFocusDemandList = getFocusDemandedList();
        mPictureTakenList = getPictureTakenList();
        mFeatureRunningModeList = getFeatureRunningModeList();
        updatePositionList();
        updateCurrentInfo();
    }

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return getErrorCodeBase()
                + 102;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return getErrorCodeBase()
                + 101;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    @Override
    protected Size getTargetPictureSize() {
        Size pictureSize;
        if (isMultiCameraConfigured()) { //got different Picture Size for different camera id
            pictureSize = getCameraFeatureManager().getPictureSizeByMultiCameraId(mCurrentCameraId);
        } else {
            pictureSize = getCameraFeatureManager().getHdcAvailableJpegSize(mCurrentCameraId);
        }
        return pictureSize;
    }

    @Override
    protected void setPreviewParameter() {
        // Test mode 1 is set on every preview setup. In multi-camera mode the mask is set only
        // while both indices are 0: before the first start, or after onAllPositionFeaturesPassed
        // resets them. Moving to a later position does not set it again.
        setCameraFeaturesTestMode((byte) 1);
        if (isMultiCameraConfigured()) {
            if (mTestPositionIndex == INDEX_INIT && mPositionFeatureIndex == INDEX_INIT) {
                MmiLog.info(mLogTag, "setPreviewParameter, multi camera first start");
                getCameraFeatureManager().setMultiCameraMask(mCurrentCameraId);
            }
        } else {
            super.setPreviewParameter();
        }
    }

    protected int getErrorCodeBase() {
        return MmiErrorCode.CAMERA_PIVOTAL_FEATURES_TEST_ERROR_CODE;
    }

    protected int getStartType() {
        // Reads the trigger type from the system property, falling back to volume-down.
        return MmiPropertyManager.getItemStartType(
                    CONFIG_CAMERA_PIVOTAL_FEATURES_START_TYPE, MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    @Override
    protected void setTestFailed(int errorCode, String errorInfo) {
        super.setTestFailed(errorCode, errorInfo);
        MmiItemManager.setTestUnfinished();
    }

    @Override
    protected void stopTestItem() {
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem, test item has been stopped, just return");
            return;
        }

        mHandler.removeMessages(MSG_UPDATE_TEST_VIEW);
        mHandler.removeMessages(MSG_STOP_FEATURE_TEST);

        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.unregisterScene(1, this);
            }
        }

        super.stopTestItem();
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        if (mIsTestStopped) {
            MmiLog.info(mLogTag, "processOnFirstFrame, test item has been stopped, just return");
            return;
        }

        if (mActionButton != null && mActionButton.getVisibility() == View.GONE) {
            MmiLog.info(mLogTag, "processOnFirstFrame, Start button is enable, show it");
            mActionButton.setVisibility(View.VISIBLE);
        }

        if (isFeatureStarted()) {
            mCurrentTestFeature.performCmd(1, mCurrentFocusDemandState);
        }
    }

    @Override
    protected void takePicture() {
        preprocessTakePicture();
        super.takePicture();
    }

    @Override
    protected File getPictureFileName() {
        if (mCurrentTestFeature == null) {
            return super.getPictureFileName();
        }

        int count = mCurrentTestFeature.performCmd(4, 0);
        StringBuilder fileNameBuilder = new StringBuilder(mLogTag)
                .append(UNDER_SCORE)
                .append(mTestPositionIndex)
                .append(UNDER_SCORE)
                .append(mPositionFeatureIndex)
                .append(UNDER_SCORE);
        if (isMultiCameraConfigured()) {
            fileNameBuilder.append("Camera");
            fileNameBuilder.append(UNDER_SCORE);
            fileNameBuilder.append(mCurrentCameraId);
            fileNameBuilder.append(UNDER_SCORE);
        }
        fileNameBuilder.append(getCurrentFeatureName())
                .append(UNDER_SCORE)
                .append((count == -2) ? mCount : count)
                .append(UNDER_SCORE)
                .append(mPictureCountPerTrigger)
                .append(".jpg");

        return new File(getDir("MMICamera", Context.MODE_PRIVATE),
                fileNameBuilder.toString());
    }

    protected LinkedList<LinkedList<CameraFeature>> getTestFeatures() {
        return getCameraFeatureManager().getCameraPivotalFeatures();
    }
    protected LinkedList<LinkedList<String>> getFeaturesCameraIdAndEquipment() {
        return getCameraFeatureManager().getCameraPivotalFeaturesCameraId();
    }
    protected LinkedList<LinkedList<Integer>> getFocusDemandedList() {
        return getCameraFeatureManager().getCameraPivotalFeaturesFocusConfigList();
    }
    protected LinkedList<LinkedList<Integer>> getPictureTakenList() {
        return getCameraFeatureManager().getCameraPivotalFeaturesPictureTakenList();
    }
    protected LinkedList<LinkedList<Byte>> getFeatureRunningModeList() {
        return getCameraFeatureManager().getCameraPivotalFeaturesRunningModeList();
    }

    /**
     * Passes the mode to the feature manager under test-state key 4. setPreviewParameter calls it
     * with 1.
     */
    protected void setCameraFeaturesTestMode(byte mode) {
        MmiLog.info(mLogTag, "setCameraFeaturesTestMode, mode: ", mode);
        getCameraFeatureManager().setMmiCameraTestState(4, mode);
    }

    /**
     * Alternative to processPictureTaken for subclasses. Every image counts toward
     * mPictureCountPerTrigger, but only the first image while mIsPictureTakenFinished is false
     * notifies the feature and increments mCount. Later images, until the flag is cleared, only
     * increase the per-trigger count.
     */
    protected final void processPictureTakenExtend(Image image) {
        synchronized (PICTURE_TAKEN_LOCK) {
            processPictureTakenImage(image);
            MmiLog.info(mLogTag, "onPictureTaken, mIsPictureTakenFinished: ", mIsPictureTakenFinished,
                    ", mPictureCountPerTrigger: ", mPictureCountPerTrigger,
                    ", mCount: ", mCount);
            mPictureCountPerTrigger++;
            if (mIsPictureTakenFinished) {
                return; // this trigger has already been handled
            }
            mIsPictureTakenFinished = true;

            if (isFeatureStarted()) {
                mCurrentTestFeature.performCmd(3, 0);
            }
            mCount++;
        }
    }

    /**
     * Hook called just before every capture; the default only logs. Subclasses can override it.
     */
    protected void preprocessTakePicture() {
        MmiLog.info(mLogTag, "preprocessStartFeature, do thing for default action");
    }

    /**
     * Hook called at the start of every feature, even when the feature lookup then fails; the
     * default only logs.
     */
    protected void preprocessStartFeature() {
        MmiLog.info(mLogTag, "preprocessStartFeature, do thing for default action");
    }

    // if use processPictureTakenExtend() in onPictureTaken(), shouldn't call processPictureTaken()
    protected void preprocessPictureTaken(Image image) {
        processPictureTaken(image);
    }

    /**
     * Each image notifies a running feature with command 3 and increments mCount. updateUiHintView
     * compares mCount with the required picture count to decide whether to ask for another shot.
     */
    private void processPictureTaken(Image image) {
        processPictureTakenImage(image);
        if (isFeatureStarted()) {
            mCurrentTestFeature.performCmd(3, 0);
        }
        mCount++;
    }

    /**
     * Shows the interact hint for the next shot or the testing text, then asks the base class to
     * start preview again.
     */
    private void postprocessPictureTaken() {
        Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, STATE_TEST_IN_INTERACT).sendToTarget();
        mUiHandler.sendEmptyMessage(CameraBase.MSG_START_PREVIEW);
    }

    private void initStartType() {
        // Only the volume-down type can be replaced: if the button-start property is enabled, the
        // button becomes the trigger.
        mStartType = getStartType();
        MmiLog.info(mLogTag, "initStartType, mStartType: ", mStartType);
        switch (mStartType) {
            case MmiConstants.START_TYPE_BUTTON:
                MmiLog.info(mLogTag, "initStartType, start type is button");
                break;

            case MmiConstants.START_TYPE_KEY_VOLUME_DOWN:
                mStartType =
                        MmiPropertyManager.isFeatureSupported(FEATURE_BUTTON_START, false)
                                ? MmiConstants.START_TYPE_BUTTON : MmiConstants.START_TYPE_KEY_VOLUME_DOWN;
                MmiLog.info(mLogTag, "initStartType, final start type: ", mStartType);
                break;

            case MmiConstants.START_TYPE_COMPASS_DETECTION:
                // If registering scene 1 fails, the manager is cleared but the start type stays
                // compass, and mMmiStartActionManager keeps its reference.
                mMmiStartActionManager = MmiStartActionManager.getInstance(this);
                if (!mMmiStartActionManager.registerScene(1, this)) {
                    MmiLog.error(mLogTag, "initStartType fail, register compass scene fail");
                    mMmiStartActionManager.clear();
                }
                break;

            default:
                MmiLog.error(mLogTag, "initStartType, invalid start type");
                break;
        }
    }

    /**
     * Starts the first feature of the current position and then advances the position index. While
     * that position is under test, the index already points at the next position, which
     * checkProcessResult and onOnePositionFeaturesPassed depend on.
     */
    private void startProcess() {
        MmiLog.info(mLogTag, "startProcess, Start position features test, position index: ",
                mTestPositionIndex);
        if (mTestPositionIndex < mTestFeaturesList.size()) {
            startProcessFeature();
            mTestPositionIndex++;
        }
    }

    private void startProcessFeature() {
        // When the feature lookup fails, nothing else changes and mPositionFeatureIndex is not
        // advanced.
        preprocessStartFeature();

        MmiLog.info(mLogTag, "startProcessFeature, position feature index: ",
                mPositionFeatureIndex);
        if (!updateCurrentFeature()) {
            return;
        }

        // The UI update is posted before the feature starts; mCount is reset so that each feature
        // counts its own pictures.
        Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, STATE_TEST_IN_PROGRESS).sendToTarget();
        mCount = 0;
        MmiLog.info(mLogTag, "startProcessFeature, Start ", getCurrentFeatureName());
        // Settings are loaded with the index of the feature about to start, before the increment
        // at the end of this method.
        updateCurrentFocusDemand();
        updateCurrentPictureTaken();
        updateCurrentFeatureRunningMode();
        if (isMultiCameraConfigured()) {
            updateCurrentMultiCameraId();
            updateCurrentEquipment();
            mCurrentTestFeature.startTest(getCameraFeatureManager(), mCurrentCameraId);
        } else {
            mCurrentTestFeature.startTest(getCameraFeatureManager());
        }
        mPositionFeatureIndex++;
    }

    /**
     * Used at init and after a position change to preload feature index 0. The result of
     * updateCurrentFeature is ignored, so an invalid index leaves the previous feature in place.
     */
    private void updateCurrentInfo() {
        updateCurrentFeature();
        updateCurrentMultiCameraId();
        updateCurrentEquipment();
        updateCurrentFocusDemand();
        updateCurrentPictureTaken();
        updateCurrentFeatureRunningMode();
    }

    //update features list
    private void updatePositionList() {
        // Past the last position the current lists are left unchanged.
        if (mTestPositionIndex >= mTestFeaturesList.size()) {
            MmiLog.error(mLogTag, "updatePositionList fail, index: ",
                    mTestPositionIndex, ", size: ", mTestFeaturesList.size());
            return;
        }
        mPositionFeaturesList = mTestFeaturesList.get(mTestPositionIndex);
        mPositionCameraIdList = getPositionCameraIdList();
        mPositionEquipmentList = getPositionEquipmentList();
        mPositionFocusDemandList = getPositionFocusDemandList();
        mPositionPictureTakenList = getPictureTakenDemandList();
        mPositionFeatureRunningModeList = getPositionFeatureRunningModeList();
    }

    //update current feature id
    private boolean updateCurrentFeature() {
        // Rejects a missing list or an index out of range, which happens when a position has fewer
        // features than the index.
        if (mPositionFeaturesList == null
                || mPositionFeatureIndex < INDEX_INIT
                || mPositionFeatureIndex >= mPositionFeaturesList.size()) {
            MmiLog.error(mLogTag, "updateCurrentFeature false, invalid mPositionFeaturesList",
                    " or mPositionFeatureIndex: ", mPositionFeatureIndex);
            return false;
        }

        mCurrentTestFeature = mPositionFeaturesList.get(mPositionFeatureIndex);
        if (mCurrentTestFeature == null) {
            MmiLog.error(mLogTag, "updateCurrentFeature, mCurrentTestFeature is null");
            return false;
        }
        return true;
    }

    private boolean isMultiCameraConfigured() {
        // True when the manager reports multi-camera support or any camera id row was loaded from
        // config.
        return mIsMultiCameraSupported || (mCameraIdList != null && mCameraIdList.size() > 0);
    }

    // get camera id list for different position features
    private LinkedList<Byte> getPositionCameraIdList() {
        // Returns an empty list when multi-camera is off or the config has no row for this
        // position. An empty list makes updateCurrentMultiCameraId fall back to camera 1.
        if (!isMultiCameraConfigured()) {
            MmiLog.warn(mLogTag, "getPositionCameraIdList",
                    ", multi camera not support or camera id list is null ,ignore it");
            return new LinkedList<>();
        } else if (mTestPositionIndex >= mCameraIdList.size()) {
            return new LinkedList<>();
        }
        LinkedList<Byte> positionCameraIdList = mCameraIdList.get(mTestPositionIndex);
        if (positionCameraIdList == null) {
            positionCameraIdList = new LinkedList<>();
        }
        MmiLog.info(mLogTag, "getPositionCameraIdList, position camera id list: ",
                positionCameraIdList);
        return positionCameraIdList;
    }

    //get equipment list for different position features
    private LinkedList<String> getPositionEquipmentList() {
        // Same fallbacks as the camera id lookup; an empty list makes the equipment text empty.
        if (!isMultiCameraConfigured()) {
            MmiLog.warn(mLogTag, "getPositionEquipmentList",
                    ", multi camera not support or camera id list is null, ignore it");
            return new LinkedList<>();
        } else if (mTestPositionIndex >= mEquipmentList.size()) {
            return new LinkedList<>();
        }
        LinkedList<String> positionEquipments = mEquipmentList.get(mTestPositionIndex);
        if (positionEquipments == null) {
            positionEquipments = new LinkedList<>();
        }
        MmiLog.info(mLogTag, "getPositionEquipmentList, position positionEquipments list: ",
                positionEquipments);
        return positionEquipments;
    }

    // Auto Focus list for different position features
    private LinkedList<Integer> getPositionFocusDemandList() {
        // A position with no focus row gets an empty list, so every feature there uses
        // UNDEFINED_RESULT_VALUE.
        if (mTestPositionIndex >= mFocusDemandList.size()) {
            return new LinkedList<>();
        }

        LinkedList<Integer> positionFocusDemandList = mFocusDemandList.get(mTestPositionIndex);
        if (positionFocusDemandList == null) {
            positionFocusDemandList = new LinkedList<>();
        }
        MmiLog.info(mLogTag, "getPositionFocusDemandList",
                ", position Auto Focus demand list: ", positionFocusDemandList);
        return positionFocusDemandList;
    }

    // Picture taken list for different position features
    private LinkedList<Integer> getPictureTakenDemandList() {
        // A position with no picture row gets an empty list, so the required count becomes
        // UNDEFINED_RESULT_VALUE.
        if (mTestPositionIndex >= mPictureTakenList.size()) {
            return new LinkedList<>();
        }

        LinkedList<Integer> positionPictureTakenList = mPictureTakenList.get(mTestPositionIndex);
        if (positionPictureTakenList == null) {
            positionPictureTakenList = new LinkedList<>();
        }
        MmiLog.info(mLogTag, "getPictureTakenDemandList",
                ", position Picture taken demand list: ", positionPictureTakenList);
        return positionPictureTakenList;
    }

    //  Feature running mode for different position features
    private LinkedList<Byte> getPositionFeatureRunningModeList() {
        // A missing row gives an empty list, so the running mode falls back to
        // UNDEFINED_RESULT_VALUE.
        if (mTestPositionIndex >= mFeatureRunningModeList.size()) {
            return new LinkedList<>();
        }

        LinkedList<Byte> positionModeList = mFeatureRunningModeList.get(mTestPositionIndex);
        if (positionModeList == null) {
            positionModeList = new LinkedList<>();
        }
        MmiLog.debug(mLogTag, "getPositionFeatureRunningModeList",
                ", position feature running mode list: ", positionModeList);
        return positionModeList;
    }

    private void updateCurrentFocusDemand() {
        // Uses the configured value when this feature has one. A null entry or a list shorter than
        // the index both give UNDEFINED_RESULT_VALUE.
        if (mPositionFeatureIndex < mPositionFocusDemandList.size()) {
            mCurrentFocusDemandState = (mPositionFocusDemandList.get(mPositionFeatureIndex) != null)
                    ? mPositionFocusDemandList.get(mPositionFeatureIndex)
                    : CameraConstants.UNDEFINED_RESULT_VALUE;
            MmiLog.info(mLogTag, "updateCurrentFocusDemand",
                    ", current focus demand state: ", mCurrentFocusDemandState);
        } else {
            MmiLog.error(mLogTag, "updateCurrentFocusDemand, failed",
                    ", mPositionFocusDemandList: ", mPositionFocusDemandList,
                    LOG_POSITION_STR, mPositionFeatureIndex);
            mCurrentFocusDemandState = CameraConstants.UNDEFINED_RESULT_VALUE;
        }
    }

    private void updateCurrentPictureTaken() {
        // The loaded count is returned for the picture-taken request and is compared with mCount
        // for the hint and for onReceiveInteractCmd.
        if (mPositionFeatureIndex < mPositionPictureTakenList.size()) {
            mCurrentPictureNeedTaken = (mPositionPictureTakenList.get(mPositionFeatureIndex) != null)
                    ? mPositionPictureTakenList.get(mPositionFeatureIndex)
                    : CameraConstants.UNDEFINED_RESULT_VALUE;
            MmiLog.info(mLogTag, "updateCurrentPictureTaken",
                    ", current picture taken demand: ", mCurrentPictureNeedTaken);
        } else {
            MmiLog.error(mLogTag, "updateCurrentPictureTaken, failed",
                    ", mPositionPictureTakenList: ", mPositionPictureTakenList,
                    LOG_POSITION_STR, mPositionFeatureIndex);
            mCurrentPictureNeedTaken = CameraConstants.UNDEFINED_RESULT_VALUE;
        }
    }

    private void updateCurrentFeatureRunningMode() {
        // The Byte entry is widened to int. Missing or null entries give UNDEFINED_RESULT_VALUE.
        if (mPositionFeatureIndex < mPositionFeatureRunningModeList.size()) {
            mCurrentFeatureRunningMode =
                    (mPositionFeatureRunningModeList.get(mPositionFeatureIndex) != null)
                    ? mPositionFeatureRunningModeList.get(mPositionFeatureIndex)
                    : CameraConstants.UNDEFINED_RESULT_VALUE;
            MmiLog.debug(mLogTag, "updateCurrentFeatureRunningMode",
                    ", current feature running mode demand: ", mCurrentFeatureRunningMode);
        } else {
            MmiLog.error(mLogTag, "updateCurrentFeatureRunningMode failed",
                    ", mPositionFeatureRunningModeList: ", mPositionFeatureRunningModeList,
                    LOG_POSITION_STR, mPositionFeatureIndex);
            mCurrentFeatureRunningMode = CameraConstants.UNDEFINED_RESULT_VALUE;
        }
    }
    private void updateCurrentMultiCameraId() {
        // Unboxes the configured id; a null entry or a missing one falls back to camera 1.
        if (mPositionFeatureIndex < mPositionCameraIdList.size()) {
            mCurrentCameraId =
                    mPositionCameraIdList.get(mPositionFeatureIndex) != null
                    ? mPositionCameraIdList.get(mPositionFeatureIndex) :
                    (byte) 1;
            MmiLog.info(mLogTag, "updateCurrentMultiCameraId",
                    ", current multi camera id: ", mCurrentCameraId);
        } else {
            MmiLog.error(mLogTag, "updateCurrentMultiCameraId, failed",
                    ", mPositionCameraIdList: ", mPositionCameraIdList,
                    LOG_POSITION_STR, mPositionFeatureIndex);
            mCurrentCameraId = 1;
        }
    }

    private void updateCurrentEquipment() {
        // A missing or null entry gives an empty string, so the title and error text show no
        // equipment.
        if (mPositionFeatureIndex < mPositionEquipmentList.size()) {
            mCurrentEquipment =
                    mPositionEquipmentList.get(mPositionFeatureIndex) != null
                            ? mPositionEquipmentList.get(mPositionFeatureIndex) : "";
            MmiLog.info(mLogTag, "updateCurrentEquipment,",
                    " current mCurrentEquipment: ", mCurrentEquipment);
        } else {
            MmiLog.error(mLogTag, "updateCurrentEquipment, failed",
                    ", mPositionCameraIdList: ", mPositionEquipmentList,
                    LOG_POSITION_STR, mPositionFeatureIndex);
            mCurrentEquipment = "";
        }
    }

    private String getHintPrefixInfo() {
        // The current camera id is shown as the mask on every hint.
        return "CAMERA ID MASK: " + mCurrentCameraId + System.lineSeparator();
    }


    private String getCurrentTitleInfo() {
        // The title is the class name on one line, then the equipment and the feature class name;
        // it is refreshed on every hint update.
        String titleText = this.getClass().getSimpleName()
                + System.lineSeparator()
                + mCurrentEquipment + " "
                + getCurrentFeatureName();

        return titleText;
    }

    private String getCurrentFeatureName() {
        if (mCurrentTestFeature == null) {
            return "";
        }
        return mCurrentTestFeature.getClass().getSimpleName();
    }

    // Modify text on UI
    private void updateUiHintView(int state) {
        // Both text views must exist; otherwise nothing is updated.
        MmiLog.info(mLogTag, "updateUiHintView, test feature: ", getCurrentFeatureName(),
                ", test state: ", state);
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "updateUiHintView, Title TextView is null");
            return;
        } else if (mHintTextView == null) {
            MmiLog.error(mLogTag, "updateUiHintView, Hint TextView is null");
            return;
        }

        String hintText = getHintPrefixInfo();
        switch (state) {
            // Start state: prompts for the configured trigger and enables the button.
            case STATE_START_TEST:
                hintText += String.format(Locale.ENGLISH,
                        getString(R.string.camera_pivotal_features_test_hint_key),
                        MmiCommonUtil.getStartTypeHintText(mStartType));
                setActionButtonState(true);
                break;

            case STATE_TEST_IN_PROGRESS:
                hintText += getString(R.string.camera_pivotal_features_testing);
                setActionButtonState(false);
                break;

            // Example: with 3 pictures required and mCount 1, the hint asks for picture 2 of 3 and
            // the button is enabled. When mCount reaches 3, the testing text is shown and the
            // button is disabled.
            case STATE_TEST_IN_INTERACT:
                if (mCount < mCurrentPictureNeedTaken) {
                    hintText += String.format(Locale.ENGLISH,
                            getString(R.string.camera_pivotal_features_test_hint_take_picture),
                            MmiCommonUtil.getStartTypeHintText(mStartType), (mCount + 1), mCurrentPictureNeedTaken);
                    setActionButtonState(true);
                } else {
                    hintText += getString(R.string.camera_pivotal_features_testing);
                    setActionButtonState(false);
                }
                break;

            default:
                MmiLog.error(mLogTag, "updateUiHintView, wrong test state, just return");
                // An unknown state returns before the title and hint are changed.
                return;
        }

        mTitleTextView.setText(getCurrentTitleInfo());
        mHintTextView.setTextColor(Color.YELLOW);
        mHintTextView.setText(hintText);
    }

    private void stopProcessCurrentFeature() {
        // Stops the running feature; the index values are not changed here.
        if (mCurrentTestFeature == null) {
            MmiLog.error(mLogTag, "stopProcessCurrentFeature, mCurrentTestFeature is null");
            return;
        }

        MmiLog.info(mLogTag, "stopProcessCurrentFeature, Stop ", getCurrentFeatureName(),
                " feature id: ", mCurrentTestFeature.getFeatureId());
        mCurrentTestFeature.stopTest();
    }

    //check features result
    private void checkProcessResult(CaptureResult result) {
        // Only CameraFeatureCommon features report results. Other feature types leave the test
        // waiting forever.
        if (!(mCurrentTestFeature instanceof CameraFeatureCommon)) {
            MmiLog.error(mLogTag, "checkProcessResult, CameraFeatureCommon object is invalid");
            return;
        }

        Pair<Integer, String> testResult
                = ((CameraFeatureCommon) mCurrentTestFeature).getFeatureResult(
                    result, getErrorCodeBase(), mCurrentCameraId);
        // UNDEFINED means the feature is still running, and ACTION_TAKE_PICTURE asks for a
        // capture. Any other code ends the feature: 0 is a pass, and every other value is a
        // failure whose code becomes the item's error code.
        switch (testResult.first) {
            case CameraConstants.UNDEFINED_RESULT_VALUE: // still in progress
                break;

            case CameraConstants.ACTION_TAKE_PICTURE: // passed, picture needed
                takePicture();
                break;

            default:
                stopProcessCurrentFeature();
                if (testResult.first == 0) { // test pass
                    MmiLog.info(mLogTag, "checkProcessResult, test success: ", getCurrentFeatureName());
                    // Because the index was advanced at start, size equal to index means the last
                    // feature of this position just passed. Example: with two features, the first
                    // passes at index 1, so the second starts at once. When the second passes at
                    // index 2, the position is complete.
                    if (mPositionFeaturesList != null
                            && mPositionFeaturesList.size() == mPositionFeatureIndex) {
                        MmiLog.info(mLogTag,
                                "checkProcessResult, the features tested successfully in this position");
                        // mTestPositionIndex already points past the finished position, so
                        // equality with the outer size means the last position is done.
                        if (mTestPositionIndex == mTestFeaturesList.size()) {
                            onAllPositionFeaturesPassed();
                        } else {
                            onOnePositionFeaturesPassed();
                        }
                    } else {
                        startProcessFeature(); //test other features.
                    }
                } else { //test fail
                    onFeatureFailed(testResult);
                }
                break;
        }
    }

    /**
     * Marks the item finished and resets both indices, then asks the base class to go to the next
     * item. isReadyToStart stays false because the item is finished.
     */
    private void onAllPositionFeaturesPassed() {
        MmiLog.info(mLogTag, "onAllPositionFeaturesPassed, all features test success");
        MmiItemManager.setTestFinished();
        mTestPositionIndex = 0;
        mPositionFeatureIndex = 0;
        Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
    }

    private void onOnePositionFeaturesPassed() {
        // mTestPositionIndex already points at the next position, so this loads its lists.
        // Resetting the feature index to 0 lets isReadyToStart pass, and the next trigger starts
        // this position.
        updatePositionList(); //update positions
        mPositionFeatureIndex = 0;
        updateCurrentInfo();
        Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, STATE_START_TEST).sendToTarget();
        MmiLog.info(mLogTag, "onOnePositionFeaturesPassed, "
                + "more features need testing in other position, please go on");
    }

    private void onFeatureFailed(Pair<Integer, String> testResult) {
        // Example: equipment E, result text T, camera 3, indices 2 and 1 give "ErrorInfo: E T, pos
        // = [3, 2, 1]". The indices are the one-past values.
        StringBuilder errorInfo = new StringBuilder();
        errorInfo.append("ErrorInfo: ").append(mCurrentEquipment).append(" ").append(testResult.second);
        errorInfo.append(", pos = [").append(mCurrentCameraId).append(", ");
        errorInfo.append(mTestPositionIndex).append(", ").append(mPositionFeatureIndex).append("]");

        MmiLog.error(mLogTag, "onFeatureFailed, ", errorInfo.toString());
        Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, testResult.first,
                0, errorInfo.toString()).sendToTarget();
    }

    /**
     * Callers pass 1 from the button, 2 from the volume key and 6 from a scene match. The command
     * starts the next position when ready, or goes to the running feature with command 5 while it
     * still needs pictures. Returns false only when ignored, so the caller can use its own
     * fallback.
     */
    private boolean onReceiveInteractCmd(int cmdType) {
        if (isReadyToStart()) {
            startProcess();
        } else if (mCount < mCurrentPictureNeedTaken && isFeatureStarted()) {
            // disable button to avoid repeated operation
            setActionButtonState(false);
            mCurrentTestFeature.performCmd(5, cmdType);
        } else {
            MmiLog.warn(mLogTag, "onReceiveInteractCmd, ignore the cmd type: ", cmdType);
            return false;
        }
        return true;
    }

    /**
     * Ready only while the item is neither stopped nor finished, preview is running, positions
     * remain, and no feature of the current position has started yet.
     */
    private boolean isReadyToStart() {
        boolean ready = !mIsTestStopped && !MmiItemManager.isTestFinished();
        ready = ready && mIsPreviewing;
        ready = ready && (mTestPositionIndex < mTestFeaturesList.size());
        ready = ready && (mPositionFeatureIndex == INDEX_INIT);
        MmiLog.info(mLogTag, "isReadyToStart, mShouldStopTest: ", mIsTestStopped,
                ", mIsPreviewing: ", mIsPreviewing,
                ", mTestPositionIndex: ", mTestPositionIndex,
                ", mPositionFeatureIndex: ", mPositionFeatureIndex);
        return ready;
    }

    private boolean isFeatureStarted() {
        // Checks the item's stop flag as well as the feature's own state, so callbacks arriving
        // after stop are ignored.
        boolean isFeatureStarted =
                mCurrentTestFeature != null && mCurrentTestFeature.isStarted();
        return !mIsTestStopped && isFeatureStarted;
    }

    // init supported equipment and camera id
    private void initFeaturesCameraIdAndEquipment() {
        // Example: "3:wide" gives camera 3 and equipment "wide", and "5" gives camera 5 with empty
        // equipment. An id that fails to parse is skipped, but the equipment field is still added.
        LinkedList<LinkedList<String>> cameraIdAndEquipmentFeatures = getFeaturesCameraIdAndEquipment();
        for (LinkedList<String> firstDimension : cameraIdAndEquipmentFeatures) {
            if (firstDimension == null) {
                MmiLog.warn(mLogTag, "initFeaturesCameraIdAndEquipment ignore, firstDimension is null");
                continue;
            }

            LinkedList<Byte> cameraIdConfigList = new LinkedList<>();
            LinkedList<String> equipmentConfigList = new LinkedList<>();
            for (String secondDimension : firstDimension) {
                if (secondDimension == null) {
                    MmiLog.warn(mLogTag, "initFeaturesCameraIdAndEquipment ignore, secondDimension is null");
                    continue;
                }

                String[] fields = secondDimension.trim().split(":"); // "cameraId:equipment"
                if (fields == null || fields.length <= 0) {
                    MmiLog.warn(mLogTag, "initFeaturesCameraIdAndEquipment ignore, illegal config");
                    continue;
                }
                byte cameraId = MmiCommonUtil.parseByte(fields[CAMERA_ID_INDEX], (byte) -1);
                if (cameraId != -1) { //skip invalid camera id
                    cameraIdConfigList.add(cameraId);
                }
                if (fields.length >= CONFIG_FIELDS_NUM) { //fields contain equipment
                    equipmentConfigList.add(fields[EQUIPMENT_INDEX]);
                } else {
                    equipmentConfigList.add("");
                }
            }
            mCameraIdList.add(cameraIdConfigList);
            mEquipmentList.add(equipmentConfigList);
        }
    }

    private void initScreenSize() {
        // Uses the real display size, including system bars, for the feature manager in
        // initTestParameter.
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point pointTemp = new Point();
        display.getRealSize(pointTemp);
        mScreenWidth = pointTemp.x;
        mScreenHeight = pointTemp.y;
    }

    private void setActionButtonState(boolean isEnabled) {
        // The button exists only for the button trigger; for the other triggers this does nothing.
        if (mActionButton != null) {
            mActionButton.setEnabled(isEnabled);
        }
    }
}
