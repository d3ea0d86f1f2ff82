/*
 * Counts side-key presses into a fixed list of rows and finishes the item when the last row is
 * marked. onCreate builds the rows once into two parallel lists, and onKeyDown is the only place
 * that marks them and advances mPressCount, which is also the index of the next row to mark. Any
 * key it does not count falls through to BaseActivity. pressPowerKeyDown stores this item's
 * power-key fail code, and startNextTestItem either closes the activity after a pass or only shows
 * the uncompleted toast.
 */
package com.hihonor.mmitest.items.fingerprint;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Side fingerprint pressure test: the side fingerprint key is the power key, and a press on it
 * reaches the app as a power key press. The screen lists PRESS_TIMES presses and marks one per
 * press; the item passes when all are marked. As in MmiFingerprintBase, power pressed while
 * Vol-Down is held fails the item.
 */
public class SideFingerprintPressureTest extends BaseActivity {
    private static final String TAG = "SideFingerprintPressureTest";

    private static final int PRESS_TIMES = 3;

    private static final int COLOR_PRESSED = Color.GREEN;

    /**
     * Row backgrounds and row images are filled together, so index i is the same row in both
     * lists; they stay empty when the layout is broken, and then onKeyDown hands every key to the
     * base class.
     */
    private final List<View> mPressViews = new ArrayList<>();

    private final List<ImageView> mPressImages = new ArrayList<>();

    /**
     * Presses counted so far and the index of the next row to mark; it only grows, and reaching
     * mPressViews.size() ends the item, so with PRESS_TIMES 3 it runs 0, 1, 2, 3.
     */
    private int mPressCount = 0;

    /**
     * True between a Vol-Down press and its release, so a power press in that window is not
     * counted.
     */
    private boolean mIsVolumeDownPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        if (!initPressList()) {
            MmiLog.error(TAG, "onCreate, init press list fail");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats from a held key are consumed, so one long press marks one row and not several.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mIsVolumeDownPressed = true;
        }
        // A press while the screen is off only wakes it (BaseActivity), and Vol-Down held turns
        // the press into the operator's fail action.
        if (keyCode != KeyEvent.KEYCODE_POWER || mIsVolumeDownPressed || mPressViews.isEmpty()
                || MmiItemManager.isTestFinished() || !MmiCommonUtil.isScreenOn(this)) {
            return super.onKeyDown(keyCode, event);
        }
        // Indexing is in range here: once all rows are marked the item is finished, and the
        // finished check above stops any further counting.
        mPressViews.get(mPressCount).setBackgroundColor(COLOR_PRESSED);
        mPressImages.get(mPressCount).setImageResource(R.drawable.fingerprint);
        mPressCount++;
        MmiLog.info(TAG, "onKeyDown, side key press count: ", mPressCount);
        // Example: the third press marks row 2 and makes the count 3, equal to the 3 rows, so the
        // item is marked finished before startNextTestItem reads that state.
        if (mPressCount == mPressViews.size()) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // After Vol-Down is released, power presses count again; the release itself still reaches
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mIsVolumeDownPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        // Stores this item's own power-key fail code together with the shared fail text, after the
        // item is stopped.
        MmiItemManager.setTestResult(this,
                MmiErrorCode.SIDE_FINGERPRINT_PRESSURE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // This method is also reached while rows are still unmarked; then the activity stays open
        // and the toast tells the operator the item is not done.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, SideFingerprintPressureTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Builds PRESS_TIMES rows from the item layout and returns false when the list view or any
     * part of a row is missing.
     */
    private boolean initPressList() {
        setContentView(R.layout.side_fingerprint_pressure_list);
        LinearLayout pressList = findViewById(R.id.side_fingerprint_pressure_list);
        if (pressList == null) {
            MmiLog.error(TAG, "initPressList fail, press list view is null");
            return false;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < PRESS_TIMES; i++) {
            View itemView = inflater.inflate(R.layout.side_fingerprint_pressure_item, pressList,
                    false);
            View pressLayout = itemView.findViewById(R.id.side_fingerprint_pressure_layout);
            ImageView pressImage = itemView.findViewById(R.id.side_fingerprint_pressure_img);
            if (pressLayout == null || pressImage == null) {
                MmiLog.error(TAG, "initPressList fail, press item view is null");
                // Rows already added stay on screen, but emptying both lists keeps onKeyDown from
                // counting into a half-built list.
                mPressViews.clear();
                mPressImages.clear();
                return false;
            }
            pressList.addView(itemView);
            mPressViews.add(pressLayout);
            mPressImages.add(pressImage);
        }
        return true;
    }
}
