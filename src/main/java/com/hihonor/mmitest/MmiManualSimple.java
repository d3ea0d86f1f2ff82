/*
 * Manual-simple entry activity. After the base setup it sets its test type, initializes the
 * session, and schedules its own startInstrumentsAutoTest override. That override opens
 * InstrumentsAutoTest as an ordinary activity alongside the welcome-screen sequence driven by the
 * base class.
 */
package com.hihonor.mmitest;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.hihonor.mmitest.items.InstrumentsAutoTest;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiLog;

public class MmiManualSimple extends MmiEntranceBase{
    private static final String TAG = "MmiManualSimple";

    /**
     * The base posts the welcome screen after 20 ms on the same handler, so with 100 ms here the
     * welcome screen is dispatched first.
     */
    private static final long START_AUTO_TEST_DELAY_TIME = 100L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiCommonUtil.setMmiTestType(MmiConstants.MMI_TYPE_MANUAL_SIMPLE);
        MmiCommonUtil.initMmi(this);
        startInstrumentTestDelay(START_AUTO_TEST_DELAY_TIME);
    }

    @Override
    protected void startInstrumentsAutoTest() {
        MmiLog.info(TAG, "startInstrumentsAutoTest");
        Intent intent = new Intent();
        intent.setClassName(this, InstrumentsAutoTest.class.getName());
        try {
            // Started without a request code, so its outcome never reaches onActivityResult and
            // does not advance the item sequence.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MmiLog.error(TAG, "startInstrumentsAutoTest fail, activity not found");
        }
    }
}
