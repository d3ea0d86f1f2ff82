/*
 * Builds one row for each key the device reports, tracks a pressed flag for each row, and finishes
 * once no row is left unpressed. Three parallel lists, filled together in initKeyList, link a key
 * code to its row view and its pressed flag through a shared index. onKeyDown marks only the first
 * press of a listed key, and every other key event goes to BaseActivity. startNextTestItem closes
 * the activity with RESULT_OK after a pass and otherwise only shows the uncompleted toast, and
 * pressPowerKeyDown stores the keypad's own power-key fail code.
 */
package com.hihonor.mmitest.items.key;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keypad test: lists the keys the phone has, marks each one as it is pressed, and passes when all
 * of them have been pressed. A key that is already marked keeps its usual job (Vol-Down next,
 * Vol-Up back, power fails, Home twice quits).
 */
public class KeypadTest extends BaseActivity {
    private static final String TAG = "KeypadTest";

    /**
     * The keys that can be tested, each with its picture. A key is listed only if the phone has it.
     */
    private static final int[][] KEYS = {
        {KeyEvent.KEYCODE_BACK, R.drawable.back},
        {KeyEvent.KEYCODE_HOME, R.drawable.home},
        {KeyEvent.KEYCODE_MENU, R.drawable.menu},
        {KeyEvent.KEYCODE_SEARCH, R.drawable.search},
        {KeyEvent.KEYCODE_POWER, R.drawable.power},
        {KeyEvent.KEYCODE_VOLUME_UP, R.drawable.volume_up},
        {KeyEvent.KEYCODE_VOLUME_DOWN, R.drawable.volume_down},
        {KeyEvent.KEYCODE_STEM_1, R.drawable.function_key}
    };

    private static final int COLOR_PRESSED = Color.GREEN;

    /**
     * Key codes of the listed rows in KEYS order; index i in this list, in mKeyViews and in
     * mIsKeyPressed always refers to the same key.
     */
    private final List<Integer> mKeyCodes = new ArrayList<>();

    private final List<View> mKeyViews = new ArrayList<>();

    /**
     * One pressed flag per row; a flag only goes from false to true, so the item ends when the
     * list holds no false.
     */
    private final List<Boolean> mIsKeyPressed = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        if (initKeyList()) {
            MmiLog.info(TAG, "onCreate, keys to test: ", mKeyCodes);
        } else {
            MmiLog.error(TAG, "onCreate, init key list fail");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held key sends repeats; they are consumed, so they neither mark a row nor reach the
        // base class.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        // indexOf receives the int boxed as an Integer, so it searches by key code and not by
        // position; -1 means the key has no row.
        int index = mKeyCodes.indexOf(keyCode);
        // A key that is already marked goes to the base class. So the first power press only marks
        // the power row, and only a second power press reaches the base power handling.
        if (index < 0 || mIsKeyPressed.get(index) || MmiItemManager.isTestFinished()) {
            return super.onKeyDown(keyCode, event);
        }
        MmiLog.info(TAG, "onKeyDown, key pressed: ", KeyEvent.keyCodeToString(keyCode));
        mIsKeyPressed.set(index, true);
        mKeyViews.get(index).setBackgroundColor(COLOR_PRESSED);
        // Example: with back, power and both volume keys listed, the fourth distinct key leaves no
        // false flag, and the item is marked finished before startNextTestItem reads that state.
        if (!mIsKeyPressed.contains(false)) {
            MmiLog.info(TAG, "onKeyDown, all keys are pressed");
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
        return true;
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.KEYPAD_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // This method is also reached while keys are still unpressed; then only the toast is shown
        // and the activity stays open.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, KeypadTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Returns false when the layout parts are missing or when the device has none of the keys in
     * KEYS.
     */
    private boolean initKeyList() {
        setContentView(R.layout.keypad_list);
        LinearLayout keyList = findViewById(R.id.keypad_list);
        if (keyList == null) {
            MmiLog.error(TAG, "initKeyList fail, key list view is null");
            return false;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int[] key : KEYS) {
            // A key the device does not report gets no row, so it never needs a press.
            if (!KeyCharacterMap.deviceHasKey(key[0])) {
                continue;
            }
            View itemView = inflater.inflate(R.layout.keypad_item, keyList, false);
            ImageView keyImage = itemView.findViewById(R.id.keypad_img);
            View keyLayout = itemView.findViewById(R.id.keypad_layout);
            if (keyImage == null || keyLayout == null) {
                MmiLog.error(TAG, "initKeyList fail, key item view is null");
                // Rows built so far stay in the lists, but all three lists keep the same length
                // because they are added to only after this check.
                return false;
            }
            keyImage.setImageResource(key[1]);
            keyImage.setContentDescription(KeyEvent.keyCodeToString(key[0]));
            keyList.addView(itemView);
            mKeyCodes.add(key[0]);
            mKeyViews.add(keyLayout);
            mIsKeyPressed.add(false);
        }
        // A phone that reports none of the keys has nothing to test.
        return !mKeyCodes.isEmpty();
    }
}
