/*
 * Runs several microphone loopback checks as one test item, routing audio to one microphone per
 * pass (main, secondary main, auxiliary, secondary auxiliary, fifth or wired headset) while the
 * recorder base class does the recording and playback. initPartialParameters builds the ordered
 * mic list once through initMicTestSequence, either from a comma list reported by the audio driver
 * or from which single mic items are registered, with the headset mic appended last. mTestIndex
 * and mCurrentMicId form a shared cursor that only getNextMicItemIndex moves. Each successful move
 * is followed by initMicItemVerifyingParameters, which resets title, layout, volume and headset
 * checks for the new mic. Running off either end of the list hands control back to the previous
 * item or finishes the activity.
 */
package com.hihonor.mmitest.items.audio;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Microphone cycle test item
 */
public class MicLoopTest extends MmiAudioRecorderBase
{
    /**
     * Default for the driver-name lookup in initMicListByDriverConfig; it equals
     * Integer.MIN_VALUE, so it never matches a real mic id.
     */
    private static final int MIC_INDEX_INVALID = 0x80000000;

    /**
     * Returned by getNextMicItemIndex for an empty list, an unknown switch type or a cursor that
     * would leave the list; callers read it as "no mic in that direction".
     */
    private static final int MIC_ID_ERROR = -1;

    /**
     * Switch types for getNextMicItemIndex; they are only keys into
     * SPARSE_ARRAY_SWITCH_TO_OFFSET_INFOS, which turns them into the offsets below.
     */
    private static final int SWITCH_CASE_CURRENT = 1;

    private static final int SWITCH_CASE_BACKWARD = 0;

    private static final int SWITCH_CASE_FORWARD = 2;

    /**
     * Offsets added to mTestIndex: 0 re-reads the current slot, -1 steps back and +1 steps
     * forward.
     */
    private static final int SWITCH_CASE_OFFSET_CURRENT = 0;

    private static final int SWITCH_CASE_OFFSET_BACKWARD = -1;

    private static final int SWITCH_CASE_OFFSET_FORWARD = 1;

    /**
     * Default for the sparse-array lookup, so an unmapped switch type can be told apart from the
     * three real offsets.
     */
    private static final int SWITCH_CASE_DELTA_INVALID = 0x80000000;

    /**
     * Spreads per-mic error codes apart: mic id 2 yields 2000 plus the base code, so each mic gets
     * its own range.
     */
    private static final int BASE_MIC_ERROR_CODE = 1000;

    private static final String MAIN_MIC_FILE_NAME = "MainMicRecord";

    private static final String AUXILIARY_MIC_FILE_NAME = "AuxiliaryMicRecord";

    private static final String HEADSET_MIC_FILE_NAME = "HeadsetMicRecord";

    private static final String SLAVE_MAIN_MIC_FILE_NAME = "SlaveMainMicRecord";

    private static final String SLAVE_AUXILIARY_MIC_FILE_NAME = "SlaveAuxiliaryMicRecord";

    private static final String FIFTH_MIC_FILE_NAME = "FifthMicRecord";

    /**
     * When this feature flag is set, the output device comes from the driver's speaker list
     * instead of the plain "speaker" route.
     */
    private static final String FEATURE_MIC_SPK_CUSTOM = "ro.mmi.mic_speaker_custom";

    /**
     * Audio parameter keys queried through mMmiAudioManager; each answer is read as a
     * comma-separated list.
     */
    private static final String SPEAKER_TEST_CONTENT = "speaker_test_content";

    private static final String MIC_TEST_CONTENT = "mic_test_content";

    /**
     * Mic ids. They are the values kept in mTestCaseList and the keys of MAP_MIC_ID_TO_ITEM_INFOS,
     * and they also feed the error-code arithmetic.
     */
    private static final int MAIN_MIC = 0;

    private static final int SLAVE_MAIN_MIC = 1;

    private static final int AUXILIARY_MIC = 2;

    private static final int SLAVE_AUXILIARY_MIC = 3;

    private static final int HEADSET_MIC = 4;

    private static final int FIFTH_MIC = 5;

    /**
     * Candidate order used when the list is built from registered items; HEADSET_MIC is left out
     * here because initMicTestSequence appends it separately at the end.
     */
    private static final int[] AUTO_EXEC_MIC_ITEMS =
            {
                MAIN_MIC,
                SLAVE_MAIN_MIC,
                AUXILIARY_MIC,
                SLAVE_AUXILIARY_MIC,
                FIFTH_MIC
            };

