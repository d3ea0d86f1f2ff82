/*
 * Runs a timed batch of hardware self-tests in the background and then shows a pass list and a
 * fail list. onCreate takes a screen wake lock, starts listening for call state, and picks the
 * gravity, FM and mic-silence items that the item manager has configured. A dedicated thread
 * builds a thread pool and hands each ready item to it. Meanwhile the main-thread handler counts
 * seconds on screen. When the count runs out, the handler stops the pool, resets the items, and
 * builds the result lists and QR code from the items' error codes. It moves on to the next test
 * item only when every item passed.
 */
package com.hihonor.mmitest.items;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.android.hardware.fmradio.FmConfig;
import com.hihonor.android.hardware.fmradio.FmReceiver;
import com.hihonor.android.hardware.fmradio.FmRxEvCallbacksAdaptor;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.model.MmiItem;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;
import com.hihonor.mmitest.utils.MmiQrCode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity for the automatic test run, shown once per run. The back action and the power key are
 * blocked so that the timed run cannot be left early.
 */
public class InstrumentsAutoTest extends BaseActivity {
    private static final String TAG = "InstrumentsAutoTest";

    /**
     * Result value from the native gravity self-test that counts as a pass. The static nested
     * GravityAutoTest reads it.
     */
    private static final int GRAVITY_SELF_TEST_SUCCESS = 0;

    private static final int MSG_TIME_UPDATE = 0;

    private static final int MSG_CHECK_TEST_RESULT = 1;

    /**
     * Pause in milliseconds between two amplitude samples in the mic-silence loop.
     */
    private static final long GET_AMPLITUDE_DELAY_TIME = 20;

    private static final long UPDATE_TIME_AND_RESULT_DELAY_TIME = 1000;

    // define the auto test duration 30 seconds
    private static final int AUTO_TEST_DURATION = 30;

    /**
     * Item state set on a background item just before it is handed to the pool.
     */
    private static final int CMD_START = 1;

    /**
     * Starting capacity of the result lists and the mic list. The lists still grow past it if
     * needed.
     */
    private static final int INIT_SIZE = 4;

    private static final String MMI_AUTO_TEST_WAKELOCK = "HwMMITest_AUTO_TEST";

    private static final String MIC_TEST_CONTENT = "mic_test_content";

    /**
     * Display strings for passing items, which back the green list adapter. They are filled only
     * in processAutoCheckResult.
     */
    private List<String> mTestPassItems = new ArrayList<>(INIT_SIZE);

    private List<String> mTestFailItems = new ArrayList<>(INIT_SIZE);

    /**
     * Items picked for this run. initAutoCheckItem fills the list on the main thread before
     * mThread starts. After that, the worker thread, shutdownThreadPool and processAutoCheckResult
     * only read it.
     */
    private LinkedList<MmiBackgroundItem> mBackgroundAutoTestItems = new LinkedList<>();

    /**
     * Seconds shown so far. The handler shows the current value and then increments it.
     */
    private int mLoadTime = 0;

    private TextView mTextWait = null;

    private ThreadPoolExecutor mThreadPool = null;

    private TelephonyManager mTelephonyManager = null;

    /**
     * Set by the call-state listener on the main thread and read by the mic-silence item on a pool
     * thread. It is volatile so that the pool thread sees the write.
     */
    private volatile boolean mIsPhoneEverRing = false;

