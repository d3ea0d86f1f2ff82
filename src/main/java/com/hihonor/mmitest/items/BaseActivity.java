/*
 * Base activity for MMI test items: it turns key presses and, on watches, horizontal or vertical
 * flings into next-item, previous-item and quit actions, and fails the item when a foldable screen
 * leaves its starting fold state. onCreate sets mIsWatch before onCreateCommon, which uses it for
 * the theme and window features; the subclass hooks onCreatePhone or onCreateWatch run next, and
 * the fold check runs last. Key handlers, the fold listener and the delayed timeouts all post to
 * one Handler, which owns the shared press counters and flags. Subclasses supply the real work
 * through startNextTestItem, pressPowerKeyDown and isReadyToGoBack.
 */
package com.hihonor.mmitest.items;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * Base activity for all MMI test items
 *
 */
public abstract class BaseActivity extends Activity implements GestureDetector.OnGestureListener {
    /**
     * Message codes for mHandler; the first clears the home-press count, the second quits MMI
     * after a held stem key, the last two hide or show the fold error dialog.
     */
    private static final int MSG_HOME_KEY_PRESSED_TIMEOUT = 0;

    private static final int MSG_FUNCTION_KEY_LONG_PRESSED_TO_EXIT = 1;

    private static final int MSG_SCREEN_FOLDING_STATE_NOT_MATCH = 2;

    private static final int MSG_SCREEN_FOLDING_STATE_MATCH = 3;

    /**
     * How long, in milliseconds, the stem key must stay held after onKeyLongPress before MMI
     * quits; releasing it sooner cancels the quit in onKeyUp.
     */
    private static final long FUNCTION_KEY_PRESS_MAX_TIME = 2000;

    /**
     * Window after the first home press during which a second press quits MMI; when it runs out
     * the count goes back to zero.
     */
    private static final long FORCE_QUIT_ACTION_DELAY_TIME = 2000;

    /**
     * System property that turns fling navigation on; onFling reads it with a default of false, so
     * flings do nothing unless it is set.
     */
    private static final String FEATURE_GESTURE_DETECTOR = "ro.mmi.enable_gesture_detector";

    private static final String KEY_FOLD_STATE = "fold_state";

    private static final String TAG = "BaseActivity";

    /**
     * The variable mKeyClickedTimes is count of pressing home key,
     * MMI should be exited when pressing twice in specific time
     */
    protected int mKeyClickedTimes = 0;

    /**
     * Set in onCreate before onCreateCommon, and read there for the theme, the title feature and
     * whether touches go through the gesture detector first.
     */
    protected boolean mIsWatch = false;

    protected GestureDetector mGestureDetector = null;

    /**
     * True only between onKeyLongPress on the stem key and either its release or the quit timeout,
     * whichever comes first.
     */
    protected boolean mIsFunctionKeyLongPressed = false;

    /**
     * Created on the first fold mismatch and reused for later mismatches; hidden again when the
     * state matches or the activity is destroyed.
     */
    private AlertDialog mScreenFoldingErrorDialog = null;

    /**
     * -1 means no initial fold state was read, so no listener was registered; onDestroy and the
     * listener both test for it.
     */
    private int mInitScreenFoldingState = -1;

    /**
     * Time of the last fling that passed the spacing check, used to drop flings that follow too
     * quickly.
     */
    private long mPreTime = 0;

    /**
     * mStartTime and mPreStartTime start equal, so the first stopTestItem reports the item
     * duration and then moves mStartTime; e.g. both 1000, stop at 5000 reports 1000 to 5000, sets
     * mStartTime to 5000, and later stops report nothing.
     */
    private long mStartTime = 0;

