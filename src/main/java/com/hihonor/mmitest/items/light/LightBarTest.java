/*
 * Runs a light-bar check in which one light pattern is lit and the user must press the button
 * naming it, across three rounds in shuffled order. initParameters wires the three buttons,
 * switches the bar off and calls updateLightState, which shuffles the order and lights the first
 * pattern. Each click goes through the listener into updateStateWhenButtonPressed, which either
 * advances to the next pattern or restarts the round, and ends the test after all three are found
 * or after too many wrong picks. The flags mIsCanPressed and mIsTestStopped gate clicks and light
 * changes across all these paths.
 */
package com.hihonor.mmitest.items.light;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.security.SecureRandom;

/**
 * LightBar Test
 *
 */
public class LightBarTest extends BaseActivity {
    /**
     * System property holding the three comma-separated button labels, in the order of BUTTON_IDS.
     */
    private static final String CONFIG_BAR_LOCATION = "ro.mmi.light_bar_location_list";

    // light bar id
    private static final int LIGHT_BAR_ID = 5;

    // game light off
    private static final int GAME_LIGHT_OFF = 0x00000000;

    // game light on the led0
    private static final int GAME_LIGHT_ON_LED0 = 0x00ff0000;

    // game light on the led1
    private static final int GAME_LIGHT_ON_LED1 = 0x0000ff00;

    // game light on all leds(include led0 and led1)
    private static final int GAME_LIGHT_ON_BOTH = 0x00ffff00;

    /**
     * LIGHT_BAR_LED0, LIGHT_BAR_LED1 and this value are the three patterns a round can ask for;
     * setBarLight maps each one to a brightness value for LIGHT_BAR_ID.
     */
    private static final int LIGHT_BAR_BOTH = 2;

    /**
     * Turns the bar off in setBarLight, and getLightBarByButtonId also returns it for an unknown
     * button id.
     */
    private static final int LIGHT_BAR_OFF = 3;

    /**
     * Count of patterns, buttons and labels; initParameters rejects a label list of any other
     * length.
     */
    private static final int LIGHT_BAR_NUM = 3;

    /**
     * Wrong-pick budget factor: the test fails once the wrong count passes LIGHT_BAR_NUM *
     * MULTIPLE, which is 6.
     */
    private static final int MULTIPLE = 2;

    // the button has not been clicked correctly
    private static final int NOT_CLICKED = 0;

    // the button has been clicked correctly
    private static final int CLICKED = 1;

    /**
     * Message that lifts the short click lock set after a correct pick.
     */
    private static final int UPDATE_HAND_PRESS = 0;

    /**
     * Delay in milliseconds before clicks are accepted again after a correct pick.
     */
    private static final long UPDATE_BUTTON_STATE_DELAY_TIME = 500L;

    private static final int LIGHT_BAR_LED0 = 0;

    private static final int LIGHT_BAR_LED1 = 1;

    /**
     * Index i here matches index i in mTestButtons, mButtonClickedStates and mLightBarLocations.
     */
    private static final int[] BUTTON_IDS =
            new int[] {R.id.upper_right_button, R.id.lower_right_button, R.id.both_button};

    private static final String TAG = "LightBarTest";

    /**
     * Order in which patterns are lit; makeLightBarRandom rotates it in place, so it always holds
     * each of the three patterns once.
     */
    private int[] mNeedTestLightBars = new int[] {LIGHT_BAR_LED1, LIGHT_BAR_LED0, LIGHT_BAR_BOTH};

    /**
     * One entry per button, set to CLICKED when that button's pattern was found;
     * allLightBarsPassed sums these values.
     */
    private int[] mButtonClickedStates = new int[] {NOT_CLICKED, NOT_CLICKED, NOT_CLICKED};

    /**
     * Position in mNeedTestLightBars of the pattern that is lit now.
     */
    private int mCurrentLightBarIndex = 0;

    /**
     * Wrong picks counted by updateStateWhenButtonPressed; updateLightState does not reset it.
     */
    private int mChooseWrongTimes = 0;

    /**
     * False for UPDATE_BUTTON_STATE_DELAY_TIME after a correct pick, so a quick second tap gets
     * showUncompletedToast instead of being judged.
     */
    private boolean mIsCanPressed = true;

