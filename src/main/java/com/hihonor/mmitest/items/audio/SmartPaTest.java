/*
 * Runs a background audio check of the smart PA output path, pairing a calibration item with a
 * verification item so that one run drives both. isTestConditionReady works out which of the two
 * items this instance is, looks up the other through MmiItemManager and claims it as testing.
 * startProcess then marks both as testing and builds the audio manager. It runs calibration when
 * that item is registered (start command, five process commands, stop, then read a numeric code),
 * and then runs verification (play, trigger a codec dump, wait, read a coefficient string). Each
 * phase first puts the audio path into test mode, and reset stops playback and leaves test mode.
 */
package com.hihonor.mmitest.items.audio;

import android.text.TextUtils;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.BigDataOperation;
import com.hihonor.mmitest.model.BigDataValue;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Objects;
import java.util.Optional;

public class SmartPaTest extends MmiBackgroundItem {
    /**
     * Milliseconds slept before the codec dump is triggered in both phases, and again after it
     * during calibration.
     */
    private static final long SAVE_CODEC_DUMP_DELAY_TIME = 500L;

    /**
     * Milliseconds slept after each calibration process command, before the stop command, and
     * after every stopPlaying call.
     */
    private static final long SMART_PA_STEP_DELAY_TIME = 200L;

    /**
     * Milliseconds of playback after the codec dump before the verification result is read; with
     * the 500 ms pre-dump wait, verification plays for about 8 seconds.
     */
    private static final long SMART_PA_TEST_TIME = 7500L;

    /**
     * Number of process commands sent during calibration; with a 200 ms sleep after each, the loop
     * takes about 1 second.
     */
    private static final int MAX_COUNT_SMART_PA_CALIBRATE_PROCESS = 5;

    private static final String TAG = "SmartPATest";

    private static final String AUDIO_DEVICE_NAME = "audio";

    private static final String SMART_PA_TEST_NAME = "MMI_SmartPA_Value";

    private static final int SMART_PA_ITEM_ID = 703002002;

    /**
     * Chip model keys are read only when verification fails, to fill the item's failure message.
     */
    private static final String KEY_CHIP_MODEL_CALIBRATION = "show_calibration_ChipModel";

    private static final String KEY_CHIP_MODEL_REAL_TIME = "show_RealTime_ChipModel";

    private static final String KEY_SMART_PA_COEFFICIENT = "SmartPA_coef";

    /**
     * Verification passes only when the coefficient string begins with this prefix; anything after
     * it is ignored.
     */
    private static final String SUCCESS_VALUE = "0P-1P-2P";

    /**
     * Key whose reply is parsed as an integer calibration code and matched against the SPK_*
     * constants below.
     */
    private static final String KEY_SMART_PA_NV = "getSmartPANV";

    private static final String SMART_PA_CALIBRATE_CMD_START = "SmartPA_calib=start";

    private static final String SMART_PA_CALIBRATE_CMD_PROCESS = "SmartPA_calib=process";

    private static final String SMART_PA_CALIBRATE_CMD_STOP = "SmartPA_calib=stop";

    /**
     * Calibration codes: each non-zero value selects its own calibrate error code in
     * checkSmartPaCalibrateResult.
     */
    private static final int SPK_PASS_REC_PASS = 0;

    private static final int SPK_PASS_REC_FAIL = 2;

    private static final int SPK_FAIL_REC_PASS = 1;

    private static final int SPK_FAIL_REC_FAIL = 3;

    /**
     * Created anew in each startProcess call; it is null before the first run, so every helper
     * checks it before use.
     */
    private MmiAudioManager mMmiAudioManager = null;

    /**
     * Filled by isTestConditionReady with either this instance or the registered partner; it stays
     * null when no calibration item exists.
     */
    private MmiBackgroundItem mSmartPaCalibrate = null;

    private MmiBackgroundItem mSmartPaTest = null;

    public SmartPaTest(ItemConstant itemConstant) {
        super(itemConstant);
    }

