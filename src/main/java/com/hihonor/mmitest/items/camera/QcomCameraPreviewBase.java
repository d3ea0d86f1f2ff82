/*
 * Runs a camera preview test over a list of cameras read from a capability tag, moving from one
 * camera to the next and then on to the next test item. initTestParameter parses the "title:id"
 * list and selects the first id; each later switch goes through trySwitch, which advances
 * mCurrentCameraIndex, and switchToNextPreviewItem, which resets the per-camera flags, rebuilds
 * the feature manager in initCameraTestManager and reopens the device. A switch proceeds only when
 * MmiItemManager reports the test finished and mIsDelayTimeCompleted is true. The test is marked
 * finished on the first frame when auto focus is unsupported, or on auto-focus completion. For
 * depth-capable cameras, preview frames are turned into grayscale bitmaps on a background thread
 * and drawn onto the preview TextureView.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiSingleTofCameraManager;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply the lens-facing value checked on the first frame, the title prefix and the
 * error codes; this class holds the camera list and the switching logic.
 */
public abstract class QcomCameraPreviewBase extends CameraBase {
    private static final String PROP_CAMERA_PREVIEW_TEST_SWITCH_TYPE =
            "ro.mmi.camera_preview_test_switch_type";

    private static final String PROP_CAMERA_PREVIEW_TEST_FILTER =
            "ro.mmi.camera_preview_filter";

    private static final String SCREEN_CAMERA_FOLD = "fold";

    private static final String SCREEN_CAMERA_EXPAND = "expand";

    private static final String PROCESS_PREVIEW_FRAME_THREAD_NAME =
            "MMI_TEST_PROCESS_PREVIEW_FRAME";

    /**
     * Read once when the class loads and defaults to false, so entries are filtered by
     * "fold"/"expand" only when the property enables it.
     */
    private static final boolean IS_FILTER_CAMERA = MmiPropertyManager.isFeatureSupported(
            PROP_CAMERA_PREVIEW_TEST_FILTER, false);

    /**
     * Returned for an index past the end of the list, and also matches an entry configured with id
     * "-1", which getCurrentCameraId reports as an absent camera.
     */
    private static final byte ILLEGAL_CAMERA_ID = -1;

    private static final float BITMAP_OFFSET_HEIGHT_SCALE = 1.2f;

    private static final float BITMAP_OFFSET_WIDTH_SCALE = 0.45f;

    /**
     * An entry must split on ":" into at least this many parts; only the first part (title) and
     * the second part (id) are read, so "A:1:x" still yields ("A", 1).
     */
    private static final int CAMERA_PARAMETER_LENGTH = 2;

    private static final int INDEX_CAMERA_TITLE = 0;

    private static final int INDEX_CAMERA_ID = 1;

    /**
     * Set once a defined OTP result arrives so onPreview stops querying; reset for each camera in
     * switchToNextPreviewItem.
     */
    private boolean mIsOtpCheckCompleted = false;

    /**
     * Cameras to test, in configured order; cleared in stopTestItem so the next run parses the
     * configuration again.
     */
    private List<CameraParameter> mCameraParamList = new LinkedList<CameraParameter>();

    /**
     * Can reach mCameraParamList.size() after the last camera, which the title and id getters
     * handle by falling back.
     */
    private int mCurrentCameraIndex = 0;

    /**
     * Frame width and height of depth frames, used both as the requested output size and for the
     * pixel loops in onProcessPreviewFrame.
     */
    private int mWidth = 480;

    private int mHeight = 640;

    /**
     * Handler on a per-camera background thread that exists only for depth cameras; its looper is
     * quit on re-initialisation and in stopTestItem.
     */
    private Handler mProcessImageHandler;

    /**
     * Recomputed for each camera in initCameraTestManager; drives the image formats, whether still
     * capture or preview frames are requested, and the output size.
     */
    private boolean mIsTofSensor = false;

