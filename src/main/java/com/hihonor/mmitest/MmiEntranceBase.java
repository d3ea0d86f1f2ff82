/*
 * Base activity behind every MMI entry point, driving a chain of test activities. onCreate records
 * the application context and the running flag, restores a saved item index, and posts a delayed
 * message that launches the welcome screen for a result. Each result that comes back through
 * onActivityResult picks the next step: -1 or 0 asks MmiItemManager for the next item class, and 2
 * finishes the application. The current item index lives in MmiItemManager and is saved across
 * recreation. Subclasses may override startInstrumentsAutoTest and schedule it with
 * startInstrumentTestDelay, sharing the same handler.
 */
package com.hihonor.mmitest;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.items.MmiResult;
import com.hihonor.mmitest.items.WelcomeScreen;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiLog;

public class MmiEntranceBase extends BaseActivity {
    private static final String TAG = "MmiEntranceBase";

    /**
     * Message id that makes the handler call startWelcomeScreen.
     */
    private static final int MSG_START_WELCOME_SCREEN = 0;

    /**
     * Message id that makes the handler call startInstrumentsAutoTest, which subclasses override.
     */
    private static final int MSG_START_INSTRUMENT_AUTO_TEST = 1;

    /**
     * Delay in milliseconds before the welcome screen is launched. Because it is posted from
     * onCreate, a subclass's onCreate code after super.onCreate always runs before the launch.
     */
    private static final long SWITCH_WELCOME_SCREEN_DELAY_TIME = 20L;

    /**
     * Bundle key under which onSaveInstanceState stores the MmiItemManager index and onCreate
     * reads it back.
     */
    private static final String KEY_CURRENT_TEST = "outStateCurrentTest";

    /**
     * One request code is used for the welcome screen and for every test item, so onActivityResult
     * branches on the result code alone.
     */
    private static final int REQUEST_CODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // save application context
        MmiCommonUtil.setAppContext(this.getApplicationContext());

