package com.hihonor.mmitest.model;

import android.content.Context;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * A test item without a screen, run on a pool thread.
 *
 * <p>A new background item has state {@link MmiConstants#STATE_TEST_FAIL} with code
 * {@link MmiErrorCode#BACKGROUND_TEST_ITEM_INIT_RESULT}: an item that is never started shows as
 * failed, and the OR of the states on the background result screen stays within 0, 1 and 2.
 */
public abstract class MmiBackgroundItem extends MmiItem implements Runnable {
    private static final String TAG = "MmiBackgroundItem";

    /**
     * The application context
     */
    protected Context mContext = MmiCommonUtil.getAppContext();

    /**
     * Create a background item
     *
     * @param itemConstant the item constant
     */
    public MmiBackgroundItem(ItemConstant itemConstant) {
        super(itemConstant);
        setItemState(MmiConstants.STATE_TEST_FAIL);
        setItemErrorCode(MmiErrorCode.BACKGROUND_TEST_ITEM_INIT_RESULT);
    }

    @Override
    public void run() {
        startProcess();
    }

    /**
     * The test itself, run on a pool thread
     */
    public abstract void startProcess();

    /**
     * Whether the item may be started now
     *
     * @return true by default
     */
    public boolean isTestConditionReady() {
        return true;
    }

    /**
     * Release what a running item holds; called before the pool is shut down. State and error
     * code are kept, since they are read after the stop.
     */
    public void reset() {
        MmiLog.info(TAG, "reset, item: ", getItemTitle());
    }

    /**
     * Record the state of an item and mirror its error code to the list item of the same title,
     * which the result screens check.
     *
     * @param item the item to update, null is ignored
     * @param state the state: 0 success, 1 testing, 2 fail
     * @param errorCode the error code, 0 for success
     * @param info extra error info, may be null
     */
    public void updateTestItemInfo(MmiItem item, int state, int errorCode, String info) {
        if (item == null) {
            MmiLog.error(TAG, "updateTestItemInfo fail, item is null");
            return;
        }
        MmiLog.info(TAG, "updateTestItemInfo, item: ", item.getItemTitle(), ", state: ", state,
                ", errorCode: ", errorCode);
        item.setItemState(state);
        item.setItemErrorCode(errorCode);
        item.setItemErrorInfo(info);
        MmiItemManager.setTestResult(errorCode, item.getItemTitle());
    }
}
