/*
 * Runs a fingerprint test item on a full-screen activity for the sensor configured by the
 * slave-fingerprint properties. initParameters reads the list of test types and start type, asks
 * the native layer whether the sensor is ready, measures the screen, and paints a bitmap
 * background drawn by SlaveFingerprintBackgroundView. Checks then start immediately, on the
 * volume-down key, or when the compass scene matches. Each result code from the native side goes
 * to checkFingerprintResult. Depending on the code, it polls again after 200 ms, redraws the
 * background, moves to the next type or item, or maps the current type to a failure code.
 */
package com.hihonor.mmitest.items.fingerprint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

public class SlaveFingerprintTest extends MmiFingerprintBase implements MmiSceneListener {
    /**
     * Divisor applied to the screen height for the wait text's top margin: 10 gives a tenth of the
     * height.
     */
    private static final int DEFAULT_TIME_THAN_SCREEN_PERCENTAGE = 10;

    /**
     * Initial cover board alpha given to the background view; updateHighLightAlpha replaces it
     * with the value the native layer reports.
     */
    private static final int COVER_BOARD_DEFAULT_ALPHA = 60;

    private static final String CONFIG_SLAVE_FINGERPRINT_START_TYPE = "ro.mmi.slave_fingerprint_start_type";

    /**
     * Result codes 3, 4 and 5 from the native check are not final: each triggers a redraw, and the
     * result is then polled again.
     */
    private static final int FINGERPRINT_UPDATE_TRANSPARENCY = 3;

    private static final int FINGERPRINT_SWITCH_TO_LOCATING_CIRCLE = 4;

    private static final int FINGERPRINT_SET_DEFAULT_VIEW = 5;

    /**
     * Returned by the native call with code 902 when the sensor cannot report its highlight size,
     * which stops initialisation as "not ready".
     */
    private static final int GET_FINGERPRINT_HIGHLIGHT_SIZE_FAILED = -1;

    /**
     * Read once when the activity is constructed; it is a comma-separated list of test type
     * numbers parsed by getFingerprintCheckTypeList.
     */
    private String mFeaturesConfigInfo = MmiPropertyManager.getSlaveFingerprintTestType();

    /**
     * Screen size in pixels, filled by initScreenParameter; it stays 0 until then and sizes every
     * background bitmap.
     */
    private int mCurrentScreenHeight = 0;

    private int mCurrentScreenWidth = 0;

    /**
     * Used only as a drawing tool: it is never attached to the layout but rendered into a bitmap
     * each time the background changes.
     */
    private SlaveFingerprintBackgroundView mSlaveFingerprintBackgroundView = null;

    /**
     * Set only for the compass start type, so every use is guarded by a start type or null check.
     */
    private MmiStartActionManager mMmiStartActionManager = null;

