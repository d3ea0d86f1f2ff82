/*
 * Holds the MMI test app's process-wide state in static fields and provides helpers used across
 * it: caller checks, screen and power queries, dialogs, toasts, number parsing and shutdown.
 * setAppContext should run first, because getMmiString, startServiceInMmi and every guarded setter
 * read sContext, and isCallGuaranteed switches its rule depending on whether sContext is set. Most
 * mutating methods pass through isCallGuaranteed, which requires a root or system-app-id caller
 * and, when a context is stored, the MMI package; a rejected call only logs and returns. Bluetooth
 * and WiFi scan findings accumulate in private static collections that this class never clears.
 * finishApplication tears the state down, clears the context last and kills the process from a
 * delayed thread.
 */
package com.hihonor.mmitest.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.os.Binder;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Size;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.hihonor.mmitest.MmiService;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.connectivity.BluetoothTestService;
import com.hihonor.mmitest.items.connectivity.WifiTestService;
import com.hihonor.mmitest.items.sensor.ApproachTestService;
import com.hihonor.mmitest.model.BigDataOperation;
import com.hihonor.mmitest.model.BigDataValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * MMI 公共工具类
 */
public class MmiCommonUtil {
    /**
     * WiFi扫描结果
     */
    public static class MmiWifiScanResult {
        /**
         * Value fields copied from a platform ScanResult. equals and hashCode both use all three,
         * so two scans of the same access point on the same frequency count as one entry in
         * sWifiDeviceSet.
         */
        public final String BSSID;
        public final String SSID;
        public final int frequency;

        /**
         * Used by recordWifiDevice to wrap each scan result before it is added to the shared set.
         */
        private MmiWifiScanResult(ScanResult scanResult) {
            BSSID = scanResult.BSSID;
            SSID = scanResult.SSID;
            frequency = scanResult.frequency;
        }

