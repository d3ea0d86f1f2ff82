package com.hihonor.mmitest.model;

import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * One test item of the MMI chain: its fixed description from {@link ItemConstant} and its
 * current state, error code and error info.
 *
 * <p>equals is identity on purpose: two items may share a title (memory card background and
 * foreground) or a constant (the SmartPA pair), and the lists match entries by equals.
 *
 * <p>A new item has state {@link MmiConstants#STATE_TEST_DEFAULT} (not tested, so the result
 * screen counts it as failed until it is visited), error code {@link MmiErrorCode#SUCCESS}
 * (no failure recorded yet) and no error info.
 */
public class MmiItem {
    private final ItemConstant mItemConstant;

    // written from background threads, read from the UI thread
    private volatile int mItemState = MmiConstants.STATE_TEST_DEFAULT;

    private volatile int mItemErrorCode = MmiErrorCode.SUCCESS;

    private volatile String mItemErrorInfo = null;

    /**
     * Create a blank placeholder item: empty title, class name and property key.
     */
    public MmiItem() {
        this(null);
    }

    /**
     * Create the item of a constant.
     *
     * @param itemConstant the item constant, null for a blank item
     */
    public MmiItem(ItemConstant itemConstant) {
        mItemConstant = itemConstant;
    }

    /**
     * @return the item title, "" for a blank item
     */
    public String getItemTitle() {
        return isEmpty() ? "" : mItemConstant.getItemTitle();
    }

    /**
     * @return the activity class name, "" for a background or blank item
     */
    public String getItemClassName() {
        return isEmpty() ? "" : mItemConstant.getItemClassName();
    }

    /**
     * @return the configuration property key, "" for a blank item
     */
    public String getItemPropKey() {
        return isEmpty() ? "" : mItemConstant.getItemPropKey();
    }

    /**
     * @return whether the item supports auto test
     */
    public boolean isAutoTestSupported() {
        return !isEmpty() && mItemConstant.isAutoTestSupported();
    }

    /**
     * @return true for a blank placeholder item
     */
    public boolean isEmpty() {
        return mItemConstant == null;
    }

    /**
     * @return the state: -1 default, 0 success, 1 testing, 2 fail
     */
    public int getItemState() {
        return mItemState;
    }

    /**
     * @param itemState the state: -1 default, 0 success, 1 testing, 2 fail
     */
    public void setItemState(int itemState) {
        mItemState = itemState;
    }

    /**
     * @return the error code, 0 for success
     */
    public int getItemErrorCode() {
        return mItemErrorCode;
    }

    /**
     * @param itemErrorCode the error code, 0 for success
     */
    public void setItemErrorCode(int itemErrorCode) {
        mItemErrorCode = itemErrorCode;
    }

    /**
     * @return the extra error info, may be null
     */
    public String getItemErrorInfo() {
        return mItemErrorInfo;
    }

    /**
     * @param itemErrorInfo the extra error info, may be null
     */
    public void setItemErrorInfo(String itemErrorInfo) {
        mItemErrorInfo = itemErrorInfo;
    }

    @Override
    public String toString() {
        return "MmiItem{title=" + getItemTitle() + ", key=" + getItemPropKey() + ", state=" + mItemState
                + ", errorCode=" + mItemErrorCode + ", errorInfo=" + mItemErrorInfo + "}";
    }
}