    private FingerprintMmi mFingerprintMmi = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key repeats are consumed so holding a key cannot start several checks.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }

        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        // Volume down is the manual trigger for the volume-down and compass start types;
        // performFingerprintFeature decides whether to start a check or move on.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mIsPressVolumeDown = true;
            performFingerprintFeature();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_POWER) {
            // While the screen is off, the first power press only wakes it and is consumed, so it
            // is not counted as a power key press.
            if (!MmiCommonUtil.isScreenOn(this)) {
                MmiCommonUtil.wakeUpScreen(this);
                return true;
            }

            mIsPressPowerDown = true;
            // Once the power press is recorded, the base class may stop the item; the event is
            // then consumed rather than passed on.
            if (isStopCheckItem()) {
                MmiLog.info(mLogTag, "onKeyDown, isStopCheckItem: true");
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSceneMatched() {
        MmiLog.info(mLogTag, "onTestSceneMatched");
        // Scenes are registered only for the compass start type, so a match under any other type
        // is ignored. State slot 1 is reset before the check starts.
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.resetStateValue(1);
            }
            performFingerprintFeature();
        }
    }

    @Override
    public void onSceneUnMatched() {
        return;
    }

    @Override
    protected void addWindowFlags() {
        super.addWindowFlags();
        // Full screen makes the window cover the real display size measured by
        // initScreenParameter, so the drawn background matches the visible area.
        MmiCondition.setFullScreen(getWindow());
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();

        // Undoes the registerScene(1, this) made in initActionByStartType; other start types never
        // registered and skip this.
        if (mStartType == MmiConstants.START_TYPE_COMPASS_DETECTION) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.unregisterScene(1, this);
            }
        }
    }

    @Override
    protected int getPressPowerKeyErrorCode() {
        return MmiErrorCode.SLAVE_FINGERPRINT_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected int getStartType() {
        return MmiPropertyManager.getItemStartType(CONFIG_SLAVE_FINGERPRINT_START_TYPE, 0);
    }

    @Override
    protected int getResultCheckType() {
        return 32;
    }

    @Override
    protected ArrayList<Integer> getFingerprintCheckTypeList() {
        // Without configuration no test can run, so the item fails and an empty list is returned.
        if (mFeaturesConfigInfo == null) {
            MmiLog.error(mLogTag, "getFingerprintCheckTypeList, mFeaturesConfigInfo is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return new ArrayList<>(0);
        }

        // Example: "18, 24" splits to "18" and " 24"; after trimming these parse to [18, 24]. An
        // entry that does not parse is stored with -1 passed as the fallback value.
        String[] testKeys = mFeaturesConfigInfo.split(",");

        ArrayList<Integer> testTypeList = new ArrayList<>();
        for (int index = 0; index < testKeys.length; index++) {
            testTypeList.add(index, MmiCommonUtil.parseInt(testKeys[index].trim(), -1));
        }

        return testTypeList;
    }

    @Override
    protected void initParameters() {
        mStartType = getStartType();
        mFingerprintTestList = getFingerprintCheckTypeList();

        // Created before the null check because initLayoutParameter hands it to the background
        // view.
        mFingerprintMmi = new FingerprintMmi();

        if (mFingerprintTestList == null) {
            MmiLog.error(mLogTag, "initParameters, mFingerprintTestList or MmiNativeManager is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        MmiLog.info(mLogTag, "initParameters, mStartType: ", mStartType, ", mFingerprintTestList: ",
                Arrays.toString(mFingerprintTestList.toArray(new Integer[0])));

        // If the value of highLightSize is -1, mean that the value of highLightSize is illegal
        int highLightSize = FingerprintMmi.mmiFingerprintTest(902, null);
        if (highLightSize == GET_FINGERPRINT_HIGHLIGHT_SIZE_FAILED) {
            MmiLog.error(mLogTag, "initParameters, highLightSize is illegal");

            CharSequence errorInfo = getText(R.string.fingerprint_not_ready);
            setInitFailed(MmiErrorCode.SLAVE_FINGERPRINT_IS_NOT_READY, errorInfo);
            return;
        }

        mIsTestStopped = false;
        // Order matters here. Screen size must be known before initLayoutParameter builds the
        // background bitmap. The feature names map must be filled before any hint text is built.
        initScreenParameter();
        initFingerprintFeatureName();
        initLayoutParameter();
        initActionByStartType();
    }

    @Override
    protected void initFingerprintFeatureName() {
        if (mFingerprintFeatureNames == null) {
            MmiLog.error(mLogTag, "initFingerprintFeatureName, mFingerprintFeatureNames is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        MmiLog.info(mLogTag, "initFingerprintFeatureName");
        // Names here serve as hint-text prefixes in updateTextView; the same type numbers are
        // mapped to error codes in setFingerprintProcessFailed.
        mFingerprintFeatureNames.put(18, "MMI_TYPE_AUTO_TEST_UD");
        mFingerprintFeatureNames.put(19, "MMI_TYPE_INTERRUPT_TEST_UD");
        mFingerprintFeatureNames.put(20, "MMI_TYPE_FAKE_FINGER_UD");
        mFingerprintFeatureNames.put(23, "MMI_TYPE_BUBBLE_TEST_UD");
        mFingerprintFeatureNames.put(22, "MMI_TYPE_SNR_WHITE_IMAGE_UD");
        mFingerprintFeatureNames.put(21, "MMI_TYPE_SNR_SIGNAL_IMAGE_UD");
        mFingerprintFeatureNames.put(24, "MMI_TYPE_CALIBRATION_OR_LOCATION_UD");
    }

    @Override
    protected void initLayoutParameter() {
        setContentView(R.layout.slave_fingerprint_test);
        mRelativeLayout = findViewById(R.id.back_ground);
        mWaitText = findViewById(R.id.wait_text);
        mHintText = findViewById(R.id.show_text);

        if (mRelativeLayout == null || mWaitText == null || mHintText == null) {
            MmiLog.error(mLogTag, "initLayoutParameter, mRelativeLayout or mWaitText of MmiNativeManager is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        MmiLog.info(mLogTag, "initLayoutParameter");

        mSlaveFingerprintBackgroundView = new SlaveFingerprintBackgroundView(this, mFingerprintMmi,
                COVER_BOARD_DEFAULT_ALPHA);

        // When the background cannot be produced, this returns before positioning the wait text
        // and setting the hint colour.
        Optional<Drawable> drawable = getBackgroundDrawable();
        if (!drawable.isPresent()) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, drawable is null");
            return;
        }
        mRelativeLayout.setBackground(drawable.get());

        // Example: a screen 2400 pixels tall gives a top margin of 240.
        int topMargin = mCurrentScreenHeight / DEFAULT_TIME_THAN_SCREEN_PERCENTAGE;
        setViewInRelativeLayout(mWaitText, RelativeLayout.CENTER_HORIZONTAL, topMargin);

        // The native call with code 905 supplies the hint text colour as an int, so the text
        // follows whatever the native side expects on that background.
        int hintTextColor = FingerprintMmi.mmiFingerprintTest(905, null);
        mHintText.setTextColor(hintTextColor);
    }

    @Override
    protected void createLayoutByVolumeDownType() {
        if (mWaitText == null || mHintText == null) {
            MmiLog.error(mLogTag, "createLayoutByVolumeDownType, mWaitText or mHintText is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        MmiLog.info(mLogTag, "createLayoutByVolumeDownType");
        // The hint is the activity title, a line break, and the volume-down instruction; the wait
        // text is hidden until a check starts.
        StringBuilder contentBuilder = new StringBuilder(getTitle()).append(System.lineSeparator())
                .append(getString(R.string.fingerprint_volume_down_key_hint));
        mWaitText.setVisibility(View.INVISIBLE);
        mHintText.setText(contentBuilder.toString());
    }

    @Override
    protected void initActionByStartType() {
        MmiLog.info(mLogTag, "initActionByStartType, mStartType: ", mStartType);
        switch (mStartType) {
            // Start type 0 runs checks back to back with no user action. All three supported types
            // disable background colour changes so updateTextView keeps the drawn bitmap
            // background.
            case 0:
                mIsNeedChangeBackgroundColor = false;
                startFingerprintFeatureCheck();
                break;
            case MmiConstants.START_TYPE_KEY_VOLUME_DOWN:
                mIsNeedChangeBackgroundColor = false;
                createLayoutByVolumeDownType();
                break;
            case MmiConstants.START_TYPE_COMPASS_DETECTION: {
                mIsNeedChangeBackgroundColor = false;
                createLayoutByVolumeDownType();
                // The compass type waits for onSceneMatched and still shows the volume-down hint,
                // since onKeyDown accepts that key for every start type.
                mMmiStartActionManager = MmiStartActionManager.getInstance(this);
                if (!mMmiStartActionManager.registerScene(1, this)) {
                    // Registration failure clears the manager before failing, so no partial scene
                    // state is left behind.
                    mMmiStartActionManager.clear();
                    MmiLog.error(mLogTag, "initActionByStartType, register compass scene fail");
                    setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                    return;
                }
                break;
            }
            default:
                MmiLog.error(mLogTag, "initActionByStartType, do not support this type");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    @Override
    protected void judgeNextActionByStartType() {
        MmiLog.info(mLogTag, "judgeNextActionByStartType, mStartType: ", mStartType);

        switch (mStartType) {
            // For automatic start the next type is checked straight away; the key and compass
            // types show success and wait for the next trigger.
            case 0:
                startFingerprintFeatureCheck();
                break;
            case MmiConstants.START_TYPE_KEY_VOLUME_DOWN:
                showSuccessHint();
                break;
            case MmiConstants.START_TYPE_COMPASS_DETECTION:
                showSuccessHint();
                break;
            default:
                MmiLog.error(mLogTag, "judgeNextActionByStartType, do not support this type");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    @Override
    protected void checkFingerprintResult(int type, int result) {
        MmiLog.info(mLogTag, "checkFingerprintResult, type: ", type, ", result: ", result);

        switch (result) {
            // Code 2 (still testing) and codes 3 to 5 all reach the delayed poll below after the
            // switch. Code 1 and unknown codes return without polling again.
            case 2:
                MmiLog.info(mLogTag, "checkFingerprintResult, fingerprint test is testing");
                break;
            case 1:
                mIsFeatureTesting = false;
                // A non-empty list means types remain; an empty one means every configured type
                // passed, so the item is marked finished and the next item starts.
                if (mFingerprintTestList.size() > 0) {
                    MmiLog.info(mLogTag, "checkFingerprintResult, fingerprint type ", type, " test success");
                    judgeNextActionByStartType();
                } else {
                    MmiLog.info(mLogTag, "checkFingerprintResult, all fingerprint types test success");
                    MmiItemManager.setTestFinished();
                    startNextTestItem();
                }

                return;
            case FINGERPRINT_UPDATE_TRANSPARENCY:
                updateHighLightAlpha();
                break;
            case FINGERPRINT_SWITCH_TO_LOCATING_CIRCLE:
                switchCheckView(1);
                break;
            case FINGERPRINT_SET_DEFAULT_VIEW:
                switchCheckView(0);
                break;
            default:
                // Any code not listed is a failure of the current type, reported through the
                // per-type error code.
                mIsFeatureTesting = false;
                setFingerprintProcessFailed();
                return;
        }

        // Message 0 carrying the type asks the handler to fetch this type's result again after 200
        // ms, which keeps polling until a final code arrives.
        Message getResultMsg = mHandler.obtainMessage(0, Integer.valueOf(type));
        mHandler.sendMessageDelayed(getResultMsg, 200L);
    }

    @Override
    protected void updateTextView() {
        if (mRelativeLayout == null || mWaitText == null || mHintText == null) {
            MmiLog.error(mLogTag, "updateTextView, mRelativeLayout or mWaitText or mHintText is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        MmiLog.info(mLogTag, "updateTextView, mFingerprintTestType: ", mFingerprintTestType);

        String hintText;
        int waitTextState;
        int backgroundColor;
        switch (mFingerprintTestType) {
            // Types 18 and 24 ask the user not to touch the sensor and show the wait text. Type 22
            // uses a blue background. All others ask for a touch.
            case 18:
            case 24:
                hintText = getString(R.string.fingerprint_no_touch_hint);
                waitTextState = View.VISIBLE;
                backgroundColor = Color.BLACK;
                break;
            case 22:
                hintText = getString(R.string.fingerprint_touch_hint);
                waitTextState = View.INVISIBLE;
                backgroundColor = Color.BLUE;
                break;
            default:
                hintText = getString(R.string.fingerprint_touch_hint);
                waitTextState = View.INVISIBLE;
                backgroundColor = Color.BLACK;
                break;
        }
        // The feature name from initFingerprintFeatureName is prefixed to the hint, e.g. type 18
        // shows its name followed by the no-touch hint.
        hintText = mFingerprintFeatureNames.get(mFingerprintTestType) + hintText;
        MmiLog.info(mLogTag, "updateTextView, mFingerprintTestType: ", mFingerprintTestType,
                ", hintText: ", hintText, ", waitTextState: ", waitTextState,
                ", mIsNeedChangeBackgroundColor: ", mIsNeedChangeBackgroundColor,
                ", backgroundColor: ", backgroundColor);

        // The colour is applied only when mIsNeedChangeBackgroundColor is true; every supported
        // start type sets it false, so the drawn bitmap normally stays.
        if (mIsNeedChangeBackgroundColor) {
            mRelativeLayout.setBackgroundColor(backgroundColor);
        }
        mWaitText.setVisibility(waitTextState);
        mHintText.setText(hintText);
    }

    @Override
    protected void setFingerprintProcessFailed() {
        MmiLog.error(mLogTag, "setFingerprintProcessFailed, mFingerprintTestType: ", mFingerprintTestType);

        int errorCode;
        // Each type from initFingerprintFeatureName has its own error code; any other type is
        // reported as a software error.
        switch (mFingerprintTestType) {
            case 18:
                errorCode = MmiErrorCode.SLAVE_FINGERPRINT_AUTO_TEST_FAIL;
                break;
            case 19:
                errorCode = MmiErrorCode.SLAVE_FINGERPRINT_INTERRUPT_TEST_FAIL;
                break;
            case 20:
                errorCode = MmiErrorCode.SLAVE_FINGERPRINT_FAKE_FINGER_TEST_FAIL;
                break;
            case 21:
                errorCode = MmiErrorCode.SLAVE_FINGERPRINT_SNR_SIGNAL_IMAGE_TEST_FAIL;
                break;
            case 22:
                errorCode = MmiErrorCode.SLAVE_FINGERPRINT_SNR_WHITE_IMAGE_TEST_FAIL;
                break;
            case 23:
                errorCode = MmiErrorCode.SLAVE_FINGERPRINT_BUBBLE_TEST_FAIL;
                break;
            case 24:
                errorCode = MmiErrorCode.SLAVE_FINGERPRINT_CALIBRATION_FAILED;
                break;
            default:
                errorCode = MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
                break;
        }
        setProcessFailed(errorCode);
    }

    @Override
    protected void setProcessFailed(int errorCode) {
        MmiLog.error(mLogTag, "setProcessFailed, errorCode: ", errorCode);

        // The item is stopped before the result is recorded, so no further polling or key handling
        // acts on a failed item.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, IMAGES_PATHS);
        // The error view colour is changed for every type except 19.
        if (mFingerprintTestType != 19) {
            MmiItemManager.changeErrorViewColor(this);
        }
    }

    private void initScreenParameter() {
        Window window = getWindow();
        if (window == null) {
            MmiLog.error(mLogTag, "initScreenParameter, window is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        WindowManager windowManager = window.getWindowManager();
        if (windowManager == null) {
            MmiLog.error(mLogTag, "initScreenParameter, windowManager is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            MmiLog.error(mLogTag, "initScreenParameter, display is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }

        Point pointTemp = new Point();
        // getRealSize returns the full physical display size, including areas used by system bars,
        // matching the full-screen window.
        display.getRealSize(pointTemp);
        mCurrentScreenWidth = pointTemp.x;
        mCurrentScreenHeight = pointTemp.y;

        MmiLog.info(mLogTag, "initScreenParameter, mCurrentScreenWidth: ", mCurrentScreenWidth,
                ", mCurrentScreenHeight: ", mCurrentScreenHeight);
    }

    private Optional<Drawable> getBackgroundDrawable() {
        if (mSlaveFingerprintBackgroundView == null) {
            MmiLog.error(mLogTag, "getBackgroundDrawable fail, mSlaveFingerprintBackgroundView is null");
            return Optional.empty();
        }

        MmiLog.info(mLogTag, "getBackgroundDrawable");
        // A new ARGB_8888 bitmap is allocated on every call at 4 bytes per pixel, e.g. 1080 x 2400
        // takes about 10 MB. Its size depends on initScreenParameter having already run.
        Bitmap bitmap = Bitmap.createBitmap(mCurrentScreenWidth, mCurrentScreenHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            MmiLog.error(mLogTag, "getBackgroundDrawable fail, bitmap is null");
            return Optional.empty();
        }

        Canvas canvas = new Canvas(bitmap);
        // The view paints its current view type and cover board alpha into the bitmap, so setters
        // must be called before this.
        mSlaveFingerprintBackgroundView.draw(canvas);

        Drawable drawable = new BitmapDrawable(bitmap);
        return Optional.of(drawable);
    }

    private void updateHighLightAlpha() {
        if (mRelativeLayout == null) {
            MmiLog.error(mLogTag, "updateHighLightAlpha, MmiNativeManager or mRelativeLayout is null");
            return;
        }

        MmiLog.info(mLogTag, "updateHighLightAlpha");
        // The native call with code 907 returns the new cover board alpha, applied to the view
        // before the background is redrawn.
        int coverBoardAlpha = FingerprintMmi.mmiFingerprintTest(907, null);
        mSlaveFingerprintBackgroundView.setCoverBoardAlpha(coverBoardAlpha);

        Optional<Drawable> drawable = getBackgroundDrawable();
        if (!drawable.isPresent()) {
            MmiLog.error(mLogTag, "updateHighLightAlpha fail, drawable is null");
            return;
        }
        mRelativeLayout.setBackground(drawable.get());
        // The call with code 908 follows only after the new background is in place; on any earlier
        // return it is skipped.
        FingerprintMmi.mmiFingerprintTest(908, null);
    }

    private void switchCheckView(int viewType) {
        if (mRelativeLayout == null) {
            MmiLog.error(mLogTag, "switchCheckView, MmiNativeManager of mRelativeLayout is null");
            return;
        }

        MmiLog.info(mLogTag, "switchCheckView, viewType: ", viewType);
        // Result code 4 passes 1 and result code 5 passes 0; the view draws the matching layout on
        // the next render.
        mSlaveFingerprintBackgroundView.setViewType(viewType);

        Optional<Drawable> drawable = getBackgroundDrawable();
        if (!drawable.isPresent()) {
            MmiLog.error(mLogTag, "switchCheckView fail, drawable is null ");
            return;
        }
        mRelativeLayout.setBackground(drawable.get());
        FingerprintMmi.mmiFingerprintTest(908, null);
    }

    private void setInitFailed(int errorCode, CharSequence errorInfo) {
        MmiLog.error(mLogTag, "setInitFailed, errorCode: ", errorCode, ", errorInfo : ", errorInfo);

        stopTestItem();
        // Unlike setProcessFailed, this reports a text message rather than image paths and leaves
        // the error view colour unchanged.
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    private boolean isFeatureStateReady() {
        MmiLog.info(mLogTag, "isFeatureStateReady, isTestFinished: ", MmiItemManager.isTestFinished(),
                ", mIsFeatureTesting: ", mIsFeatureTesting,
                ", mIsTestStopped : ", mIsTestStopped);
        // Ready only when the item is not finished, no feature check is running and the test was
        // not stopped; any one of these blocks a new check.
        return (!MmiItemManager.isTestFinished() && !mIsFeatureTesting && !mIsTestStopped);
    }

    private void performFingerprintFeature() {
        MmiLog.info(mLogTag, "performFingerprintFeature");

        // Called from the volume-down key and the compass scene; if the base class is stopping the
        // item, the trigger does nothing.
        if (isStopCheckItem()) {
            return;
        }

        if (isFeatureStateReady()) {
            startFingerprintFeatureCheck();
        } else {
            // A trigger that cannot start a check advances to the next test item, e.g. pressing
            // volume down after every type has passed.
            startNextTestItem();
        }
    }
}
