package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.AutoFitTextureView;
import com.hihonor.mmitest.utils.MmiCameraUtils;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * CameraBase is the base activity for camera tests, it provides common preview, auto focus and picture taking.
 */
public abstract class CameraBase extends BaseActivity
        implements TextureView.SurfaceTextureListener, MmiCameraUtils.CameraStateCallback, View.OnClickListener {
    /**
     * The AutoFocus default state
     */
    protected static final int FOCUS_RESULT_DEFAULT = -1;

    /**
     * Message sent when the first preview frame is received
     */
    private static final int MSG_FIRST_FRAME_PROCESS = 104;

    /**
     * Message sent when the minimum delay time has elapsed
     */
    protected static final int MSG_MIN_DELAY_TIME = 103;

    /**
     * Message sent when the go-back delay time has elapsed
     */
    protected static final int MSG_GO_BACK_ITEM_DELAY_TIME = 108;

    /**
     * Message sent to reset the auto focus state
     */
    private static final int MSG_RESET_AUTO_FOCUS_RESULT = 102;

    /**
     * Message sent when an auto focus state result is received
     */
    private static final int MSG_SHOW_FOCUS_STATE = 101;

    /**
     * Message sent when test failed
     */
    protected static final int MSG_TEST_FAILED = 100;

    /**
     * Message sent to start the next test item
     */
    protected static final int MSG_START_NEXT_ITEM = 106;

    /**
     * The reset delay time is half a second
     */
    private static final long REST_AUTO_FOCUS_STATE_DELAY_TIME = 500;

    /**
     * Message sent when the preview starts
     */
    protected static final int MSG_START_PREVIEW = 107;

    /**
     * Message sent when taking pictures
     */
    protected static final int MSG_TAKE_PICTURE = 105;

    /**
     * Log TAG
     */
    protected String mLogTag = getClass().getSimpleName();

    /**
     * Whether the delay time is completed.
     */
    protected boolean mIsDelayTimeCompleted = false;

    /**
     * Whether stop test or not
     */
    protected boolean mIsTestStopped = false;

    /**
     * Whether auto focus is in progress
     */
    protected boolean mIsFocusing = false;

    /**
     * Whether preview frames are being received
     */
    protected boolean mIsPreviewing = false;

    /**
     * Whether this is an external camera test
     */
    protected boolean mIsExternalCameraTest = false;

    /**
     * Set 2000 ms after initTestParameter runs. isReadyToGoBack then allows leaving even if no
     * preview frame ever arrived.
     */
    protected boolean mIsGoBackDelayCompleted = false;

    /**
     * The layout view
     */
    protected RelativeLayout mLayoutView = null;

    /**
     * Preview Layout
     */
    protected AutoFitTextureView mPreviewTextureView = null;

    /**
     * Auto Focus ImageView
     */
    protected ImageView mAutoFocusImageView = null;

    /**
     * Title TextView
     */
    protected TextView mTitleTextView = null;

    /**
     * Hint TextView
     */
    protected TextView mHintTextView = null;

    /**
     * Action button, perform appropriate action according to different test items
     */
    protected Button mActionButton = null;

    /**
     * Manager of the camera features used by the test
     */
    protected MmiCameraFeatureManager mCameraFeaturesManager = null;

    protected int mSwitchType = 0;

    /**
     * Handler() binds to the looper of the thread that builds the activity. Camera callbacks post
     * here so that UI and state changes run on that thread.
     */
    protected Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(mLogTag, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(mLogTag, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_TEST_FAILED:
                    int errorCode = msg.arg1;
                    String errorInfo = "";
                    if (msg.obj instanceof String) {
                        errorInfo = (String) msg.obj;
                    }
                    setTestFailed(errorCode, errorInfo);
                    break;
                case MSG_START_NEXT_ITEM:
                    startNextTestItem();
                    break;
                case MSG_TAKE_PICTURE:
                    takePicture();
                    break;
                case MSG_START_PREVIEW:
                    startPreview();
                    break;
                case MSG_SHOW_FOCUS_STATE:
                    int focusResult = msg.arg1;
                    // The indicator reverts to the default icon 500 ms later. A newer result does
                    // not cancel an earlier pending reset, so the icon can revert sooner.
                    setAutoFocusState(focusResult);
                    // 500ms reset state
                    sendEmptyMessageDelayed(MSG_RESET_AUTO_FOCUS_RESULT, REST_AUTO_FOCUS_STATE_DELAY_TIME);
                    break;
                case MSG_RESET_AUTO_FOCUS_RESULT:
                    setAutoFocusState(FOCUS_RESULT_DEFAULT);
                    break;
                case MSG_MIN_DELAY_TIME:
                    processDelayCompleted();
                    break;
                case MSG_FIRST_FRAME_PROCESS:
                    processOnFirstFrame();
                    break;
                // This message is absent from removeMessages, so it can still arrive after
                // stopTestItem. It only sets a flag.
                case MSG_GO_BACK_ITEM_DELAY_TIME:
                    mIsGoBackDelayCompleted = true;
                    break;
                default:
                    MmiLog.error(mLogTag, "handleMessage fail, invalid message id");
                    break;
            }
        }
    };

    /**
     * Preview parameters are applied before the preview starts. Subclasses hook
     * setPreviewParameter to switch the camera into a test mode.
     */
    @Override
    public void onOpenSuccess() {
        setPreviewParameter();
        startPreview();
    }

    @Override
    public void onOpenFailed(String errorInfo) {
        // Failure is routed through the handler, so setTestFailed runs on the UI thread whichever
        // thread reports it.
        Message.obtain(mUiHandler, MSG_TEST_FAILED, getCameraOpenFailedErrorCode(), 0, errorInfo)
                .sendToTarget();
    }

    @Override
    public int getCaptureImagePreviewFormat() {
        return ImageFormat.JPEG;
    }

    @Override
    public int getMultiCameraMaskId() {
        return 1;
    }

    @Override
    public int getCaptureImageFormat() {
        return ImageFormat.JPEG;
    }

    @Override
    public int getTargetLenFacing() {
        return CameraMetadata.LENS_FACING_BACK;
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        // Set on every frame, not only the first. doAutoFocus and isReadyToGoBack depend on it.
        mIsPreviewing = true;
        if (isFirstFrame) {
            Message.obtain(mUiHandler, MSG_FIRST_FRAME_PROCESS).sendToTarget();
        }
    }

    @Override
    public void onAutoFocus(int result) {
        MmiLog.info(mLogTag, "onAutoFocus, focus result: ", result);
        if (needDoTouchAutoFocus()) {
            Message.obtain(mUiHandler, MSG_SHOW_FOCUS_STATE, result, 0).sendToTarget();
        }
        // Cleared whether or not the result is shown, so the next tap can start a new focus.
        mIsFocusing = false;
    }

    @Override
    public void onProcessPreviewFrame(Image capturedPreviewFrame) {
    }

    @Override
    public void onClick(View view) {
        MmiLog.info(mLogTag, "onClick");
    }

    @Override
    public void onPictureTaken(Image image) {
        processPictureTakenImage(image);
    }

    /**
     * Process the onPictureTaken callback and save it to the storage
     *
     * @param image captured image
     */
    protected final void processPictureTakenImage(Image image) {
        // Only plane 0 is written. A JPEG Image carries all its compressed data in that single
        // plane.
        if (image == null) {
            MmiLog.error(mLogTag, "onPictureTaken fail, the saved image is null");
            return;
        }

        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length <= 0) {
            MmiLog.error(mLogTag, "onPictureTaken fail, image planes is invalid");
            return;
        }
        ByteBuffer imageBuffer = planes[0].getBuffer();
        if (imageBuffer == null) {
            MmiLog.error(mLogTag, "onPictureTaken fail, image buffer is invalid");
            return;
        }
        // get() moves the buffer position to its limit, so the buffer cannot be read a second
        // time.
        byte[] imageBytes = new byte[imageBuffer.remaining()];
        imageBuffer.get(imageBytes);
        FileOutputStream outputStream = null;
        try {
            // The same path is used on every capture, so each picture overwrites the previous one.
            outputStream = new FileOutputStream(getPictureFileName());
            outputStream.write(imageBytes);
            outputStream.flush();
            MmiLog.info(mLogTag, "onPictureTaken, picture " + getPictureFileName().getCanonicalPath() + " is saved");
        } catch (IOException exception) {
            MmiLog.error(mLogTag, "onPictureTaken fail, save picture error");
        } finally {
            // The image is closed even when writing fails. outputStream is still null if the
            // constructor threw.
            MmiCameraUtils.closeImage(image);
            MmiFileUtil.closeFileStream(outputStream);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears any earlier result before this run can report its own.
        MmiItemManager.clearTestResult(this);
        // Must run before initLayoutParameter. That method calls needDoTouchAutoFocus, which would
        // otherwise lazily build a manager with no state callback and no device info.
        initTestParameter();
        if (initLayoutParameter()) {
            MmiLog.info(mLogTag, "onCreate, initLayoutParameter success");
        } else {
            MmiLog.error(mLogTag, "onCreate, initLayoutParameter failed");
            // Reported when any required view is missing from the layout.
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
        }
    }

    /**
     * Set the parameters in layout, include follows:
     * mLayoutView
     *
     * @return false When at least one of the parameters is NULL
     */
    protected boolean initLayoutParameter() {
        setContentView(R.layout.camera_base);
        mLayoutView = findViewById(R.id.layout_view);
        if (mLayoutView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, mLayoutView init failed");
            return false;
        }
        mPreviewTextureView = findViewById(R.id.preview_surface);
        if (mPreviewTextureView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, mPreviewTextureView init failed");
            return false;
        }
        // The camera is opened from onSurfaceTextureAvailable, so this registration is what starts
        // the camera flow.
        mPreviewTextureView.setSurfaceTextureListener(this);
        mAutoFocusImageView = findViewById(R.id.auto_focus_view);
        if (mAutoFocusImageView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, mAutoFocusImageView init failed");
            return false;
        }
        mTitleTextView = findViewById(R.id.title_text_view);
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, mTitleTextView init failed");
            return false;
        }
        mHintTextView = findViewById(R.id.hint_text_view);
        if (mHintTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, mHintTextView init failed");
            return false;
        }

        mActionButton = findViewById(R.id.action_button);
        mActionButton.setOnClickListener(this);
        // Without AUTO focus mode there is no tap-to-focus, so the focus indicator and its hint
        // are hidden.
        if (!needDoTouchAutoFocus()) {
            mAutoFocusImageView.setVisibility(View.GONE);
            mHintTextView.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Create an object for managing the camera flow
     */
    protected void initCameraProcessManager() {
        MmiLog.debug(mLogTag, "initCameraProcessManager");

        mCameraFeaturesManager = new MmiCameraFeatureManager(this, getTestCameraId());
        mCameraFeaturesManager.setCameraStateCallback(this);
        mCameraFeaturesManager.initCameraDeviceInfos();
    }

    /**
     * Initialize related variable
     */
    protected void initTestParameter() {
        MmiLog.info(mLogTag, "initTestParameter");

        initCameraProcessManager();

        // After 2 s, going back is allowed even without a preview frame.
        mUiHandler.sendEmptyMessageDelayed(MSG_GO_BACK_ITEM_DELAY_TIME, 2000L);
    }

    /**
     * Start Preview
     */
    protected void startPreview() {
        // Posted messages and callbacks can still arrive after stopTestItem. This guard keeps a
        // released camera from being restarted.
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "startPreview just return, test item has been stopped");
            return;
        }
        getCameraFeatureManager().startPreview();
    }

    protected void restartPreview() {
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "restartPreview just return, test item has been stopped");
            return;
        }
        getCameraFeatureManager().restartPreview();
    }

    /**
     * Take a picture after finish photo preparation
     */
    protected void takePicture() {
        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "takePicture ignore, test item has been stopped");
            return;
        }
        getCameraFeatureManager().takePicture();
    }

    /**
     * Called when the first preview frame has been received
     */
    protected void processOnFirstFrame() {
        MmiLog.info(mLogTag, "processOnFirstFrame");
    }

    /**
     * Set the camera preview Dual-Camera mode if supported
     */
    protected void setPreviewParameter() {
        MmiLog.info(mLogTag, "setPreviewParameter");
        // Applied only when the manager reports the mode as supported; otherwise the default
        // preview is kept.
        if (getCameraFeatureManager().isDualCameraModeSupported((byte) 3)) {
            getCameraFeatureManager().setDualCameraPreviewMode((byte) 3);
        }
    }

    /**
     * Decide whether need 2 lock the focus when touching
     *
     * @return true or false
     */
    protected boolean needDoTouchAutoFocus() {
        // Queried on every call, not cached. This runs from layout setup, focus callbacks and
        // taps.
        boolean result = getCameraFeatureManager().isFocusModeSupported(CameraMetadata.CONTROL_AF_MODE_AUTO);

        MmiLog.info(mLogTag, "needDoTouchAutoFocus: ", result);
        return result;
    }

    /**
     * The name of principal camera's capture picture name to save
     *
     * @return preview picture file name
     */
    protected File getPictureFileName() {
        return new File(getDir("MMICamera", Context.MODE_PRIVATE), "CameraTest.jpg");
    }

    /**
     * Return the target picture size
     *
     * @return the target picture size
     */
    protected Size getTargetPictureSize() {
        // Used with the flags below in onSurfaceTextureAvailable to configure outputs before the
        // camera opens. Subclasses override it to request a size.
        return new Size(0, 0);
    }

    /**
     * Return the capture preview frame or not
     *
     * @return the capture preview frame or not
     */
    protected boolean getCapturePreviewFrameOrNot() {
        return false;
    }

    /**
     * Return the capture picture or not
     *
     * @return the capture picture or not
     */
    protected boolean getIsCaptureNeededOrNot() {
        return true;
    }


    /**
     * Set Test item failed, this interface can only be called when
     * test item is failed
     */
    protected void setTestFailed(int errorCode, String errorInfo) {
        // Clean the work generated by the current project
        stopTestItem();

        // Top-level system statistics test results
        MmiItemManager.setTestResult(this, errorCode, errorInfo);
    }

    /* SurfaceTexture.OnSurfaceTextureListener Interface start */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        MmiLog.info(mLogTag, "onSurfaceTextureAvailable");

        // Output sizes must be set before openCameraDevice, which runs next.
        getCameraFeatureManager().setCameraOutputSizes(
                mPreviewTextureView, getTargetPictureSize(), getCapturePreviewFrameOrNot(), getIsCaptureNeededOrNot());
        boolean isSuccess = getCameraFeatureManager().openCameraDevice();
        if (!isSuccess) {
            MmiLog.error(mLogTag, "onSurfaceTextureAvailable fail, open camera device process ERROR!!!");
            Message.obtain(mUiHandler, MSG_TEST_FAILED, getCameraOpenFailedErrorCode(), 0,
                    getString(R.string.camera_open_failed)).sendToTarget();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mPreviewTextureView == null) {
            MmiLog.error(mLogTag, "onSurfaceTextureSizeChanged fail, the preview TextureView is null");
            return;
        }

        MmiLog.info(mLogTag, "onSurfaceTextureSizeChanged");
        Size previewSize = mCameraFeaturesManager.getPreviewSize();
        mPreviewTextureView.configureTransform(width, height, previewSize);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        MmiLog.info(mLogTag, "onSurfaceTextureDestroyed");

        // Stops before the surface goes away. Returning true lets TextureView release the
        // SurfaceTexture itself.
        stopTestItem();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
    /* SurfaceTexture.OnSurfaceTextureListener Interface end */

    @Override public boolean onSingleTapUp(MotionEvent e) {
        MmiLog.info(mLogTag, "onSingleTapUp");

        // Taps do nothing when AUTO focus mode is unsupported.
        if (needDoTouchAutoFocus()) {
            doAutoFocus();
        }
        return true;
    }

    /**
     * Release the resource and report the power key result
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();

        // Releases the camera before recording the power key result.
        stopTestItem();
        MmiItemManager.setTestResult(this, getPowerKeyErrorCode(), getString(R.string.press_power_key_failed));
    }

    /**
     * Release the resource occupied by the current item
     */
    @Override
    protected void stopTestItem() {
        // The parent cleanup runs on every call. Everything below runs only once, guarded by
        // mIsTestStopped.
        super.stopTestItem();

        if (mIsTestStopped) {
            MmiLog.warn(mLogTag, "Test item has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Forcing these flags true after stop makes isReadyToGoBack return true and ends any wait
        // on the minimum delay.
        mIsDelayTimeCompleted = true;
        mIsPreviewing = true;

        if (mCameraFeaturesManager != null) {
            mCameraFeaturesManager.release();
        }

        // Remove all Messages
        removeMessages();

        if (mPreviewTextureView != null) {
            // Detached so a later surface event cannot reopen the camera or stop again.
            mPreviewTextureView.setSurfaceTextureListener(null);
        }
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();

        // The activity finishes only once the item manager marks the test finished. Otherwise the
        // user is only told it is incomplete.
        if (MmiItemManager.isTestFinished()) {
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected boolean isReadyToGoBack() {
        MmiLog.info(mLogTag, "isReadyToGoBack, mIsPreviewing: ", mIsPreviewing,
                ", mIsGoBackDelayCompleted: ", mIsGoBackDelayCompleted);
        // Either a preview frame has arrived or 2 s have passed since start.
        return mIsPreviewing || mIsGoBackDelayCompleted;
    }

    /**
     * Return error code when camera open failed.
     *
     * @return error code ID.
     */
    protected abstract int getCameraOpenFailedErrorCode();

    /**
     * Return error code when power key pressed.
     *
     * @return error code ID.
     */
    protected abstract int getPowerKeyErrorCode();

    /**
     * Return ID value representing the testing camera
     *
     * @return ID value representing the testing camera
     */
    protected abstract int getTestCameraId();

    /**
     * Remove all UiHandler messages
     */
    protected void removeMessages() {
        MmiLog.info(mLogTag, "remove mUiHandler messages");

        mUiHandler.removeMessages(MSG_RESET_AUTO_FOCUS_RESULT);
        mUiHandler.removeMessages(MSG_TEST_FAILED);
        mUiHandler.removeMessages(MSG_SHOW_FOCUS_STATE);
        mUiHandler.removeMessages(MSG_MIN_DELAY_TIME);
        mUiHandler.removeMessages(MSG_TAKE_PICTURE);
        mUiHandler.removeMessages(MSG_START_NEXT_ITEM);
        mUiHandler.removeMessages(MSG_FIRST_FRAME_PROCESS);
        mUiHandler.removeMessages(MSG_START_PREVIEW);
    }

    /**
     * Perform autofocus operation
     */
    protected void doAutoFocus() {
        MmiLog.info(mLogTag, "donAutoFocus, mIsFocusing: ", mIsFocusing, ", mIsPreviewing: ", mIsPreviewing);
        // Allows only one focus request at a time, and only once preview frames are flowing.
        if (mIsFocusing || !mIsPreviewing) {
            MmiLog.error(mLogTag, "doAutoFocus abort, the flag is invalid");
            return;
        }
        // Cleared again in onAutoFocus.
        startAutoFocus();
        mIsFocusing = true;
    }

    /**
     * Process after delay time has been completed
     */
    protected void processDelayCompleted() {
        MmiLog.info(mLogTag, "processDelayCompleted");
        mIsDelayTimeCompleted = true;
    }

    /**
     * Start camera auto-focus
     */
    protected void startAutoFocus() {
        getCameraFeatureManager().startAutoFocus();
    }

    /**
     * Get the CameraFeatureManager.
     *
     * @return CameraFeatureManager object.
     */
    protected MmiCameraFeatureManager getCameraFeatureManager() {
        if (mCameraFeaturesManager == null) {
            // A manager created here has no state callback and no device info, unlike one from
            // initCameraProcessManager.
            mCameraFeaturesManager = new MmiCameraFeatureManager(this, getTestCameraId());
        }
        return mCameraFeaturesManager;
    }

    /**
     * Set auto focus result
     *
     * @param result auto focus result.
     */
    private void setAutoFocusState(int result) {
        // Any state other than the two locked states falls back to the default icon, including
        // FOCUS_RESULT_DEFAULT (-1).
        int focusRes = R.drawable.auto_focus;
        switch (result) {
            case CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED:
                MmiLog.info(mLogTag, "setAutoFocusState, auto focus state locked");
                focusRes = R.drawable.auto_focus_green;
                break;
            case CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                MmiLog.warn(mLogTag, "setAutoFocusState, auto focus state unlocked");
                focusRes = R.drawable.auto_focus_red;
                break;
            default:
                MmiLog.warn(mLogTag, "setAutoFocusState ignore, invalid result and reset to default");
                focusRes = R.drawable.auto_focus;
                break;
        }
        if (mAutoFocusImageView == null) {
            MmiLog.error(mLogTag, "setAutoFocusState fail, mAutoFocusImageView is null");
            return;
        }
        // Made visible even if layout setup hid it. This only runs when tap focus is supported,
        // since only then is MSG_SHOW_FOCUS_STATE sent.
        mAutoFocusImageView.setVisibility(View.VISIBLE);
        mAutoFocusImageView.setImageResource(focusRes);
    }
}
