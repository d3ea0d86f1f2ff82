/*
 * Shows the MMI start screen and decides whether testing may begin. onCreate clears earlier
 * results, inflates the welcome layout, fills in the station image, title, run mode and
 * manufacture mode, builds a notice dialog and registers a battery receiver. The first battery
 * broadcast runs one pass of condition checks, which collect their messages in a shared buffer
 * shown in that dialog. While the screen is resumed, a handler counts one-minute ticks and shuts
 * the device down when they run out. startNextTestItem starts a one-shot background thread that
 * launches the big-data daemon and the test services, then finishes with RESULT_OK.
 */
package com.hihonor.mmitest.items;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.mmitest.MmiService;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.connectivity.BluetoothTestService;
import com.hihonor.mmitest.items.connectivity.WifiTestService;
import com.hihonor.mmitest.model.BigDataOperation;
import com.hihonor.mmitest.model.MmiItem;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.List;

/**
 * MMi start activity
 */
public class WelcomeScreen extends BaseActivity {
    /**
     * Message ids handled by mHandler: a countdown tick and the final shutdown.
     */
    private static final int MSG_TIME_UPDATE = 0;
    private static final int MSG_SHUTDOWN = 1;

    /**
     * Delay between countdown ticks in milliseconds, which is one minute.
     */
    private static final long TIME_UPDATE_DELAY_TIME = 60000L;

    private static final String TAG = "WelcomeScreen";

    // Nv id for downgrade
    private static final int DG_NV_ID = 29;

    // Nv value of downgrade pass
    private static final String DG_STATION_NV_VALUE_PASS = "DG P";

    /**
     * Downgrade flag value accepted alongside the pass value; checkDowngradeResult reports any
     * other value read from DG_NV_ID.
     */
    private static final String DG_STATION_NV_VALUE_DEFAULT = "DG N";

    /**
     * Extra keys read from the ACTION_BATTERY_CHANGED intent in checkBatteryStatus.
     */
    private static final String LEVEL_EXTRA = "level";

    private static final String SCALE_EXTRA = "scale";

    // The value of default level
    private static final int DEFAULT_LEVEL = 0;

    // The value of default scale
    private static final int DEFAULT_SCALE = 100;

    // The value of battery level lower limit
    private static final int BATTERY_LEVER_LIMIT = 20;

    /**
     * Number of one-minute ticks the welcome screen may stay idle before mHandler shuts the device
     * down.
     */
    private static final int WAIT_TIME_FOR_NO_ACTION_IN_MINUTE = 10;

    // Manufacture mode
    private static final int MANUFACTURE_MODE_NORMAL = 0;

    /**
     * Mode codes returned by MmiNativeManager.getManufactureMode that have a display name.
     */
    private static final int MANUFACTURE_MODE_MODEL = 1;

    private static final int MANUFACTURE_MODE_SERVICE = 2;

    /**
     * Maps manufacture mode codes to string resource ids. A code with no entry reads back as 0,
     * which showManufactureMode treats as "leave the label hidden".
     */
    private static final SparseIntArray MANUFACTURE_MODE_NAMES = new SparseIntArray(10);

    static {
        MANUFACTURE_MODE_NAMES.put(MANUFACTURE_MODE_NORMAL, R.string.manufacture_mode_normal);
        MANUFACTURE_MODE_NAMES.put(MANUFACTURE_MODE_MODEL, R.string.manufacture_mode_model);
        MANUFACTURE_MODE_NAMES.put(MANUFACTURE_MODE_SERVICE, R.string.manufacture_mode_service);
    }

    /**
     * Remaining ticks, decremented by each MSG_TIME_UPDATE. It is never reset in onResume, so the
     * countdown carries over across pause and resume.
     */
    private int mTimerCount = WAIT_TIME_FOR_NO_ACTION_IN_MINUTE;

    // indicate if it is necessary to check test condition
    private boolean mIsConditionCheckNeeded = true;

    // indicate if the receiver is registered
    private boolean mIsReceiverRegistered = false;

