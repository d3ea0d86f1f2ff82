package com.hihonor.mmitest.model;

/**
 * A command to the factory monitor daemon (big data), sent through
 * MmiNativeManager.sendBigDataOperation.
 */
public class BigDataOperation {
    private final int mOperation;

    /**
     * Create an operation
     *
     * @param operation one of MmiConstants.FMD_CMD_OPERATION_TYPE_*: 1 clear, 2 start, 3 save, 4 stop
     */
    public BigDataOperation(int operation) {
        mOperation = operation;
    }

    @Override
    public String toString() {
        return "BigDataOperation{op=" + mOperation + "}";
    }
}