    /**
     * Picks this instance's role by comparing its title with the calibration item's title string,
     * and fills the other role from MmiItemManager, or with null when it is absent. Refuses to
     * start while either item is testing; otherwise the partner is claimed before true is
     * returned.
     */
    @Override
    public boolean isTestConditionReady() {
        if (Objects.isNull(mContext)) {
            MmiLog.error(TAG, "isTestConditionReady false, mContext is null");
            return false;
        }
        final String currentItemTitle = getItemTitle();
        final int currentItemState = getItemState();
        MmiLog.info(TAG, "isTestConditionReady, currentItem name: ", currentItemTitle, ", state: ",
            currentItemState);
        Optional<MmiBackgroundItem> dependingItem;
        if (Objects.equals(mContext.getString(R.string.smartpa_calibrate_test), currentItemTitle)) {
            mSmartPaCalibrate = this;
            dependingItem = MmiItemManager.getBackgroundItem(mContext.getString(R.string.smartPA_test));
            mSmartPaTest = dependingItem.orElse(null);
        } else {
            mSmartPaTest = this;
            dependingItem = MmiItemManager.getBackgroundItem(
                mContext.getString(R.string.smartpa_calibrate_test));
            mSmartPaCalibrate = dependingItem.orElse(null);
        }
        if (!dependingItem.isPresent()) {
            MmiLog.info(TAG, "isTestConditionReady, no depending item, just check the current one");
            // With no partner, only this item's own state decides readiness.
            if (currentItemState == MmiConstants.STATE_TEST_TESTING) {
                MmiLog.warn(TAG, "isTestConditionReady, the current item is already testing");
                return false;
            }
        } else {
            final String dependingItemTitle = dependingItem.get().getItemTitle();
            final int dependingItemState = dependingItem.get().getItemState();
            MmiLog.info(TAG, "isTestConditionReady, dependingItem name: ", dependingItemTitle,
                ", state: ", dependingItemState);
            if (currentItemState == MmiConstants.STATE_TEST_TESTING
                || dependingItemState == MmiConstants.STATE_TEST_TESTING) {
                MmiLog.warn(TAG, "isTestConditionReady, some depending item is already testing");
                return false;
            }
            // mark the depending item as testing so it is not started separately
            dependingItem.get().setItemState(MmiConstants.STATE_TEST_TESTING);
        }
        MmiLog.info(TAG, "isTestConditionReady, test condition check pass");
        return true;
    }

