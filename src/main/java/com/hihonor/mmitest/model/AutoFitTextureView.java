package com.hihonor.mmitest.model;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import com.hihonor.mmitest.utils.MmiLog;

/**
 * A camera preview TextureView that keeps the aspect ratio of the preview and turns the preview
 * upright for the display rotation.
 */
public class AutoFitTextureView extends TextureView {
    private static final String TAG = "AutoFitTextureView";

    private int mRatioWidth = 0;

    private int mRatioHeight = 0;

    /**
     * @param context the context
     */
    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    /**
     * @param context the context
     * @param attrs the layout attributes
     */
    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context the context
     * @param attrs the layout attributes
     * @param defStyle the default style attribute
     */
    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the aspect ratio the view keeps; 0 for either side means no ratio.
     *
     * @param width relative width
     * @param height relative height
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            MmiLog.error(TAG, "setAspectRatio fail, negative size: ", width, "x", height);
            return;
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    /**
     * Scale and rotate the preview so that it fills the view upright.
     *
     * @param viewWidth view width in px
     * @param viewHeight view height in px
     * @param previewSize camera preview size, may be null
     */
    public void configureTransform(int viewWidth, int viewHeight, Size previewSize) {
        Display display = getDisplay();
        if (previewSize == null || display == null || viewWidth <= 0 || viewHeight <= 0) {
            MmiLog.warn(TAG, "configureTransform ignore, preview size, display or view size not ready");
            return;
        }
        int rotation = display.getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        setTransform(matrix);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * mRatioWidth / mRatioHeight) {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        } else {
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        }
    }
}
