/*
 * Plays a looping bundled video while stepping through display interpolation models supplied by
 * native code, so each model can be checked by eye. initParameters parses the model list and saves
 * the device's default model. Once the surface exists, surfaceCreated builds the MediaPlayer, and
 * startPlayVideoAndSetModel starts playback and a 50 ms timer. On each loop the timer task applies
 * the current model near the start and shows a prompt near the end, after which volume down
 * advances mModelIndex and restarts the video. stopTestItem is reached on failure, on the power
 * key or on leaving; it stops playback, restores the default model and recovers the refresh rate,
 * only once.
 */
package com.hihonor.mmitest.items.display;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Timer;
import java.util.TimerTask;

public class VideoInterpolationTest extends BaseActivity implements SurfaceHolder.Callback
{
    private static final String TAG = "VideoInterpolationTest";
    private static final String FILE_NAME = "video_interpolation_test.mp4";
    private static final String RESOURCE = "android.resource://";
    /**
     * Refresh rate passed with every model change, including the restore of the default model.
     */
    private static final int TARGET_FRESHRATE = 60;
    /**
     * Timer period in milliseconds for sampling the playback position.
     */
    private static final int SCHEDULE_PERIOD = 50;
    /**
     * Milliseconds before the video's end within which the prompt for the next model is shown.
     */
    private static final int VIDEO_FINISH_THRESHOULD_TIME = 150;
    /**
     * Sentinel returned by the native default-model query when no default is available;
     * stopTestItem then skips restoring it.
     */
    private static final int ERR_MODE = -1;

    private SurfaceHolder mSurfaceHolder = null;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private TextView mIntroductoryText;
    private TextView mColorText;
    private TextView mSuccessfulText;

    /**
     * Parallel arrays filled by getModels: entry i holds the model number and its color label from
     * the same config item, and mModelIndex selects the pair in use.
     */
    private String[] mVendorChannelColor;
    private int[] mVendorChannelColorModel;
    private int mDefaultModel = ERR_MODE;
    private int mModelIndex = 0;
    /**
     * Remaining seconds shown to the user, recomputed by the timer task on every tick.
     */
    private int mUnplayTime = 5;
    private int mVideoDuration = 0;

    /**
     * Set once the current loop nears its end, or when the item stops; volume down advances only
     * while it is true, and clears it again.
     */
    private boolean mIsReadyToStartNextVideo = false;

    private MediaPlayer mMediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MmiItemManager.clearTestResult(this);

