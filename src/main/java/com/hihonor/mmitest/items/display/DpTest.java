/*
 * Runs the DP port second-screen test: it plays a video file on a SurfaceView and decides pass or
 * fail from HDMI audio plug broadcasts and DP link uevents. initTestFilePath picks the video path,
 * then initParameters sets up audio and the surface and registers the receiver and the uevent
 * observer. surfaceCreated starts playback, and it arms the MSG_MIN_TIME timer if HDMI ARC output
 * is already there. A plug-in broadcast also arms that timer. When the timer fires, the item is
 * marked finished, and a later unplug moves on to the next item. An abnormal link uevent is posted
 * to mHandler and fails the item, and stopTestItem tears everything down once.
 */
package com.hihonor.mmitest.items.display;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UEventObserver;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiAudioManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;

/*
 * Second screen detection on the DP port.
 * It watches the DP link events and the HDMI audio hotplug events of the external display device,
 * and plays a multimedia video file on the external display device to check the second screen.
 */
public class DpTest extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "DpTest";

    /**
     * Key read from each matched uevent; its value is compared against the state strings below.
     */
    private static final String DP_LINK_EVENT = "MANUFACTURE_DP_LINK_EVENT";

    private static final String DP_LINK_STATE_CABLE_IN = "CABLE_IN";

    private static final String DP_LINK_STATE_CABLE_OUT = "CABLE_OUT";

    /**
     * Every state from AUX_FAILED through INVALID_COMBINATIONS fails the item; CABLE_IN and
     * CABLE_OUT are only logged.
     */
    private static final String DP_LINK_STATE_AUX_FAILED = "AUX_FAILED";

    private static final String DP_LINK_STATE_SAFE_MODE = "SAFE_MODE";

    private static final String DP_LINK_STATE_EDID_FAILED = "EDID_FAILED";

    private static final String DP_LINK_STATE_LINK_FAILED = "LINK_FAILED";

    private static final String DP_LINK_STATE_HPD_NOT_EXISTED = "HPD_NOT_EXISTED";

    private static final String DP_LINK_STATE_LINK_REDUCE_RATE = "LINK_REDUCE_RATE";

    private static final String DP_LINK_STATE_INVALID_COMBINATIONS = "INVALID_COMBINATIONS";

    /**
     * Appended to the inner storage root, e.g. "/storage/emulated/0" gives
     * "/storage/emulated/0/Movies/dp_test.mp4".
     */
    private static final String RELATIVE_PATH =
            File.separator + "Movies" + File.separator;

    /**
     * First location tried, resolved through MmiFileUtil.getMmiResourceBasePath before falling
     * back to inner storage.
     */
    private static final String DEFAULT_RELATIVE_PATH =
            "factory" + File.separator + "Movies" + File.separator;

    private static final String FILE_NAME = "dp_test.mp4";

    // Delay before the test is marked finished once the external display is connected.
    private static final long ITEM_TEST_TIME = 3000L;

    // Uevent match string of the DP link state events.
    private static final String EXCLUSIVE_DP_LINK = "DEVPATH="
            + File.separator
            + "devices" + File.separator
            + "virtual" + File.separator
            + "dp" + File.separator
            + "source";

    /**
     * Substring a volume path must contain, on a non-removable volume, for getInnerStoragePath to
     * accept it.
     */
    private static final String INTERNAL_STORAGE_PATH = "emulated" + File.separator + "0";

    /**
     * Used as the default for the plug-state extra, so an HDMI plug intent without that extra
     * counts as an unplug.
     */
    private static final int EXTRA_AUDIO_PLUG_STATE_OUT = 0;

    /**
     * Makes stopTestItem run its teardown once, even though setProcessFailed, pressPowerKeyDown
     * and startNextTestItem can all call it.
     */
    private boolean mIsTestStopped = false;

    private boolean mIsDpLinkStateObserverRegistered = false;

    private boolean mIsReceiverRegistered = false;

    private SurfaceHolder mSurfaceHolder = null;

    private MmiAudioManager mMmiAudioManager = null;

    /**
     * Initial value is overwritten by initTestFilePath in onCreate, before any playback reads it.
     */
    private String mFileFullPath =
            "storage" + File.separator + "sdcard0" + File.separator + FILE_NAME;

    /**
     * Set only when MSG_MIN_TIME is handled; the receiver reads it so that an unplug finishes the
     * item only after the 3000 ms connection time.
     */
    private boolean mIsDpCheckSuccess = false;

    private static final int MSG_MIN_TIME = 1;

    private static final int MSG_DP_LINK_STATE_ERROR = 2;

    /**
     * Watches uevents matching EXCLUSIVE_DP_LINK from registerDpLinkObserver until
     * unregisterDpLinkObserver, and forwards abnormal link states to mHandler.
     */
    private UEventObserver mDpLinkStateObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEventObserver.UEvent event) {
            if (event == null) {
                MmiLog.error(TAG, "onUEvent fail, event is null");
                return;
            }

            final String dpLinkState = event.get(DP_LINK_EVENT);
            if (TextUtils.isEmpty(dpLinkState)) {
                MmiLog.error(TAG, "onUEvent fail, DP link state is empty");
                return;
            }

            MmiLog.info(TAG, "onUEvent, ", DP_LINK_EVENT, ": ", dpLinkState);
            int eventId;
            // Maps the state string to an id, and any string not listed gets -1, so the next
            // switch can sort states into normal, abnormal and unknown.
            switch (dpLinkState) {
                case DP_LINK_STATE_CABLE_IN:
                    eventId = 0;
                    break;
                case DP_LINK_STATE_CABLE_OUT:
                    eventId = 1;
                    break;
                case DP_LINK_STATE_AUX_FAILED:
                    eventId = 2;
                    break;
                case DP_LINK_STATE_SAFE_MODE:
                    eventId = 3;
                    break;
                case DP_LINK_STATE_EDID_FAILED:
                    eventId = 4;
                    break;
                case DP_LINK_STATE_LINK_FAILED:
                    eventId = 5;
                    break;
                case DP_LINK_STATE_HPD_NOT_EXISTED:
                    eventId = 6;
                    break;
                case DP_LINK_STATE_LINK_REDUCE_RATE:
                    eventId = 7;
                    break;
                case DP_LINK_STATE_INVALID_COMBINATIONS:
                    eventId = 8;
                    break;
                default:
                    eventId = -1;
                    break;
            }

            // Ids 0–1 are ignored, ids 2–8 fail the test, and -1, an unrecognised state, is only
            // warned about.
            switch (eventId) {
                case 0:
                case 1:
                    MmiLog.info(TAG, "onUEvent, Normal event, do not care: ",
                            dpLinkState);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    MmiLog.error(TAG, "onUEvent, Abnormal event, fail and stop: ",
                            dpLinkState);
                    // Posted instead of failing directly, so setProcessFailed runs inside
                    // mHandler's handleMessage; the state string travels as msg.obj.
                    Message.obtain(mHandler, MSG_DP_LINK_STATE_ERROR, dpLinkState)
                            .sendToTarget();
                    break;
                default:
                    MmiLog.warn(TAG, "onUEvent, Inessential event, do not care: ",
                            dpLinkState);
                    break;
            }
        }
    };

    /**
     * Handles the two messages: MSG_MIN_TIME after ITEM_TEST_TIME of connection, and
     * MSG_DP_LINK_STATE_ERROR from the uevent observer.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.info(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, msg.what: ", msg.what);
            switch (msg.what) {
                case MSG_MIN_TIME:
                    // Only marks the item finished; the activity closes later, when the cable is
                    // pulled and the receiver calls startNextTestItem.
                    MmiItemManager.setTestFinished();
                    mIsDpCheckSuccess = true;
                    break;
                case MSG_DP_LINK_STATE_ERROR:
                    String logInfo = "";
                    // The link state string becomes the error info of the result; if obj is not a
                    // String, an empty string is recorded.
                    if (msg.obj instanceof String) {
                        logInfo = (String) msg.obj;
                    }
                    setProcessFailed(MmiErrorCode.DP_LINK_STATE_ERROR, logInfo);
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage fail, illegal message");
                    break;
            }
        }
    };
    /**
     * Listens only for ACTION_HDMI_AUDIO_PLUG, registered in initParameters and unregistered in
     * stopTestItem.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive, intent is null");
                return;
            }

            final String action = intent.getAction();
            MmiLog.info(TAG, "onReceive, action: ", action);

            if (!AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(action)) {
                MmiLog.error(TAG, "onReceive, the action is not ACTION_HDMI_AUDIO_PLUG or is null");
                return;
            }

            final int state =
                    intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE,
                            EXTRA_AUDIO_PLUG_STATE_OUT);

            // Pulling the cable before MSG_MIN_TIME has fired cancels the pending timer, so the
            // cable must stay in for at least ITEM_TEST_TIME. After that, unplugging ends the item.
            if (state == EXTRA_AUDIO_PLUG_STATE_OUT) {
                mHandler.removeMessages(MSG_MIN_TIME);
                MmiLog.info(TAG, "onReceive, The action state is pulling out "
                        + "and the mIsTestPass: ", mIsDpCheckSuccess);
                if (mIsDpCheckSuccess) {
                    startNextTestItem();
                }
            } else {
                // Any non-zero plug state counts as connected: it re-applies max volume and
                // restarts the 3000 ms timer.
                setMaxVolume();
                mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, ITEM_TEST_TIME);
            }
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        MmiLog.info(TAG, "surfaceChanged, Surface Change, arg1: ", format,
                ", arg2: ", width, ", arg3: ", height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MmiLog.info(TAG, "surfaceCreated, Surface Created");
        startPlayHdVideo();
        // Only starts the timer here when HDMI ARC output is already available at surface
        // creation; otherwise the timer waits for a plug broadcast.
        if (mMmiAudioManager != null
                && mMmiAudioManager.isDeviceOutHdmiArcAvailable()) {
            setMaxVolume();
            MmiLog.info(TAG, "surfaceCreated, Surface Created, "
                    + "getDeviceConnectionState: true");
            mHandler.sendEmptyMessageDelayed(MSG_MIN_TIME, ITEM_TEST_TIME);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        MmiLog.info(TAG, "surfaceCreated, Surface Destroyed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the earlier result before setup, because every setup failure below writes its own
        // result through setProcessFailed.
        MmiItemManager.clearTestResult(this);

        // With no video file, setProcessFailed has already stopped the item and recorded the
        // failure, so no layout, receiver or observer is set up.
        if (!initTestFilePath()) {
            return;
        }

        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, initParameters ok");
        } else {
            MmiLog.error(TAG, "onCreate, initParameters fail");
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        // A second call only runs the base class stop and returns here, so unregistering is never
        // done twice.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem abort, test item has been stopped");
            return;
        }

        // Set before teardown, so a nested call reached during teardown is ignored.
        mIsTestStopped = true;
        stopPlayHdVideo();
        if (mIsReceiverRegistered) {
            MmiLog.info(TAG, "stopTestItem, unregisterReceiver mReceiver");
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
        unregisterDpLinkObserver();
        mHandler.removeMessages(MSG_MIN_TIME);
        mHandler.removeMessages(MSG_DP_LINK_STATE_ERROR);
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stops first, then overwrites the result with the power-key error code.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.DP_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Closes with RESULT_OK only after MSG_MIN_TIME has marked the item finished; otherwise it
        // shows the uncompleted toast and keeps running.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, DpTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * Tries the factory resource path, then Movies on inner storage, and returns true at the first
     * existing file. If neither exists, it fails the item with a software error.
     */
    private boolean initTestFilePath() {
        mFileFullPath = MmiFileUtil.getMmiResourceBasePath(
                DEFAULT_RELATIVE_PATH + FILE_NAME);
        MmiLog.info(TAG, "initTestFilePath, mFileAbsolutePath: ", mFileFullPath);
        if (MmiFileUtil.isFileExists(mFileFullPath)) {
            return true;
        }

        // May be empty if no volume matched, giving "/Movies/dp_test.mp4", which then normally
        // fails the existence check.
        final String sdcardPath = getInnerStoragePath();
        mFileFullPath = sdcardPath + RELATIVE_PATH + FILE_NAME;
        MmiLog.info(TAG, "initTestFilePath, mFileAbsolutePath: ", mFileFullPath);
        if (MmiFileUtil.isFileExists(mFileFullPath)) {
            return true;
        }

        MmiLog.error(TAG, "initTestFilePath, dpTestFile is null, the test file ",
                FILE_NAME, " does not exist!");
        setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        return false;
    }

    /**
     * Steps run in order and stop at the first failure: audio setup, then landscape layout and
     * surface callback, then the receiver and the DP observer.
     */
    private boolean initParameters() {
        MmiLog.info(TAG, "initParameters");
        if (!initAudioParameter()) {
            return false;
        }

        setContentView(R.layout.dp_test);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        final SurfaceView surfaceView =
                findViewById(R.id.surface);
        if (surfaceView == null) {
            MmiLog.error(TAG, "initParameters fail, surfaceView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        mSurfaceHolder = surfaceView.getHolder();
        if (mSurfaceHolder != null) {
            mSurfaceHolder.addCallback(this);
            // Push-buffer type for a surface that the player renders into.
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } else {
            MmiLog.error(TAG, "initParameters fail, mSurfaceHolder is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // Listeners are registered last, so an early failure above leaves nothing registered.
        registerBroadcastReceiver();
        registerDpLinkObserver();
        return true;
    }

    private boolean initAudioParameter() {
        MmiLog.info(TAG, "initAudioParameter");
        mMmiAudioManager = new MmiAudioManager(this);
        if (!mMmiAudioManager.isAudioManagerAvailable()) {
            MmiLog.error(TAG, "initAudioParameter, audio manager is unavailable");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        // A false result from setting max volume also makes initParameters return false, without
        // calling setProcessFailed.
        return setMaxVolume();
    }

    private void registerDpLinkObserver() {
        // The flag keeps startObserving from being called twice for the same observer.
        if (!mIsDpLinkStateObserverRegistered && mDpLinkStateObserver != null) {
            mDpLinkStateObserver.startObserving(EXCLUSIVE_DP_LINK);
            mIsDpLinkStateObserverRegistered = true;
            MmiLog.info(TAG, "registerDpLinkObserver");
        }
    }

    private void unregisterDpLinkObserver() {
        if (mIsDpLinkStateObserverRegistered && mDpLinkStateObserver != null) {
            mDpLinkStateObserver.stopObserving();
            mIsDpLinkStateObserverRegistered = false;
            MmiLog.info(TAG, "unregisterDpLinkObserver");
        }
    }

    private void registerBroadcastReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        if (!mIsReceiverRegistered) {
            registerReceiver(mReceiver, intentFilter);
            mIsReceiverRegistered = true;
        }
    }

    /**
     * Returns false when no audio manager exists; setMaxMediaVolume is called with false.
     */
    private boolean setMaxVolume() {
        return (mMmiAudioManager != null)
                && mMmiAudioManager.setMaxMediaVolume(false);
    }

    private void startPlayHdVideo() {
        MmiLog.info(TAG, "startPlayHdVideo");
        // Plays mFileFullPath on STREAM_MUSIC into mSurfaceHolder; a missing manager or a false
        // return fails the item with a software error.
        if (mMmiAudioManager == null
                || !mMmiAudioManager.startPlaying(AudioManager.STREAM_MUSIC,
                true, Uri.fromFile(new File(mFileFullPath)),
                mSurfaceHolder)) {
            MmiLog.error(TAG, "startPlayHdVideo, illegal state error");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
        }
    }

    private void stopPlayHdVideo() {
        MmiLog.info(TAG, "stopPlayHdVideo");
        // Only logs on failure; the item is already stopping when this runs.
        if (mMmiAudioManager == null || !mMmiAudioManager.stopPlaying()) {
            MmiLog.error(TAG, "stopPlayHdVideo, mMmiAudioManager is null");
        }
    }

    /**
     * Returns the path of an accepted volume, or an empty string. A missing StorageManager or
     * volume list also fails the item.
     */
    private String getInnerStoragePath() {
        String sdcardPath = "";
        final StorageManager storageManager =
                (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            MmiLog.error(TAG, "getInnerStoragePath, storageManager is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return sdcardPath;
        }

        final StorageVolume[] storageVolumes = storageManager.getVolumeList();
        if (storageVolumes == null) {
            MmiLog.error(TAG, "getInnerStoragePath, storageVolumes is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return sdcardPath;
        }

        // The loop does not break, so if several volumes match, the last one wins.
        for (StorageVolume volumePath : storageVolumes) {
            if (volumePath == null) {
                MmiLog.error(TAG, "getInnerStoragePath, volumePath is null");
                continue;
            }

            final boolean isRemovable = volumePath.isRemovable();
            final String path = volumePath.getPath();

            // pick the non-removable emulated inner storage volume
            if (!isRemovable && path.contains(INTERNAL_STORAGE_PATH)) {
                sdcardPath = path;
                MmiLog.info(TAG, "getInnerStoragePath, the volume path is matched: ",
                        sdcardPath);
            } else {
                MmiLog.error(TAG, "getInnerStoragePath, the volume path is not "
                        + "matched: ", path);
            }
        }

        return sdcardPath;
    }

    private void setProcessFailed(int errorCode) {
        setProcessFailed(errorCode, null);
    }

    /**
     * Stops the item before recording the result, so playback, listeners and pending messages are
     * gone when the failure is stored.
     */
    private void setProcessFailed(int errorCode, String errorInfo) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode,
                ", errorInfo: ", errorInfo);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }
}
