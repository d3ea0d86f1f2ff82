/*
 * Runs a screen check that steps a full-screen layout through a fixed series of pictures, colors
 * and gray levels, and sets backlight or panel brightness for each one. onCreate picks the
 * starting color index (leak-light run, water-ripple gray or color bar), and initParameters binds
 * the views and calls startLcdCheckingProcess; each later startNextTestItem call adds one to
 * mColorIndex and restarts that process. A Handler drives the timing: a delayed MSG_MIN_TIME marks
 * the current picture as shown long enough, and marks the whole test finished on the last picture.
 * Repeating MSG_CHANGE_FREQ messages cycle the refresh rate through the sequence that the inner
 * FrequencyConfig parses. stopTestItem cancels both messages and restores the default rate and
 * brightness, and it does this only once.
 */
package com.hihonor.mmitest.items.display;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Arrays;
import java.util.stream.IntStream;

public class ScreenDisplayTest extends BaseActivity {
    private static final String TAG = "ScreenDisplayTest";

    private static final String EXTRA_AMOLED = "amoled";

    private static final String FEATURE_WATER_RIPPLE = "ro.mmi.water_ripple_check";

    private static final int MSG_MIN_TIME = 1;

    private static final int MSG_CHANGE_FREQ = 2;

    /**
     * Color indices 0 to 9 also set the run order, because startNextTestItem adds one each time: a
     * normal run goes from 0 (only with water ripple) or 1 up to 6 or 7, and a leak-light run goes
     * 8 then 9.
     */
    private static final int INDEX_GRAY_LEVEL_127 = 0;

    private static final int BACKGROUND_COLOR_BAR = 1;

    private static final int BACKGROUND_BLACK = 2;

    private static final int BACKGROUND_WHITE = 3;

    private static final int BACKGROUND_RED = 4;

    private static final int BACKGROUND_GREEN = 5;

    private static final int BACKGROUND_BLUE = 6;

    private static final int BACKGROUND_GRAY_SCALE = 7;

    private static final int BACKGROUND_MAX_WHITE = 8;

    private static final int BACKGROUND_MAX_BLACK = 9;

    /**
     * Fractions of full backlight; setBrightnessLevel scales them by 255 and rounds, so 0.4 gives
     * 102, 0.8 gives 204 and 1.0 gives 255.
     */
    private static final float BRIGHTNESS_LEVEL_1 = 0.4F;

    private static final float BRIGHTNESS_LEVEL_2 = 0.8F;

    private static final float BRIGHTNESS_LEVEL_3 = 1.0F;

    private static final float BRIGHTNESS_LEVEL_MAX = 1.0F;

    private static final float BRIGHTNESS_LEVEL_MIN = 0.0F;

    /**
     * Brightness arguments sent to setDisplayBackgroundBrightness on the gray backgrounds: 255
     * goes with the gray-3 OLED black picture and 4 with the gray-32 gray-scale picture.
     */
    private static final int BRIGHTNESS_GRAY_LEVEL_3 = 255;

    private static final int BRIGHTNESS_GRAY_LEVEL_32 = 4;

    private static final int COLOR_VALUE_GRAY_LEVEL_3 = 3;

    private static final int COLOR_VALUE_GRAY_LEVEL_32 = 32;

    /**
     * arg1 values put on MSG_CHANGE_FREQ messages: 1 on the first message of a sequence and -1 on
     * each rescheduled one; handleMessage does not read arg1.
     */
    private static final int FPS_CHANGE_START_FLAG = 1;

    private static final int FPS_CHANGE_END_FLAG = 2;

    private static final int FPS_CHANGE_FLAG = -1;

    // HBM user scene
    private static final int HBM_USER_SCENE = 2;

    // Normal brightness scene
    private static final int NORMAL_SCENE = 0;

    // Backlight light id
    private static final int LIGHT_ID_BACK_LIGHT = 1;

    // Whether the water ripple check is supported
    private static final boolean IS_WATER_RIPPLE_CHECK_SUPPORTED = MmiPropertyManager.isFeatureSupported(
        FEATURE_WATER_RIPPLE, false);

    /**
     * Read once when the class loads; isOledScreen compares it with the string amoled.
     */
    private static final String LCD_TYPE = MmiPropertyManager.getLcdType();

