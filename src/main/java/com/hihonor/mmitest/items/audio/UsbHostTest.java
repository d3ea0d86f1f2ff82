/*
 * Runs a USB host (OTG) check. It switches the audio parameters into usb_host test mode and waits
 * until a USB mass-storage volume is mounted. It then polls an audio parameter once a second until
 * it reads "pass". The check starts in one of two ways: a scan of current volumes in onCreate, or
 * a media broadcast receiver, and both post the same handler message that drives checkResult. A
 * pass shows the pass layout and marks the item finished, and the activity then closes on the next
 * media eject or through startNextTestItem. stopTestItem undoes the audio parameters, the receiver
 * and any pending polls.
 */
package com.hihonor.mmitest.items.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

public class UsbHostTest extends BaseActivity {
    /**
     * Interval between polls of the usb_host_test_result audio parameter, and also the delay
     * before the first poll when a USB volume is already mounted at start.
     */
    private static final long CHECK_RESULT_DELAY_TIME = 1000;
    /**
     * Media broadcasts carry the volume path as a file: URI, so the receiver filter must declare
     * this scheme or those intents would not match it.
     */
    private static final String DATA_SCHEME = "file";
    private static final int MSG_CHECK_TEST_RESULT = 1;
    private static final String TAG = "UsbHostTest";
    private static final String USB_HOST_TEST_RESULT_PASS = "pass";
    /**
     * Keeps the receiver from being registered twice and from being unregistered when it was never
     * registered.
     */
    private boolean mIsReceiverRegistered = false;
    /**
     * Set only by getOtgState; isOtgMounted needs it and treats a null value as a software
     * failure.
     */
    private StorageManager mStorageManager = null;
    private MmiAudioManager mMmiAudioManager = null;
    private TextView mTextView = null;
    /**
     * Set by showProcessResult once the item passed; the eject branch of the receiver finishes the
     * activity only when this is true.
     */
    private boolean mIsTestPass = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isFromPreviousTest is false, no test is started and the result recorded for this
        // item is shown instead.
        if (MmiItemManager.isFromPreviousTest()) {
            MmiItemManager.clearTestResult(this);
            // The usb_host mode is requested only when the layout, audio manager and receiver were
            // all set up; on failure setProcessFailed has already recorded the error.
            if (initParameters() && mMmiAudioManager != null) {
                mMmiAudioManager.setAudioParameters("mmitest=on;usb_host=on");
            }

            String otgState = getOtgState();
            MmiLog.info(TAG, "onCreate, otgState: ", otgState);
            // If a USB volume is already mounted, polling starts after one second; otherwise it
            // waits for the receiver to see a mount.
            if ("mounted".equals(otgState)) {
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_TEST_RESULT, CHECK_RESULT_DELAY_TIME);
            }
        } else {
            showProcessResult();
        }
    }

    /**
     * Handles one message type: each MSG_CHECK_TEST_RESULT runs one poll, and checkResult posts it
     * again until the result reads pass.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, msg id: ", msg.what);
            if (msg.what == MSG_CHECK_TEST_RESULT) {
                checkResult();
            }
        }
    };

    /**
     * Reacts to two broadcasts: an eject after a pass ends the item, and a mount of a USB volume
     * starts polling at once.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive, intent is null.");
                return;
            }

            String action = intent.getAction();
            MmiLog.info(TAG, "onReceive, action: ", action);
            if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                MmiLog.info(TAG, "onReceive, test state mIsTestPass: ", mIsTestPass);
                // An eject before the pass is ignored, so removing the drive early does not end
                // the test.
                if (mIsTestPass) {
                    setProcessPass();
                }
                return;
            }

            if (!Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                MmiLog.error(TAG, "onReceive, the action is not ACTION_MEDIA_MOUNTED, just return");
                return;
            }

            // The mounted volume arrives as a parcelable extra; anything that is not a
            // StorageVolume is treated as missing.
            Parcelable object = intent.getParcelableExtra("android.os.storage.extra.STORAGE_VOLUME");
            StorageVolume volume = null;
            if (object instanceof StorageVolume) {
                volume = (StorageVolume) object;
            }

            if (volume == null) {
                MmiLog.error(TAG, "volume is null");
                return;
            }

            // Only a removable, non-primary USB volume counts; a mount of a volume whose disk is
            // not USB returns false here and nothing is posted.
            boolean isMounted = isOtgMounted(volume);
            MmiLog.info(TAG, "isMounted: ", isMounted);
            if (isMounted) {
                mHandler.sendEmptyMessage(MSG_CHECK_TEST_RESULT);
            }
        }
    };

    /**
     * Called from the failure, pass, power-key and next-item paths, possibly more than once; the
     * registration flag keeps a second call from unregistering the receiver twice.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mMmiAudioManager != null) {
            mMmiAudioManager.setAudioParameters("mmitest=on;usb_host=off");
            mMmiAudioManager.setAudioParameters("mmitest=off");
        }

        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
        // Drops any queued poll so checkResult cannot run after the test was stopped.
        mHandler.removeMessages(MSG_CHECK_TEST_RESULT);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        // A power key press ends the item as failed with its own error code and message.
        MmiItemManager.setTestResult(this,
            MmiErrorCode.USB_HOST_POWER_KEY_IS_PRESSED, getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Leaving is allowed only once the item is marked finished; before that the user gets a
        // toast and stays.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, UsbHostTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme(DATA_SCHEME);

        // The filter is built on every call but registered only once.
        if (!mIsReceiverRegistered) {
            registerReceiver(mReceiver, filter);
            mIsReceiverRegistered = true;
        }
    }

    /**
     * Returns false after recording FAIL_BY_SOFTWARE_ERROR if the audio manager is unavailable or
     * the status text view is missing; the receiver is registered only when both checks pass.
     */
    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");
        setContentView(R.layout.usb_host_test);
        mMmiAudioManager = new MmiAudioManager(this);
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "initParameters fail and abort, the audio manager service is unavailable");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        mTextView = findViewById(R.id.usb_host_text);
        if (mTextView == null) {
            MmiLog.error(TAG, "initParameters, mTextView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        registerMediaReceiver();
        return true;
    }

    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        // Stops first so the audio parameters and receiver are released before the failure is
        // recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    /**
     * Returns "mounted" as soon as one volume passes isOtgMounted, else "removed". A missing
     * storage service or an empty volume list also records a software failure but still returns
     * "removed", so no poll is scheduled.
     */
    private String getOtgState() {
        String otgState = "removed";
        mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        if (mStorageManager == null) {
            MmiLog.error(TAG, "getOtgState, storageManager is null");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return otgState;
        }

        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        if (storageVolumes == null || storageVolumes.length <= 0) {
            MmiLog.error(TAG, "getOtgState, storageVolumes is null or empty");
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return otgState;
        }

        for (StorageVolume volume : storageVolumes) {
            if (volume == null) {
                MmiLog.error(TAG, "getOtgState, volume is null, just ignore");
                continue;
            }

            boolean isMounted = isOtgMounted(volume);
            MmiLog.info(TAG, "getOtgState, isMounted: ", isMounted);
            if (isMounted) {
                otgState = "mounted";
                break;
            }
        }
        MmiLog.info(TAG, "getOtgState, The OTG state: ", otgState);
        return otgState;
    }

    /**
     * True only for a non-primary, removable volume in state mounted whose disk reports USB. A
     * removable mounted volume with a UUID whose disk is not USB gives false with no error. A
     * qualifying volume that lacks a UUID, volume info or disk stops the test and records a
     * software failure.
     */
    private boolean isOtgMounted(StorageVolume volume) {
        boolean isMounted = false;
        boolean isPrimary = volume.isPrimary();
        boolean isRemovable = volume.isRemovable();
        String volumeState = volume.getState();
        MmiLog.info(TAG, "isOtgMounted, isPrimary: ", isPrimary, ", isRemovable: ", isRemovable, ", volumeState: ",
            volumeState);
        if (isPrimary || !isRemovable || !"mounted".equals(volumeState)) {
            return isMounted;
        }

        String uid = volume.getUuid();
        if (uid == null || mStorageManager == null) {
            MmiLog.error(TAG, "isOtgMounted, uid or mStorageManager is null");
            stopTestItem();
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return isMounted;
        }

        VolumeInfo volumeInfo = mStorageManager.findVolumeByUuid(uid);
        if (volumeInfo == null || volumeInfo.getDisk() == null) {
            MmiLog.error(TAG, "isOtgMounted, Volume Info is null");
            stopTestItem();
            MmiItemManager.setTestResult(this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return isMounted;
        }

        boolean isUsb = volumeInfo.getDisk().isUsb();
        MmiLog.info(TAG, "isOtgMounted, isUsb: ", isUsb);
        if (isUsb) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Each poll shows the waiting text and reads usb_host_test_result with an empty default; any
     * value other than pass posts the message again after one second, with no limit on attempts in
     * this method.
     */
    private void checkResult() {
        if (mTextView == null || mMmiAudioManager == null) {
            MmiLog.error(TAG, "checkResult fail, mTextView or mMmiAudioManager is null");
            return;
        }
        mTextView.setText(R.string.usb_host_wait_result);
        String testResult = mMmiAudioManager.getAudioParameters("usb_host_test_result","");
        if (USB_HOST_TEST_RESULT_PASS.equals(testResult)) {
            showProcessResult();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_TEST_RESULT, CHECK_RESULT_DELAY_TIME);
        }
    }

    private void setProcessPass() {
        MmiLog.info(TAG, "setProcessPass");
        // Reached from the eject branch of the receiver after a pass; marks the item finished
        // again before closing with RESULT_OK.
        MmiItemManager.setTestFinished();
        stopTestItem();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Looks up the error code stored for this item by its title string. A nonzero code is recorded
     * again as a failure; zero shows the pass layout and sets mIsTestPass for the eject handler.
     * stopTestItem is not called here, so a registered receiver stays active to see the eject.
     */
    private void showProcessResult() {
        MmiLog.info(TAG, "showProcessResult");
        int errorCode = MmiItemManager.getErrorCode(getString(R.string.udb_host_test));
        if (errorCode != 0) {
            MmiLog.error(TAG, "showProcessResult, USB Host test fail, error code: ", errorCode);
            MmiItemManager.setTestResult(this, errorCode);
        } else {
            setContentView(R.layout.test_pass);
            MmiItemManager.setTestFinished();
            mIsTestPass = true;
        }
    }
}
