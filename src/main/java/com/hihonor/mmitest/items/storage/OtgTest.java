/*
 * Runs a USB OTG storage test. It listens for media mount and eject broadcasts, and on a fresh
 * start it also scans the storage volumes already present. A volume counts as OTG only when it is
 * non-primary, removable, mounted and backed by a USB disk. A mounted OTG device triggers a native
 * USB speed check; when the orientation feature is on, an orientation check follows, and both plug
 * sides must be seen before the pass screen appears. showTestResult sets mIsTestPass, which lets a
 * later eject finish the item, and stopTestItem unregisters the receiver.
 */
package com.hihonor.mmitest.items.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/*
 * This task is to test Otg Sd card function.
 *
 */
public class OtgTest extends BaseActivity {
    private static final String TAG = "OtgTest";

    // OTG USB Orientation check feature
    private static final String FEATURE_OTG_ORIENTATION = "ro.mmi.check_otg_orientation_enable";

    /**
     * Read once when the class loads; it defaults to false when the property is not supported.
     */
    private static final boolean IS_CHECK_OTG_ORIENTATION_ENABLE =
        MmiPropertyManager.isFeatureSupported(FEATURE_OTG_ORIENTATION, false);

    /**
     * Compared against the trimmed string that the native call returns for the cc_orientation
     * node.
     */
    private static final String USB_BACK_SIDE = "2";

    private static final String USB_FRONT_SIDE = "1";

    private static final String OTG_USB_SPEED_CHECK_FAIL = "ErrorInfo:otg_usb_speed_check_fail";

    private static final String OTG_USB_ORIENTATION_SIDE = "cc_orientation";

    private static final String OTG_USB_SPEED_CHECK_SCENE = "mmi_usb_speed_check";

    private static final String DATA_SCHEME = "file";

    /**
     * These are bit flags OR-ed into mUsbSideTestValue: front 1 | back 2 = 3
     * (OTG_TEST_PASS_VALUE), meaning both sides have been seen.
     */
    private static final int USB_FRONT_SIDE_PASS_VALUE = 1;

    private static final int USB_BACK_SIDE_PASS_VALUE = 2;

    private static final int OTG_TEST_PASS_VALUE = 3;

    /**
     * Assigned in getOtgState. isOtgMounted dereferences it, so getOtgState must run in onCreate
     * before the receiver handles any broadcast.
     */
    private StorageManager mStorageManager = null;

    /**
     * Accumulates side bits across successive mounts and is never reset while the activity lives.
     */
    private int mUsbSideTestValue = 0;

    private boolean mIsCheckPogopinPort = MmiPropertyManager.isCheckPogopinPort();

    private boolean mIsReceiverRegistered = false;

    /**
     * Set only on the success path of showTestResult, so an eject finishes the item only after a
     * pass.
     */
    private boolean mIsTestPass = false;

    /**
     * Stays null unless the pogopin port check is enabled, and may also be null if initDialog
     * returned empty.
     */
    private AlertDialog mPogopinChargerOtgDialog = null;

    private ImageView mFrontImageView = null;

    private ImageView mBackImageView = null;

