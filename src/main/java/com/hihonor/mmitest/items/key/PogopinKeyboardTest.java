/*
 * Tracks one physical alphabetic keyboard by its input device id and sets one flag for each step:
 * attach, a key press on it, and detach. The device listener and the first scan in onCreate both
 * feed checkKeyboardAttached, the listener's remove callback marks the detach, and onKeyDown marks
 * the key press; each of them calls checkAllStepsSeen, which finishes the item once. A key only
 * counts while a keyboard is tracked, and a detach only counts for the tracked id, so the steps
 * have to come as attach, key, detach. stopTestItem unregisters the listener.
 */
package com.hihonor.mmitest.items.key;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Pogopin keyboard test: the keyboard on the pogo pins is an input device of its own. Its
 * attach, a key press on it and its detach each mark a step; the item passes when all three are
 * seen.
 */
public class PogopinKeyboardTest extends BaseActivity {
    private static final String TAG = "PogopinKeyboardTest";

    /**
     * mKeyboardId holds this value while no keyboard is tracked, which lets checkKeyboardAttached
     * take the next keyboard that qualifies.
     */
    private static final int NO_KEYBOARD = -1;

    private InputManager mInputManager = null;

    private ImageView mAttachImage = null;

    private ImageView mDetachImage = null;

    private ImageView mKeyImage = null;

    private TextView mStateText = null;

    /**
     * Id of the tracked keyboard. checkKeyboardAttached sets it, and removal resets it, so a
     * keyboard that is attached again can be tracked again.
     */
    private int mKeyboardId = NO_KEYBOARD;

    /**
     * The step flags are set once and never cleared, so a step seen before a detach still counts
     * after the keyboard is attached again.
     */
    private boolean mIsAttachSeen = false;

    private boolean mIsDetachSeen = false;

    private boolean mIsKeySeen = false;

    private final InputManager.InputDeviceListener mInputDeviceListener =
            new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    checkKeyboardAttached(deviceId);
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    // Removing any other device, such as a second keyboard that was ignored, does
                    // not count as the detach.
                    if (deviceId != mKeyboardId) {
                        return;
                    }
                    MmiLog.info(TAG, "onInputDeviceRemoved, keyboard removed: ", deviceId);
                    // The id is cleared, so key presses that arrive after removal no longer count.
                    mKeyboardId = NO_KEYBOARD;
                    mIsDetachSeen = true;
                    mDetachImage.setImageResource(R.drawable.keyboard_out_true);
                    mStateText.setText(R.string.pogopin_keyboard_removed);
                    checkAllStepsSeen();
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        setContentView(R.layout.pogopin_keyboard_test);
        mAttachImage = findViewById(R.id.keyboard_in);
        mDetachImage = findViewById(R.id.keyboard_out);
        mKeyImage = findViewById(R.id.keyboard_key);
        mStateText = findViewById(R.id.keyboard_text);
        mInputManager = getSystemService(InputManager.class);
        if (mAttachImage == null || mDetachImage == null || mKeyImage == null || mStateText == null
                || mInputManager == null) {
            MmiLog.error(TAG, "onCreate fail, a view or the input manager is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        // A null handler makes the callbacks run on this thread's looper, so they can update the
        // views directly. Registering before the scan leaves no gap in which an attach could be
        // missed. A device seen both ways is taken only once, because checkKeyboardAttached
        // returns while an id is set.
        mInputManager.registerInputDeviceListener(mInputDeviceListener, null);
        // A keyboard attached before the item started counts as attached.
        for (int deviceId : mInputManager.getInputDeviceIds()) {
            checkKeyboardAttached(deviceId);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys from any other device, including the phone's own keys, keep their usual handling in
        // the base class.
        if (event == null || mKeyboardId == NO_KEYBOARD || event.getDeviceId() != mKeyboardId) {
            return super.onKeyDown(keyCode, event);
        }
        // Every key from the tracked keyboard is consumed; only the first marks the step, so
        // repeats and further keys do nothing more.
        if (!mIsKeySeen) {
            MmiLog.info(TAG, "onKeyDown, keyboard key pressed: ",
                    KeyEvent.keyCodeToString(keyCode));
            mIsKeySeen = true;
            mKeyImage.setImageResource(R.drawable.keyboard_key_pressed_true);
            checkAllStepsSeen();
        }
        return true;
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // Null when the service lookup in onCreate returned nothing.
        if (mInputManager != null) {
            mInputManager.unregisterInputDeviceListener(mInputDeviceListener);
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.POGOPIN_KEYBOARD_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, PogopinKeyboardTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Takes deviceId as the keyboard only when no keyboard is tracked yet and the device is a
     * non-virtual alphabetic keyboard; the first match wins and later ones are ignored.
     */
    private void checkKeyboardAttached(int deviceId) {
        InputDevice device = mInputManager.getInputDevice(deviceId);
        // The virtual keyboard is alphabetic too, but it is never attached.
        if (mKeyboardId != NO_KEYBOARD || device == null || device.isVirtual()
                || device.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
            return;
        }
        MmiLog.info(TAG, "checkKeyboardAttached, keyboard attached: ", device.getName());
        mKeyboardId = deviceId;
        mIsAttachSeen = true;
        mAttachImage.setImageResource(R.drawable.keyboard_in_true);
        mStateText.setText(R.string.pogopin_keyboard_inserted);
        checkAllStepsSeen();
    }

    private void checkAllStepsSeen() {
        // All three flags stay true after the pass, so the finished check keeps any later call
        // from running startNextTestItem a second time.
        if (mIsAttachSeen && mIsKeySeen && mIsDetachSeen && !MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "checkAllStepsSeen, attach, key press and detach are seen");
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
    }
}
