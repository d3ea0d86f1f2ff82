/*
 * Runs a factory test of a watch's rotating crown as a sequence of features, by default a "self"
 * check followed by a "slide" check, taken from a system property. onCreate binds the views and
 * starts the first feature; startRotateCrownFeatureCheck pops the next type, updates the hint and
 * posts a delayed check message to the handler, which dispatches to self or slide processing. A
 * self check reads a result string from the native layer, while a slide check lets the operator
 * scroll text with the crown and then press pass or fail. judgeRotateCrownResult either schedules
 * the next feature or marks the item finished; failures go through setProcessFailed, which stops
 * the handler and records an error code.
 */
package com.hihonor.mmitest.items.key;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Rotate Crown Test Activity
 */
public class RotateCrownTest extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RotateCrownTest";
    /**
     * Used twice per feature after a pass: MSG_RC_AUTO_CHECK waits this long before starting the
     * next feature, and that feature's check message waits this long again.
     */
    private static final long RC_TEST_START_DELAY_TIME = 2000;
    /**
     * Extra wait after a slide check message is handled before the pass and fail buttons appear,
     * so the slide feature gives about four seconds of scrolling from its start (2000 + 2000 ms).
     */
    private static final long RC_SLIDE_TEST_RESULT_DELAY_TIME = 2000;
    /**
     * Handler message codes: a feature check carrying its type as the message object, the reveal
     * of the slide result buttons, and the start of the next feature.
     */
    private static final int MSG_RC_CHECK_RESULT = 1;
    private static final int MSG_RC_SLIDE_RESULT = 2;
    private static final int MSG_RC_AUTO_CHECK = 3;
    private static final int ROTATE_INIT_SIZE = 2;
    /**
     * Serves both as the part count a split self result must exceed and as the index of the field
     * checked, so the native string needs at least two ';'-separated parts and only the second is
     * compared.
     */
    private static final int RESULT_MIN_DISTANCE = 1;
    // Default rotate crown test types
    private static final String ROTATE_CROWN_SELF_TEST = "self";
    private static final String ROTATE_CROWN_SLIDE_TEST = "slide";
    private static final int FIRST_FEATURE_INDEX = 0;
    /**
     * System property holding the comma-separated feature order; "self,slide" is passed as the
     * default value, and the property is read once when the activity object is constructed.
     */
    private static final String ROTATE_CROWN_TYPE = "ro.mmi.rotate_crown_list";
    private static final String ROTATE_RESULT_ERROR_VALUE = "error";
    /**
     * Expected second field of the native self result, compared after trimming whitespace.
     */
    private static final String ROTATE_RESULT_SUCCESS_VALUE = "rc_test:Success";
    private static final int DEFAULT_SLIDE_X_VALUE = 0;
    private static final int DEFAULT_CONDITIONS_NUMBER = 0;
    private TextView mTextMessage = null;
    private TextView mTextSlide = null;
    private LinearLayout mLayoutSlide = null;
    private LinearLayout mLayoutResult = null;
    private Button mButtonPass = null;
    private Button mButtonFail = null;
    // The feature list needs to be detected, read from config
    private String[] mRotateCrownFeatures = MmiPropertyManager.getStringResult(
            ROTATE_CROWN_TYPE, ROTATE_CROWN_SELF_TEST + "," + ROTATE_CROWN_SLIDE_TEST).split(",");
    // Current status of rotate crown features
    private boolean mIsRotateCrowFeaturePassed = false;
    // Flag bit that stops testing
    private boolean mIsTestStopped = false;
    // Test type from rotate crown features
    private String mRotateCrownTestType = "";
    // All rotate crown features need to be detected
    private List<String> mRotateCrownTestList = new ArrayList<>(ROTATE_INIT_SIZE);

    // Handles rotate crown test messages
    private Handler mHandler = new Handler() {
        // Messages arrive on the looper of the thread that constructed the activity, so these view
        // updates run in order with other queued work; stopTestItem clears the queue so no pending
        // check runs after the test stops.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, msg is null");
            } else {
                switch (msg.what) {
                    case MSG_RC_CHECK_RESULT:
                        // A non-string message object falls through to the unsupported branch of
                        // checkRotateCrownResult, which only logs.
                        String type = "";
                        if (msg.obj instanceof String) {
                            type = (String)msg.obj;
                        }
                        checkRotateCrownResult(type);
                        break;
                    case MSG_RC_SLIDE_RESULT:
                        updateResultView();
                        MmiLog.info(TAG, "handleMessage, rotate crown slide test end");
                        break;
                    case MSG_RC_AUTO_CHECK:
                        startRotateCrownFeatureCheck();
                        break;
                    default:
                        MmiLog.error(TAG, "handleMessage, not support this message");
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Previous results are cleared before any view lookup, so an error recorded by
        // initParameters belongs to this run.
        MmiItemManager.clearTestResult(this);
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, initParameters ok");
        } else {
            MmiLog.error(TAG, "onCreate, initParameters fail");
        }
        initRotateCrownTest();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event == null) {
            MmiLog.error(TAG, "onGenericMotionEvent, event is null");
            return false;
        }
        // Only scroll events whose source includes the rotary encoder bits are handled here; other
        // generic motion events go to the default path.
        int typeNum = event.getSource() & InputDevice.SOURCE_ROTARY_ENCODER;
        if ((MotionEvent.ACTION_SCROLL == event.getAction())
                && (typeNum != DEFAULT_CONDITIONS_NUMBER)) {
            // The axis value is negated and scaled to pixels; for example an axis value of 1.0
            // with a scale factor of 48 gives delta -48, so the call below is scrollBy(0, -48).
            float delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL)
                    * ViewConfiguration.get(this).getScaledVerticalScrollFactor();
            MmiLog.debug(TAG, "onGenericMotionEvent, delta number is:", delta);
            if (mTextSlide == null) {
                MmiLog.error(TAG, "onGenericMotionEvent, mTextSlide is null");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                return false;
            }
            // The parent of mTextSlide is scrolled rather than the text itself, so the whole slide
            // content moves with the crown; returning true consumes the event.
            ViewParent parentView = mTextSlide.getParent();
            if (!(parentView instanceof View)) {
                MmiLog.error(TAG, "onGenericMotionEvent, parentView is invalid");
                return false;
            }
            View element = (View) parentView;
            element.scrollBy(DEFAULT_SLIDE_X_VALUE, Math.round(delta));
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();

        // Pressing power ends the item: pending checks are cancelled and a power-key error is
        // recorded as the result.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.ROTATE_CROWN_TEST_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();

        // Finishes with RESULT_OK only after judgeRotateCrownResult has marked all features done;
        // otherwise the operator stays on this screen and sees a toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, RotateCrownTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void stopTestItem() {
        // The superclass stop runs on every call, but the flag lets only the first call clear the
        // handler; removing all messages cancels any delayed check, slide reveal or next-feature
        // start.
        super.stopTestItem();

        // The test has ended, do nothing.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, test has stopped, just return");
            return;
        }
        mIsTestStopped = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");
        // Each required view is looked up in turn and the first missing one records a software
        // error and returns false; the slide layout starts hidden and the message text visible.
        setContentView(R.layout.rotate_crown_test);
        mLayoutSlide = findViewById(R.id.lyt_slide);
        if (mLayoutSlide == null) {
            MmiLog.error(TAG, "initParameters, mLayoutSlide is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        } else {
            mLayoutSlide.setVisibility(View.GONE);
        }
        mTextMessage = findViewById(R.id.txt_message);
        if (mTextMessage == null) {
            MmiLog.error(TAG, "initParameters, mTextMessage is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        } else {
            mTextMessage.setVisibility(View.VISIBLE);
        }
        mTextSlide = findViewById(R.id.txt_slide);
        if (mTextSlide == null) {
            MmiLog.error(TAG, "initParameters, mTextSlide is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        mLayoutResult = findViewById(R.id.lyt_result_view);
        if (mLayoutResult == null) {
            MmiLog.error(TAG, "initParameters, mLayoutResult is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        mButtonPass = findViewById(R.id.watch_crown_pass_button);
        if (mButtonPass == null) {
            MmiLog.error(TAG, "initParameters, mButtonPass is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        // Both buttons share this activity as listener; onClick tells them apart by view id.
        mButtonPass.setOnClickListener(this);
        mButtonFail = findViewById(R.id.watch_crown_fail_button);
        if (mButtonFail == null) {
            MmiLog.error(TAG, "initParameters, mButtonFail is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }
        mButtonFail.setOnClickListener(this);
        return true;
    }

    private void initRotateCrownTest() {
        // The list is rebuilt from the configured features and consumed from the front, one entry
        // per feature started.
        mRotateCrownTestList.clear();
        mRotateCrownTestList.addAll(Arrays.asList(mRotateCrownFeatures));
        // An empty feature list records a software error instead of starting a feature.
        if (mRotateCrownTestList.size() == DEFAULT_CONDITIONS_NUMBER) {
            MmiLog.error(TAG, "initRotateCrownTest fail, mRotateCrownTestList is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }
        startRotateCrownFeatureCheck();
    }

    private void startRotateCrownFeatureCheck() {
        MmiLog.info(TAG, "startRotateCrownFeatureCheck");

        // Order matters: the type must be popped before the view is updated and before its value
        // is captured in the delayed check message.
        getRotateCrownCheckType();
        updateTextView();
        getRotateCrownResult();
    }

    private void getRotateCrownCheckType() {
        // When the list is already empty, mRotateCrownTestType keeps its previous value.
        if (MmiCommonUtil.isListEmpty(mRotateCrownTestList)) {
            MmiLog.error(TAG, "getRotateCrownCheckType, mRotateCrowTestList is empty");
            return;
        }

        mRotateCrownTestType = mRotateCrownTestList.get(FIRST_FEATURE_INDEX);
        mRotateCrownTestList.remove(FIRST_FEATURE_INDEX);
        MmiLog.info(TAG, "getRotateCrownCheckType: ", mRotateCrownTestType);
    }

    private void updateTextView() {
        if (mTextMessage == null || mLayoutSlide == null) {
            MmiLog.error(TAG, "startRotateSlideChecking, mTextMessage or mLayoutSlide is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }
        MmiLog.info(TAG, "updateTextView, mRotateCrownTestType: ", mRotateCrownTestType);
        // The title text is the fallback shown for an unrecognised type; self shows only the
        // message, while slide hides it and shows the scrollable layout.
        String hintText = getString(R.string.rotate_crown_slide_test_title);
        int hintTextState = View.VISIBLE;
        int hintLayoutState = View.GONE;
        switch (mRotateCrownTestType) {
            case ROTATE_CROWN_SELF_TEST:
                hintText = getString(R.string.rotate_crown_self_test);
                hintTextState = View.VISIBLE;
                hintLayoutState = View.GONE;
                break;
            case ROTATE_CROWN_SLIDE_TEST:
                hintText = getString(R.string.rotate_crown_slide_test);
                hintTextState = View.GONE;
                hintLayoutState = View.VISIBLE;
                break;
            default:
                MmiLog.error(TAG, "updateTextView, no rotate crown features to update view");
                break;
        }
        mTextMessage.setText(hintText);
        mTextMessage.setVisibility(hintTextState);
        mLayoutSlide.setVisibility(hintLayoutState);
    }

    private void getRotateCrownResult() {
        MmiLog.info(TAG, "getRotateCrownResult");

        // The type travels in the message object, so the handler checks the feature that was
        // current when this was posted.
        Message msg = mHandler.obtainMessage(MSG_RC_CHECK_RESULT, mRotateCrownTestType);
        mHandler.sendMessageDelayed(msg, RC_TEST_START_DELAY_TIME);
    }

    private void checkRotateCrownResult(String type) {
        // An unrecognised type only logs, and nothing further is scheduled.
        switch (type) {
            case ROTATE_CROWN_SELF_TEST:
                processRotateSelfResult();
                break;
            case ROTATE_CROWN_SLIDE_TEST:
                processRotateSlideResult();
                break;
            default:
                MmiLog.error(TAG, "checkRotateCrownResult, no rotate crown features to test");
                break;
        }
    }

    private void judgeRotateCrownResult() {
        // Nothing happens when the current feature has not passed; the failing self paths that
        // reach here have already recorded their result through setProcessFailed.
        if (mIsRotateCrowFeaturePassed) {
            if (mRotateCrownTestList.size() > DEFAULT_CONDITIONS_NUMBER) {
                // The flag is reset so the next feature starts unpassed; with the default list,
                // passing self leaves slide in the list and schedules it, and passing slide
                // empties the list and finishes the item.
                mIsRotateCrowFeaturePassed = false;
                mHandler.sendEmptyMessageDelayed(MSG_RC_AUTO_CHECK, RC_TEST_START_DELAY_TIME);
            } else {
                MmiLog.info(TAG, "checkRotateCrownResult, all feature types test success");
                MmiItemManager.setTestFinished();
                startNextTestItem();
            }
        }
    }

    private void processRotateSelfResult() {
        String rotateCrownResult = MmiNativeManager.getRotateCrownSelfInfo();
        // An empty native result returns early without judging or scheduling anything.
        if (TextUtils.isEmpty(rotateCrownResult)) {
            MmiLog.error(TAG, "processRotateSelfResult, result is null");
            return;
        }
        // For example "x;rc_test:Success" splits into two parts whose second matches and passes,
        // while a result with no ';' has one part and fails with ROTATE_CROWN_TEST_RESULT_FAILED.
        String[] rcResults = rotateCrownResult.split(";");
        if (rcResults == null || rcResults.length <= RESULT_MIN_DISTANCE) {
            setProcessFailed(MmiErrorCode.ROTATE_CROWN_TEST_RESULT_FAILED, null);
            MmiLog.error(TAG, "processRotateSelfResult, rotate crown the ID test fail");
        } else {
            if (ROTATE_RESULT_ERROR_VALUE.equals(rotateCrownResult)) {
                setProcessFailed(MmiErrorCode.ROTATE_CROWN_TEST_RESULT_FAILED,
                        String.format(Locale.ENGLISH, getString(R.string.rotate_crown_self_fail),
                                rotateCrownResult));
                MmiLog.error(TAG, "processRotateSelfResult, rotate crown the ID test error");
            } else {
                String result = rcResults[RESULT_MIN_DISTANCE];
                // Trimming lets surrounding spaces or a trailing newline in the native field still
                // match.
                if (ROTATE_RESULT_SUCCESS_VALUE.equals(result.trim())) {
                    updateHintText(getString(R.string.rotate_crown_self_success));
                    MmiLog.info(TAG, "processRotateSelfResult, rotate crown the ID test success");
                    mIsRotateCrowFeaturePassed = true;
                } else {
                    setProcessFailed(MmiErrorCode.ROTATE_CROWN_TEST_RESULT_FAILED, String.format(
                            Locale.ENGLISH, getString(R.string.rotate_crown_self_fail),
                            result.trim()));
                    MmiLog.error(TAG, "processRotateSelfResult, rotate crown the ID test fail");
                }
            }
            judgeRotateCrownResult();
        }
    }

    private void processRotateSlideResult() {
        // The slide check reads no result itself; it only waits before revealing the pass and fail
        // buttons for the operator.
        mHandler.sendEmptyMessageDelayed(MSG_RC_SLIDE_RESULT, RC_SLIDE_TEST_RESULT_DELAY_TIME);
    }

    private void updateHintText(String hintText) {
        if (mLayoutSlide == null || mTextMessage == null) {
            MmiLog.error(TAG, "updateHintText, mLayoutSlide or mTextMessage is null");
            return;
        }
        MmiLog.info(TAG, "updateHintText, text: ", hintText);
        // Shows the message text in place of the slide layout; used for both success and failure
        // outcomes.
        mTextMessage.setVisibility(View.VISIBLE);
        mLayoutSlide.setVisibility(View.GONE);
        mTextMessage.setText(hintText);
    }

    private void updateResultView() {
        if (mLayoutSlide == null || mTextMessage == null || mLayoutResult == null) {
            MmiLog.error(TAG,
                    "updateResultView, mLayoutSlide or mTextMessage or mLayoutResult is null");
            return;
        }
        // Hides both hint views so only the pass and fail buttons remain on screen.
        mTextMessage.setVisibility(View.GONE);
        mLayoutSlide.setVisibility(View.GONE);
        mLayoutResult.setVisibility(View.VISIBLE);
    }

    private void setProcessFailed(int errorCode, CharSequence errorInfo) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode, " errorInfo: ", errorInfo);
        // The handler is stopped before the result is recorded so no delayed message runs after
        // the failure.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            MmiLog.error(TAG, "onClick, view is null");
            return;
        }
        int viewId = view.getId();
        switch (viewId) {
            case R.id.watch_crown_pass_button:
                // Pass hides the buttons and shows success text, then judgeRotateCrownResult
                // either schedules the next feature or finishes the item.
                mLayoutResult.setVisibility(View.GONE);
                updateHintText(getString(R.string.rotate_crown_slide_test_success));
                MmiLog.info(TAG, "onClick, rotate crown slide test success");
                mIsRotateCrowFeaturePassed = true;
                judgeRotateCrownResult();
                break;
            case R.id.watch_crown_fail_button:
                updateHintText(getString(R.string.rotate_crown_slide_test_fail));
                MmiLog.info(TAG, "onClick, rotate crown slide test fail");
                // A fail press records the slide error code and clears pending messages, so no
                // further feature runs.
                setProcessFailed(MmiErrorCode.ROTATE_CROWN_SLIDE_TEST_RESULT_FAILED, null);
                break;
            default:
                break;
        }
    }
}
