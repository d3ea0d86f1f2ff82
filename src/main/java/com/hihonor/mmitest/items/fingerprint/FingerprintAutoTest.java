/*
 * Defines the automatic fingerprint test item. It starts with type 0, so features begin without
 * key presses. It reads its feature list from the ro.mmi.fingerprint_auto_test_list property and
 * polls results with code 31.
 */
package com.hihonor.mmitest.items.fingerprint;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiErrorCode;

import java.util.ArrayList;

public class FingerprintAutoTest extends MmiFingerprintBase {
    private static final String CONFIG_FINGERPRINT_AUTO_TEST_LIST = "ro.mmi.fingerprint_auto_test_list";

    @Override
    protected int getPressPowerKeyErrorCode() {
        return MmiErrorCode.FINGERPRINT_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getStartType() {
        // With type 0, initActionByStartType starts the first feature from onCreate, and each
        // success starts the next one right away.
        return 0;
    }

    @Override
    protected int getResultCheckType() {
        return 31;
    }

    @Override
    protected ArrayList<Integer> getFingerprintCheckTypeList() {
        return MmiPropertyManager.getFingerprintTestTypeList(CONFIG_FINGERPRINT_AUTO_TEST_LIST);
    }
}
