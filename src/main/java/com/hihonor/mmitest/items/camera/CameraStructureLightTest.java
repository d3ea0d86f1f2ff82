/*
 * Runs a two-phase structured-light and TOF hardware test: the camera phase takes a configured
 * series of delayed pictures per position, then the TOF phase does near/far proximity calibration
 * and distance checks. Volume-down presses drive both phases, and every step goes through mHandler
 * messages. Each capture restarts the preview, and processOnFirstFrame schedules the next delayed
 * capture or advances the position. Once the total is reached, each preview frame is checked for
 * the structured-light result. The item finishes when both mStructureLightTestState and
 * mTofTestState reach STATE_TEST_FINISHED, in either order.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.KeyEvent;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.util.LinkedList;

/**
 * 功能描述：结构光组件测试<br>
 * <p>
 * 场景匹配成功后进入摄像头预览界面，测试过程中显示当前步骤的结果<br>
 * <p>
 */
public class CameraStructureLightTest extends CameraBase implements MmiSceneListener {
    /**
     * Success code shared by the camera feature result in checkDfCalibrateResult and the native
     * proximity calibration result in checkCalibrateResult.
     */
    private static final int APPROACH_CALIBRATE_SUCCESS = 0;

    /**
     * Camera id returned by getTestCameraId, the DF mode passed to setCameraDfMode, and the
     * initial mCurrentCameraId.
     */
    private static final byte CAMERA_STRUCTURE_LIGHT_DF = 1;

    // only for multi camera
    private static final byte HN_MULTI_CAMERA_DUAL_FLOW = 6;

    /**
     * Command passed to MmiNativeManager.startSensorCalibrate for the near (ten centimetre)
     * proximity calibration step.
     */
    private static final int CMD_START_NEAR_CALIBRATE = 6;

    /**
     * Command passed to MmiNativeManager.startSensorCalibrate for the far (sixty centimetre)
     * proximity calibration step.
     */
    private static final int CMD_START_FAR_CALIBRATE = 7;

    private static final int INDEX_INIT = 0;

    /**
     * TOF step numbers, taken from mTofDownKeyTimes in startTofSensorVerify: 0 near calibrate, 1
     * far calibrate, 2 register the TOF sensor, 3 arm the ten centimetre check.
     */
    private static final int TEN_CENTIMETRE_TOF_CALIBRATE = 0;

    private static final int SIXTY_CENTIMETRE_TOF_CALIBRATE = 1;

    private static final int SIXTY_CENTIMETER_TOF_TEST = 2;

    private static final int TEN_CENTIMETER_TOF_TEST = 3;

    /**
     * UI hint states handled by updateUiHintView; STATE_TEST_FINISHED is also the completion
     * marker in mStructureLightTestState and mTofTestState.
     */
    private static final int STATE_START_TAKE_PICTURE = 0;

    private static final int STATE_TEST_FINISHED = 1;

    /**
     * The two calibrate states also serve as the msg.obj type of MSG_CHECK_TOF_CALIBRATE_RESULT,
     * and are forwarded unchanged as a UI state on success.
     */
    private static final int STATE_TEN_CENTIMETRE_TOF_CALIBRATE = 2;

    private static final int STATE_SIXTY_CENTIMETRE_TOF_CALIBRATE = 3;

    private static final int STATE_SIXTY_CENTIMETER_TOF_TEST = 4;

    private static final int STATE_TEN_CENTIMETER_TOF_TEST = 5;

    private static final int STATE_HINT_START_TOF_TEST = 6;

    /**
     * Message ids processed by mHandler.
     */
    private static final int MSG_TAKE_PICTURE = 0;

    private static final int MSG_UPDATE_TEST_VIEW = 1;

    private static final int MSG_CHECK_TOF_CALIBRATE_RESULT = 2;

    private static final int MSG_START_INTO_PREVIEW_INTERFACE = 3;

