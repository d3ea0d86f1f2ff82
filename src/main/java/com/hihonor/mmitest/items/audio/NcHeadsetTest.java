/*
 * Runs a wired-headset check that waits for plug-in, plug-out, a charge-state pass and presses of
 * the configured wire-control keys. It reads a comma-separated key-code list from a system
 * property, and the list size picks the one-key or three-key layout and the finish rule. Headset
 * plug broadcasts and handled key presses each set a boolean flag, update an image slot and call
 * checkTestResult. Once every condition holds, checkTestResult marks the test finished and
 * startNextTestItem closes the activity. For three keys, onCreate masks the volume keys through a
 * proc node and stopTestItem unmasks them and unregisters the receiver.
 */
package com.hihonor.mmitest.items.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.List;

public class NcHeadsetTest extends BaseActivity {
    /**
     * Compared with the plug broadcast's "microphone" extra; only this value makes a plug-in run
     * the charge-state check.
     */
    private static final int FOUR_POLO_HEADSET = 1;
    private static final int HEADSET_PLUG_OUT_STATE = 0;
    private static final int IMAGE_VIEW_INDEX_FOUR = 4;
    private static final int IMAGE_VIEW_INDEX_ONE = 1;
    private static final int IMAGE_VIEW_INDEX_THREE = 3;
    private static final int IMAGE_VIEW_INDEX_TWO = 2;
    private static final int IMAGE_VIEW_INDEX_ZERO = 0;
    private static final int IMAGE_VIEW_NUM_MAX = 5;
    /**
     * Written with "1" to mask or "0" to unmask, and only when three wire-control keys are
     * configured.
     */
    private static final String MASK_VOLUME_KEY_NODE = "/proc/key_mask";
    private static final String MASK_VOLUME_KEY_VALUE = "1";
    private static final String UNMASK_VOLUME_KEY_VALUE = "0";
    private static final int WIRE_CONTROL_KEY_NUM_ONE = 1;
    private static final int WIRE_CONTROL_KEY_NUM_THREE = 3;

    /**
     * Holds comma-separated decimal key codes; when absent, the default is the single headset-hook
     * code, which gives the one-key layout.
     */
    private static final String CONFIG_NC_HEADSET_KEY = "ro.mmi.ncwire_control_key_list";

    private static final String TAG = "NcHeadsetTest";

    private List<Integer> mTestKeyCodeList = new ArrayList<>();

    /**
     * Set to the parsed list size; it chooses the layout, whether volume keys are masked, and
     * which finish rule applies.
     */
    private int mWireControlKeyNumber = WIRE_CONTROL_KEY_NUM_ONE;

    /**
     * Toggled on every hook press, so an even number of presses leaves it false and blocks
     * completion.
     */
    private boolean mIsWireKeyPressed = false;
    private boolean mIsPlugIn = false;
    /**
     * Set only by an unplug that follows a recorded plug-in, so an unplug seen first does not
     * count.
     */
    private boolean mIsPlugOut = false;
    /**
     * Re-evaluated on each plug-in that reports a microphone, so a later pass replaces an earlier
     * fail.
     */
    private boolean mIsChargeStatePass = false;

    private boolean mIsMediaNextPressed = false;
    private boolean mIsMediaPreviousPressed = false;
    private boolean mIsVolumeUpPressed = false;
    private boolean mIsVolumeDownPressed = false;

    /**
     * Guards unregisterReceiver; onCreate may return before registering, and stopTestItem can run
     * more than once.
     */
    private boolean mIsReceiverRegistered = false;

    private MmiAudioManager mMmiAudioManager = null;

    /**
     * Slot 0 is the hook key, 1 plug-in, 2 plug-out, 3 volume-up or media-previous, and 4
     * volume-down or media-next; slots 3 and 4 are filled only by the three-key layout.
     */
    private ImageView[] mImageViews = new ImageView[IMAGE_VIEW_NUM_MAX];

