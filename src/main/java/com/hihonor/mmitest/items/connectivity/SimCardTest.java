/*
 * Factory test activity that checks whether the SIM slots hold a card and records a pass or a
 * failure. onCreate clears the stored result and runs the check once. If multi-SIM is enabled, two
 * slots are examined; otherwise the single TelephonyManager state is used. A slot is abnormal when
 * its state is ABSENT or UNKNOWN. In multi-SIM mode, a factory capability array read by reflection
 * and the configured SIM count can excuse a slot. Failure bits are OR-ed into one error code while
 * a message is built, with excused or passing slots shown in green. checkAndShowResult then
 * records the failure, finishes, or shows the pass layout.
 */
package com.hihonor.mmitest.items.connectivity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.hihonor.android.telephony.MSimTelephonyManager;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * main test item for SIM card test
 */
public class SimCardTest extends BaseActivity {
    private static final String TAG = "SimCardTest";

    /**
     * constant:sim card 1
     */
    private static final int SIM_CARD_1 = 0;

    /**
     * constant:sim card 2
     */
    private static final int SIM_CARD_2 = 1;

    /**
     * constant:sim card not need test's flag
     */
    private static final int SIM_CARD_NOT_NEED_TEST_FLAG = 0;

    /**
     * constant: single sim card
     */
    private static final int ONLY_ONE_SIM_CARD = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets this item's stored result before the check runs.
        MmiItemManager.clearTestResult(this);
        checkSimCard();
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // The item is stopped before the power-key failure is recorded, so pressing power counts
        // as a failed test.
        stopTestItem();
        MmiItemManager.setTestResult(this,
                MmiErrorCode.SIM_CARD_TEST_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The item is marked finished only by checkAndShowResult on a pass. Until then, advancing
        // just shows a toast and the activity stays open.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, SimCardTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Check SIM cards state, either as single-SIM or as multi-SIM.
     */
    private void checkSimCard() {
        MmiLog.info(TAG, "checkSimCard");
        int errorCode;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            MmiLog.error(TAG, "checkSimCard, telephonyManager is null");
            // With no telephony service, a software error is recorded and the method returns
            // before any message is built or any slot is checked.
            MmiItemManager.setTestResult(this,
                    MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        final SpannableStringBuilder errorInfo = new SpannableStringBuilder();

        // Chooses per-slot checks when multi-SIM is enabled, and the single default SIM state
        // otherwise.
        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            errorCode = checkMultiSimCard(errorInfo);
        } else {
            errorCode = checkSingleSimCard(telephonyManager, errorInfo);
        }
        checkAndShowResult(errorInfo, errorCode);
    }

    /**
     * check sim card when multi sim card was enable
     *
     * @param errorInfo error info to show if check failed
     * @return error code
     */
    private int checkMultiSimCard(SpannableStringBuilder errorInfo) {
        final boolean isSimCard1StateAbnormal = isSimCardStateAbnormal(SIM_CARD_1);
        final boolean isSimCard2StateAbnormal = isSimCardStateAbnormal(SIM_CARD_2);
        // The capability flags are read once and shared by both slots' isSimCardNeedTest calls.
        final int[] multiSimCardCapabilityFlags = getMultiSimCardCapability();
        // Each failing slot ORs in its own code, so 0 means no slot failed.
        int retErrorCode = 0;
        if (isSimCard1StateAbnormal) {
            // An empty slot 1 fails only when its capability flag requires testing. The failure
            // text is appended without a colour span, while an excused slot gets green "no check"
            // text.
            if (isSimCardNeedTest(SIM_CARD_1, multiSimCardCapabilityFlags)) {
                retErrorCode |= MmiErrorCode.SIM_CARD_1_STATE_ABSENT_OR_UNKNOWN;
                errorInfo.append(getString(R.string.sim_card_1_fail));
            } else {
                errorInfo.append(getStringWithColor(
                        getString(R.string.sim_card_1_no_check), Color.GREEN));
            }
        } else {
            errorInfo.append(getStringWithColor(
                    getString(R.string.sim_card_1_success), Color.GREEN));
        }
        if (isSimCard2StateAbnormal) {
            // Slot 2 is also excused when the configured test SIM number is 1. For example, a
            // one-SIM configuration with slot 2 empty appends green "no check" text and adds no
            // error bit.
            if ((MmiPropertyManager.getTestSimNumber() == ONLY_ONE_SIM_CARD)
                    || !isSimCardNeedTest(SIM_CARD_2, multiSimCardCapabilityFlags)) {
                errorInfo.append(getStringWithColor(
                        getString(R.string.sim_card_2_no_check), Color.GREEN));
            } else {
                retErrorCode |= MmiErrorCode.SIM_CARD_2_STATE_ABSENT_OR_UNKNOWN;
                errorInfo.append(getString(R.string.sim_card_2_fail));
            }
        } else {
            errorInfo.append(getStringWithColor(
                    getString(R.string.sim_card_2_success), Color.GREEN));
        }
        return retErrorCode;
    }

    /**
     * check sim card state exception
     *
     * @param simCard Sim card slot ID
     * @return true - sim card status is abnormal; false - sim card status is normal
     */
    private boolean isSimCardStateAbnormal(int simCard) {
        final int simCardState = MSimTelephonyManager.getDefault().getSimState(simCard);
        MmiLog.info(TAG, "isSimCardStateAbnormal, sim card: ", simCard,
                ", simCardState: ", simCardState);
        // Only ABSENT and UNKNOWN count as abnormal; every other state, such as a locked card, is
        // treated as present.
        return ((simCardState == TelephonyManager.SIM_STATE_ABSENT)
                || (simCardState == TelephonyManager.SIM_STATE_UNKNOWN));
    }

    private boolean isSimCardNeedTest(int index, int[] multiSimCardCapabilityFlags) {
        // When the flags are missing or too short, the slot defaults to needing a test. Because
        // getMultiSimCardCapability returns an empty array on any failure, that case makes both
        // slots required.
        if (multiSimCardCapabilityFlags == null) {
            MmiLog.error(TAG, "isSimCardNeedTest multiSimCardCapabilityFlags is null.");
            return true;
        }
        if (index >= multiSimCardCapabilityFlags.length) {
            MmiLog.error(TAG, "isSimCardNeedTest capability size: ",
                    multiSimCardCapabilityFlags.length, ",index: ", index);
            return true;
        }
        MmiLog.info(TAG, "multiSimCardCapabilityFlags, capability config: ",
                Arrays.toString(multiSimCardCapabilityFlags));
        // Any non-zero flag means the slot must be tested. For example, flags {1, 0} test slot 0
        // and excuse slot 1.
        return multiSimCardCapabilityFlags[index] != SIM_CARD_NOT_NEED_TEST_FLAG;
    }

    /**
     * check sim card when single sim card
     *
     * @param telephonyManager telephony manager
     * @param errorInfo error info to show if check failed
     * @return error code
     */
    private int checkSingleSimCard(TelephonyManager telephonyManager,
            SpannableStringBuilder errorInfo) {
        int retErrorCode = 0;
        final int simState = telephonyManager.getSimState();
        MmiLog.info(TAG, "checkSingleSimCard, simState: ", simState);
        // In single-SIM mode nothing is appended on a pass, and a failure uses the generic
        // test_fail text.
        if ((simState == TelephonyManager.SIM_STATE_ABSENT)
                || (simState == TelephonyManager.SIM_STATE_UNKNOWN)) {
            retErrorCode = MmiErrorCode.SIM_CARD_STATE_ABSENT_OR_UNKNOWN;
            errorInfo.append(getString(R.string.test_fail));
        }
        return retErrorCode;
    }

    /**
     * check and show result
     *
     * @param errorInfo error info
     * @param errorCode errorCode
     */
    private void checkAndShowResult(CharSequence errorInfo, int errorCode) {
        MmiLog.info(TAG, "checkAndShowResult, errorCode: ", errorCode);
        // A non-zero code records the failure together with the built message.
        if (errorCode != 0) {
            MmiItemManager.setTestResult(this, errorCode, errorInfo);
        } else {
            // Within a test sequence, a pass finishes straight away with RESULT_OK. Run on its
            // own, the item is marked finished and the pass layout is shown.
            if (MmiItemManager.isFromPreviousTest()) {
                setResult(RESULT_OK);
                finish();
            } else {
                MmiItemManager.setTestFinished();
                setContentView(R.layout.test_pass);
            }
        }
    }

    /**
     * The capability array is fetched through reflection: the static getDefault() is called first,
     * then getSimFactoryCapability() on the returned instance. A missing class or method, a failed
     * invoke, or a result that is not an int[] leaves the empty array in place.
     */
    private int[] getMultiSimCardCapability() {
        int[] multiSimCardCapabilityFlags = new int[0];
        try {
            Class<?> hwTelephonyManagerClazz = Class.forName("android.telephony.HwTelephonyManager");
            Method getDefault = hwTelephonyManagerClazz.getMethod("getDefault");
            Object hwTelephonyManager = getDefault.invoke(null);
            Method getSimFactoryCapability = hwTelephonyManagerClazz.getMethod("getSimFactoryCapability");
            Object result = getSimFactoryCapability.invoke(hwTelephonyManager);
            if (result instanceof int[]) {
                multiSimCardCapabilityFlags = (int[]) result;
            }
        } catch (ClassNotFoundException e) {
            MmiLog.error(TAG, "getMultiSimCardCapability, can not find HwTelephonyManager class.");
        } catch (NoSuchMethodException e) {
            MmiLog.error(TAG, "getMultiSimCardCapability, can not find getSimFactoryCapability or getDefault method.");
        } catch (IllegalAccessException | InvocationTargetException e) {
            MmiLog.error(TAG, "getMultiSimCardCapability, illegal access method.");
        }
        return multiSimCardCapabilityFlags;
    }

    /**
     * getStringWithColor
     *
     * @param str string info
     * @param color color
     * @return SpannableStringBuilder
     */
    private SpannableStringBuilder getStringWithColor(String str, int color) {
        // An empty string yields an empty builder, so appending it to errorInfo adds nothing.
        if (TextUtils.isEmpty(str)) {
            MmiLog.error(TAG, "getStringWithColor, str is empty");
            return new SpannableStringBuilder();
        }

        MmiLog.info(TAG, "getStringWithColor");
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        // The span covers the whole string. Appending the builder to errorInfo carries the span
        // along, so only that segment turns green.
        style.setSpan(
                new ForegroundColorSpan(color),
                0,
                str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }
}