    // alter dialog for test condition alter
    private AlertDialog mAlertDialog = null;

    /**
     * Collects the condition messages of one check pass. checkTestCondition clears it at the start
     * of the pass, and appendDialogMessage adds each message straight after the previous one.
     */
    private StringBuffer mAlterMessage = new StringBuffer();

    // indicate if the mmi starting thread is started
    private boolean mIsThreadStarted = false;

    // start mmi service thread
    private Thread mThread = new Thread("MMIStartThread") {
        // Runs at most once, started from startMmiTestService. The big-data daemon is cleared and
        // started first, then the MMI service. The Wi-Fi and Bluetooth services start only when
        // their test items are configured. Last, the MMI state is set and background items start.
        @Override
        public void run() {
            // Start big data daemon
            initBigDataCondition();

            MmiLog.info(TAG, "run, start MMI service");
            Intent mmiServiceIntent = new Intent(WelcomeScreen.this, MmiService.class);
            MmiCommonUtil.startServiceInMmi(mmiServiceIntent);
            if (MmiItemManager.isExistTestItem(getString(R.string.wifi_test))) {
                MmiLog.info(TAG, "run, start WIFI test service");
                Intent wifiServiceIntent = new Intent(WelcomeScreen.this, WifiTestService.class);
                MmiCommonUtil.startServiceInMmi(wifiServiceIntent);
            }
            if (MmiItemManager.isExistTestItem(getString(R.string.bluetooth_test))) {
                MmiLog.info(TAG, "run, start BT test service");
                Intent btServiceIntent = new Intent(WelcomeScreen.this, BluetoothTestService.class);
                MmiCommonUtil.startServiceInMmi(btServiceIntent);
            }
            if (MmiItemManager.isExistTestItem(getString(R.string.capacitance_test))) {
                // The capacitance result is only logged here and is not used to decide anything.
                int result = MmiNativeManager.getCapacitanceTestResult();
                MmiLog.info(TAG, "run, capacitance result: ", result);
            }

            // manufacturing station auto test case
            MmiNativeManager.setMmiState(WelcomeScreen.this, true);
            MmiItemManager.startBackgroundItems();
        }
    };

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the activity. Tick and shutdown messages are therefore handled on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, msg id: ", msg.what);
            switch (msg.what) {
                case MSG_TIME_UPDATE:
                    MmiLog.info(TAG, "handleMessage, mThirtyCount is: ", mTimerCount);
                    // Post-decrement compares the old value. Starting at 10, the ticks that see 10
                    // down to 2 schedule another tick, and the tick that sees 1 sends shutdown.
                    // That means shutdown comes about ten minutes after the first resume. If the
                    // count has already reached 0, the next tick shuts down at once.
                    if (mTimerCount-- > 1) {
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE, TIME_UPDATE_DELAY_TIME);
                    } else {
                        mHandler.sendEmptyMessage(MSG_SHUTDOWN);
                    }
                    break;