    private static final int INIT_SIZE = 8;

    /**
     * Id of the mic under test; it can hold MIC_ID_ERROR right after a failed switch, before
     * control leaves this item.
     */
    private int mCurrentMicId = MAIN_MIC;

    /**
     * Position of mCurrentMicId inside mTestCaseList; only initMicTestSequence and
     * getNextMicItemIndex write it.
     */
    private int mTestIndex = 0;

    /**
     * Record button of the non-headset layout; updateLayout fetches it again after each
     * setContentView, because that call replaces the views.
     */
    private Button mButton = null;

    /**
     * Ordered mic ids to test; its size also scales getMaxFileCounts.
     */
    private List<Integer> mTestCaseList = new ArrayList<>(INIT_SIZE);

    /**
     * Non-headset mic ids that reported a failure; in multi-mic mode, clearMicProcessResult clears
     * the stored result only once this list is empty.
     */
    private List<Integer> mTestFailCaseList = new ArrayList<>(INIT_SIZE);

    /**
     * First entry of the driver's speaker list; an empty value keeps the default "speaker" output
     * route.
     */
    private String mConfiguredSpeakerInfo = "";

    private static final SparseIntArray SPARSE_ARRAY_SWITCH_TO_OFFSET_INFOS = new SparseIntArray();

    /**
     * Maps mic names from the driver's mic_test_content list to mic ids.
     */
    private static final Map<String, Integer> MAP_MIC_CONFIG_TO_ID_INFOS = new HashMap<>();

    /**
     * Per-mic title, record file name and input routing string; it holds the headset entry too, so
     * every lookup with HEADSET_MIC succeeds.
     */
    private static final Map<Integer, MicItemParamInfo> MAP_MIC_ID_TO_ITEM_INFOS = new HashMap<>();

    static
    {
        SPARSE_ARRAY_SWITCH_TO_OFFSET_INFOS.put(SWITCH_CASE_BACKWARD, SWITCH_CASE_OFFSET_BACKWARD);
        SPARSE_ARRAY_SWITCH_TO_OFFSET_INFOS.put(SWITCH_CASE_CURRENT, SWITCH_CASE_OFFSET_CURRENT);
        SPARSE_ARRAY_SWITCH_TO_OFFSET_INFOS.put(SWITCH_CASE_FORWARD, SWITCH_CASE_OFFSET_FORWARD);

        MAP_MIC_CONFIG_TO_ID_INFOS.put("mainmic", MAIN_MIC);
        MAP_MIC_CONFIG_TO_ID_INFOS.put("mainmic2",
                SLAVE_MAIN_MIC);
        MAP_MIC_CONFIG_TO_ID_INFOS.put("submic", AUXILIARY_MIC);
        MAP_MIC_CONFIG_TO_ID_INFOS.put("submic2",
                SLAVE_AUXILIARY_MIC);
        MAP_MIC_CONFIG_TO_ID_INFOS.put("submic3", FIFTH_MIC);

        MAP_MIC_ID_TO_ITEM_INFOS.put(MAIN_MIC, new MicItemParamInfo(R.string.main_mic_test,
                MAIN_MIC_FILE_NAME, "mmi_test=on;input_device=mainmic", ItemConstant.MAIN_MIC_TEST.getItemPropKey()));
        MAP_MIC_ID_TO_ITEM_INFOS.put(SLAVE_MAIN_MIC, new MicItemParamInfo(
                R.string.secondary_main_mic_test, SLAVE_MAIN_MIC_FILE_NAME,
                "mmi_test=on;input_device=mainmic2", ItemConstant.SLAVE_MAIN_MIC_TEST.getItemPropKey()));
        MAP_MIC_ID_TO_ITEM_INFOS.put(AUXILIARY_MIC, new MicItemParamInfo(
                R.string.auxiliary_mic_test, AUXILIARY_MIC_FILE_NAME,
                "mmi_test=on;input_device=submic", ItemConstant.AUXILIARY_MIC_TEST.getItemPropKey()));
        MAP_MIC_ID_TO_ITEM_INFOS.put(SLAVE_AUXILIARY_MIC, new MicItemParamInfo(
                R.string.secondary_auxiliary_mic_test, SLAVE_AUXILIARY_MIC_FILE_NAME,
                "mmi_test=on;input_device=submic2", ItemConstant.SLAVE_AUXILIARY_MIC_TEST.getItemPropKey()));
        MAP_MIC_ID_TO_ITEM_INFOS.put(FIFTH_MIC, new MicItemParamInfo(R.string.fifth_mic_test,
                FIFTH_MIC_FILE_NAME, "mmi_test=on;input_device=submic3", ItemConstant.FIFTH_MIC_TEST.getItemPropKey()));
        MAP_MIC_ID_TO_ITEM_INFOS.put(HEADSET_MIC, new MicItemParamInfo(R.string.headset_mic_test,
                HEADSET_MIC_FILE_NAME, "mmi_test=on;input_device=hsmic", ItemConstant.HEADSET_MIC_TEST.getItemPropKey()));
    }

