/*
 * Runs a sequence of IR camera feature checks on camera 1, one feature at a time. Initialisation
 * registers four feature objects under string keys and builds the test list from the keys the
 * camera feature manager reports. Setting preview parameters applies the DF mode and multi-camera
 * mask, then starts the first feature. Later preview frames go to the current feature until it
 * reports 0 (pass), a defined failure, or the test stops. Only after a pass and a 2-second minimum
 * wait does volume-down start the next feature or, past the last one, finish the item.
 */
package com.hihonor.mmitest.items.camera;

import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.model.camerafeatures.IrFloodFlashFeatures;
import com.hihonor.mmitest.model.camerafeatures.IrLightFeature;
import com.hihonor.mmitest.model.camerafeatures.IrProjectorFlashFeaturesBj;
import com.hihonor.mmitest.model.camerafeatures.IrProjectorFlashFeaturesSh;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class IrCameraTest extends CameraBase {
    private static final String IR_FLOOD_FLASH = "IR_FLOOD_FLASH";

    private static final String IR_PROJECTOR_FLASH_SH = "IR_PROJECTOR_FLASH_SH";

    private static final String IR_PROJECTOR_FLASH_BJ = "IR_PROJECTOR_FLASH_BJ";

    private static final String IR_LIGHT = "IR_LIGHT";

    private static final byte HONOR_IR_CAMERA_DF = 2;

    private static final int DEFAULT_FEATURES_CAPACITY = 4;

    private static final int MSG_UPDATE_TEST_VIEW = 0;

    private static final int INDEX_INIT = 0;

    /**
     * Index of the next feature to start, not the current one: startFeatureTest reads this slot
     * and then increments it, so it is 1 once the first feature has started.
     */
    private int mTestFeaturesIndex = INDEX_INIT;

    /**
     * Set only when the current feature returns 0, and required by isTestFeatureReady before
     * volume-down may advance.
     */
    private boolean mIsFeatureTestSuccess = false;

    /**
     * Gates result checks in onPreview. It is cleared once a feature gives a final pass or failure
     * so later frames don't report again, and startFeatureTest sets it again.
     */
    private boolean mIsNeedCheckResult = true;

    private LinkedList<CameraFeature> mTestFeaturesList = new LinkedList<>();

    private CameraFeature mCurrentTestFeature = null;

    /**
     * Catalogue of every feature this test can run, keyed by the names the feature manager may
     * return; getTestFeaturesList picks from it.
     */
    private Map<String, CameraFeature> mIrCameraTestFeaturesMap = new HashMap<>(DEFAULT_FEATURES_CAPACITY);

    /**
     * Carries only hint-text updates, so the view refresh runs as a separate message after
     * startFeatureTest has returned.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null == msg) {
                return;
            }
            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            if (msg.what == MSG_UPDATE_TEST_VIEW) {
                updateTestView();
            }
        }
    };

    @Override
    protected int getTestCameraId() {
        return 1;
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.IR_CAMERA_TEST_CAMERA_OPEN_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.IR_CAMERA_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        // The map must be filled before the list is built; otherwise getTestFeaturesList finds it
        // empty and returns an empty list, which later fails the item in startFeatureTest.
        initSupportedIrCameraFeatures();
        mTestFeaturesList = getTestFeaturesList();
    }

    @Override
    protected boolean initLayoutParameter() {
        if (!super.initLayoutParameter()) {
            return false;
        }
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(getTitle());
        mAutoFocusImageView.setVisibility(View.INVISIBLE);
        return true;
    }

    @Override
    protected void setPreviewParameter() {
        // Mode and mask are applied before the first feature starts, so its startTest runs with
        // them set; the first feature is started here rather than by a key press.
        getCameraFeatureManager().setCameraDfMode(HONOR_IR_CAMERA_DF);
        getCameraFeatureManager().setMultiCameraMask((byte) 4);
        startFeatureTest();
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    @Override
    protected void stopTestItem() {
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "Test item has been stopped");
            return;
        }
        // Clearing these flags first stops onPreview from checking results and stops volume-down
        // from advancing while the feature and base class shut down.
        mIsNeedCheckResult = false;
        mIsFeatureTestSuccess = false;
        mHandler.removeMessages(MSG_UPDATE_TEST_VIEW);
        stopCurrentFeature();
        super.stopTestItem();
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // The first frame is skipped; results are read only while a check is pending and the
        // current feature reports that it has started.
        if (!isFirstFrame && mIsNeedCheckResult && isFeatureStarted()) {
            checkFeatureResult(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats are consumed so that holding the key cannot skip through several features.
        if (null == event || event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "onKeyDown, illegal key event");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isTestFeatureReady()) {
            // Example with two features: the first starts from setPreviewParameter (index becomes
            // 1), the first press starts the second (index 2), and the next press finds 2 is not
            // below 2 and finishes the item.
            if (mTestFeaturesIndex < mTestFeaturesList.size()) {
                startFeatureTest();
            } else {
                MmiLog.info(mLogTag, "onKeyDown, all features tested completed");
                MmiItemManager.setTestFinished();
                Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isTestFeatureReady() {
        // All conditions must hold: item not finished, preview running, current feature passed,
        // and mIsDelayTimeCompleted set again after startFeatureTest cleared it.
        boolean isTestItemReady = !MmiItemManager.isTestFinished() && mIsPreviewing;
        return isTestItemReady && mIsFeatureTestSuccess && mIsDelayTimeCompleted;
    }

    /**
     * 初始化设备支持的IR Camera测试项
     */
    private void initSupportedIrCameraFeatures() {
        MmiLog.info(mLogTag, "initSupportedIrCameraFeatures");
        mIrCameraTestFeaturesMap.put(IR_FLOOD_FLASH, new IrFloodFlashFeatures());
        mIrCameraTestFeaturesMap.put(IR_PROJECTOR_FLASH_SH, new IrProjectorFlashFeaturesSh());
        mIrCameraTestFeaturesMap.put(IR_PROJECTOR_FLASH_BJ, new IrProjectorFlashFeaturesBj());
        mIrCameraTestFeaturesMap.put(IR_LIGHT, new IrLightFeature());
    }

    /**
     * 加载每个产品测试配置表中的测试项
     *
     * @return 需要测试的Camera List
     */
    private LinkedList<CameraFeature> getTestFeaturesList() {
        MmiLog.info(mLogTag, "getTestFeaturesList");
        LinkedList<CameraFeature> resultFeatureList = new LinkedList<>();

        String[] testFeaturesKeys = getCameraFeatureManager().getIrCameraTestFeaturesKeys();
        if (null == testFeaturesKeys) {
            MmiLog.info(mLogTag, "getTestFeaturesList fail, feature keys is null");
            return resultFeatureList;
        } else if (mIrCameraTestFeaturesMap.isEmpty()) {
            MmiLog.info(mLogTag, "getTestFeaturesList fail, feature map is empty");
            return resultFeatureList;
        }
        // Keys keep their reported order, and a duplicate key adds the same feature object again.
        // A key missing from the map adds null, which startFeatureTest reports as a software error
        // when it reaches that slot.
        for (String featureKey : testFeaturesKeys) {
            CameraFeature feature = mIrCameraTestFeaturesMap.get(featureKey);
            resultFeatureList.add(feature);
        }
        return resultFeatureList;
    }

    private void updateTestView() {
        if (null == mHintTextView) {
            MmiLog.error(mLogTag, "updateTestView failed, hint text view is null");
            return;
        }
        String hintText = getCurrentFeatureName();
        MmiLog.info(mLogTag, "updateTestView, test feature: ", hintText);
        mHintTextView.setVisibility(View.VISIBLE);
        mHintTextView.setTextColor(Color.YELLOW);
        mHintTextView.setText(hintText);
    }

    private String getCurrentFeatureName() {
        if (null == mCurrentTestFeature) {
            return "";
        }
        // The feature's simple class name serves as both the on-screen hint and the log label.
        return mCurrentTestFeature.getClass().getSimpleName();
    }

    private void startFeatureTest() {
        // An empty list, for example when the manager returned no keys, fails the whole item with
        // the list-empty code.
        if (MmiCommonUtil.isListEmpty(mTestFeaturesList)) {
            MmiLog.error(mLogTag, "mTestFeaturesList is empty");
            setTestFailed(MmiErrorCode.IR_CAMERA_FEATURES_LIST_IS_NULL_OR_EMPTY, null);
            return;
        }
        MmiLog.info(mLogTag, "startFeatureTest");
        // The previous feature is stopped before the next one is taken from the list.
        if (null != mCurrentTestFeature) {
            stopCurrentFeature();
        }
        // Callers must keep mTestFeaturesIndex below the list size; onKeyDown checks this before
        // calling.
        mCurrentTestFeature = mTestFeaturesList.get(mTestFeaturesIndex);
        if (null == mCurrentTestFeature) {
            MmiLog.error(mLogTag, "mCurrentTestFeature is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }
        Message.obtain(mHandler, MSG_UPDATE_TEST_VIEW).sendToTarget();
        // Flags are reset before startTest so that a verdict or key press from the previous
        // feature is not credited to the new one; CameraBase.MSG_MIN_DELAY_TIME is then scheduled
        // 2000 ms later.
        mIsDelayTimeCompleted = false;
        mIsFeatureTestSuccess = false;
        mIsNeedCheckResult = true;
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_MIN_DELAY_TIME, 2000L);
        mCurrentTestFeature.startTest(getCameraFeatureManager());
        // Incremented only after a successful start, so a null slot leaves the index pointing at
        // that slot.
        mTestFeaturesIndex++;
    }

    private void checkFeatureResult(CaptureResult captureResult) {
        if (null == mCurrentTestFeature) {
            MmiLog.error(mLogTag, "Current feature is null");
            return;
        }
        int result = mCurrentTestFeature.getResult(captureResult);
        switch (result) {
            // 0 is a pass: checking stops and the item waits for volume-down.
            case 0:
                mIsFeatureTestSuccess = true;
                mIsNeedCheckResult = false;
                break;
            // An undefined value means this frame has no verdict, so the next frame is checked.
            case CameraConstants.UNDEFINED_RESULT_VALUE:
                break;
            default:
                mIsNeedCheckResult = false;
                // Any other value is a failure and is logged and reported with 10 subtracted, so
                // 13 shows as 3. Checking stops so the failure is sent only once.
                result -= 10;
                MmiLog.error(mLogTag, "checkFeatureResult failed, current feature: ",
                        getCurrentFeatureName(), ", result: ", result);
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        MmiErrorCode.IR_CAMERA_SAFETY_FLAG_CHECK_FAILED, 0,
                        "ErrorInfo: " + getCurrentFeatureName() + " result: " + result).sendToTarget();
                break;
        }
    }

    private void stopCurrentFeature() {
        if (null == mCurrentTestFeature) {
            MmiLog.error(mLogTag, "stopCurrentFeature, mCurrentTestFeature is null");
            return;
        }
        MmiLog.info(mLogTag, "stopCurrentFeature, feature: ", getCurrentFeatureName());
        mCurrentTestFeature.stopTest();
    }

    private boolean isFeatureStarted() {
        boolean isFeatureStarted = null != mCurrentTestFeature && mCurrentTestFeature.isStarted();
        return !mIsTestStopped && isFeatureStarted;
    }
}