    /**
     * Expected TOF readings; a reading passes when within RANGE_DISTANCE either side, so near
     * accepts 50..150 and far accepts 550..650 inclusive.
     */
    private static final float NEAR_DISTANCE = 100;

    private static final float FAR_DISTANCE = 600;

    private static final float RANGE_DISTANCE = 50;

    /**
     * Converts delays configured in seconds to handler milliseconds.
     */
    private static final int DELAY_TIME_SECOND_RATE = 1000;

    /**
     * Index into mCaptureDelayedTimeList for the position currently being captured; advanced only
     * after every delay of a position has produced a picture.
     */
    private int mTestPositionIndex = INDEX_INIT;

    /**
     * Index of the next delay in mPositionCaptureList, so it equals the number of captures already
     * scheduled for the current position.
     */
    private int mPositionCaptureDelayedTimeIndex = INDEX_INIT;

    private int mCurrentCaptureIndex = INDEX_INIT;

    /**
     * Set non-zero by the first accepted key press; processOnFirstFrame continues the capture
     * sequence only while it is non-zero.
     */
    private int mKeyDownTimes = INDEX_INIT;

    /**
     * Pictures completed so far; compared with mCaptureTotalTimes, shown in the hint and used in
     * the picture file name.
     */
    private int mCount = INDEX_INIT;

    /**
     * Values for mTofTenCentiTestState; the near distance is accepted only once step 3 has
     * switched it to on.
     */
    private int mTofTenCentiTestOff = 0;

    private int mTofTenCentiTestOn = 1;

    private int mTofTenCentiTestState = INDEX_INIT;

    /**
     * Becomes STATE_TEST_FINISHED after the near TOF distance passes.
     */
    private int mTofTestState = INDEX_INIT;

    /**
     * Becomes STATE_TEST_FINISHED after the structured-light result passes, which also stops the
     * per-frame checks in onPreview.
     */
    private int mStructureLightTestState = INDEX_INIT;

    /**
     * Sum of all configured delays across positions, i.e. the number of pictures the camera phase
     * must take.
     */
    private int mCaptureTotalTimes = INDEX_INIT;

    /**
     * Count of key presses accepted in the TOF phase; its value before increment picks the step in
     * startTofSensorVerify.
     */
    private int mTofDownKeyTimes = INDEX_INIT;

    /**
     * Sequential capture number handed to the feature manager before each takePicture; reset to 0
     * after the last position.
     */
    private int mCaptureIndex = INDEX_INIT;

    private boolean mIsMultiCameraSupported = false;

    /**
     * Set once a far reading passes; the near reading is only accepted afterwards.
     */
    private boolean mIsFarStatusTested = false;

    /**
     * Gate for the TOF phase: a volume-down press starts the next TOF step only while it is true;
     * it is cleared when a step starts and set again when the step reports success.
     */
    private boolean mIsStartTofTest = false;

    private byte mCurrentCameraId = CAMERA_STRUCTURE_LIGHT_DF;

    /**
     * Delay in milliseconds for the capture currently scheduled.
     */
    private long mPositionCaptureDelayedTime = INDEX_INIT;

    private Size mSubTargetSize = null;

    private MmiStartActionManager mMmiStartActionManager;

    private SensorManager mSensorManager = null;

    private TextView mEyeSafetyTextView = null;

    /**
     * Outer list holds one entry per position, each an inner list of capture delays in seconds.
     */
    private LinkedList<LinkedList<Float>> mCaptureDelayedTimeList = null;

    /**
     * Delays of the position being captured; starts as an empty list so its size is 0 before the
     * first position is selected.
     */
    private LinkedList<Float> mPositionCaptureList = new LinkedList<>();

    // 标记是否已经触发测试开始，防止多次进入
    private boolean mIsTestStarted = false;

