/*
 * Defines the manual fingerprint test item. Its start type comes from MmiPropertyManager, and its
 * feature codes from the ro.mmi.fingerprint_manual_test_list property. Results are polled with
 * code 31.
 */
package com.hihonor.mmitest.items.fingerprint;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiErrorCode;

import java.util.ArrayList;

public class FingerprintManualTest extends MmiFingerprintBase {
    private static final String CONFIG_FINGERPRINT_MANUAL_TEST_LIST = "ro.mmi.fingerprint_manual_test_list";

    @Override
    protected int getPressPowerKeyErrorCode() {
        return MmiErrorCode.FINGERPRINT_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getResultCheckType() {
        return 31;
    }

    @Override
    protected int getStartType() {
        // The base class accepts only 0 or MmiConstants.START_TYPE_KEY_VOLUME_DOWN here; any other
        // value fails the item with a software error.
        return MmiPropertyManager.getFingerprintStartType();
    }

    @Override
    protected ArrayList<Integer> getFingerprintCheckTypeList() {
        return MmiPropertyManager.getFingerprintTestTypeList(CONFIG_FINGERPRINT_MANUAL_TEST_LIST);
    }
}
