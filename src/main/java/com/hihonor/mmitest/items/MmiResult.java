/*
 * Shows the final MMI result screen. On creation it records the title of every supported item and
 * of each item whose state is not success, reports pass or fail to the native layer, and shows
 * either a green success text or the list of failed titles. A pass can hand off to a test app or
 * to a battery-charge activity in another package, or end in a dialog offering shutdown, exit and,
 * outside factory builds, a serial-number screen. mFailItemNames is the shared state: isTestPass
 * reads it, so checkAllItemsResult must run before any step that asks whether the test passed.
 * Back swipes toggle between the failed list and the full item list.
 */
package com.hihonor.mmitest.items;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.model.MmiItem;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class MmiResult extends BaseActivity {
    private static final String TAG = "MmiResult";

    /**
     * Fallback for the battery intent's scale extra, so a missing scale makes the level a plain
     * percentage.
     */
    private static final int BATTERY_CHARGE_SCALE_MAX = 100;

    /**
     * Default upper bound, used when the max-level property is unset; checkBatteryChargeCondition
     * needs the level strictly below it.
     */
    private static final int DEFAULT_MAX_LEVEL_BATTERY_CHARGE = 75;

    /**
     * Default lower bound, used when the min-level property is unset; checkBatteryChargeCondition
     * needs the level strictly above it.
     */
    private static final int DEFAULT_MIN_LEVEL_BATTERY_CHARGE = 60;

    /**
     * View ids for showResultView; goBackTestItem flips mShowListId between this and TEST_LIST.
     */
    private static final int FAILED_LIST = 0;

    private static final int FLING_MIN_DISTANCE_BACKWARD = 500;

    private static final int FLING_MIN_DISTANCE_FORWARD = 500;

    /**
     * Index passed to getManufactureStationFlag, whose result isNeedStartTestApk compares with
     * MC_STATION_NV_VALUE_PASS.
     */
    private static final int LT_STATE_ID = 5;

    private static final String MC_STATION_NV_VALUE_PASS = "LT P ";

    private static final String PROJECTMENU_PACKAGE_NAME = "com.hihonor.android.projectmenu";

    private static final String PROPERTIES_CHARGE_MAX_LEVEL = "ro.projectmenu.chargemaxlevel";

    private static final String PROPERTIES_CHARGE_MIN_LEVEL = "ro.projectmenu.chargeminlevel";

    private static final int REQUEST_CODE = 0;

    /**
     * Index for the native control-flag get and set calls used by the test-app step.
     */
    private static final int STATE_TEST_APK_ID = 5;

    private static final int TEST_LIST = 1;

    private static final String CONFIG_BATTERY_CHARGE_ENABLE = "ro.mmi.battery_charge_enable";

    /**
     * Control-flag values: the pass value means the test app is still to be launched, and the fail
     * value is written just before launching it.
     */
    private static final String APK_INSTALL_VALUE_FAIL = "0";

    private static final String APK_INSTALL_VALUE_PASS = "1";

    /**
     * Last dialog built by showAlertDialog; onActivityResult shows it again when the serial screen
     * returns.
     */
    private AlertDialog mShutdownDialog = null;

    /**
     * Titles of every supported item in manager order, shown by the TEST_LIST view.
     */
    private List<String> mAllSupportedItemNames = new ArrayList<>();

    private ListView mListView = null;

    /**
     * Starts on the failed list to match the first showResultView call in initTestParameter.
     */
    private int mShowListId = FAILED_LIST;

    private TextView mTextView = null;

    /**
     * Titles of items whose state is not success; being empty is one of the two conditions in
     * isTestPass.
     */
    private List<String> mFailItemNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MmiItemManager.clearTestResult(this);

        // A false return means a view was missing or MMI was not running, and in the latter case
        // the activity has already finished.
        if (initTestParameter()) {
            MmiLog.info(TAG, "init test parameter success");
        } else {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MmiLog.info(TAG, "onActivityResult, resultCode: ", resultCode);

        // RESULT_CANCELED is what the SnShow back button sets, so returning from the serial screen
        // brings the shutdown dialog back, building a new one if none exists. Result code 2 closes
        // the whole application. The request code is not checked.
        switch (resultCode) {
            case RESULT_CANCELED:
                if (mShutdownDialog != null) {
                    MmiCommonUtil.showDialog(mShutdownDialog, isTestPass());
                } else {
                    showAlertDialog(getString(R.string.mmi_test_shutdown));
                }
                break;
            case 2:
                MmiCommonUtil.finishApplication(this);
                break;
            default:
                MmiLog.error(TAG, "onActivityResult, resultCode not support");
                break;
        }
    }

    @Override
    protected void pressHomeKeyDown() {
        // The count carries across presses: the first shows an exit toast, the second finishes the
        // application, and any later count only logs.
        mKeyClickedTimes++;

        MmiLog.info(TAG, "pressHomeKeyDown, mKeyClickedTimes: ", mKeyClickedTimes);

        switch (mKeyClickedTimes) {
            case MmiConstants.KEY_CLICKED_ONCE:
                showExitMmiToast();
                break;
            case MmiConstants.KEY_CLICKED_TWICE:
                MmiCommonUtil.finishApplication(this);
                break;
            default:
                MmiLog.warn(TAG, "pressHomeKeyDown ignore, key clicked times is undefined");
                break;
        }
    }

    @Override
    protected void longPressFunctionKeyDown() {
        MmiLog.info(TAG, "longPressFunctionKeyDown");

        MmiCommonUtil.finishApplication(this);
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();

        MmiCommonUtil.finishApplication(this);
    }

    @Override
    protected void goBackTestItem() {
        // Example: on the failed list, a back swipe shows all item titles; another swipe returns
        // to the failed list, which reruns the pass path of showResultView.
        mShowListId = (mShowListId == TEST_LIST) ? FAILED_LIST : TEST_LIST;
        showResultView(mShowListId);
    }

    @Override
    protected int getMinDistanceForFling(boolean isForward) {
        return isForward ? FLING_MIN_DISTANCE_FORWARD : FLING_MIN_DISTANCE_BACKWARD;
    }

    @Override
    protected void screenFoldingStateNotMatch() {
        MmiLog.error(TAG, "screenFoldingStateNotMatch.");
        screenFoldingStateNotMatchShowDialog();
    }

    private void startFingerprintRt() {
        // Runs only on a pass in the factory-extend test type. The ordered broadcast targets an
        // explicit receiver component and requires no permission of its receiver.
        if (isTestPass() && (MmiCommonUtil.getMmiTestType() == MmiConstants.MMI_TYPE_FACTORY_EXTEND)) {
            MmiLog.info(TAG, "startFingerprintRt, send broadcast");
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName("com.hihonor.runningtestii",
                    "com.hihonor.runningtestii.StaticBroadcastReceiver");
            intent.setComponent(componentName);
            intent.setAction("com.hihonor.runningtestii.start_rt_two");
            sendOrderedBroadcast(intent, null);
        }
    }

    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");

        // The layout must be set before the lookups below, and a missing view records a
        // software-error result and stops setup.
        setContentView(R.layout.test_result_list);

        mTextView = findViewById(R.id.message);
        if (mTextView == null) {
            MmiLog.error(TAG, "initTestParameter fail, mTextView is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        mListView = findViewById(R.id.result_list);
        if (mListView == null) {
            MmiLog.error(TAG, "initTestParameter fail, mListView is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Forwards list touches to the base gesture detector so that swipes over the list still
        // reach the fling handling; otherwise the list would consume them.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mGestureDetector != null) {
                    return mGestureDetector.onTouchEvent(event);
                }

                return false;
            }
        });

        // Checked after the views are found; when MMI is not running the activity finishes without
        // computing or reporting any result.
        if (!MmiCommonUtil.getMmiRunningState()) {
            MmiLog.error(TAG, "MMI is not running");
            finish();
            return false;
        }

        // Must precede the calls below, since each one reads mFailItemNames through isTestPass.
        checkAllItemsResult();

        MmiNativeManager.setMmiResult(isTestPass());
        startFingerprintRt();
        showResultView(FAILED_LIST);

        // When charging is needed the dialog is left to the pass path of showResultView, which
        // shows it from checkBatteryChargeCondition or hands off to another activity.
        if (!isNeedStartBatteryCharge()) {
            showAlertDialog(getString(R.string.mmi_test_shutdown));
        }

        return true;
    }

    private void checkAllItemsResult() {
        List<MmiItem> allSupportedItems = MmiItemManager.getAllSupportedItems();
        // An empty list leaves both name lists empty, so isTestPass depends only on config
        // verification, and a fail then shows the invalid-configuration dialog.
        if (MmiCommonUtil.isListEmpty(allSupportedItems)) {
            MmiLog.error(TAG, "checkAllItemsResult fail, item list is empty");
            return;
        }

        for (MmiItem item : allSupportedItems) {
            // Any state other than 0 counts as a failed item
            if (item.getItemState() != MmiConstants.STATE_TEST_SUCCESS) {
                MmiLog.error(TAG, "checkAllItemsResult fail, fail item: ", item.toString());
                mFailItemNames.add(item.getItemTitle());
            }
            // Every item is added here, failed or not, so this list holds all titles in
            // mFailItemNames and more.
            mAllSupportedItemNames.add(item.getItemTitle());
        }
    }

    private boolean isNeedStartBatteryCharge() {
        boolean batteryChargeEnabled = MmiPropertyManager.isFeatureSupported(CONFIG_BATTERY_CHARGE_ENABLE, true);
        boolean isFactoryVersion = MmiNativeManager.isFactoryVersion();
        MmiLog.info(TAG, "isNeedStartBatteryCharge, battery charge enable: ", batteryChargeEnabled, " factory version: ",
                isFactoryVersion);

        // Charging is needed only when the feature flag is on and the build is not a factory
        // version.
        return batteryChargeEnabled && !isFactoryVersion;
    }

    private boolean isNeedStartTestApk() {
        // True when the control flag holds the pass value and the station flag differs from the
        // pass string, which is compared exactly, trailing space included.
        return APK_INSTALL_VALUE_PASS.equals(MmiNativeManager.getControlFlag(STATE_TEST_APK_ID))
                && !MC_STATION_NV_VALUE_PASS.equals(MmiNativeManager.getManufactureStationFlag(LT_STATE_ID));
    }

    private void showAlertDialog(String message) {
        if (message == null) {
            MmiLog.error(TAG, "showAlertDialog, message is null");
            return;
        }

        MmiLog.info(TAG, "showAlertDialog");

        // Each call builds a new dialog and replaces mShutdownDialog. The positive button finishes
        // the application before it asks for device shutdown.
        mShutdownDialog = MmiCommonUtil.initDialog(this, message, getString(R.string.shutdown),
                (dialog, which) -> {
                    MmiCommonUtil.finishApplication(MmiResult.this);

                    MmiLog.warn(TAG, "onClick, shutdown button clicked");
                    MmiCommonUtil.shutdownDevice(MmiResult.this);
                }).orElse(null);

        // An empty Optional from initDialog means nothing is shown and mShutdownDialog stays null,
        // so onActivityResult would try to build a new one.
        if (mShutdownDialog == null) {
            MmiLog.error(TAG, "showAlertDialog fail, mShutdownDialog is null");
            return;
        }

        mShutdownDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit),
         (dialog, which) -> {
            MmiLog.warn(TAG, "onClick, exit button clicked");
            MmiCommonUtil.finishApplication(MmiResult.this);
        });

        mShutdownDialog.setTitle(getString(R.string.mmitest_notice));

        // The serial-number button is added only outside factory builds. SnShow is started for a
        // result so that its return reaches onActivityResult.
        if (!MmiNativeManager.isFactoryVersion()) {
            mShutdownDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.sn_show), (dialog, which) -> {
                MmiLog.info(TAG, "onClick, sn button clicked");
                Intent intent = new Intent(MmiResult.this, SnShow.class);
                try {
                    startActivityForResult(intent, REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    MmiLog.error(TAG, "onClick fail, sn show failed");
                }
            });
        }

        MmiCommonUtil.showDialog(mShutdownDialog, isTestPass());
    }

    private void showResultView(int id) {
        switch (id) {
            case FAILED_LIST:
                // On a pass, the green success text is shown, then at most one follow-up in this
                // order of priority: test app, battery check, or nothing.
                if (isTestPass()) {
                    mListView.setVisibility(View.GONE);
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setTextColor(Color.GREEN);
                    mTextView.setText(R.string.mmi_test_success);
                    if (isNeedStartTestApk()) {
                        // The flag gets the fail value before the launch is attempted, whatever
                        // startTestApk then does.
                        MmiNativeManager.setControlFlag(STATE_TEST_APK_ID, APK_INSTALL_VALUE_FAIL);
                        startTestApk(MmiNativeManager.getTestApkPackageName());
                    } else if (isNeedStartBatteryCharge()) {
                        checkBatteryChargeCondition();
                    } else {
                        MmiLog.info(TAG, "showResultView");
                    }
                } else {
                    // A fail with no failed titles can only come from unverified config files, so
                    // an invalid-configuration dialog is shown instead of an empty list.
                    if (mFailItemNames.size() > 0) {
                        showListItems(new ArrayAdapter<>(this, R.layout.failed_list, mFailItemNames));
                    } else {
                        Optional<AlertDialog> dialog = MmiCommonUtil.initDialog(this,
                                getString(R.string.configure_file_invalid),
                                getString(R.string.alert_dialog_confirm), null);
                        MmiCommonUtil.showDialog(dialog.orElse(null), true);
                    }
                }
                break;
            case TEST_LIST:
                showListItems(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mAllSupportedItemNames));
                break;
            default:
                MmiLog.error(TAG, "showResultView fail, invalid id");
                break;
        }
    }

    private void checkBatteryChargeCondition() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the last sticky battery intent, and nothing
        // stays registered, so no unregister call is needed.
        Intent sticky = registerReceiver(null, filter);
        if (sticky == null) {
            MmiLog.error(TAG, "checkBatteryChargeCondition fail, battery change sticky broadcast intent is null");
            showAlertDialog(getString(R.string.start_battery_charge_failed_msg));
            return;
        }

        int minBatteryChargeLevel = SystemProperties.getInt(PROPERTIES_CHARGE_MIN_LEVEL,
                DEFAULT_MIN_LEVEL_BATTERY_CHARGE);
        int maxBatteryChargeLevel = SystemProperties.getInt(PROPERTIES_CHARGE_MAX_LEVEL,
                DEFAULT_MAX_LEVEL_BATTERY_CHARGE);
        int batteryScale = sticky.getIntExtra("scale", BATTERY_CHARGE_SCALE_MAX);
        int batteryCurrentLevel = sticky.getIntExtra("level", 0);
        // Integer percentage, for example level 1450 on scale 2000 gives 145000 / 2000 = 72.
        int batteryLevelPer = (batteryCurrentLevel * 100) / batteryScale;

        MmiLog.info(TAG, "Battery charge limits [", minBatteryChargeLevel, ", ", maxBatteryChargeLevel,
                "], Current battery scale: ", batteryScale, ", level: ", batteryCurrentLevel, ", level per: ",
                batteryLevelPer);

        // Both bounds are exclusive. With the defaults 60 and 75, a level of 72 shows the shutdown
        // dialog, while 60 or 75 starts charging.
        if (batteryLevelPer > minBatteryChargeLevel && batteryLevelPer < maxBatteryChargeLevel) {
            showAlertDialog(getString(R.string.mmi_test_shutdown));
        } else {
            startBatteryCharge();
        }
    }

    private void startBatteryCharge() {
        MmiLog.info(TAG, "startBatteryCharge");

        Intent intent = new Intent();
        // The inner activity class is named with $ because setClassName takes the binary class
        // name.
        intent.setClassName(PROJECTMENU_PACKAGE_NAME,
                PROJECTMENU_PACKAGE_NAME + ".job.BatteryCharge$BatteryChargeActivity");
        // NEW_TASK lets the charge activity start from here; this application finishes only after
        // a successful start, and on failure it stays and shows an error dialog.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            MmiCommonUtil.finishApplication(this);
        } catch (ActivityNotFoundException e) {
            MmiLog.error(TAG, "startBatteryCharge, start battery charge failed");
            showAlertDialog(getString(R.string.start_battery_charge_failed_msg));
        }
    }

    private void startTestApk(String packageName) {
        MmiLog.info(TAG, "startTestApk, packageName:" + packageName);
        PackageManager pm = getPackageManager();
        if (pm == null) {
            MmiLog.error(TAG, "startTestApk fail, packageManager is null");
            return;
        }

        // A package with no launch intent yields null, and the method returns without finishing
        // the application.
        Intent apkIntent = pm.getLaunchIntentForPackage(packageName);
        if (apkIntent == null) {
            MmiLog.error(TAG, "startTestApk fail, apkIntent is null");
            return;
        }

        try {
            startActivity(apkIntent);
            MmiCommonUtil.finishApplication(this);
        } catch (NullPointerException e) {
            MmiLog.error(TAG, "startTestApk, NullPointerException");
        } catch (ActivityNotFoundException e) {
            MmiLog.error(TAG, "startTestApk, ActivityNotFoundException");
        }
    }

    private void showListItems(ArrayAdapter<String> arrayAdapter) {
        if (mTextView != null) {
            mTextView.setVisibility(View.GONE);
        }

        // Callers reach this point only after initTestParameter has found mListView.
        mListView.setVisibility(View.VISIBLE);
        mListView.setAdapter(arrayAdapter);
    }

    private boolean isTestPass() {
        // Both are needed for a pass: no failed items and verified config files. Either one alone
        // means a fail.
        return (mFailItemNames.size() <= 0) && MmiFileUtil.isMmiConfigFilesVerified();
    }
}