    /**
     * All test steps run as messages on this handler, so the capture, UI and calibration state
     * changes are handled one at a time on the handler's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            int msgId = msg.what;
            switch (msgId) {
                case MSG_START_INTO_PREVIEW_INTERFACE:
                    startCalibration();
                    break;
                case MSG_TAKE_PICTURE:
                    MmiLog.info(mLogTag, "handleMessage, MSG_TAKE_PICTURE");
                    // The capture number is set on the feature manager before takePicture so the
                    // picture is tagged with it, then advanced for the next capture.
                    getCameraFeatureManager().setCaptureIndex(mCaptureIndex);
                    mCaptureIndex++;
                    Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, STATE_START_TAKE_PICTURE)
                            .sendToTarget();
                    takePicture();
                    break;
                case MSG_UPDATE_TEST_VIEW:
                    // msg.obj carries a boxed Integer state, unboxed by the cast.
                    int state = (int) msg.obj;
                    updateUiHintView(state);
                    break;
                case MSG_CHECK_TOF_CALIBRATE_RESULT:
                    int type = (int) msg.obj;
                    // Polled once the native calibration delay has elapsed, then checked against
                    // the success code.
                    int result = MmiNativeManager.getSensorCalibrateResult(Sensor.TYPE_PROXIMITY);
                    checkCalibrateResult(result, type);
                    break;
                default:
                    MmiLog.error(mLogTag, "handleMessage, invalid message id");
                    break;
            }
        }
    };

    @Override
    public void onSceneMatched() {
        if (mIsTestStarted) {
            MmiLog.warn(mLogTag, "onSceneMatched, test has been started, just return");
            return;
        }
        MmiLog.info(mLogTag, "onSceneMatched, mIsTestStarted: ", mIsTestStarted);
        // The flag makes later scene matches no-ops, so the preview layout is set up only once.
        mHandler.sendEmptyMessage(MSG_START_INTO_PREVIEW_INTERFACE);
        mIsTestStarted = true;
    }

    @Override
    public void onPictureTaken(Image image) {
        // mCount is advanced before the hint so it shows the new total; restarting the preview
        // makes processOnFirstFrame schedule the next capture.
        super.onPictureTaken(image);
        mCount++;
        mCurrentCaptureIndex++;
        Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, STATE_TEST_FINISHED).sendToTarget();
        startPreview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Null and auto-repeat events are consumed without effect, so holding the key counts as a
        // single press.
        if (event == null || event.getRepeatCount() > INDEX_INIT) {
            MmiLog.warn(mLogTag, "onKeyDown, illegal key event");
            return true;
        }
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Camera phase: a press starts the capture sequence of the next position.
            if (isReadyToStart()) {
                // Counted only when a position starts. processOnFirstFrame treats a non-zero count
                // as a running capture sequence.
                mKeyDownTimes++;
                startToCheck();
                return true;
            } else if (MmiItemManager.isTestFinished() || !mIsStartTofTest) {
                boolean isTestFinished = MmiItemManager.isTestFinished();
                boolean isInPreview = mIsPreviewing;
                int textureViewIndex = mTestPositionIndex;
                int captureDelayedList = mCaptureDelayedTimeList.size();
                int captureDelayedTimeIndex = mPositionCaptureDelayedTimeIndex;
                int captureIndex = mCurrentCaptureIndex;
                MmiLog.warn(mLogTag, "onKeyDown ignore, ",
                        "Ignore the VOLUME_DOWN key for test finish flag is: "
                                + ", isTestFinished: " + isTestFinished + ", mIsPreviewing is: "
                                + isInPreview + ", mTestPositionIndex: " + textureViewIndex
                                + ", mCaptureDelayedTime: " + captureDelayedList
                                + ", mPositionCaptureDelayedTimeIndex: " + captureDelayedTimeIndex
                                + ", mCurrentCaptureIndex: " + captureIndex);
            } else {
                // The gate is cleared before the step starts, so presses are ignored until
                // updateUiHintView reports this step's success.
                mIsStartTofTest = false;
                startTofSensorVerify(mTofDownKeyTimes);
                mTofDownKeyTimes++;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    @Override
    public void onSceneUnMatched() {
        MmiLog.info(mLogTag, "onSceneUnMatched, do nothing");
    }

    @Override
    protected int getTestCameraId() {
        return CAMERA_STRUCTURE_LIGHT_DF;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.CAMERA_STRUCTURE_LIGHT_TEST_CAMERA_OPEN_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.CAMERA_STRUCTURE_LIGHT_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        mMmiStartActionManager = MmiStartActionManager.getInstance(this);
        // Scene id 0 registration is required to receive onSceneMatched; without it the item fails
        // at once.
        if (!mMmiStartActionManager.registerScene(0, this)) {
            setProcessFailed(MmiErrorCode.CAMERA_STRUCTURE_LIGHT_TEST_HALL_REGISTER_FAILED);
            return;
        }

        mCaptureDelayedTimeList = getCameraFeatureManager().getCameraCaptureDelayedParameter();
        // With no configured positions there is nothing to capture, so the failure is reported
        // through mUiHandler.
        if (mCaptureDelayedTimeList.isEmpty()) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.CAMERA_STRUCTURE_LIGHT_TEST_DELAY_TIME_LIST_IS_EMPTY, 0,
                    "ErrorInfo: mCaptureDelayedTimeList=" + mCaptureDelayedTimeList)
                    .sendToTarget();
            return;
        }
        // Example: delays [[1.0, 2.0], [0.5]] give 3 captures in total.
        mCaptureTotalTimes = countCaptureTotalTimes();
        mSubTargetSize = getCameraFeatureManager().getSubTargetPictureSize();
        MmiLog.info(mLogTag, "initTestParameter, mCaptureDelayedTime: ", mCaptureDelayedTimeList);
    }

    @Override
    protected File getPictureFileName() {
        String fileName;
        if (mIsMultiCameraSupported) {
            // Example: with mCount 2 the single-camera name is CameraStructureLightTest_2.jpg,
            // stored in the private MMICamera directory.
            fileName = "Camera_" + mCurrentCameraId + "_CameraStructureLightTest_" + mCount + ".jpg";
        } else {
            fileName = "CameraStructureLightTest_" + mCount + ".jpg";
        }
        return new File(getDir("MMICamera", Context.MODE_PRIVATE), fileName);
    }

    @Override
    protected Size getTargetPictureSize() {
        getPackageName();
        if (mIsMultiCameraSupported) {
            return getCameraFeatureManager().getPictureSizeByMultiCameraId(mCurrentCameraId);
        } else {
            return getCameraFeatureManager().getDfAvailableJpegSize();
        }
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // The structured-light result is checked on every preview frame once all configured
        // captures are counted, until that check has passed.
        if (isCheckResult() && mStructureLightTestState != STATE_TEST_FINISHED) {
            checkDfCalibrateResult(result);
        }
    }

    @Override
    protected void setPreviewParameter() {
        // Both indices are zero before any capture of the first position is scheduled, so DF mode,
        // sub size and multi-camera mask are applied then.
        if (mTestPositionIndex == INDEX_INIT
                && mPositionCaptureDelayedTimeIndex == INDEX_INIT) {
            getCameraFeatureManager().setCameraDfMode(CAMERA_STRUCTURE_LIGHT_DF);
            if (mSubTargetSize != null) {
                getCameraFeatureManager().setSubTargetPictureSize(mSubTargetSize);
            }
            // configure for multi camera
            if (getCameraFeatureManager().isDualCameraModeSupported((byte) 3)) {
                getCameraFeatureManager().setMultiCameraMask(HN_MULTI_CAMERA_DUAL_FLOW);
            }
        }
    }

    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // After the preview starts, check whether the key has been triggered;
        // if so, the capture module continues to take pictures
        if (mKeyDownTimes > INDEX_INIT) {
            // Trace with delays [[1.0, 2.0], [0.5]]: after the first picture the index is 1 of 2,
            // so the 2.0 s capture is scheduled; after the second it equals 2, so the position is
            // complete.
            if (mPositionCaptureDelayedTimeIndex == mPositionCaptureList.size()) {
                MmiLog.info(mLogTag,
                        "processOnFirstFrame, The features tested completed in this position");
                mPositionCaptureDelayedTimeIndex = INDEX_INIT;
                // The last position is done: the capture counters are reset and the TOF phase is
                // opened.
                if (mTestPositionIndex == mCaptureDelayedTimeList.size() - 1) {
                    MmiLog.info(mLogTag, "processOnFirstFrame, all pictures have completed");
                    mKeyDownTimes = INDEX_INIT;
                    mTestPositionIndex = INDEX_INIT;
                    mCaptureIndex = INDEX_INIT;
                    mIsStartTofTest = true;
                } else {
                    // Moves to the next position but schedules nothing; the next volume-down press
                    // starts it through startToCheck.
                    mTestPositionIndex++;
                }
            } else {
                MmiLog.info(mLogTag, "processOnFirstFrame, mPositionCaptureDelayedTimeIndex: ",
                        mPositionCaptureDelayedTimeIndex);
                startToTakePicture();
            }
        }
    }

    @Override
    protected boolean initLayoutParameter() {
        setContentView(R.layout.camera_structure_light_entry);
        return true;
    }

    @Override
    protected void stopTestItem() {
        // Stops only once; setProcessFailed also calls this.
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "stopTestItem, test item has been stopped, just return");
            return;
        }
        if (mMmiStartActionManager != null) {
            mMmiStartActionManager.unregisterScene(0, this);
        }
        if (mSensorManager != null) {
            // The listener exists only after the sixty centimetre TOF step, so stopping earlier
            // reaches the error log.
            mSensorManager.unregisterListener(mEventListener);
            mSensorManager = null;
        } else {
            MmiLog.error(mLogTag, "mSensorManager is null");
        }
        super.stopTestItem();
    }

    /**
     * Swaps to the preview layout after the scene matches; a missing view is logged and the rest
     * of the setup is skipped.
     */
    private boolean startCalibration() {
        MmiLog.info(mLogTag, "startCalibration");
        setContentView(R.layout.camera_structure_light);
        mPreviewTextureView = findViewById(R.id.preview_surface);
        if (mPreviewTextureView == null) {
            MmiLog.error(mLogTag, "startCalibration, AutoFitTextureView init failed");
            return false;
        }

        // Registers this activity as the surface texture listener of the preview view.
        mPreviewTextureView.setSurfaceTextureListener(this);
        mHintTextView = findViewById(R.id.hint_text_view);
        if (mHintTextView == null) {
            MmiLog.error(mLogTag, "startCalibration, Hint TextView init failed");
            return false;
        }

        mHintTextView.setText(R.string.press_volume_down);
        mEyeSafetyTextView = findViewById(R.id.eye_safety_hint_test_view);
        if (mEyeSafetyTextView == null) {
            MmiLog.error(mLogTag, "startCalibration, Eye safety hint TextView init failed");
            return false;
        }

        mEyeSafetyTextView.setText(R.string.eye_safety_hint);

        mTitleTextView = findViewById(R.id.title_text_view);
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "startCalibration, Title TextView init failed");
            return false;
        }

        mTitleTextView.setText(getClass().getSimpleName());
        return true;
    }

    /**
     * Maps a state to a hint text; the TOF success states 2 to 5 also reopen the TOF gate so the
     * next press can start the next step.
     */
    private void updateUiHintView(int state) {
        if (mTitleTextView == null || mHintTextView == null) {
            MmiLog.error(mLogTag, "updateUiHintView, mTitleTextView or mHintTextView is null");
            return;
        }
        String string = null;
        MmiLog.info(mLogTag, "updateUiHintView, state: ", state);
        switch (state) {
            case STATE_START_TAKE_PICTURE:
                string = getString(R.string.progress_in_capture);
                break;
            case STATE_TEST_FINISHED:
                // Example: after the third picture the hint ends with 3.
                string = getString(R.string.capture_complete) + mCount;
                break;
            case STATE_TEN_CENTIMETRE_TOF_CALIBRATE:
                string = getString(R.string.ten_centi_calib_pass);
                mIsStartTofTest = true;
                break;
            case STATE_SIXTY_CENTIMETRE_TOF_CALIBRATE:
                string = getString(R.string.sixty_centi_calib_pass);
                mIsStartTofTest = true;
                break;
            case STATE_SIXTY_CENTIMETER_TOF_TEST:
                string = getString(R.string.sixty_centi_test_pass);
                mIsStartTofTest = true;
                break;
            case STATE_TEN_CENTIMETER_TOF_TEST:
                string = getString(R.string.ten_centi_test_pass);
                mIsStartTofTest = true;
                break;
            case STATE_HINT_START_TOF_TEST:
                string = getString(R.string.hint_test_tof);
                break;
            default:
                MmiLog.error(mLogTag, "updateUiHintView, wrong test state, just return");
                return;
        }
        mHintTextView.setTextColor(Color.WHITE);
        mHintTextView.setText(string);
    }

    /**
     * Null inner lists are skipped; example [[1.0, 2.0], null, [0.5]] gives 3.
     */
    private int countCaptureTotalTimes() {
        int totalTimes = INDEX_INIT;
        for (LinkedList<Float> positionCaptureList : mCaptureDelayedTimeList) {
            if (positionCaptureList != null) {
                totalTimes += positionCaptureList.size();
            }
        }
        return totalTimes;
    }

    /**
     * True once every configured capture has completed; if all inner lists are empty the total is
     * 0 and this is true from the start.
     */
    private boolean isCheckResult() {
        return mCount >= mCaptureTotalTimes;
    }

    /**
     * Allows a new position only while previewing, between positions, and before all pictures are
     * taken, so a press during a running sequence is not accepted.
     */
    private boolean isReadyToStart() {
        boolean result = true;
        // 测试未结束且已进入预览界面
        result &= (!MmiItemManager.isTestFinished() && mIsPreviewing);
        // position索引有效且当前位置尚未开始拍照
        result &= mTestPositionIndex < mCaptureDelayedTimeList.size()
                && mPositionCaptureDelayedTimeIndex == INDEX_INIT;
        // 尚未拍完所有照片
        result &= !isCheckResult();
        return result;
    }

    /**
     * Runs the TOF step chosen by the press count; counts above 3 reach the default case and do
     * nothing.
     */
    private void startTofSensorVerify(int type) {
        switch (type) {
            case TEN_CENTIMETRE_TOF_CALIBRATE:
                MmiNativeManager.startSensorCalibrate(Sensor.TYPE_PROXIMITY,
                        CMD_START_NEAR_CALIBRATE);
                int delayTimeNear = MmiNativeManager
                        .getSensorCalibrateDelayTime(Sensor.TYPE_PROXIMITY);
                MmiLog.info(mLogTag, "startTofSensorVerify, TEN_CENTIMETRE_TOF_CALIBRATE,"
                        + " delayTime: ", delayTimeNear);
                // The result check is posted after the native delay; the state passed as the
                // message type becomes the UI state on success.
                Message msg = mHandler.obtainMessage(MSG_CHECK_TOF_CALIBRATE_RESULT,
                        STATE_TEN_CENTIMETRE_TOF_CALIBRATE);
                mHandler.sendMessageDelayed(msg, delayTimeNear);
                break;
            case SIXTY_CENTIMETRE_TOF_CALIBRATE:
                MmiNativeManager.startSensorCalibrate(Sensor.TYPE_PROXIMITY,
                        CMD_START_FAR_CALIBRATE);
                int delayTimeFar = MmiNativeManager
                        .getSensorCalibrateDelayTime(Sensor.TYPE_PROXIMITY);
                MmiLog.info(mLogTag, "startTofSensorVerify, SIXTY_CENTIMETRE_TOF_CALIBRATE,"
                        + " delayTime: ", delayTimeFar);
                msg = mHandler.obtainMessage(MSG_CHECK_TOF_CALIBRATE_RESULT,
                        STATE_SIXTY_CENTIMETRE_TOF_CALIBRATE);
                mHandler.sendMessageDelayed(msg, delayTimeFar);
                break;
            case SIXTY_CENTIMETER_TOF_TEST:
                MmiLog.info(mLogTag, "startTofSensorVerify, SIXTY_CENTIMETER_TOF_TEST");
                // The sixty centimetre check completes in checkProcessResult when a reading in
                // 550..650 arrives.
                registerTofSensor();
                break;
            case TEN_CENTIMETER_TOF_TEST:
                MmiLog.info(mLogTag, "startTofSensorVerify, TEN_CENTIMETER_TOF_TEST");
                // Only arms the near check; it completes when a later sensor reading falls in
                // 50..150.
                mTofTenCentiTestState = mTofTenCentiTestOn;
                break;
            default:
                MmiLog.warn(mLogTag, "startTofSensorVerify, unsupported type, do nothing");
                break;

        }
    }

    /**
     * Selects the position's delay list and schedules its first capture; an index at or beyond the
     * list size does nothing.
     */
    private void startToCheck() {
        MmiLog.info(mLogTag, "startToCheck Start position capture test, position index: ",
                mTestPositionIndex);
        if (mTestPositionIndex < mCaptureDelayedTimeList.size()) {
            mPositionCaptureList = mCaptureDelayedTimeList.get(mTestPositionIndex);
            MmiLog.info(mLogTag, "startToCheck, mPositionCaptureList: ", mPositionCaptureList);
            startToTakePicture();
        }
    }

    /**
     * Schedules one capture at a time; a null position list stops the sequence.
     */
    private void startToTakePicture() {
        if (mPositionCaptureList == null) {
            MmiLog.error(mLogTag, "mPositionFeaturesList is null");
            return;
        }
        MmiLog.info(mLogTag, "startToTakePicture, position capture index, ",
                mPositionCaptureDelayedTimeIndex);
        if (mPositionCaptureDelayedTimeIndex < mPositionCaptureList.size()) {
            // Example: a delay of 1.5 seconds becomes 1500 ms, with any fraction of a millisecond
            // dropped by the cast.
            mPositionCaptureDelayedTime = (long) (mPositionCaptureList
                    .get(mPositionCaptureDelayedTimeIndex) * DELAY_TIME_SECOND_RATE);
            MmiLog.error(mLogTag, "startToTakePicture, mPositionCaptureDelayedTime: ",
                    mPositionCaptureDelayedTime);
            mHandler.sendEmptyMessageDelayed(MSG_TAKE_PICTURE, mPositionCaptureDelayedTime);
            // Advanced after scheduling, so processOnFirstFrame sees the position as complete when
            // the index reaches the list size.
            mPositionCaptureDelayedTimeIndex++;
        }
    }

    private void checkDfCalibrateResult(CaptureResult checkedResult) {
        int result = getCameraFeatureManager().getCameraFeatureTestResult(checkedResult, 8);
        switch (result) {
            // Result not yet available; the next preview frame checks again.
            case CameraConstants.UNDEFINED_RESULT_VALUE:
                break;
            case APPROACH_CALIBRATE_SUCCESS:
                MmiLog.info(mLogTag, "CameraDF feature test success");
                Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, STATE_HINT_START_TOF_TEST)
                        .sendToTarget();
                mStructureLightTestState = STATE_TEST_FINISHED;
                // Whichever phase finishes second ends the item and starts the next one.
                if (mTofTestState == STATE_TEST_FINISHED) {
                    MmiItemManager.setTestFinished();
                    Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
                }
                break;
            default:
                MmiLog.error(mLogTag, "CameraDF feature test failed, result: ", result);
                // Any other value fails the item with the value in the error info.
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        MmiErrorCode.CAMERA_STRUCTURE_LIGHT_TEST_RESULT_FAILED, 0,
                        "ErrorInfo: result=" + result).sendToTarget();
                break;
        }
    }

    private void checkCalibrateResult(int result, int type) {
        MmiLog.info(mLogTag, "checkCalibrateResult, result: ", result, ", type:", type);
        if (result == APPROACH_CALIBRATE_SUCCESS) {
            MmiLog.info(mLogTag, "checkCalibrateResult, calibrate success");
            Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, type).sendToTarget();
        } else {
            MmiLog.error(mLogTag, "checkCalibrateResult, ApproachCalibrateTest fail");
            // A failed calibration stops the test and records the TOF calibration error.
            setProcessFailed(MmiErrorCode.APPROACH_LIGHT_TOF_MODE_CALIBRATION_FAILED);
        }
    }

    private void registerTofSensor() {
        MmiLog.error(mLogTag, "registerTofSensor");
        // Stored in the field so stopTestItem can unregister the listener.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(mLogTag, "registerTofSensor, sensor manager is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        // vendor specific TOF sensor type
        Sensor sensor = mSensorManager.getDefaultSensor(65555);
        if (sensor == null) {
            MmiLog.error(mLogTag, "registerTofSensor, sensor is null");
            setProcessFailed(MmiErrorCode.TOF_SENSOR_IS_NULL);
            return;
        }
        // Readings then arrive at the UI delay rate until stopTestItem unregisters the listener.
        mSensorManager
                .registerListener(mEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    private SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The distance is read from values[1], so events with fewer than two values are
            // dropped.
            if (event == null || event.values == null || event.values.length <= 1) {
                MmiLog.error(mLogTag,
                        "onSensorChanged, event is null or value is invalid");
                return;
            }

            // Events still queued after stopping are ignored.
            if (mIsTestStopped) {
                MmiLog.error(mLogTag,
                        "onSensorChanged, test has finished, just return");
                return;
            }

            float tofValue = event.values[1];
            checkProcessResult(tofValue);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // this is not necessary for tof
        }
    };

    private void checkProcessResult(float value) {
        if (mHintTextView == null) {
            MmiLog.error(mLogTag, "checkProcessResult, mHintTextView is null");
            return;
        }
        // Example: a reading of 620 passes the far check and sends the far success hint on every
        // such reading; a reading of 120 before any far pass is only logged.
        if (value >= FAR_DISTANCE - RANGE_DISTANCE && value <= FAR_DISTANCE + RANGE_DISTANCE) {
            MmiLog.info(mLogTag, "checkProcessResult, farValue: ", value);
            mIsFarStatusTested = true;
            Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, STATE_SIXTY_CENTIMETER_TOF_TEST)
                    .sendToTarget();
        } else if (value >= NEAR_DISTANCE - RANGE_DISTANCE
                && value <= NEAR_DISTANCE + RANGE_DISTANCE && mIsFarStatusTested
                && mTofTenCentiTestState == mTofTenCentiTestOn) {
            // Near passes only after a far pass and after step 3 has armed it.
            MmiLog.info(mLogTag, "checkProcessResult, nearValue: ", value);
            Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW, STATE_TEN_CENTIMETER_TOF_TEST)
                    .sendToTarget();
            // TOF phase done; the item ends here only if the structured-light result has already
            // passed.
            mTofTestState = STATE_TEST_FINISHED;
            if (mStructureLightTestState == STATE_TEST_FINISHED) {
                MmiItemManager.setTestFinished();
                Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
            }
        } else {
            MmiLog.warn(mLogTag, "checkProcessResult, the value is not in threshold, value: ",
                    value);
        }
    }

    /**
     * Stops the item first, then records the error code as the item result.
     */
    private void setProcessFailed(int errorCode) {
        MmiLog.info(mLogTag, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}
