package com.hihonor.mmitest.items.other;

import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * TP colour test, run as a background item: the native device feature check compares the colour
 * the touch panel reports with the colour configured for the device, as AuxiliaryBoardTest does
 * for the antenna board (device 0) and the battery brand (device 1).
 */
public class TpColorTest extends MmiBackgroundItem {
    private static final String TAG = "TpColorTest";

    /**
     * Device ID of the TP colour in the native device feature check
     */
    private static final int ID_TP_COLOR = 2;

    /**
     * The native check result of a match
     */
    private static final int TEST_SUCCESS = 1;

    /**
     * MmiErrorCode names no TP colour code: this is the next detail of group 060, whose codes
     * belong to the same native check (702060101 antenna board, 702060102 battery brand).
     */
    private static final int TP_COLOR_MISMATCHING = 702060103;

    /**
     * Create a TpColorTest object
     *
     * @param itemConstant item constant
     */
    public TpColorTest(ItemConstant itemConstant) {
        super(itemConstant);
    }

    /**
     * Checks the TP colour and reports the result.
     */
    @Override
    public void startProcess() {
        MmiLog.info(TAG, "startProcess, TpColorTest thread is started");
        updateTestItemInfo(this, MmiConstants.STATE_TEST_TESTING,
                MmiErrorCode.BACKGROUND_TEST_ITEM_INIT_RESULT, null);
        int checkResult = MmiNativeManager.getMmiDeviceFeaturesCheckResult(ID_TP_COLOR);
        MmiLog.info(TAG, "startProcess, checkResult: ", checkResult);
        if (checkResult == TEST_SUCCESS) {
            updateTestItemInfo(this, MmiConstants.STATE_TEST_SUCCESS, MmiErrorCode.SUCCESS, null);
        } else {
            updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, TP_COLOR_MISMATCHING,
                    " [TP_COLOR]  mismatch");
        }
        MmiLog.info(TAG, "startProcess, TpColorTest thread is done");
    }
}