    /**
     * Maps a color index to the sequence index passed to MmiNativeManager.getScreenFpsConfig.
     * Indices with no entry, which are the water-ripple gray (0), max white (8) and max black (9),
     * fall back to DEFAULT_SEQUENCE_INDEX, which is 0.
     */
    private static final SparseArray<Integer> FREQUENCY_INDEX_MAP = new SparseArray<>();

    private static final Integer DEFAULT_SEQUENCE_INDEX = INDEX_GRAY_LEVEL_127;

    static {
        FREQUENCY_INDEX_MAP.put(BACKGROUND_COLOR_BAR, 1);
        FREQUENCY_INDEX_MAP.put(BACKGROUND_RED, 2);
        FREQUENCY_INDEX_MAP.put(BACKGROUND_GREEN, 3);
        FREQUENCY_INDEX_MAP.put(BACKGROUND_BLUE, 4);
        FREQUENCY_INDEX_MAP.put(BACKGROUND_GRAY_SCALE, 5);
        FREQUENCY_INDEX_MAP.put(BACKGROUND_BLACK, 6);
        FREQUENCY_INDEX_MAP.put(BACKGROUND_WHITE, 7);
    }

    // leak_light test
    private static final long LEAK_LIGHT_CHANGE_PICTURE_DELAY_TIME = 2000L;


    /**
     * Shortest time a normal picture stays before MSG_MIN_TIME fires, since getDuration never
     * returns less; leak-light pictures use a fixed 2000 ms instead.
     */
    private static final long DEFAULT_CHANGE_PICTURE_DELAY_TIME = 1500L;

    private boolean mIsOledScreen = false;

    /**
     * False from the moment a picture is shown until its MSG_MIN_TIME arrives; while it is false,
     * startNextTestItem shows the uncompleted toast instead of advancing.
     */
    private boolean mIsSubItemComplete = false;

    /**
     * Set by the first stopTestItem call so that later calls return early; nothing clears it, so a
     * stopped item never advances again.
     */
    private boolean mIsTestStopped = false;

    private boolean mIsLeakLightTest = false;

    /**
     * Current picture and position in the run; through FREQUENCY_INDEX_MAP it also selects the
     * refresh-rate sequence.
     */
    private int mColorIndex = BACKGROUND_COLOR_BAR;

    private TextView mHintTextView = null;

    private LinearLayout mLinearLayout = null;


    private PowerManager mPowerManager = null;

