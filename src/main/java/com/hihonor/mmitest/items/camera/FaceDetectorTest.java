/*
 * Runs a camera-based check of a face detector module (projector or IR LED): once a preview frame
 * reports a usable environment, volume-down turns the screen backlight off and the front flash on,
 * takes a picture after a configured delay, then polls preview results until the camera features
 * manager reports a pass or fail code. Boolean flags shared by the key, preview, picture and
 * power-key callbacks track where the run is: started, result pending, stopped and failed. A
 * foolproof policy object decides how a run starts and how a failure is reported, and the compass
 * variant also registers a sensor that can fail the run when placement readings are invalid.
 * onCreate either sets up and runs the test or only shows the result already stored for this item.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Bundle;
import android.util.Pair;
import android.util.Size;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiFoolproofManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

// 3D人脸模具类型检测
public class FaceDetectorTest extends CameraBase {
    // 停止人脸检测测试的状态值
    private static final byte STATE_STOPPING_FACE_DETECTOR_TEST = 0;

    // 屏幕背光灯id
    private static final int LIGHT_ID_BACK_LIGHT = 1;

    // 前置闪光灯id
    private static final int LIGHT_ID_FRONT_FLASH = 3;

    // 屏幕亮度为0
    private static final int BRIGHTNESS_OFF = 0;

    // 前置闪光灯开关参数
    private static final int FRONT_FLASH_LIGHT_ON = 1;
    private static final int FRONT_FLASH_LIGHT_OFF = 0;

    // 参数列表默认大小
    private static final int DEFAULT_CAPACITY = 2;

    // 错误说明前缀
    private static final String PREFIX_ERROR_INFO = "ErrorInfo: ";

    // 测试结果前缀
    private static final String PREFIX_TEST_RESULT = "Test Result: ";

    // 3D人脸模组检测类型
    private enum FaceDetectorTypeEnum {
        // 默认值
        DEFAULT((byte)0),

        // 投射器模组
        PROJECTOR((byte)1),

        // IR灯模组
        IR_LED((byte)2);

        // 模具类型
        private byte id;

        // 构造函数
        FaceDetectorTypeEnum(byte id) {
            this.id = id;
        }

        private byte getId() {
            return id;
        }
    }

    // 3D人脸模组参数
    private static final Map<Byte, TestParameter> FACE_DETECTOR_TEST_PARA_MAP = new HashMap<>(
        DEFAULT_CAPACITY);

    static {
        // The map is keyed by each enum's byte id, so the first value of the pair from the camera
        // features manager selects an entry directly; only ids 1 and 2 are present, so 0 or any
        // other value finds nothing and leaves mCurrentParam null. Only the IR LED entry requires
        // the compass, which later selects CompassFoolproofPolicy.
        FACE_DETECTOR_TEST_PARA_MAP.put(FaceDetectorTypeEnum.PROJECTOR.getId(),
            new TestParameter(FaceDetectorTypeEnum.PROJECTOR, "projector", false));

        FACE_DETECTOR_TEST_PARA_MAP.put(FaceDetectorTypeEnum.IR_LED.getId(),
            new TestParameter(FaceDetectorTypeEnum.IR_LED, "IR LED", true));
    }

    // 测试流程是否已经启动
    private boolean mIsTestStarted = false;

    // 拍照结束后需要检查处理结果
    private boolean mIsTestResultToCheck = false;

    // 测试是否已结束
    private boolean mIsTestStopped = false;

    // 测试已失败
    private boolean mIsTestFailed = false;

    // 测试开始时，环境状态
    private boolean mIsEnvStateOk = false;

    // 拍照延时
    private int mDelayOfCameraShot = 0;

    // 当前屏幕亮度
    private int mCurrentBrightness = 0;

    // 当前摄像头和摄像头模组状态参数
    private TestParameter mCurrentParam = null;

    // 测试模组名称文字描述View
    private TextView mDetectorNameTextView = null;

    // 防呆策略处理类
    private FoolproofPolicy mFoolproofPolicy = null;

    /**
     * 按键处理，音量下键触发测试
     *
     * @param keyCode 按键码
     * @param event 按键事件
     * @return 重复按键、空事件或音量下键时返回true
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Null events and auto-repeats are consumed so that holding a key cannot trigger the test
        // flow more than once.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            processVolumeDownKeyEvent();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 拍照后的回调
     *
     * @param image 每次取的帧
     */
    @Override
    public void onPictureTaken(Image image) {
        super.onPictureTaken(image);

        // After stopTestItem no further result polling is armed, so a late capture callback cannot
        // finish or fail a stopped item.
        if (mIsTestStopped) {
            MmiLog.info(mLogTag, "onPictureTaken just return, test item has been stopped");
            return;
        }

        // 继续检查结果
        mIsTestResultToCheck = true;
        startPreview();
    }

    /**
     * 预览回调
     *
     * @param result preview结果
     * @param isFirstFrame 是否为第一帧
     */
    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);

        // The environment state is resampled on every frame only until the run starts, so
        // mIsEnvStateOk reflects the latest frame at the moment volume-down is pressed; a missing
        // manager counts as a bad environment.
        if (!mIsTestStarted) {
            if (mCameraFeaturesManager == null) {
                MmiLog.error(mLogTag, "onPreview, mCameraTestManager is null");
                mIsEnvStateOk = false;
            } else {
                mIsEnvStateOk = mCameraFeaturesManager.getFaceDetectorEnvState(result);
            }
        }

        // Stays set across frames until checkProcessResult sees a defined result, so polling can
        // span many preview frames.
        if (mIsTestResultToCheck) {
            checkProcessResult(result);
        }
    }

    /**
     * 测试使用的摄像头ID
     *
     * @return 摄像头ID
     */
    @Override
    protected int getTestCameraId() {
        return 1;
    }

    /**
     * 摄像头打开失败时的故障码
     *
     * @return 故障码
     */
    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FACE_DETECTOR_TEST_CAMERA_OPEN_FAILED;
    }

    /**
     * 返回按键故障码
     *
     * @return 故障码
     */
    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FACE_DETECTOR_TEST_POWER_KEY_IS_PRESSED;
    }

    /**
     * 拍照的文件名
     *
     * @return 拍照的文件名
     */
    @Override
    protected File getPictureFileName() {
        // Falls back to camera 1, the same id getTestCameraId returns, when parameters were never
        // resolved; for camera 1 the file is TEST_FACE_DETECTOR_CAMERA_1_ followed by a
        // yyyyMMddHHmmss timestamp and .jpg, inside the app-private MMICamera directory.
        int cameraId = 1;
        if (mCurrentParam != null) {
            cameraId = mCurrentParam.getCameraId();
        }

        String pictureInfo = cameraId + "_" + MmiCommonUtil.getCurrentTime("yyyyMMddHHmmss");
        File mediaStorageDir = new File(getDir("MMICamera", Context.MODE_PRIVATE),
            "TEST_FACE_DETECTOR_CAMERA_" + pictureInfo + ".jpg");
        return mediaStorageDir;
    }

    /**
     * 拍照大小
     *
     * @return 拍照大小
     */
    @Override
    protected Size getTargetPictureSize() {
        if (mCameraFeaturesManager != null && mCurrentParam != null) {
            return mCameraFeaturesManager.getPictureSizeByMultiCameraId(mCurrentParam.getCameraId());
        } else {
            MmiLog.error(mLogTag, "getTargetPictureSize abort, mCameraFeaturesManager "
                + "or mCurrentParam is null");
            // A 0x0 size is returned instead of null when the camera id cannot be resolved.
            return new Size(0, 0);
        }
    }

    /**
     * 预览界面设置
     */
    @Override
    protected void setPreviewParameter() {
        if (mCurrentParam == null) {
            MmiLog.error(mLogTag, "setPreviewParameter, mCurrentParam is null");
            return;
        }

        // The camera mask is set before the detector test state, which carries the enum id (1 for
        // projector, 2 for IR LED), so both are applied to the same camera selection.
        setCameraPreviewMode(mCurrentParam.getCameraId());
        setFaceDetectorCameraTestState(mCurrentParam.getDetectorId());
    }

    /**
     * 初始化并初始化数据
     *
     * @param savedInstanceState 初始化参数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a run reached from the previous item performs the full test; otherwise the stored
        // result for this item is shown without touching the camera or the lights.
        if (MmiItemManager.isFromPreviousTest()) {
            initParameters();
        } else {
            showProcessResult();
        }
    }

    /**
     * 按下power键时，若测试未开始且未停止则停止测试并判定失败
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();

        // Once lights and capture are under way the power key is ignored here; before that it
        // finishes the item, and it records the power-key error only if the item was not already
        // stopped.
        if (mIsTestStarted) {
            MmiLog.error(mLogTag, "pressPowerKeyDown just return, the test has started");
            return;
        }

        MmiItemManager.setTestFinished();
        if (mIsTestStopped) {
            MmiLog.error(mLogTag, "pressPowerKeyDown just return, the test has stopped");
            return;
        }

        stopTestItem();
        MmiItemManager.setTestResult(this, getPowerKeyErrorCode(),
            getString(R.string.press_power_key_failed));
    }

    /**
     * 停止测试
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Makes stopping idempotent for this class, although super.stopTestItem still runs on
        // every call.
        if (mIsTestStopped) {
            MmiLog.error(mLogTag, "stopTestItem test has stopped, just return");
            return;
        }

        mIsTestStopped = true;
        // 关闭防呆策略的监听
        if (mFoolproofPolicy != null) {
            mFoolproofPolicy.onCompleted();
        }
        // State 0 tells the camera features manager to leave face detector test mode.
        setFaceDetectorCameraTestState(STATE_STOPPING_FACE_DETECTOR_TEST);
        // 恢复屏幕亮度并关闭前置闪光灯
        if (mIsTestStarted) {
            mIsTestStarted = false;
            MmiNativeManager.setLightBrightness(LIGHT_ID_BACK_LIGHT, mCurrentBrightness);
            MmiNativeManager.setLightBrightness(LIGHT_ID_FRONT_FLASH, FRONT_FLASH_LIGHT_OFF);
        }
    }

    /**
     * 初始化布局参数
     *
     * @return 返回是否成功
     */
    @Override
    protected boolean initLayoutParameter() {
        // Each lookup returns false on the first missing view, so a partial layout leaves the
        // later fields null.
        setContentView(R.layout.face_detector_test);
        mPreviewTextureView = findViewById(R.id.preview_surface);
        if (mPreviewTextureView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, mPreviewTextureView is null");
            return false;
        }

        mPreviewTextureView.setSurfaceTextureListener(this);
        mTitleTextView = findViewById(R.id.title_text_view);
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, mTitleTextView is null");
            return false;
        }

        mDetectorNameTextView = findViewById(R.id.detector_name_text_view);
        if (mDetectorNameTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, mDetectorNameTextView is null");
            return false;
        }

        mHintTextView = findViewById(R.id.hint_text_view);
        if (mHintTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, mHintText is null");
            return false;
        }
        return true;
    }

    /**
     * 初始化参数
     */
    private void initParameters() {
        // Brightness must be captured before startDetectingProcess switches the backlight off, or
        // stopTestItem would restore 0.
        mCurrentBrightness = MmiCondition.getScreenBrightness(this);
        mDelayOfCameraShot = getShotDelayTime();
        MmiLog.info(mLogTag, "initParameters, current brightness: ", mCurrentBrightness,
            ", capture delay time: ", mDelayOfCameraShot);

        // Must run before hasCompassSensor, which reads mCurrentParam; if parameter lookup fails,
        // the plain policy without a compass is used.
        initCameraTestPara();

        mFoolproofPolicy = hasCompassSensor() ? new CompassFoolproofPolicy() :
            new FoolproofPolicy();
        // A failed init only logs here, because the compass policy already marks the test failed
        // inside initEnv.
        if (!mFoolproofPolicy.initEnv(this)) {
            MmiLog.warn(mLogTag, "initParameters, failed to initEnv");
        }
    }

    /**
     * 设置测试失败状态
     *
     * @param errorCode 错误码
     * @param errorInfo 显示的错误信息
     */
    @Override
    protected void setTestFailed(int errorCode, String errorInfo) {
        MmiLog.error(mLogTag, "setTestFailed, errorCode: ", errorCode, ", errorInfo: ", errorInfo);

        // Set before the base handling so that a later volume-down shows the power-key hint
        // instead of starting a new run.
        mIsTestFailed = true;
        super.setTestFailed(errorCode, errorInfo);
    }

    /**
     * 环境不满足时的提示
     *
     * @param hintTextStringId hint的text string id
     */
    private void updateViewWhenNotReady(int hintTextStringId) {
        // Called only from the compass policy when placement is wrong; the yellow text leaves the
        // run waiting for another volume-down.
        if (mHintTextView != null) {
            MmiLog.info(mLogTag, "updateViewWhenNotReady");
            mHintTextView.setText(hintTextStringId);
            mHintTextView.setTextColor(Color.YELLOW);
        }
    }

    /**
     * 设置测试驱动的摄像头ID
     *
     * @param cameraId 当前测试的camera id
     */
    private void setCameraPreviewMode(byte cameraId) {
        MmiLog.info(mLogTag, "setCameraPreviewMode");
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "setCameraPreviewMode, mCameraTestManager is null");
            return;
        }

        mCameraFeaturesManager.setMultiCameraMask(cameraId);
    }

    /**
     * 设置测试状态
     *
     * @param state 当前测试状态，取值为0为停止测试
     */
    private void setFaceDetectorCameraTestState(byte state) {
        MmiLog.info(mLogTag, "setFaceDetectorCameraTestState, state: ", state);
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "setFaceDetectorCameraTestState, mCameraTestManager is null");
            return;
        }

        mCameraFeaturesManager.setFaceDetectorCameraTestState(state);
    }

    /**
     * 检查人脸检测处理结果
     *
     * @param result 预览获取的结果
     */
    private void checkProcessResult(CaptureResult result) {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "checkProcessResult abort, mCameraFeaturesManager is null");
            return;
        }
        // The second argument selects which feature result is read; the value is used as it
        // stands.
        int testResult = mCameraFeaturesManager.getCameraFeatureTestResult(result, 9);
        // 结果尚未就绪
        if (testResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            return;
        }

        // Cleared before branching so that each capture's result is acted on once, even though
        // later frames may carry the same value.
        mIsTestResultToCheck = false;
        // Zero is the only passing code; any other value goes to the active policy, which can add
        // placement information before failing.
        if (testResult == 0) {
            MmiLog.info(mLogTag, "checkProcessResult, face detector test succeed");
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            if (mFoolproofPolicy != null) {
                mFoolproofPolicy.onResultFailed(testResult);
            }
        }
    }

    /**
     * Volume_Down响应事件
     */
    private void processVolumeDownKeyEvent() {
        MmiLog.info(mLogTag, "processVolumeDownKeyEvent");
        // Checks run in this order: a finished item advances, a failed one shows a hint, a running
        // one is ignored, and only then is the environment judged. If initParameters never ran,
        // the policy is null and nothing happens.
        if (MmiItemManager.isTestFinished()) {
            startNextTestItem();
        } else {
            if (mIsTestFailed) {
                MmiLog.warn(mLogTag, "processVolumeDownKeyEvent, test failed before");
                showToastHint(getString(R.string.face_detector_test_powerkey_hint));
                return;
            }

            if (mIsTestStarted) {
                MmiLog.warn(mLogTag, "processVolumeDownKeyEvent, in testing procedure, just return");
                return;
            }

            if (mFoolproofPolicy != null) {
                if (mIsEnvStateOk) {
                    mFoolproofPolicy.onEnvironmentPrepared();
                } else {
                    // A bad environment fails at once rather than waiting, so the operator must
                    // restart the item instead of retrying the key.
                    setTestFailed(MmiErrorCode.FACE_DETECTOR_TEST_RESULT_FAILED, "Environment light is abnormal");
                }
            }
        }
    }

    /**
     * 开启灯光测试
     */
    private void startDetectingProcess() {
        MmiLog.info(mLogTag, "startDetectingProcess");
        // Set first so onPreview stops resampling the environment and repeated volume-down presses
        // are ignored during the run.
        mIsTestStarted = true;

        MmiNativeManager.setLightBrightness(LIGHT_ID_BACK_LIGHT, BRIGHTNESS_OFF);
        MmiNativeManager.setLightBrightness(LIGHT_ID_FRONT_FLASH, FRONT_FLASH_LIGHT_ON);
        // The delay is in milliseconds; with the default 0 the capture message is posted
        // immediately, while the backlight is already off and the flash on.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_TAKE_PICTURE, mDelayOfCameraShot);
    }

    /**
     * 显示3d人脸摄像头检测结果
     */
    private void showProcessResult() {
        // The stored code is looked up by the item's display name; a nonzero code sets the stopped
        // and failed flags so that volume-down shows the hint and the power key does nothing
        // further.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.face_detector_test));
        MmiLog.info(mLogTag, "showProcessResult, errorCode: ", errorCode);
        if (errorCode != 0) {
            mIsTestStopped = true;
            mIsTestFailed = true;
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            MmiItemManager.setTestFinished();
            setContentView(R.layout.test_pass);
        }
    }

    /**
     * 弹出提示框
     *
     * @param hint 提示内容
     */
    private void showToastHint(String hint) {
        MmiLog.info(mLogTag, "showToastHint, hint: ", hint);
        MmiCommonUtil.showToast(this, hint, Toast.LENGTH_SHORT);
    }

    /**
     * 获取当前测试的摄像头ID和3D人脸模具类型
     */
    private void initCameraTestPara() {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "initCameraTestPara fail, mCameraTestManager is null.");
            return;
        }

        // An empty Optional becomes null so that one check covers it; first is the detector type
        // id and second the camera id.
        Pair<Byte, Byte> parameter = mCameraFeaturesManager.getFaceDetectorCameraTestPara().orElse(
            null);
        if (parameter == null || parameter.first == null || parameter.second == null) {
            MmiLog.error(mLogTag, "initCameraTestPara fail, parameter is invalid");
            return;
        }

        // For a pair of (2, 1) this selects the IR LED entry and sets camera 1, which also makes
        // the compass policy apply. The entry is the shared static instance, so setCameraId
        // changes the map's object itself.
        mCurrentParam = FACE_DETECTOR_TEST_PARA_MAP.get(parameter.first);
        if (mCurrentParam == null) {
            MmiLog.error(mLogTag, "initCameraTestPara fail, test parameter is null.");
            return;
        }

        mCurrentParam.setCameraId(parameter.second);
        MmiLog.info(mLogTag, "initCameraTestPara, ", mCurrentParam.toString());

        // The detector label is updated only if the layout view exists when this runs.
        if (mDetectorNameTextView != null) {
            mDetectorNameTextView.setText(mCurrentParam.getDetectorName());
        }
    }

    /**
     * 获取camera拍摄延时时间，默认是0
     *
     * @return camera拍摄延时时间
     */
    private int getShotDelayTime() {
        // Without the manager the delay is 0, so the capture is sent immediately after the lights
        // change.
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "getShotDelayTime, mCameraTestManager is null.");
            return 0;
        }

        return mCameraFeaturesManager.getFaceDetectorCameraShotDelay();
    }

    /**
     * 是否有地磁传感器的防呆策略需要
     *
     * @return 是否有地磁传感器
     */
    private boolean hasCompassSensor() {
        // False when parameters were not resolved, which selects the plain policy.
        return (mCurrentParam != null && mCurrentParam.isCompassSensorNeeded());
    }

    /**
     * 测试参数类
     */
    private static class TestParameter {
        // 摄像头模组类型
        private FaceDetectorTypeEnum detectorId = FaceDetectorTypeEnum.DEFAULT;

        // 摄像头模组类型名称文字描述
        private String detectorName;

        // 是否需要使用地磁传感器
        private boolean isCompassSensorNeeded;

        // 默认摄像头id
        private byte cameraId = 1;

        /**
         * 构造函数
         *
         * @param detectorId 摄像头模组检测类型
         * @param detectorName 摄像头模组检测类型文字描述
         * @param compassNeeded true - 需要地磁
         */
        TestParameter(FaceDetectorTypeEnum detectorId, String detectorName, boolean compassNeeded) {
            // cameraId is not a constructor argument; it stays 1 until initCameraTestPara copies
            // in the manager's value.
            this.detectorId = detectorId;
            this.detectorName = detectorName;
            this.isCompassSensorNeeded = compassNeeded;
        }

        /**
         * 当前参数值的描述
         *
         * @return string info
         */
        @Override
        public String toString() {
            return "TestParameter [, detectorId = " + detectorId + ", detectorName = "
                + detectorName + ", isCompassSensorNeeded = " + isCompassSensorNeeded
                + ", cameraId = " + cameraId + "]";
        }

        private byte getDetectorId() {
            return detectorId.getId();
        }

        private String getDetectorName() {
            return detectorName;
        }

        private boolean isCompassSensorNeeded() {
            return isCompassSensorNeeded;
        }

        private byte getCameraId() {
            return cameraId;
        }

        private void setCameraId(byte cameraId) {
            this.cameraId = cameraId;
        }
    }

    /**
     * 基类的防呆策略
     */
    private class FoolproofPolicy {
        /**
         * 初始化防呆需要的环境
         *
         * @param context context
         * @return 默认直接返回true
         */
        protected boolean initEnv(Context context) {
            // The plain policy needs no sensor, so its environment is ready as soon as it exists.
            return true;
        }

        /**
         * 默认获取到的环境状态满足即可测试
         */
        protected void onEnvironmentPrepared() {
            MmiLog.info(mLogTag, "onEnvironmentPrepared");
            startDetectingProcess();
        }

        /**
         * 默认置为失败项
         *
         * @param testResult 测试结果
         */
        protected void onResultFailed(int testResult) {
            MmiLog.error(mLogTag, "onResultFailed, testResult: ", testResult);
            // The failure text carries the raw code, for example a result of 3 gives "Test Result:
            // 3".
            setTestFailed(MmiErrorCode.FACE_DETECTOR_TEST_RESULT_FAILED, PREFIX_TEST_RESULT + testResult);
        }

        /**
         * 测试完成，释放资源用
         */
        protected void onCompleted() {
        }
    }

    /**
     * 带地磁的防呆策略
     */
    private class CompassFoolproofPolicy extends FoolproofPolicy implements
        MmiFoolproofManager.FoolproofCallback {
        /**
         * Null until initEnv registers successfully; every use checks for null, so a failed
         * registration disables the sensor checks.
         */
        MmiFoolproofManager.SensorFoolproofActor mSensor = null;

        /**
         * 传感器数据变化回调
         *
         * @return 测试是否已开始
         */
        @Override
        public boolean onFoolproofSensorDataChanged() {
            // An invalid reading fails the run only in the window after the run started and before
            // the capture armed result checking; the return value reports whether the run has
            // started.
            if (mIsTestStarted && !mIsTestResultToCheck && mSensor != null
                && !mSensor.isValidCurrentSensorData()) {
                // 测试过程中传感器数据无效，直接判定失败
                setTestFailed(MmiErrorCode.FACE_DETECTOR_TEST_TAKE_PICTURE_TIMEOUT,
                    PREFIX_ERROR_INFO + getString(R.string.face_detector_take_picture_timeout));
            }
            return mIsTestStarted;
        }

        /**
         * 初始化防呆所需的环境
         *
         * @param context context
         * @return 防呆环境初始化是否成功
         */
        @Override
        protected boolean initEnv(Context context) {
            MmiLog.info(mLogTag, "initEnv");
            // Registration is keyed by this item's id and the COMPASS scenario, with this object
            // as the data callback; onCompleted unregisters by the same id.
            Optional<MmiFoolproofManager.SensorFoolproofActor> foolproofActor =
                MmiFoolproofManager.getInstance().register(context,
                ItemConstant.FACE_DETECTOR_TEST.getItemId(),
                MmiFoolproofManager.FoolproofScenarioEnum.COMPASS, this);

            if (!foolproofActor.isPresent()) {
                MmiLog.error(mLogTag, "initEnv, failed to register compass sensor");
                setTestFailed(MmiErrorCode.FACE_DETECTOR_TEST_COMPASS_UNAVAILABLE,
                    PREFIX_ERROR_INFO + getString(R.string.face_detector_compass_unavailable));
                return false;
            }

            mSensor = foolproofActor.get();
            return true;
        }

        /**
         * 测试项开始前所需环境状态条件获取完成
         */
        @Override
        protected void onEnvironmentPrepared() {
            MmiLog.info(mLogTag, "onEnvironmentPrepared");
            // Wrong placement resets the sensor's match count and does not start the run, so the
            // operator can reposition the device and press volume-down again.
            if (mSensor != null && !mSensor.isFoolproofPrepared()) {
                // 放置角度不对，重置匹配次数并提示重新放置
                MmiLog.error(mLogTag, "onEnvironmentPrepared, compass is in wrong position");
                mSensor.resetMatchedTimes();

                updateViewWhenNotReady(R.string.face_detector_device_place_mismatch);
                showToastHint(getString(R.string.face_detector_test_hint));
            } else {
                // 放置位置满足要求，开始测试流程
                super.onEnvironmentPrepared();
            }
        }

        /**
         * 测试结果错误时做角度传感器的检测
         *
         * @param testResult 测试结果
         */
        @Override
        protected void onResultFailed(int testResult) {
            MmiLog.warn(mLogTag, "onResultFailed");
            // An invalid reading at result time turns a generic failure into one that adds the
            // placement-mismatch text on a new line after the code.
            if (mSensor != null && !mSensor.isValidCurrentSensorData()) {
                // 角度超出误差范围，判定为防呆场景
                MmiLog.error(mLogTag,
                    "onResultFailed, compass raw value mismatches once during test process"
                        + " with value: " + mSensor.getCurrentSensorData());
                setTestFailed(MmiErrorCode.FACE_DETECTOR_TEST_RESULT_FAILED,
                    PREFIX_TEST_RESULT + testResult + System.lineSeparator() + PREFIX_ERROR_INFO
                        + getString(R.string.face_detector_device_place_mismatch));
            } else {
                // 其他场景不做特殊处理
                super.onResultFailed(testResult);
            }
        }

        /**
         * Runs once per item, through the stopTestItem guard, and unregisters only when
         * registration succeeded.
         */
        @Override
        protected void onCompleted() {
            MmiLog.info(mLogTag, "onCompleted");
            if (mSensor != null) {
                MmiFoolproofManager.getInstance().unregister(ItemConstant.FACE_DETECTOR_TEST.getItemId());
            }
        }
    }
}