                // Sent only by the last countdown tick; onPause removes it if the activity leaves
                // the foreground first.
                case MSG_SHUTDOWN:
                    MmiCommonUtil.shutdownDevice(WelcomeScreen.this);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the current
     * battery intent right away. The condition check therefore runs soon after onCreate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // checkTestCondition sets this flag to false, so only the first battery broadcast
            // triggers a check and later level changes are ignored.
            if (!mIsConditionCheckNeeded) {
                return;
            }
            if (intent == null) {
                MmiLog.error(TAG, "intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                MmiLog.error(TAG, "action is null");
                return;
            }
            MmiLog.info(TAG, "action: ", action);
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                checkTestCondition(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Earlier test results are cleared before the screen is built, on every creation of this
        // activity.
        MmiItemManager.clearTestResult(this);
        // A failed init is only logged. The activity stays open without the notice dialog or
        // battery receiver, so no condition check ever runs.
        if (initTestParameter()) {
            MmiLog.info(TAG, "init test parameter ok");
        } else {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MmiLog.info(TAG, "onResume");
        checkScreenFoldingState();
        // Starts or resumes the idle countdown. onPause removes pending ticks, so only one tick
        // chain is ever queued.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE, TIME_UPDATE_DELAY_TIME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both messages are removed so that a shutdown or tick cannot fire while another screen is
        // in front.
        mHandler.removeMessages(MSG_SHUTDOWN);
        mHandler.removeMessages(MSG_TIME_UPDATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MmiLog.info(TAG, "onDestroy");
        // The flag keeps unregisterReceiver from running for a receiver that was never registered
        // or was already removed, which would throw.
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
    }

    @Override
    protected void startNextTestItem() {
        // After the base step, the service thread is started and the activity closes with
        // RESULT_OK for its caller.
        super.startNextTestItem();
        startMmiTestService();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void goBackTestItem() {
        // Back navigation from the first screen is blocked on purpose and only logged.
        MmiLog.warn(TAG, "goBackTestItem, not allowed, do nothing");
    }

    @Override
    protected void screenFoldingStateNotMatch() {
        MmiLog.error(TAG, "screenFoldingStateNotMatch.");
        screenFoldingStateNotMatchShowDialog();
    }

    @Override
    protected void processScreenFoldingState() {
        // Nothing to do here beyond logging; a mismatch is handled in screenFoldingStateNotMatch.
        MmiLog.info(TAG, "processScreenFoldingState.");
    }

    /**
     * initTestParameter.
     *
     * @return boolean
     */
    private boolean initTestParameter() {
        // Order matters: the screen is woken, then the layout is built. If the layout misses views
        // or the test type is unsupported, the method returns false before the dialog and receiver
        // exist.
        MmiLog.info(TAG, "initTestParameter");
        if (!MmiCommonUtil.isScreenOn(this)) {
            MmiCommonUtil.wakeUpScreen(this);
        }
        if (updateImageAndText()) {
            MmiLog.info(TAG, "update image and text ok");
        } else {
            MmiLog.error(TAG, "update image and text fail");
            return false;
        }
        // This notice dialog is shared by checkTestCondition. Confirming it ends the welcome
        // screen with result code 2 instead of RESULT_OK.
        mAlertDialog = MmiCommonUtil.initDialog(this, null,
                getString(R.string.alert_dialog_confirm), (dialog, whichButton) -> {
                            setResult(2);
                            finish();
                        })
                .orElse(null);
        if (mAlertDialog != null) {
            mAlertDialog.setTitle(getString(R.string.mmitest_notice));
        }
        // The flag makes sure the receiver is registered only once, so onDestroy knows whether it
        // must unregister it.
        if (!mIsReceiverRegistered) {
            registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mIsReceiverRegistered = true;
        }
        return true;
    }

    private void showManufactureMode() {
        TextView modeText = findViewById(R.id.manufacture_mode);
        if (modeText == null) {
            return;
        }
        int mode = MmiNativeManager.getManufactureMode();
        MmiLog.info(TAG, "showManufactureMode, mode: ", mode);
        // An unknown mode reads back as 0, so the label keeps its layout visibility and no text is
        // set.
        int modeNameId = MANUFACTURE_MODE_NAMES.get(mode);
        if (modeNameId != 0) {
            modeText.setText(modeNameId);
            modeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * updateImageAndText.
     *
     * @return boolean
     */
    private boolean updateImageAndText() {
        MmiLog.info(TAG, "updateImageAndText");
        // setContentView must run before the helpers call findViewById; they return false when a
        // required view is missing from this layout.
        setContentView(R.layout.welcome_screen);
        if (!updateInfraredImage()) {
            return false;
        }
        if (!updateMmiStationInfo()) {
            return false;
        }
        // Manufacture mode is shown only after both required updates succeed; its absence is not
        // an error.
        showManufactureMode();
        return true;
    }

    /**
     * updateInfraredImage.
     *
     * @return boolean
     */
    private boolean updateInfraredImage() {
        ImageView imageInfraredAssistant = findViewById(R.id.start_infrared_test);
        if (imageInfraredAssistant == null) {
            MmiLog.error(TAG, "updateInfraredImage fail, imageIRTest is null");
            return false;
        }
        // The infrared shortcut appears only when the Infrared test item is configured and IrDA
        // learning is supported. Otherwise the image stays in its layout state with no click
        // listener.
        if (MmiItemManager.isExistTestItem(getString(R.string.Infrared_Test))
                && MmiPropertyManager.isIrdaLearningSupported()) {
            imageInfraredAssistant.setVisibility(View.VISIBLE);
            imageInfraredAssistant.setOnClickListener(v -> tryStartInfraredActivity());
        }
        return true;
    }

    /**
     * updateMmiStationInfo.
     *
     * @return boolean
     */
    private boolean updateMmiStationInfo() {
        ImageView testImage = findViewById(R.id.test_image);
        TextView testTitle = findViewById(R.id.test_title);
        TextView testVersion = findViewById(R.id.test_version);
        if (testImage == null || testTitle == null || testVersion == null) {
            MmiLog.error(TAG, "updateMmiStationInfo fail, invalid view component");
            return false;
        }
        Resources resources = getResources();
        if (resources == null) {
            MmiLog.error(TAG, "updateMmiStationInfo fail, resources instance is null");
            return false;
        }

        // Update version info
        String versionInfo;
        // The version label shows the run mode, factory or normal, chosen by the native build
        // check.
        if (MmiNativeManager.isFactoryVersion()) {
            versionInfo = getString(R.string.run_mode_factory);
        } else {
            versionInfo = getString(R.string.run_mode_normal);
        }
        testVersion.setText(versionInfo);

        // Update MMI station type info
        switch (MmiCommonUtil.getMmiTestType()) {
            // Each supported test type gets its own drawable and title. An unsupported type falls
            // to default and returns false, which makes initTestParameter fail.
            case MmiConstants.MMI_TYPE_MANUAL_NORMAL:
                testImage.setImageDrawable(resources.getDrawable(R.drawable.mmi_manu_normal));
                testTitle.setText(R.string.mmi_manu_normal_test);
                break;

            case MmiConstants.MMI_TYPE_MANUAL_SIMPLE:
                testImage.setImageDrawable(resources.getDrawable(R.drawable.mmi_manu_simple));
                testTitle.setText(R.string.mmi_manu_simple_test);
                break;

            case MmiConstants.MMI_TYPE_AUTO_SIMPLE:
                testImage.setImageDrawable(resources.getDrawable(R.drawable.mmi_auto_simple));
                testTitle.setText(R.string.mmi_auto_simple_test);
                break;

            case MmiConstants.MMI_TYPE_AUDIO_SIMPLE:
                testImage.setImageDrawable(resources.getDrawable(R.drawable.mmi_audio_simple));
                testTitle.setText(R.string.mmi_audio_simple_test);
                break;

            case MmiConstants.MMI_TYPE_FACTORY_EXTEND:
                testImage.setImageDrawable(resources.getDrawable(R.drawable.mmi_factory_extend));
                testTitle.setText(R.string.mmi_factory_extend_test);
                break;

            case MmiConstants.MMI_TYPE_FACTORY_BACKUP_BOARD:
                testImage.setImageDrawable(resources.getDrawable(R.drawable.mmi_backup_board));
                testTitle.setText(R.string.mmi_factory_backup_board);
                break;

            default:
                MmiLog.error(TAG, "updateMmiStationInfo, do not support this test type");
                return false;
        }
        return true;
    }

    private void tryStartInfraredActivity() {
        MmiLog.info(TAG, "tryStartInfraredActivity");
        // Asks before leaving the welcome screen. Confirm launches InfraredAssistActivity, and a
        // missing activity is only logged. Cancel, added below when the dialog exists, just logs.
        AlertDialog alertDialog = MmiCommonUtil.initDialog(this,
                getString(R.string.msg_start_infrared_test),
                getString(R.string.alert_dialog_confirm),
                (dialog, whichButton) -> {
                    Intent intent = new Intent();
                    intent.setClassName(WelcomeScreen.this,
                            InfraredAssistActivity.class.getName());
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        MmiLog.error(TAG, "activity not found error: start infrared failed");
                    }
                })
                .orElse(null);
        if (alertDialog != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.alert_dialog_cancel),
                    (dialog, whichButton) -> MmiLog.info(TAG, "onClick, cancel"));
        }
        MmiCommonUtil.showDialog(alertDialog, true);
    }

    /**
     * checkTestCondition.
     *
     * @param intent intent
     */
    private void checkTestCondition(Intent intent) {
        // The buffer is cleared and the check flag turned off before any check runs. That makes
        // this the single pass for this activity instance.
        if (mAlterMessage == null) {
            MmiLog.error(TAG, "checkTestCondition fail, mAlterMessage is null");
            return;
        }
        MmiLog.info(TAG, "checkTestCondition");
        mAlterMessage.setLength(0);
        mIsConditionCheckNeeded = false;
        checkBatteryStatus(intent);
        checkWifiStatus();
        checkTestItemsCount();
        // Downgrade and signature checks run only on factory builds. The signature check shows its
        // own dialog rather than adding to the shared message.
        if (MmiNativeManager.isFactoryVersion()) {
            checkDowngradeResult();
            checkVerifySignatureResult();
        }
        // An empty buffer means every check passed, so no dialog is shown and the screen waits for
        // the user or the countdown.
        if (mAlterMessage.length() <= 0) {
            MmiLog.info(TAG, "checkTestCondition pass, should not show dialog");
            return;
        }
        if (mAlertDialog == null) {
            MmiLog.error(TAG, "checkTestCondition fail, mAlertDialog is null");
            return;
        }
        // All collected messages appear together in one dialog.
        mAlertDialog.setMessage(mAlterMessage);
        MmiCommonUtil.showDialog(mAlertDialog, true);
    }

    /**
     * checkBatteryStatus.
     *
     * @param intent intent
     */
    private void checkBatteryStatus(Intent intent) {
        if (intent == null) {
            MmiLog.error(TAG, "checkBatteryStatus fail, intent is null");
            return;
        }
        MmiLog.info(TAG, "checkBatteryStatus");
        // Defaults apply when the extras are missing: level 0 with scale 100 gives 0 percent and
        // therefore the low-battery message.
        int level = intent.getIntExtra(LEVEL_EXTRA, DEFAULT_LEVEL);
        int scale = intent.getIntExtra(SCALE_EXTRA, DEFAULT_SCALE);
        // A scale of 0 would make the division below throw, so the battery check is skipped
        // instead.
        if (scale == 0) {
            MmiLog.error(TAG, "checkBatteryStatus fail, scale is invalid");
            return;
        }
        // Converts to a percentage with integer division. For example, level 15 with scale 100
        // gives 15, below the limit of 20, so a message is added. Level 45 gives 45, which passes.
        int batteryLevel = (level * 100) / scale;
        MmiLog.info(TAG, "level: ", level, ", scale: ", scale, ", batteryLevel: ", batteryLevel);
        if (batteryLevel < BATTERY_LEVER_LIMIT) {
            appendDialogMessage(getString(R.string.battery_level_too_low_message));
        }
    }

    /**
     * checkWifiStatus.
     */
    private void checkWifiStatus() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            MmiLog.error(TAG, "checkWifiStatus fail, wifiManager is null");
            return;
        }
        int state = wifiManager.getWifiState();
        MmiLog.info(TAG, "checkWifiStatus, state: ", state);
        // Only the disabling state counts as a problem. Enabled, disabled, enabling and unknown
        // states all pass.
        if (state == WifiManager.WIFI_STATE_DISABLING) {
            MmiLog.error(TAG, "checkWifiStatus, wifi state is illegal");
            appendDialogMessage(getString(R.string.wifi_state_exception_message));
        }
    }

    private void checkTestItemsCount() {
        List<MmiItem> allSupportItems = MmiItemManager.getAllSupportedItems();
        // An empty or missing list of supported items means there is nothing to test, so a message
        // is added telling the user to exit.
        if (MmiCommonUtil.isListEmpty(allSupportItems)) {
            MmiLog.error(TAG, "checkTestItemsCount fail, no test items in the MMI type, please exit");
            appendDialogMessage(getString(R.string.no_test_items));
        }
    }

    private void checkDowngradeResult() {
        String downgradeNv = MmiNativeManager.getManufactureStationFlag(DG_NV_ID);
        MmiLog.info(TAG, "checkDowngradeResult, downgrade NV value: ", downgradeNv);
        // Only the pass value and the default value are accepted. Any other string is reported,
        // and so is a null read, because equals is called on the constants.
        if (!DG_STATION_NV_VALUE_PASS.equals(downgradeNv)
                && !DG_STATION_NV_VALUE_DEFAULT.equals(downgradeNv)) {
            appendDialogMessage(getString(R.string.downgrade_fail_message));
        }
    }

    private void checkVerifySignatureResult() {
        MmiLog.info(TAG, "checkVerifySignatureResult");
        // A failed verification gets a separate dialog. Its confirm button has no listener, and
        // its exit button finishes the whole application.
        if (!MmiFileUtil.isMmiConfigFilesVerified()) {
            AlertDialog alertDialog = (AlertDialog) MmiCommonUtil.initDialog(WelcomeScreen.this,
                    getString(R.string.configure_file_invalid),
                    getString(R.string.alert_dialog_confirm),
                    null).orElse(null);
            if (alertDialog != null) {
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit),
                        (dialog, whichButton) -> {
                            MmiLog.info(TAG,
                                    "onClick, verify signature fail, click exit button and exit mmi");
                            MmiCommonUtil.finishApplication(WelcomeScreen.this);
                        });
            }
            MmiCommonUtil.showDialog(alertDialog, true);
        }
    }

    /**
     * appendDialogMessage.
     *
     * @param message the message to be set
     */
    private void appendDialogMessage(String message) {
        if (message == null) {
            MmiLog.error(TAG, "message is null");
            return;
        }
        if (mAlterMessage == null) {
            MmiLog.error(TAG, "mAlterMessage is null");
            return;
        }
        MmiLog.info(TAG, "setDialogMessage, message: ", message);
        // Messages are added in check order: battery, Wi-Fi, item count, then downgrade.
        mAlterMessage.append(message);
    }

    /**
     * startMmiTestService.
     */
    private void startMmiTestService() {
        MmiLog.info(TAG, "startMmiTestService, thread started: ", mIsThreadStarted);
        try {
            // A Thread object can be started only once. The flag skips a second start, and the
            // catch logs the IllegalThreadStateException if one is still thrown.
            if (!mIsThreadStarted) {
                // An exception inside the starting thread goes to this handler, which logs it
                // instead of passing it to the default handler.
                mThread.setUncaughtExceptionHandler((thread, exception) ->
                        MmiLog.error(TAG,
                                "uncaughtException, mmi starting thread gets exception"));
                mThread.start();
                mIsThreadStarted = true;
            }
        } catch (IllegalThreadStateException exception) {
            MmiLog.error(TAG, "startMmiTestService, Illegal thread state");
        }
    }

    /**
     * Old data is cleared before the daemon is started, so collection begins from an empty state;
     * both operations go to the daemon through MmiNativeManager.
     */
    private void initBigDataCondition() {
        // clear data
        BigDataOperation bigDataOperation =
                new BigDataOperation(MmiConstants.FMD_CMD_OPERATION_TYPE_CLEAR);
        MmiNativeManager.sendBigDataOperation(bigDataOperation);
        MmiLog.info(TAG, "factory monitor daemon(big data) clear");

        // start big data daemon
        BigDataOperation bigDataStart =
                new BigDataOperation(MmiConstants.FMD_CMD_OPERATION_TYPE_START);
        MmiNativeManager.sendBigDataOperation(bigDataStart);
        MmiLog.info(TAG, "factory monitor daemon(big data) start");
    }
}