    private PowerManager.WakeLock mScreenWakeLock = null;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the activity, which is the UI thread. Everything that touches views runs here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, msg is null");
                return;
            }
            switch (msg.what) {
                // One timer tick per second. The tick needs mTextWait, so it does nothing if the
                // layout failed to load.
                case MSG_TIME_UPDATE:
                    MmiLog.info(TAG, "handleMessage, time update");

                    if (mTextWait == null) {
                        MmiLog.error(TAG, "handleMessage, mTextWait is null");
                        return;
                    }
                    // Post-increment: the text shows the old value, then mLoadTime grows by one,
                    // so the screen counts 0, 1, … 30.
                    mTextWait.setText(
                        String.format(
                            Locale.ENGLISH,
                            getString(R.string.instruments_auto_test_time),
                            mLoadTime++
                        )
                    );

                    // Worked example: after 30 is shown, mLoadTime becomes 31, which exceeds
                    // AUTO_TEST_DURATION. No further tick is posted, and the result check runs one
                    // second later, about 31 seconds after the start.
                    if (mLoadTime <= AUTO_TEST_DURATION) {
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE, UPDATE_TIME_AND_RESULT_DELAY_TIME);
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_TEST_RESULT, UPDATE_TIME_AND_RESULT_DELAY_TIME);
                    }
                    break;
                // End of the run. The pool must be stopped and the items reset before the results
                // are read, so that no item is still changing its state while the lists are built.
                case MSG_CHECK_TEST_RESULT:
                    MmiLog.info(TAG, "handleMessage, check test result");
                    shutdownThreadPool();
                    MmiItemManager.setTestFinished();
                    // Only a full pass with both list views present goes on to the next item.
                    // Otherwise the activity stays on the result screen.
                    boolean isAutoTestSuccess = processAutoCheckResult();
                    if (isAutoTestSuccess) {
                        startNextTestItem();
                    }
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage fail, invalid message");
                    break;
            }
        }
    };

    /**
     * A single Thread object held in a field, so it can be started at most once per activity
     * instance. It only builds the pool and submits items, which keeps that work off the UI
     * thread.
     */
    private Thread mThread = new Thread("MMIInstrumentThread") {
        @Override
        public void run() {
            startProcessBackgroundItem();
        }
    };

    /**
     * Any call-state change other than idle, whether ringing or off-hook, marks the run as
     * disturbed. The mic-silence item later turns that mark into its own error code.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                MmiLog.error(TAG, "onCallStateChanged, phone call is coming when instruments are testing");
                mIsPhoneEverRing = true;
            }
        }
    };

    /**
     * A failed setup is reported as a software error and the run is marked finished. The activity
     * does not close by itself in that case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int errorCode = initParameters();
        if (errorCode == 0) {
            MmiLog.info(TAG, "onCreate, init test parameter success");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            MmiItemManager.setTestFinished();
        }
    }

    @Override
    protected void screenFoldingStateNotMatch() {
        MmiLog.error(TAG, "screenFoldingStateNotMatch.");
        screenFoldingStateNotMatchShowDialog();
    }

    /**
     * Cleanup for every exit path: stop the pool, drop pending timer messages so the handler
     * cannot touch a destroyed activity, stop listening for calls, and let the screen turn off.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        shutdownThreadPool();
        mHandler.removeCallbacksAndMessages(null);
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        releaseWakeLock();
    }

    /**
     * Key repeats are swallowed so that holding a key triggers at most one action, and the power
     * key is consumed so that the screen stays on during the run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            MmiLog.error(TAG, "onKeyDown, power key is not allowed");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The super call comes first; isTestFinished then decides whether to close with RESULT_OK or
     * to show the "not completed" toast.
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            // The wake lock taken in initParameters is released here, or in onDestroy when the
            // activity ends another way.
            releaseWakeLock();
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Removes both timer messages so that no tick or result check fires after the test has been
     * stopped.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        mHandler.removeMessages(MSG_TIME_UPDATE);
        mHandler.removeMessages(MSG_CHECK_TEST_RESULT);
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } else {
            MmiLog.error(TAG, "stopTestItem, mTelephonyManager is null");
        }
    }

    /**
     * Overridden as a log-only no-op so that going back cannot interrupt the timed run.
     */
    @Override
    protected void goBackTestItem() {
        MmiLog.warn(TAG, "goBackTestItem, not allowed");
    }

    /**
     * Order matters here. The wake lock and layout come first, because the handler tick needs
     * mTextWait. Listening starts before any item runs, so that a call during the test is seen.
     * Returns 0 on success; an empty item list counts as success and finishes at once.
     */
    private int initParameters() {
        getWakeLock();
        setContentView(R.layout.capacitance_test);
        mTextWait = findViewById(R.id.capacitance_time);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Both are needed later without further null checks. The wake lock taken above stays held
        // and is released in onDestroy.
        if (mTextWait == null || mTelephonyManager == null) {
            MmiLog.error(TAG, "initParameters, mTextWait or mTelephonyManager is null");
            return MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
        }

        MmiLog.info(TAG, "initParameters");
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // initAutoCheckItem returns true when nothing was picked, so this branch ends the run
        // without starting the thread or the timer.
        if (initAutoCheckItem()) {
            MmiLog.warn(TAG, "initParameters, test item queue is empty, no background item will be tested");
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            // A crash in the submitting thread is only logged, so the timer still runs and the
            // result check still reports whatever state the items reached.
            mThread.setUncaughtExceptionHandler((thread, exception) -> MmiLog.error(TAG,
                "uncaughtException, instrument thread gets exception"));
            mThread.start();
            mHandler.sendEmptyMessage(MSG_TIME_UPDATE);
        }
        return 0;
    }

    /**
     * A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on for the
     * whole run. If PowerManager is missing, mScreenWakeLock stays null and releaseWakeLock skips
     * it.
     */
    private void getWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) {
            MmiLog.error(TAG, "getWakeLock failed, powerManager is null");
            return;
        }

        // The lock is created without a timeout, so it is held until releaseWakeLock runs.
        mScreenWakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
            MMI_AUTO_TEST_WAKELOCK);

        mScreenWakeLock.acquire();
        MmiLog.info(TAG, "getWakeLock");
    }

    /**
     * isHeld guards against a second release, because both startNextTestItem and onDestroy may
     * call this.
     */
    private void releaseWakeLock() {
        MmiLog.info(TAG, "releaseWakeUpScreen");
        if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
            mScreenWakeLock.release();
        }
    }

    /**
     * Runs on mThread. It builds the pool that executes the items as Runnables, then submits each
     * item whose test condition is ready. An item that is not ready is never run, so it keeps
     * whatever state and error code it already had when the results are read.
     */
    private void startProcessBackgroundItem() {
        MmiLog.info(TAG, "startProcessBackgroundItem");

        // blocking queue that holds tasks waiting for an idle thread
        BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(20);

        // user-defined ThreadFactory
        ThreadFactory threadFactory = runnable -> {
            Thread resultThread = new Thread(runnable, "MmiAutoTestBackgroundThread");
            resultThread.setUncaughtExceptionHandler((thread, exception) -> MmiLog.error(TAG,
                "startProcessBackgroundItem, exception thread: ",
                thread == null ? "" : thread.getName()));
            return resultThread;
        };

        // user-defined RejectedExecutionHandler
        RejectedExecutionHandler executionHandler = (runnable, executor) -> MmiLog.error(TAG,
            "startProcessBackgroundItem, rejected thread: ",
            runnable == null ? "" : runnable.toString());

        // init thread pool
        mThreadPool = new ThreadPoolExecutor(MmiConstants.MMI_THREAD_POOL_CORE_SIZE,
            MmiConstants.MMI_THREAD_POOL_MAX_SIZE, MmiConstants.MMI_THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            blockingQueue, threadFactory, executionHandler);

        // The items are submitted in list order: gravity, FM, then mic silence, for whichever of
        // them were picked.
        for (MmiBackgroundItem item : mBackgroundAutoTestItems) {
            if (item == null) {
                MmiLog.error(TAG, "startProcessBackgroundItem, item is null");
                continue;
            }

            try {
                MmiLog.info(TAG, "startProcessBackgroundItem, "
                    + "the background test items will be executed: ", item.toString());

                // The state is set before execute so that the item already reads as started when
                // the pool thread picks it up.
                if (item.isTestConditionReady()) {
                    item.setItemState(CMD_START);
                    mThreadPool.execute(item);
                }
            } catch (RejectedExecutionException e) {
                // A rejected item is marked as failed with a software error, so it shows up in the
                // fail list instead of hanging.
                MmiLog.error(TAG, "startProcessBackgroundItem, item execute rejected: ", item.toString());
                item.updateTestItemInfo(item, MmiConstants.STATE_TEST_FAIL, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            }
        }
    }

    /**
     * Called from the result check and from onDestroy. mThreadPool is null if mThread never got as
     * far as building the pool.
     */
    private void shutdownThreadPool() {
        if (mThreadPool == null) {
            MmiLog.error(TAG, "shutdownThreadPool, mThreadPool is null");
            return;
        }

        // A pool that has already terminated needs no second reset, so a later onDestroy after the
        // result check stops here.
        if (mThreadPool.isTerminated()) {
            MmiLog.warn(TAG, "shutdownThreadPool, thread pool has been terminated");
            return;
        }

        MmiLog.info(TAG, "shutdownThreadPool, start reset background test condition");
        // The reset comes before shutdownNow so that each item can stop its own hardware: FM
        // disables the receiver, and mic silence stops playback and restores the audio parameters.
        // It is not left to the interrupt alone.
        for (MmiBackgroundItem item : mBackgroundAutoTestItems) {
            if (item != null) {
                item.reset();
            }
        }

        MmiLog.info(TAG, "shutdownThreadPool, try to shutdown thread pool now");
        // shutdownNow interrupts running items and drops queued ones, so items still sleeping
        // inside their test are cut short.
        try {
            mThreadPool.shutdownNow();
        } catch (SecurityException e) {
            MmiLog.error(TAG, "shutdownThreadPool, shutdownNow occurs error, not allowed");
        }
    }

    /**
     * Picks items by their configured titles, in a fixed order. Returns true when nothing was
     * picked. The MicSilenceAutoTest constructor already sets up audio here, on the UI thread.
     */
    private boolean initAutoCheckItem() {
        if (MmiItemManager.isAutoTestItemExist(ItemConstant.GRAVITY_SENSOR_TEST.getItemTitle())) {
            mBackgroundAutoTestItems.add(new GravityAutoTest(ItemConstant.GRAVITY_SENSOR_TEST));
        }

        if (MmiItemManager.isAutoTestItemExist(ItemConstant.FM_TEST.getItemTitle())) {
            mBackgroundAutoTestItems.add(new FmAutoTest(ItemConstant.FM_TEST));
        }

        if (isMicSilenceAutoTestNeeded()) {
            mBackgroundAutoTestItems.add(new MicSilenceAutoTest(ItemConstant.MIC_AUTO_TEST));
        }

        // true means empty, which initParameters treats as "nothing to run".
        return mBackgroundAutoTestItems.isEmpty();
    }

    /**
     * True if any of the six mic-related items is configured. Each check after the first is
     * skipped once the result is already true.
     */
    private boolean isMicSilenceAutoTestNeeded() {
        boolean isMicSilenceAutoTestNeeded = MmiItemManager.isAutoTestItemExist(
            ItemConstant.MAIN_MIC_TEST.getItemTitle());
        isMicSilenceAutoTestNeeded = isMicSilenceAutoTestNeeded
            || MmiItemManager.isAutoTestItemExist(ItemConstant.SLAVE_MAIN_MIC_TEST.getItemTitle());
        isMicSilenceAutoTestNeeded = isMicSilenceAutoTestNeeded
            || MmiItemManager.isAutoTestItemExist(ItemConstant.AUXILIARY_MIC_TEST.getItemTitle());
        isMicSilenceAutoTestNeeded = isMicSilenceAutoTestNeeded
            || MmiItemManager.isAutoTestItemExist(ItemConstant.SLAVE_AUXILIARY_MIC_TEST.getItemTitle());
        isMicSilenceAutoTestNeeded = isMicSilenceAutoTestNeeded
            || MmiItemManager.isAutoTestItemExist(ItemConstant.FIFTH_MIC_TEST.getItemTitle());
        isMicSilenceAutoTestNeeded = isMicSilenceAutoTestNeeded
            || MmiItemManager.isAutoTestItemExist(ItemConstant.MULTI_MIC_TEST.getItemTitle());
        return isMicSilenceAutoTestNeeded;
    }

    /**
     * Replaces the countdown layout with the result layout, then sorts the items by error code. It
     * returns true only if every item has code 0 and both list views exist.
     */
    private boolean processAutoCheckResult() {
        MmiLog.info(TAG, "processAutoCheckResult");

        boolean isAutoTestSuccess = true;
        // This must run before findViewById below, because the result lists and QR views live only
        // in this layout.
        setContentView(R.layout.instruments_auto_test);

        for (MmiBackgroundItem item : mBackgroundAutoTestItems) {
            if (item == null) {
                MmiLog.error(TAG, "processAutoCheckResult, item is null");
                continue;
            }
            // Error code 0 means pass, whatever the item's state field says. A failed item adds a
            // second line with the error code.
            if (item.getItemErrorCode() == 0) {
                mTestPassItems.add(item.getItemTitle() + " : Pass");
            } else {
                mTestFailItems.add(item.getItemTitle() + " : failed"
                    + System.lineSeparator() + getString(R.string.error_code)
                    + Integer.toString(item.getItemErrorCode()).toUpperCase(Locale.ENGLISH));
                isAutoTestSuccess = false;
            }
        }

        MmiLog.info(TAG, "processAutoCheckResult, pass items: ", mTestPassItems,
            ", fail items: ", mTestFailItems);

        // The QR code is built from the whole item list, both passes and failures.
        MmiQrCode.showQrCodeImage(this, mBackgroundAutoTestItems, R.id.test_qrcodeimage, R.id.qr_error_notice);

        // A missing view returns false even when every item passed, so the run does not advance on
        // a broken layout.
        ListView displayPassItemList = findViewById(R.id.item_pass);
        if (displayPassItemList == null) {
            MmiLog.error(TAG, "processAutoCheckResult, displayPassItemList is null");
            return false;
        }
        displayPassItemList.setBackgroundColor(Color.GREEN);
        ArrayAdapter<String> passItemsAdapter = new ArrayAdapter<>(
            this, android.R.layout.simple_list_item_1, mTestPassItems);
        displayPassItemList.setAdapter(passItemsAdapter);

        ListView displayFailedItemList = findViewById(R.id.item_failed);
        if (displayFailedItemList == null) {
            MmiLog.error(TAG, "processAutoCheckResult, displayFailedItemList is null");
            return false;
        }
        displayFailedItemList.setBackgroundColor(Color.RED);
        ArrayAdapter<String> failItemsAdapter = new ArrayAdapter<>(
            this, android.R.layout.simple_list_item_1, mTestFailItems);
        displayFailedItemList.setAdapter(failItemsAdapter);

        // false here keeps the activity on the result screen instead of calling startNextTestItem.
        return isAutoTestSuccess;
    }

    /**
     * Gravity sensor self-test, run on a pool thread. The state is set to testing first, then the
     * native self-test is started and the thread waits for the delay the native layer reports.
     * Only after that wait is the result read.
     */
    private static class GravityAutoTest extends MmiBackgroundItem {
        private static final String TAG = "InstrumentsAutoTest_GravityAutoTest";

        private GravityAutoTest(ItemConstant itemConstant) {
            super(itemConstant);
        }

        @Override
        public void startProcess() {
            MmiLog.info(TAG, "startProcess, gravity auto test start");

            // Until the self-test answers, the item carries a "not completed" code, so an
            // interrupted run reports that code and not a pass.
            updateTestItemInfo(this, MmiConstants.STATE_TEST_TESTING,
                MmiErrorCode.GRAVITY_SELF_TEST_NOT_COMPLETED, null);

            // The fixed arguments are passed unchanged to the native layer, and the same first
            // argument is used for the delay and result queries below.
            MmiNativeManager.startSensorSelfTest(1, 1);

            int delayTime = MmiNativeManager.getSensorSelfTestDelayTime(1);
            MmiLog.info(TAG, "startProcess, delayTime: ", delayTime);
            MmiCommonUtil.sleep(delayTime);

            int gravityTestResult = MmiNativeManager.getSensorSelfTestResult(1);
            MmiLog.info(TAG, "startProcess, gravityTestResult: ", gravityTestResult);

            // Only the success value counts as a pass. Any other result maps to
            // GRAVITY_SELF_TEST_ERROR.
            if (gravityTestResult == GRAVITY_SELF_TEST_SUCCESS) {
                updateTestItemInfo(this, MmiConstants.STATE_TEST_SUCCESS, 0, null);
            } else {
                updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, MmiErrorCode.GRAVITY_SELF_TEST_ERROR, null);
            }
            MmiLog.info(TAG, "startProcess, gravity auto test end");
        }
    }

    /**
     * FM receive test. It tunes the high channel, and the tune callback then tunes the low
     * channel. The test passes only if both callbacks arrive within CHANNEL_SEARCH_TIME. The
     * callback fields are written on the receiver's callback thread and read on the pool thread
     * after the sleep.
     */
    private static class FmAutoTest extends MmiBackgroundItem {
        private static final String TAG = "InstrumentsAutoTest_FmAutoTest ";

        /**
         * Scale between the frequency values kept here and the value passed to setStation. For
         * example, 10700 × 10 gives 107000 sent to the receiver, and a callback value of 107000 /
         * 10 gives back 10700.
         */
        private static final int FM_FREQUENCE_RATE = 10;

        /**
         * Channel values are kept in units of 0.01 MHz: this one is 107.00 MHz and FREQUENCY_LOW
         * is 88.00 MHz.
         */
        private static final int FREQUENCY_HIGH = 10700;

        private static final int FREQUENCY_LOW = 8800;

        private static final int MAX_REPEAT_TUNE_TIME = 3;

        private static final String FM_RADIO_DEVICE_FD_STRING = "/dev/radio0";

        /**
         * The band limits use the same unit as setStation, so both tuned values, 88000 and 107000,
         * lie between 87000 and 108000.
         */
        private static final int MIN_FREQ = 87000;

        private static final int MAX_FREQ = 108000;

        // wait time for the tune callbacks
        private static final long CHANNEL_SEARCH_TIME = 3000;

        private static final int DEFAULT_MIN_CHANNEL_FREQ = 8700;

        private static final int DEFAULT_MAX_CHANNEL_FREQ = 10800;

        private boolean mIsDeviceEnabled = false;

        private boolean mIsFrequencyLowResult = false;

        private boolean mIsFrequencyHighResult = false;

        /**
         * The channel to tune next, or to retry. It starts high and the callback moves it to low.
         */
        private int mCurrentFrequency = FREQUENCY_HIGH;

        /**
         * Retry budget for callbacks that report neither expected channel. Each such callback uses
         * one retry, until the budget reaches zero.
         */
        private int mRepeatTuneTime = MAX_REPEAT_TUNE_TIME;

        /**
         * Built once per item by a field initializer and passed to enable in openFm.
         */
        private final FmConfig mFmConfiguration = buildDefaultFmConfig();

        private FmReceiver mReceiver = null;

        FmAutoTest(ItemConstant itemConstant) {
            super(itemConstant);
        }

        /**
         * Runs on a pool thread. If openFm fails it has already recorded the failure, so the
         * method returns at once. Otherwise it sends the first tune, sleeps while the callbacks
         * tune and record the results, then judges and disables the receiver.
         */
        @Override
        public void startProcess() {
            MmiLog.info(TAG, "FmAutoTest start");
            updateTestItemInfo(this, MmiConstants.STATE_TEST_TESTING, MmiErrorCode.FM_AUTO_TEST_NOT_COMPLETED, null);

            // The channel is set back to high at the start, because the callback may have left it
            // at low.
            mCurrentFrequency = FREQUENCY_HIGH;
            if (!openFm()) {
                return;
            }
            // The return value only says whether the command was sent. The actual result arrives
            // through FmRxEvRadioTuneStatus.
            boolean isTuneSuccess = tune(mCurrentFrequency * FM_FREQUENCE_RATE);
            MmiLog.info(TAG, "isTuneSuccess: ", isTuneSuccess);

            // A fixed wait and not a signal: both callbacks must arrive within 3000 ms, or the
            // item fails with FM_SEARCH_CHANNEL_FAIL.
            MmiCommonUtil.sleep(CHANNEL_SEARCH_TIME);
            if (mIsFrequencyLowResult && mIsFrequencyHighResult) {
                updateTestItemInfo(this, MmiConstants.STATE_TEST_SUCCESS, 0, null);
            } else {
                updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, MmiErrorCode.FM_SEARCH_CHANNEL_FAIL, null);
            }

            disableFm();
        }

        /**
         * Called from shutdownThreadPool on the UI thread, so that the receiver is disabled even
         * if startProcess was interrupted during its sleep.
         */
        @Override
        public void reset() {
            super.reset();
            disableFm();
        }

        /**
         * The numeric settings are passed unchanged to FmConfig; only the band limits are set from
         * the named constants.
         */
        private FmConfig buildDefaultFmConfig() {
            FmConfig config = new FmConfig();
            config.setChSpacing(1);
            config.setEmphasis(1);
            config.setRadioBand(4);
            config.setRdsStd(1);
            config.setLowerLimit(MIN_FREQ);
            config.setUpperLimit(MAX_FREQ);
            return config;
        }

        /**
         * Returns false without a receiver. Otherwise it returns whether setStation accepted the
         * command.
         */
        private boolean tune(int frequency) {
            if (mReceiver == null) {
                MmiLog.error(TAG, "tune, mReceiver is null");
                return false;
            }
            boolean isCommandSent = mReceiver.setStation(frequency);
            MmiLog.info(TAG, "tune, isCommandSent: ", isCommandSent, ", frequency: ", frequency);
            return isCommandSent;
        }

        /**
         * Drives the two-step tune. Worked example: a callback of 107000 becomes 10700, marks high
         * and tunes 88000. The next callback of 88000 becomes 8800 and marks low. Any other value
         * retunes mCurrentFrequency while retries remain.
         */
        private FmRxEvCallbacksAdaptor fmCallbacks = new FmRxEvCallbacksAdaptor() {
            public void FmRxEvRadioTuneStatus(int frequency) {
                // Integer division, so a reported frequency must be an exact multiple of 10 of the
                // expected channel to match it.
                int receivedFrequency = frequency / FM_FREQUENCE_RATE;
                MmiLog.info(TAG, "FmRxEvRadioTuneStatus, frequency: ", frequency,
                    ", receivedFrequency: ", receivedFrequency, ", mCurrentFrequency: ", mCurrentFrequency);
                // The low tune is started only from here, so the low channel is never tried unless
                // the high one was confirmed first.
                if (receivedFrequency == FREQUENCY_HIGH) {
                    mIsFrequencyHighResult = true;
                    mCurrentFrequency = FREQUENCY_LOW;
                    boolean isTuneSuccess = tune(mCurrentFrequency * FM_FREQUENCE_RATE);
                    MmiLog.info(TAG, "FmRxEvRadioTuneStatus, isTuneSuccess: ", isTuneSuccess);
                } else if (receivedFrequency == FREQUENCY_LOW) {
                    mIsFrequencyLowResult = true;
                } else {
                    MmiLog.info(TAG, "FmRxEvRadioTuneStatus, mRepeatTuneTime: ", mRepeatTuneTime);
                    // With MAX_REPEAT_TUNE_TIME at 3, at most three extra tunes are sent per item
                    // instance. The counter is never refilled, so a later run of the same item
                    // starts with what is left.
                    if (mRepeatTuneTime > 0) {
                        --mRepeatTuneTime;
                        boolean isTuneSuccess = tune(mCurrentFrequency * FM_FREQUENCE_RATE);
                        MmiLog.info(TAG, "FmRxEvRadioTuneStatus, isTuneSuccess: ", isTuneSuccess);
                    }
                }
            }
        };

        /**
         * Opens the radio device with the callback adaptor, then enables it with the default
         * config. Each failure records its own error code and returns false.
         */
        private boolean openFm() {
            MmiLog.info(TAG, "openFm");
            try {
                mReceiver = new FmReceiver(FM_RADIO_DEVICE_FD_STRING, fmCallbacks);
            } catch (InstantiationException e) {
                MmiLog.error(TAG, "openFm, new FmReceiver error");
                updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                return false;
            }
            // mIsDeviceEnabled gates disableFm, so a receiver that never enabled is not disabled.
            mIsDeviceEnabled = mReceiver.enable(mFmConfiguration);
            if (!mIsDeviceEnabled) {
                MmiLog.error(TAG, "openFm, enable FM receiver fail");
                updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, MmiErrorCode.FM_ENABLE_FM_RECEIVER_FAIL, null);
                return false;
            }
            // The mask value is built and passed unchanged to registerRdsGroupProcessing.
            int registerRdsGroupMask = 3;
            registerRdsGroupMask |= 0x14;
            mReceiver.registerRdsGroupProcessing(registerRdsGroupMask);
            return true;
        }

        /**
         * Does nothing unless enable succeeded. It may be reached twice, once at the end of
         * startProcess and once from reset.
         */
        private void disableFm() {
            if (!mIsDeviceEnabled) {
                MmiLog.error(TAG, "disableFm, device has not been enabled");
                return;
            }
            boolean isDisableFmSuccess = mReceiver.disable();
            MmiLog.info(TAG, "disableFm, isDisableFmSuccess: ", isDisableFmSuccess);
        }
    }

    /**
     * Mic silence test. It is an inner class because it needs the activity's context, its
     * telephony manager and the ring flag. For each picked mic it plays a tone through the chosen
     * output, records from that mic and averages the sampled level in dB. A mic fails when its
     * average falls below its threshold.
     */
    private class MicSilenceAutoTest extends MmiBackgroundItem {
        private static final String TAG = "InstrumentsAutoTest_MicSilenceAutoTest";

        private static final String PARAMETERS_MMI_MIC_VOLUME_THRESHOLD = "mic_volume_threshold";

        private static final int MAIN_MIC_INDEX = 0;

        private static final int AUXILIARY_MIC_INDEX = 1;

        private static final int SLAVE_MAIN_MIC_INDEX = 2;

        private static final int SLAVE_AUXILIARY_MIC_INDEX = 3;

        private static final int FIFTH_MIC_INDEX = 4;

        private static final double THRESHOLD_MAIN_MIC = 20;

        private static final double THRESHOLD_SUB_MIC = 10;

        private static final long AUDIO_RECORD_TIME = 2000;

        private static final long AUDIO_PLAY_DELAY_TIME = 200;

        private static final double COEFFICIENT_MULTIPLIER = 20;

        private static final double COEFFICIENT_DIVIDER = 10;

        private static final int GET_AMPLITUDE_TIMES = 150;

        private static final String MIC_AUTO_TEST_DIR_NAME = "MicAutoTestRecord";

        private static final int MAX_FILES_COUNT_RATE = 3;

        private static final String RECORD_FILE_NAME_POSTFIX = "_micsilence.amr";

        private static final String CONFIG_OUTPUT_RECEIVER = "ro.mmi.slave_mic_output_receiver";

        /**
         * Default thresholds in dB, indexed by the *_MIC_INDEX constants: main 20, auxiliary 10,
         * second main 20, second auxiliary 10, fifth 10. initVolumeThresholdArrays may replace
         * them in the same order.
         */
        private Double[] mMicVolumeThresholds = new Double[] {
            THRESHOLD_MAIN_MIC,
            THRESHOLD_SUB_MIC,
            THRESHOLD_MAIN_MIC,
            THRESHOLD_SUB_MIC,
            THRESHOLD_SUB_MIC
        };

        /**
         * Mics to check, in the order they are added in initAudioCheckItem. Its size also sets the
         * file limit handed to cutDirectory.
         */
        private List<MicSilenceBase> mAudioTestList  = new ArrayList<>(INIT_SIZE);

        private MmiAudioManager mMmiAudioManager = null;

        /**
         * dB samples of the current mic only. startRecord clears it before each mic.
         */
        private List<Double> mMaxAmplitudeList = new ArrayList<>(GET_AMPLITUDE_TIMES);

        private File mSampleFile = null;

        private File mSampleFileDirectory = null;

        private int mErrorCode = 0;

        /**
         * Output routing used for the auxiliary-type mics. It switches to the speaker when the
         * receiver-output property is not supported.
         */
        private String mSlaveMicAudioOutput = "mmi_test=on;output_device=receiver";

        /**
         * Audio setup runs in the constructor, that is on the UI thread during initAutoCheckItem,
         * so mAudioTestList is ready before any pool thread runs.
         */
        MicSilenceAutoTest(ItemConstant itemConstant) {
            super(itemConstant);
            initAudioCheckItem();
        }

        /**
         * Runs on a pool thread. It is skipped with a "not completed" code if a call is already
         * active. Otherwise the ring flag is cleared, so that only a call during this test counts.
         */
        @Override
        public void startProcess() {
            MmiLog.info(TAG, "startProcess, MicSilence auto test start");
            if (MmiCommonUtil.isInCall(mTelephonyManager)) {
                updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, MmiErrorCode.MIC_SILENCE_TEST_NOT_COMPLETED);
                return;
            } else {
                mIsPhoneEverRing = false;
            }

            // A failing "not completed" code is set first, so an interrupted loop never leaves a
            // stale pass.
            updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, MmiErrorCode.MIC_SILENCE_TEST_NOT_COMPLETED);
            boolean isAutoTestSuccess = micSilenceAutoCheckLoop();
            if (isAutoTestSuccess) {
                MmiLog.info(TAG, "startProcess, MicSilence auto test success");
                updateTestItemInfo(this, MmiConstants.STATE_TEST_SUCCESS, 0);
            } else {
                MmiLog.error(TAG, "startProcess, MicSilence auto test failed");
                updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, mErrorCode);
            }

            // A call that rang at any point overrides the loop result, including a pass, because
            // the recordings are then not silent.
            if (mIsPhoneEverRing) {
                updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, MmiErrorCode.MIC_SILENCE_TEST_CALL_STATE_ERROR);
            }

            // Recordings are deleted on commercial builds. Otherwise the folder is passed to
            // cutDirectory with the app-private MicAutoTestRecord folder and a count of mics × 3,
            // for example 2 mics give 6.
            if (MmiCommonUtil.isCommercialVersion()) {
                MmiFileUtil.deleteFile(mSampleFileDirectory);
            } else {
                MmiFileUtil.cutDirectory(
                    mSampleFileDirectory,
                    InstrumentsAutoTest.this.getDir(MIC_AUTO_TEST_DIR_NAME, MODE_PRIVATE),
                    mAudioTestList.size() * MAX_FILES_COUNT_RATE);
            }
        }

        /**
         * Called from shutdownThreadPool. It stops playback and restores "mmi_test=off" so the
         * audio routing does not stay in test mode after an interrupted run.
         */
        @Override
        public void reset() {
            super.reset();
            if (!stopPlay()) {
                MmiLog.error(TAG, "reset, stopPlay fail");
            }
            MmiLog.info(TAG, "reset");
            resetAudioPara();
        }

        /**
         * Builds mAudioTestList. If the audio manager is unavailable it returns early, the list
         * stays empty, and the loop later reports failure.
         */
        private void initAudioCheckItem() {
            mMmiAudioManager = new MmiAudioManager(InstrumentsAutoTest.this);
            if (!mMmiAudioManager.isAudioManagerAvailable()) {
                MmiLog.error(TAG, "initAudioCheckItem fail, audio manager is unavailable");
                return;
            }

            MmiLog.info(TAG, "initAudioCheckItem");

            // The choice is made before the mic entries are built, because they copy
            // mSlaveMicAudioOutput when they are created.
            if (!MmiPropertyManager.isFeatureSupported(CONFIG_OUTPUT_RECEIVER, true)) {
                mSlaveMicAudioOutput = "mmi_test=on;output_device=speaker";
            }

            // Stays empty unless the multi-mic item is configured. In that case the audio HAL
            // string lists the mics to check.
            String allMicInfo = "";
            if (MmiItemManager.isAutoTestItemExist(ItemConstant.MULTI_MIC_TEST.getItemTitle())) {
                allMicInfo = mMmiAudioManager.getAudioParameters(MIC_TEST_CONTENT, "");
                MmiLog.info(TAG, "initAudioCheckItem, allMicInfo: ", allMicInfo);
            }

            initVolumeThresholdArrays();

            // The main and second-main mics always play through the speaker. The other three use
            // mSlaveMicAudioOutput.
            if (isMicItemExist(ItemConstant.MAIN_MIC_TEST, allMicInfo, "mainmic")) {
                mAudioTestList.add(new MicSilenceBase(
                    InstrumentsAutoTest.this.getString(R.string.main_mic_test),
                    "mmi_test=on;input_device=mainmic",
                    "mmi_test=on;output_device=speaker",
                    mMicVolumeThresholds[MAIN_MIC_INDEX],
                    MmiErrorCode.MIC_SILENCE_MAIN_MIC_FAIL));
            }

            if (isMicItemExist(ItemConstant.AUXILIARY_MIC_TEST,
                allMicInfo, "submic")) {
                mAudioTestList.add(new MicSilenceBase(
                    InstrumentsAutoTest.this.getString(R.string.auxiliary_mic_test),
                    "mmi_test=on;input_device=submic",
                    mSlaveMicAudioOutput,
                    mMicVolumeThresholds[AUXILIARY_MIC_INDEX],
                    MmiErrorCode.MIC_SILENCE_AUXILIARY_MIC_FAIL));
            }

            if (isMicItemExist(ItemConstant.SLAVE_MAIN_MIC_TEST, allMicInfo,
                "mainmic2")) {
                mAudioTestList.add(new MicSilenceBase(
                    InstrumentsAutoTest.this.getString(R.string.secondary_main_mic_test),
                    "mmi_test=on;input_device=mainmic2",
                    "mmi_test=on;output_device=speaker",
                    mMicVolumeThresholds[SLAVE_MAIN_MIC_INDEX],
                    MmiErrorCode.MIC_SILENCE_SLAVE_MAIN_MIC_FAIL));
            }

            if (isMicItemExist(ItemConstant.SLAVE_AUXILIARY_MIC_TEST, allMicInfo,
                "submic2")) {
                mAudioTestList.add(new MicSilenceBase(
                    InstrumentsAutoTest.this.getString(R.string.secondary_auxiliary_mic_test),
                    "mmi_test=on;input_device=submic2",
                    mSlaveMicAudioOutput,
                    mMicVolumeThresholds[SLAVE_AUXILIARY_MIC_INDEX],
                    MmiErrorCode.MIC_SILENCE_SLAVE_AUXILIARY_MIC_FAIL));
            }

            if (isMicItemExist(ItemConstant.FIFTH_MIC_TEST, allMicInfo, "submic3")) {
                mAudioTestList.add(new MicSilenceBase(
                    InstrumentsAutoTest.this.getString(R.string.fifth_mic_test),
                    "mmi_test=on;input_device=submic3",
                    mSlaveMicAudioOutput,
                    mMicVolumeThresholds[FIFTH_MIC_INDEX],
                    MmiErrorCode.MIC_SILENCE_FIFTH_MIC_FAIL));
            }

            MmiLog.info(TAG, "initAudioCheckItem, mAudioTestList: ", mAudioTestList);
        }

        /**
         * A mic is picked if its own item is configured or if the multi-mic info string contains
         * its token; an empty info string picks nothing.
         */
        private boolean isMicItemExist(ItemConstant item, String allMicInfo, String targetMic) {
            return MmiItemManager.isAutoTestItemExist(item.getItemTitle())
                || (!TextUtils.isEmpty(allMicInfo) && allMicInfo.contains(targetMic));
        }

        /**
         * Reads space-separated overrides from the audio parameters. It keeps the defaults when
         * the manager is missing or the value is empty.
         */
        private void initVolumeThresholdArrays() {
            if (mMmiAudioManager == null) {
                MmiLog.error(TAG, "initVolumeThresholdArrays, mMmiAudioManager is null");
                return;
            }

            String micVolumeThreshold = mMmiAudioManager.getAudioParameters(
                PARAMETERS_MMI_MIC_VOLUME_THRESHOLD, "");
            if (TextUtils.isEmpty(micVolumeThreshold)) {
                MmiLog.error(TAG, "initVolumeThresholdArrays, micVolumeThreshold is empty, use default threshold");
                return;
            }
            MmiLog.info(TAG, "initVolumeThresholdArrays, micVolumeThreshold: ", micVolumeThreshold);

            // Worked example: "25 12" sets the main threshold to 25 and the auxiliary one to 12.
            // The other three stay at their defaults, and tokens beyond the fifth are ignored.
            String[] micVolumes = micVolumeThreshold.trim().split(" ");
            for (int index = 0; index < micVolumes.length; ++index) {
                if (index >= mMicVolumeThresholds.length) {
                    break;
                }
                // The current default is passed along with each token, so a token that fails to
                // parse keeps the old value.
                mMicVolumeThresholds[index] = MmiCommonUtil.parseDouble(
                    micVolumes[index], mMicVolumeThresholds[index]);
            }
        }

        /**
         * Sets the output routing, then starts the test tone. It returns false when there is no
         * audio manager.
         */
        private boolean startPlay(String outParameter) {
            boolean isStartPlaySuccess = false;
            if (mMmiAudioManager != null) {
                mMmiAudioManager.setAudioParameters(outParameter);
                isStartPlaySuccess = mMmiAudioManager.startPlaying(
                    Integer.MIN_VALUE, true, R.raw.smartpa_test);
            }
            MmiLog.info(TAG, "startPlay finish, isStartPlaySuccess: ", isStartPlaySuccess);
            return isStartPlaySuccess;
        }

        /**
         * false if there is no manager or stopping fails. execMicSilenceAutoCheck treats false as
         * a software error.
         */
        private boolean stopPlay() {
            boolean isSuccess = mMmiAudioManager != null && mMmiAudioManager.stopPlaying();
            MmiLog.info(TAG, "stopPlay, isSuccess: ", isSuccess);
            return isSuccess;
        }

        /**
         * Title plus a timestamp down to milliseconds and the _micsilence.amr suffix. An empty
         * string for a null item would leave createNewFile aimed at the directory itself.
         */
        private String getRecordFileName(MicSilenceBase item) {
            if (item == null) {
                MmiLog.error(TAG, "getRecordFileName, item is null");
                return "";
            }
            SimpleDateFormat timeFormat =
                new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.getDefault(Locale.Category.FORMAT));
            String fileTime = timeFormat.format(new Date());
            String fileName = item.mTestTitle + "_" + fileTime + RECORD_FILE_NAME_POSTFIX;
            MmiLog.info(TAG, "getRecordFileName, filename: ", fileName);
            return fileName;
        }

        /**
         * Order: make the folder, clear the samples of the previous mic, create the file, route
         * the input, then record into the file. A failed start still calls stopRecord, so the
         * recorder is not left half-open.
         */
        private boolean startRecord(MicSilenceBase item) {
            if (!createRecordingDirectory() || item == null) {
                MmiLog.error(TAG, "startRecord, create recording directory failed or item is null");
                return false;
            }
            MmiLog.info(TAG, "startRecord");
            // This must happen before recording starts, or the samples of the previous mic would
            // enter this mic's average.
            mMaxAmplitudeList.clear();

            try {
                mSampleFile = new File(mSampleFileDirectory, getRecordFileName(item));
                boolean isSuccess = mSampleFile.createNewFile();
                MmiLog.info(TAG, "startRecord, createNewFile result: ", isSuccess);
            } catch (IOException e) {
                MmiLog.error(TAG, "startRecord, createNewFile error");
                return false;
            } catch (SecurityException e) {
                MmiLog.error(TAG, "startRecord, createNewFile is not allowed");
                return false;
            }

            if (mMmiAudioManager == null) {
                MmiLog.error(TAG, "startRecord fail and abort, mMmiAudioManager is null");
                return false;
            }
            mMmiAudioManager.setAudioParameters(item.mParameterIn);

            // The numeric arguments are passed unchanged to MmiAudioManager.startRecording.
            boolean isStartRecordingSuccess = mMmiAudioManager.startRecording(1, 0, 1, mSampleFile);
            MmiLog.info(TAG, "startRecording, isStartRecordingSuccess: ", isStartRecordingSuccess);
            if (!isStartRecordingSuccess) {
                MmiLog.error(TAG, "startRecording fail, try to stopRecord");
                stopRecord();
            }
            return isStartRecordingSuccess;
        }

        /**
         * Same contract as stopPlay: false without a manager or on failure.
         */
        private boolean stopRecord() {
            boolean isSuccess = mMmiAudioManager != null && mMmiAudioManager.stopRecording();
            MmiLog.info(TAG, "stopRecord, isSuccess: ", isSuccess);
            return isSuccess;
        }

        /**
         * Turns the test-mode audio routing off. reset uses it after an interrupted run.
         */
        private void resetAudioPara() {
            if (mMmiAudioManager == null) {
                MmiLog.error(TAG, "resetAudioPara abort, mMmiAudioManager is null");
                return;
            }
            MmiLog.info(TAG, "resetAudioPara");
            mMmiAudioManager.setAudioParameters("mmi_test=off");
        }

        /**
         * Converts the recorder's peak amplitude to dB as 20·log10(ratio / 10). For example, 1000
         * gives 20·log10(100) = 40 dB. A peak of 1 or less stays at 0 dB, which avoids the log of
         * zero or of a value below 1. Nothing is added without a usable recorder.
         */
        private void getAmplitude() {
            MmiLog.info(TAG, "getAmplitude");
            if (mMmiAudioManager != null && mMmiAudioManager.isMediaRecorderAvailable()) {
                double ratio = mMmiAudioManager.getMaxAmplitude(0.0);
                double dbValue = 0.0;
                if (ratio > 1) {
                    dbValue = COEFFICIENT_MULTIPLIER * Math.log10(ratio / COEFFICIENT_DIVIDER);
                }
                mMaxAmplitudeList.add(dbValue);
            }
        }

        /**
         * Averages the samples, dropping the first one, and compares the average with the mic's
         * threshold. An empty list fails.
         */
        private boolean checkAverageAmplitude(double threshold) {
            MmiLog.info(TAG, "checkAverageAmplitude, threshold: ", threshold);
            double sumAmplitude = 0;

            if (mMaxAmplitudeList.isEmpty()) {
                MmiLog.error(TAG, "checkAverageAmplitude, mMaxAmplitudeList is empty");
                return false;
            }
            // skip the first sample
            for (int index = 1; index < mMaxAmplitudeList.size(); ++index) {
                sumAmplitude += mMaxAmplitudeList.get(index);
            }

            // With the 151 samples from the loop, 150 are averaged. Example: if they sum to 3000
            // dB, the average is 20 dB, which passes the main threshold of 20 exactly, because
            // only values strictly below it fail.
            double audioVolume = sumAmplitude / (mMaxAmplitudeList.size() - 1);
            MmiLog.info(TAG, "checkAverageAmplitude, mMaxAmplitudeList: ",
                mMaxAmplitudeList, ", audioVolume: ", audioVolume, "db");

            if (audioVolume < threshold) {
                MmiLog.error(TAG, "checkAverageAmplitude, audioVolume is less than threshold");
                return false;
            }
            return true;
        }

        /**
         * Builds a fixed two-level folder under external storage and sets mSampleFileDirectory
         * even when creating it fails. The cleanup in startProcess also uses that field.
         */
        private boolean createRecordingDirectory() {
            File sdcardFile = Environment.getExternalStorageDirectory();
            if (sdcardFile == null) {
                MmiLog.error(TAG, "createRecordingDirectory, sdcardFile is null");
                return false;
            }
            MmiLog.info(TAG, "createRecordingDirectory");
            String path = sdcardFile.getPath();

            if (TextUtils.isEmpty(path)) {
                MmiLog.error(TAG, "createRecordingDirectory fail, sdcard Path is null");
                return false;
            }

            StringBuilder builder = new StringBuilder(path)
                .append(File.separator)
                .append("Honor")
                .append(File.separator)
                .append("MMIRecordings");
            mSampleFileDirectory = new File(builder.toString());

            // An existing folder is reused as is. Only a failed mkdirs on a missing folder returns
            // false.
            if (!mSampleFileDirectory.exists()) {
                boolean isSuccess = mSampleFileDirectory.mkdirs();
                MmiLog.info(TAG, "createRecordingDirectory, mkdirs path ", path, ":", isSuccess);

                if (!isSuccess) {
                    MmiLog.error(TAG, "createRecordingDirectory, create directory failed");
                    return false;
                }
            }
            return true;
        }

        /**
         * An empty mic list returns false right away without touching mErrorCode. Otherwise it
         * runs every mic, then reports the combined code under the multi-mic title when that item
         * is configured.
         */
        private boolean micSilenceAutoCheckLoop() {
            if (MmiCommonUtil.isListEmpty(mAudioTestList)) {
                MmiLog.error(TAG, "micSilenceAutoCheckLoop false, mAudioTestList is empty");
                return false;
            }

            MmiLog.info(TAG, "micSilenceAutoCheckLoop");
            execMicSilenceAutoCheck();
            if (MmiItemManager.isAutoTestItemExist(ItemConstant.MULTI_MIC_TEST.getItemTitle())) {
                MmiItemManager.setTestResult(mErrorCode, InstrumentsAutoTest.this.getString(R.string.multimic_test));
            }

            return mErrorCode == 0;
        }

        /**
         * Checks each mic in turn. An error in starting or stopping playback or recording sets a
         * software error and skips the remaining mics. A quiet mic only adds its own error bit,
         * and the loop goes on to the next mic.
         */
        private void execMicSilenceAutoCheck() {
            MmiLog.info(TAG, "execMicSilenceAutoCheck");
            for (MicSilenceBase item : mAudioTestList) {
                if (item == null) {
                    MmiLog.error(TAG, "execMicSilenceAutoCheck, item is null");
                    continue;
                }

                // Playback starts first, and the tone is given 200 ms to reach the output before
                // recording begins.
                if (!startPlay(item.mParameterOut)) {
                    mErrorCode = MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
                    MmiItemManager.setTestResult(mErrorCode, item.mTestTitle);
                    return;
                }
                MmiCommonUtil.sleep(AUDIO_PLAY_DELAY_TIME);

                if (!startRecord(item)) {
                    mErrorCode = MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
                    MmiItemManager.setTestResult(mErrorCode, item.mTestTitle);
                    return;
                }
                // Waits 2000 ms before sampling, so the first samples come after recording has
                // settled.
                MmiCommonUtil.sleep(AUDIO_RECORD_TIME);

                // The bound is inclusive, so there are 151 samples: count 0 through 150, each
                // followed by a 20 ms sleep, about 3 seconds per mic.
                for (int count = 0; count <= GET_AMPLITUDE_TIMES; ++count) {
                    getAmplitude();
                    MmiCommonUtil.sleep(GET_AMPLITUDE_DELAY_TIME);
                }

                if (!checkAverageAmplitude(item.mThreshold)) {
                    MmiLog.error(TAG, "execMicSilenceAutoCheck, error item: ", item.mTestTitle);
                    // Bitwise OR keeps the failure bit of every quiet mic, so several failing mics
                    // show up together in one code.
                    mErrorCode |= item.getErrorCode();
                    MmiItemManager.setTestResult(mErrorCode, item.mTestTitle);
                } else {
                    MmiItemManager.setTestResult(0, item.mTestTitle);
                }

                // Both are stopped before judging the stop result, so a failed recorder stop still
                // lets the player stop.
                boolean isRecordStopSuccess = stopRecord();
                boolean isPlayStopSuccess = stopPlay();
                // A stop failure replaces any collected bits with a software error, because the
                // next mic could not start cleanly.
                if (!isRecordStopSuccess || !isPlayStopSuccess) {
                    mErrorCode = MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
                    MmiItemManager.setTestResult(mErrorCode, item.mTestTitle);
                    return;
                }

                MmiCommonUtil.sleep(AUDIO_PLAY_DELAY_TIME);
            }
        }

        /**
         * Three-argument overload for this class. It sets the state and the code and clears the
         * error info in one place.
         */
        private void updateTestItemInfo(MmiItem item, int testStatus, int errorcode) {
            if (item == null) {
                MmiLog.error(TAG, "updateTestItemInfo, item is null");
                return;
            }
            item.setItemState(testStatus);
            item.setItemErrorCode(errorcode);
            item.setItemErrorInfo(null);
        }
    }

    /**
     * Settings for one mic: the display title, the input and output audio parameter strings, the
     * dB pass threshold and the error bit added when the mic fails.
     */
    private static class MicSilenceBase {
        private String mTestTitle = null;

        private String mParameterIn = null;

        private String mParameterOut = null;

        private int mErrorCode = 0;

        private double mThreshold = 0.0;

        /**
         * All values are fixed at creation. The threshold is copied from mMicVolumeThresholds at
         * that moment, so initVolumeThresholdArrays must run first.
         */
        MicSilenceBase(String testTitle, String parameterIn,
            String parameterOut, double threshold, int errorCode) {
            mTestTitle = testTitle;
            mParameterIn = parameterIn;
            mParameterOut = parameterOut;
            mThreshold = threshold;
            mErrorCode = errorCode;
        }

        int getErrorCode() {
            return mErrorCode;
        }
    }
}