    /**
     * <p> decide whether the item should do touch auto focus or not.
     *
     * @return true-- means item should do touch auto focus,
     * false-- means item does not need do auto focus.
     */
    @Override
    protected boolean needDoTouchAutoFocus() {
        // The result decides whether finishing waits for auto focus: processOnFirstFrame and
        // updateTestView mark the test finished immediately when it is false.
        boolean isAfSupported = getCameraFeatureManager().isFocusModeSupported(
                CaptureRequest.CONTROL_AF_MODE_AUTO);
        MmiLog.info(mLogTag, "needDoTouchAutoFocus: ", isAfSupported);
        return isAfSupported;
    }

    // 4098 is the raw depth format delivered by the TOF sensor
    @Override
    public int getCaptureImageFormat() {
        return mIsTofSensor ? 4098 : ImageFormat.JPEG;
    }

    @Override
    public int getCaptureImagePreviewFormat() {
        return mIsTofSensor ? 4098 : ImageFormat.JPEG;
    }

    @Override
    protected boolean getIsCaptureNeededOrNot() {
        // Depth cameras skip still capture and instead request preview frames, which
        // onProcessPreviewFrame needs to draw anything.
        if (mIsTofSensor) {
            return false;
        }
        return super.getIsCaptureNeededOrNot();
    }

    @Override
    protected boolean getCapturePreviewFrameOrNot() {
        if (mIsTofSensor) {
            return true;
        }
        return super.getCapturePreviewFrameOrNot();
    }