    /**
     * Both items are marked as testing with the init result before any audio work. An unavailable
     * audio manager is only logged here, because initSmartPaParams fails the phase on the same
     * check. Calibration runs first, and verification always follows whatever the calibration
     * outcome was.
     */
    @Override
    public void startProcess() {
        if (Objects.isNull(mContext)) {
            MmiLog.error(TAG, "startProcess fail, mContext is null");
            return;
        }
        MmiLog.info(TAG, "startProcess, SmartPATest thread is started");
        updateTestItemInfo(mSmartPaCalibrate, MmiConstants.STATE_TEST_TESTING,
            MmiErrorCode.BACKGROUND_TEST_ITEM_INIT_RESULT, null);
        updateTestItemInfo(mSmartPaTest, MmiConstants.STATE_TEST_TESTING,
            MmiErrorCode.BACKGROUND_TEST_ITEM_INIT_RESULT, null);
        mMmiAudioManager = new MmiAudioManager(mContext);
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "startProcess, SmartPATest thread, the audio manager is unavailable");
        }
        if (MmiItemManager.isExistTestItem(mContext.getString(R.string.smartpa_calibrate_test))) {
            startSmartPaCalibrating();
        }
        startSmartPaVerifying();
        MmiLog.info(TAG, "startProcess, SmartPATest thread is done");
    }

    /**
     * Adds to the base reset a stop of playback, including its 200 ms settle sleep, and a command
     * that takes the audio path out of test mode.
     */
    @Override
    public void reset() {
        super.reset();
        stopPlaying();
        resetAudioParam();
        MmiLog.info(TAG, "reset, stop playing and reset audio param");
    }

    /**
     * Plays the verification clip, waits 500 ms, triggers a codec dump, then waits 7.5 s before
     * reading the result. When setup fails, initParametersAndPlay has already marked the verify
     * item failed.
     */
    private void startSmartPaVerifying() {
        MmiLog.info(TAG, "startSmartPaVerifying");
        if (initParametersAndPlay(false)) {
            MmiCommonUtil.sleep(SAVE_CODEC_DUMP_DELAY_TIME);
            if (!Objects.isNull(mMmiAudioManager)) {
                mMmiAudioManager.triggerToSaveCodecDump();
            }
            //wait start playing and trigger save codec dump;
            MmiCommonUtil.sleep(SMART_PA_TEST_TIME);
            checkSmartPaVerifyResult();
        } else {
            MmiLog.error(TAG, "startSmartPaVerifying, initParametersAndPlay fail!");
        }
    }

    /**
     * Sends the audio service this sequence: start, 500 ms wait, codec dump, 500 ms wait, five
     * process commands 200 ms apart, another 200 ms, then stop. The result is read only after
     * stop, and only when playback setup succeeded.
     */
    private void startSmartPaCalibrating() {
        MmiLog.info(TAG, "startSmartPaCalibrating");
        if (initParametersAndPlay(true)) {
            if (!Objects.isNull(mMmiAudioManager)) {
                // call service set params
                mMmiAudioManager.setAudioParameters(SMART_PA_CALIBRATE_CMD_START);
                MmiCommonUtil.sleep(SAVE_CODEC_DUMP_DELAY_TIME);
                mMmiAudioManager.triggerToSaveCodecDump();
                MmiCommonUtil.sleep(SAVE_CODEC_DUMP_DELAY_TIME);
                for (int count = 0; count < MAX_COUNT_SMART_PA_CALIBRATE_PROCESS; count++) {
                    MmiLog.info(TAG, "startSmartPaCalibrating, try count: ", count);
                    // call service set params and wait
                    mMmiAudioManager.setAudioParameters(SMART_PA_CALIBRATE_CMD_PROCESS);
                    MmiCommonUtil.sleep(SMART_PA_STEP_DELAY_TIME);
                }
                MmiCommonUtil.sleep(SMART_PA_STEP_DELAY_TIME);
                mMmiAudioManager.setAudioParameters(SMART_PA_CALIBRATE_CMD_STOP);
            }
            checkSmartPaCalibrateResult();
        } else {
            MmiLog.error(TAG, "startSmartPaCalibrating, initParametersAndPlay fail!");
        }
    }

    /**
     * Shared by both phases: enters test mode, stops any earlier playback, then starts the clip
     * for the phase. Either failure marks only the current phase's item with a software error; a
     * playback failure also calls reset to leave test mode.
     */
    private boolean initParametersAndPlay(boolean isCalibrateTest) {
        if (!initSmartPaParams()) {
            updateTestItemInfo(isCalibrateTest ? mSmartPaCalibrate : mSmartPaTest,
                MmiConstants.STATE_TEST_FAIL, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            MmiLog.error(TAG, "initParametersAndPlay abort, init Smart PA Params error, "
                + "isCalibrateTest: ", isCalibrateTest);
            return false;
        }
        stopPlaying();
        if (startPlaying(isCalibrateTest)) {
            MmiLog.info(TAG, "initParametersAndPlay, start play success, isCalibrateTest: ",
                isCalibrateTest);
            return true;
        } else {
            MmiLog.error(TAG, "initParametersAndPlay, start play error, isCalibrateTest: ",
                isCalibrateTest);
            updateTestItemInfo(isCalibrateTest ? mSmartPaCalibrate : mSmartPaTest,
                MmiConstants.STATE_TEST_FAIL, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            reset();
            return false;
        }
    }

    /**
     * Parses the reply with -1 as the fallback, so an empty or non-numeric reply, or a literal -1,
     * counts as invalid. For example, a reply of "2" fails the calibration item with the receiver
     * error, and "0" passes it. Every path that reaches a reply ends with reset.
     */
    private void checkSmartPaCalibrateResult() {
        if (Objects.isNull(mMmiAudioManager)) {
            MmiLog.error(TAG, "checkSmartPaCalibrateResult abort, mAudioManager is null");
            return;
        }
        final String resultString = mMmiAudioManager.getAudioParameters(KEY_SMART_PA_NV, "");
        MmiLog.info(TAG, "checkSmartPaCalibrateResult, smartPA calibrate result: ", resultString);
        final int result = MmiCommonUtil.parseInt(resultString, -1);
        if (result == -1) {
            MmiLog.error(TAG, "checkSmartPaCalibrateResult, invalid result: ", result);
            updateTestItemInfo(mSmartPaCalibrate, MmiConstants.STATE_TEST_FAIL,
                MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            reset();
            return;
        }
        switch (result) {
            case SPK_PASS_REC_PASS:
                MmiLog.info(TAG, "checkSmartPaCalibrateResult, smartPA calibrate pass");
                updateTestItemInfo(mSmartPaCalibrate, MmiConstants.STATE_TEST_SUCCESS, 0,
                    null);
                break;
            case SPK_PASS_REC_FAIL:
                updateTestItemInfo(mSmartPaCalibrate, MmiConstants.STATE_TEST_FAIL,
                    MmiErrorCode.SMART_PA_CALIBRATE_RECEIVER_CALIB_ERROR, null);
                break;
            case SPK_FAIL_REC_PASS:
                updateTestItemInfo(mSmartPaCalibrate, MmiConstants.STATE_TEST_FAIL,
                    MmiErrorCode.SMART_PA_CALIBRATE_SPEAKER_CALIB_ERROR, null);
                break;
            case SPK_FAIL_REC_FAIL:
                updateTestItemInfo(mSmartPaCalibrate, MmiConstants.STATE_TEST_FAIL,
                    MmiErrorCode.SMART_PA_CALIBRATE_SPEAKER_RECEIVER_CALIB_ERROR, null);
                break;
            // Any other value is logged and marks the calibrate item as failed, like an invalid
            // result.
            default:
                MmiLog.error(TAG, "checkSmartPaCalibrateResult, not support result");
                updateTestItemInfo(mSmartPaCalibrate, MmiConstants.STATE_TEST_FAIL,
                    MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                break;
        }
        reset();
    }

    /**
     * Reads the coefficient string, which stays empty when the manager is null. A big data value
     * carrying the raw string is sent on both outcomes, with SMART_PA_CHECK_FAIL attached only on
     * failure, and a save operation is sent afterwards in either case.
     */
    private void checkSmartPaVerifyResult() {
        MmiLog.info(TAG, "checkSmartPaVerifyResult");
        String resultString = "";
        if (!Objects.isNull(mMmiAudioManager)) {
            resultString = mMmiAudioManager.getAudioParameters(KEY_SMART_PA_COEFFICIENT, "");
        }
        MmiLog.info(TAG, "checkSmartPaVerifyResult, SmartPA verify result: ", resultString);
        // For example, "0P-1P-2P-extra" passes because only the prefix is checked, while an empty
        // reply or "0P-1F-2P" fails.
        if (TextUtils.isEmpty(resultString) || !resultString.startsWith(SUCCESS_VALUE)) {
            BigDataValue bigDataValue = new BigDataValue(SMART_PA_ITEM_ID, AUDIO_DEVICE_NAME,
                SMART_PA_TEST_NAME, resultString);
            bigDataValue.setErrorCode(MmiErrorCode.SMART_PA_CHECK_FAIL);
            MmiNativeManager.sendBigDataValue(bigDataValue);
            MmiLog.info(TAG,
                "checkSmartPaVerifyResult, factory monitor daemon(big data) SmartPa test fail");
            // The failure message lists the raw result, then the calibration and real-time chip
            // models, each on its own line; if a model read returns null, StringBuilder appends
            // the text null.
            StringBuilder chipInfo = new StringBuilder();
            chipInfo.append("Result:").append(resultString).append(System.lineSeparator());
            if (!Objects.isNull(mMmiAudioManager)) {
                String calibrationChipModel = mMmiAudioManager.getAudioParameters(
                    KEY_CHIP_MODEL_CALIBRATION, null);
                String realTimeChipModel = mMmiAudioManager.getAudioParameters(
                    KEY_CHIP_MODEL_REAL_TIME, null);
                chipInfo.append("Suggest:").append(calibrationChipModel).append(
                    System.lineSeparator());
                chipInfo.append("Real:").append(realTimeChipModel).append(System.lineSeparator());
            }
            MmiLog.info(TAG, "checkSmartPaVerifyResult, ChipInfo: ", chipInfo.toString());
            updateTestItemInfo(mSmartPaTest, MmiConstants.STATE_TEST_FAIL,
                MmiErrorCode.SMART_PA_CHECK_FAIL, chipInfo.toString());
        } else {
            BigDataValue bigDataValue = new BigDataValue(SMART_PA_ITEM_ID, AUDIO_DEVICE_NAME,
                SMART_PA_TEST_NAME, resultString);
            MmiNativeManager.sendBigDataValue(bigDataValue);
            MmiLog.info(TAG,
                "checkSmartPaVerifyResult, factory monitor daemon(big data) SmartPa test success");
            updateTestItemInfo(mSmartPaTest, MmiConstants.STATE_TEST_SUCCESS, 0, null);
        }

        // Sent after both outcomes, so the value just queued is saved whether verification passed
        // or failed.
        final BigDataOperation bigDataOperation = new BigDataOperation(MmiConstants.FMD_CMD_OPERATION_TYPE_SAVE);
        MmiNativeManager.sendBigDataOperation(bigDataOperation);
        MmiLog.info(TAG, "checkSmartPaVerifyResult, factory monitor daemon(big data) save");
    }

    /**
     * Fails when the manager is missing or unavailable. Otherwise it routes output to the smart PA
     * in test mode and calls setMaxMediaVolume(false), and then returns true without checking
     * either call.
     */
    private boolean initSmartPaParams() {
        if (Objects.isNull(mMmiAudioManager) || !mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "initSmartPaParams abort, audio manager illegal");
            return false;
        }
        MmiLog.info(TAG, "initSmartPaParams");
        final String smartPpaEnterCommand = "mmi_test=on;output_device=smartpa";
        mMmiAudioManager.setAudioParameters(smartPpaEnterCommand);
        mMmiAudioManager.setMaxMediaVolume(false);
        return true;
    }

    /**
     * Chooses the calibration or verification clip by phase and returns the manager's start
     * result, which initParametersAndPlay uses to decide whether setup succeeded.
     */
    private boolean startPlaying(boolean isCalibrateTest) {
        if (Objects.isNull(mMmiAudioManager)) {
            MmiLog.error(TAG, "startPlaying abort, mMmiAudioManager is null, isCalibrateTest: ",
                isCalibrateTest);
            return false;
        }
        MmiLog.info(TAG, "startPlaying");
        final int resourceId =
            isCalibrateTest ? R.raw.smartpa_calibrate_test : R.raw.smartpa_test;
        return mMmiAudioManager.startPlaying(3, true,
            resourceId);
    }

    /**
     * Sleeps the 200 ms step delay after stopping, so the next audio command follows only after
     * that pause.
     */
    private void stopPlaying() {
        if (Objects.isNull(mMmiAudioManager)) {
            MmiLog.error(TAG, "stopPlaying abort, mMmiAudioManager is null");
            return;
        }
        MmiLog.info(TAG, "stopPlaying");
        mMmiAudioManager.stopPlaying();
        MmiCommonUtil.sleep(SMART_PA_STEP_DELAY_TIME);
    }

    /**
     * Counterpart of the command in initSmartPaParams: it turns test mode off.
     */
    private void resetAudioParam() {
        if (Objects.isNull(mMmiAudioManager)) {
            MmiLog.error(TAG, "resetAudioParam abort, mMmiAudioManager is null");
            return;
        }
        MmiLog.info(TAG, "resetAudioParam");
        String smartPpaEnterCommand = "mmi_test=off";
        mMmiAudioManager.setAudioParameters(smartPpaEnterCommand);
    }
}