    /**
     * Handles mount and eject broadcasts for the volumes registered in initTestParameter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive fail, intent is null");
                return;
            }
            if (mIsCheckPogopinPort) {
                String pogopinInterfaceType = MmiNativeManager.getPogopinPortType();
                MmiLog.info(TAG, "onReceive, pogopinInterfaceType: ", pogopinInterfaceType);
                // Port types "2" and "3" show the warning dialog and drop the broadcast entirely.
                // Any other type hides the dialog and processing continues.
                if ("2".equals(pogopinInterfaceType)
                    || "3".equals(pogopinInterfaceType)) {
                    MmiCommonUtil.showDialog(mPogopinChargerOtgDialog, true);
                    return;
                }
                MmiCommonUtil.showDialog(mPogopinChargerOtgDialog, false);
            }
            String action = intent.getAction();
            MmiLog.info(TAG, "onReceive, action: ", action);
            // An eject before the test has passed is logged and ignored.
            if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                MmiLog.info(TAG, "onReceive, the test state mIsTestPass: ", mIsTestPass);
                if (mIsTestPass) {
                    setTestPass();
                }
                return;
            }
            if (!Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                MmiLog.warn(TAG, "onReceive, the action is not ACTION_MEDIA_MOUNTED");
                return;
            }

            // Get the otg choosed.
            Parcelable extra = intent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
            // An extra of any other type is treated like a missing volume.
            StorageVolume volume = null;
            if (extra instanceof StorageVolume) {
                volume = (StorageVolume) extra;
            }
            if (volume == null) {
                MmiLog.error(TAG, "onReceive fail, volume is null");
                return;
            }
            // A mount of a non-OTG volume, such as primary storage, yields false and the test
            // keeps waiting.
            boolean isMounted = isOtgMounted(volume);
            MmiLog.info(TAG, "onReceive, isMounted: ", isMounted);
            if (isMounted) {
                checkOtgSpeedCheck();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh entry clears the old result and starts listening. Otherwise the stored result is
        // shown without registering the receiver.
        if (MmiItemManager.isFromPreviousTest()) {
            MmiItemManager.clearTestResult(this);
            initTestParameter();
            String state = getOtgState();
            // A device that is already mounted sends no new mount broadcast, so the check runs
            // immediately.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                checkOtgSpeedCheck();
            }
        } else {
            showTestResult();
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // The flag guards against unregistering twice, which would throw IllegalArgumentException.
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Unregistering first stops later mount or eject broadcasts from acting once the power-key
        // failure is recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.OTG_POWER_KEY_IS_PRESSED, getString(
            R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // The activity finishes with RESULT_OK only when the manager reports the item finished;
        // otherwise the user gets a toast.
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Init test parameter.
     */
    private void initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");
        initLayout();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file URIs, and a filter without a data scheme would not match
        // intents that carry data.
        filter.addDataScheme(DATA_SCHEME);
        // The guard keeps a repeated call from registering the same receiver twice.
        if (!mIsReceiverRegistered) {
            registerReceiver(mReceiver, filter);
            mIsReceiverRegistered = true;
        }
    }

    /**
     * Init layout.
     */
    private void initLayout() {
        MmiLog.info(TAG, "initLayout, check otg orientation enable flag: ",
            IS_CHECK_OTG_ORIENTATION_ENABLE);
        setContentView(R.layout.otg_test);
        // If any hint view is missing, a software failure is recorded and the method returns
        // before the pogopin dialog is created.
        if (IS_CHECK_OTG_ORIENTATION_ENABLE) {
            MmiLog.info(TAG, "initLayout, OTG dual orientation test scene");
            mFrontImageView = findViewById(R.id.otg_front_side_test_hint);
            if (mFrontImageView == null) {
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return;
            }
            TextView frontSideText = findViewById(R.id.otg_front_side_hint_text);
            if (frontSideText == null) {
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return;
            }
            mBackImageView = findViewById(R.id.otg_back_side_test_hint);
            if (mBackImageView == null) {
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return;
            }
            TextView backSideText = findViewById(R.id.otg_back_side_hint_text);
            if (backSideText == null) {
                MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                return;
            }
            mFrontImageView.setVisibility(View.VISIBLE);
            frontSideText.setVisibility(View.VISIBLE);
            mBackImageView.setVisibility(View.VISIBLE);
            backSideText.setVisibility(View.VISIBLE);
        }

        // Check typec pogopin port is usb2 otg with charger or not
        if (mIsCheckPogopinPort) {
            // orElse(null) leaves the dialog null when initDialog yields nothing.
            mPogopinChargerOtgDialog = MmiCommonUtil.initDialog(this, getString(
                R.string.pogopin_typec_port_wrong_message), getString(
                R.string.alert_dialog_confirm), null).orElse(null);
        }
    }

    /**
     * Get otg state.
     * @return "mounted" if an otg volume is mounted, otherwise "removed"
     */
    private String getOtgState() {
        MmiLog.info(TAG, "getOtgState");
        boolean isOtgMounted = false;

        // Cached here for isOtgMounted, which needs findVolumeByUuid.
        mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        if (mStorageManager == null) {
            MmiLog.error(TAG, "getOtgState fail, storageManager is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return Environment.MEDIA_REMOVED;
        }
        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        // An empty volume list is recorded as a software failure, not simply as no device present.
        if (storageVolumes == null || storageVolumes.length <= 0) {
            MmiLog.error(TAG, "getOtgState fail, storageVolume is null or empty");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return Environment.MEDIA_REMOVED;
        }
        // Null entries are skipped, and the first OTG-mounted volume ends the loop.
        for (StorageVolume volume : storageVolumes) {
            if (volume == null) {
                MmiLog.error(TAG, "getOtgState fail, volume is null");
                continue;
            }
            boolean isMounted = isOtgMounted(volume);
            MmiLog.info(TAG, "getOtgState, isMounted: ", isMounted);
            if (isMounted) {
                isOtgMounted = true;
                break;
            }
        }

        String otgState = isOtgMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED;
        MmiLog.info(TAG, "getOtgState, OTG state: ", otgState);
        return otgState;
    }

    /**
     * Check whether otg is mounted.
     * @param volume - otg storage volume
     * @return otg is mounted return true, otherwise return false
     */
    private boolean isOtgMounted(StorageVolume volume) {
        boolean isPrimary = volume.isPrimary();
        boolean isRemovable = volume.isRemovable();
        String volumeState = volume.getState();
        MmiLog.info(TAG, "isOtgMounted, isPrimary: ", isPrimary,
            " isRemovable: ", isRemovable, " volumeState: ", volumeState);
        // Rejects built-in primary storage, non-removable volumes and any volume whose state is
        // not mounted.
        if (isPrimary || !isRemovable || !Environment.MEDIA_MOUNTED.equals(volumeState)) {
            return false;
        }

        String uid = volume.getUuid();
        // A missing UUID stops the test and records a failure as a side effect, besides returning
        // false.
        if (uid == null) {
            MmiLog.error(TAG, "uid is null");
            stopTestItem();
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        VolumeInfo volumeinfo = mStorageManager.findVolumeByUuid(uid);
        // The disk is needed to tell a USB device apart from other removable media.
        if (volumeinfo == null || volumeinfo.getDisk() == null) {
            MmiLog.error(TAG, "isOtgMounted false, Volume Info is null");
            stopTestItem();
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        // Only USB-backed disks count. A removable volume on a non-USB disk returns false, and the
        // test keeps waiting.
        boolean isUsb = volumeinfo.getDisk().isUsb();
        MmiLog.info(TAG, "isOtgMounted, isUsb: ", isUsb);
        return isUsb;
    }

    /**
     * Set test item pass.
     */
    private void setTestPass() {
        MmiLog.info(TAG, "setTestPass");
        // Setting the finished flag first makes isTestFinished true, so startNextTestItem closes
        // the activity.
        MmiItemManager.setTestFinished();
        startNextTestItem();
    }

    /**
     * Show test result.
     */
    private void showTestResult() {
        MmiLog.info(TAG, "showTestResult");
        // Looks up the error stored under the OTG item name; 0 means no failure was recorded.
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.otg_test));
        if (errorCode != 0) {
            MmiLog.error(TAG, "showTestResult, OTG test fail, errorCode: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
            // The item is marked finished, but the activity stays on the pass screen until an
            // eject or the next-item action closes it.
            mIsTestPass = true;
        }
    }

    /**
     * Will be called after OTG mounted, it's used to check USB speed.
     */
    private void checkOtgSpeedCheck() {
        // Any nonzero result fails the item with the speed-check error code and error info string.
        int checkSpeedResult = MmiNativeManager.checkUsbSpeed(OTG_USB_SPEED_CHECK_SCENE);
        if (checkSpeedResult == 0) {
            if (IS_CHECK_OTG_ORIENTATION_ENABLE) {
                checkOtgOrientation();
            } else {
                showTestResult();
            }
        } else {
            MmiItemManager.setTestResult(this, MmiErrorCode.OTG_SPEED_CHECK_FAIL, OTG_USB_SPEED_CHECK_FAIL);
        }
    }

    /**
     * Dual side orientation.
     */
    private void checkOtgOrientation() {
        // Values other than "1" or "2" leave the bits unchanged, so the test waits for another
        // mount.
        String usbOrientation = MmiNativeManager.getPowerState(OTG_USB_ORIENTATION_SIDE).trim();
        MmiLog.info(TAG, "checkOtgOrientation, usbOrientation: ", usbOrientation);
        if (USB_FRONT_SIDE.equals(usbOrientation)) {
            mUsbSideTestValue |= USB_FRONT_SIDE_PASS_VALUE;
            mFrontImageView.setBackgroundResource(R.drawable.keyboard_key_pressed_true);
        }
        if (USB_BACK_SIDE.equals(usbOrientation)) {
            mUsbSideTestValue |= USB_BACK_SIDE_PASS_VALUE;
            mBackImageView.setBackgroundResource(R.drawable.keyboard_key_pressed_true);
        }
        // Example: the first insertion reads "1", giving 0|1=1, and nothing is shown; after
        // flipping the plug, "2" gives 1|2=3, which equals OTG_TEST_PASS_VALUE, so the result is
        // shown. A repeated side leaves the value at 1 or 2.
        if (mUsbSideTestValue == OTG_TEST_PASS_VALUE) {
            showTestResult();
        }
    }
}
