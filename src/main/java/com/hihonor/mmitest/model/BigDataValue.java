package com.hihonor.mmitest.model;

import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;

/**
 * One measured value for the factory monitor daemon (big data), sent through
 * MmiNativeManager.sendBigDataValue. Error code defaults to 0, thresholds to "NA".
 */
public class BigDataValue {
    private final int mItemId;
    private final String mDeviceName;
    private final String mTestName;
    private final String mValue;
    private int mErrorCode = MmiErrorCode.SUCCESS;
    private String mThresholdMin = MmiConstants.NA_STRING;
    private String mThresholdMax = MmiConstants.NA_STRING;

    /**
     * Create a value record
     *
     * @param itemId the big data item id
     * @param deviceName the device the value belongs to
     * @param testName the test name
     * @param value the measured value
     */
    public BigDataValue(int itemId, String deviceName, String testName, String value) {
        mItemId = itemId;
        mDeviceName = deviceName;
        mTestName = testName;
        mValue = value;
    }

    /**
     * @param errorCode the error code of the measurement, 0 for success
     */
    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * @param thresholdMin the lower limit, "NA" if none
     */
    public void setThresholdMin(String thresholdMin) {
        mThresholdMin = thresholdMin;
    }

    /**
     * @param thresholdMax the upper limit, "NA" if none
     */
    public void setThresholdMax(String thresholdMax) {
        mThresholdMax = thresholdMax;
    }

    @Override
    public String toString() {
        return "BigDataValue{id=" + mItemId + ", device=" + mDeviceName + ", test=" + mTestName + ", value="
                + mValue + ", errorCode=" + mErrorCode + ", min=" + mThresholdMin + ", max=" + mThresholdMax + "}";
    }
}