    private TextView mChargeStateView = null;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive abort, intent is null");
                return;
            }

            String action = intent.getAction();
            MmiLog.info(TAG, "onReceive, action: ", action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Missing extras read as 0, which counts as an unplug and as no microphone.
                int plugState = intent.getIntExtra("state", 0);
                int microphoneType = intent.getIntExtra("microphone", 0);
                MmiLog.info(TAG, "onReceive, plugState: ", plugState, ", microphoneType: ", microphoneType);
                if (plugState == HEADSET_PLUG_OUT_STATE) {
                    // Plug-out is recorded only after a plug-in was seen.
                    if (mIsPlugIn) {
                        mIsPlugOut = true;
                        MmiCommonUtil.setHeadsetState(0);
                    }
                } else {
                    mIsPlugIn = true;
                    MmiCommonUtil.setHeadsetState(1);

                    // A plug-in without a microphone leaves mIsChargeStatePass unchanged, and the
                    // base case cannot pass until it is true.
                    if (microphoneType == FOUR_POLO_HEADSET) {
                        updateChargeStateView();
                    }
                }

                // The flags above are already updated even if this aborts, so a later broadcast
                // still sees them.
                if (mImageViews[IMAGE_VIEW_INDEX_ONE] == null
                        || mImageViews[IMAGE_VIEW_INDEX_TWO] == null) {
                    MmiLog.error(TAG, "onReceive abort, mImageView[1] or mImageView[2] is null");
                    return;
                }

                if (mIsPlugIn) {
                    mImageViews[IMAGE_VIEW_INDEX_ONE].setBackgroundResource(R.drawable.wire_control_headset_in_true);
                } else {
                    mImageViews[IMAGE_VIEW_INDEX_ONE].setBackgroundResource(R.drawable.wire_control_headset_in_false);
                }

                if (mIsPlugOut) {
                    mImageViews[IMAGE_VIEW_INDEX_TWO].setBackgroundResource(R.drawable.wire_control_headset_out_true);
                } else {
                    mImageViews[IMAGE_VIEW_INDEX_TWO].setBackgroundResource(R.drawable.wire_control_headset_out_false);
                }

                // Every plug broadcast re-runs the finish check, so the unplug that comes after
                // all other steps ends the test.
                checkTestResult();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyDown, keycode: ", keycode);
        // A handler that returns true consumes the key. When it returns false, the event also
        // reaches super; the media handlers do this after updating their state.
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (keyMediaPreviousPressedDown()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (keyMediaNextPressedDown()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (keyHeadsetHookPressedDown()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (keyVolumeUpPressedDown()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (keyVolumeDownPressedDown()) {
                    return true;
                }
                break;
            default:
                MmiLog.error(TAG, "onKeyDown, not support this key");
                break;
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMmiAudioManager = new MmiAudioManager(this);
        // On failure, no receiver is registered and the volume keys stay unmasked, so stopTestItem
        // only writes the unmask value.
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "onCreate fail, the audio manager is unavailable");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        // The key list must be parsed first, because initLayoutParameter picks the layout from its
        // size.
        if (!initKeyCodeList() || !initLayoutParameter()) {
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        maskVolumeKey(true);
        // The flag is set before registering so stopTestItem's guard matches. ACTION_HEADSET_PLUG
        // is a sticky broadcast, so a headset already plugged in is reported right after
        // registration.
        mIsReceiverRegistered = true;
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        MmiItemManager.clearTestResult(this);
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsReceiverRegistered) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // flag prevents a second call when stopTestItem runs again.
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
        maskVolumeKey(false);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops listening and unmasks keys before recording the power-key failure.
        stopTestItem();
        MmiItemManager.setTestResult(
                this,
                MmiErrorCode.NC_HEADSET_TEST_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Reached from checkTestResult after setTestFinished, so that path always closes the
        // activity with RESULT_OK; any other caller that runs before completion only shows a
        // toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, NcHeadsetTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private boolean keyVolumeDownPressedDown() {
        // Handled only while the test is unfinished and volume-down is in the configured list;
        // otherwise false passes the key on to super.
        if (!MmiItemManager.isTestFinished()
                && mTestKeyCodeList.contains(KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // A null slot means the one-key layout is in use; the key is still consumed.
            if (mImageViews[IMAGE_VIEW_INDEX_FOUR] == null) {
                MmiLog.error(TAG, "keyVolumeDownPressedDown abort, mImageView[4] is null");
                return true;
            }

            // Shares slot 4 with media-next, because checkTestResult accepts either key for that
            // position.
            if (mIsVolumeDownPressed) {
                mImageViews[IMAGE_VIEW_INDEX_FOUR].setBackgroundResource(R.drawable.wire_control_pressed_false);
            } else {
                mImageViews[IMAGE_VIEW_INDEX_FOUR].setBackgroundResource(R.drawable.wire_control_pressed_true);
            }
            mIsVolumeDownPressed = !mIsVolumeDownPressed;
            checkTestResult();
            return true;
        }
        return false;
    }

    private boolean keyVolumeUpPressedDown() {
        if (!MmiItemManager.isTestFinished()
                && mTestKeyCodeList.contains(KeyEvent.KEYCODE_VOLUME_UP)) {
            if (mImageViews[IMAGE_VIEW_INDEX_THREE] == null) {
                MmiLog.error(TAG, "keyVolumeUpPressedDown abort, mImageView[3] is null");
                return true;
            }

            // Each press toggles the flag and the image together, and the key is consumed.
            if (!mIsVolumeUpPressed) {
                mImageViews[IMAGE_VIEW_INDEX_THREE].setBackgroundResource(R.drawable.wire_control_pressed_true);
                mIsVolumeUpPressed = true;
                checkTestResult();
                return true;
            } else {
                mImageViews[IMAGE_VIEW_INDEX_THREE].setBackgroundResource(R.drawable.wire_control_pressed_false);
                mIsVolumeUpPressed = false;
                checkTestResult();
                return true;
            }
        }
        return false;
    }

    private boolean keyMediaNextPressedDown() {
        // Unlike the volume handlers, this runs whether or not the test is finished or the key is
        // configured.
        if (mImageViews[IMAGE_VIEW_INDEX_FOUR] == null) {
            MmiLog.error(TAG, "keyMediaNextPressedDown abort, mImageView[4] is null");
            return true;
        }

        if (mIsMediaNextPressed) {
            mImageViews[IMAGE_VIEW_INDEX_FOUR].setBackgroundResource(R.drawable.wire_control_pressed_false);
        } else {
            mImageViews[IMAGE_VIEW_INDEX_FOUR].setBackgroundResource(R.drawable.wire_control_pressed_true);
        }
        mIsMediaNextPressed = !mIsMediaNextPressed;
        checkTestResult();
        // Returns false, so onKeyDown also hands the event to super.
        return false;
    }

    private boolean keyMediaPreviousPressedDown() {
        if (mImageViews[IMAGE_VIEW_INDEX_THREE] == null) {
            MmiLog.error(TAG, "keyMediaPreviousPressedDown abort, mImageView[3] is null");
            return true;
        }

        if (mIsMediaPreviousPressed) {
            mImageViews[IMAGE_VIEW_INDEX_THREE].setBackgroundResource(R.drawable.wire_control_pressed_false);
        } else {
            mImageViews[IMAGE_VIEW_INDEX_THREE].setBackgroundResource(R.drawable.wire_control_pressed_true);
        }
        mIsMediaPreviousPressed = !mIsMediaPreviousPressed;
        checkTestResult();
        return false;
    }

    private boolean keyHeadsetHookPressedDown() {
        if (mImageViews[IMAGE_VIEW_INDEX_ZERO] == null) {
            MmiLog.error(TAG, "keyHeadsetHookPressedDown abort, mImageView[0] is null");
            return true;
        }

        // The hook key needs no list membership; its flag is part of the base case for both
        // layouts.
        if (mIsWireKeyPressed) {
            mImageViews[IMAGE_VIEW_INDEX_ZERO].setBackgroundResource(R.drawable.wire_control_pressed_false);
        } else {
            mImageViews[IMAGE_VIEW_INDEX_ZERO].setBackgroundResource(R.drawable.wire_control_pressed_true);
        }
        mIsWireKeyPressed = !mIsWireKeyPressed;
        checkTestResult();
        return true;
    }

    private boolean initKeyCodeList() {
        String wireKeyConfigInfo = MmiPropertyManager.getStringResult(
                CONFIG_NC_HEADSET_KEY, String.valueOf(KeyEvent.KEYCODE_HEADSETHOOK));
        if (TextUtils.isEmpty(wireKeyConfigInfo)) {
            MmiLog.error(TAG, "initKeyCodeList fail, wireKeyConfigInfo is empty");
            return false;
        }

        // String.split drops trailing empty strings, so a value of only commas such as "," yields
        // an empty array and fails here.
        String[] keyCodeList = wireKeyConfigInfo.split(",");
        if (keyCodeList == null || keyCodeList.length < 1) {
            MmiLog.error(TAG, "initKeyCodeList fail, keyCodeList is empty");
            return false;
        }

        mTestKeyCodeList.clear();
        for (String code : keyCodeList) {
            // Any element that parses to -1 rejects the whole list and fails onCreate.
            int keyCode = MmiCommonUtil.parseInt(code, -1);
            if (keyCode == -1) {
                MmiLog.error(TAG, "initKeyCodeList fail, invalid config key code: ", code);
                return false;
            }
            mTestKeyCodeList.add(keyCode);
        }

        // Duplicates are counted, so "79,79,79" gives 3 and selects the three-key layout.
        mWireControlKeyNumber = mTestKeyCodeList.size();
        return true;
    }

    private boolean initLayoutParameter() {
        // Only exactly three codes select the three-key layout; any other count uses the default
        // layout, where slots 3 and 4 stay null.
        if (mWireControlKeyNumber == WIRE_CONTROL_KEY_NUM_THREE) {
            setContentView(R.layout.nc_headset_3_keys);
            mImageViews[IMAGE_VIEW_INDEX_THREE]
                    = findViewById(R.id.wire_control_media_previous);
            mImageViews[IMAGE_VIEW_INDEX_FOUR]
                    = findViewById(R.id.wire_control_media_next);
        } else {
            setContentView(R.layout.nc_headset_test);
        }

        mChargeStateView = findViewById(R.id.ncheadset_charge_state_textview);
        mImageViews[IMAGE_VIEW_INDEX_ZERO]
                = findViewById(R.id.nc_headset_control);
        mImageViews[IMAGE_VIEW_INDEX_ONE]
                = findViewById(R.id.nc_headset_in);
        mImageViews[IMAGE_VIEW_INDEX_TWO]
                = findViewById(R.id.nc_headset_out);
        // Slots 0 to 2 and the charge text view are required by both layouts.
        if (mChargeStateView == null || mImageViews[IMAGE_VIEW_INDEX_ZERO] == null
                || mImageViews[IMAGE_VIEW_INDEX_ONE] == null
                || mImageViews[IMAGE_VIEW_INDEX_TWO] == null) {
            MmiLog.error(TAG, "onCreate fail, mChargeStateView or mImageView[0] "
                    + "or mImageView[1] or mImageView[2] is null");
            return false;
        }

        if (mWireControlKeyNumber == WIRE_CONTROL_KEY_NUM_THREE) {
            if (mImageViews[IMAGE_VIEW_INDEX_THREE] == null
                    || mImageViews[IMAGE_VIEW_INDEX_FOUR] == null) {
                MmiLog.error(TAG, "onCreate fail, mChargeStateView or mImageView[3] "
                        + "or mImageView[4] is null");
                return false;
            }

            // The three-key slots start in the not-pressed image.
            mImageViews[IMAGE_VIEW_INDEX_THREE].setBackgroundResource(R.drawable.wire_control_pressed_false);
            mImageViews[IMAGE_VIEW_INDEX_FOUR].setBackgroundResource(R.drawable.wire_control_pressed_false);
        }

        return true;
    }

    private void updateChargeStateView() {
        // Returning here leaves mIsChargeStatePass false, which blocks completion.
        if (mMmiAudioManager == null || mChargeStateView == null) {
            MmiLog.error(TAG, "updateChargeStateView abort, mMmiAudioManager is null");
            return;
        }

        mIsChargeStatePass = mMmiAudioManager.isNcHeadsetInChargeStatus();
        MmiLog.info(TAG, "updateChargeStateView, mIsChargeStatePass: ", mIsChargeStatePass);
        if (mIsChargeStatePass) {
            // A pass clears any failure recorded by an earlier check on this activity.
            MmiItemManager.clearTestResult(this);
            mChargeStateView.setTextColor(Color.GREEN);
            mChargeStateView.setText(R.string.ncheadset_charging_pass);
        } else {
            mChargeStateView.setText(R.string.ncheadset_not_charging);
            // The failure is recorded right away, but the test keeps listening and a later plug-in
            // can clear it.
            MmiItemManager.setTestResult(this, MmiErrorCode.NC_HEADSET_POWER_STATE_CHECK_FAIL);
        }
    }

    private void checkTestResult() {
        // For example, with three keys: plug in with microphone and charging, press hook once,
        // then volume-up and media-next once each, then unplug; the unplug call finds every flag
        // true and finishes.
        boolean isBaseCaseFinished = mIsPlugIn && mIsWireKeyPressed && mIsPlugOut && mIsChargeStatePass;
        // One key needs nothing beyond the base case, because the hook press is already part of
        // it.
        boolean isKeyControlOneFinished = mWireControlKeyNumber == WIRE_CONTROL_KEY_NUM_ONE;
        boolean isKeyControlThreeFinished = mWireControlKeyNumber == WIRE_CONTROL_KEY_NUM_THREE;
        // For three keys, one of each pair must be in the pressed state. With two codes, or four
        // or more, neither key rule can hold.
        isKeyControlThreeFinished = isKeyControlThreeFinished
                && (mIsMediaNextPressed || mIsVolumeDownPressed)
                && (mIsMediaPreviousPressed || mIsVolumeUpPressed);

        MmiLog.info(TAG, "checkTestResult, mIsPlugIn: ", mIsPlugIn,
                " mIsWireKeyPressed: ", mIsWireKeyPressed, ", mIsPlugOut: ", mIsPlugOut,
                ", mIsChargeStatePass: ", mIsChargeStatePass,
                ", isBaseCaseFinished: ", isBaseCaseFinished,
                ", isKeyControlOneFinished: ", isKeyControlOneFinished,
                ", isKeyControlThreeFinished: ", isKeyControlThreeFinished);

        if (isBaseCaseFinished && (isKeyControlOneFinished || isKeyControlThreeFinished)) {
            MmiItemManager.setTestFinished();
            startNextTestItem();
        }
    }

    private void maskVolumeKey(boolean isMaskOn) {
        // Only the three-key layout masks the volume keys, so calls with other sizes do nothing.
        if (mWireControlKeyNumber != WIRE_CONTROL_KEY_NUM_THREE) {
            MmiLog.info(TAG, "maskVolumeKey abort, the test key number does not match");
            return;
        }

        MmiLog.info(TAG, "maskVolumeKey, isMaskOn: ", isMaskOn);
        if (isMaskOn) {
            MmiFileUtil.writeFile(MASK_VOLUME_KEY_NODE, MASK_VOLUME_KEY_VALUE);
        } else {
            MmiFileUtil.writeFile(MASK_VOLUME_KEY_NODE, UNMASK_VOLUME_KEY_VALUE);
        }
    }
}
