/*
 * Runs a configurable list of ToF sub-tests, named "offset" and "verify", on a front depth camera
 * found at runtime. `initTestParameter` parses the capability string into `TofFeatureParameter`
 * entries. `updateSubTestItemInfo` then loads the current entry into shared state: `mCurrentTest`,
 * the click target and counter, and `mIsNeedEquipmentClick`. An offset sub-test needs a set number
 * of volume-down presses. Each press pushes state to the feature manager and restarts preview,
 * with a 1-second lockout run by `mTimer`. `getProcessResult` reads results from capture results,
 * and `switchToNextSubItem` moves to the next entry or ends the item.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiSingleTofCameraManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Front ToF camera feature test
 */
public class FrontTofCameraFeaturesTest extends CameraSingleFeatureBase {

    private static final int INVALID_TEST                           = -1;
    private static final int TOF_OFFSET_TEST                        = 0;
    private static final int TOF_VERIFY_TEST                        = 1;
    private static final int CAMERA_PARAMETER_LENGTH                = 2;
    private static final int INDEX_FEATURE_NAME                     = 0;
    private static final int INDEX_CLICK_COUNT                      = 1;
    private static final int INVALID_CAMERA_ID                      = -1;

    private static final long ONE_SECOND_DELAY                      = 1000L;
    private static final String TOF_OFFSET_TEST_TAG_NAME = "offset";
    private static final String TOF_VERIFY_TEST_TAG_NAME = "verify";
    private static final String FRONT_TOF_CAMERA_FEATURE_START_TYPE =
        "ro.mmi.front_tof_camera_feature_start_type";
    /**
     * Cached by `getTestCameraId` once a front depth camera has been found. It stays -1 until
     * then.
     */
    private int mCameraId                                           = INVALID_CAMERA_ID;
    private CameraManager mCameraManager;
    private int mCurrentTest                                        = INVALID_TEST;
    private int mCurrentEquipmentCount                              = 0;
    /**
     * A byte, so values above 127 wrap negative.
     */
    private byte mCurrentCount                                      = 0;
    private boolean mIsNeedEquipmentClick                           = false;
    private boolean isFirstFrame                                    = true;
    /**
     * Written on the `mTimer` thread and read on the key-event path.
     */
    private boolean mIsEquipDelayFinished                           = true;
    private final Timer mTimer                                      = new Timer(mLogTag + "-EquipClickedTimer");

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.FRONT_TOF_CAMERA_FEATURE_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.FRONT_TOF_CAMERA_FEATURE_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getConfigInvalidErrorCode() {
        return MmiErrorCode.FRONT_TOF_CAMERA_FEATURE_TEST_INVALID_CONF;
    }

    @Override
    protected int getRegisterSensorFailedErrorCode() {
        return MmiErrorCode.FRONT_CAMERA_TOF_CEC_TEST_COMPASS_SENSOR_IS_NULL;
    }

    @Override
    protected int getResultFailedErrorCode() {
        return MmiErrorCode.FRONT_TOF_CAMERA_FEATURE_TEST_RESULT_IS_FAILED;
    }

    @Override
    protected int getStartType() {
        return MmiPropertyManager.getItemStartType(
            FRONT_TOF_CAMERA_FEATURE_START_TYPE, MmiConstants.START_TYPE_KEY_VOLUME_DOWN);
    }

    @Override
    protected String getTitlePrefix() {
        return "Front ToF Camera Feature Test" + System.lineSeparator();
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Cancelling the `Timer` drops any pending lockout task, and a cancelled `Timer` rejects
        // any further `schedule` calls.
        mTimer.cancel();
    }

    /**
     * One configuration entry: the feature name, which selects offset or verify, and the number of
     * equipment presses it needs.
     */
    protected class TofFeatureParameter extends CameraParameterSimple {
        private String mFeatureTest;             // Current feature test
        private int mCameraId;                   // Current test camera ID
        private int mEquipmentClickCount;        // Current test count

        TofFeatureParameter(String testTitle,
                             byte cameraId, int count) {
            super(testTitle, cameraId, count);
            mFeatureTest = testTitle;
            mCameraId = cameraId;
            mEquipmentClickCount = count;
        }
    }

