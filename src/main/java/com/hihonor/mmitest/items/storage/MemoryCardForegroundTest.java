/*
 * Runs the memory card check shared with MemoryCardTest inside onCreate, then either shows the
 * pass layout and marks the test finished, or records the failure code. Volume-down goes through
 * startNextTestItem, which leaves with RESULT_OK only once that finished flag is set. Pressing
 * power records a failure.
 */
package com.hihonor.mmitest.items.storage;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Memory card test on screen: the check of {@link MemoryCardTest}, then the pass screen, which
 * the operator leaves with Vol-Down.
 */
public class MemoryCardForegroundTest extends BaseActivity {
    private static final String TAG = "MemoryCardForegroundTest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any earlier result first, so only this run's outcome is recorded.
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.item_info);
        TextView messageView = findViewById(R.id.message);
        if (messageView == null) {
            MmiLog.error(TAG, "onCreate fail, message view is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        // The check below runs synchronously on this thread while it writes and reads back the
        // test file.
        messageView.setText(R.string.mmi_test_writing);

        int result = MemoryCardTest.checkMemoryCard(this);
        MmiLog.info(TAG, "onCreate, memory card check result: ", result);
        // Only success marks the test finished; a code such as MEMORY_CARD_NOT_MOUNTED is stored
        // instead.
        if (result == MmiErrorCode.SUCCESS) {
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
        } else {
            MmiItemManager.setTestResult(this, result);
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.MEMORY_CARD_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // False after a failed check or a missing message view, so volume-down only shows a toast
        // and the screen stays.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, MemoryCardForegroundTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }
}
