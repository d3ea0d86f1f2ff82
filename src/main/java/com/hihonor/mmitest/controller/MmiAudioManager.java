/*
 * Wraps Android audio control for device test screens. It reads and sets the music-stream volume,
 * checks which wired, USB or HDMI outputs are connected, sends and reads audio parameter strings
 * through AudioManager, and drives one MediaPlayer and one MediaRecorder. The AudioManager is
 * fetched once in the constructor, and every method that needs it falls back to a default when it
 * is null. Each start method first stops the current player or recorder, so at most one of each
 * exists, and a failed start tears its object down again. After release the AudioManager is gone,
 * and the parameter and state getters return their defaults.
 */
package com.hihonor.mmitest.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;

public class MmiAudioManager {
    private static final String TAG = "MmiAudioManager";

    /**
     * Strings containing '=' are key=value pairs in the form setAudioParameters sends, joined with
     * semicolons. Bare names such as codec_reg_dump_file and charge_status are keys passed to
     * getAudioParameters.
     */
    public static final String PARAMETERS_MMI_ULTRASONIC_ON = "mmi_test=on;ultrasonic_test=proximity";
    public static final String PARAMETERS_MMI_ULTRCALITEST_RES = "mmi_ultrasonic#misopr_calib_result";
    public static final String PARAMETERS_MMI_ULTRACALTEST_ON = "mmi_test=on;ultrasonic_test=anti_misoperation";
    public static final String PARAMETERS_MMI_AUDIO_OFF = "mmi_test=off";
    public static final String PARAMETERS_MMI_OUTPUT_RECEIVER = "mmi_test=on;output_device=receiver";
    public static final String PARAMETERS_MMI_OUTPUT_HEADPHONE = "mmi_test=on;output_device=headphone";
    public static final String PARAMETERS_MMI_OUTPUT_SPEAKER = "mmi_test=on;output_device=speaker";
    /**
     * Ends at "output_device=" so a device name can be appended; appending "speaker" gives the
     * same text as PARAMETERS_MMI_OUTPUT_SPEAKER.
     */
    public static final String PARAMETERS_MMI_OUTPUT_SPEAKER_BASE = "mmi_test=on;output_device=";
    public static final String PARAMETERS_MMI_OUTPUT_BACK_COVER = "mmi_test=on;output_device=back_cover";
    public static final String PARAMETERS_MMI_INPUT_HEADSET_MIC = "mmi_test=on;input_device=hsmic";
    public static final String PARAMETERS_MMI_INPUT_AUXILIARY_MIC = "mmi_test=on;input_device=submic";
    public static final String PARAMETERS_MMI_INPUT_SLAVE_AUXILIARY_MIC = "mmi_test=on;input_device=submic2";
    public static final String PARAMETERS_MMI_INPUT_MAIN_MIC = "mmi_test=on;input_device=mainmic";
    public static final String PARAMETERS_MMI_INPUT_SLAVE_MAIN_MIC = "mmi_test=on;input_device=mainmic2";
    public static final String PARAMETERS_MMI_INPUT_FIFTH_MIC = "mmi_test=on;input_device=submic3";
    public static final String PARAMETERS_MMI_SMART_PA_ON = "mmi_test=on;output_device=smartpa";
    public static final String PARAMETERS_MMI_USB_HOST_ON = "mmitest=on;usb_host=on";
    public static final String PARAMETERS_MMI_USB_HOST_OFF = "mmitest=on;usb_host=off";
    public static final String PARAMETERS_MMI_USB_HOST_TEST_RESULT = "usb_host_test_result";
    public static final String PARAMETERS_MMI_USB_HOST_TEST_FINISH = "mmitest=off";
    public static final String PARAMETERS_TYPEC_HEADSET_TEST_ON = "typec_headphone_test=on";
    public static final String PARAMETERS_MMI_SAVE_DUMP = "codec_reg_dump_file";
    public static final String PARAMETERS_TYPEC_HEADSET_TEST_OFF = "typec_headphone_test=off";
    public static final String KEY_AUDIO_PARAMETER_CHARGE_STATE = "charge_status";
    /**
     * isNcHeadsetInChargeStatus matches this as a substring of the charge_status reply, not as the
     * whole value.
     */
    public static final String VALUE_NC_SUCCESS_FLAG = "0P";
    /**
     * These names equal the input_device values in the PARAMETERS_MMI_INPUT_* strings above, e.g.
     * "mainmic" matches PARAMETERS_MMI_INPUT_MAIN_MIC.
     */
    public static final String MAIN_MIC_CONFIG = "mainmic";
    public static final String SLAVE_MAIN_MIC_CONFIG = "mainmic2";
    public static final String AUXILIARY_MIC_CONFIG = "submic";
    public static final String SLAVE_AUXILIARY_MIC_CONFIG = "submic2";
    public static final String FIFTH_MIC_CONFIG = "submic3";
    /**
     * Returned by getStreamMaxVolume when there is no AudioManager to ask.
     */
    private static final int MAX_STREAM_VOLUME_INDEX = 15;
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Null whenever nothing is playing; stopPlaying and a failed startPlayBack both reset it to
     * null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Null whenever not recording; isMediaRecorderAvailable and getMaxAmplitude depend on this.
     */
    private MediaRecorder mMediaRecorder;

