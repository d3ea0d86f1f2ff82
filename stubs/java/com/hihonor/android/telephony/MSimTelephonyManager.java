/*
 * A plain stand-in for the phone's vendor framework class MSimTelephonyManager (multi-SIM
 * telephony), used to compile and run under Robolectric. It hands on to the TelephonyManager of
 * the app context.
 */
package com.hihonor.android.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.hihonor.mmitest.utils.MmiCommonUtil;

/**
 * SIM slots of a multi-SIM phone.
 */
public final class MSimTelephonyManager {
    private static final MSimTelephonyManager INSTANCE = new MSimTelephonyManager();

    private MSimTelephonyManager() {
    }

    /**
     * The manager.
     *
     * @return the one instance
     */
    public static MSimTelephonyManager getDefault() {
        return INSTANCE;
    }

    /**
     * Whether more than one SIM slot is active.
     *
     * @return true for more than one active modem
     */
    public boolean isMultiSimEnabled() {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager != null && telephonyManager.getActiveModemCount() > 1;
    }

    /**
     * The SIM state of one slot.
     *
     * @param slotIndex the slot
     * @return a TelephonyManager.SIM_STATE_* value
     */
    public int getSimState(int slotIndex) {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager == null
                ? TelephonyManager.SIM_STATE_UNKNOWN : telephonyManager.getSimState(slotIndex);
    }

    private static TelephonyManager getTelephonyManager() {
        Context context = MmiCommonUtil.getAppContext();
        return context == null ? null : context.getSystemService(TelephonyManager.class);
    }
}