        if (initParameters())
        {
            MmiLog.info(TAG, "onCreate, initParameters ok");
        }
        else
        {
            MmiLog.error(TAG, "onCreate, initParameters fail");
        }
    }

    private boolean initParameters()
    {
        MmiLog.info(TAG, "initParameters");

        setContentView(R.layout.video_interpolation_test);
        // Both the model list and the default model must be valid before any views are bound; each
        // helper records its own failure result.
        if (!getModels() || !getDefaultModel())
        {
            return false;
        }

        mIntroductoryText = findViewById(R.id.introductoryText);
        mSuccessfulText = findViewById(R.id.successfulText);
        mColorText = findViewById(R.id.colorText);
        SurfaceView viewRotate = findViewById(R.id.videoInterpolationSurface);
        if (viewRotate == null)
        {
            setProcessFailed(
                    MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "initParameters fail, surfaceView: " + viewRotate);
            return false;
        }
        mSurfaceHolder = viewRotate.getHolder();
        if (mSurfaceHolder == null)
        {
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                    "initParameters fail, mSurfaceHolder: " + mSurfaceHolder);
            return false;
        }
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Created here but scheduled only once the surface exists; timerRelease sets it to null,
        // after which no new task is scheduled.
        mTimer = new Timer("timer_video_interpolation");
        return true;
    }

    private boolean getModels()
    {
        String getMode = MmiNativeManager.getVideoInterpolationModel();
        MmiLog.info(TAG, "getVideoInterpolationModel: ", getMode);
        // Expects items separated by ';', each as 'model,color'; for example "1,red;2,green" gives
        // models {1, 2} and colors {"red", "green"}. An empty string still yields one empty item,
        // which fails the two-field check below; only a string made of separators alone yields
        // zero items.
        String modeItems[] = getMode.split(";");
        if (modeItems.length > 0)
        {
            mVendorChannelColorModel = new int[modeItems.length];
            mVendorChannelColor = new String[modeItems.length];
            for (int i = 0; i < modeItems.length; i++)
            {
                String[] modeDetails = modeItems[i].split(",");
                if (modeDetails.length != 2)
                {
                    setProcessFailed(MmiErrorCode.VIDEO_INTERPOLATION_TEST_INVALID_CONF,
                            "initParameters fail, getMode config invalid, getMode: " + getMode);
                    return false;
                }
                else
                {
                    // A non-numeric model field falls back to 0 rather than failing.
                    mVendorChannelColorModel[i] = MmiCommonUtil.parseInt(modeDetails[0], 0);
                    mVendorChannelColor[i] = modeDetails[1];
                }
            }
            return true;
        }
        else
        {
            setProcessFailed(MmiErrorCode.VIDEO_INTERPOLATION_TEST_INVALID_CONF, "initParameters fail, getMode: null");
            return false;
        }
    }

    private boolean getDefaultModel()
    {
        mDefaultModel = MmiNativeManager.getVideoInterpolationDefaultModel();
        if (mDefaultModel == ERR_MODE)
        {
            setProcessFailed(
                    MmiErrorCode.VIDEO_INTERPOLATION_TEST_SOFTWARE_FAILED,
                    "getDefaultModel failed, mDefaultModel: " + mDefaultModel);
            return false;
        }
        else
        {
            MmiLog.info(TAG, "getDefaultModel success, default: ", mDefaultModel);
        }
        return true;
    }

    private void setModel(int model)
    {
        MmiLog.info(TAG, "setModel: " + model, " frashrate: " + TARGET_FRESHRATE);
        // A negative return code is treated as failure; zero or any positive code counts as
        // success.
        int setModelReturnCode = MmiNativeManager.setVideoInterpolationModel(model, TARGET_FRESHRATE);
        if (setModelReturnCode < 0)
        {
            setProcessFailed(MmiErrorCode.VIDEO_INTERPOLATION_TEST_SOFTWARE_FAILED,
                "setModel failed, setModelReturnCode: " + setModelReturnCode);
            return;
        }
        else
        {
            MmiLog.info(TAG,
                "setModel success, setModelReturnCode: " + setModelReturnCode);
        }
    }

    private void recoverInperpolateFreshRate()
    {
        int recoverReturnCode = MmiNativeManager.recoverInperpolateFreshRate();
        // Any nonzero code is only logged; unlike a setModel failure, it does not fail the item.
        if (recoverReturnCode != 0)
        {
            MmiLog.error(TAG, "recoverInperpolateFreshRate failed");
            return;
        }
        else
        {
            MmiLog.info(TAG, "recoverInperpolateFreshRate success");
        }
    }

    private void setProcessFailed(int errorCode)
    {
        setProcessFailed(errorCode, null);
    }

    private void setProcessFailed(int errorCode, String errorInfo)
    {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode, ", errorInfo: ", errorInfo);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);

        // In order to prevent some exceptional cases that key events
        // may be repeated, here we need to determine the key event
        if ((event == null) || (event.getRepeatCount() > 0))
        {
            return true;
        }

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mIsReadyToStartNextVideo)
                {
                    // At the last model, or once the item is finished, break leaves the switch, so
                    // the key falls through to super.onKeyDown instead of being consumed.
                    if (mModelIndex >= mVendorChannelColorModel.length - 1)
                    {
                        break;
                    }
                    if (MmiItemManager.isTestFinished())
                    {
                        break;
                    }
                    // Hiding the prompt and clearing the flag before restarting means the next
                    // model can be chosen only after the restarted loop nears its end again.
                    mSuccessfulText.setVisibility(View.INVISIBLE);
                    mIsReadyToStartNextVideo = false;
                    mModelIndex++;
                    startPlayVideoAndSetModel();
                }
                else
                {
                    // Volume down before the prompt appears is consumed and only shows the
                    // incomplete-test toast.
                    showUncompletedToast();
                }
                return true;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void stopTestItem()
    {
        super.stopTestItem();
        // The finished flag makes this cleanup run once. It is set before setModel, so a setModel
        // failure, which calls setProcessFailed and therefore stopTestItem again, does not
        // recurse.
        if (!MmiItemManager.isTestFinished())
        {
            MmiLog.info(TAG, "stopTestItem");
            MmiItemManager.setTestFinished();
            stopVideo();
            if (mDefaultModel != ERR_MODE)
            {
                setModel(mDefaultModel);
            }
            recoverInperpolateFreshRate();
            // Marks the item as ready so later volume-down presses reach the finished check and go
            // to the base class rather than showing the toast.
            mIsReadyToStartNextVideo = true;
        }
    }

    @Override
    protected void startNextTestItem()
    {
        super.startNextTestItem();
        MmiLog.info(TAG, "startNextTestItem");
        stopTestItem();
        setResult(RESULT_OK);
        finish();
    }

    private void stopVideo()
    {
        MmiLog.info(TAG, "stopVideo");
        if (mMediaPlayer != null)
        {
            try
            {
                mMediaPlayer.stop();
            }
            catch (IllegalStateException exception)
            {
                // If the player is in a state where stop is invalid, a software error result is
                // recorded; the timer is still released afterwards.
                MmiItemManager.setTestResult(
                    this, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "stopVideo fail");
            }
        }
        timerRelease();
    }

    @Override
    protected void pressPowerKeyDown()
    {
        MmiLog.info(TAG, "pressPowerKeyDown");
        super.pressPowerKeyDown();
        // Set before failing so that later volume-down presses are not answered with the
        // incomplete toast.
        mIsReadyToStartNextVideo = true;
        setProcessFailed(
                MmiErrorCode.VIDEO_INTERPOLATION_TEST_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    @Override
    protected void onDestroy()
    {
        timerRelease();
        releaseMediaPlayer();
        super.onDestroy();
    }

    private void releaseMediaPlayer()
    {
        if (mMediaPlayer != null)
        {
            // The field is cleared before release, so later null checks on mMediaPlayer skip the
            // player that is being released.
            MediaPlayer player = mMediaPlayer;
            mMediaPlayer = null;
            player.release();
        }
    }

    private void timerRelease()
    {
        MmiLog.info(TAG, "timerRelease");
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null)
        {
            // A cancelled Timer cannot schedule tasks again, which is why the field is nulled and
            // startPlayVideoAndSetModel checks it.
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        MmiLog.info(TAG, "surfaceCreated, Surface Created");
        // A recreated surface gets a new player, and any old one is released first.
        releaseMediaPlayer();
        // The raw resource is addressed by an android.resource URI built from the package name and
        // resource id, and the player renders to mSurfaceHolder.
        mMediaPlayer = MediaPlayer.create(
            this, Uri.parse(RESOURCE + getPackageName() + "/" + R.raw.video_interpolation_test),
            mSurfaceHolder);
        if (mMediaPlayer != null)
        {
            mVideoDuration = mMediaPlayer.getDuration();
            // Looping returns playback to the start, so the timer task applies the current model
            // again on every loop.
            mMediaPlayer.setLooping(true);
            startPlayVideoAndSetModel();
        }
        else
        {
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    private void startPlayVideoAndSetModel()
    {
        MmiLog.info(TAG, "startPlayVideo");
        if (mMediaPlayer == null)
        {
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        else
        {
            // A playing video is rewound rather than started again, so a model change begins from
            // the first frame.
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.seekTo(0);
            }
            else
            {
                mMediaPlayer.start();
            }
        }

        if (mTimer != null)
        {
            MmiLog.info(TAG, "init mTimerTask");
            // The previous task is cancelled so that only one task samples the position at a time.
            if (mTimerTask != null)
            {
                mTimerTask.cancel();
            }
            mTimerTask = new UpdateTimeTask();
            // Runs at once and then every SCHEDULE_PERIOD ms on the timer's own thread.
            mTimer.schedule(mTimerTask, 0, SCHEDULE_PERIOD);
        }
    }

    private class UpdateTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (mMediaPlayer != null)
            {
                final int currentPosition = mMediaPlayer.getCurrentPosition();
                // Whole seconds left plus one: a duration of 10000 with position 2500 gives 7500 /
                // 1000 + 1 = 8.
                mUnplayTime = (mVideoDuration - currentPosition) / 1000 + 1;
                // View updates and the model change must run on the UI thread, so the position
                // sampled above is handed over through the final local.
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        mIntroductoryText.setText("test model is "
                                + mVendorChannelColorModel[mModelIndex] + "\n wait " + mUnplayTime
                                + " second to restart...");
                        /**
                         * If the current video playback time is at most 50
                         * milliseconds, set the specified mode and color
                         */
                        if (currentPosition <= 50 && currentPosition > 0)
                        {
                            // Position 0 is excluded, so the model and color are applied only
                            // after playback has actually advanced past the start.
                            mColorText.setText(mVendorChannelColor[mModelIndex]);
                            MmiLog.info(TAG, "setModel: " + mVendorChannelColorModel[mModelIndex],
                                " color: " + mVendorChannelColor[mModelIndex]);
                            setModel(mVendorChannelColorModel[mModelIndex]);
                        }
                        /**
                         * If the current video playback time is at most 150
                         * milliseconds to end, prepare to start the next video
                         */
                        if ((mVideoDuration - currentPosition) > VIDEO_FINISH_THRESHOULD_TIME)
                        {
                            return;
                        }
                        // The flag limits this to once per loop, so the prompt is not set visible
                        // again on every tick in the final 150 ms.
                        if (!mIsReadyToStartNextVideo)
                        {
                            mIsReadyToStartNextVideo = true;
                            MmiLog.info(TAG, "show guide text for start next mode");
                            mSuccessfulText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }
}