    public MmiAudioManager(Context context) {
        mContext = context;
        // A null context leaves mAudioManager null, and the null checks in the methods below
        // handle that case.
        mAudioManager = context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
        MmiLog.debug(TAG, "Create an object of MmiAudioManager, get Audio Manager service: ", mAudioManager != null);
    }

    /**
     * Goes through AudioSystem for the devices currently routed for STREAM_MUSIC, so it works even
     * when mAudioManager is null.
     */
    public int getMusicStreamVolumeIndex() {
        int mediaVolume = AudioSystem.getStreamVolumeIndex(AudioManager.STREAM_MUSIC,
                AudioSystem.getDevicesForStream(AudioManager.STREAM_MUSIC));
        MmiLog.debug(TAG, "getMusicStreamVolumeIndex, mediaVolume: ", mediaVolume);
        return mediaVolume;
    }

    /**
     * The index is passed on unchecked, so callers should keep it within 0 and getStreamMaxVolume.
     */
    public void setMusicStreamVolumeIndex(int volumeIndex) {
        AudioSystem.setStreamVolumeIndexAS(AudioManager.STREAM_MUSIC, volumeIndex,
                AudioSystem.getDevicesForStream(AudioManager.STREAM_MUSIC));
        MmiLog.debug(TAG, "setMusicStreamVolumeIndex, mediaVolume: ", volumeIndex);
    }