    /**
     * Immutable bundle of the per-mic settings looked up by mic id.
     */
    private static class MicItemParamInfo
    {
        private int mMicTitleResId;

        private String mMicRecordFileName;

        private String mMicAudioInputParameter;

        private String mMicPropKey;

        MicItemParamInfo(int micTitleResId, String micRecordFileName,
                         String micAudioInputParameter, String micPropKey)
        {
            mMicTitleResId = micTitleResId;
            mMicRecordFileName = micRecordFileName;
            mMicAudioInputParameter = micAudioInputParameter;
            mMicPropKey = micPropKey;
        }
    }

    /**
     * After the base handling, stops media and records a power-key failure whose code depends on
     * the current mic.
     */
    @Override
    protected void pressPowerKeyDown()
    {
        super.pressPowerKeyDown();
        MmiLog.warn(mLogTag, "pressPowerKeyDown, mCurrentMicId: ", mCurrentMicId);
        processAbnormalStopRequest(getPowerKeyPressedErrorCode(),
            getString(R.string.press_power_key_failed));
    }

    /**
     * Steps the cursor back. At the first mic, or with an empty list, it falls through to the base
     * class to leave this item; otherwise it re-initialises for the previous mic.
     */
    @Override
    protected void goBackTestItem()
    {
        mCurrentMicId = getNextMicItemIndex(SWITCH_CASE_BACKWARD);
        MmiLog.info(mLogTag, "goBackTestItem, mCurrentMicId: ", mCurrentMicId);
        if (mCurrentMicId == MIC_ID_ERROR)
        {
            MmiLog.warn(mLogTag, "goBackTestItem, suspend mic test item and go to "
                + "the previous test item");
            super.goBackTestItem();
        }
        else
        {
            initMicItemVerifyingParameters();
        }
    }

    @Override
    protected String getRecordDirectoryName()
    {
        return "MMIRecordings";
    }

    /**
     * Looks up the file name for the current mic; an unknown id still yields the main-mic name but
     * also records a software error.
     */
    @Override
    protected String getBaseRecordFileName()
    {
        String baseFileName;
        MicItemParamInfo micItemParamInfo = MAP_MIC_ID_TO_ITEM_INFOS.get(mCurrentMicId);
        if (micItemParamInfo != null)
        {
            baseFileName = micItemParamInfo.mMicRecordFileName;
        }
        else
        {
            baseFileName = MAIN_MIC_FILE_NAME;
            MmiLog.warn(mLogTag, "getRecordFileName, not support this mic type, use the default");
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
        }
        return baseFileName;
    }

    /**
     * Stops playback or recording before storing the result, so no media keeps running after an
     * abnormal stop.
     */
    @Override
    protected void processAbnormalStopRequest(int errorCode, String message)
    {
        stopMedia();
        setMicProcessResult(errorCode, message);
    }

    /**
     * The headset hook key counts only during the headset mic pass.
     */
    @Override
    protected boolean isHeadsetKeyPressed(int keyCode)
    {
        return (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) && mCurrentMicId == HEADSET_MIC;
    }

    /**
     * Example: auxiliary mic (id 2) gives 2000 + MIC_LOOP_TEST_CALL_STATE_ERROR. The fifth mic
     * gets a dedicated constant instead of 5000 plus the base.
     */
    @Override
    protected int getInCallRingErrorCode()
    {
        int errorCode = BASE_MIC_ERROR_CODE * mCurrentMicId + MmiErrorCode.MIC_LOOP_TEST_CALL_STATE_ERROR;
        if (mCurrentMicId == FIFTH_MIC)
        {
            errorCode = MmiErrorCode.MIC_LOOP_FIFTH_MIC_CALL_STATE_ERROR;
        }
        return errorCode;
    }

