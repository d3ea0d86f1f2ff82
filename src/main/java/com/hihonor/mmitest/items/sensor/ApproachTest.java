/*
 * Runs the approach test item on top of MmiSensorBase. The overrides supply a sensor id, error
 * codes and the approach_test layout, and processSensorEvent turns each event into a near or far
 * picture. A reading below APPROACH_THRESHOLD records that the near state was seen. The first
 * reading at or above the threshold after that marks the test finished and calls
 * startNextTestItem. On release it also stops ApproachTestService when the approach_open_test item
 * is in the test list.
 */
package com.hihonor.mmitest.items.sensor;

import android.content.Intent;
import android.hardware.SensorEvent;
import android.widget.ImageView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;

/**
 * ApproachTest for test reliability of approach sensor
 * Get the event data from SensorManger
 */

public class ApproachTest extends MmiSensorBase
{
    // values at or above this threshold are treated as far
    private static final int APPROACH_THRESHOLD = (int)MmiPropertyManager.getApproachThreshold();

    /**
     * Shows handset_near or handset_far. It is set by initTestLayout, and events are ignored while
     * it is null.
     */
    private ImageView mImageView = null;

    /**
     * Set by the first near reading and never cleared, so a far reading only finishes the test
     * after a near one; a run of far readings alone never passes.
     */
    private boolean mIsNearStatusTested = false;

    @Override
    protected int getTestSensorId()
    {
        return 8;
    }

    @Override
    protected int getPowerKeyErrorCode()
    {
        return MmiErrorCode.APPROACH_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getSensorNullErrorCode(int modeId)
    {
        return MmiErrorCode.APPROACH_SENSOR_IS_NULL;
    }

    /**
     * Returns false after recording FAIL_BY_SOFTWARE_ERROR when the layout has no approach_test
     * view.
     */
    protected boolean initTestLayout()
    {
        setContentView(R.layout.approach_test);

        mImageView = findViewById(R.id.approach_test);
        if (null == mImageView)
        {
            MmiLog.error(mLogTag, "mImageView is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        return true;
    }

    @Override
    protected void processSensorEvent(SensorEvent event)
    {
        if (null != event && null != event.values && event.values.length > 0)
        {
            if (null == mImageView)
            {
                MmiLog.error(mLogTag,"processSensorEvent abort, mImageView is null");
                return;
            }

            // The cast truncates toward zero, e.g. 4.9 becomes 4, before the comparison with the
            // int threshold.
            int data = (int) event.values[0];
            MmiLog.info(mLogTag, "processSensorEvent, sensor value: ", data);
            MmiLog.info(mLogTag, "approach-value, event value: ", Arrays.toString(event.values));

            // threshold limit
            if (data >= APPROACH_THRESHOLD)
            {
                // E.g. the sequence far, near, far: the first far only shows the far picture, near
                // sets the flag, and the second far finishes the test.
                if (mIsNearStatusTested)
                {
                    MmiLog.info(mLogTag, "processSensorEvent, all state test pass");
                    MmiItemManager.setTestFinished();
                    startNextTestItem();
                }

                // Also runs on the finishing reading, after startNextTestItem has been called.
                mImageView.setBackgroundResource(R.drawable.handset_far);
            }
            else
            {
                mIsNearStatusTested = true;
                mImageView.setBackgroundResource(R.drawable.handset_near);
            }
        }
        else
        {
            MmiLog.error(mLogTag, "processSensorEvent fail, invalid event");
        }
    }

    @Override
    protected void releaseTestResource()
    {
        // Base resources are released before the background service is stopped.
        super.releaseTestResource();

        stopApproachService();
    }

    /**
     * The service is stopped only when the item list holds approach_open_test; otherwise it is
     * left running as is.
     */
    private void stopApproachService()
    {
        // stop service of approach test
        if (MmiItemManager.isExistTestItem(getString(R.string.approach_open_test)))
        {
            Intent intent = new Intent(this,ApproachTestService.class);
            stopService(intent);
            MmiLog.info(mLogTag, "approach test service stopped.");
        }
    }
}
