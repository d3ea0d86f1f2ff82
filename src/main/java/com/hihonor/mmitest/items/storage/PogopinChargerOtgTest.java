/*
 * Runs a pogo-pin port test with a charging step, a USB storage (OTG) mount step, or both in
 * order, as chosen by a bit mask read from a system property. Setup builds the layout, the storage
 * manager and a warning dialog, then registers either a battery receiver or a media-mounted
 * receiver. Each receiver first asks the native layer for the port type and only goes on when it
 * reads "2". A passed charging step unregisters its receiver and starts the OTG step when that bit
 * is set. Every failure goes through setTestFailed, which unregisters both receivers before
 * recording the error code.
 */
package com.hihonor.mmitest.items.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class PogopinChargerOtgTest extends BaseActivity {
    private static final String TAG = "PogopinChargerOtgTest";

    private static final String CONFIG_POGOPIN_TYPE = "ro.mmi.support_pogopin_type";
    private static final int POGOPIN_CHARGER_TEST_TYPE = 1;
    /**
     * Bit value 2. With the charger bit (1), a mask of 1 runs only charging, 2 runs only OTG, and
     * 3 runs both.
     */
    private static final int POGOPIN_OTG_TEST_TYPE = 1 << 1;
    /**
     * Defaults to 3 when the property is absent, so both steps run.
     */
    private static final int POGOPIN_SUPPORT_TEST_TYPE =
            MmiPropertyManager.getIntResult(CONFIG_POGOPIN_TYPE, 3);

    /**
     * Media-mounted broadcasts carry a file URI, so the OTG filter must name this scheme or it
     * would not match them.
     */
    private static final String DATA_SCHEME = "file";

    /**
     * Derived once per instance from the mask, e.g. mask 3 gives true for both flags and mask 2
     * gives only mIsSupportOtg.
     */
    private boolean mIsSupportCharger = (POGOPIN_SUPPORT_TEST_TYPE & POGOPIN_CHARGER_TEST_TYPE) > 0;
    private boolean mIsSupportOtg = (POGOPIN_SUPPORT_TEST_TYPE & POGOPIN_OTG_TEST_TYPE) > 0;

    /**
     * These flags keep registering and unregistering idempotent, since unregisterReceiver throws
     * for a receiver that is not registered.
     */
    private boolean mIsBatteryReceiverRegistered = false;
    private boolean mIsOtgReceiverRegistered = false;

    private StorageManager mStorageManager = null;
    private AlertDialog mChargerOtgDialog = null;

    private TextView mHintTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any earlier result before setup, so a stale pass or fail is not reported for this
        // run.
        MmiItemManager.clearTestResult(this);
        
        // The result is only logged here; on failure the error has already been recorded through
        // setTestFailed and the activity stays open.
        if (initTestParameter()) {
            MmiLog.info(TAG, "Init test parameter ok");
        } else {
            MmiLog.error(TAG, "Init test parameter fail");
        }
    }

    @Override
    protected void stopTestItem() {
        // Safe to call repeatedly, because the registration flags make each unregister a no-op
        // once done.
        super.stopTestItem();
        unregisterBatteryReceiver();
        unregisterOtgReceiver();
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Pressing power counts as a failure: receivers are removed first so no late broadcast can
        // change the recorded result.
        stopTestItem();
        MmiItemManager.setTestResult(this,
                MmiErrorCode.POGOPIN_CHARGER_OTG_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Finishes only when a receiver has set the finished flag; otherwise the activity stays
        // and shows a toast.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, PogopinChargerOtgTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private boolean isPogopinInterfaceType() {
        String type = MmiNativeManager.getPogopinPortType();
        // An empty port type is a software failure, which also unregisters both receivers, so no
        // later broadcast reaches this check again.
        if (TextUtils.isEmpty(type)) {
            MmiLog.error(TAG, "isPogopinInterfaceType return false, type is empty");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        MmiLog.info(TAG, "isPogopinInterfaceType, type: ", type);
        // Passes false to showDialog when the type is "2" and true otherwise. A mismatch does not
        // fail the test: the caller returns and waits for the next broadcast.
        if ("2".equals(type)) {
            MmiCommonUtil.showDialog(mChargerOtgDialog,false);
            return true;
        } else {
            MmiCommonUtil.showDialog(mChargerOtgDialog,true);
            return false;
        }
    }

    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");

        setContentView(R.layout.pogopin_charger_otg_test);
        mHintTextView = findViewById(R.id.pogopin_charger_otg_text);
        if (mHintTextView == null) {
            MmiLog.error(TAG, "initTestParameter fail, mHintTextView is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        mHintTextView.setText(R.string.pogopin_no_charger_tip);

        mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        if (mStorageManager == null) {
            MmiLog.error(TAG, "initTestParameter fail, storageManager is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // initDialog yields an optional dialog; orElse(null) leaves the field null when none is
        // built, and it is handed to showDialog as is.
        mChargerOtgDialog = MmiCommonUtil.initDialog(this,
                getString(R.string.pogopin_port_wrong_message),
                getString(R.string.alert_dialog_confirm),
                null)
                .orElse(null);
        // Charging takes precedence; when both bits are set, the OTG step starts later from the
        // battery receiver. With neither bit set, nothing is registered and the method still
        // returns true.
        if (mIsSupportCharger) {
            registerBatteryReceiver();
        } else if (mIsSupportOtg) {
            startPogopinOtgTest();
        } else {
            MmiLog.error(TAG, "initTestParameter fail, No item available");
        }
        
        return true;
    }

    private void registerBatteryReceiver() {
        if (!mIsBatteryReceiverRegistered) {
            // Battery-changed is a sticky broadcast, so registering delivers the current state at
            // once and the receiver may judge the charger right away.
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mPogopinBatteryReceiver, batteryFilter);
            mIsBatteryReceiverRegistered = true;
        }
    }

    private void startPogopinOtgTest() {
        MmiLog.info(TAG, "startPogopinOtgTest");
        // Replaces the no-charger hint so the operator sees that the OTG phase has begun.
        updateHintText(getString(R.string.pogopin_otg_test_starting));
        registerOtgReceiver();
    }

    private void registerOtgReceiver() {
        if (!mIsOtgReceiverRegistered) {
            IntentFilter otgFilter = new IntentFilter();
            otgFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            otgFilter.addDataScheme(DATA_SCHEME);
            registerReceiver(mPogopinOtgReceiver, otgFilter);
            mIsOtgReceiverRegistered = true;
        }
    }

    private void updateHintText(String hintText) {
        if (mHintTextView == null) {
            MmiLog.error(TAG, "updateHintText failed, TextView is null");
            return;
        }
        mHintTextView.setText(hintText);
    }

    private String getOtgState() {
        // Stays MEDIA_REMOVED on every early exit and when no volume qualifies; the receiver
        // treats that as an OTG failure.
        String state = Environment.MEDIA_REMOVED;
        if (mStorageManager == null) {
            MmiLog.error(TAG, "getOtgState failed, StorageManager is null");
            return state;
        }

        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        // An empty volume list records a software failure here, and the caller then records its
        // own OTG failure as well.
        if (storageVolumes == null || storageVolumes.length <= 0) {
            MmiLog.error(TAG, "getOtgState fail, storageVolumes is null or empty");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return state;
        }
        // Null entries are skipped, and the first volume that qualifies ends the scan.
        for (StorageVolume volume : storageVolumes) {
            if (volume == null) {
                MmiLog.error(TAG, "getOtgState fail, volume is null");
                continue;
            }
            boolean isMounted = isPogoPinOtgMounted(volume);
            MmiLog.info(TAG, "getOtgState, isMounted: ", isMounted);
            if (isMounted) {
                state = Environment.MEDIA_MOUNTED;
                break;
            }
        }
        MmiLog.info(TAG, "getOtgState, the OTG state: ", state);
        return state;
    }

    private boolean isPogoPinOtgMounted(StorageVolume volume) {
        boolean isPrimary = volume.isPrimary();
        boolean isRemovable = volume.isRemovable();
        String volumeState = volume.getState();
        MmiLog.info(TAG, "isPogoPinOtgMounted, isPrimary: ", isPrimary,
                " isRemovable: ", isRemovable, " volumeState: ", volumeState);

        // Only secondary, removable, mounted volumes go further; internal primary storage returns
        // false without recording any failure.
        if (isPrimary || !isRemovable || !Environment.MEDIA_MOUNTED.equals(volumeState)) {
            return false;
        }

        // The UUID links this volume to the VolumeInfo, whose disk tells whether it sits on USB.
        String uid = volume.getUuid();
        if (uid == null) {
            MmiLog.error(TAG, "isPogoPinOtgMounted false, uid is null");
            // Records a software failure, yet getOtgState keeps scanning the remaining volumes.
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        VolumeInfo volumeInfo = mStorageManager.findVolumeByUuid(uid);
        if (volumeInfo == null || volumeInfo.getDisk() == null) {
            MmiLog.error(TAG, "isPogoPinOtgMounted false, volume info is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // Only USB-backed disks count, so a mounted removable SD card returns false here.
        boolean isUsb = volumeInfo.getDisk().isUsb();
        MmiLog.info(TAG, "isPogoPinOtgMounted, isUsb: ", isUsb);
        return isUsb;
    }

    private void unregisterBatteryReceiver() {
        MmiLog.info(TAG,
                "unregisterBatteryReceiver, is registered: ",
                mIsBatteryReceiverRegistered);
        if (mIsBatteryReceiverRegistered) {
            unregisterReceiver(mPogopinBatteryReceiver);
            mIsBatteryReceiverRegistered = false;
        }
    }

    private void unregisterOtgReceiver() {
        MmiLog.info(TAG, "unregisterOtgReceiver, is registered: ", mIsOtgReceiverRegistered);
        if (mIsOtgReceiverRegistered) {
            unregisterReceiver(mPogopinOtgReceiver);
            mIsOtgReceiverRegistered = false;
        }
    }

    private void setTestFailed(int errorCode) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode);
        // Receivers are removed before the error is recorded, so no later broadcast can report a
        // pass over it.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    private BroadcastReceiver mPogopinOtgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive mPogopinOtgReceiver fail, intent is null");
                return;
            }
            String action = intent.getAction();
            MmiLog.info(TAG, "onReceive mPogopinOtgReceiver, action: ", action);
            if (!Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                MmiLog.error(TAG, "onReceive mPogopinOtgReceiver, action is not ACTION_MEDIA_MOUNTED");
                return;
            }

            // A wrong port type returns quietly and waits for another mount broadcast.
            if (!isPogopinInterfaceType()) {
                return;
            }

            // The broadcast only triggers a rescan of all volumes, so any mounted USB volume
            // passes, not just the one named in the intent.
            String state = getOtgState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                MmiLog.info(TAG, "onReceive, pogopin otg test sucess");
                // Must come before startNextTestItem, which checks this flag and would otherwise
                // only show the toast.
                MmiItemManager.setTestFinished();
                startNextTestItem();
            } else {
                MmiLog.error(TAG, "onReceive fail, pogopin otg test fail");
                setTestFailed(MmiErrorCode.POGOPIN_OTG_FAIL_ERROR);
            }
        }
    };

    private BroadcastReceiver mPogopinBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.info(TAG, "onReceive mPogopinBatteryReceiver fail, intent is null");
                return;
            }
            String action = intent.getAction();
            MmiLog.info(TAG, "onReceive mPogopinBatteryReceiver, action: ", action);
            if (!Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                MmiLog.info(TAG, "onReceive mPogopinBatteryReceiver, the action is not ACTION_BATTERY_CHANGED");
                return;
            }

            // As with OTG, a wrong port type just waits for the next battery broadcast.
            if (!isPogopinInterfaceType()) {
                return;
            }

            // A missing extra defaults to 0 (unplugged) and fails. Wireless charging also fails,
            // since only USB and AC pass.
            int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if ((plugType == BatteryManager.BATTERY_PLUGGED_USB)
                    || (plugType == BatteryManager.BATTERY_PLUGGED_AC)) {
                MmiLog.info(TAG, "onReceive, charger test success, charger type: ", plugType);
                // Unregistering first stops further battery broadcasts from re-entering this
                // handler during the OTG step.
                unregisterBatteryReceiver();
                // With the OTG bit set, a charger pass only moves on to the next step; otherwise
                // the whole test is finished.
                if (mIsSupportOtg) {
                    startPogopinOtgTest();
                } else {
                    MmiItemManager.setTestFinished();
                    startNextTestItem();
                }
            } else {
                MmiLog.error(TAG, "onReceive fail, charger type: ", plugType);
                setTestFailed(MmiErrorCode.POGOPIN_CHARGER_FAIL_ERROR);
            }
        }
    };
}
