package com.hihonor.mmitest.controller;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Single TOF camera connection Manager class
 */
public class MmiSingleTofCameraManager extends MmiCameraFeatureManager{
    private static final int DEFAULT_CAPACITY = 2;
    private static final String TAG = "MmiSingleTofCameraManager";
    private ImageReader mTofPreviewImageReader;
    private boolean mIsTofPreviewTest = false;

    /**
     * The Constructor Single TOF Camera Init
     *
     * @param context context
     * @param index camera id
     */
    public MmiSingleTofCameraManager(Context context, int index) {
        super(context, index);
    }

    /**
     * Create the capture session of the TOF camera
     */
    @Override
    protected String startCreateCaptureSession() {
        MmiLog.debug(TAG, "This is ToF Camera startCreateCaptureSession ");
        // The capacity covers two surfaces; the list grows when the depth preview reader is also
        // added.
        List<Surface> surfaceList = new ArrayList<>(DEFAULT_CAPACITY);
        // Surface order is the depth reader first, then the preview reader, then the capture
        // reader, each added only when present.
        if (mIsTofPreviewTest) {
            // The depth reader takes the preview reader's width and height and holds at most one
            // image at a time.
            mTofPreviewImageReader = ImageReader.newInstance(mPreviewCameraCaptureInfo.getImageReader().getWidth(), mPreviewCameraCaptureInfo.getImageReader().getHeight(), ImageFormat.DEPTH16, 1);
            surfaceList.add(mTofPreviewImageReader.getSurface());
            MmiLog.info(TAG, "startCreateCaptureSession, IsTofPreviewTest. ");
        }
        if (mPreviewCameraCaptureInfo != null && mPreviewCameraCaptureInfo.getImageReader() != null) {
            surfaceList.add(mPreviewCameraCaptureInfo.getImageReader().getSurface());
        }
        if (mCameraCaptureInfo != null && mCameraCaptureInfo.getImageReader() != null) {
            surfaceList.add(mCameraCaptureInfo.getImageReader().getSurface());
        }
        try {
            // A null handler makes session callbacks run on the calling thread's looper.
            mCameraDevice.createCaptureSession(surfaceList, mCaptureSessionStateCallback, null);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            MmiLog.error(TAG, "startCreateCaptureSession abnormal, ", e.getMessage());
            return "startCreateCaptureSession abnormal, " + e.getMessage();
        }
        return "";
    }

    /**
     * TOF Camera crate request Build
     */
    @Override
    public void createRequestBuild() {
        MmiLog.debug(TAG,"createRequestBuild");
        try {
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Only the preview reader is a target of this request; the depth reader from
        // startCreateCaptureSession is not added.
        if (mPreviewBuilder != null && mIsCapturePreviewFrame && mPreviewCameraCaptureInfo != null) {
            mPreviewBuilder.addTarget(mPreviewCameraCaptureInfo.getImageReader().getSurface());
        }
    }

    /**
     * Close channel ImageReader
     */
    @Override
    protected void releaseCameraCaptureInfo() {
        // The depth reader belongs to this class, so it is closed here before the base class
        // releases the rest.
        if (mTofPreviewImageReader != null) {
            mTofPreviewImageReader.close();
        }
        super.releaseCameraCaptureInfo();
    }

    /**
     * Set the TOF to preview the test
     * 
     * @param isTofPreviewTest whether the TOF preview is tested
     */
    public void setIsTofPreviewTest(boolean isTofPreviewTest) {
        // Read when the capture session is created, so set it before that.
        this.mIsTofPreviewTest = isTofPreviewTest;
    }
    
    /**
     * Get the fixed preview size of the TOF camera
     *
     * @param maxWidth screen width
     * @param maxHeight screen height
     * @param targetSize target size
     * @return Effective preview Size
     */
    @Override
    public Size getOptimalPreviewSize(int maxWidth, int maxHeight, Size targetSize) {
        // Always 1440x1080, whatever the screen or target size.
        return new Size(1440,1080);
    }

    /**
     * Select the best picture size
     *
     * @param options target size
     * @return the first DEPTH16 output size
     */
    @Override
    protected Size getOptimalPictureSize(Size options) {
        // The first DEPTH16 output size is used and options is ignored.
        Size optimalSize = getCameraOutputSizesByFormat(ImageFormat.DEPTH16)[0];
        MmiLog.debug(TAG, "getOptimalPictureSize, size: ", optimalSize);
        return optimalSize;
    }
}
