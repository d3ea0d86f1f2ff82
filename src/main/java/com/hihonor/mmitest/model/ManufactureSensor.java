package com.hihonor.mmitest.model;

import java.util.Arrays;

/**
 * One physical sensor behind a sensor type (several may share a type), with its test progress.
 */
public class ManufactureSensor {
    private final int mParentId;
    private final int mId;
    private int mTestState;
    private String mInfo = "";
    private float[] mData = null;
    private int mDataCount = 0;

    /**
     * Create a sensor entry
     *
     * @param parentId the sensor type it belongs to
     * @param id the sensor id
     * @param testState the initial test state (MmiSensorManager.STATE_SENSOR_*)
     */
    public ManufactureSensor(int parentId, int id, int testState) {
        mParentId = parentId;
        mId = id;
        mTestState = testState;
    }

    /**
     * @return the sensor id
     */
    public int getId() {
        return mId;
    }

    /**
     * @return the test state (MmiSensorManager.STATE_SENSOR_*)
     */
    public int getTestState() {
        return mTestState;
    }

    /**
     * @param testState the test state (MmiSensorManager.STATE_SENSOR_*)
     */
    public void setTestState(int testState) {
        mTestState = testState;
    }

    /**
     * @return the last native result as text, "" if none
     */
    public String getInfo() {
        return mInfo;
    }

    /**
     * @param info the last native result as text
     */
    public void setInfo(String info) {
        mInfo = info;
    }

    /**
     * @return the latest sensor values, null before the first event
     */
    public float[] getData() {
        return mData;
    }

    /**
     * @param data the latest sensor values
     */
    public void setData(float[] data) {
        mData = data;
    }

    /**
     * @return the count of consecutive passing samples
     */
    public int getDataCount() {
        return mDataCount;
    }

    /**
     * @param dataCount the count of consecutive passing samples
     */
    public void setDataCount(int dataCount) {
        mDataCount = dataCount;
    }

    @Override
    public String toString() {
        return "ManufactureSensor{parent=" + mParentId + ", id=" + mId + ", state=" + mTestState + ", info=" + mInfo
                + ", data=" + Arrays.toString(mData) + ", count=" + mDataCount + "}";
    }
}