    /**
     * <p>Initialize parameters for test, such as start type, camera id, camera size,
     * show timeout, touch key button, Pcb status check, etc.
     *
     * <br><b>NOTE: </b> all initialization operations for parameter should be implemented in here.
     */
    @Override
    protected void initTestParameter() {
        super.initTestParameter();
        mCameraParamList = getCameraParameterList();
        // An empty list fails the item with the config-invalid code and returns before any camera
        // id is set.
        if (mCameraParamList.isEmpty()) {
            MmiLog.error(mLogTag, "initTestParameter failed,the mCameraParamList is empty.");
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    getConfigInvalidErrorCode(), 0,
                    getTitlePrefix() + "Camera Parameter Conf Invalid!").sendToTarget();
            return;
        }
        // mCurrentCameraIndex is 0 here (also reset in stopTestItem), so the first configured
        // camera is selected; later cameras are opened by switchToNextPreviewItem.
        updateCameraId(mCameraParamList.get(mCurrentCameraIndex));
    }

    /**
     * <p> initialize test case layout.
     *
     * @return true-- means init successful,false-- means init failed.
     */
    @Override
    protected boolean initLayoutParameter() {
        super.initLayoutParameter();
        // Defaults to 2; type 1 switches cameras with the on-screen button (onClick), types 0 and
        // 2 with volume down (onKeyDown).
        mSwitchType = MmiPropertyManager.getIntResult(PROP_CAMERA_PREVIEW_TEST_SWITCH_TYPE, 2);
        MmiLog.info(mLogTag, "initLayoutParameter, mSwitchType = ", mSwitchType);
        if (mActionButton != null && mSwitchType == 1) {
            mActionButton.setText(R.string.camera_preview_button_text);
            mActionButton.setVisibility(View.VISIBLE);
            // The button starts disabled and is enabled only by setActionButtonEnable once the
            // test is finished and the delay has completed.
            mActionButton.setEnabled(false);
        }
        return true;
    }

    /**
     * <p>This method will be executed after ACTION_DELAY_TIMER_COMPLETED handler message
     * is executed,re-implements this method if necessary<br><br>
     * Typically, this method is used to remove some UI element, if those UI elements
     * should no longer to be shown after the timer is completed.
     */
    @Override
    protected void processDelayCompleted() {
        super.processDelayCompleted();
        // Delay completion is one of the two conditions for enabling the button, so it is retried
        // here in case the test already finished.
        setActionButtonEnable();
    }

    /**
     * <p>Get the target picture size.
     *
     * @return the size of the camera output.
     */
    @Override
    protected Size getTargetPictureSize() {
        if (mIsTofSensor) {
            // Depth cameras request mWidth x mHeight, 480 x 640 as initialised, instead of the
            // base size.
            return new Size(mWidth, mHeight);
        }
        return super.getTargetPictureSize();
    }

    /**
     * <p>Called on preview, Re-implements this method if necessary.
     *
     * @param result the capture result of the preview frame.
     * @param isFirstFrame whether this is the first preview frame.
     */
    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);
        // Retried on every preview result until checkCameraOtpResult sees a defined value.
        if (!mIsOtpCheckCompleted) {
            checkCameraOtpResult(result);
        }
    }

    /**
     * <p>Called on preview frame,Re-implements this method if necessary
     *
     * @param image the preview frame image.
     */
    @Override
    public void onProcessPreviewFrame(Image image) {
        // Only depth cameras draw frames themselves; for other cameras the frame is ignored here.
        if (!mIsTofSensor) {
            return;
        }
        int[] colorPixels = new int[mHeight * mWidth];
        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
        int i = 0;
        // Each byte of plane 0 is read as unsigned (0–255) and copied into red, green and blue,
        // e.g. 200 becomes Color.rgb(200, 200, 200); the output is filled row by row, while the
        // source byte for row h and column w is at h + w * mHeight, e.g. h=1, w=2 reads index
        // 1281.
        for (int h = 0; h < mHeight; h++) {
            for (int w = 0; w < mWidth; w++) {
                int val = Byte.toUnsignedInt(byteBuffer.get(h + (w * mHeight)));
                colorPixels[i++] = Color.rgb(val, val, val);
            }
        }
        // The pixel array is built on the callback thread; bitmap creation moves to the background
        // handler, and drawing is posted back to the view's thread.
        mProcessImageHandler.post(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            // Fills an mWidth x mHeight region from colorPixels with a row stride of mWidth,
            // starting at the bitmap's top-left corner.
            bitmap.setPixels(colorPixels, 0, mWidth, 0, 0, mWidth, mHeight);
            mPreviewTextureView.post(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
                try {
                    // lockCanvas returns null when the surface is unavailable; the resulting
                    // NullPointerException is caught and that frame is dropped.
                    Canvas canvas = mPreviewTextureView.lockCanvas();
                    // Scales the whole bitmap into a fixed 1440 x 1080 destination rectangle.
                    canvas.drawBitmap(bitmap,
                            new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                            new Rect(0, 0, 1440, 1080),
                            null);
                    mPreviewTextureView.unlockCanvasAndPost(canvas);
                } catch (NullPointerException ex) {
                    MmiLog.error("NullPointerException:", ex.getMessage());
                }
                // Recycled inside the posted runnable, after the draw attempt, so the bitmap is
                // never freed before it is drawn.
                bitmap.recycle();
            });
        });
    }

    /**
     * <p>Called The focus is completed, Re-implements this method if necessary.
     *
     * @param state the auto focus result.
     */
    @Override
    public void onAutoFocus(int state) {
        super.onAutoFocus(state);
        // Any auto-focus completion, whatever the state, marks the test finished; the button is
        // enabled only if the delay has also completed.
        MmiItemManager.setTestFinished();
        setActionButtonEnable();
    }

    /**
     * <p> Called to inform the Mmi camera item the first frame data is available,
     * <br>Re-implements this method if you need do something on the first frame.
     *
     */
    @Override
    protected void processOnFirstFrame() {
        super.processOnFirstFrame();
        // Without touch auto focus the first frame alone completes the test.
        if (!needDoTouchAutoFocus()) {
            MmiItemManager.setTestFinished();
        }
        updateTestView();
        int lensFacing = getCameraFeatureManager().getLensFacing();
        // When the opened camera's lens facing equals the subclass value, the item is failed with
        // the open-failed code and the delay timer below is not started.
        if (getTestCameraLensFacing() == lensFacing) {
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    getCameraOpenFailedErrorCode(), 0,
                    getCurrentTestItemTitle() + ": Failed to open camera").sendToTarget();
            return;
        }
        // Clearing the flag blocks trySwitch and setActionButtonEnable until it is set again; the
        // minimum-delay message is scheduled 2000 ms later.
        mIsDelayTimeCompleted = false;
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_MIN_DELAY_TIME, 2000L);
    }

    /**
     * <p> Invoked when a key was pressed down and not handled by any of the views
     * inside of the activity.
     *
     * @param keyCode the value in event.getKeyCode().
     * @param event description of the key event.
     * @return If you handled the event, return
     * true. If you want to allow the event to be handled
     * by the next receiver, return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A null event or an auto-repeated key-down is consumed without action, so holding the key
        // does not trigger several switches.
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "onKeyDown, illegal key event");
            return true;
        }
        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        // Volume down switches only for switch types 0 and 2; other keys, and volume down under
        // type 1, go to the base handler.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                && (mSwitchType == 0 || mSwitchType == 2)) {
            trySwitch();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The button switches only under type 1, matching where initLayoutParameter made it
        // visible.
        if (mSwitchType == 1) {
            trySwitch();
        }
    }

    @Override
    protected void startNextTestItem() {
        // The request is routed through trySwitch so the remaining configured cameras run first;
        // the base implementation is reached only after the last camera.
        trySwitch();
    }

    /**
     * <p> get the lens facing value that is compared with the opened camera on the first frame.
     *
     * @return the lens facing value.
     */
    protected abstract int getTestCameraLensFacing();

    /**
     * <p> get the title of current test item
     *
     * @return the title string.
     */
    protected abstract String getTitlePrefix();

    /**
     * <p> get the error code while the camera OTP check failed.
     *
     * @return the error code while the OTP check failed.
     */
    protected abstract int getOtpCheckedFailedErrorCode();

    /**
     * <p> get the error code while configuration of current test item is invalid.
     *
     * @return the error code while configuration is invalid.
     */
    protected abstract int getConfigInvalidErrorCode();

    /**
     * Must run after the index has advanced and the old device was released, as
     * switchToNextPreviewItem does, because it reads the current camera id and replaces
     * mCameraFeaturesManager.
     */
    private void initCameraTestManager() {
        MmiLog.info(mLogTag, "initCameraTestManager");
        // Stops the previous camera's frame thread so each depth camera gets a fresh one;
        // quitSafely still handles messages that are already due.
        if (mProcessImageHandler != null) {
            mProcessImageHandler.getLooper().quitSafely();
        }
        mIsTofSensor = isTofCameraId(getCurrentCameraId());
        if (mIsTofSensor) {
            mCameraFeaturesManager = new MmiSingleTofCameraManager(this, getCurrentCameraId());
            if (mCameraFeaturesManager instanceof MmiSingleTofCameraManager) {
                ((MmiSingleTofCameraManager) mCameraFeaturesManager).setIsTofPreviewTest(true);
            } else {
                MmiLog.error(mLogTag, "initCameraTestManager, not instanceof MmiSingleTofCameraManager");
            }
            // The thread name carries the camera id, e.g. id 3 gives
            // "MMI_TEST_PROCESS_PREVIEW_FRAME3"; it starts at background priority, and each posted
            // task raises itself to default priority.
            HandlerThread imageProcessThread = new HandlerThread(
                    PROCESS_PREVIEW_FRAME_THREAD_NAME + (int) getCurrentCameraId(),
                    Process.THREAD_PRIORITY_BACKGROUND);
            imageProcessThread.start();
            mProcessImageHandler = new Handler(imageProcessThread.getLooper());
        } else {
            mCameraFeaturesManager = new MmiCameraFeatureManager(this, getCurrentCameraId());
        }
        mCameraFeaturesManager.setCameraStateCallback(this);
        // mIsGoBackDelayCompleted was cleared in switchToNextPreviewItem; this message is
        // scheduled 2000 ms later for the new camera.
        mUiHandler.sendEmptyMessageDelayed(CameraBase.MSG_GO_BACK_ITEM_DELAY_TIME, 2000L);
    }

    /**
     * Returns true when any of the camera's capabilities equals 8, the depth-output capability as
     * the log message states; a missing camera manager, unknown id, null capability array or
     * camera access error is caught and yields false.
     */
    private boolean isTofCameraId(byte currentCameraId) {
        boolean depthCapability = false;
        CameraManager cameraManager = null;
        try {
            if (getBaseContext().getSystemService(Context.CAMERA_SERVICE)
                    instanceof CameraManager) {
                cameraManager = (CameraManager) getBaseContext().getSystemService(
                        Context.CAMERA_SERVICE);
            } else {
                MmiLog.error(mLogTag, "getTestCameraId, not instanceof camera manager ");
            }
            CameraCharacteristics chars = cameraManager
                    .getCameraCharacteristics(String.valueOf(currentCameraId));
            int[] capabilities = chars.get(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            for (int i : capabilities) {
                depthCapability = depthCapability || i == 8;
            }
            MmiLog.debug(mLogTag, "getTestCameraId, current camera device has Depth Output? ", depthCapability);
        } catch (NullPointerException | IllegalArgumentException | CameraAccessException e) {
            MmiLog.error(mLogTag, "getTestCameraId abnormal, ", e.getMessage());
        }
        return depthCapability;
    }

    /**
     * <Br>
     * The format of cameraParaStr is: title:ID, title:ID.. for example: Front01:1, Front02:3
     * Front stands for front camera and 01 is title suffix.
     *
     * @return an empty list if cameraParaStr is empty, unsupported or split error. if success,
     *         return the LinkedList consisting of CameraParameters.
     */
    private List<CameraParameter> getCameraParameterList() {
        MmiLog.info(mLogTag, "getCameraParameterList");
        List<CameraParameter> retList = new LinkedList<CameraParameter>();
        String cameraParaStr = getCameraFeatureManager()
                .getStringValueFromCapabilityTag(CameraConstants.HN_MMI_CAMERA_PREVIEW_CONF);
        // An empty or "Unsupported" value yields an empty list, which initTestParameter reports as
        // an invalid configuration.
        if (cameraParaStr.isEmpty() || "Unsupported".equals(cameraParaStr)) {
            MmiLog.error(mLogTag, "getCameraParameterList faill, cameraParaStr is null!");
            return retList;
        }

        // For example "Front01:1, Front02:3" splits into "Front01:1" and " Front02:3"; trimming
        // later gives ("Front01", 1) and ("Front02", 3).
        String[] cameraParaStrings = cameraParaStr.split(",");
        for (String cameraPara: cameraParaStrings) {
            // With filtering enabled and display mode 2, entries containing "expand" anywhere
            // (case-sensitive) are skipped; with display mode 1, entries containing "fold" are
            // skipped (next check).
            if (IS_FILTER_CAMERA && HwFoldScreenManagerEx.getDisplayMode()
                    == 2 && cameraPara.contains(SCREEN_CAMERA_EXPAND)) {
                MmiLog.info(mLogTag, "getCameraParameterList", " cameraPara: ", cameraPara,
                        ", Camera is not matched FOLD_STATE, this cameraid will be filtered");
                continue;
            }

            if (IS_FILTER_CAMERA && HwFoldScreenManagerEx.getDisplayMode()
                    == 1 && cameraPara.contains(SCREEN_CAMERA_FOLD)) {
                MmiLog.info(mLogTag, "getCameraParameterList", " cameraPara: ", cameraPara,
                        ", Camera is not matched EXPAND_STATE, this cameraid will be filtered");
                continue;
            }

            MmiLog.info(mLogTag, "getCameraParameterList",
                    " isFilterCamera :", IS_FILTER_CAMERA,
                    ", displayId: " + HwFoldScreenManagerEx.getDisplayMode());

            String[] results = cameraPara.split(":");
            // An entry without ":" discards every entry parsed so far, so the whole configuration
            // is treated as invalid.
            if (results.length < CAMERA_PARAMETER_LENGTH) {
                MmiLog.error(mLogTag, "getCameraParameterList fail, cameraPara is invalid!");
                return new LinkedList<CameraParameter>();
            }

            // Byte.parseByte accepts only -128 to 127; a non-numeric or out-of-range id stops
            // parsing but keeps earlier entries, e.g. "A:1,B:x,C:2" yields only A.
            try {
                retList.add(new CameraParameter(results[INDEX_CAMERA_TITLE].trim(),
                        Byte.parseByte(results[INDEX_CAMERA_ID].trim())));
            } catch (NumberFormatException e) {
                MmiLog.error(mLogTag, "getCameraParameterList failed, data is invalid.");
                break;
            }
        }
        return retList;
    }

    /**
     * Used only for the first camera; later cameras are opened directly with their id in
     * switchToNextPreviewItem.
     */
    private void updateCameraId(CameraParameter cameraPara) {
        getCameraFeatureManager().updateCameraId(cameraPara.mCameraId);
    }

    /**
     * With two cameras: at index 0 a successful switch moves to index 1 and opens the second
     * camera; at index 1 the index becomes 2, equal to the size, and the next test item starts.
     */
    private void trySwitch() {
        // When either condition is missing, a toast is shown and the index stays unchanged.
        if (MmiItemManager.isTestFinished() && mIsDelayTimeCompleted) {
            mCurrentCameraIndex++;
            if (mCameraParamList.size() <= mCurrentCameraIndex) {
                super.startNextTestItem();
            } else {
                switchToNextPreviewItem();
            }
        } else {
            MmiLog.warn(mLogTag, "trySwitch abort, mIsDelayTimeCompleted: ", mIsDelayTimeCompleted,
                    ", isTestFinished: ", MmiItemManager.isTestFinished());
            showUncompletedToast();
        }
    }

    /**
     * Called from delay completion, auto-focus completion and updateTestView, so the button is
     * enabled by whichever of the two conditions is met last.
     */
    private void setActionButtonEnable() {
        MmiLog.info(mLogTag, "setActionButtonEnable");
        if (mActionButton != null && MmiItemManager.isTestFinished() && mIsDelayTimeCompleted) {
            mActionButton.setEnabled(true);
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mProcessImageHandler != null) {
            mProcessImageHandler.getLooper().quitSafely();
        }
        // Clearing the list and resetting the index makes the next initTestParameter start again
        // from the first configured camera.
        mCameraParamList.clear();
        mCurrentCameraIndex = 0;
    }

    @Override
    protected void startAutoFocus() {
        MmiLog.info(mLogTag, "startAutoFocus");
        // Auto focus always runs in AUTO mode, the same mode needDoTouchAutoFocus checks for
        // support.
        getCameraFeatureManager().setAutoFocusMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        super.startAutoFocus();
    }

    /**
     * The order matters: the old device is released before the manager is rebuilt, and output
     * sizes are set only after initCameraTestManager has recomputed mIsTofSensor, which the size
     * and capture getters read.
     */
    private void switchToNextPreviewItem() {
        MmiLog.info(mLogTag, "switchToNextPreviewItem");

        getCameraFeatureManager().cancelAutoFocus();
        mIsFocusing = false;
        mIsOtpCheckCompleted = false;
        mIsDelayTimeCompleted = false;
        mIsPreviewing = false;
        mIsGoBackDelayCompleted = false;

        // Pending delay messages from the previous camera are removed so they cannot set the new
        // camera's flags early.
        removeMessages();
        MmiItemManager.setTestUnfinished();
        getCameraFeatureManager().releaseCameraDevice();
        mCameraFeaturesManager = null;
        initCameraTestManager();

        getCameraFeatureManager().setCameraOutputSizes(mPreviewTextureView,
                getTargetPictureSize(), getCapturePreviewFrameOrNot(), getIsCaptureNeededOrNot());
        getCameraFeatureManager().openCameraDevice(getCurrentCameraId());
    }

    private void checkCameraOtpResult(CaptureResult result) {
        int cameraOtpResult = getCameraFeatureManager().getCameraOtpResult(result);
        // An undefined value means no OTP result is available yet; the check is retried on the
        // next preview.
        if (cameraOtpResult == CameraConstants.UNDEFINED_RESULT_VALUE) {
            MmiLog.info(mLogTag, "otp check result is invalid, just return");
            return;
        }

        // Any defined value ends the check; zero passes silently, and any other value fails the
        // item with the OTP error code and the current title.
        mIsOtpCheckCompleted = true;
        if (cameraOtpResult != 0) {
            MmiLog.error(mLogTag, "camera OTP check failed, OTP result:" + cameraOtpResult);
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    getOtpCheckedFailedErrorCode(), 0,
                    getCurrentTestItemTitle() + " ErrorInfo:OTP result:" + cameraOtpResult).sendToTarget();
        }
    }

    /**
     * Returns the prefix plus the camera title, e.g. "Front Camera Preview" + line separator +
     * "Front01"; past the end of the list, only the prefix is returned.
     */
    private String getCurrentTestItemTitle() {
        if (mCurrentCameraIndex < mCameraParamList.size()) {
            return getTitlePrefix() + mCameraParamList.get(mCurrentCameraIndex).mCameraTitle;
        }
        return getTitlePrefix();
    }

    private byte getCurrentCameraId() {
        if (mCurrentCameraIndex < mCameraParamList.size()) {
            byte currentCameraId = mCameraParamList.get(mCurrentCameraIndex).mCameraId;
            // A configured id of -1 sends a failure message but still returns -1 to the caller; an
            // index past the end returns -1 without a message.
            if (currentCameraId == ILLEGAL_CAMERA_ID) {
                String currentCameraTitle = mCameraParamList.get(mCurrentCameraIndex).mCameraTitle;
                MmiLog.error(mLogTag, "getCurrentCameraId ," + currentCameraTitle + " Camera is Absent.");
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                        getCameraOpenFailedErrorCode(), 0,
                        getTitlePrefix() + currentCameraTitle + ": Failed to open camera").sendToTarget();
            }
            return currentCameraId;
        } else {
            return ILLEGAL_CAMERA_ID;
        }
    }

    /**
     * Runs on each camera's first frame: without auto focus it hides the focus icon and hint and
     * finishes the test, otherwise it shows them so the user can tap to focus.
     */
    private void updateTestView() {
        if (mAutoFocusImageView == null || mHintTextView == null) {
            MmiLog.error(mLogTag, "mAutoFocusImageView or mHintTextView is null!");
            return;
        }

        MmiLog.info(mLogTag, "updateTestView");
        // Disabled for each new camera so a switch cannot be requested before this camera's
        // conditions are met.
        mActionButton.setEnabled(false);
        if (!needDoTouchAutoFocus()) {
            MmiItemManager.setTestFinished();
            mAutoFocusImageView.setVisibility(View.GONE);
            mHintTextView.setVisibility(View.GONE);
            setActionButtonEnable();
        } else {
            mAutoFocusImageView.setVisibility(View.VISIBLE);
            mAutoFocusImageView.setImageResource(R.drawable.auto_focus);
            mHintTextView.setVisibility(View.VISIBLE);
            mHintTextView.setText(getString(R.string.test_autofocus));
        }
        if (mTitleTextView != null) {
            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setText(getCurrentTestItemTitle());
        } else {
            MmiLog.error(mLogTag, "updateTestView, mTitleTextView is null");
        }
    }

    /**
     * One parsed "title:id" entry: the title is appended to the prefix for display, and the id is
     * used to open the camera.
     */
    private class CameraParameter  {
        private String mCameraTitle;
        private byte mCameraId;

        CameraParameter(String testTitle, byte cameraId) {
            mCameraTitle = testTitle;
            mCameraId = cameraId;
        }
    }

}
