/*
 * Runs a full-screen activity that passes as soon as the touch screen reports a stylus hovering
 * over it. onCreate clears any earlier result, installs a StylusHoverView sized to the screen and
 * switches the panel into stylus mode. The view draws a centred title and tip, and its hover
 * listener marks the item finished on the first stylus hover enter, move or exit.
 * startNextTestItem then stops the item, which restores the panel mode once, and closes with
 * RESULT_OK. A power key press instead stops the item and records a power-key error, and
 * mIsShouldStopTest makes stopping idempotent and later hovers ignored.
 */
package com.hihonor.mmitest.items.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * StylusTest: stylus test by hover
 */
public class StylusTest extends BaseActivity {
    private static final String TAG = "StylusTest";

    /**
     * Stroke width set on mUiPaint before each text draw in onDraw.
     */
    private static final float STROKE_WIDTH = 2f;

    /**
     * Set by the first stopTestItem call; it keeps the touch mode from being restored twice and
     * makes onHover drop events once the item has stopped.
     */
    private boolean mIsShouldStopTest = false;

    /**
     * Screen-sized bitmap allocated by StylusHoverView and drawn as its background layer; it lives
     * on the activity so onDestroy can recycle it.
     */
    private Bitmap mBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiLog.info(TAG, "onCreate");
        // Clears any earlier result for this item before the view starts listening for hovers.
        MmiItemManager.clearTestResult(this);
        initTestLayout();
        // switch the touch screen into stylus test mode
        MmiNativeManager.setTouchScreenFeatureConfig(1, "3");
    }

    private void initTestLayout() {
        // The view and the bitmap it allocates take the whole screen size, matching the
        // full-screen window requested in addWindowFlags.
        Size screenSize = MmiCommonUtil.getScreenSize(this);
        StylusHoverView stylusHoverView = new StylusHoverView(this, screenSize.getWidth(), screenSize.getHeight());
        setContentView(stylusHoverView);
    }

    @Override
    protected void stopTestItem() {
        // Makes stopping idempotent: power key, the finished path and any later call can all reach
        // here.
        if (mIsShouldStopTest) {
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsShouldStopTest = true;
        // restore the normal touch screen mode
        MmiNativeManager.setTouchScreenFeatureConfig(1, "4");
        super.stopTestItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MmiLog.info(TAG, "onDestroy");
        // The reference is nulled after recycling, so a repeated call takes the else branch
        // instead of touching a recycled bitmap.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        } else {
            MmiLog.error(TAG, "onDestroy, mBitmap is null");
        }
    }

    @Override
    protected void addWindowFlags() {
        super.addWindowFlags();
        MmiCondition.setFullScreen(getWindow());
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Stopping first restores the touch mode and blocks further hovers before the failure
        // result is recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this,
                MmiErrorCode.STYLUS_POWER_KEY_IS_PRESSED, getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // True only after onHover has called setTestFinished; otherwise the user gets the
        // uncompleted toast and the activity stays open.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, StylusTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    private class StylusHoverView extends View implements View.OnHoverListener {
        /**
         * Text size used for both the title and the tip.
         */
        private static final int HINT_TEXT_SIZE = 32; // text size

        /**
         * Horizontal centring divides the free width by 2; the tip is placed at half the view
         * height.
         */
        private static final int POSITION_DIVIDER_FIRST = 2;

        /**
         * The title is placed at a third of the view height, above the tip.
         */
        private static final int POSITION_DIVIDER_SECOND = 3;

        private Canvas mCanvas;

        private Paint mBitmapPaint;

        private Paint mUiPaint;

        StylusHoverView(Context context, int width, int height) {
            super(context);
            setOnHoverListener(this);
            // Assigns the outer activity's mBitmap, so the activity owns and later recycles it.
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mUiPaint = new Paint();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (canvas == null || mCanvas == null || mUiPaint == null) {
                MmiLog.error(TAG, "onDraw, draw parameter is invalid");
                return;
            }
            mCanvas.save();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            mUiPaint.setColor(Color.BLACK);
            mUiPaint.setStrokeWidth(STROKE_WIDTH);
            mUiPaint.setTextSize(HINT_TEXT_SIZE);
            String tipStr = getString(R.string.stylus_hover_test_tips);
            // Centres the tip: for a 1080 px wide view and a 280 px wide string, tipX = (1080 -
            // 280) / 2 = 400.
            int tipX = (getWidth() - (int) mUiPaint.measureText(tipStr)) / POSITION_DIVIDER_FIRST;
            canvas.drawText(tipStr, tipX, getHeight() / (float) POSITION_DIVIDER_FIRST, mUiPaint);
            String testTitle = getResources().getString(R.string.stylus_hover_test);
            int titleX = (getWidth() - (int) mUiPaint.measureText(testTitle)) / POSITION_DIVIDER_FIRST;
            // On a 2340 px tall view the title baseline is 780 and the tip baseline is 1170.
            canvas.drawText(testTitle, titleX, getHeight() / (float) POSITION_DIVIDER_SECOND, mUiPaint);
            mCanvas.restore();
            MmiLog.info(TAG, "StylusHoverView onDraw end");
        }

        @Override
        public boolean onHover(View v, MotionEvent event) {
            if (event == null) {
                MmiLog.error(TAG, "onHover fail, event is null");
                return true;
            }
            // After the item stops, hover events are consumed but ignored, so setTestFinished and
            // startNextTestItem cannot run again.
            if (mIsShouldStopTest) {
                MmiLog.warn(TAG, "onHover, item has been stopped");
                return true;
            }
            int action = event.getAction();
            int index = event.getActionIndex();
            // Reads the tool type of the pointer at the action index, so only a stylus pointer can
            // pass.
            int type = event.getToolType(index);
            MmiLog.info(TAG, "onHover, event action: ", action, ", event type: ", type);
            // The raw getAction value is compared, so it matches these constants only when it
            // carries no pointer-index bits.
            if ((action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE
                    || action == MotionEvent.ACTION_HOVER_EXIT)
                    && type == MotionEvent.TOOL_TYPE_STYLUS) {
                // Must come before startNextTestItem, which checks isTestFinished and then stops
                // the item and finishes the activity.
                MmiItemManager.setTestFinished();
                startNextTestItem();
            }
            // Every path returns true, so the hover event is always consumed.
            return true;
        }
    }
}
