/*
 * Defines the default fingerprint test item. Its start type comes from MmiPropertyManager, it uses
 * that manager's feature list lookup that takes no argument, and it polls results with code 31.
 */
package com.hihonor.mmitest.items.fingerprint;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiErrorCode;

import java.util.ArrayList;

public class FingerprintTest extends MmiFingerprintBase {
    @Override
    protected int getPressPowerKeyErrorCode() {
        return MmiErrorCode.FINGERPRINT_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getStartType() {
        return MmiPropertyManager.getFingerprintStartType();
    }

    @Override
    protected int getResultCheckType() {
        return 31;
    }

    @Override
    protected ArrayList<Integer> getFingerprintCheckTypeList() {
        // The list returned here is consumed by the base class, which removes one entry per
        // started feature.
        return MmiPropertyManager.getFingerprintTestTypeList();
    }
}