    @Override
    protected int getPowerKeyPressedErrorCode()
    {
        // Main mic (id 0) gets the base code unchanged; the fifth mic again uses its own constant.
        int errorCode = BASE_MIC_ERROR_CODE * mCurrentMicId + MmiErrorCode.MIC_LOOP_MAIN_MIC_POWER_KEY_IS_PRESSED;
        if (mCurrentMicId == FIFTH_MIC)
        {
            errorCode = MmiErrorCode.MIC_LOOP_FIFTH_MIC_POWER_KEY_IS_PRESSED;
        }
        return errorCode;
    }

    /**
     * Output route precedence: the headset mic forces "headphone"; otherwise the configured
     * speaker is used if set, or else "speaker".
     */
    @Override
    protected void setAudioParameters()
    {
        String keyValuePairs = "mmi_test=on;output_device=speaker";
        if (!TextUtils.isEmpty(mConfiguredSpeakerInfo))
        {
            keyValuePairs = "mmi_test=on;output_device=" + mConfiguredSpeakerInfo;
        }
        if (mCurrentMicId == HEADSET_MIC)
        {
            keyValuePairs = "mmi_test=on;output_device=headphone";
        }
        MmiLog.info(mLogTag, "setAudioParameters, mCurrentMicId: ", mCurrentMicId,
            ", keyValuePairs: ", keyValuePairs);
        MicItemParamInfo micItemParamInfo = MAP_MIC_ID_TO_ITEM_INFOS.get(mCurrentMicId);
        // The output string is built before this check, so a missing mic entry or audio manager
        // skips both settings together.
        if ((micItemParamInfo == null) || (mMmiAudioManager == null))
        {
            MmiLog.error(mLogTag, "setAudioParameters error, micItemParamInfo "
                + "or mMmiAudioManager is null");
            return;
        }
        // Input routing is sent before the output route, as two separate key-value sets.
        mMmiAudioManager.setAudioParameters(micItemParamInfo.mMicAudioInputParameter);
        mMmiAudioManager.setAudioParameters(keyValuePairs);
    }

    /**
     * In non-headset passes, waiting for a command only means re-enabling the record button; the
     * headset pass keeps the base behaviour.
     */
    @Override
    protected void updateHintInfoWaitCmd(boolean isToRecord)
    {
        MmiLog.info(mLogTag, "updateHintInfoWaitCmd");
        if (mCurrentMicId == HEADSET_MIC)
        {
            super.updateHintInfoWaitCmd(isToRecord);
            return;
        }
        if (mButton == null)
        {
            MmiLog.error(mLogTag, "updateHintInfoWaitCmd, mButton is null");
            return;
        }
        mButton.setEnabled(true);
    }

    /**
     * Shows a one-time-created dialog and returns true while a noise-cancelling headset reports
     * charging; the dialog object is reused on later calls.
     */
    @Override
    protected boolean isInChargeStatus()
    {
        if (mMmiAudioManager == null)
        {
            MmiLog.error(mLogTag, "isNcHeadsetInChargeStatus error, mMmiAudioManager is null");
            return false;
        }
        if (mMmiAudioManager.isNcHeadsetInChargeStatus())
        {
            if (mAlertDialog == null)
            {
                mAlertDialog = MmiCommonUtil.initDialog(this,
                    getString(R.string.headset_insert_error),
                    getString(R.string.alert_dialog_confirm), null).orElse(null);
            }
            MmiCommonUtil.showDialog(mAlertDialog, true);
            return true;
        }
        return false;
    }

    /**
     * Only non-headset mics go into mTestFailCaseList, because clearMicProcessResult handles the
     * headset result on its own path.
     */
    @Override
    protected void setMicProcessResult(int errorCode, String message)
    {
        if (mCurrentMicId != HEADSET_MIC)
        {
            mTestFailCaseList.add(mCurrentMicId);
        }
        super.setMicProcessResult(errorCode, message);
    }

    /**
     * Plug events are handled only after the headset pass has completed and while no power-key
     * press is pending.
     */
    @Override
    protected boolean isReadyToRespondPlugEvent()
    {
        return mIsCurrentMicItemCompleted && (mCurrentMicId == HEADSET_MIC) && !mIsPowerKeyPressed;
    }

    /**
     * A switch is allowed only once the current mic has completed.
     */
    @Override
    protected boolean isReadyToSwitchNextItem()
    {
        return mIsCurrentMicItemCompleted;
    }

