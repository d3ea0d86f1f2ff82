/*
 * Runs a background check of two device features through the native manager and reports one
 * combined result. startProcess marks the item as testing, clears the accumulated error mask and
 * text, then queries each ID in DEVICE_IDS in order. checkProcessResult adds a bit and a tag for
 * every ID whose native result is not 1. setProcessResult then turns the accumulated state into a
 * single failure or success update.
 */
package com.hihonor.mmitest.items.other;

import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * AuxiliaryBoardTest
 *
 */
public class AuxiliaryBoardTest extends MmiBackgroundItem {
    private static final String TAG = "AuxiliaryBoardTest";

    private static final int TEST_SUCCESS = 1;

    // Antenna board and battery brand device IDs
    private static final int[] DEVICE_IDS = {0, 1};

    // Auxiliary board detection corresponding device ID
    private static final int ID_ANTENNA_BOARD = 0;

    private static final int ID_BATTERY_BRAND = 1;

    private int mCheckResult = 0;

    private String mErrorInfo = "";

    /**
     * AuxiliaryBoardTest
     *
     * @param itemConstant item constant
     */
    public AuxiliaryBoardTest(ItemConstant itemConstant) {
        super(itemConstant);
    }

    /**
     * Checks every auxiliary board device and reports the combined result.
     */
    @Override
    public void startProcess() {
        MmiLog.info(TAG, "startProcess, AuxiliaryBoardTest thread is started");
        updateTestItemInfo(this, MmiConstants.STATE_TEST_TESTING,
                MmiErrorCode.BACKGROUND_TEST_ITEM_INIT_RESULT, null);

        // Reset before the loop so a rerun of startProcess carries no bits or tags from an earlier
        // run.
        mCheckResult = 0;
        mErrorInfo = "";
        for (int deviceId : DEVICE_IDS) {
            checkProcessResult(deviceId);
        }

        setProcessResult();
        MmiLog.info(TAG, "startProcess, AuxiliaryBoardTest thread is done");
    }

    private void checkProcessResult(int deviceId) {
        int checkResult = MmiNativeManager.getMmiDeviceFeaturesCheckResult(deviceId);
        MmiLog.info(TAG, "checkProcessResult, deviceId: ", deviceId, ", checkResult: ",
                checkResult);
        // Any native value other than 1 counts as a mismatch for that device.
        if (checkResult == TEST_SUCCESS) {
            return;
        }
        switch (deviceId) {
            case ID_ANTENNA_BOARD:
                // Bits are ORed, so when both devices fail the mask holds both codes and
                // mErrorInfo reads " [ANTENNA_BOARD]  [BATTERY] " in loop order.
                mCheckResult |= MmiErrorCode.ANTENNA_BOARD_MISMATCHING;
                mErrorInfo += " [ANTENNA_BOARD] ";
                break;
            case ID_BATTERY_BRAND:
                mCheckResult |= MmiErrorCode.BATTERY_BRAND_MISMATCHING;
                mErrorInfo += " [BATTERY] ";
                break;
            default:
                MmiLog.error(TAG, "checkProcessResult, type is not support!");
                break;
        }
    }

    private void setProcessResult() {
        if (mCheckResult != 0) {
            MmiLog.error(TAG, "setProcessResult, Auxiliary board test fail! mCheckResult is: ",
                    mCheckResult);
            // Example: only the battery fails, so the update carries BATTERY_BRAND_MISMATCHING and
            // the text " [BATTERY]  mismatch".
            updateTestItemInfo(this,
                    2,
                    mCheckResult,
                    mErrorInfo + " mismatch");
        } else {
            MmiLog.info(TAG, "setProcessResult, Auxiliary board test success");
            updateTestItemInfo(this, MmiConstants.STATE_TEST_SUCCESS, 0, null);
        }
    }
}