    public boolean setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        if (mAudioManager == null) {
            MmiLog.error(TAG, "setSpeakerphoneOn abort, mAudioManager is null, isSpeakerphoneOn: ", isSpeakerphoneOn);
            return false;
        }
        MmiLog.debug(TAG, "setSpeakerphoneOn, try set to isSpeakerphoneOn: ", isSpeakerphoneOn);
        mAudioManager.setSpeakerphoneOn(isSpeakerphoneOn);
        return true;
    }

    /**
     * Always returns true. With isMaxVolumeCustomized false and no AudioManager, this sets the
     * index to 15.
     */
    public boolean setMaxMediaVolume(boolean isMaxVolumeCustomized) {
        int maxVolume = getStreamMaxVolume(isMaxVolumeCustomized);
        setMusicStreamVolumeIndex(maxVolume);
        MmiLog.debug(TAG, "setMaxMediaVolume, isMaxVolumeCustomized: ", isMaxVolumeCustomized,
                ", maxVolume: ", maxVolume);
        return true;
    }

    /**
     * A customized maximum comes from the property manager and is used even when mAudioManager is
     * null. Otherwise the value is the system maximum for STREAM_MUSIC, or 15 without a manager.
     */
    public int getStreamMaxVolume(boolean isMaxVolumeCustomized) {
        if (isMaxVolumeCustomized) {
            return MmiPropertyManager.getMmiHeadsetVolume();
        }
        if (mAudioManager == null) {
            MmiLog.warn(TAG, "getStreamMaxVolume, mAudioManager is null, use default value: ",
                    MAX_STREAM_VOLUME_INDEX);
            return MAX_STREAM_VOLUME_INDEX;
        }
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Either output type counts, and any state other than unavailable counts as connected.
     */
    public boolean isWiredAnalogHeadsetOn() {
        boolean isHeadsetOn =  AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADSET, "")
                != AudioSystem.DEVICE_STATE_UNAVAILABLE
                || AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "")
                != AudioSystem.DEVICE_STATE_UNAVAILABLE;
        MmiLog.debug(TAG, "isWiredAnalogHeadsetOn, isHeadsetOn: ", isHeadsetOn);
        return isHeadsetOn;
    }

    /**
     * Returns true as soon as any one of the three USB output types is in a state other than
     * unavailable.
     */
    public boolean isUsbDigitalHeadset() {
        // 536870916 is a vendor-specific USB device type
        if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_DEVICE, "")
                == AudioSystem.DEVICE_STATE_UNAVAILABLE
                && AudioSystem.getDeviceConnectionState(536870916, "")
                == AudioSystem.DEVICE_STATE_UNAVAILABLE
                && AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_HEADSET, "")
                == AudioSystem.DEVICE_STATE_UNAVAILABLE) {
            return false;
        }
        MmiLog.debug(TAG, "isUsbDigitalHeadset, usb device is on.");
        return true;
    }

    /**
     * Queries the HDMI output with the HDMI_ARC constant's text as its address. Unlike the checks
     * above, only the exact AVAILABLE state counts here.
     */
    public boolean isDeviceOutHdmiArcAvailable() {
        boolean isHdmiArcAvailable = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_HDMI,
                String.valueOf(AudioSystem.DEVICE_OUT_HDMI_ARC)) == AudioSystem.DEVICE_STATE_AVAILABLE;
        MmiLog.debug(TAG, "isDeviceOutHdmiArcAvailable: ", isHdmiArcAvailable);
        return isHdmiArcAvailable;
    }

    /**
     * Only the side effect of the read is used; the returned text is logged and then discarded.
     */
    public void triggerToSaveCodecDump() {
        String codecDump = getAudioParameters(PARAMETERS_MMI_SAVE_DUMP, "");
        MmiLog.debug(TAG, "triggerToSaveCodecDump, codecDump: ", codecDump);
    }

    /**
     * A null or empty reply, including the "" default when there is no manager, gives false. A
     * reply containing "0P" anywhere gives true.
     */
    public boolean isNcHeadsetInChargeStatus() {
        String chargeStatus = getAudioParameters(KEY_AUDIO_PARAMETER_CHARGE_STATE, "");
        boolean isNcHeadsetInChargeStatus = !TextUtils.isEmpty(chargeStatus)
                && chargeStatus.contains(VALUE_NC_SUCCESS_FLAG);
        MmiLog.debug(TAG, "isNcHeadsetInChargeStatus, isNcHeadsetInChargeStatus: ",
                isNcHeadsetInChargeStatus);
        return isNcHeadsetInChargeStatus;
    }

    /**
     * The caller's default stands in for the real state when there is no AudioManager.
     */
    public boolean isWiredHeadsetOn(boolean isOnDefault) {
        if (mAudioManager == null) {
            MmiLog.warn(TAG, "isWiredHeadsetOn, mAudioManager is null, use default value: ",
                    isOnDefault);
            return isOnDefault;
        }
        boolean isModeOn = mAudioManager.isWiredHeadsetOn();
        MmiLog.debug(TAG, "isWiredHeadsetOn: ", isModeOn);
        return isModeOn;
    }

    public boolean isSpeakerphoneOn(boolean isDefaultOn) {
        if (mAudioManager == null) {
            MmiLog.warn(TAG, "isSpeakerphoneOn abort, mAudioManager is null, use default value: ", isDefaultOn);
            return isDefaultOn;
        }
        boolean isModeOn = mAudioManager.isSpeakerphoneOn();
        MmiLog.debug(TAG, "isSpeakerphoneOn: ", isModeOn);
        return isModeOn;
    }

    public boolean isAudioManagerAvailable() {
        return mAudioManager != null;
    }

    public boolean isMediaRecorderAvailable() {
        return mMediaRecorder != null;
    }

    /**
     * The int reading is widened to double. Because maxAmplitude starts at defaultValue, an
     * IllegalStateException from the recorder still yields the caller's default.
     */
    public double getMaxAmplitude(double defaultValue) {
        double maxAmplitude = defaultValue;
        if (mMediaRecorder == null) {
            MmiLog.error(TAG, "getMaxAmplitude abort, mMediaRecorder is null, use default value: ",
                    defaultValue);
            return defaultValue;
        }
        try {
            maxAmplitude = mMediaRecorder.getMaxAmplitude();
        } catch (IllegalStateException e) {
            MmiLog.error(TAG, "getMaxAmplitude, the media recorder is in illegal state");
        }
        MmiLog.debug(TAG, "getMaxAmplitude success, maxAmplitude: ", maxAmplitude);
        return maxAmplitude;
    }

    /**
     * An empty or null key, or no manager, yields defaultValue. Otherwise the manager's reply is
     * returned as is, even when it is empty.
     */
    public String getAudioParameters(String param, String defaultValue) {
        if (!TextUtils.isEmpty(param) && (mAudioManager != null)) {
            String paraValue = mAudioManager.getParameters(param);
            MmiLog.debug(TAG, "getAudioParameters success, param: ", param, ", paraValue: ", paraValue);
            return paraValue;
        }
        MmiLog.error(TAG, "getAudioParameters, param is invalid or mAudioManager is null, use default: ",
                defaultValue);
        return defaultValue;
    }

    /**
     * A rejected call is only logged, so callers cannot tell whether the parameter reached the
     * manager.
     */
    public void setAudioParameters(String param) {
        if (!TextUtils.isEmpty(param) && (mAudioManager != null)) {
            mAudioManager.setParameters(param);
            MmiLog.debug(TAG, "setAudioParameters success, para: ", param);
            return;
        }
        MmiLog.error(TAG, "setAudioParameters abort, param is invalid or mAudioManager is null, param: ",
                param);
    }

    /**
     * The three overloads differ only in how the player is created. Passing Integer.MIN_VALUE as
     * streamType keeps the player's own stream type.
     */
    public boolean startPlaying(int streamType, boolean loop, int resId) {
        stopPlaying();
        initMediaPlayer(resId);
        return startPlayBack(null, streamType, loop);
    }

    /**
     * The listener is attached before start, so errors raised during playback reach it.
     */
    public boolean startPlaying(int streamType, boolean loop, Uri audioUri, MediaPlayer.OnErrorListener listener) {
        stopPlaying();
        initMediaPlayer(audioUri);
        return startPlayBack(listener, streamType, loop);
    }

    public boolean startPlaying(int streamType, boolean loop, Uri audioUri, SurfaceHolder surfaceHolder) {
        stopPlaying();
        initMediaPlayer(audioUri, surfaceHolder);
        return startPlayBack(null, streamType, loop);
    }

    /**
     * A null player counts as success. Release and nulling happen even when stop throws, so the
     * object can always start a new player afterwards. Looping is switched off before stop.
     */
    public boolean stopPlaying() {
        boolean isSuccess = true;
        if (mMediaPlayer == null) {
            MmiLog.warn(TAG, "stopPlaying abort, mMediaPlayer is null, return true");
            return isSuccess;
        }
        try {
            mMediaPlayer.setLooping(false);
            mMediaPlayer.stop();
        } catch (IllegalStateException e) {
            isSuccess = false;
            MmiLog.error(TAG, "stopPlaying, mMediaRecorder.stop error, illegal state");
        }
        mMediaPlayer.release();
        mMediaPlayer = null;
        MmiLog.debug(TAG, "stopPlaying, isSuccess: ", isSuccess);
        return isSuccess;
    }

    /**
     * Setter order follows MediaRecorder's state machine: source, then format, then encoder and
     * output file. Moving one earlier makes it throw IllegalStateException. Prepare and start are
     * still tried after a setter failure, and any failure releases the recorder, leaving
     * mMediaRecorder null.
     */
    public boolean startRecording(int source, int format, int audioCodeType, File outFile) {
        boolean isSuccess = true;
        stopRecording();
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(source);
            mMediaRecorder.setOutputFormat(format);
            mMediaRecorder.setAudioEncoder(audioCodeType);
            mMediaRecorder.setOutputFile(outFile);
        } catch (IllegalStateException e) {
            isSuccess = false;
            MmiLog.error(TAG, "startRecording, set output file error");
        }
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException e) {
            MmiLog.error(TAG, "startRecording, prepare record error");
            isSuccess = false;
        } catch (IllegalStateException e) {
            MmiLog.error(TAG, "startRecording, prepare or start record error, illegal state");
            isSuccess = false;
        }
        if (!isSuccess) {
            stopRecording();
        }
        MmiLog.debug(TAG, "startRecording, isSuccess: ", isSuccess);
        return isSuccess;
    }

    /**
     * A null recorder counts as success. Reset and release run even when stop throws, for example
     * when the recorder never started.
     */
    public boolean stopRecording() {
        boolean isSuccess = true;
        if (mMediaRecorder == null) {
            MmiLog.warn(TAG, "stopRecording abort, mRecorder is null, return true");
            return isSuccess;
        }
        try {
            mMediaRecorder.stop();
        } catch (IllegalStateException e) {
            isSuccess = false;
            MmiLog.error(TAG, "stopRecording, mMediaRecorder.stop error, illegal state");
        }
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        MmiLog.debug(TAG, "stopRecording, isSuccess: ", isSuccess);
        return isSuccess;
    }

    /**
     * The recorder is stopped before the player. The context is kept, so playback and recording
     * still work afterwards, but the AudioManager-backed calls only return their defaults.
     */
    public void release() {
        stopRecording();
        stopPlaying();
        mAudioManager = null;
        MmiLog.debug(TAG, "release, finish");
    }

    /**
     * MediaPlayer.create returns an already prepared player, or null on failure, which
     * startPlayBack's null check turns into false.
     */
    private void initMediaPlayer(int resId) {
        mMediaPlayer = MediaPlayer.create(mContext, resId);
    }

    private void initMediaPlayer(Uri uri) {
        mMediaPlayer = MediaPlayer.create(mContext, uri);
    }

    private void initMediaPlayer(Uri uri, SurfaceHolder surfaceHolder) {
        mMediaPlayer = MediaPlayer.create(mContext, uri, surfaceHolder);
    }

    /**
     * Any failure path calls stopPlaying, so on a false return mMediaPlayer is null and a retry
     * starts fresh.
     */
    private boolean startPlayBack(MediaPlayer.OnErrorListener listener, int streamType, boolean loop) {
        boolean isSuccess = true;
        if (mMediaPlayer == null) {
            MmiLog.debug(TAG, "startPlayBack fail and abort, mMediaPlayer is null, return false");
            return false;
        }
        if (listener != null) {
            mMediaPlayer.setOnErrorListener(listener);
        }
        try {
            // Integer.MIN_VALUE keeps the player's default stream type
            if (streamType != Integer.MIN_VALUE) {
                mMediaPlayer.setAudioStreamType(streamType);
            }
            mMediaPlayer.setLooping(loop);
            mMediaPlayer.start();
        } catch (IllegalStateException e) {
            MmiLog.error(TAG, "startPlayBack, setDataSource error, illegal state error");
            isSuccess = false;
        }
        if (!isSuccess) {
            stopPlaying();
        }
        MmiLog.debug(TAG, "startPlaying, streamType: ", streamType,
                ", isLoop: ", loop, ", isSuccess: ", isSuccess);
        return isSuccess;
    }
}