        private MmiWifiScanResult(String BSSID, String SSID, int frequency) {
            this.BSSID = BSSID;
            this.SSID = SSID;
            this.frequency = frequency;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MmiWifiScanResult)) {
                return false;
            }
            MmiWifiScanResult other = (MmiWifiScanResult) obj;
            // Equality requires BSSID, SSID and frequency to all match, so the same BSSID seen on
            // 2412 and on 5180 stays as two separate entries.
            return BSSID.equals(other.BSSID) && SSID.equals(other.SSID) && frequency == other.frequency;
        }

        @Override
        public int hashCode() {
            // Combines, with 17 and 31, the same three fields that equals compares, which keeps
            // the hash consistent with equality for HashSet use.
            int hash = 17;
            hash = hash * 31 + BSSID.hashCode();
            hash = hash * 31 + SSID.hashCode();
            hash = hash * 31 + frequency;
            return hash;
        }

        @Override
        public String toString() {
            return "MmiWifiScanResult{"
                    + "BSSID='" + BSSID + '\''
                    + ", SSID='" + SSID + '\''
                    + ", frequency=" + frequency
                    + '}';
        }
    }

    private static final String TAG = "MmiCommonUtil";

    /**
     * The package name that setAppContext and isCallGuaranteed compare against, and that
     * startServiceInMmi requires on outgoing intents.
     */
    private static final String PACKAGE_NAME = "com.hihonor.mmitest";

    /**
     * System property that setMmiRunningState mirrors as the string "true" or "false", so the
     * running state is visible outside this process.
     */
    private static final String MMI_IS_RUNNING = "runtime.mmitest.isrunning";

    /**
     * System property written by setMmiStationInfo, only on factory builds; finishApplication
     * writes an empty string to it.
     */
    private static final String MMI_STATION_INFO_KEY = "persist.sys.hiview.testtype";
    /**
     * Event id and name attached to each item-interval value that sendItemIntervalToBigData sends.
     */
    private static final int CURRENT_TEST_ITEM_INTERVAL_TIME_ID = 703002005;
    private static final String CURRENT_TEST_ITEM_INTERVAL_TEST_NAME = "MMI_ITEM_TIME";
    /**
     * initMmi writes the invalid value and then the used value, in that order; finishApplication
     * writes only the invalid value.
     */
    private static final int TEST_CYCLE_INVALID = -100;
    private static final int TEST_CYCLE_USED = 1;

    /**
     * isSystemUidCalling accepts this uid directly, in addition to any uid whose app id is the
     * system one.
     */
    private static final int NATIVE_SYSTEM_UID = 0;

    /**
     * Milliseconds the exit thread waits before it kills the process, which gives activity.finish
     * and the remaining cleanup time to run.
     */
    private static final long EXIT_APP_DELAY_TIME = 500L;

    private static final String MMI_SHUTDOWN_REASON = "MMI";

    /**
     * isCommercialVersion treats user types 1 and 6 as commercial. Type 4 is the default when
     * USER_TYPE_PROP is unset, so a missing property reads as non-commercial.
     */
    private static final int USER_TYPE_COMMERCIAL = 1;
    private static final int USER_TYPE_OVERSEA_COMMERCIAL = 6;
    private static final int USER_TYPE_TEST = 4;
    private static final String USER_TYPE_PROP = "ro.logsystem.usertype";

    /**
     * Initial value of sHeadsetPlugState, returned by getHeadsetState until setHeadsetState is
     * first called.
     */
    private static final int HEADSET_STATE_INVILAD = -1;

    /**
     * Maps start types to hint text. The static block fills it once and getStartTypeHintText reads
     * it.
     */
    private static final SparseArray<String> MAP_START_TYPE_HINT_INFO = new SparseArray<>(10); // 初始容量为10

    /**
     * Set by setMmiSingleMenuState and reset to false on each initMmi.
     */
    private static boolean sIsMMISingleTest = false;

    /**
     * Distinct Bluetooth device strings, kept in discovery order; recordBtDevice skips any string
     * already present.
     */
    private static List<String> sBtDeviceList = new ArrayList<>();
    /**
     * Deduplicated WiFi results gathered across scans; getWifiAddressSet hands out copies, never
     * the set itself.
     */
    private static final HashSet<MmiWifiScanResult> sWifiDeviceSet = new HashSet<>();

    /**
     * Set by setAppContext and cleared at the end of finishApplication; whether it is null decides
     * which rule isCallGuaranteed applies.
     */
    private static Context sContext = null;
    /**
     * The one toast currently tracked. showToast cancels it before replacing it, so toasts do not
     * queue up.
     */
    private static Toast sToast = null;
    /**
     * Plain counters for the WLAN version check; the setters are guarded, the getters are not.
     */
    private static int sWlanVerCheckCount = 0;
    private static int sWlanVerFailCount = 0;

    // MMI测试类型
    private static int sMmiType = 0;

    // MMI主应用是否启动
    private static boolean sIsAppRunning = false;

    /**
     * Holds whatever int the last setHeadsetState call passed; no range is enforced.
     */
    private static int sHeadsetPlugState = HEADSET_STATE_INVILAD;

    private MmiCommonUtil() {
        // 避免直接创建实例
    }

    static {
        // Only three start types get their own hint. Any other type falls back to the volume-down
        // text in getStartTypeHintText.
        MAP_START_TYPE_HINT_INFO.put(MmiConstants.START_TYPE_BUTTON, "Click Button ");
        MAP_START_TYPE_HINT_INFO.put(MmiConstants.START_TYPE_KEY_VOLUME_DOWN, "Click Volume Down key ");
        MAP_START_TYPE_HINT_INFO.put(MmiConstants.START_TYPE_COMPASS_DETECTION, "Increase compass raw value ");
    }

    /**
     * 获取当前的App Context
     *
     * @return App Context
     */
    public static Context getAppContext() {
        // Returns null before setAppContext succeeds and after finishApplication.
        return sContext;
    }

    /**
     * 设置App Context
     *
     * @param context context
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            MmiLog.error(TAG, "setAppContext fail, context is null");
            return;
        }
        // Accepts the context when it belongs to the MMI package or when the caller passes the
        // root/system uid check. Only a foreign package from a non-system caller is refused, and
        // the previously stored context is then kept.
        if (!PACKAGE_NAME.equals(context.getPackageName()) && !isSystemUidCalling()) {
            MmiLog.error(TAG, "setAppContext fail, invalid call");
            return;
        }
        sContext = context;
    }

    /**
     * 获取WLAN版本校验次数
     *
     * @return WLAN版本校验次数
     */
    public static int getWlanVersionCheckCount() {
        return sWlanVerCheckCount;
    }

    /**
     * 设置WLAN版本校验次数
     *
     * @param count 校验次数
     */
    public static void setWlanVersionCheckCount(int count) {
        // Guarded like the other setters: if isCallGuaranteed fails, the stored count is left
        // unchanged and the failure is only logged.
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "setWlanVersionCheckCount fail, invalid call");
            return;
        }
        sWlanVerCheckCount = count;
    }

    /**
     * 获取WLAN版本校验失败次数
     *
     * @return WLAN版本校验失败次数
     */
    public static int getWlanVersionFailCount() {
        return sWlanVerFailCount;
    }

    /**
     * 设置WLAN版本校验失败次数
     *
     * @param count 校验失败次数
     */
    public static void setWlanVersionFailCount(int count) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "setWlanVersionFailCount fail, invalid call");
            return;
        }
        sWlanVerFailCount = count;
    }

    /**
     * 获取初始参数
     *
     * @param context    上下文
     * @param parmKey    参数名
     * @param defaultVal 默认值
     * @return 参数值
     */
    public static int getInitScreenParameter(Context context, String parmKey, int defaultVal) {
        if (TextUtils.isEmpty(parmKey)) {
            MmiLog.error(TAG, "getInitScreenParameter failed, the database key is empty.");
            return defaultVal;
        }

        // With a null context the default is returned as is; otherwise Settings.Global supplies
        // the value and falls back to defaultVal when the key is absent.
        int resultValue = defaultVal;
        if (context != null) {
            resultValue = Settings.Global.getInt(context.getContentResolver(), parmKey, defaultVal);
        }
        MmiLog.debug(TAG,  "getInitScreenParameter, key: ", parmKey, "; value: ", resultValue);

        return resultValue;
    }

    /**
     * 获取屏幕尺寸
     *
     * @param context 上下文
     */
    public static Size getScreenSize(Context context) {
        // A 0 by 0 size signals failure, so callers should treat a zero width as unknown rather
        // than as a real screen.
        if (context == null) {
            MmiLog.error(TAG, "getScreenSize fail, context is null");
            return new Size(0, 0);
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            MmiLog.error(TAG, "getScreenSize fail, windowManager is null");
            return new Size(0, 0);
        }
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            MmiLog.error(TAG, "getScreenSize fail, display is null");
            return new Size(0, 0);
        }

        Point point = new Point();
        // getRealSize reports the full display including the system bars, so on a 1080 by 2400
        // panel both values come back unreduced.
        display.getRealSize(point);
        int width = point.x;
        int height = point.y;

        MmiLog.debug(TAG, "getScreenSize, width: ", width, ", height: ", height);
        return new Size(width, height);
    }

    /**
     * 判断屏幕是否亮屏
     *
     * @param context Context
     * @return true(亮屏)/false(灭屏)
     */
    public static boolean isScreenOn(Context context) {
        if (context == null) {
            MmiLog.error(TAG, "isScreenOn return false, context is null");
            return false;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = false;
        if (powerManager != null) {
            // A null context or a missing PowerManager both read as screen off.
            isScreenOn = powerManager.isScreenOn();
        } else {
            MmiLog.error(TAG, "isScreenOn, PowerManager is null!");
        }
        MmiLog.debug(TAG, "isScreenOn: ", isScreenOn);
        return isScreenOn;
    }

    /**
     * Watch项目
     *
     * @param context Context
     * @return true(Watch)/false(非Watch)
     */
    public static boolean isWatch(Context context) {
        if (context == null) {
            MmiLog.error(TAG, "isWatch, context is null");
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            MmiLog.error(TAG, "isWatch, packageManager is null");
            return false;
        }
        // Decides watch status purely from the watch system feature, and returns false whenever
        // the context or the PackageManager is missing.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    /**
     * 唤醒屏幕
     *
     * @param context Context
     */
    public static void wakeUpScreen(Context context) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "wakeUpScreen fail, invalid call");
            return;
        }
        if (context == null) {
            MmiLog.error(TAG, "wakeUpScreen fail, context is null");
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            MmiLog.error(TAG, "wakeUpScreen fail, powerManager is null!");
            return;
        }
        MmiLog.debug(TAG, "wakeUpScreen");
        // wakeUp takes an event time on the uptime clock, which is why SystemClock.uptimeMillis is
        // passed rather than wall-clock time.
        powerManager.wakeUp(SystemClock.uptimeMillis());
    }

    /**
     * 设置MMI当前状态变量
     *
     * @param testType 当前测试的类型
     */
    public static void setMmiTestType(int testType) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "setMmiTestType fail, invalid call");
            return;
        }
        MmiLog.debug(TAG, "setMmiTestType, testType: ", testType);
        // Stored only in memory; initMmi reads it to derive the station name it writes out.
        sMmiType = testType;
    }

    /**
     * 获取当前测试类型
     *
     * @return MMI当前测试的类型
     */
    public static int getMmiTestType() {
        return sMmiType;
    }

    /**
     * 设置MMI主应用运行状态
     */
    public static void setMmiRunningState(boolean isRunning) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "setMmiRunningState fail, invalid call");
            return;
        }
        MmiLog.debug(TAG, "setMmiRunningState, isRunning: ", isRunning);
        // Updates the in-memory flag and the system property together, so readers inside and
        // outside the process agree.
        sIsAppRunning = isRunning;
        SystemProperties.set(MMI_IS_RUNNING, String.valueOf(isRunning));
    }

    /**
     * 获取MMI主应用运行状态
     *
     * @return true (正在运行), false (已退出)
     */
    public static boolean getMmiRunningState() {
        return sIsAppRunning;
    }

    /**
     * 设置MMI工厂测试信息
     *
     * @param stationInfo 站点信息
     */
    public static void setMmiStationInfo(String stationInfo) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "setMmiStationInfo fail, invalid call");
            return;
        }
        // Even a caller that passes the check cannot set the station property on a non-factory
        // build; the call then logs a warning and does nothing.
        if (!MmiNativeManager.isFactoryVersion()) {
            MmiLog.warn(TAG, "setMmiStationInfo, not allowed in normal mode");
            return;
        }
        MmiLog.debug(TAG, "setMmiStationInfo, stationInfo: ", stationInfo);
        SystemProperties.set(MMI_STATION_INFO_KEY, stationInfo);
    }

    /**
     * 记录发现的蓝牙设备
     *
     * @param info 设备信息
     */
    public static void recordBtDevice(String info) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "recordBtDevice fail, invalid call");
            return;
        }
        if (TextUtils.isEmpty(info)) {
            MmiLog.error(TAG, "recordBtDevice fail, device info is empty");
            return;
        }
        // Duplicates are detected by exact string equality, so each distinct info string is stored
        // once, in arrival order.
        if (sBtDeviceList.contains(info)) {
            MmiLog.debug(TAG, "recordBtDevice ignore, the bluetooth device exists already");
            return;
        }
        sBtDeviceList.add(info);
    }

    /**
     * 判断是否有扫描到的蓝牙设备
     *
     * @return true (有蓝牙设备), false (未扫描到蓝牙设备)
     */
    public static boolean isBtDeviceSearched() {
        // True once recordBtDevice has stored any non-empty info string since the process started.
        return !sBtDeviceList.isEmpty();
    }

    /**
     * 记录WiFi设备地址
     *
     * @param addressList WiFi设备地址列表
     */
    public static void recordWifiDevice(List<ScanResult> addressList) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "recordWifiDevice fail, invalid call");
            return;
        }
        if (isListEmpty(addressList)) {
            MmiLog.error(TAG, "recordWifiDevice fail, the device list is empty");
            return;
        }

        // count grows only when HashSet.add returns true. For a list of three results where one
        // was already seen, the log reports 2 new results.
        int count = 0;
        for (ScanResult scanResult : addressList) {
            if (sWifiDeviceSet.add(new MmiWifiScanResult(scanResult))) {
                count++;
            }
        }
        MmiLog.info(TAG, "recordWifiDevice, add ", count, " new WiFi results.");
    }

    /**
     * 获取WiFi设备地址的集合
     *
     * @return WiFi设备地址的集合
     */
    public static List<MmiWifiScanResult> getWifiAddressSet() {
        MmiLog.debug(TAG, "getWifiAddressSet");
        // Returns a new list built from the set, so callers may change it freely; element order
        // follows the HashSet and is unspecified.
        return new ArrayList<>(sWifiDeviceSet);
    }

    /**
     * MMI初始化
     */
    public static void initMmi(Context context) {
        // Resets single-test mode, then derives and publishes the station name from the test type
        // stored earlier by setMmiTestType, so that setter has to run before this method.
        sIsMMISingleTest = false;
        String stationName = MmiNativeManager.convertTypeToStationName(MmiCommonUtil.getMmiTestType());
        MmiCommonUtil.setMmiStationInfo(stationName);

        MmiItemManager.initMmiItems(context, true);
        MmiFileUtil.initVerifySignatureFlag();
        // The cycle is first written as invalid and then as used: two separate native calls in
        // that order.
        MmiNativeManager.setTestCycle(TEST_CYCLE_INVALID);
        MmiNativeManager.setTestCycle(TEST_CYCLE_USED);
    }

    /**
     * 初始化对话框
     *
     * @param context          上下文
     * @param message          对话框提示内容
     * @param positive         确认按钮显示文字
     * @param positiveListener 确认按钮监听器
     */
    public static Optional<AlertDialog> initDialog(Context context, String message, String positive,
                                                   DialogInterface.OnClickListener positiveListener) {
        // Returns an empty Optional instead of null when the caller check fails or the context is
        // null, so callers must check isPresent before using the dialog.
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "setViewCenterInRelativeLayout fail, invalid call");
            return Optional.empty();
        }
        if (context == null) {
            MmiLog.error(TAG, "initDialog failed, context is null");
            return Optional.empty();
        }
        MmiLog.debug(TAG, "initDialog");

        // The title comes from getMmiString, so without an app context it is an empty string; the
        // message and the button text are used as passed.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getMmiString(R.string.alert_dialog_warning))
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .create();
        // Together these two flags mean only the positive button can close the dialog: touches
        // outside it and the back key are ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return Optional.of(dialog);

    }

    /**
     * 显示/隐藏对话框
     *
     * @param dialog  对话框对象
     * @param isShown true (显示对话框), false (隐藏对话框)
     */
    public static void showDialog(AlertDialog dialog, boolean isShown) {
        if (dialog == null) {
            MmiLog.error(TAG, "showDialog failed, dialog is null");
            return;
        }
        MmiLog.debug(TAG, "showDialog, is shown: ", isShown);
        // Showing a dialog that is already visible, or dismissing one that is hidden, only logs a
        // warning, so repeated calls have no effect.
        if (isShown) {
            if (dialog.isShowing()) {
                MmiLog.warn(TAG, "showDialog, dialog has shown already");
            } else {
                dialog.show();
                // The window and system UI flags are added only right after an actual show, not
                // when the dialog was already visible.
                addDialogFlags(dialog);
            }
        } else if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            MmiLog.warn(TAG, "showDialog, dialog has dismissed already");
        }
    }

    /**
     * 当前线程休眠
     *
     * @param millisecond 休眠时间
     */
    public static void sleep(long millisecond) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "sleep fail, invalid call");
            return;
        }
        // Zero and negative durations are rejected before Thread.sleep, which would otherwise
        // throw for a negative value.
        if (millisecond <= 0) {
            MmiLog.error(TAG, "sleep abort, illegal argument millisecond: ", millisecond);
            return;
        }

        MmiLog.debug(TAG, "Current thread sleep: ", millisecond);
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            MmiLog.error(TAG, "sleep, thread sleep error: interrupted");
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "sleep, thread sleep error: illegal argument");
        }
    }

    /**
     * 退出MMI，重置环境变量与全局变量
     *
     * @param activity 当前界面对象
     */
    public static void finishApplication(Activity activity) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "finishApplication fail, invalid call");
            return;
        }
        if (activity == null) {
            MmiLog.error(TAG, "finishApplication, activity is null");
            return;
        }
        MmiLog.debug(TAG, "finishApplication");

        // Teardown order: clear the running flag and the test environment, stop background items
        // and each item service that exists, stop MmiService, send the big-data stop operation,
        // then invalidate the test cycle.
        setMmiRunningState(false);
        MmiCondition.resetMmiTestEnvironment(activity.getApplicationContext());
        MmiItemManager.stopBackgroundItems();

        // 停止WiFi项目的service
        if (MmiItemManager.isExistTestItem(activity.getString(R.string.wifi_test))) {
            Intent intentWiFi = new Intent(activity, WifiTestService.class);
            activity.stopService(intentWiFi);
        }
        // 停止蓝牙项目的service
        if (MmiItemManager.isExistTestItem(activity.getString(R.string.bluetooth_test))) {
            Intent intentBt = new Intent(activity, BluetoothTestService.class);
            activity.stopService(intentBt);
        }
        // 接近光引擎开机测试service
        if (MmiItemManager.isExistTestItem(activity.getString(R.string.approach_open_test))) {
            Intent intentApproach = new Intent(activity, ApproachTestService.class);
            activity.stopService(intentApproach);
        }
        // 停止MMI service
        Intent intent = new Intent(activity, MmiService.class);
        activity.stopService(intent);

        BigDataOperation bigDataOperationStop = new BigDataOperation(MmiConstants.FMD_CMD_OPERATION_TYPE_STOP);
        MmiNativeManager.sendBigDataOperation(bigDataOperationStop);
        MmiNativeManager.setTestCycle(TEST_CYCLE_INVALID);
        // 延迟结束进程
        Thread exitThread = new Thread("MMIExitThread") {
            @Override
            public void run() {
                MmiCommonUtil.sleep(EXIT_APP_DELAY_TIME);
                Process.killProcess(Process.myPid());
            }
        };
        // Any exception that escapes run is only logged by this handler.
        exitThread.setUncaughtExceptionHandler(
                (thread, exception) -> MmiLog.error(TAG, "uncaughtException, mmi exit thread gets exception"));
        exitThread.start();

        // Clearing the station property still sees a non-null sContext, so it runs under the same
        // package-plus-uid rule that admitted finishApplication; sContext is set to null only
        // afterwards.
        setMmiStationInfo("");
        activity.finish();
        sContext = null;
    }

    /**
     * 设置耳机插拔状态
     *
     * @param headsetState 插拔状态
     */
    public static void setHeadsetState(int headsetState) {
        // Has no guard and no range check: any int is stored, and getHeadsetState returns it
        // unchanged.
        MmiLog.debug(TAG, "set headset state: " + headsetState);
        sHeadsetPlugState = headsetState;
    }

    /**
     * 获取耳机插拔状态
     *
     * @return sHeadsetPlugState
     */
    public static int getHeadsetState() {
        return sHeadsetPlugState;
    }

    /**
     * 关机方法
     *
     * @param context 上下文
     */
    public static void shutdownDevice(Context context) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "shutdownDevice fail, invalid call");
            return;
        }
        if (context == null) {
            MmiLog.error(TAG, "shutdownDevice abort, the context is null");
            return;
        }

        MmiLog.debug(TAG, "shutdownDevice");
        // Builds the platform request-shutdown intent. Setting the confirm extra to false skips
        // the confirmation dialog, and the reason string is passed with the request.
        Intent intent = new Intent(Intent.ACTION_REQUEST_SHUTDOWN);
        // 设置不需弹出确认关机的提示框
        intent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
        intent.putExtra(Intent.EXTRA_REASON, MMI_SHUTDOWN_REASON);
        // 以非活动页面方式启动
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If nothing handles the intent, the failure is logged and the device stays on.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MmiLog.error(TAG, "shutdownDevice fail, activity not found error");
        }
    }

    /**
     * 获取当前时间
     *
     * @param pattern 指定格式
     * @return 当前时间字符串
     */
    public static String getCurrentTime(String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            MmiLog.error(TAG, "getCurrentTime failed, the pattern is null");
            return "";
        }
        // Locale.ENGLISH keeps month and day names in English whatever the device language; an
        // empty or null pattern returns an empty string instead.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return dateFormat.format(new Date());
    }

    /**
     * 设置MMI测试类型变量
     *
     * @param isSingleMenuMmi true (单项测试), false (全项测试)
     */
    public static void setMmiSingleMenuState(boolean isSingleMenuMmi) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "setMmiSingleMenuState fail, invalid call");
            return;
        }
        MmiLog.debug(TAG, "setMmiSingleMenuState, state: ", isSingleMenuMmi);
        sIsMMISingleTest = isSingleMenuMmi;
    }

    /**
     * @return true (单项测试), false (全项测试)
     */
    public static boolean isMmiSingleTest() {
        MmiLog.debug(TAG, "isMmiSingleTest: ", sIsMMISingleTest);
        return sIsMMISingleTest;
    }

    /**
     * 判断当前版本是否为商用版本
     *
     * @return false表示不是商用版本
     */
    public static boolean isCommercialVersion() {
        int userType = SystemProperties.getInt(USER_TYPE_PROP, USER_TYPE_TEST);
        // Only types 1 and 6 count as commercial; 4, or any value not listed, returns false.
        return userType == USER_TYPE_COMMERCIAL || userType == USER_TYPE_OVERSEA_COMMERCIAL;
    }

    /**
     * 判断存储卡是否装载
     *
     * @param storageManager 存储管理器
     * @param volume         存储卡
     * @return true (存储卡已装载), false (不满足条件)
     */
    public static boolean isMemoryCardMounted(StorageManager storageManager, StorageVolume volume) {
        if (storageManager == null || volume == null) {
            MmiLog.error(TAG, "isMemoryCardMounted return false, storageManager or volume is null");
            return false;
        }
        boolean isPrimary = volume.isPrimary();
        boolean isRemovable = volume.isRemovable();
        String volumeState = volume.getState();

        MmiLog.debug(TAG, "isMemoryCardMounted, isPrimary: ", isPrimary, ", isRemovable: ", isRemovable,
                ", volumeState: ", volumeState);
        // This first filter keeps only a secondary, removable, mounted volume. The internal
        // primary storage or an unmounted card returns false before any lookup.
        if (isPrimary || !isRemovable || !Environment.MEDIA_MOUNTED.equals(volumeState)) {
            return false;
        }

        // The UUID links the StorageVolume to its VolumeInfo and then to its DiskInfo; each
        // missing link along the way yields false.
        String uuid = volume.getUuid();
        if (uuid == null) {
            MmiLog.error(TAG, "isMemoryCardMounted false, uid is null");
            return false;
        }
        VolumeInfo volumeInfo = storageManager.findVolumeByUuid(uuid);
        if (volumeInfo == null) {
            MmiLog.error(TAG, "isMemoryCardMounted false, volume Info is null");
            return false;
        }
        DiskInfo diskInfo = volumeInfo.getDisk();
        if (diskInfo == null) {
            MmiLog.error(TAG, "isMemoryCardMounted false, disk Info is null");
            return false;
        }
        boolean isUsb = diskInfo.isUsb();
        boolean isMemoryCard = diskInfo.isSd();
        MmiLog.debug(TAG, "isMemoryCardMounted, isUsb: ", isUsb, ", isMemoryCard: ", isMemoryCard);
        // A removable mounted volume counts only when its disk is flagged as SD and not as USB, so
        // a USB drive returns false.
        return !isUsb && isMemoryCard;
    }

    /**
     * 判空
     *
     * @param list 待判断的List
     * @return true (空), false (不空)
     */
    public static boolean isListEmpty(List list) {
        // Treats null the same as empty: both return true, each with its own log line.
        if (list == null) {
            MmiLog.error(TAG, "The checked list is null");
            return true;
        }
        if (list.isEmpty()) {
            MmiLog.error(TAG, "The checked list is empty");
            return true;
        }
        return false;
    }

    /**
     * 计算测试项间隔并上报大数据
     */
    public static void sendItemIntervalToBigData(long startTime, long endTime, String testItemName) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "sendItemIntervalToBigData fail, invalid call");
            return;
        }

        // Equal times are accepted and report 0; only an end time before the start time is
        // rejected.
        if (endTime < startTime) {
            MmiLog.error(TAG, "sendItemIntervalToBigData abort, the end time is invalid");
            return;
        }

        // The interval is the plain difference. For example, start 1000 and end 4500 give 3500,
        // which is sent as the string "3500".
        long testItemInterval = endTime - startTime;
        MmiLog.debug(TAG, "sendItemIntervalToBigData, startTime: " + startTime + ", endTime: " + endTime
                + ", testItemInterval: " + testItemInterval + ", testItemName: " + testItemName);

        BigDataValue testItemIntervalBigDataValue = new BigDataValue(CURRENT_TEST_ITEM_INTERVAL_TIME_ID,
                testItemName, CURRENT_TEST_ITEM_INTERVAL_TEST_NAME, String.valueOf(testItemInterval));
        // The value is sent first, and a separate save operation follows after each value.
        MmiNativeManager.sendBigDataValue(testItemIntervalBigDataValue);
        BigDataOperation bigDataOperationSave = new BigDataOperation(MmiConstants.FMD_CMD_OPERATION_TYPE_SAVE);
        MmiNativeManager.sendBigDataOperation(bigDataOperationSave);
    }

    /**
     * 获取初始化提示文字
     *
     * @param startType 启动类型
     * @return 启动类型所对应的提示
     */
    public static String getStartTypeHintText(int startType) {
        // SparseArray.get returns null for keys that are not mapped, which triggers the fallback
        // to the volume-down hint.
        String hint = MAP_START_TYPE_HINT_INFO.get(startType);
        if (hint == null) {
            MmiLog.warn(TAG, "getStartTypeHintText fail, undefined type: ", startType);
            hint = "Click Volume Down key ";
        }
        return hint;
    }

    /**
     * 将字符串转为8位二进制
     *
     * @param parseStr     转换的字符串
     * @param defaultValue 默认值
     * @return 转换结果
     */
    public static byte parseByte(String parseStr, byte defaultValue) {
        // The default is returned for null, empty or unparsable input. The string is trimmed
        // first, so " 12 " gives 12, while "200" lies outside the byte range -128 to 127 and
        // returns the default.
        byte parseResult = defaultValue;
        if (TextUtils.isEmpty(parseStr)) {
            MmiLog.error(TAG, "parseByte, parseStr is invalid, defaultValue: ", defaultValue);
            return parseResult;
        }

        try {
            parseResult = Byte.parseByte(parseStr.trim());
        } catch (NumberFormatException e) {
            MmiLog.error(TAG, "parseByte, parse error");
        }
        MmiLog.debug(TAG, "parseByte, parseResult: ", parseResult);
        return parseResult;
    }

    /**
     * 将字符串转化为整型
     *
     * @param parseStr     转换的字符串
     * @param defaultValue 默认值
     * @return 转换结果
     */
    public static int parseInt(String parseStr, int defaultValue) {
        // Follows the same pattern as parseByte: " 42 " parses to 42, while "4.2" or "abc" fails
        // inside the try and leaves defaultValue.
        int parseResult = defaultValue;
        if (TextUtils.isEmpty(parseStr)) {
            MmiLog.warn(TAG, "parseInt, parseStr is invalid, defaultValue: ", defaultValue);
            return parseResult;
        }

        try {
            parseResult = Integer.parseInt(parseStr.trim());
        } catch (NumberFormatException e) {
            MmiLog.error(TAG, "parseInt, parse error");
        }
        MmiLog.debug(TAG, "parseInt, parseResult: ", parseResult);

        return parseResult;
    }

    /**
     * string 转 float
     * @param parseStr     转换的字符串
     * @param defaultValue 默认值
     * @return result
     */
    public static float parseFloat(String parseStr, float defaultValue) {
        // "1.5" yields 1.5; input that is not a float literal leaves defaultValue.
        float parseResult = defaultValue;
        if (TextUtils.isEmpty(parseStr)) {
            MmiLog.warn(TAG, "parseFloat, parseStr is invalid, defaultValue: ", defaultValue);
            return parseResult;
        }
        try {
            parseResult = Float.parseFloat(parseStr.trim());
        } catch (NumberFormatException e) {
            MmiLog.error(TAG, "parseFloat, parse error");
        }
        MmiLog.debug(TAG, "parseFloat, parseResult: ", parseResult);

        return parseResult;
    }

    /**
     * 将字符串转化为double
     *
     * @param parseStr     转换的字符串
     * @param defaultValue 默认值
     * @return 转换结果
     */
    public static double parseDouble(String parseStr, double defaultValue) {
        // The same flow for double: " 3.25 " yields 3.25 after the trim, and a parse error leaves
        // defaultValue.
        double parseResult = defaultValue;
        if (TextUtils.isEmpty(parseStr)) {
            MmiLog.warn(TAG, "parseDouble, parseStr is invalid, defaultValue: ", defaultValue);
            return parseResult;
        }

        try {
            parseResult = Double.parseDouble(parseStr.trim());
        } catch (NumberFormatException e) {
            MmiLog.error(TAG, "parseDouble, parse error");
        }

        MmiLog.debug(TAG, "parseDouble, parseResult: ", parseResult);
        return parseResult;
    }

    /**
     * 判断手机当前是不是有电话
     *
     * @return true(有电话)/false（无电话）
     */
    public static boolean isInCall(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            MmiLog.error(TAG, "isInCall return false, the TelephonyManager is null");
            return false;
        }
        int state = telephonyManager.getCallState();
        MmiLog.debug(TAG, "isInCall, state: ", state);
        // Any state other than idle, that is ringing or off-hook, counts as being in a call.
        return state != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * 获取MMI语言资源中字符串
     *
     * @param id 资源id
     * @return MMI语言资源中的字符串
     */
    public static String getMmiString(int id) {
        // Depends on setAppContext having stored a context; before that, or after
        // finishApplication, the result is an empty string.
        if (sContext == null) {
            MmiLog.error(TAG, "getMmiString failed, context is null");
            return "";
        }
        return sContext.getString(id);
    }

    /**
     * 启动MMI包内的Service
     */
    public static void startServiceInMmi(Intent intent) {
        if (!isCallGuaranteed()) {
            MmiLog.error(TAG, "startServiceInMmi fail, invalid call");
            return;
        }
        if (sContext == null) {
            MmiLog.error(TAG, "startServiceInMmi fail, the app context is null");
            return;
        }
        if (intent == null) {
            MmiLog.error(TAG, "startServiceInMmi fail, intent is null");
            return;
        }
        // 包名或组件包名须为MMI
        ComponentName component = intent.getComponent();
        if (!PACKAGE_NAME.equals(intent.getPackage()) && (component == null
                || !PACKAGE_NAME.equals(component.getPackageName()))) {
            MmiLog.error(TAG, "startServiceInMmi fail, the intent is not from MMI");
        } else {
            try {
                // SecurityException and IllegalStateException, such as a refused background start,
                // are caught and logged, so the caller gets no signal that the start failed.
                sContext.startService(intent);
            } catch (SecurityException e) {
                MmiLog.error(TAG, "startServiceInMmi fail, not allowed");
            } catch (IllegalStateException e) {
                MmiLog.error(TAG, "startServiceInMmi fail, illegal state");
            }
        }
    }

    /**
     * 检查调用者身份、接口权限是否合法
     *
     * @return 检查结果
     */
    public static boolean isCallGuaranteed() {
        boolean isCallValid;
        // With a context stored, its package must be MMI and the calling uid must also be root or
        // system; without a context, only the uid rule applies.
        if (sContext != null) {
            isCallValid = PACKAGE_NAME.equals(sContext.getPackageName()) && isSystemUidCalling();
        } else {
            isCallValid = isSystemUidCalling();
        }
        if (!isCallValid) {
            MmiLog.error(TAG, "isCallGuaranteed false, package name:, ",
                    sContext == null ? "NA" : sContext.getPackageName());
        }
        return isCallValid;
    }

    /**
     * 显示文字长信息提示Toast
     *
     * @param context 上下文对象
     * @param resId   显示内容在资源中的id
     * @param duration 显示时长
     */
    public static void showToast(Context context, int resId, int duration) {
        if (context == null) {
            MmiLog.error(TAG, "showToast abort, context is null, resId: ", resId);
            return;
        }

        CharSequence text;
        try {
            // Resolving the text separately lets a missing resource id end the call with a log
            // entry instead of an exception.
            text = context.getText(resId);
        } catch (Resources.NotFoundException error) {
            MmiLog.error(TAG, "getToast, resId not found, resId: ", resId);
            return;
        }

        showToast(context, text, duration);
    }

    /**
     * 显示文字长信息提示Toast
     *
     * @param context  上下文对象
     * @param text     显示内容
     * @param duration 显示时长
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        if (context == null || text == null) {
            MmiLog.error(TAG, "showToast, context or text is null, do nothing, text: ", text);
            return;
        }

        MmiLog.debug(TAG, "showToast, text: ", text, ", duration: ", duration);
        // Cancelling first makes the new toast replace any toast still on screen instead of
        // queuing behind it.
        cancelToast();
        sToast = Toast.makeText(context, text, duration);
        if (sToast != null) {
            sToast.show();
        } else {
            MmiLog.error(TAG, "showToast, make toast error, text: ", text, ", duration: ", duration);
        }
    }

    /**
     * 取消Toast提示框
     */
    public static void cancelToast() {
        // Sets the field to null after cancelling, so a second call does nothing.
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

    /**
     * 为dialog添加窗口标志与系统UI标志
     */
    private static void addDialogFlags(AlertDialog dialog) {
        if (dialog == null) {
            MmiLog.error(TAG, "addDialogFlags fail, dialog is null");
            return;
        }
        MmiLog.debug(TAG, "addDialogFlags");
        Window window = dialog.getWindow();
        if (window == null) {
            MmiLog.error(TAG, "addDialogFlags fail, window is null");
            return;
        }

        // Adds a fixed set of window flags through MmiCondition, then ORs another fixed bit into
        // the decor view's system UI visibility.
        MmiCondition.setWindowHnFlag(window, 0x80000200);

        View view = window.getDecorView();
        if (view == null) {
            MmiLog.error(TAG, "addDialogFlags fail, view is null");
            return;
        }

        // ORing keeps the visibility bits that are already set instead of replacing them.
        int flags = view.getSystemUiVisibility();
        view.setSystemUiVisibility(flags | 0x1000000);
    }

    private static boolean isSystemUidCalling() {
        // Outside a binder transaction, getCallingUid returns this process's own uid. getAppId
        // strips the user part, so for example uid 1001000 in user 10 maps to app id 1000 and
        // passes, while a regular app uid does not.
        int callingUid = Binder.getCallingUid();
        int appId = UserHandle.getAppId(callingUid);
        boolean isUidValid = (callingUid == NATIVE_SYSTEM_UID || appId == Process.SYSTEM_UID);
        if (!isUidValid) {
            MmiLog.error(TAG, "isSystemUidCalling false, callingUid: ", callingUid, ", appId: ", appId);
        }
        return isUidValid;
    }
}
