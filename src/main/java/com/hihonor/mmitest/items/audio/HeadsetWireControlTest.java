/*
 * Runs a headset unplug test as an activity. When it is not launched from a previous test,
 * onCreate only shows the stored result. Otherwise it clears the result and shows the unplug image
 * through initParameters. If the shared headset state is already unplugged, the test passes at
 * once; if not, a headset-plug receiver waits for the unplug. stopTestItem tears everything down
 * once: it resets the shared headset state to -1, cancels the toast and unregisters the receiver.
 * Both the finishing path and the power-key failure path call it.
 */
package com.hihonor.mmitest.items.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class HeadsetWireControlTest extends BaseActivity {
    private static final String TAG = "HeadsetWireControlTest";

    /**
     * Marks the shared headset state as unknown; stopTestItem writes it back so the next test
     * starts from "unknown".
     */
    private static final int DEFAULT_STATE_OF_HEADSET = -1;

    private static final int PLUGGED_STATE_OF_HEADSET = 1;

    private static final int UNPLUGGED_STATE_OF_HEADSET = 0;

    private static final String STATE_EXTRA = "state";

    /**
     * Guards registration so the receiver is registered at most once and unregistered only if it
     * was registered.
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * Set only in stopTestItem; it makes later stop calls return early and makes the receiver drop
     * broadcasts that arrive after the test ended.
     */
    private boolean mIsTestStopped = false;

    private ImageView mImageView = null;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsTestStopped || context == null || intent == null) {
                MmiLog.error(TAG, "onReceive, test has stopped or context is null or intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                MmiLog.error(TAG, "onReceive, action is null");
                return;
            }
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A broadcast without the extra counts as unplugged, since the default is 0.
                int headsetPlugState = intent.getIntExtra(STATE_EXTRA, UNPLUGGED_STATE_OF_HEADSET);
                MmiLog.info(TAG, "onReceive, headsetPlugState: ", headsetPlugState);
                switch (headsetPlugState) {
                    case PLUGGED_STATE_OF_HEADSET:
                        // Records the plug in the shared state; an unplug is only accepted once
                        // this state is no longer -1.
                        MmiCommonUtil.setHeadsetState(PLUGGED_STATE_OF_HEADSET);
                        MmiCommonUtil.showToast(HeadsetWireControlTest.this,
                                R.string.headset_inserted, Toast.LENGTH_SHORT);
                        break;
                    case UNPLUGGED_STATE_OF_HEADSET:
                        // While the shared state is still -1 (no plug seen and no initial value),
                        // an unplug broadcast is ignored rather than passing the test.
                        if (MmiCommonUtil.getHeadsetState() == DEFAULT_STATE_OF_HEADSET) {
                            MmiLog.info(TAG, "onReceive, do not set headset state, just return");
                            break;
                        }
                        if (mImageView != null) {
                            mImageView.setBackgroundResource(R.drawable.wire_control_headset_out_true);
                        }
                        // setTestFinished must come before startNextTestItem, which checks
                        // isTestFinished; in the other order it would show the "uncompleted" toast
                        // instead of finishing.
                        MmiItemManager.setTestFinished();
                        startNextTestItem();
                        break;
                    default:
                        MmiLog.error(TAG, "onReceive, do not support this state");
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When false, the test already ran and only its recorded outcome is displayed.
        boolean isFromPreviousTest = MmiItemManager.isFromPreviousTest();
        if (!isFromPreviousTest) {
            showProcessResult();
        } else {
            // Clears any stale result before a fresh run starts.
            MmiItemManager.clearTestResult(this);
            boolean initResult = initParameters();
            if (initResult) {
                MmiLog.info(TAG, "onCreate, init test parameter success");
            } else {
                MmiLog.error(TAG, "onCreate, init test parameter fail");
            }
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Makes repeated calls harmless; for example, startNextTestItem and setProcessFailed can
        // both reach this method.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem abort, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        MmiCommonUtil.setHeadsetState(DEFAULT_STATE_OF_HEADSET);
        MmiCommonUtil.cancelToast();
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops the test and unregisters the receiver before recording the failure, so a late
        // unplug cannot also mark the test finished.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.HEADSET_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Only a finished test closes the activity with RESULT_OK; otherwise the user gets the
        // uncompleted toast and the test keeps waiting.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, HeadsetWireControlTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private void showProcessResult() {
        MmiLog.info(TAG, "showProcessResult");
        // Looks up the stored error code by the test's display name; 0 means pass and any other
        // value is a failure reported as is.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.headset_wire_control_test));
        if (errorCode != 0) {
            // test failed
            MmiLog.error(TAG, "showProcessResult, test fail, errorCode: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            // test pass
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
        }
    }

    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");
        setContentView(R.layout.headset_wire_out);
        mImageView = findViewById(R.id.wire_control_headset_out);
        // A missing image view in the layout fails the test with a software error instead of
        // waiting for a broadcast.
        if (mImageView == null) {
            MmiLog.error(TAG, "initParameters, mImageView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // If the shared state already says unplugged, the test passes at once and no receiver is
        // registered.
        if (MmiCommonUtil.getHeadsetState() == UNPLUGGED_STATE_OF_HEADSET) {
            // if headset already be pulled out, go to next item
            mImageView.setBackgroundResource(R.drawable.wire_control_headset_out_true);
            MmiItemManager.setTestFinished();
            startNextTestItem();
            return true;
        }
        if (!mIsReceiverRegistered) {
            // register headset plug receiver
            registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            mIsReceiverRegistered = true;
        }
        return true;
    }

    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}