        // true means mmi running
        MmiCommonUtil.setMmiRunningState(true);
        MmiCondition.setMmiTestEnvironment(this.getApplicationContext());
        // A bundle is only present on recreation; the index it holds was written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            int currentItem = savedInstanceState.getInt(KEY_CURRENT_TEST);
            // restore current test item
            MmiItemManager.setCurrentItemIndex(currentItem);
        }

        // Posted on every create, including recreation, so a fresh welcome screen launch is always
        // queued.
        mMmiHandler.sendEmptyMessageDelayed(MSG_START_WELCOME_SCREEN, SWITCH_WELCOME_SCREEN_DELAY_TIME);
    }

    /**
     * Created with the no-argument constructor during field initialization, so it uses the looper
     * of the thread that builds the activity. It dispatches the two message ids; any other id is
     * only logged.
     */
    private Handler mMmiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, msg id: ", msg.what);
            switch (msg.what) {
                case MSG_START_WELCOME_SCREEN:
                    startWelcomeScreen();
                    break;
                case MSG_START_INSTRUMENT_AUTO_TEST:
                    startInstrumentsAutoTest();
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage fail, not support this message");
                    break;
            }
        }
    };

    /*
     * this function intercepts key events.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.debug(TAG, "onKeyDown, do nothing");
        return true;
    }

    /*
     * this function intercepts touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return true;
    }

    /*
     * this function intercepts fling events.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        MmiLog.debug(TAG, "onFling, not allowed, do nothing");
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MmiLog.info(TAG, "onSaveInstanceState");
        // With a null bundle, both the superclass save and the index write are skipped.
        if (outState != null) {
            super.onSaveInstanceState(outState);
            outState.putInt(KEY_CURRENT_TEST, MmiItemManager.getCurrentItemIndex());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MmiLog.info(TAG, "onActivityResult, result code: ", resultCode);
        // -1 and 0 are the platform's RESULT_OK and RESULT_CANCELED; 2 has no platform constant
        // here. Each handled case first cancels any queued welcome or auto-test launch, so it
        // cannot open over the item started next. OK passes true to startNextTestItem and canceled
        // passes false.
        switch (resultCode) {
            case -1:
                removeEmptyMessages();
                startNextTestItem(true);
                break;

            case 0:
                removeEmptyMessages();
                startNextTestItem(false);
                break;

            case 2:
                // finish or exit mmi application
                removeEmptyMessages();
                MmiCommonUtil.finishApplication(this);
                break;

            default:
                // do not support this action now
                MmiLog.error(TAG, "onActivityResult, resultCode not support");
                break;
        }
    }

    @Override
    protected void processScreenFoldingState() {
        // do nothing when the screen folding state changes
        MmiLog.info(TAG, "processScreenFoldingState.");
    }

    /**
     * Rejects zero or negative delays with a log instead of running at once. For example, 100
     * posts MSG_START_INSTRUMENT_AUTO_TEST, and the handler calls the subclass's
     * startInstrumentsAutoTest about 100 ms later, unless a result arrives first and
     * removeEmptyMessages cancels it.
     */
    protected void startInstrumentTestDelay(long timeDelay) {
        if (timeDelay <= 0) {
            MmiLog.error(TAG, "startInstrumentTestDelay abort, delay time is negative");
            return;
        }
        mMmiHandler.sendEmptyMessageDelayed(MSG_START_INSTRUMENT_AUTO_TEST, timeDelay);
    }

    /**
     * Default hook does nothing; subclasses that schedule an instrument test override it.
     */
    protected void startInstrumentsAutoTest() {
        MmiLog.info(TAG ,"startInstrumentsAutoTest, default action do nothing, just return");
    }

    private void startWelcomeScreen() {
        MmiLog.info(TAG ,"startWelcomeScreen");
        // before launching test items , make sure that the current item point to Welcome Screen.
        MmiItemManager.setCurrentItemIndex(0);
        Intent intent = new Intent();
        intent.setClassName(this, WelcomeScreen.class.getName());
        try {
            // Started for a result so that closing the welcome screen drives onActivityResult and
            // the item sequence. If the activity is missing, the failure is only logged and no
            // item is started.
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            MmiLog.error(TAG, "startWelcomeScreen fail, activity not found");
        }
    }

    /**
     * Asks MmiItemManager for the next class name, passing the flag through unchanged. An empty or
     * null name ends the whole application. The MmiResult screen is started without a result and
     * this activity finishes, which closes the loop. Any other item is started for a result so its
     * outcome comes back here.
     */
    private void startNextTestItem(boolean isFromPreviousTest) {
        MmiLog.info(TAG, "startNextTestItem, isFromPreviousTest: ", isFromPreviousTest);
        String className = MmiItemManager.getTestItem(isFromPreviousTest);
        if (TextUtils.isEmpty(className)) {
            MmiLog.error(TAG, "startNextTestItem, className is empty and exit mmi test");
            MmiCommonUtil.finishApplication(this);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(this, className);
        try {
            if (MmiResult.class.getName().equals(className)) {
                MmiLog.info(TAG, "startNextTestItem, test result activity started");
                startActivity(intent);
                finish();
            } else {
                startActivityForResult(intent, REQUEST_CODE);
            }
        } catch (ActivityNotFoundException e) {
            MmiLog.error(TAG, "startNextTestItem failed. Activity not found: ", className);
            // A missing item class shows a toast, and no further item is launched from this call.
            MmiCommonUtil.showToast(this, R.string.test_item_not_found, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Clears both kinds of pending handler message, so a delayed welcome or instrument launch
     * cannot fire after a result has already moved the sequence on.
     */
    private void removeEmptyMessages() {
        mMmiHandler.removeMessages(MSG_START_WELCOME_SCREEN);
        mMmiHandler.removeMessages(MSG_START_INSTRUMENT_AUTO_TEST);
    }
}