    private long mPreStartTime = 0;

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds the activity; the fold listener posts here instead of touching the dialog itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
            switch (msg.what) {
                case MSG_HOME_KEY_PRESSED_TIMEOUT:
                    mKeyClickedTimes = 0;
                    break;
                case MSG_FUNCTION_KEY_LONG_PRESSED_TO_EXIT:
                    // The flag is checked again because a key release may have ended the long
                    // press even though this message was already queued.
                    if (mIsFunctionKeyLongPressed) {
                        mIsFunctionKeyLongPressed = false;
                        longPressFunctionKeyDown();
                    }
                    break;
                case MSG_SCREEN_FOLDING_STATE_NOT_MATCH:
                    screenFoldingStateNotMatch();
                    break;
                case MSG_SCREEN_FOLDING_STATE_MATCH:
                    screenFoldingStateMatch();
                    break;
                default:
                    MmiLog.error(TAG, "message type error.");
                    break;
            }
        }
    };

    /**
     * Each reported fold state is compared with the initial one; a mismatch fails the item and
     * shows the dialog, a match hides it again.
     */
    private HwFoldScreenManagerEx.FoldableStateListener mFoldingStateListener = new HwFoldScreenManagerEx.FoldableStateListener() {
        @Override
        public void onStateChange(Bundle extra) {
            if (extra == null) {
                MmiLog.error(TAG, "FoldingStateListener onStateChange, bundle extra is null");
                return;
            }
            if (mInitScreenFoldingState == -1) {
                MmiLog.error(TAG, "FoldingStateListener onStateChange, get init screen folding state error.");
                return;
            }
            // Bundle.getInt returns 0 when the key is absent, so a missing value is compared as
            // state 0.
            int currentFoldingState = extra.getInt(KEY_FOLD_STATE);
            MmiLog.info(TAG, "FoldingStateListener onStateChange, current folding state: ", currentFoldingState);
            if (currentFoldingState != mInitScreenFoldingState) {
                mHandler.sendEmptyMessage(MSG_SCREEN_FOLDING_STATE_NOT_MATCH);
            } else {
                mHandler.sendEmptyMessage(MSG_SCREEN_FOLDING_STATE_MATCH);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiLog.info(TAG, "onCreate");
        mIsWatch = MmiCommonUtil.isWatch(this);
        // Common setup must come before the phone or watch hook, because subclasses set their
        // content there and window features must be requested before that.
        onCreateCommon();
        if (mIsWatch) {
            onCreateWatch();
        } else {
            onCreatePhone();
        }
        processScreenFoldingState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MmiLog.info(TAG, "onDestroy");
        // Unregister only when initScreenFoldingState got far enough to register the listener.
        if (mInitScreenFoldingState != -1) {
            HwFoldScreenManagerEx.unregisterFoldableState(mFoldingStateListener);
        }
        if (mScreenFoldingErrorDialog != null) {
            // Passing false here, as screenFoldingStateMatch does, keeps the dialog from outliving
            // the activity.
            MmiCommonUtil.showDialog(mScreenFoldingErrorDialog, false);
        }
    }

    protected void onCreateCommon() {
        MmiLog.info(TAG, "onCreateCommon");
        // Both times start equal so that stopTestItem reports the duration once.
        mStartTime = System.currentTimeMillis();
        mPreStartTime = mStartTime;
        if (mIsWatch) {
            // The theme is set before any content view, since it affects how the window and views
            // are built.
            setTheme(R.style.WatchMmiFullScreenTheme);
        }
        addWindowFlags();
        mGestureDetector = new GestureDetector(this, this);
    }

    protected void onCreatePhone() {
        MmiLog.info(TAG, "onCreatePhone");
    }

    protected void onCreateWatch() {
        MmiLog.info(TAG, "onCreateWatch");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On watches the gesture detector sees each touch first; if it consumes the event, for
        // example a fling that passed onFling's checks, the views below never receive it.
        if (mIsWatch && mGestureDetector != null) {
            if (mGestureDetector.onTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MmiLog.info(TAG, "onPause");
        // Pausing drops a half-finished double home press and any queued fold messages, so
        // returning to the item starts clean.
        mKeyClickedTimes = 0;
        mHandler.removeMessages(MSG_HOME_KEY_PRESSED_TIMEOUT);
        mHandler.removeMessages(MSG_SCREEN_FOLDING_STATE_MATCH);
        mHandler.removeMessages(MSG_SCREEN_FOLDING_STATE_NOT_MATCH);
        MmiCommonUtil.cancelToast();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MmiLog.info(TAG, "onConfigurationChanged, newConfig: ", newConfig);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyUp, keyCode: ", keyCode);
        // Releasing the held stem key before the timeout cancels the pending quit and consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_STEM_1 && mIsFunctionKeyLongPressed) {
            MmiLog.info(TAG, "onKeyUp, long press function key event ends");
            mIsFunctionKeyLongPressed = false;
            mHandler.removeMessages(MSG_FUNCTION_KEY_LONG_PRESSED_TO_EXIT);
            return true;
        }
        // Volume keys are consumed on release as they are on press, since they drive item
        // navigation.
        return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode, ", event: ", event);
        // Null events and auto-repeats are swallowed, so holding a key fires its action only once.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        // Any other key breaks a home double press, so the two home presses must come one after
        // the other.
        if (keyCode != KeyEvent.KEYCODE_HOME) {
            mKeyClickedTimes = 0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                startNextTestItem();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                goBackTestItem();
                return true;
            case KeyEvent.KEYCODE_HOME:
                handleHomeKey();
                return true;
            case KeyEvent.KEYCODE_POWER:
                handlePowerKey();
                return true;
            case KeyEvent.KEYCODE_SEARCH:
            // Search, headset hook and back are consumed with no action, so they cannot close the
            // test item.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_STEM_1:
                handleStemKey(event);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void processStemKeyLongPressed(KeyEvent event) {
        if (event == null) {
            MmiLog.error(TAG, "processStemKeyLongPressed fail, event is null");
            return;
        }
        // startTracking is what lets the framework later call onKeyLongPress for this key; the
        // flag stays false until that happens.
        event.startTracking();
        mIsFunctionKeyLongPressed = false;
    }

    private void handleStemKey(KeyEvent event) {
        if (MmiCommonUtil.isMmiSingleTest()) {
            MmiLog.info(TAG, "handleStemKey, mmi single test ignore the item key");
        } else {
            processStemKeyLongPressed(event);
        }
    }

    private void handlePowerKey() {
        // With the screen off, power only wakes it; the subclass hook runs only when the screen is
        // already on.
        if (!MmiCommonUtil.isScreenOn(this)) {
            MmiCommonUtil.wakeUpScreen(this);
        } else {
            pressPowerKeyDown();
        }
    }

    private void handleHomeKey() {
        if (MmiCommonUtil.isMmiSingleTest()) {
            MmiLog.info(TAG, "handleHomeKey, mmi single test ignore the home key");
        } else {
            pressHomeKeyDown();
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (event == null) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_STEM_1) {
            mIsFunctionKeyLongPressed = true;
            MmiLog.info(TAG, "onKeyLongPress, start long press function key event");
            // Arms the quit timer; onKeyUp removes it if the key is released within
            // FUNCTION_KEY_PRESS_MAX_TIME.
            mHandler.sendEmptyMessageDelayed(MSG_FUNCTION_KEY_LONG_PRESSED_TO_EXIT, FUNCTION_KEY_PRESS_MAX_TIME);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MmiLog.info(TAG, "onTouchEvent");
        // With no detector the touch counts as consumed.
        return mGestureDetector == null || mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
        if (startEvent == null || endEvent == null
                || !MmiPropertyManager.isFeatureSupported(FEATURE_GESTURE_DETECTOR, false)) {
            MmiLog.warn(TAG, "onFling abort, fling action condition is not ready");
            return false;
        }
        MmiLog.info(TAG, "onFling, X1: ", startEvent.getX(),
                ", X2: ", endEvent.getX(), ", Y1: ", startEvent.getY(),
                ", Y2: ", endEvent.getY(), ", velocityX: ", velocityX, ", velocityY: ", velocityY);
        long curTime = System.currentTimeMillis();
        // Flings closer together than FLING_MIN_DELAY_TIME are dropped, and mPreTime only moves
        // forward for flings that pass this check.
        if ((curTime - mPreTime) < MmiPropertyManager.getFlingActionThreshold(
                MmiPropertyManager.FlingActionThreshold.FLING_MIN_DELAY_TIME)) {
            MmiLog.warn(TAG, "onFling, the time spacing interval of sliding is too short.");
            return false;
        }
        mPreTime = curTime;
        // The same test runs twice with the events swapped: forward in portrait means x decreasing
        // (600 to 200 gives 400), backward means x increasing; in landscape forward is y
        // increasing and backward is y decreasing.
        if (isFlingActionSatisfied(startEvent, endEvent, velocityX, velocityY, true)) {
            startNextTestItem();
        } else if (isFlingActionSatisfied(endEvent, startEvent, velocityX, velocityY, false)) {
            goBackTestItem();
        }
        // Returns true for any fling past the checks even if neither direction matched, so the
        // touch is still consumed.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Override this function to add customized window flags.
     */
    protected void addWindowFlags() {
        Window window = getWindow();
        if (window == null) {
            MmiLog.error(TAG, "addWindowFlags, window is null");
            return;
        }
        MmiLog.info(TAG, "addWindowFlags");
        int status = 0;
        // A custom title is set up only when the window style does not ask for no title; watches
        // get FEATURE_NO_TITLE in its place.
        boolean hasCustomTitle = hasWindowTitle(window);
        if (hasCustomTitle) {
            MmiLog.info(TAG, "addWindowFlags, request custom title except the watch");
            if (mIsWatch) {
                status = android.view.Window.FEATURE_NO_TITLE;
            } else {
                status = android.view.Window.FEATURE_CUSTOM_TITLE;
            }
            // requestWindowFeature must run before content is set, which is why this happens
            // inside onCreateCommon.
            requestWindowFeature(status);
        }
        // The screen stays on and full screen while the item runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MmiCondition.setWindowHnFlag(window, 0x80000200);
        MmiCondition.setDisplaySideMode(window, 1 << 0);
        View view = window.getDecorView();
        if (view == null) {
            MmiLog.error(TAG, "addWindowFlags, view is null");
            return;
        }
        int visibility = view.getSystemUiVisibility();
        // OR-ing keeps the visibility flags already set on the decor view.
        view.setSystemUiVisibility(visibility | 0x01000000);
        if (hasCustomTitle) {
            MmiLog.info(TAG, "addWindowFlags, set title center");
            // setFeatureInt inflates the title layout, so text_title can only be found after this
            // call.
            window.setFeatureInt(status, R.layout.title);
            TextView ctView = findViewById(R.id.text_title);
            if (ctView != null) {
                ctView.setText(getTitle());
            }
        }
    }

    /**
     * The custom title view replaces the window's own, so a title set at runtime is shown there too.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // When no custom title was installed the lookup finds nothing and only the platform title
        // changes.
        TextView ctView = findViewById(R.id.text_title);
        if (ctView != null) {
            ctView.setText(title);
        }
    }

    protected void showUncompletedToast() {
        MmiLog.info(TAG, "showUncompletedToast");
        MmiCommonUtil.showToast(this, R.string.test_uncomplete, Toast.LENGTH_SHORT);
    }

    protected void showExitMmiToast() {
        MmiLog.warn(TAG, "showExitMmiToast");
        // The reset is scheduled before the toast, so the count returns to zero
        // FORCE_QUIT_ACTION_DELAY_TIME after the first press.
        mHandler.sendEmptyMessageDelayed(MSG_HOME_KEY_PRESSED_TIMEOUT, FORCE_QUIT_ACTION_DELAY_TIME);
        MmiCommonUtil.showToast(this, R.string.exit_mmitest, Toast.LENGTH_SHORT);
    }

    protected void pressHomeKeyDown() {
        mKeyClickedTimes++;
        MmiLog.info(TAG, "pressHomeKeyDown, mKeyClickedTimes: ", mKeyClickedTimes);
        // First press shows the exit toast and starts the reset timer; a second press before the
        // timer fires quits MMI; any other count resets to zero.
        switch (mKeyClickedTimes) {
            case MmiConstants.KEY_CLICKED_ONCE:
                showExitMmiToast();
                break;
            case MmiConstants.KEY_CLICKED_TWICE:
                forceQuitMmi();
                break;
            default:
                mKeyClickedTimes = 0;
                break;
        }
    }

    protected void longPressFunctionKeyDown() {
        MmiLog.info(TAG, "longPressFunctionKeyDown");
        forceQuitMmi();
    }

    /**
     * End this test item and quit the MMI test
     */
    private void forceQuitMmi() {
        MmiLog.info(TAG, "forceQuitMmi");
        // The item's duration is reported before the activity finishes.
        stopTestItem();
        // Result 2 differs from the RESULT_CANCELED set by goBackTestItem, so the caller can tell
        // a forced quit from a step back.
        setResult(2);
        finish();
    }

    /**
     * Modify this function to override what actions when power key is pressed.
     */
    protected void pressPowerKeyDown() {
        MmiLog.warn(TAG, "pressPowerKeyDown");
    }

    /**
     * Must call this function whenever goes back/next the test / exits MMI
     */
    protected void stopTestItem() {
        MmiLog.info(TAG, "stopTestItem");
        // True only for the first call after onCreateCommon, since this block changes mStartTime.
        if (mStartTime == mPreStartTime) {
            MmiCommonUtil.sendItemIntervalToBigData(mStartTime, System.currentTimeMillis(),
                    this.getClass().getSimpleName());
            mStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Override this function to move on to the next test item.
     */
    protected void startNextTestItem() {
        MmiLog.info(TAG, "startNextTestItem");
    }

    /**
     * Shows the call state hint toast.
     */
    protected void showCallStateHint() {
        MmiLog.info(TAG, "showCallStateHint");
        MmiCommonUtil.showToast(this, R.string.call_state_toast, Toast.LENGTH_SHORT);
    }

    /**
     * Modify this function to override the condition which let goBackTestItem work,
     * by default going back is always allowed.
     *
     * @return boolean
     */
    protected boolean isReadyToGoBack() {
        return true;
    }

    protected void goBackTestItem() {
        // When the subclass says it is not ready, the item stays open and a toast explains why.
        if (isReadyToGoBack()) {
            MmiLog.warn(TAG, "goBackTestItem, test item canceled: ", this.getClass().getSimpleName());
            stopTestItem();
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            showNotReadyToast();
        }
    }

    protected int getMinDistanceForFling(boolean isForward) {
        // Forward and backward flings use separate distance thresholds; subclasses can override
        // this to change either.
        if (isForward) {
            return MmiPropertyManager.getFlingActionThreshold(MmiPropertyManager.FlingActionThreshold.FLING_MIN_DISTANCE_FORWARD);
        }
        return MmiPropertyManager.getFlingActionThreshold(MmiPropertyManager.FlingActionThreshold.FLING_MIN_DISTANCE_BACKWARD);
    }

    protected void processScreenFoldingState() {
        checkScreenFoldingState();
    }

    protected void checkScreenFoldingState() {
        boolean isFoldAble = HwFoldScreenManagerEx.isFoldable();
        boolean isMmiSingleTest = MmiCommonUtil.isMmiSingleTest();
        MmiLog.info(TAG, "checkScreenFoldingState, isFoldAble: ", isFoldAble, " isMmiSingleTest: ", isMmiSingleTest);
        // Fold tracking runs only on foldable devices and not in single-test mode.
        if (isFoldAble && !isMmiSingleTest) {
            initScreenFoldingState();
        }
    }

    protected void screenFoldingStateNotMatch() {
        MmiLog.error(TAG, "screenFoldingStateNotMatch, screen folding state not match.");
        stopTestItem();
        // The failure is recorded before the dialog appears, so it holds even if the dialog cannot
        // be built.
        MmiItemManager.setTestResult(BaseActivity.this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        screenFoldingStateNotMatchShowDialog();
    }

    private void screenFoldingStateMatch() {
        if (mScreenFoldingErrorDialog == null) {
            MmiLog.error(TAG, "screenFoldingStateMatch, screen folding error dialog is null.");
            return;
        }
        MmiCommonUtil.showDialog(mScreenFoldingErrorDialog, false);
    }

    protected final void screenFoldingStateNotMatchShowDialog() {
        // initDialog returns an Optional; an empty one leaves the field null, so the title is set
        // only on a built dialog and creation is tried again on the next mismatch.
        if (mScreenFoldingErrorDialog == null) {
            mScreenFoldingErrorDialog = MmiCommonUtil.initDialog(BaseActivity.this,
                    getString(R.string.screen_folding_state_error), getString(R.string.alert_dialog_confirm), null)
                    .orElse(null);
            if (mScreenFoldingErrorDialog != null) {
                mScreenFoldingErrorDialog.setTitle(getString(R.string.mmitest_notice));
            }
        }
        MmiCommonUtil.showDialog(mScreenFoldingErrorDialog, true);
    }

    private boolean hasWindowTitle(Window window) {
        TypedArray array;
        if (window == null) {
            return false;
        }
        // The style attribute read below defaults to true, so a missing value means no title.
        array = window.getWindowStyle();
        if (array == null) {
            return false;
        }
        // index 3 is the windowNoTitle attribute of the window style
        return !array.getBoolean(3, true);
    }

    private void showNotReadyToast() {
        MmiLog.info(TAG, "showNotReadyToast");
        MmiCommonUtil.showToast(this, R.string.item_not_ready, Toast.LENGTH_SHORT);
    }

    private boolean isFlingActionSatisfied(MotionEvent startEvent, MotionEvent endEvent,
                                           float velocityX, float velocityY, boolean isForward) {
        int orientation = getResources().getConfiguration().orientation;
        // Landscape measures movement along y with velocityY; portrait uses x with velocityX.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return isDistanceAndVelocitySatisfied(startEvent.getY(), endEvent.getY(), velocityY, isForward);
        }
        return isDistanceAndVelocitySatisfied(endEvent.getX(), startEvent.getX(), velocityX, isForward);
    }

    private boolean isDistanceAndVelocitySatisfied(float start, float end, float velocity, boolean isForward) {
        int minDistance = getMinDistanceForFling(isForward);
        // Distance must exceed the threshold and speed must lie strictly between the min and max;
        // e.g. with min distance 100, a 150-pixel move at a speed inside the range passes, a
        // 100-pixel move does not.
        return end - start > minDistance
                && Math.abs(velocity)
                > MmiPropertyManager.getFlingActionThreshold(MmiPropertyManager.FlingActionThreshold.FLING_MIN_VELOCITY)
                && Math.abs(velocity)
                < MmiPropertyManager.getFlingActionThreshold(MmiPropertyManager.FlingActionThreshold.FLING_MAX_VELOCITY);
    }

    private void initScreenFoldingState() {
        // Without the property, the -1 default leaves fold tracking off and nothing is registered.
        mInitScreenFoldingState = MmiPropertyManager.getInitScreenFoldingState(-1);
        MmiLog.debug(TAG, "initScreenFoldingState, initial screen folding state: ", mInitScreenFoldingState);
        if (mInitScreenFoldingState == -1) {
            return;
        }
        // Registering first catches changes after this point; the comparison that follows catches
        // a device already in another state at start.
        HwFoldScreenManagerEx.registerFoldableState(mFoldingStateListener, 1);
        compareSystemScreenFoldingState();
    }

    private void compareSystemScreenFoldingState() {
        int systemFoldingState = HwFoldScreenManagerEx.getFoldableState();
        MmiLog.debug(TAG, "compareSystemScreenFoldingState, system folding state: ", systemFoldingState,
                " init state: ", mInitScreenFoldingState);
        // Only a mismatch is posted here; a match needs no message, since no dialog exists yet to
        // hide.
        if (mInitScreenFoldingState != systemFoldingState) {
            mHandler.sendEmptyMessage(MSG_SCREEN_FOLDING_STATE_NOT_MATCH);
        }
    }
}
