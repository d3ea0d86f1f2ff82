package com.hihonor.mmitest.items.fingerprint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.hihonor.mmitest.utils.MmiLog;

/**
 * The full-screen background of the slave (under-screen) fingerprint test, drawn into a bitmap:
 * black, with the highlight spot over the sensor dimmed by the cover board (view type 0), or with
 * the locating circle (view type 1).
 */
public class SlaveFingerprintBackgroundView extends View {
    private static final String TAG = "SlaveFingerprintBackgroundView";

    private static final int VIEW_TYPE_LOCATING_CIRCLE = 1;

    private static final int MAX_ALPHA = 255;

    private final FingerprintMmi mFingerprintMmi;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mCoverBoardAlpha;

    private int mViewType = 0;

    /**
     * @param context the context
     * @param fingerprintMmi the HAL join that knows the sensor area
     * @param coverBoardAlpha the starting cover board alpha, 0..255
     */
    public SlaveFingerprintBackgroundView(Context context, FingerprintMmi fingerprintMmi, int coverBoardAlpha) {
        super(context);
        mFingerprintMmi = fingerprintMmi;
        mCoverBoardAlpha = coverBoardAlpha;
    }

    /**
     * @param coverBoardAlpha the alpha of the cover over the highlight spot, clamped to 0..255
     */
    public void setCoverBoardAlpha(int coverBoardAlpha) {
        mCoverBoardAlpha = Math.max(0, Math.min(MAX_ALPHA, coverBoardAlpha));
    }

    /**
     * @param viewType 0 highlight spot, 1 locating circle
     */
    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawn unattached into a bitmap, so the canvas gives the size
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.drawColor(Color.BLACK);
        if (mFingerprintMmi == null) {
            MmiLog.error(TAG, "onDraw, mFingerprintMmi is null");
            return;
        }
        boolean isLocating = mViewType == VIEW_TYPE_LOCATING_CIRCLE;
        LocatingCircle circle = mFingerprintMmi.getLocatingCircle(width, height, isLocating ? Color.GREEN : Color.WHITE);
        mPaint.setColor(circle.getColor());
        canvas.drawCircle(circle.getCoordinateX(), circle.getCoordinateY(), circle.getRadius(), mPaint);
        if (!isLocating) {
            mPaint.setColor(Color.argb(mCoverBoardAlpha, 0, 0, 0));
            canvas.drawCircle(circle.getCoordinateX(), circle.getCoordinateY(), circle.getRadius(), mPaint);
        }
        MmiLog.info(TAG, "onDraw, viewType: ", mViewType, ", alpha: ", mCoverBoardAlpha, ", ", circle);
    }
}