    private FrequencyConfig mFrequencyConfig = new FrequencyConfig();

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);

            switch (msg.what) {
                // The finished check reads the current mColorIndex, so the test is marked finished
                // only after the last picture for this screen type has stayed up for its full
                // time.
                case MSG_MIN_TIME:
                    if (isProcessFinished()) {
                        MmiItemManager.setTestFinished();
                    }
                    mIsSubItemComplete = true;
                    break;

                case MSG_CHANGE_FREQ:
                    // Applies the rate at the current index, then reschedules itself after that
                    // same entry's interval before stepping the index. Example: rates 90 and 120
                    // with intervals 500 and 1000 apply 90, wait 500 ms, apply 120, wait 1000 ms,
                    // then wrap to 90, until the pending message is removed.
                    if (!MmiNativeManager.setScreenFps(mFrequencyConfig.getFrequency())) {
                        setProcessFailed(MmiErrorCode.LCD_SET_FREQUENCY_FAILED,
                            "set FPS error " + mFrequencyConfig.getFrequency());
                        // A failed rate change stops the item and does not reschedule, so the loop
                        // ends here.
                        break;
                    }
                    if (mHintTextView != null) {
                        mHintTextView.setText("");
                    }
                    // Drops any change already queued, so only one switching loop is pending at a
                    // time.
                    mHandler.removeMessages(MSG_CHANGE_FREQ);
                    Message changeFpsMsg = mHandler.obtainMessage(MSG_CHANGE_FREQ, FPS_CHANGE_FLAG, 0);
                    mHandler.sendMessageDelayed(changeFpsMsg, mFrequencyConfig.getInterval());
                    mFrequencyConfig.incrementCurrentIndex();
                    break;

                default:
                    MmiLog.error(TAG, "handleMessage fail, not support this message");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A leak-light run is chosen when the item manager holds the leak-light item, and it shows
        // only max white then max black. Otherwise the run starts at the water-ripple gray if the
        // property enables it, or else at the color bar.
        mIsLeakLightTest = MmiItemManager.isExistTestItem(getString(R.string.lcd_leak_light_test));
        if (mIsLeakLightTest) {
            MmiLog.info(TAG, "onCreate, start leak light test");
            setTitle(getString(R.string.lcd_leak_light_test));
            MmiItemManager.clearTestResult(this);
            mColorIndex = BACKGROUND_MAX_WHITE; // start from Max white background
        } else {
            MmiItemManager.clearTestResult(this);
            if (IS_WATER_RIPPLE_CHECK_SUPPORTED) {
                mColorIndex = INDEX_GRAY_LEVEL_127;
            }
        }
        // initParameters already shows the first picture, and it records its own failures through
        // setProcessFailed, so the result is only logged here.
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, initParameters ok");
        } else {
            MmiLog.error(TAG, "onCreate, initParameters fail");
        }
    }

    @Override
    protected void addWindowFlags() {
        super.addWindowFlags();
        MmiCondition.setFullScreen(getWindow());
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // pressPowerKeyDown, setProcessFailed and the finishing path can all reach this method,
        // and the guard keeps the hardware resets from running twice.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        mHandler.removeMessages(MSG_MIN_TIME);
        mHandler.removeMessages(MSG_CHANGE_FREQ);

        // The default rate is restored only when the last parsed config asked for switching;
        // otherwise the rate was never changed.
        if (mFrequencyConfig.mIsSwitchNeeded) {
            MmiLog.info(TAG, "stopTestItem, stop screen fps: ", mFrequencyConfig.getDefaultFrequency());
            MmiNativeManager.setScreenFps(mFrequencyConfig.getDefaultFrequency());
        }

        // OLED screens get a black background and the -1 arguments to the native brightness call,
        // the same call updateUiWhite makes; other screens go back to level 0.4, which is 102 of
        // 255.
        if (mIsOledScreen) {
            if (mLinearLayout != null) {
                mLinearLayout.setBackgroundColor(Color.BLACK);
            }
            MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager, -1, -1, -1, -1);
        } else {
            setBrightnessLevel(BRIGHTNESS_LEVEL_1);
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops first, so the timers and the rate switching end before the failure result is
        // written.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.LCD_POWER_KEY_IS_PRESSED,
            getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Checked first: once the last picture's MSG_MIN_TIME has marked the test finished, this
        // call closes the activity with RESULT_OK instead of advancing.
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else if (!mIsSubItemComplete || mIsTestStopped) {
            // not complete or stopped
            showUncompletedToast();
        } else {
            // start next test item
            mColorIndex++;
            startLcdCheckingProcess();
        }
    }

    // init the instance variables for start testing
    private boolean initParameters() {
        MmiLog.info(TAG, "initTestParameter");
        setContentView(R.layout.lcd_test);

        mLinearLayout = findViewById(R.id.lcd_colors);
        if (mLinearLayout == null) {
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "LinearLayout is null");
            return false;
        }

        mHintTextView = findViewById(R.id.message);
        if (mHintTextView == null) {
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "mHintTextView is null");
            return false;
        }
        // Checks the refresh-rate config for the starting picture before anything is shown;
        // startLcdCheckingProcess then parses it again for the same index.
        if (!mFrequencyConfig.updateFrequencySequence(
            FREQUENCY_INDEX_MAP.get(mColorIndex, DEFAULT_SEQUENCE_INDEX))) {
            setProcessFailed(MmiErrorCode.LCD_FREQUENCY_CONFIG_INVALID, "FPS config invalid");
            return false;
        }

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Must be set before startLcdCheckingProcess, because the update methods and
        // setBrightnessLevel branch on it.
        mIsOledScreen = isOledScreen();

        startLcdCheckingProcess();
        return true;
    }

    private void startLcdCheckingProcess() {
        MmiLog.info(TAG, "startLcdCheckingProcess, mColorIndex: ", mColorIndex);
        // 1. Remove old msg
        mHandler.removeMessages(MSG_CHANGE_FREQ);
        // mFrequencyConfig still holds the previous picture's config here, so this returns the
        // panel to that config's default rate before the config is replaced.
        if (mFrequencyConfig.mIsSwitchNeeded) {
            MmiNativeManager.setScreenFps(mFrequencyConfig.getDefaultFrequency());
        }

        // 2. Get refresh rate configuration. When no switching is required, the change flag is 0,
        // otherwise initialize the refresh rate sequence configuration
        boolean ret = mFrequencyConfig.updateFrequencySequence(
            FREQUENCY_INDEX_MAP.get(mColorIndex, DEFAULT_SEQUENCE_INDEX));
        if (!ret) {
            setProcessFailed(MmiErrorCode.LCD_FREQUENCY_CONFIG_INVALID,
                "Error to get frequency sequence:" + mColorIndex);
            return;
        }

        // 3. Send message to start switching the refresh rate
        if (mFrequencyConfig.mIsSwitchNeeded) {
            MmiLog.info(TAG, "startLcdCheckingProcess, start refresh rate: ", mFrequencyConfig.getFrequency());
            // Sent with no delay, so the first rate of the sequence is applied as soon as the
            // looper handles it.
            Message startFpsMsg = mHandler.obtainMessage(MSG_CHANGE_FREQ, FPS_CHANGE_START_FLAG, 0);
            mHandler.sendMessage(startFpsMsg);
        }

        // 4. After a delay, mark the sub item as complete
        if (mIsLeakLightTest) {
            mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, LEAK_LIGHT_CHANGE_PICTURE_DELAY_TIME);
        } else {
            // Normal pictures stay up for the sum of the switching intervals, but at least 1500
            // ms; leak-light pictures always stay 2000 ms.
            mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, mFrequencyConfig.getDuration());
        }
        mIsSubItemComplete = false;

        // Each case sets the background and the brightness. On OLED screens setBrightnessLevel
        // does nothing, so there only the black, white and gray-scale cases change panel
        // brightness.
        switch (mColorIndex) {
            case INDEX_GRAY_LEVEL_127:
                updateUiByResource(R.drawable.water_ripple_l_gray, BRIGHTNESS_LEVEL_1);
                break;
            case BACKGROUND_GRAY_SCALE:
                updateGrayScale();
                break;
            case BACKGROUND_COLOR_BAR:
                updateUiByResource(R.drawable.color_bar, BRIGHTNESS_LEVEL_1);
                break;
            case BACKGROUND_RED:
                updateUiByColor(Color.RED, BRIGHTNESS_LEVEL_2);
                break;
            case BACKGROUND_GREEN:
                updateUiByColor(Color.GREEN, BRIGHTNESS_LEVEL_2);
                break;
            case BACKGROUND_BLUE:
                updateUiByResource(R.drawable.light_blue, BRIGHTNESS_LEVEL_2);
                break;
            case BACKGROUND_BLACK:
                updateUiBlack();
                break;
            case BACKGROUND_WHITE:
                updateUiWhite();
                break;
            case BACKGROUND_MAX_WHITE:
                updateUiByColor(Color.WHITE, BRIGHTNESS_LEVEL_3);
                break;
            case BACKGROUND_MAX_BLACK:
                updateUiByColor(Color.BLACK, BRIGHTNESS_LEVEL_3);
                break;
            // Any index outside 0 to 9 fails the item.
            default:
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "color index error: " + mColorIndex);
                break;
        }
    }

    private void updateUiByColor(int color, float level) {
        if (mLinearLayout == null) {
            MmiLog.error(TAG, "updateUiByColor fail, mLinearLayout is null");
            return;
        }

        mLinearLayout.setBackgroundColor(color);
        setBrightnessLevel(level);
    }

    private void updateUiByResource(int resource, float level) {
        if (mLinearLayout == null) {
            MmiLog.error(TAG, "updateUiByResource fail, mLinearLayout is null");
            return;
        }

        mLinearLayout.setBackgroundResource(resource);
        setBrightnessLevel(level);
    }

    private void updateUiBlack() {
        if (mLinearLayout == null) {
            MmiLog.error(TAG, "updateUiBlack fail, mLinearLayout is null");
            return;
        }

        if (mIsOledScreen) {
            // Only for AmoLed type
            MmiLog.info(TAG, "updateUiBlack, AmoLed type, set background gray level "
                     + COLOR_VALUE_GRAY_LEVEL_3 + ", normal scene max brightness");
            // On OLED the black picture is a near-black gray of 3,3,3 with brightness argument 255
            // in the normal scene; other screens show pure black at level 0.8, which is 204.
            mLinearLayout.setBackgroundColor(
                Color.rgb(COLOR_VALUE_GRAY_LEVEL_3, COLOR_VALUE_GRAY_LEVEL_3, COLOR_VALUE_GRAY_LEVEL_3));
            MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager,
                NORMAL_SCENE, NORMAL_SCENE, BRIGHTNESS_GRAY_LEVEL_3, NORMAL_SCENE);
        } else {
            updateUiByColor(Color.BLACK, BRIGHTNESS_LEVEL_2);
        }
    }

    private void updateUiWhite() {
        if (mLinearLayout == null) {
            MmiLog.error(TAG, "updateUiWhite fail, mLinearLayout is null");
            return;
        }

        // OLED white uses the same -1 arguments as stopTestItem; other screens show white at level
        // 0.4, which is 102.
        if (mIsOledScreen) {
            mLinearLayout.setBackgroundColor(Color.WHITE);
            MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager, -1, -1, -1, -1);
        } else {
            updateUiByColor(Color.WHITE, BRIGHTNESS_LEVEL_1);
        }
    }

    private void updateGrayScale() {
        if (mLinearLayout == null) {
            MmiLog.error(TAG, "updateGrayScale fail, mLinearLayout is null");
            return;
        }

        MmiLog.info(TAG, "updateGrayScale");

        // A gray of 32,32,32 is shown on every screen type, paired with the HBM user scene value
        // and brightness argument 4.
        mLinearLayout.setBackgroundColor(Color.rgb(
            COLOR_VALUE_GRAY_LEVEL_32, COLOR_VALUE_GRAY_LEVEL_32, COLOR_VALUE_GRAY_LEVEL_32));

        MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager,
            NORMAL_SCENE, HBM_USER_SCENE, BRIGHTNESS_GRAY_LEVEL_32, NORMAL_SCENE);
    }

    /**
     * After the end of each type of process, we call this method to determine whether the end of the screen test
     * process. The items run in the order of their color index: (WATER_RIPPLE,) COLOR_BAR, BLACK, WHITE, RED, GREEN,
     * BLUE, GRAY_SCALE. For Amo Lcd the last one is GRAY_SCALE; for non-Amo Lcd the last one is BLUE; for the leak
     * light test the order is MAX_WHITE, MAX_BLACK, so the last one is MAX_BLACK
     *
     * @return true if this screen is the end, false if not;
     */
    private boolean isProcessFinished() {
        MmiLog.info(TAG, "isProcessFinished");
        // The leak-light check comes first because its indices 8 and 9 lie past both normal end
        // points.
        if (mIsLeakLightTest) {
            return (mColorIndex == BACKGROUND_MAX_BLACK);
        }

        if (mIsOledScreen) {
            return (mColorIndex == BACKGROUND_GRAY_SCALE);
        } else {
            return (mColorIndex == BACKGROUND_BLUE);
        }
    }

    // judge if the LCD is OLED type
    private boolean isOledScreen() {
        // Exact, case-sensitive match; a null LCD_TYPE gives false rather than an exception.
        boolean isOledScreen = EXTRA_AMOLED.equals(LCD_TYPE);
        MmiLog.info(TAG, "isOledScreen: ", isOledScreen);
        return isOledScreen;
    }

    // set the screen brightness
    private void setBrightnessLevel(float level) {
        // Only for amoled type, do not use setBrightnessLevel function
        if (mIsOledScreen) {
            MmiLog.info(TAG, "setBrightnessLevel, AmoLed type, do not set brightness level");
            return;
        }

        // Levels outside 0 to 1 are logged and ignored, so the backlight stays unchanged.
        if (level > BRIGHTNESS_LEVEL_MAX || level < BRIGHTNESS_LEVEL_MIN) {
            MmiLog.error(TAG, "setBrightnessLevel, the brightness level is out of range");
            return;
        }

        // Example: 0.8 times 255 is 204.0, so 204 is sent to the back light.
        int brightness = Math.round(255.0f * level);
        MmiNativeManager.setLightBrightness(LIGHT_ID_BACK_LIGHT, brightness);
    }

    // set the result of this test item, and stop test of this item
    private void setProcessFailed(int errorCode, String errorInfo) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode, ", errorInfo: ", errorInfo);
        // Stops before the result is written; the guard in stopTestItem makes this harmless if the
        // item has already stopped.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    /**
     * Parses the native refresh-rate config for one color index and then supplies the current
     * rate, its interval and the picture duration. The config is comma-separated: field 0 is the
     * switch flag (0 none, 1 switch), field 1 the default rate, field 2 the sequence length, and
     * field 3 semicolon-separated rate:interval pairs. Example: 1,60,2,90:500;120:1000 gives
     * default 60, rates 90 and 120, and intervals 500 and 1000 ms.
     */
    private class FrequencyConfig {
        private static final int CONFIG_FIELDS_LENGTH_MIN = 4;

        private static final int CHANGE_INDICATOR_ENABLED = 1;

        private static final int CHANGE_INDICATOR_DISABLED = 0;

        private static final int INTERVAL_INDEX = 1;

        private static final int FREQ_SEQ_INDEX = 3;

        private static final int FREQ_NUM_INDEX = 2;

        private static final int FREQ_INDICATOR_INDEX = 0;

        private static final int FREQ_INDEX = 0;

        private static final int DEFALUT_FREQUENCY_INDEX = 1;

        private static final int CHANGE_FIELDS_LENGTH = 2;

        // Max switching time: 3S. Time unit: ms
        private static final int MAX_DURATION = 3000;

        // Whether refresh rate switching is required
        private boolean mIsSwitchNeeded = false;

        // Current refresh rate index
        private int mCurrentIndex = 0;

        // Refresh rate switching sequence length
        private int mFreqSeqLength = 0;

        // Default frequency
        private int mDefaultFrequency = 0;

        // Refresh Rate Array
        private int[] mFrequencies = new int[0];

        // Refresh rate switching interval array
        private int[] mIntervals = new int[0];

        private boolean updateFrequencySequence(int colorIndex) {
            MmiLog.debug(TAG, "updateFrequencySequence, called with: colorIndex = [" + colorIndex + "]");
            // Reset first, so any failure or a disabled flag leaves switching off and the index
            // back at the start.
            mIsSwitchNeeded = false;
            mCurrentIndex = 0;
            String config = MmiNativeManager.getScreenFpsConfig(colorIndex);
            // An empty result and the literal INVALID both count as a failed config.
            if (TextUtils.isEmpty(config) || "INVALID".equals(config)) {
                MmiLog.error(TAG, "FrequencyConfig update failed, config: ", config);
                return false;
            }
            MmiLog.info(TAG, "FrequencyConfig update, config: ", config);
            String[] configFields = config.trim().split(",");
            if (configFields == null || configFields.length <= 0) {
                MmiLog.error(TAG, "FrequencyConfig update, config split failed: ", Arrays.toString(configFields));
                return false;
            }
            int flag = MmiCommonUtil.parseInt(configFields[FREQ_INDICATOR_INDEX], -1);
            // A 0 flag succeeds at once with switching off; the other fields are not read.
            if (flag == CHANGE_INDICATOR_DISABLED) {
                // no need to change
                mIsSwitchNeeded = false;
                MmiLog.info(TAG, "FrequencyConfig update success, no need to change");
                return true;
            }
            // Any other flag, including -1 from a field that cannot be parsed, fails, and so does
            // a config with fewer than four fields.
            if (flag != CHANGE_INDICATOR_ENABLED || configFields.length < CONFIG_FIELDS_LENGTH_MIN) {
                // invalid config configuration, mmi fails
                MmiLog.error(TAG, "FrequencyConfig update failed, flag: ", flag, ", ", configFields.length);
                return false;
            }

            // need to change
            mDefaultFrequency = MmiCommonUtil.parseInt(configFields[DEFALUT_FREQUENCY_INDEX], -1);
            mFreqSeqLength = MmiCommonUtil.parseInt(configFields[FREQ_NUM_INDEX], -1);
            // The default rate must parse and the sequence length must be positive; with a length
            // of 2, field 3 must then hold exactly two pairs.
            if (mDefaultFrequency == -1 || mFreqSeqLength == -1 || mFreqSeqLength <= 0) {
                MmiLog.error(TAG, "initDefaultIndexAndFreqNum init failed, mDefaultIndex: ",
                    mDefaultFrequency, ", mFreqNum: ", mFreqSeqLength);
                return false;
            }
            if (!parseFrequencySequence(configFields[FREQ_SEQ_INDEX])) {
                MmiLog.error(TAG, "parseFrequencySequence failed! Origin string is: ", configFields[FREQ_SEQ_INDEX]);
                return false;
            }
            // Example: intervals 500 and 1000 sum to 1500, which is within 3000; 2000 and 1500
            // would sum to 3500 and fail.
            if (IntStream.of(mIntervals).sum() > MAX_DURATION) {
                MmiLog.error(TAG, "check the switching duration failed. The duration is great than MAX_DURATION");
                return false;
            }

            // Set only after every check has passed.
            mIsSwitchNeeded = true;
            MmiLog.info(TAG, "FrequencyConfig init success, mIsSwitchNeeded: ", mIsSwitchNeeded,
                ", mDefaultIndex: ", mDefaultFrequency, ", mFreqNum: ", mFreqSeqLength,
                ", mIndexes: ", Arrays.toString(mFrequencies),
                ", mIntervals: ", Arrays.toString(mIntervals));
            return true;
        }

        private boolean parseFrequencySequence(String config) {
            if (TextUtils.isEmpty(config)) {
                MmiLog.error(TAG, "initIndexesAndIntervals init failed, config is empty");
                return false;
            }

            String[] freqChangeConfigs = config.trim().split(";");
            // The declared length must equal the number of pairs, so a length of 2 with
            // 90:500;120:1000 passes and a length of 3 fails.
            if (freqChangeConfigs.length != mFreqSeqLength) {
                MmiLog.error(TAG, "initIndexesAndIntervals init failed, freqChangeConfigs is invalid: ",
                    freqChangeConfigs.length);
                return false;
            }
            mFrequencies = new int[freqChangeConfigs.length];
            mIntervals = new int[freqChangeConfigs.length];

            for (int index = 0; index < freqChangeConfigs.length; index++) {
                // Each pair is rate:interval; a pair with no colon or with extra colons fails.
                String[] changeFields = freqChangeConfigs[index].trim().split(":");
                if (changeFields.length != CHANGE_FIELDS_LENGTH) {
                    MmiLog.error(TAG, "initIndexesAndIntervals init failed, changeFields is invalid: ",
                        changeFields.length);
                    return false;
                }
                mFrequencies[index] = MmiCommonUtil.parseInt(changeFields[FREQ_INDEX], -1);
                mIntervals[index] = MmiCommonUtil.parseInt(changeFields[INTERVAL_INDEX], -1);
                // A -1 in either field fails the whole sequence.
                if (mFrequencies[index] == -1 || mIntervals[index] == -1) {
                    MmiLog.error(TAG, "initIndexesAndIntervals init failed, changeFields is invalid: ",
                        changeFields.length);
                    return false;
                }
            }
            return true;
        }

        private void incrementCurrentIndex() {
            // Wraps to 0 after the last entry so the handler loop repeats the sequence; with a
            // length of 2 the index goes 0, 1, 0, 1.
            mCurrentIndex = mCurrentIndex + 1 >= mFreqSeqLength ? 0 : mCurrentIndex + 1;
        }

        private int getDefaultFrequency() {
            return mDefaultFrequency;
        }

        private int getFrequency() {
            // Returns -1 when the index is not below the sequence length.
            return mCurrentIndex < mFreqSeqLength ? mFrequencies[mCurrentIndex] : -1;
        }

        private int getInterval() {
            return mCurrentIndex < mFreqSeqLength ? mIntervals[mCurrentIndex] : -1;
        }

        private long getDuration() {
            // With switching on, the picture lasts one full cycle of intervals, but at least 1500
            // ms: intervals 500 and 1000 give 1500, and so do 200 and 300.
            return mIsSwitchNeeded
                ? Math.max(IntStream.of(mIntervals).sum(), DEFAULT_CHANGE_PICTURE_DELAY_TIME)
                : DEFAULT_CHANGE_PICTURE_DELAY_TIME;
        }
    }

}