    /**
     * Advances the cursor. Past the last mic the whole item stops and finishes with RESULT_OK;
     * otherwise the next mic is set up.
     */
    @Override
    protected void switchToNextItem()
    {
        mCurrentMicId = getNextMicItemIndex(SWITCH_CASE_FORWARD);
        MmiLog.info(mLogTag, "switchToNextItem, mCurrentMicId: ", mCurrentMicId);
        if (mCurrentMicId == MIC_ID_ERROR)
        {
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            initMicItemVerifyingParameters();
        }
    }

    /**
     * The headset pass needs an analog wired headset inserted; every other pass needs no headset
     * at all. A missing dialog counts as a software error, because both branches rely on it.
     */
    @Override
    protected boolean isHeadsetStateNormal()
    {
        if (mMmiAudioManager == null)
        {
            MmiLog.error(mLogTag, "isHeadsetStateNormal error, mMmiAudioManager is null");
            return false;
        }
        mIsHeadsetOn = mMmiAudioManager.isWiredHeadsetOn(false);
        if (mAlertDialog == null)
        {
            MmiLog.error(mLogTag, "isHeadsetStateNormal, mAlertDialog is null");
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        MmiLog.info(mLogTag, "isHeadsetStateNormal, mIsHeadsetOn: ", mIsHeadsetOn);
        if (mCurrentMicId == HEADSET_MIC)
        {
            if (mMmiAudioManager.isWiredAnalogHeadsetOn())
            {
                // Records the shared headset state as inserted before hiding the dialog and
                // raising volume.
                MmiCommonUtil.setHeadsetState(1);
                MmiCommonUtil.showDialog(mAlertDialog, false);
                if (setMaxMediaVolume(isMaxVolumeCustomized()))
                {
                    MmiLog.info(mLogTag, "isHeadsetStateNormal, set max media volume ok");
                }
                else
                {
                    MmiLog.error(mLogTag, "isHeadsetStateNormal, set max media volume fail");
                }
                return true;
            }
            // Sets the shared state to 0 only when it is not -1, so a stored -1 is kept.
            if (MmiCommonUtil.getHeadsetState() != -1)
            {
                MmiCommonUtil.setHeadsetState(0);
            }
            mAlertDialog.setMessage(getString(R.string.wired_headset_removed));
            MmiCommonUtil.showDialog(mAlertDialog, true);
            return false;
        }
        // For built-in mics a plugged headset blocks the pass and shows an insertion warning.
        if (mIsHeadsetOn)
        {
            mAlertDialog.setMessage(getString(R.string.headset_inserted));
            MmiCommonUtil.showDialog(mAlertDialog, true);
            return false;
        }
        MmiCommonUtil.showDialog(mAlertDialog, false);
        if (setMaxMediaVolume(isMaxVolumeCustomized()))
        {
            MmiLog.info(mLogTag, "isHeadsetStateNormal, set max media volume ok");
        }
        else
        {
            MmiLog.error(mLogTag, "isHeadsetStateNormal, set max media volume fail");
        }
        return true;
    }

    /**
     * Loads the base layout, reads the optional speaker route and builds the mic sequence.
     * Example: a speaker list "spk1,spk2" sets mConfiguredSpeakerInfo to "spk1". An empty speaker
     * answer or an empty mic list fails the item with a software error.
     */
    @Override
    protected boolean initPartialParameters()
    {
        setContentView(R.layout.mic_loop_test);
        if (MmiPropertyManager.isFeatureSupported(FEATURE_MIC_SPK_CUSTOM, false))
        {
            String speakerInfoConfig = mMmiAudioManager.getAudioParameters(SPEAKER_TEST_CONTENT,
                "");
            if (TextUtils.isEmpty(speakerInfoConfig))
            {
                MmiLog.error(mLogTag, "initPartialParameters, speakerInfoConfig is null");
                setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                return false;
            }
            String[] speakerInfos = speakerInfoConfig.split(",");
            if ((speakerInfos != null) && (speakerInfos.length > 0))
            {
                mConfiguredSpeakerInfo = speakerInfos[0];
            }
        }
        initMicTestSequence();
        if (mTestCaseList.size() < 1)
        {
            MmiLog.error(mLogTag, "initPartialParameters, fail for mTestCaseList is empty");
            setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        return true;
    }

    /**
     * Order matters here. The result and title are cleared first, media stops, then layout and
     * flags are rebuilt. The headset check comes last, so it sees freshly reset flags; its result
     * is only logged, and the dialog it shows does the user-facing work.
     */
    @Override
    protected void initMicItemVerifyingParameters()
    {
        MmiLog.info(mLogTag, "initMicItemVerifyingParameters, mCurrentMicId: ", mCurrentMicId);
        clearMicProcessResult();
        stopMedia();
        initResourceAndState();
        boolean isHeadsetStateNormal = isHeadsetStateNormal();
        MmiLog.info(mLogTag, "initMicItemVerifyingParameters: ", isHeadsetStateNormal);
    }

    /**
     * Turns off the MMI test mode set by setAudioParameters.
     */
    @Override
    protected void resetAudioPara()
    {
        if (mMmiAudioManager == null)
        {
            MmiLog.error(mLogTag, "resetAudioPara error, mMmiAudioManager is null");
            return;
        }
        MmiLog.info(mLogTag, "resetAudioPara");
        mMmiAudioManager.setAudioParameters("mmi_test=off");
    }

    /**
     * Uses the driver list when the multi-mic item is registered and not in the auto-test set;
     * otherwise it adds each single mic item that is registered and not auto-tested. The headset
     * mic is appended if its item exists. Coming from the previous test starts at the first slot,
     * otherwise at the last.
     */
    private void initMicTestSequence()
    {
        MmiLog.info(mLogTag, "initMicTestSequence");
        mTestCaseList.clear();
        if (MmiItemManager.isExistTestItem(getString(R.string.multimic_test))
            && !MmiItemManager.isAutoTestItemExist(ItemConstant.MULTI_MIC_TEST.getItemTitle()))
        {
            initMicListByDriverConfig();
        }
        else
        {
            for (int micItem : AUTO_EXEC_MIC_ITEMS)
            {
                MicItemParamInfo micItemParamInfo = MAP_MIC_ID_TO_ITEM_INFOS.get(micItem);
                if (micItemParamInfo != null)
                {
                    if (MmiItemManager.isExistTestItem(getString(micItemParamInfo.mMicTitleResId))
                        && !MmiItemManager.isAutoTestItemExist(getString(micItemParamInfo.mMicTitleResId)))
                    {
                        mTestCaseList.add(micItem);
                    }
                    else
                    {
                        MmiLog.warn(mLogTag, "initMicTestSequence, not support this mic type: ", micItem);
                    }
                }
            }
        }
        if (MmiItemManager.isExistTestItem(getString(R.string.headset_mic_test)))
        {
            mTestCaseList.add(HEADSET_MIC);
        }
        boolean isForward = MmiItemManager.isFromPreviousTest();
        // Example: list [0, 2, 4] entered backward sets mTestIndex to 2, so the CURRENT lookup
        // below yields HEADSET_MIC; an empty list yields MIC_ID_ERROR.
        mTestIndex = isForward ? 0 : (mTestCaseList.size() - 1);
        mCurrentMicId = getNextMicItemIndex(SWITCH_CASE_CURRENT);
        MmiLog.info(mLogTag, "initMicTestSequence, isForward: ", isForward, ", mTestIndex: ",
            mTestIndex, ", mCurrentMicId: ", mCurrentMicId);
    }

    /**
     * The layout must be set before the hint text is written into its views; initPreviousParameter
     * refreshes mIsHeadsetOn before the volume choice reads it.
     */
    private void initResourceAndState()
    {
        MmiLog.info(mLogTag, "initResourceAndState, mCurrentMicId: ", mCurrentMicId);
        updateLayout();
        initPreviousParameter();
        if (setMaxMediaVolume(isMaxVolumeCustomized()))
        {
            MmiLog.info(mLogTag, "initResourceAndState, set max media volume ok");
        }
        else
        {
            MmiLog.error(mLogTag, "initResourceAndState, set max media volume fail");
        }
        showStateChangeHintInfo(0);
        initMicItemHintInfo();
    }

    /**
     * The main mic is labelled as a main-mic test only when other mic tests exist; on its own it
     * gets the generic loopback label.
     */
    private void initMicItemHintInfo()
    {
        MmiLog.info(mLogTag, "initMicItemHintInfo, mCurrentMicId: ", mCurrentMicId);
        if (mHeadsetTestMsg == null)
        {
            MmiLog.error(mLogTag, "initMicItemHintInfo, mHeadsetTestMsg is null, just return");
            return;
        }
        if (mCurrentMicId == MAIN_MIC)
        {
            if (MmiItemManager.isExistTestItem(getString(R.string.auxiliary_mic_test))
                || MmiItemManager.isExistTestItem(getString(R.string.multimic_test)))
            {
                mHeadsetTestMsg.setText(getString(R.string.main_mic_test));
            }
            else
            {
                mHeadsetTestMsg.setText(getString(R.string.audio_loopback_test));
            }
        }
        else
        {
            MicItemParamInfo micItemParamInfo = MAP_MIC_ID_TO_ITEM_INFOS.get(mCurrentMicId);
            if (micItemParamInfo != null)
            {
                mHeadsetTestMsg.setText(getString(micItemParamInfo.mMicTitleResId));
            }
            else
            {
                MmiLog.warn(mLogTag, "initMicItemHintInfo, not support this mic type");
            }
        }
    }

    /**
     * The headset pass uses the wire-control layout that the base class wires up; other passes
     * bind the button, status text and mic label from the shared layout.
     */
    private boolean updateLayout()
    {
        MmiLog.info(mLogTag, "updateLayout");
        if (mCurrentMicId == HEADSET_MIC)
        {
            setContentView(R.layout.mic_loop_wire_control_test);
            return initHeadsetMicItemParameters(R.string.headset_mic_test);
        }
        setContentView(R.layout.mic_loop_test);
        mButton = findViewById(R.id.test_button);
        mTestMsg = findViewById(R.id.test_status);
        mHeadsetTestMsg = findViewById(R.id.mic_type);
        if ((mTestMsg == null) || (mHeadsetTestMsg == null) || (mButton == null))
        {
            MmiLog.error(mLogTag, "updateLayout, mTestMsg or mHeadsetTestMsg or mButton is null");
            return false;
        }
        mButton.setText(getString(R.string.click_to_record));
        mButton.setOnClickListener(mClickListener);
        return true;
    }

    /**
     * Resets per-mic flags so completion or a power-key press from the previous mic does not carry
     * over.
     */
    private void initPreviousParameter()
    {
        MmiLog.info(mLogTag, "initPreviousParameter");
        mIsHeadsetOn = (mMmiAudioManager != null) && mMmiAudioManager.isWiredHeadsetOn(false);
        mIsCurrentMicItemCompleted = false;
        mIsPowerKeyPressed = false;
        mIsHeadMicTesting = false;
    }

    /**
     * The customised maximum volume is requested only in the headset pass with a headset detected.
     */
    private boolean isMaxVolumeCustomized()
    {
        return (mCurrentMicId == HEADSET_MIC) && mIsHeadsetOn;
    }

    /**
     * A missing audio manager counts as failure without a call.
     */
    private boolean setMaxMediaVolume(boolean isMaxVolumeCustomized)
    {
        return mMmiAudioManager != null
            && mMmiAudioManager.setMaxMediaVolume(isMaxVolumeCustomized);
    }

    /**
     * Puts the button label back to "record" if a long operation left it at the loop-test label;
     * the headset pass has no button.
     */
    @Override
    protected void updateHintInfoLongPeriodFinished()
    {
        MmiLog.info(mLogTag, "updateHintInfoStartToPerformCmd, mCurrentMicId: ", mCurrentMicId);
        if (mCurrentMicId == HEADSET_MIC)
        {
            return;
        }
        if (mButton == null)
        {
            return;
        }
        CharSequence charText = mButton.getText();
        if (charText == null)
        {
            MmiLog.error(mLogTag, "updateHintInfoLongPeriodFinished fail, charText is null");
            return;
        }
        String buttonExtra = charText.toString();
        if (buttonExtra.equals(getString(R.string.start_loop_test)))
        {
            mButton.setText(getString(R.string.click_to_record));
        }
    }

    /**
     * Scales the base file limit by the number of mics, e.g. 3 mics with a base of 10 allow 30
     * files.
     */
    @Override
    protected int getMaxFileCounts()
    {
        return mTestCaseList.size() * super.getMaxFileCounts();
    }

    /**
     * Disables the button while a command runs and labels it for the next step, record or play.
     */
    @Override
    protected void updateHintInfoStartToPerformCmd(boolean isReadyToRecord)
    {
        MmiLog.info(mLogTag, "updateHintInfoStartToPerformCmd, mCurrentMicId: ", mCurrentMicId);
        if (mCurrentMicId == HEADSET_MIC)
        {
            super.updateHintInfoStartToPerformCmd(isReadyToRecord);
            return;
        }
        if (mButton == null)
        {
            MmiLog.error(mLogTag, "updateHintInfoStartToPerformCmd, mButton is null");
            return;
        }
        mButton.setEnabled(false);
        mButton.setText(getString(isReadyToRecord
            ? R.string.click_to_record : R.string.click_to_play));
    }

    /**
     * In multi-mic mode the title is shared, and the stored result is cleared only when no
     * non-headset mic has a pending failure, so one mic's failure survives retests of the others.
     * The headset pass and single-item mode clear the result directly.
     */
    private void clearMicProcessResult()
    {
        MmiLog.info(mLogTag, "clearMicProcessResult, mCurrentMicId: ", mCurrentMicId);
        if (MmiItemManager.isExistTestItem(getString(R.string.multimic_test)))
        //Multi-mic test
        {
            if (mCurrentMicId == HEADSET_MIC)
            {
                setTitle(R.string.headset_mic_test);
                MmiItemManager.clearTestResult(this);
            }
            else
            {
                // Integer.valueOf selects remove(Object), removing the id itself rather than the
                // element at that index.
                mTestFailCaseList.remove(Integer.valueOf(mCurrentMicId));
                setTitle(R.string.multimic_test);
                if (mTestFailCaseList.size() <= 0)
                {
                    MmiItemManager.clearTestResult(this);
                }
            }
        }
        else
        {
            MicItemParamInfo micItemParamInfo = MAP_MIC_ID_TO_ITEM_INFOS.get(mCurrentMicId);
            if (micItemParamInfo != null)
            {
                setTitle(micItemParamInfo.mMicTitleResId);
                MmiItemManager.clearTestResult(this);
            }
            else
            {
                MmiLog.error(mLogTag, "clearMicProcessResult, not support this mic type");
                setMicProcessResult(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            }
        }
    }

    /**
     * Gets the id of the mic used in the next test
     *
     * @param type the switch case of next mic
     * @return the mic id, or MIC_ID_ERROR if there is none
     */
    private int getNextMicItemIndex(int type)
    {
        // An empty list stops any move, so callers end this item instead of indexing.
        if (MmiCommonUtil.isListEmpty(mTestCaseList))
        {
            MmiLog.error(mLogTag, "getNextMicItemIndex, mTestCaseList is null or empty");
            return MIC_ID_ERROR;
        }
        int index = SPARSE_ARRAY_SWITCH_TO_OFFSET_INFOS.get(type, SWITCH_CASE_DELTA_INVALID);
        MmiLog.info(mLogTag, "getNextMicItemIndex, type: ", type, ", index: ", index,
            ", mTestIndex: ", mTestIndex);
        if (index == SWITCH_CASE_DELTA_INVALID)
        {
            MmiLog.error(mLogTag, "getNextMicItemIndex, invalid type");
            return MIC_ID_ERROR;
        }
        // Example: mTestIndex 1 with FORWARD gives 2, which is valid for a 3-entry list. With 2
        // entries it is out of range, so MIC_ID_ERROR comes back and mTestIndex stays put.
        index = mTestIndex + index;
        if ((index < 0) || (index >= mTestCaseList.size()))
        {
            return MIC_ID_ERROR;
        }
        mTestIndex = index;
        return mTestCaseList.get(mTestIndex);
    }

    /**
     * Appends mic ids in driver order. Example: "mainmic,submic" gives [0, 2]. An empty answer
     * leaves the list unchanged, so only the headset mic may follow.
     */
    private void initMicListByDriverConfig()
    {
        String allMicInfo = mMmiAudioManager.getAudioParameters(MIC_TEST_CONTENT, "");
        if (TextUtils.isEmpty(allMicInfo))
        {
            MmiLog.error(mLogTag, "initMicListByDriverConfig, can not get mic info from driver");
            return;
        }
        String[] micInfos = allMicInfo.split(",");
        if (micInfos == null)
        {
            MmiLog.error(mLogTag, "initMicListByDriverConfig, fail to split allMicInfo");
            return;
        }
        for (String micInfo : micInfos)
        {
            // Unknown names fall back to the sentinel and are skipped; repeated names are added
            // again.
            int index = MAP_MIC_CONFIG_TO_ID_INFOS.getOrDefault(micInfo, MIC_INDEX_INVALID);
            if (index != MIC_INDEX_INVALID)
            {
                mTestCaseList.add(index);
            }
        }
    }
}