    /**
     * Once true, clicks are ignored, setBarLight does nothing and stopTestItem returns early.
     */
    private boolean mIsTestStopped = false;

    private Toast mChooseWrongToast = null;

    // button labels from config, defaults to "upper right,lower right,both"
    private String[] mLightBarLocations =
            MmiPropertyManager.getStringResult(
                            CONFIG_BAR_LOCATION,
                            "upper right,lower right,both")
                    .split(",");

    /**
     * Filled by initParameters; entries stay null if it returns before reaching them.
     */
    private Button[] mTestButtons = new Button[LIGHT_BAR_NUM];

    private TextView mTipTextView = null;

    /**
     * Only UPDATE_HAND_PRESS has an effect: it unlocks clicks.
     */
    private Handler mHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null) {
                        MmiLog.error(TAG, "handleMessage, msg is null");
                        return;
                    }
                    MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
                    if (msg.what == UPDATE_HAND_PRESS) {
                        mIsCanPressed = true;
                    }
                }
            };

    /**
     * Shared by all three buttons; passes the view id so the pressed button can be identified.
     */
    private View.OnClickListener mListener =
            view -> {
                if (view == null) {
                    MmiLog.error(TAG, "onClick fail, view is null");
                    return;
                }
                if (mIsTestStopped) {
                    MmiLog.error(TAG, "onClick fail, test has stopped");
                    return;
                }
                MmiLog.info(TAG, "onClick, button is clicked");
                if (mIsCanPressed) {
                    updateStateWhenButtonPressed(view.getId());
                } else {
                    showUncompletedToast();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Earlier results are cleared before the layout is built; if initParameters fails, the
        // failure is only logged and the activity stays open.
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, init test parameter success.");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail.");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.info(TAG, "stopTestItem, test has stopped, just return");
            return;
        }
        // Drops a pending unlock so it cannot fire after the test has ended.
        mHandler.removeMessages(UPDATE_HAND_PRESS);
        // Off before the flag is set: setBarLight ignores every call once the test has stopped.
        setBarLight(LIGHT_BAR_OFF);
        // Set last, so a second call returns early and does not send the off command again.
        mIsTestStopped = true;
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops the lights first, then records the power-key error as the test result.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.LIGHT_BAR_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The finished flag is set by updateStateWhenButtonPressed once all three patterns are
        // found; until then the user cannot leave this way.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, LightBarTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Checks run in order: tip view, label count, then each button; any failure returns false
     * before the lights are touched.
     */
    private boolean initParameters() {
        setContentView(R.layout.light_bar_test);
        mTipTextView = findViewById(R.id.tip_text);
        if (mTipTextView == null) {
            MmiLog.error(TAG, "initParameters, mTipTextView is null");
            return false;
        }

        if (mLightBarLocations.length != LIGHT_BAR_NUM) {
            MmiLog.error(TAG, "initParameters, mLightBarLocations length is error");
            return false;
        }

        MmiLog.info(TAG, "initParameters");
        for (int i = 0; i < mTestButtons.length; ++i) {
            Button button = findViewById(BUTTON_IDS[i]);
            if (button == null) {
                MmiLog.error(TAG, "initParameters, Button is null");
                return false;
            }
            mTestButtons[i] = button;
            mTestButtons[i].setOnClickListener(mListener);
        }
        // Bar goes off before updateLightState lights the first pattern.
        setBarLight(LIGHT_BAR_OFF);
        updateLightState();
        return true;
    }

    /**
     * Takes one of LIGHT_BAR_LED0, LIGHT_BAR_LED1, LIGHT_BAR_BOTH or LIGHT_BAR_OFF; any other
     * value stops the test with a software error.
     */
    private void setBarLight(int index) {
        if (mIsTestStopped) {
            MmiLog.error(TAG, "setBarLight, test has stopped, just return");
            return;
        }
        switch (index) {
            case LIGHT_BAR_LED0:
                MmiLog.info(TAG, "setBarLight, index is LIGHT_BAR_LED0");
                MmiNativeManager.setLightBrightness(LIGHT_BAR_ID, GAME_LIGHT_ON_LED0);
                break;
            case LIGHT_BAR_LED1:
                MmiLog.info(TAG, "setBarLight, index is LIGHT_BAR_LED1");
                MmiNativeManager.setLightBrightness(LIGHT_BAR_ID, GAME_LIGHT_ON_LED1);
                break;
            case LIGHT_BAR_BOTH:
                MmiLog.info(TAG, "setBarLight, index is LIGHT_BAR_BOTH");
                MmiNativeManager.setLightBrightness(LIGHT_BAR_ID, GAME_LIGHT_ON_BOTH);
                break;
            case LIGHT_BAR_OFF:
                MmiLog.info(TAG, "setBarLight, index is LIGHT_BAR_OFF");
                MmiNativeManager.setLightBrightness(LIGHT_BAR_ID, GAME_LIGHT_OFF);
                break;
            default:
                MmiLog.error(TAG, "setBarLight, do not support this index");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    /**
     * Stops the lights and flags, then stores the error code as the result.
     */
    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    // rotates the test order from a random start in a random direction
    private void makeLightBarRandom() {
        // A copy is needed because the loop overwrites mNeedTestLightBars while still reading old
        // entries.
        int[] initLights = new int[LIGHT_BAR_NUM];
        System.arraycopy(mNeedTestLightBars, 0, initLights, 0, LIGHT_BAR_NUM);
        SecureRandom secureRandom = new SecureRandom();
        int pos = secureRandom.nextInt(3);
        int step = secureRandom.nextBoolean() ? 1 : -1;
        for (int i = 0; i < initLights.length; i++) {
            mNeedTestLightBars[i] = initLights[pos];
            MmiLog.info(TAG, "makeLightBarRandom, mNeedTestLightBars[", i,
                    "]=", mNeedTestLightBars[i]);

            // Adding LIGHT_BAR_NUM keeps pos non-negative when step is -1. For example, with {1,
            // 0, 2}, a start of pos 2 and step -1, the positions visited are 2, 1, 0, giving {2,
            // 0, 1}.
            pos = (pos + step + LIGHT_BAR_NUM) % initLights.length;
        }
    }

    /**
     * Starts a fresh round: reshuffles, resets every button and its clicked state, restores the
     * tip text, lights the first pattern and unlocks clicks.
     */
    private void updateLightState() {
        MmiLog.info(TAG, "updateLightState");

        makeLightBarRandom();

        mCurrentLightBarIndex = 0;

        for (int i = 0; i < mTestButtons.length; i++) {
            Button button = mTestButtons[i];
            if (button == null) {
                MmiLog.error(TAG, "updateLightState ignore, the button is null");
                continue;
            }

            button.setEnabled(true);
            button.setText(mLightBarLocations[i]);
            mButtonClickedStates[i] = NOT_CLICKED;
        }

        if (mTipTextView != null) {
            mTipTextView.setText(R.string.light_bar_test_choose_info);
            mTipTextView.setTextColor(Color.WHITE);
        }
        setBarLight(mNeedTestLightBars[mCurrentLightBarIndex]);
        mIsCanPressed = true;
    }

    /**
     * On a wrong pick the whole round restarts through updateLightState, so earlier correct picks
     * are lost.
     */
    private void notifyUser(boolean isGuessCorrect) {
        if (mTipTextView == null) {
            MmiLog.error(TAG, "notifyUser fail, mTipTextView is null");
            return;
        }
        MmiLog.info(TAG, "notifyUser, isGuessCorrect: ", isGuessCorrect);
        if (isGuessCorrect) {
            mTipTextView.setText(R.string.light_bar_test_choose_correct);
        } else {
            MmiCommonUtil.showToast(this, R.string.light_bar_test_choose_wrong, Toast.LENGTH_SHORT);
            updateLightState();
        }
    }

    /**
     * Each CLICKED entry adds 1, so the sum reaches LIGHT_BAR_NUM only when all three buttons are
     * marked.
     */
    private boolean allLightBarsPassed() {
        int buttonClickNum = 0;
        boolean isAllPassed = false;
        for (int click : mButtonClickedStates) {
            buttonClickNum += click;
        }
        MmiLog.info(TAG, "allLightBarsPassed, buttonClickNum: ", buttonClickNum);
        if (buttonClickNum >= LIGHT_BAR_NUM) {
            isAllPassed = true;
        }
        return isAllPassed;
    }

    /**
     * Upper right maps to LED1 and lower right to LED0. This matches the initial order of
     * mNeedTestLightBars before any shuffle.
     */
    private int getLightBarByButtonId(int buttonId) {
        MmiLog.info(TAG, "getLightBarByButtonId, buttonId: ", buttonId);
        int lightBar = LIGHT_BAR_OFF;
        switch (buttonId) {
            case R.id.upper_right_button:
                MmiLog.info(TAG, "getLightBarByButtonId, id match upper_right_button");
                lightBar = LIGHT_BAR_LED1;
                break;
            case R.id.lower_right_button:
                MmiLog.info(TAG, "getLightBarByButtonId, id match lower_right_button");
                lightBar = LIGHT_BAR_LED0;
                break;
            case R.id.both_button:
                MmiLog.info(TAG, "getLightBarByButtonId, id match both_button");
                lightBar = LIGHT_BAR_BOTH;
                break;
            default:
                MmiLog.error(TAG, "getLightBarByButtonId, id not match all buttons");
                break;
        }
        return lightBar;
    }

    private void updateStateWhenButtonPressed(int buttonId) {
        int light = getLightBarByButtonId(buttonId);
        if (light == LIGHT_BAR_OFF) {
            MmiLog.error(TAG, "updateStateWhenButtonPressed fail, the light bar is off, just return");
            return;
        }

        // Guards the array read below.
        if (mCurrentLightBarIndex >= mNeedTestLightBars.length) {
            MmiLog.error(TAG, "updateStateWhenButtonPressed fail, invalid index: ",
                    mCurrentLightBarIndex);
            return;
        }

        MmiLog.info(TAG, "updateStateWhenButtonPressed");
        // The pressed button must name the pattern lit at mCurrentLightBarIndex.
        if (light == mNeedTestLightBars[mCurrentLightBarIndex]) {
            // BUTTON_IDS is not sorted, so search it linearly
            int clickedIndex = -1;
            for (int i = 0; i < BUTTON_IDS.length; i++) {
                if (BUTTON_IDS[i] == buttonId) {
                    clickedIndex = i;
                    break;
                }
            }
            if (clickedIndex < 0 || clickedIndex >= BUTTON_IDS.length) {
                MmiLog.error(TAG, "updateStateWhenButtonPressed fail, invalid click index: ",
                        clickedIndex);
                return;
            }
            mButtonClickedStates[clickedIndex] = CLICKED;
            // Disabling the button keeps it from being counted twice.
            mTestButtons[clickedIndex].setEnabled(false);

            notifyUser(true);

            if (!allLightBarsPassed()) {
                // While fewer than three are marked, at most two picks have been correct, so the
                // index moves from 0 to 1 or from 1 to 2.
                mCurrentLightBarIndex = (mCurrentLightBarIndex + 1) % LIGHT_BAR_NUM;
                setBarLight(mNeedTestLightBars[mCurrentLightBarIndex]);
                mHandler.sendEmptyMessageDelayed(UPDATE_HAND_PRESS,
                    UPDATE_BUTTON_STATE_DELAY_TIME);
                // Clicks stay locked until mHandler delivers UPDATE_HAND_PRESS.
                mIsCanPressed = false;
            } else {
                // The finished flag must be set first; otherwise startNextTestItem would only show
                // the uncompleted toast.
                MmiItemManager.setTestFinished();
                startNextTestItem();
            }
        }else {
            MmiLog.info(TAG, "updateStateWhenButtonPressed, mChooseWrongTimes: ",
                    ++mChooseWrongTimes);
            // The counter is incremented in the log call above, so the seventh wrong pick ends the
            // test.
            if (mChooseWrongTimes > LIGHT_BAR_NUM * MULTIPLE) {
                Resources res = getResources();
                String for_zero_case = "";
                if (res != null) {
                    // The plural form is chosen by the limit, 6, not by the actual count.
                    for_zero_case = res.getQuantityString(
                            R.plurals.light_bar_test_choose_wrong_fail,
                            LIGHT_BAR_NUM * MULTIPLE,
                            LIGHT_BAR_NUM * MULTIPLE);
                }

                stopTestItem();
                MmiItemManager.setTestResult(this, MmiErrorCode.LIGHT_BAR_CHOOSE_WRONG,
                        for_zero_case);
            } else {
                notifyUser(false);
            }
        }
    }
}