    @Override
    protected void initCameraProcessManager() {
        MmiLog.debug(mLogTag, "initTofSingleCameraProcessManager");
        // `getTestCameraId` runs here, so the camera scan happens when the manager is built. The
        // state callback is registered before device info is loaded.
        mCameraFeaturesManager = new MmiSingleTofCameraManager(this,getTestCameraId());
        mCameraFeaturesManager.setCameraStateCallback(this);
        mCameraFeaturesManager.initCameraDeviceInfos();
    }

    @Override
    protected String getCameraParasInfo() {
        return getCameraFeatureManager().
            getStringValueFromCapabilityTag(CameraConstants.MMI_SINGLE_TOF_FEATURE_CONF);
    }

    @Override
    protected void initTestParameter() {
        MmiLog.info(mLogTag, "initTestParameter");
        initCameraProcessManager();
        mCameraParamList = new LinkedList<>();
        String cameraParaStr = getCameraParasInfo();
        // An empty string or "Unsupported" means there is no configuration, so the item fails with
        // the invalid-config code.
        if (cameraParaStr.isEmpty() || "Unsupported".equals(cameraParaStr)) {
            MmiLog.error(mLogTag, "getCameraParameterList, cameraParaStr is null!");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getConfigInvalidErrorCode(), 0,
                getTitlePrefix() + "initTestParameter, Camera Parameter Conf Invalid!")
                .sendToTarget();
            return;
        }
        MmiLog.debug(mLogTag, "getCameraParameterList: Camera origin string is: ", cameraParaStr);
        // Example: "offset:3, verify:0" splits into "offset:3" and " verify:0". These give an
        // offset entry needing 3 presses and a verify entry needing 0, with the names and counts
        // trimmed.
        String[] cameraParaStrings = cameraParaStr.split(",");
        for (String s : cameraParaStrings) {
            String[] results = s.split(":");
            // An entry with no colon, such as "offset", fails the whole configuration at once.
            // Entries with more than two fields use only the first two.
            if (results.length < CAMERA_PARAMETER_LENGTH) {
                MmiLog.error(mLogTag, "getCameraParameterList, cameraParaStr is null!");
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getConfigInvalidErrorCode(), 0,
                    getTitlePrefix() + "initTestParameter, Camera Parameter Conf Invalid!")
                    .sendToTarget();
                return;
            }
            try {
                mCameraParamList.add(
                    new TofFeatureParameter(
                        results[INDEX_FEATURE_NAME].trim(),
                        (byte) getTestCameraId(),
                        Integer.parseInt(results[INDEX_CLICK_COUNT].trim())));
            } catch (NumberFormatException e) {
                // Only this entry is dropped when its count is not an integer. The remaining
                // entries are still parsed.
                MmiLog.error(mLogTag, "getCameraParameterList, parse configuration error, results: "
                    ,Arrays.toString(results));
            }
        }
        // Reached when every entry had a bad count, so nothing is left to run.
        if (mCameraParamList.isEmpty()) {
            MmiLog.error(mLogTag, "getCameraParameterList, no valid camera parameter entry!");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, getConfigInvalidErrorCode(), 0,
                getTitlePrefix() + "initTestParameter, Camera Parameter Conf Invalid!")
                .sendToTarget();
            return;
        }
        // Scheduled only once the configuration has given at least one entry.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_GO_BACK_ITEM_DELAY_TIME, 2000L);
        mStartType = getStartType();
        MmiLog.info(mLogTag, "initTestParameter, mStartType: ", mStartType);
        updateSubTestItemInfo();
    }
    /**
     * Function: Key event handling
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated key events from a held key are consumed without effect, so one hold counts as
        // at most one press.
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "onKeyDown, illegal key event");
            return true;
        }
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        // Keys go to base handling unless a volume-down press is still needed for an offset
        // sub-test that is running.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN || !mIsNeedEquipmentClick
            || mCurrentCount >= mCurrentEquipmentCount || mIsTestStopped) {
            return super.onKeyDown(keyCode, event);
        }
        equipmentClicked();
        // Example with a target of 3: presses 1 and 2 are consumed here. Press 3 brings the count
        // to 3 and also goes to base handling. Later presses go straight to base handling through
        // the check above.
        if (mCurrentCount == mCurrentEquipmentCount) {
            return super.onKeyDown(keyCode, event);
        }
        // A press rejected by the 1-second lockout returns here too, without counting.
        return true;
    }

    /**
     * Handle the equipment trig event
     */
    private void equipmentClicked() {
        // A press within one second of the last accepted one shows a toast and does not change the
        // count.
        if (!mIsEquipDelayFinished) {
            showUncompletedToast();
            return;
        }
        mIsEquipDelayFinished = false;
        MmiLog.debug(mLogTag, "equipmentClicked, current mCurrentCount is ", mCurrentCount);
        // The current press index goes to state 17 before state 15 is set to 1 and preview
        // restarts.
        getCameraFeatureManager().setMmiCameraTestState(17, mCurrentCount);
        getCameraFeatureManager().setMmiCameraTestState(15, (byte) 1);
        getCameraFeatureManager().startPreview();
        // Shows the count before the increment, so the first press displays "EQUIPMENT TRIG 0".
        updateUiEquipmentTrigCount(mCurrentCount++);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mIsEquipDelayFinished = true;
            }
        }, ONE_SECOND_DELAY);
    }

    /**
     * The parameter shadows the field of the same name, so only the value passed in is shown.
     */
    private void updateUiEquipmentTrigCount(byte mCurrentCount) {
        String hintText = "Current Camera ID is " + getTestCameraId() + System.lineSeparator();
        hintText += "EQUIPMENT TRIG " + mCurrentCount;
        mHintTextView.setTextColor(Color.YELLOW);
        mHintTextView.setVisibility(View.VISIBLE);
        mHintTextView.setText(hintText);
    }

    @Override
    protected void updateSubTestItemInfo() {
        super.updateSubTestItemInfo();
        // The current entry is found through `getCurrentSubItemIndex`.
        TofFeatureParameter tofFeatureParameter = null;
        if (mCameraParamList.get(getCurrentSubItemIndex())instanceof TofFeatureParameter) {
            tofFeatureParameter = (TofFeatureParameter) mCameraParamList.get
                (getCurrentSubItemIndex());
        } else {
            MmiLog.error(mLogTag, "updateSubTestItemInfo, not instanceof TofFeatureParameter ");
        }
        String currentFeature = tofFeatureParameter.mFeatureTest;
        // Only an offset entry resets the press counter to 0 and turns on volume-down counting.
        if (currentFeature.equals(TOF_OFFSET_TEST_TAG_NAME)) {
            mCurrentTest = TOF_OFFSET_TEST;
            mCurrentEquipmentCount = tofFeatureParameter.mEquipmentClickCount;
            mCurrentCount = 0;
            mIsNeedEquipmentClick = true;
        } else if (currentFeature.equals(TOF_VERIFY_TEST_TAG_NAME)){
            mCurrentTest = TOF_VERIFY_TEST;
            mCurrentEquipmentCount = tofFeatureParameter.mEquipmentClickCount;
            mIsNeedEquipmentClick = false;
        } else {
            // An unknown name gives `INVALID_TEST`, which makes `getProcessResult` return -1 and
            // `setTestMode` log an error.
            mCurrentTest = INVALID_TEST;
            mIsNeedEquipmentClick = false;
        }
        // Re-arms `processOnFirstFrame` so the base first-frame handling runs once for each
        // sub-test.
        isFirstFrame = true;
    }

    @Override
    protected byte getProcessResult(CaptureResult result) {
        int resultProcessResult;
        // Offset results are read with key 12 and verify results with key 13. Any other test
        // returns -1 without reading.
        switch (mCurrentTest) {
            case TOF_OFFSET_TEST:
                resultProcessResult = getCameraFeatureManager().
                getCameraFeatureTestResult(result, 12);
                break;
            case TOF_VERIFY_TEST:
                resultProcessResult = getCameraFeatureManager().
                getCameraFeatureTestResult(result, 13);
                break;
            default:
                return -1;
        }
        switch (resultProcessResult) {
            // The pending value becomes -128. Other values are cast to byte, so 300 becomes 44 and
            // 255 becomes -1.
            case CameraConstants.UNDEFINED_RESULT_VALUE:
                return (byte) -128;
            case 0:
                return (byte) 0;
            default:
                return (byte) resultProcessResult;
        }
    }

    @Override
    protected void processOnFirstFrame() {
        // Without this guard the base first-frame handling would run again for frames within the
        // same sub-test.
        if(isFirstFrame) {
            isFirstFrame = false;
            super.processOnFirstFrame();
        }
    }

    @Override
    protected void setTestMode(byte state) {
        // Offset writes the state to key 15. Verify first clears key 17 to 0, then writes the
        // state to key 16.
        if (mCurrentTest == TOF_OFFSET_TEST) {
            getCameraFeatureManager().
            setMmiCameraTestState(15, state);
        } else if (mCurrentTest == TOF_VERIFY_TEST) {
            getCameraFeatureManager().setMmiCameraTestState(17
                , (byte) 0);
            getCameraFeatureManager().setMmiCameraTestState(16, state);
        } else {
            MmiLog.error(mLogTag, "setTestMode, mode does not exist.");
        }
    }

    @Override
    protected boolean getIsCaptureNeededOrNot () {
    // Results come from preview capture results, so no still capture is requested.
    return false;
    }

    @Override
    protected boolean getCapturePreviewFrameOrNot() {
        return true;
    }
    @Override
    public int getCaptureImagePreviewFormat() {
        // Preview frames are requested as `DEPTH16`, the format a ToF depth stream delivers.
        return ImageFormat.DEPTH16;
    }

    @Override
    protected int getTestCameraId() {
        // The cache is used only when both the manager and the id are set. After a failed scan
        // both are rescanned on the next call.
        if (mCameraManager != null && mCameraId != INVALID_CAMERA_ID) {
            MmiLog.info(mLogTag, "getTestCameraId, Use CameraId: ", mCameraId);
            return mCameraId;
        }
        try {
            if (getBaseContext().
                getSystemService(Context.CAMERA_SERVICE) instanceof CameraManager) {
                mCameraManager = (CameraManager) getBaseContext().
                    getSystemService(Context.CAMERA_SERVICE);
            } else {
                MmiLog.error(mLogTag, "getTestCameraId, not instanceof camera manager ");
            }
            // If the service is not a `CameraManager`, `mCameraManager` stays null. The
            // `NullPointerException` is then caught and 0 is returned.
            for (String camera : mCameraManager.getCameraIdList()) {
                MmiLog.debug(mLogTag, "getTestCameraId, current cameraId: ", camera);
                CameraCharacteristics chars = mCameraManager.getCameraCharacteristics(camera);

                int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean facingFront = chars.get(CameraCharacteristics.LENS_FACING)
                    == CameraCharacteristics.LENS_FACING_FRONT;
                boolean depthCapability = false;
                // ORs across all listed capabilities, so a `DEPTH_OUTPUT` entry anywhere sets the
                // flag.
                for (int i : capabilities) {
                    depthCapability = depthCapability
                        || i == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT;
                }

                MmiLog.debug(mLogTag, "getTestCameraId, Current CameraId support Depth? ",
                    depthCapability,". Facing is same with LENS_FACING_FRONT? ", facingFront);
                // The first camera that faces front and reports depth output wins, and its id is
                // cached.
                if (depthCapability && facingFront) {
                    MmiLog.info(mLogTag, "getTestCameraId, Use CameraId: ", camera);
                    mCameraId = Integer.parseInt(camera);
                    return mCameraId;
                }
            }
        } catch (CameraAccessException | NullPointerException e) {
            MmiLog.error(mLogTag, "getTestCameraId abnormal, ", e.getMessage());
        }
        // Falls back to camera 0 when no camera matches or the query throws. The fallback is not
        // cached.
        return 0;
    }

    /**
     * Function: Switch to the next subtest.
     */
    @Override
    protected void switchToNextSubItem() {
        MmiLog.info(mLogTag, "switchToNextSubItem");
        mIsPreviewing = false;
        isCalibrating = false;
        isResultChecked = false;
        mCurrentSubItemIndex++;
        // Runs after the index moves but before `updateSubTestItemInfo`, so `mCurrentTest` still
        // names the sub-test that just ended. Its mode is cleared to 0.
        setTestMode((byte) 0);
        // Past the last entry the item is marked finished and `MSG_START_NEXT_ITEM` is posted.
        // Otherwise the next entry is loaded and preview restarts.
        if (mCurrentSubItemIndex >= mCameraParamList.size()) {
            MmiItemManager.setTestFinished();
            Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
        } else {
            updateSubTestItemInfo();
            getCameraFeatureManager().startPreview();
        }
    }
}
