/*
 * Runs a depth autofocus test on the logical multi-camera and reports pass or fail to the base
 * class through mUiHandler. The eight focus-position images from the layout, plus the screen size,
 * go into DepthAfFeature. Once the feature is started, each preview frame's CaptureResult is
 * passed to it for a verdict: 0 passes, ACTION_TAKE_PICTURE triggers a capture,
 * UNDEFINED_RESULT_VALUE keeps waiting, and any other code fails the item. When a camera id list
 * exists, each pass moves mMultiCameraIndex on through mHandler and auto-starts the next camera;
 * the last pass marks the item finished and asks for the next item.
 */
package com.hihonor.mmitest.items.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiCameraManager;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.model.camerafeatures.DepthAfFeature;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.util.LinkedList;

public class CameraDepthAfTest extends CameraBase {
    /**
     * Start triggers, checked against mNextStartType in shouldStartNextTest so that only the
     * expected trigger can begin a test.
     */
    private static final int NEXT_TYPE_KEY_VOL_DOWN = 0;

    private static final int NEXT_TYPE_AUTO = 1;

    private static final int MSG_START_NEXT_CAMERA_DEPTH_AF_TEST = 0;

    /**
     * Hint states shown by updateTestView.
     */
    private static final int STATE_IDLE = 0;

    private static final int STATE_TESTING = 1;

    /**
     * indicate the number of focus position
     */
    private static final int FOCUS_POSITION_COUNT = 8;

    /**
     * Index i fills mPositionImages[i]; the array must hold at least FOCUS_POSITION_COUNT entries
     * or the lookup loop in initLayoutParameter goes out of bounds.
     */
    private static final int[] FOCUS_POSITION_IDS = {
        R.id.focus_one_position, R.id.focus_two_position, R.id.focus_three_position,
        R.id.focus_four_position, R.id.focus_five_position, R.id.focus_six_position,
        R.id.focus_seven_position, R.id.focus_eight_position};

    private ImageView[] mPositionImages = new ImageView[FOCUS_POSITION_COUNT];

    /**
     * Used in the picture file name and incremented after each picture, so every capture writes a
     * new file.
     */
    private int mCaptureCount = 0;

    private DepthAfFeature mDepthAfFeature = null;

    /**
     * represent whether the multi-camera functionality is supported
     */
    private boolean mIsMultiCameraSupported = false;

    /**
     * Camera ids tested in turn, indexed by mMultiCameraIndex; stays null unless multi-camera
     * support is reported.
     */
    private LinkedList<Byte> mMultiCameraIds = null;

    private int mMultiCameraIndex = 0;

