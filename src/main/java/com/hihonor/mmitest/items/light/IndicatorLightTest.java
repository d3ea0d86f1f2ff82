/*
 * Runs an interactive check of the notification indicator light. It reads a comma-separated colour
 * list from a system property, shows one button per configured colour, and lights the LED in a
 * randomly rotated order. The operator taps the button that matches the lit colour, and each tap
 * goes from mListener into updateStateWhenButtonPressed, which compares it with
 * mLights[mCurrentLightIndex]. A right pick marks the button, moves to the next colour and blocks
 * taps for 500 ms through mHandler. A wrong pick restarts the round via initTest until too many
 * misses fail the item; stopTestItem switches the LED off and sets mIsItemStopped, which ends all
 * further light changes and taps.
 */
package com.hihonor.mmitest.items.light;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Indicator light test
 */

public class IndicatorLightTest extends BaseActivity {
    private static final String TAG = "IndicatorLightTest";
    /**
     * System property holding the colours to test; each entry must exactly match a name in
     * ALL_INDICATORS.
     */
    private static final String CONFIG_INDICATOR_COLOR = "ro.mmi.indicator_light_list";
    private static final String SEPARATOR = ",";
    private static final String[] ALL_INDICATORS = {"red", "green", "blue"};
    /**
     * Wrong-pick limit factor: the item fails once wrong picks exceed MULTIPLE *
     * mTestIndicatorNum, so with three colours the seventh wrong pick fails it.
     */
    private static final int MULTIPLE = 2;
    private static final int INIT_SIZE = 4;
    private static final int LIGHT_ID_NOTIFICATIONS = 0;
    private static final int INDICATOR_LIGHT_RED = 0;
    private static final int INDICATOR_LIGHT_GREEN = 1;
    private static final int INDICATOR_LIGHT_BLUE = 2;
    /**
     * Besides switching the LED off, getLightByButtonId returns this value to mean "no matching
     * button".
     */
    private static final int INDICATOR_LIGHT_OFF = 3;
    private static final int NOT_CLICKED = 0;
    private static final int CLICKED = 1;
    /**
     * Index-aligned with ALL_INDICATORS, mButtonIds, mButtonDrawableIds and
     * mButtonDefaultDrawableIds, so index 0 is red, 1 green and 2 blue in every array.
     */
    private static final int[] INDICATOR_LIGHTS =
            {INDICATOR_LIGHT_RED, INDICATOR_LIGHT_GREEN, INDICATOR_LIGHT_BLUE};
    private static final long UPDATE_BUTTON_STATE_DELAY_TIME = 500L;
    /**
     * Message code that mHandler uses to re-enable taps after the post-success delay.
     */
    private static final int UPDATE_HAND_PRESS = 00;
    /**
     * Count of distinct configured colours, set in initTestParameter; it is both the number of
     * right picks needed to pass and the base of the wrong-pick limit.
     */
    private int mTestIndicatorNum = 0;
    /**
     * Position in mLights of the colour now lit; stays -1 until initTest sets it to 0.
     */
    private int mCurrentLightIndex = -1;
    /**
     * Never reset by initTest, so wrong picks add up across restarted rounds.
     */
    private int mChooseWrongTimes = 0;
    /**
     * Cleared after each right pick and set again by the delayed UPDATE_HAND_PRESS message or by
     * initTest.
     */
    private boolean mIsPressable = true;
    private boolean mIsItemStopped = false;
    private Toast mToast = null;
    private Toast mChooseWrongToast = null;
    /**
     * Split on commas without trimming, so an entry with a space, such as " green", fails the
     * containsAll check in initTestParameter.
     */
    private String[] mIndicatorColors = MmiPropertyManager.getStringResult(CONFIG_INDICATOR_COLOR, "red,green,blue")
            .split(SEPARATOR);
    /**
     * Replaced in initTestParameter by an array sized to the configured colour count, then
     * shuffled in place by makeIndicatorColorRandom.
     */
    private int[] mLights = new int[ALL_INDICATORS.length];
    private int[] mButtonDefaultDrawableIds = {R.drawable.red_default_png, R.drawable.green_default_png,
            R.drawable.blue_default_png};
    private int[] mButtonDrawableIds = {R.drawable.red, R.drawable.green, R.drawable.blue};
    private int[] mButtonIds = {R.id.red_button, R.id.green_button, R.id.blue_button};
    private ImageButton[] mTestImageButtons = new ImageButton[ALL_INDICATORS.length];
    private TextView mInfoTextView = null;
    /**
     * The configured colour names, filled once from mIndicatorColors; duplicates are kept here but
     * counted once.
     */
    private List<String> mIndicatorTestPropList = new ArrayList<>(INIT_SIZE);
    /**
     * View ids in button-array order; indexOf on this list turns a clicked view id back into its
     * array index.
     */
    private List<Integer> mTestImageButtonIdArrayList = new ArrayList<>(INIT_SIZE);
    /**
     * One 0/1 flag per button; isAllIndicatorsPassed sums these flags and compares the total with
     * mTestIndicatorNum.
     */
    private int[] mHasClickedButtons = {NOT_CLICKED, NOT_CLICKED, NOT_CLICKED};
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            } else {
                MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            }

            // Only UPDATE_HAND_PRESS is acted on; it ends the lockout that starts after a right
            // pick.
            if (msg.what == UPDATE_HAND_PRESS) {
                mIsPressable = true;
            }
        }
    };
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id;

            if (view == null) {
                MmiLog.error(TAG, "onClick fail, view is null");
                return;
            }

            // Once the item has stopped, taps are ignored so no result is reported twice.
            if (mIsItemStopped) {
                MmiLog.error(TAG, "onClick fail, item has been stopped");
                return;
            }
            // here set the hand press flag
            // 0.5s delay enable press key.
            if (mIsPressable) {
                id = view.getId();
                updateStateWhenButtonPressed(id);
            } else {
                // A tap during the 500 ms lockout only shows a toast and is not counted as a pick.
                MmiCommonUtil.showToast(IndicatorLightTest.this, R.string.test_uncomplete,
                        Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any earlier result for this item before the test starts.
        MmiItemManager.clearTestResult(this);

        if (initTestParameter()) {
            MmiLog.info(TAG, "init test parameter ok");
        } else {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    /**
     * Builds the buttons, checks the configured colour list and builds the light order before
     * starting the first round. On any failure it reports a software error and returns false
     * without lighting the LED. Duplicates are tolerated: "red,red" passes the check, and the loop
     * over ALL_INDICATORS counts red once, so mTestIndicatorNum is 1.
     */
    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        setContentView(R.layout.indicator_test);
        if (!initImageButtonInfo()) {
            return false;
        }
        mInfoTextView = findViewById(R.id.info_text);
        if (mInfoTextView == null) {
            MmiLog.error(TAG, "initTestParameter fail, mInfoTextView is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mIndicatorTestPropList.addAll(Arrays.asList(mIndicatorColors));
        List<String> allIndicatorList = new ArrayList<>(INIT_SIZE);
        allIndicatorList.addAll(Arrays.asList(ALL_INDICATORS));
        // The list must be non-empty and contain only known colour names; otherwise the config is
        // rejected.
        if (mIndicatorTestPropList.size() != 0 && allIndicatorList.containsAll(mIndicatorTestPropList)) {
            for (int i = 0; i < ALL_INDICATORS.length; i++) {
                if (mIndicatorTestPropList.contains(ALL_INDICATORS[i])) {
                    mTestImageButtons[i].setVisibility(View.VISIBLE);
                    mTestIndicatorNum++;
                }
            }
        } else {
            MmiLog.error(TAG, "initTestParameter fail, invalid config");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // Starts from a dark LED before the first colour is lit.
        setIndicatorLight(INDICATOR_LIGHT_OFF);
        mLights = new int[mTestIndicatorNum];
        // mLights follows ALL_INDICATORS order, not config order: "blue,red" gives {RED, BLUE}
        // before shuffling. j only advances on a match, so the array is filled exactly.
        for (int i = 0, j = 0; i < ALL_INDICATORS.length; i++) {
            if (mIndicatorTestPropList.contains(ALL_INDICATORS[i])) {
                mLights[j++] = INDICATOR_LIGHTS[i];
            }
        }
        initTest();
        return true;
    }

    /**
     * Looks up all three buttons whether or not they are configured, and wires each one to
     * mListener. A missing view fails the item at once.
     */
    private boolean initImageButtonInfo() {
        for (int i = 0; i < mTestImageButtons.length; i++) {
            mTestImageButtons[i] = findViewById(mButtonIds[i]);

            if (mTestImageButtons[i] == null) {
                MmiLog.error(TAG, "Button is null");
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return false;
            }
            mTestImageButtons[i].setOnClickListener(mListener);
            mTestImageButtonIdArrayList.add(mButtonIds[i]);
        }
        return true;
    }

    /**
     * Stops first, so the LED is off and later taps are ignored before the result is recorded.
     */
    private void setTestFailed(int errorCode) {
        MmiLog.info(TAG, "setTestFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    /**
     * The LED is switched off before mIsItemStopped is set, because setIndicatorLight does nothing
     * once that flag is true. Removing the pending message stops a late re-enable of taps.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        mHandler.removeMessages(UPDATE_HAND_PRESS);
        setIndicatorLight(INDICATOR_LIGHT_OFF);
        mIsItemStopped = true;
    }

    /**
     * Pressing the power key ends the item with its own error code.
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.INDICATOR_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, IndicatorLightTest is finished.");
            stopTestItem();
            // Leaves with RESULT_OK only when the item has been marked finished; otherwise the
            // operator is shown that the test is not complete.
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Maps a light constant to an LED colour on light id 0. It does nothing after stop, and an
     * unknown value fails the item with a software error.
     */
    private void setIndicatorLight(int index) {
        if (mIsItemStopped) {
            MmiLog.error(TAG, "test has finished, just return");
            return;
        }
        switch (index) {
            case INDICATOR_LIGHT_RED:
                MmiLog.info(TAG, "setIndicatorLight, INDICATOR_LIGHT_RED");
                MmiNativeManager.setLightBrightness(LIGHT_ID_NOTIFICATIONS, Color.RED);
                break;
            case INDICATOR_LIGHT_GREEN:
                MmiLog.info(TAG, "setIndicatorLight, INDICATOR_LIGHT_GREEN");
                MmiNativeManager.setLightBrightness(LIGHT_ID_NOTIFICATIONS, Color.GREEN);
                break;
            case INDICATOR_LIGHT_BLUE:
                MmiLog.info(TAG, "setIndicatorLight, INDICATOR_LIGHT_BLUE");
                MmiNativeManager.setLightBrightness(LIGHT_ID_NOTIFICATIONS, Color.BLUE);
                break;
            case INDICATOR_LIGHT_OFF:
                MmiLog.info(TAG, "setIndicatorLight, INDICATOR_LIGHT_OFF");
                MmiNativeManager.setLightBrightness(LIGHT_ID_NOTIFICATIONS, 0);
                break;
            default:
                MmiLog.error(TAG, "setIndicatorLight fail, invalid index");
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    /**
     * Keeps the colour sequence cyclic and only picks a random start and direction. The copy is
     * needed because mLights is overwritten in place. Example: {R,G,B} with start 2 and direction
     * false gives B, G, R.
     */
    private void makeIndicatorColorRandom() {
        int[] initLights = new int[mLights.length];
        System.arraycopy(mLights, 0, initLights, 0, mLights.length);
        SecureRandom random = new SecureRandom();
        int index = random.nextInt(mLights.length);
        boolean changeDirection = random.nextBoolean();
        for (int i = 0; i < initLights.length; i++) {
            mLights[i] = initLights[index];
            MmiLog.info(TAG, "makeIndicatorColorRandom, mLights[", i, "]=", mLights[i]);
            if (changeDirection) {
                index++;
            } else {
                index--;
            }
            // Wraps the index both ways: going down from 0 gives (-1+3)%3 = 2, and going up from 2
            // gives 3%3 = 0.
            index = (index + mLights.length) % mLights.length;
        }
    }

    /**
     * Starts a round: it reshuffles the order, re-enables all three buttons and clears their
     * clicked flags, then lights the first colour. It runs at start and after every wrong pick, so
     * progress made within a round is lost.
     */
    private void initTest() {
        makeIndicatorColorRandom();
        mCurrentLightIndex = 0;
        for (int i = 0; i < mTestImageButtons.length; i++) {
            mTestImageButtons[i].setEnabled(true);
            mTestImageButtons[i].setImageResource(mButtonDefaultDrawableIds[i]);
            mHasClickedButtons[i] = NOT_CLICKED;
        }
        mInfoTextView.setText(R.string.indicator_light_test_choose_info);
        mInfoTextView.setTextColor(Color.WHITE);
        // At least one colour passed the config check, so mLights has an element 0 here.
        setIndicatorLight(mLights[mCurrentLightIndex]);
        mIsPressable = true;
    }

    private void notifyUser(boolean isChooseRight) {
        MmiLog.info(TAG, "notifyUser, isChooseRight: ", isChooseRight);
        if (isChooseRight) {
            mInfoTextView.setText(R.string.indicator_light_test_choose_correct);
        } else {
            MmiCommonUtil.showToast(this, R.string.indicator_light_test_choose_wrong,
                    Toast.LENGTH_SHORT);
            // A wrong pick restarts the whole round with a new order.
            initTest();
        }
    }

    /**
     * Passes once the number of clicked flags reaches the configured colour count. Buttons disable
     * after a right pick, so each flag is set at most once per round.
     */
    private boolean isAllIndicatorsPassed() {
        int buttonClickNum = 0;
        for (int i : mHasClickedButtons) {
            buttonClickNum += i;
        }
        MmiLog.info(TAG, "isAllIndicatorsPassed, buttonClickNum: ", buttonClickNum,
                ", mTestIndicatorNum: ", mTestIndicatorNum);
        return (buttonClickNum >= mTestIndicatorNum) ? true : false;
    }

    /**
     * Any id other than the three buttons yields INDICATOR_LIGHT_OFF, which the caller treats as
     * an ignored tap.
     */
    private int getLightByButtonId(int buttonId) {
        int light = INDICATOR_LIGHT_OFF;
        switch (buttonId) {
            case R.id.red_button:
                MmiLog.info(TAG, "getLightByButtonId, red button");
                light = INDICATOR_LIGHT_RED;
                break;
            case R.id.green_button:
                MmiLog.info(TAG, "getLightByButtonId, green button");
                light = INDICATOR_LIGHT_GREEN;
                break;
            case R.id.blue_button:
                MmiLog.info(TAG, "getLightByButtonId, blue button");
                light = INDICATOR_LIGHT_BLUE;
                break;
            default:
                MmiLog.error(TAG, "getLightByButtonId, invalid id");
                break;
        }
        return light;
    }

    /**
     * Checks one tap against the lit colour. A right pick locks the button and either advances to
     * the next colour or finishes the item with RESULT_OK. A wrong pick either restarts the round
     * or, past the limit, stops the item with INDICATOR_CHOOSE_WRONG.
     */
    private void updateStateWhenButtonPressed(int buttonId) {
        MmiLog.info(TAG, "updateStateWhenButtonPressed");

        int light = getLightByButtonId(buttonId);
        if (light == INDICATOR_LIGHT_OFF) {
            MmiLog.error(TAG, "updateStateWhenButtonPressed fail, light is off");
            return;
        }
        // mCurrentLightIndex always stays below mLights.length because of the modulo step below;
        // this guard only blocks an out-of-range read.
        if (mCurrentLightIndex >= mLights.length) {
            MmiLog.error(TAG, "updateStateWhenButtonPressed fail, invalid index: ",
                    mCurrentLightIndex);
            return;
        }
        if (light == mLights[mCurrentLightIndex]) {
            // Turns the clicked view id into the shared index of the button, drawable and
            // clicked-flag arrays.
            int index = mTestImageButtonIdArrayList.indexOf(buttonId);
            mHasClickedButtons[index] = CLICKED;
            mTestImageButtons[index].setImageResource(mButtonDrawableIds[index]);
            mTestImageButtons[index].setEnabled(false);
            notifyUser(true);
            if (!isAllIndicatorsPassed()) {
                // Example with three colours: the index goes from 1 to 2, or wraps from 2 to 0.
                // The new colour is lit right away, while taps stay blocked until the delayed
                // message arrives.
                setIndicatorLight(mLights[mCurrentLightIndex = (mCurrentLightIndex + 1) % mLights.length]);
                mHandler.sendEmptyMessageDelayed(UPDATE_HAND_PRESS, UPDATE_BUTTON_STATE_DELAY_TIME);
                mIsPressable = false;
            } else {
                MmiItemManager.setTestFinished();
                stopTestItem();
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            MmiLog.info(TAG, "updateStateWhenButtonPressed, mChooseWrongTimes: ",
                    ++mChooseWrongTimes);
            // The count is incremented before this check, so with three colours picks one to six
            // restart the round and the seventh fails the item.
            if (mChooseWrongTimes > (MULTIPLE * mTestIndicatorNum)) {
                Resources resources = this.getResources();
                String errInfo = "";
                if (resources != null) {
                    // The plural resource is given the limit both as quantity and as format
                    // argument. If resources are unavailable, the failure is reported with an
                    // empty message.
                    errInfo = resources.getQuantityString(R.plurals.indicator_light_test_choose_wrong_fail,
                            MULTIPLE * mTestIndicatorNum, MULTIPLE * mTestIndicatorNum);
                }
                stopTestItem();
                MmiItemManager.setTestResult(this, MmiErrorCode.INDICATOR_CHOOSE_WRONG, errInfo);
            } else {
                notifyUser(false);
            }
        }
    }
}
