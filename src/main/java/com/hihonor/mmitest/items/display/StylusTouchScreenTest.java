/*
 * Adapts the base touch screen test to a stylus. onCreate switches the panel into stylus mode, and
 * the overridden hooks make only stylus contacts draw rectangles, draw stylus-specific text, treat
 * multi-touch as supported and report a stylus power-key error code. When the hover property is
 * set, getTestView returns a HoverTestView that sends hover enter, move and exit events through
 * the inherited processValidAction and moves on once isTestPass succeeds. stopTestItem restores
 * the panel mode before delegating, and retestTouchScreen relaunches this same activity.
 */
package com.hihonor.mmitest.items.display;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

/**
 * StylusTouchScreenTest: stylus touch screen test
 */
public class StylusTouchScreenTest extends TouchScreenTest {
    /**
     * Read with a default of false, so the hover view is used only when this property enables it.
     */
    private static final String FEATURE_STYLUS_HOVER = "ro.mmi.is_stylus_touch_by_hover";

    /**
     * Read with a default of true, so the display cutout is handled unless this property disables
     * it.
     */
    private static final String FEATURE_STYLUS_DISPLAY_CUTOUT = "ro.mmi.touch_screen_stylus_displaycutout";

    /**
     * Divisor for horizontal centring and for the tip's vertical position at half height.
     */
    private static final int POSITION_DIVIDER_FIRST = 2;

    /**
     * Divisor placing the title at a third of the canvas height.
     */
    private static final int POSITION_DIVIDER_SECOND = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // switch the touch screen into stylus test mode
        MmiNativeManager.setTouchScreenFeatureConfig(1, "3");
    }

    @Override
    protected View getTestView() {
        // Chooses the view once when the base class asks for it; without the property the base
        // touch view is used.
        if (MmiPropertyManager.isFeatureSupported(FEATURE_STYLUS_HOVER, false)) {
            return new HoverTestView(this, mScreenWidth, mScreenHeight);
        } else {
            return super.getTestView();
        }
    }

    @Override
    protected void stopTestItem() {
        // Once the inherited mIsShouldStopTest flag is set, both the mode restore and the base
        // stop are skipped.
        if (mIsShouldStopTest) {
            MmiLog.warn(mLogTag, "stopTestItem ignore, item has been stopped");
            return;
        }
        // restore the normal touch screen mode
        MmiNativeManager.setTouchScreenFeatureConfig(1, "4");
        super.stopTestItem();
    }

    @Override
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.STYLUS_TOUCH_SCREEN_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected boolean shouldDrawRect(int eventType) {
        MmiLog.info(mLogTag, "shouldDrawRect, eventType: ", eventType);
        // Only stylus contacts draw rectangles; finger, eraser and mouse tool types return false.
        return eventType == MotionEvent.TOOL_TYPE_STYLUS;
    }

    @Override
    protected void drawText(Canvas canvas, Paint paint) {
        if (canvas == null || paint == null) {
            MmiLog.error(mLogTag, "drawText fail, canvas or paint is null");
            return;
        }
        MmiLog.info(mLogTag, "drawText, draw stylus text");
        String testTitle = getString(R.string.stylus_touch_screen_test);
        // Centres the title: on a 1080 px wide canvas with a 400 px wide title, titleX = (1080 -
        // 400) / 2 = 340.
        float titleX = (canvas.getWidth() - paint.measureText(testTitle)) / POSITION_DIVIDER_FIRST;
        canvas.drawText(testTitle, titleX, canvas.getHeight() / (float) POSITION_DIVIDER_SECOND, paint);
        String tipStr = getString(R.string.stylus_draw_line_test_tips);
        float tipX = (canvas.getWidth() - paint.measureText(tipStr)) / POSITION_DIVIDER_FIRST;
        canvas.drawText(tipStr, tipX, canvas.getHeight() / (float) POSITION_DIVIDER_FIRST, paint);
    }

    @Override
    protected boolean isSupportMultiTouch() {
        MmiLog.info(mLogTag, "isSupportMultiTouch: true");
        // Returning true also keeps HoverTestView's default branch from calling
        // showKeyEventIndicate.
        return true;
    }

    @Override
    protected void retestTouchScreen() {
        MmiLog.info(mLogTag, "retestTouchScreen");
        Intent intent = new Intent(this, StylusTouchScreenTest.class);
        // If this activity is already on top, the intent is delivered to that instance instead of
        // creating a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MmiLog.error(mLogTag, "activity not found error: restart touch screen failed");
        }
    }

    @Override
    protected boolean isNeedDisplayCutout() {
        return MmiPropertyManager.isFeatureSupported(FEATURE_STYLUS_DISPLAY_CUTOUT, true);
    }

    /**
     * Hover variant of the locus view: stylus hover is treated like contact, so the screen can be
     * covered without touching it.
     */
    private class HoverTestView extends LocusView implements View.OnHoverListener {
        HoverTestView(Context context, int width, int height) {
            super(context, width, height);
            setOnHoverListener(this);
        }

        @Override
        public boolean onHover(View v, MotionEvent event) {
            if (event == null) {
                MmiLog.error(mLogTag, "MotionEvent object is null");
                return true;
            }
            // getActionMasked drops pointer-index bits, so the hover constants below match for any
            // pointer.
            int action = event.getActionMasked();
            float positionX = event.getX();
            float positionY = event.getY();
            MmiLog.info(mLogTag, "onHover, action: ", action, ", positionX: ", positionX, ", positionY: ", positionY);
            switch (action) {
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_EXIT:
                    processValidAction(event);
                    break;
                case MotionEvent.ACTION_HOVER_ENTER:
                    // A hover enter that isGestureActionEvent flags returns at once, skipping both
                    // processing and the pass check.
                    if (isGestureActionEvent(event)) {
                        return true;
                    }
                    processValidAction(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    MmiLog.error(mLogTag, "onHover, action: MotionEvent.ACTION_CANCEL");
                    break;
                default:
                    // Always skipped here because isSupportMultiTouch returns true in this class.
                    if (!isSupportMultiTouch()) {
                        showKeyEventIndicate();
                    }
                    MmiLog.error(mLogTag, "onHover, not support this action");
                    break;
            }
            // Checked after every hover event; the stop flag keeps a pass from calling
            // startNextTestItem again after the item has stopped.
            if (isTestPass() && !mIsShouldStopTest) {
                MmiItemManager.setTestFinished();
                startNextTestItem();
            }
            return true;
        }
    }
}