    /**
     * Begins as the volume-down trigger; after the first key start it switches to auto when an id
     * list exists, so later cameras start without a key press.
     */
    private int mNextStartType = NEXT_TYPE_KEY_VOL_DOWN;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, so the
     * message handling below runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message == null) {
                MmiLog.error(mLogTag, "handleMessage fail, invalid message");
                return;
            }

            MmiLog.info(mLogTag, "handleMessage, id: ", message.what);
            // The index is advanced before the hint refresh so the hint shows the new camera id;
            // the auto start still requires a running preview and an unfinished item.
            if (message.what == MSG_START_NEXT_CAMERA_DEPTH_AF_TEST) {
                mMultiCameraIndex++;
                updateTestView(STATE_IDLE);
                if (shouldStartNextTest(NEXT_TYPE_AUTO)) {
                    startDepthAfTest();
                }
            } else {
                MmiLog.error(mLogTag, "handleMessage fail, invalid message id");
            }
        }
    };

    @Override
    protected int getTestCameraId() {
        return MmiCameraManager.getLogicalMultiCameraId(this);
    }

    @Override
    protected int getCameraOpenFailedErrorCode() {
        return MmiErrorCode.CAMERA_DEPTH_AF_TEST_OPEN_CAMERA_FAILED;
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.CAMERA_DEPTH_AF_TEST_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean needDoTouchAutoFocus() {
        return false;
    }

    @Override
    protected boolean initLayoutParameter() {
        MmiLog.info(mLogTag, "initLayoutParameter");
        setContentView(R.layout.camera_depth_af_test);

        mPreviewTextureView = findViewById(R.id.preview_surface);
        if (mPreviewTextureView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, mPreviewTextureView init failed");
            return false;
        }

        mPreviewTextureView.setSurfaceTextureListener(this);

        mTitleTextView = findViewById(R.id.title_text_view);
        if (mTitleTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, mTitleTextView init failed");
            return false;
        }

        // The title shows the class's simple name.
        String logicalMultiCameraName = getClass().getSimpleName();
        mTitleTextView.setText(logicalMultiCameraName);

        mHintTextView = findViewById(R.id.hint_text_view);
        if (mHintTextView == null) {
            MmiLog.error(mLogTag, "initLayoutParameter fail, mHintTextView init failed");
            return false;
        }

        // Any missing focus-position view makes layout init return false.
        for (int index = 0; index < FOCUS_POSITION_COUNT; index++) {
            mPositionImages[index] = findViewById(FOCUS_POSITION_IDS[index]);
            if (mPositionImages[index] == null) {
                MmiLog.error(mLogTag, "mPositionImage is null");
                return false;
            }
        }

        updateTestView(STATE_IDLE);
        return true;
    }

    @Override
    protected void initTestParameter() {
        super.initTestParameter();

        // create depth AF feature object
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        Point pointTemp = new Point();
        display.getRealSize(pointTemp);
        int screenWidth = pointTemp.x;
        int screenHeight = pointTemp.y;
        mDepthAfFeature = new DepthAfFeature(mPositionImages, screenWidth, screenHeight);

        // Ids are fetched only when support is reported, so mMultiCameraIds stays null otherwise.
        mIsMultiCameraSupported = getCameraFeatureManager().isMultiCameraSupported();
        if (mIsMultiCameraSupported) {
            mMultiCameraIds = getCameraFeatureManager().getHdcMultiCameraIds();
        }
    }

    @Override
    public void onPreview(CaptureResult result, boolean isFirstFrame) {
        super.onPreview(result, isFirstFrame);

        // Frames are ignored until startDepthAfTest has started the feature, and again after it is
        // stopped.
        if (mDepthAfFeature == null || (!mDepthAfFeature.isStarted())) {
            return;
        }

        checkDepthAfResult(result);
    }

    @Override
    protected File getPictureFileName() {
        // For example, mCaptureCount 2 gives "DepthAFFeature_2.jpg" in the app's private
        // "MMICamera" directory, which getDir creates if needed.
        String pictureFileName = "DepthAFFeature_" + mCaptureCount + ".jpg";
        return new File(getDir("MMICamera", Context.MODE_PRIVATE), pictureFileName);
    }

    @Override
    public void onPictureTaken(Image pictureImage) {
        super.onPictureTaken(pictureImage);
        // The preview is restarted after the capture so onPreview keeps feeding frames to the
        // running feature.
        mCaptureCount++;
        startPreview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat events from a held key are consumed so one press cannot start tests more than
        // once.
        if (event != null && event.getRepeatCount() > 0) {
            MmiLog.warn(mLogTag, "onKeyDown ignore, illegal key event");
            return true;
        }

        MmiLog.info(mLogTag, "onKeyDown, keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (shouldStartNextTest(NEXT_TYPE_KEY_VOL_DOWN)) {
                // Only the first camera needs the key; every later one is started from mHandler.
                if (mMultiCameraIds != null) {
                    // change to next auto test step
                    MmiLog.info(mLogTag, "onKeyDown, change test type to NEXT_TYPE_AUTO");
                    mNextStartType = NEXT_TYPE_AUTO;
                }

                startDepthAfTest();
                return true;
            } else {
                MmiLog.warn(mLogTag, "onKeyDown ignore, test finish flag is: ",
                    MmiItemManager.isTestFinished(), ", mIsPreviewing is: ", mIsPreviewing);
            }
        }

        // Other keys, and volume-down presses that were refused, fall through to the base
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void stopTestItem() {
        // The feature is stopped before the base class tears down the camera.
        stopDepthAfTest();
        super.stopTestItem();
    }

    private boolean shouldStartNextTest(int testType) {
        boolean shouldStart = false;
        // Ready means the preview is running and the item has not been marked finished.
        boolean isTestItemReady = (!MmiItemManager.isTestFinished()) && mIsPreviewing;
        if ((mNextStartType == testType) && isTestItemReady) {
            shouldStart = true;
        }

        MmiLog.info(mLogTag, "shouldStartNextTest, test type: ", testType, ", should start: ",
            shouldStart);
        return shouldStart;
    }

    private void updateTestView(int state) {
        if (mHintTextView == null) {
            MmiLog.error(mLogTag, "updateTestView fail, mHintTextView is null");
            return;
        }

        MmiLog.info(mLogTag, "updateTestView, test state: ", state);
        String hintText = "";
        switch (state) {
            case STATE_IDLE:
                hintText = getString(R.string.camera_depth_af_test_hint);
                break;
            case STATE_TESTING:
                hintText = getString(R.string.camera_pivotal_features_testing);
                break;
            default:
                MmiLog.error(mLogTag, "updateTestView fail, invalid state");
                break;
        }

        // For example, with id 3 the hint reads "Camera 3", a line separator, then the state text.
        if (mIsMultiCameraSupported) {
            hintText = "Camera " + getCurrentMultiCameraId() + System.lineSeparator() + hintText;
        }

        mHintTextView.setText(hintText);
    }

    private byte getCurrentMultiCameraId() {
        // Falls back to id 1 when there is no list or the index has run past its end.
        byte ret = 1;
        if (mMultiCameraIds != null && mMultiCameraIndex < mMultiCameraIds.size()) {
            ret = mMultiCameraIds.get(mMultiCameraIndex);
            MmiLog.info(mLogTag, "getCurrentMultiCameraId, id: ", ret);
        } else {
            MmiLog.error(mLogTag, "getCurrentMultiCameraId fail, mMultiCameraIds: ",
                mMultiCameraIds, ", current id index: ", mMultiCameraIndex);
        }

        return ret;
    }

    private void startDepthAfTest() {
        if (mDepthAfFeature == null) {
            MmiLog.error(mLogTag, "startDepthAfTest fail, mDepthAfFeature is null");
            // Without a feature object the item fails as a software error.
            Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED, MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, 0, null)
                .sendToTarget();
            return;
        }
        // A start while the feature is already running is ignored.
        if (mDepthAfFeature.isStarted()) {
            MmiLog.warn(mLogTag, "startDepthAfTest fail, depthAF feature has been started");
            return;
        }
        MmiLog.info(mLogTag, "startDepthAFTest");
        // On multi-camera devices the current id is passed so each camera is tested separately.
        if (mIsMultiCameraSupported) {
            mDepthAfFeature.startTest(getCameraFeatureManager(), getCurrentMultiCameraId());
        } else {
            mDepthAfFeature.startTest(getCameraFeatureManager());
        }
        updateTestView(STATE_TESTING);
    }

    private void stopDepthAfTest() {
        if (mDepthAfFeature == null) {
            MmiLog.error(mLogTag, "stopDepthAFTest failed, mDepthAFFeature is null");
            return;
        }
        if (mDepthAfFeature.isStarted()) {
            mDepthAfFeature.stopTest();
        }
    }

    /**
     * Check if the depth AF feature test is passed or not
     *
     * @param checkedResult CaptureResult
     */
    private void checkDepthAfResult(CaptureResult checkedResult) {
        if (mDepthAfFeature == null) {
            MmiLog.error(mLogTag, "checkDepthAfResult fail, mDepthAfFeature is null");
            return;
        }
        // The verdict is computed for every preview frame while the feature runs.
        int result = mDepthAfFeature.getResult(checkedResult);
        switch (result) {
            case 0:
                MmiLog.info(mLogTag, "checkDepthAfResult, depth AF feature test success");
                stopDepthAfTest();

                // With three ids, passes at indices 0 and 1 schedule the next camera, and the pass
                // at index 2 ends the item; mHandler does the increment.
                if (mMultiCameraIds != null && mMultiCameraIndex < mMultiCameraIds.size() - 1) {
                    MmiLog.info(mLogTag,
                        "checkDepthAfResult, other multi camera depth AF need to be test");
                    // Posting the message defers the index change and the restart until mHandler
                    // processes it.
                    mHandler.sendEmptyMessage(MSG_START_NEXT_CAMERA_DEPTH_AF_TEST);
                } else {
                    // The finished flag is set first, so shouldStartNextTest refuses any later key
                    // or auto start.
                    MmiItemManager.setTestFinished();
                    Message.obtain(mUiHandler, CameraBase.MSG_START_NEXT_ITEM).sendToTarget();
                }
                break;
            // No verdict yet, so the test keeps waiting on later frames.
            case CameraConstants.UNDEFINED_RESULT_VALUE:
                break;
            case CameraConstants.ACTION_TAKE_PICTURE:
                // The feature asked for a capture; onPictureTaken then restarts the preview.
                takePicture();
                break;
            default:
                MmiLog.error(mLogTag, "checkDepthAfResult fail, result: ", result);
                // Any other code fails the item, and the raw result is placed in the error info.
                Message.obtain(mUiHandler, CameraBase.MSG_TEST_FAILED,
                    MmiErrorCode.CAMERA_DEPTH_AF_TEST_RESULT_FAILED, 0, "ErrorInfo: result=" + result)
                    .sendToTarget();
                break;
        }
    }
}
