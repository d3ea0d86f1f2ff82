/*
 * Runs a touch-screen test that splits the screen into a grid of TOUCH_TEST_ROWS by
 * TOUCH_TEST_COLUMNS cells (17 by 11 unless system properties override them). The test passes once
 * every perimeter cell has been touched, plus the cells that outline a notch when one is
 * configured. When mIsWatch is set, the grid is replaced by an outer ring split into arc segments,
 * and the test passes once every segment is touched. onCreate measures the screen and scales the
 * notch size; each onResume resets the counters and installs a fresh LocusView, which builds the
 * target cells, counts them and paints each newly touched cell into an off-screen bitmap. When the
 * touched count reaches the target, onTouchEvent marks the item finished and moves on. Any
 * unsupported touch action, such as a second pointer going down, shows an error and arms a retest
 * that the volume-up key launches.
 */
package com.hihonor.mmitest.items.display;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.provider.Settings;
import android.util.Size;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.math.BigDecimal;

/**
 * Touch screen test.
 */
public class TouchScreenTest extends BaseActivity {
    private static final float STROKE_WIDTH = 2f;
    private static final int POSITION_DIVIDER_FIRST = 2;
    private static final int FIRST_ROW = 0;
    private static final int FIRST_COLUMN = 0;
    private static final int DEFAULT_ROWS = 17;
    private static final int DEFAULT_COLUMNS = 11;
    private static final String FEATURE_SHOW_POINTER_LOCATION = "ro.mmi.show_pointer_location";
    private static final String CONFIG_TOUCHSCREEN_ROWS = "ro.mmi.touch_screen_rows";
    private static final String CONFIG_TOUCHSCREEN_COLUMNS = "ro.mmi.touch_screen_columns";
    /**
     * Both grid dimensions are read once, when the class loads, so a property change only takes
     * effect in a new process.
     */
    private static final int TOUCH_TEST_ROWS =
            MmiPropertyManager.getIntResult(CONFIG_TOUCHSCREEN_ROWS, DEFAULT_ROWS);
    private static final int TOUCH_TEST_COLUMNS =
            MmiPropertyManager.getIntResult(CONFIG_TOUCHSCREEN_COLUMNS, DEFAULT_COLUMNS);
    // last_row : TOUCH_TEST_ROWS-1
    private static final int LAST_ROW = TOUCH_TEST_ROWS - 1;
    // last_column : TOUCH_TEST_COLUMNS-1
    private static final int LAST_COLUMN = TOUCH_TEST_COLUMNS - 1;
    /**
     * When set, onResume turns on the system pointer_location overlay and onPause turns it off
     * again, so the overlay is never left on outside this screen.
     */
    private static final boolean IS_SHOW_POINTER_LOCATION =
            MmiPropertyManager.isFeatureSupported(FEATURE_SHOW_POINTER_LOCATION, false);
    private static final String SCREEN_ERROR = "F";
    private static final String FEATURE_TP_DISPLAY_CUTOUT = "ro.mmi.touch_screen_displaycutout";
    private static final String NOTCH_LEFT = "notch_left";
    private static final String NOTCH_HEIGHT = "notch_height";
    private static final String NOTCH_WIDTH = "notch_width";
    /**
     * Fraction of a cell that a notch edge must cover before that cell is counted as part of the
     * notch; the constructor lets a property replace it.
     */
    private static final float TOUCH_SCREEN_COLUMNS_ENLARGEMENT_THRESHOLD = 0.75f;
    private static final int HALF_COEFFICIENT = 2;
    private static final int ONE_CIRCLE_ANGLE = 360;
    /**
     * Holds 2π. drawArc adds it to a negative atan2 result so that every angle falls in 0..2π
     * before it is split into segments.
     */
    private static final double ONE_CIRCLE_ARC = new BigDecimal(Math.PI).add(new BigDecimal(Math.PI))
            .doubleValue();
    /**
     * Scale used by every BigDecimal division in the ring math; each division rounds toward
     * positive infinity at this many places.
     */
    private static final int KEEP_DECIMAL_PLACES = 6;
    protected String mLogTag = this.getClass().getSimpleName();
    /**
     * Makes stopTestItem run only once and stops onTouchEvent from finishing the item a second
     * time; processVolumeUpKeyDown clears it only just before a retest.
     */
    protected boolean mIsShouldStopTest = false;
    protected int mScreenWidth = 0;
    protected int mScreenHeight = 0;
    /**
     * One flag per ring segment, sized to mWatchTotalTouchAreaCount by the LocusView constructor;
     * drawArc sets a flag and bumps mWatchTouchAreaCount only on its first touch.
     */
    private boolean[] mIsWatchAreaTouched;
    private int mWatchTouchAreaCount = 0;
    private int mScreenCenterX = 0;
    private int mScreenCenterY = 0;
    private RectF mRect;
    /**
     * mPerAngle is the sweep of one segment in degrees, as Canvas.drawArc needs; mPerAreaArc is
     * the same sweep in radians, used to map a touch angle to a segment index.
     */
    private double mPerAngle;
    private BigDecimal mPerAreaArc;
    /**
     * Target number of cells for the grid test, set by the LocusView constructor; isTestPass
     * compares mTouchedPoints against it.
     */
    private int mTotalPoint = 0;
    private int mTouchedPoints = 0;
    /**
     * Notch size and left offset in current-screen pixels, after initNotchSize has scaled the raw
     * property values.
     */
    private float mInitNotchWidth = 0;
    private float mInitNotchHeight = 0;
    private float mInitNotchLeftOffset = 0;
    /**
     * Screen size reported by MmiCommonUtil.getInitScreenParameter and swapped to match the
     * current rotation; 0 means no value was found.
     */
    private int mInitScreenWidth = 0;
    private int mInitScreenHeight = 0;
    /**
     * Float cell size, so a touch maps to a cell with x / mCellWidth and no rounding builds up
     * across columns.
     */
    private float mCellWidth = 0;
    private float mCellHeight = 0;
    /**
     * Ring thickness for the watch test, taken as the integer width of one grid column.
     */
    private int mWatchPathWidth = 0;
    private int mWatchTotalTouchAreaCount = 0;
    /**
     * Only incremented and logged by drawRect and drawArc.
     */
    private int mCountDraw = 0;
    /**
     * Set by showKeyEventIndicate. While true, both touch handlers stop drawing, and the volume-up
     * key relaunches the test instead of going back.
     */
    private boolean mIsShouldRetest = false;
    /**
     * Created by LocusView and shared with it; it holds every rectangle, arc and error text drawn
     * so far, and onDestroy recycles it.
     */
    private Bitmap mBitmap = null;
    /**
     * Stroke paint used by onDraw for mPath; showKeyEventIndicate also measures font height with
     * it.
     */
    private Paint mPaint = null;

    @Override
    protected void onCreateCommon() {
        // initScreenParameter must set mScreenWidth and mInitScreenWidth before initNotchSize can
        // scale the notch against them.
        super.onCreateCommon();
        initScreenParameter();
        setPaintParameter();
    }

    @Override
    protected void onCreatePhone() {
        super.onCreatePhone();
        // The notch is only read on the phone path; on any other path the notch fields stay 0, so
        // the grid is a plain rectangle.
        initNotchSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MmiLog.info(mLogTag, "onResume");
        // Counters are reset on every resume. The new LocusView set below then rebuilds the grid,
        // the bitmap and mTotalPoint, so a retest starts from a blank screen.
        mIsShouldRetest = false;
        mTouchedPoints = 0;
        mWatchTouchAreaCount = 0;
        if (IS_SHOW_POINTER_LOCATION) {
            Settings.System.putInt(getContentResolver(), "pointer_location", 1);
        }
        // A result left over from an earlier run is cleared before a new attempt starts.
        MmiItemManager.clearTestResult(this);
        View view = getTestView();
        setContentView(view);
    }

    /**
     * get test view.
     *
     * @return View
     */
    protected View getTestView() {
        // The measured screen size is passed in; LocusView derives the cell sizes and the ring
        // geometry from it.
        return new LocusView(this, mScreenWidth, mScreenHeight);
    }

    /**
     * get power key error code.
     *
     * @return error code
     */
    protected int getPowerKeyErrorCode() {
        return MmiErrorCode.TOUCH_SCREEN_POWER_KEY_IS_PRESSED;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MmiLog.info(mLogTag, "onPause");
        if (IS_SHOW_POINTER_LOCATION) {
            // Turns off the overlay that onResume enabled.
            Settings.System.putInt(getContentResolver(), "pointer_location", 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MmiLog.info(mLogTag, "onDestroy");
        // Frees the native pixels of the drawing bitmap; a null bitmap is only logged.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        } else {
            MmiLog.error(mLogTag, "onDestroy, mBitmap is null");
        }
    }

    @Override
    protected void addWindowFlags() {
        super.addWindowFlags();
        // Full screen is set so the view covers the whole display that initScreenParameter
        // measured, and the edge cells reach the real screen edges.
        MmiCondition.setFullScreen(getWindow());
    }

    private void initScreenParameter() {
        MmiLog.info(mLogTag, "initScreenParameter");
        // The default of 0 marks a missing value; initNotchSize then uses the raw notch numbers
        // without scaling.
        mInitScreenWidth = MmiCommonUtil.getInitScreenParameter(getBaseContext(),
                "aps_init_width", 0);
        mInitScreenHeight = MmiCommonUtil.getInitScreenParameter(getBaseContext(),
                "aps_init_height", 0);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            MmiLog.info(mLogTag, "initScreenParameter fail, windowManager is null");
            // Returning here leaves the screen size and the centre at 0.
            return;
        }
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            MmiLog.info(mLogTag, "initScreenParameter fail, display is null");
            return;
        }
        int rotation = display.getRotation();
        // In a 90° or 270° rotation, the stored width and height are swapped so they pair with the
        // current orientation; for example, 1080 by 2340 becomes 2340 by 1080.
        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                MmiLog.info(mLogTag,
                        "initScreenParameter, swap the value of mInitScreenWidth and "
                                + "mInitScreenHeight");
                int tmp = mInitScreenWidth;
                mInitScreenWidth = mInitScreenHeight;
                mInitScreenHeight = tmp;
                break;
            default:
                break;
        }

        Size screenSize = MmiCommonUtil.getScreenSize(this);
        mScreenWidth = screenSize.getWidth();
        mScreenHeight = screenSize.getHeight();
        MmiLog.info(mLogTag, "mScreenWidth: ", mScreenWidth, ", mScreenHeight: ", mScreenHeight,
                ", mInitScreenWidth: ", mInitScreenWidth, ", mInitScreenHeight: ",
                mInitScreenHeight);
        // The right shift halves the size, so a width of 1080 gives a centre x of 540.
        mScreenCenterX = mScreenWidth >> 1;
        mScreenCenterY = mScreenHeight >> 1;
        // The oval for the watch ring is inset by one pixel so it fits inside the bitmap; drawArc
        // strokes its segments along this oval.
        mRect = new RectF(0, 0, mScreenWidth - 1, mScreenHeight - 1);
        MmiLog.info(mLogTag, "mScreenCenterX: ", mScreenCenterX, "mScreenCenterY: ",
                mScreenCenterY);
    }

    /**
     * if need display cutout.
     *
     * @return if support
     */
    protected boolean isNeedDisplayCutout() {
        // Defaults to true, so the notch is honoured unless the property turns it off.
        return MmiPropertyManager.isFeatureSupported(FEATURE_TP_DISPLAY_CUTOUT, true);
    }

    /**
     * Each notch value is scaled by the ratio of the current size to the initial size. For
     * example, a 300 px notch width with an initial width of 1440 and a current width of 1080
     * becomes 225 px. A zero initial dimension leaves that axis unscaled.
     */
    private void initNotchSize() {
        if (!isNeedDisplayCutout()) {
            return;
        }
        int notchWidth = MmiPropertyManager.getNotchSize(NOTCH_WIDTH, 0);
        int notchHeight = MmiPropertyManager.getNotchSize(NOTCH_HEIGHT, 0);
        int notchLeftOffset = MmiPropertyManager.getNotchSize(NOTCH_LEFT, 0);
        if (mInitScreenWidth == 0) {
            mInitNotchWidth = notchWidth;
            mInitNotchLeftOffset = notchLeftOffset;
        } else {
            mInitNotchWidth = notchWidth * (mScreenWidth / (float) mInitScreenWidth);
            mInitNotchLeftOffset = notchLeftOffset * (mScreenWidth / (float) mInitScreenWidth);
        }
        if (mInitScreenHeight == 0) {
            mInitNotchHeight = notchHeight;
        } else {
            mInitNotchHeight = notchHeight * (mScreenHeight / (float) mInitScreenHeight);
        }
        MmiLog.info(mLogTag, "mInitNotchWidth:", mInitNotchWidth, ", mInitNotchHeight: ",
                mInitNotchHeight);
    }

    private void setPaintParameter() {
        MmiLog.info(mLogTag, "setPaintParameter");
        // Round joins and caps keep mPath strokes smooth at corners and line ends.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * if support multi touch.
     *
     * @return ture or false
     */
    protected boolean isSupportMultiTouch() {
        MmiLog.info(mLogTag, "isSupportMultiTouch: false");
        // Returning false means any touch action other than down, move, up or cancel triggers the
        // error indicator in onTouchEvent.
        return false;
    }

    /**
     * draw rect.
     *
     * @param action tool type of the touch pointer
     * @return true or false
     */
    protected boolean shouldDrawRect(int action) {
        // Only stylus input is excluded, so fingers and other tool types mark cells.
        return action != MotionEvent.TOOL_TYPE_STYLUS;
    }

    /**
     * draw arc.
     *
     * @param action tool type of the touch pointer
     * @return true or false
     */
    protected boolean shouldDrawArc(int action) {
        return action != MotionEvent.TOOL_TYPE_STYLUS;
    }

    /**
     * draw text.
     *
     * @param canvas canvas
     * @param paint paint
     */
    protected void drawText(Canvas canvas, Paint paint) {
        if (paint == null || canvas == null) {
            MmiLog.error(mLogTag, "drawText fail, invalid drawing text parameter");
            return;
        }
        MmiLog.info(mLogTag, "drawText, draw touch screen text");
        String tipStr = getString(R.string.touch_screen_test);
        // Centres the prompt horizontally by halving the space left beside the measured text; the
        // baseline sits at half the canvas height.
        float positionX = (canvas.getWidth() - paint.measureText(tipStr)) / POSITION_DIVIDER_FIRST;
        canvas.drawText(tipStr, positionX, canvas.getHeight() / 2f, paint);
    }

    /**
     * if test is pass.
     *
     * @return if pass
     */
    protected boolean isTestPass() {
        MmiLog.info(mLogTag, "isTestPass, mTouchedPoints:", mTouchedPoints, ", mTotalPoint: ",
                mTotalPoint);
        // Passes only when every target cell has been counted; drawRect counts each cell at most
        // once, so the count cannot pass the target.
        return mTouchedPoints == mTotalPoint;
    }

    private boolean isWatchTestPass() {
        MmiLog.info(mLogTag, "isWatchTestPass, mTouchedAreas:", mWatchTouchAreaCount,
                ", mTotalAreas: ", mWatchTotalTouchAreaCount);
        return mWatchTouchAreaCount == mWatchTotalTouchAreaCount;
    }

    /**
     * retest tach screen.
     */
    protected void retestTouchScreen() {
        MmiLog.info(mLogTag, "retestTouchScreen");
        // SINGLE_TOP reuses this instance when it is on top, and the following onResume builds a
        // fresh LocusView for the new attempt.
        Intent intent = new Intent(this, TouchScreenTest.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MmiLog.error(mLogTag, "activity not found error: restart touch screen failed");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats of a held key, and null events, are consumed without action, so one press
        // triggers one action.
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        MmiLog.info(mLogTag, "keyCode: ", keyCode, ", keyEvent: ", event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                processVolumeUpKeyDown();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        // Pressing power stops the item and records the power-key error code as the result.
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager
                .setTestResult(this, getPowerKeyErrorCode(), getString(R.string.press_power_key_failed));
    }

    @Override
    protected void stopTestItem() {
        // A second call returns early, so the base stop logic runs once per attempt.
        if (mIsShouldStopTest) {
            MmiLog.warn(mLogTag, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsShouldStopTest = true;
        super.stopTestItem();
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // If the item was marked finished, it is stopped, reported OK and closed; otherwise a
        // toast tells the user it is not complete.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(mLogTag, "startNextTestItem, TouchScreenTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void goBackTestItem() {
        // Back behaves like volume up, so it also launches the retest when one is armed.
        processVolumeUpKeyDown();
    }

    private void processVolumeUpKeyDown() {
        if (mIsShouldRetest) {
            mIsShouldStopTest = false;
            retestTouchScreen();
        } else {
            super.goBackTestItem();
        }
    }

    /**
     * get if action is gesture.
     *
     * @param startEvent touch screen
     * @return if gesture
     */
    protected boolean isGestureActionEvent(MotionEvent startEvent) {
        // A DOWN inside a square around the centre counts as a gesture. The half-side is the
        // smaller half-dimension minus twice the larger cell side. For example, on 1080 by 2340
        // with the default grid, cells are about 98 by 137, so the threshold is 540 − 274 = 266.
        // Only downs with x in (274, 806) and y in (904, 1436) match.
        if (startEvent == null) {
            MmiLog.error(mLogTag, "isGestureActionEvent, startEvent is null");
            return false;
        }
        int viewCenterX = mScreenWidth >> 1;
        int viewCenterY = mScreenHeight >> 1;
        int tmp = viewCenterX < viewCenterY ? viewCenterX : viewCenterY;
        int thresholdForGestureAction = tmp - ((int) Math.max(mCellWidth, mCellHeight) << 1);
        int x = (int) startEvent.getX();
        int y = (int) startEvent.getY();

        boolean isInvalidX = (viewCenterX - thresholdForGestureAction) < x
                && x < (viewCenterX + thresholdForGestureAction);
        boolean isInvalidY = (viewCenterY - thresholdForGestureAction) < y
                && y < (viewCenterY + thresholdForGestureAction);
        return isInvalidX && isInvalidY;
    }

    private boolean isInValidCircleArea(int x, int y) {
        // True for touches at or beyond the inner edge of the ring. For example, width 466 and a
        // ring of 42 give a threshold radius of 191 px. Squared distances are compared, so no
        // square root is taken.
        int thresholdRadius = (mScreenWidth / 2) - mWatchPathWidth;
        return calcDistance2(x, y, mScreenCenterX, mScreenCenterY) >= (thresholdRadius
                * thresholdRadius);
    }

    private int calcDistance2(int startX, int startY, int endX, int endY) {
        return (startX - endX) * (startX - endX) + (startY - endY) * (startY - endY);
    }

    private boolean isWatchAreaTouched(int index) {
        // The index comes from drawArc's angle split, and the array has mWatchTotalTouchAreaCount
        // entries.
        return mIsWatchAreaTouched[index];
    }

    /**
     * Draws the grid or ring target and records touches. Touches are drawn into mBitmap through
     * mCanvas, and onDraw copies that bitmap to the screen each frame.
     */
    protected class LocusView extends View {
        private static final int POSITION_DIVIDER_HALF = 2;

        // the four corner cells each belong to two edges
        private static final int OVERLAP_POINTS = 4;

        // 2 rectangle edges with 2 opposite edges in one period
        private static final int RECT_PERIMETER = 2;

        private static final int FONT_TEXT_SIZE = 160;
        private static final int DEFAULT_TEXT_SIZE = 32;
        private static final int FONT_HEIGHT_OFFSET = 2;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;

        // rectangle paint
        private Paint mUiPaint;

        // point color and touch states
        private SparseArray<SparseArray<LocusPoint>> mLocusPoints;

        // if first time touch screen
        private boolean isInitRect = true;

        // paint for font
        private Paint mFontPaint;

        // paint for prompt information
        private Paint mPromptPaint;
        private Paint mWatchPaint;
        private int mNotchWidth = 0;
        private int mNotchHeight = 0;
        private int mNotchLeft = 0;
        private int mNotchRight = 0;

        // current rectangle's top-left point
        private float mUpLeftX = 0;
        private float mUpLeftY = 0;

        // current rectangle's bottom-right point
        private float mBottomRightX = 0;
        private float mBottomRightY = 0;

        /**
         * Builds all target geometry before any drawing. It sets the cell size and the ring
         * segment count, snaps the notch to whole cells, counts the target cells, creates a
         * LocusPoint for each, and then creates the bitmap and paints.
         */
        LocusView(Context context, int width, int height) {
            super(context);
            mLocusPoints = new SparseArray<>(TOUCH_TEST_COLUMNS);
            mCellWidth = (float) width / TOUCH_TEST_COLUMNS;
            mCellHeight = (float) height / TOUCH_TEST_ROWS;
            mWatchPathWidth = width / TOUCH_TEST_COLUMNS;
            // The ring's centre-line radius is half the width minus one ring thickness; for
            // example, (466 − 42) / 2 = 212.
            BigDecimal centerCircleRadius = new BigDecimal(
                    (width - mWatchPathWidth)).divide(new BigDecimal(HALF_COEFFICIENT),
                    KEEP_DECIMAL_PLACES, BigDecimal.ROUND_CEILING);
            BigDecimal wholeArea = new BigDecimal(Math.PI).add(new BigDecimal(Math.PI));
            // One segment per ring thickness of circumference, plus one. For example, 2π × 212 /
            // 42 ≈ 31.715, whose integer part 31 plus 1 gives 32 segments.
            mWatchTotalTouchAreaCount = (wholeArea.multiply(centerCircleRadius)).divide(
                    new BigDecimal(mWatchPathWidth),
                    KEEP_DECIMAL_PLACES, BigDecimal.ROUND_CEILING).intValue() + 1;
            mIsWatchAreaTouched = new boolean[mWatchTotalTouchAreaCount];
            // With 32 segments, each sweeps 11.25 degrees, or about 0.196350 radians.
            mPerAngle = new BigDecimal(ONE_CIRCLE_ANGLE).divide(
                    new BigDecimal(mWatchTotalTouchAreaCount),
                    KEEP_DECIMAL_PLACES, BigDecimal.ROUND_CEILING).doubleValue();
            mPerAreaArc = wholeArea.divide(new BigDecimal(mWatchTotalTouchAreaCount),
                    KEEP_DECIMAL_PLACES, BigDecimal.ROUND_CEILING);
            MmiLog.info(mLogTag, "mWatchPathWidth: ", mWatchPathWidth,
                    " mWatchTotalTouchAreaCount: ", mWatchTotalTouchAreaCount,
                    " mPerAngle: ", mPerAngle, " mPerAreaArc: ", mPerAreaArc);
            // A system property may replace the default notch threshold of 0.75.
            float enlargementThreshold = MmiPropertyManager.getFloatResult(
                    "ro.mmi.touch_screen_notch_threshold",
                    TOUCH_SCREEN_COLUMNS_ENLARGEMENT_THRESHOLD);
            initNotchCellSize(enlargementThreshold);
            // get total points
            if (mNotchLeft < 0 || mNotchRight > LAST_COLUMN) {
                // The notch extends past a screen side, so it is ignored in the count and only the
                // plain perimeter is used: (11 + 17) × 2 − 4 = 52 with the default grid.
                mTotalPoint = (TOUCH_TEST_COLUMNS + TOUCH_TEST_ROWS) * POSITION_DIVIDER_HALF
                        - OVERLAP_POINTS;
            } else if (mNotchLeft == 0 || mNotchRight == LAST_COLUMN) {
                // The notch touches one screen side, so that side column already lies on the
                // perimeter, and only the notch's other side adds mNotchHeight cells.
                mTotalPoint = (TOUCH_TEST_COLUMNS + TOUCH_TEST_ROWS) * POSITION_DIVIDER_HALF
                        + mNotchHeight - OVERLAP_POINTS;
            } else {
                // The notch lies inside the top edge, so both of its side columns add mNotchHeight
                // cells. For example, a notch of height 1 gives (11 + 17 + 1) × 2 − 4 = 54.
                mTotalPoint = (TOUCH_TEST_COLUMNS + TOUCH_TEST_ROWS + mNotchHeight)
                        * POSITION_DIVIDER_HALF - OVERLAP_POINTS;
            }
            initStateForPeriphery();

            MmiLog.info(mLogTag, "TOUCH_TEST_ROWS: ", TOUCH_TEST_ROWS,
                    ", TOUCH_TEST_COLUMNS: ", TOUCH_TEST_COLUMNS,
                    ", width: ", width,
                    ", height: ", height,
                    ", mCellWidth: ", mCellWidth,
                    ", mCellHeight: ", mCellHeight,
                    ", mNotchWidth: ", mNotchWidth,
                    ", mNotchHeight: ", mNotchHeight,
                    ", mNotchLeft: ", mNotchLeft,
                    ", mNotchRight: ", mNotchRight);
            // prepare for drawing
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // All touch marks are drawn into this bitmap-backed canvas, so they persist between
            // frames.
            mCanvas = new Canvas(mBitmap);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mUiPaint = new Paint();
            initWatchPaint();
            initTextPaint();
        }

        /**
         * Snaps the notch to whole cells, rounding up only when the partial cell exceeds the
         * threshold. For example, with 98.18 by 137.6 cells, a height of 110 (0.8 of a cell) gives
         * mNotchHeight 1. A left offset of 400 (4.07 cells) floors to 4 and becomes 3. A right
         * edge at 680 (6.93 cells) ceils to 7. mNotchWidth is then 7 − 3 − 1 = 3 inner columns.
         */
        private void initNotchCellSize(float enlargementThreshold) {
            MmiLog.info(mLogTag, "initNotchCellSize");
            // use threshold technology for notch.
            // ensure that notch's bound comes from original points, not cross points.
            // calculate one dimension data before 2d data.
            mNotchHeight = (int) ((mInitNotchHeight % mCellHeight) / mCellHeight
                    > enlargementThreshold
                    ? Math.ceil(mInitNotchHeight / mCellHeight)
                    : Math.floor(mInitNotchHeight / mCellHeight));
            mNotchLeft = (int) ((mInitNotchLeftOffset % mCellWidth) / mCellWidth
                    < (1 - enlargementThreshold)
                    ? Math.floor(mInitNotchLeftOffset / mCellWidth)
                    : Math.ceil(mInitNotchLeftOffset / mCellWidth)) - 1;
            mNotchRight = (int) (((mInitNotchLeftOffset + mInitNotchWidth) % mCellWidth)
                    / mCellWidth > enlargementThreshold
                    ? Math.ceil((mInitNotchLeftOffset + mInitNotchWidth) / mCellWidth)
                    : Math.floor((mInitNotchLeftOffset + mInitNotchWidth) / mCellWidth));
            mNotchWidth = mNotchRight - mNotchLeft - 1;
        }

        private void initStateForPeriphery() {
            // Only cells that pass isTouchPositionValid get a red LocusPoint. drawRect treats a
            // missing entry as outside the target, so these entries must match mTotalPoint.
            if (mLocusPoints == null) {
                MmiLog.error(mLogTag,
                        "initStateForPeriphery fail, mPoints is null");
                return;
            }
            MmiLog.info(mLogTag, "initStateForPeriphery");
            for (int i = 0; i < TOUCH_TEST_COLUMNS; i++) {
                SparseArray<LocusPoint> rowPoints = new SparseArray<>(TOUCH_TEST_ROWS);
                for (int j = 0; j < TOUCH_TEST_ROWS; j++) {
                    if (mNotchWidth == 0 && isTouchPositionValid(false, i, j)) {
                        LocusPoint locusPoint = new LocusPoint();
                        locusPoint.mColor = Color.RED;
                        rowPoints.put(j, locusPoint);
                    } else if (mNotchWidth != 0 && isTouchPositionValid(true, i, j)) {
                        LocusPoint locusPoint = new LocusPoint();
                        locusPoint.mColor = Color.RED;
                        rowPoints.put(j, locusPoint);
                    }
                }
                mLocusPoints.put(i, rowPoints);
            }
        }

        /**
         * With a notch, the top edge skips the notch's columns. The notch's two side columns count
         * above mNotchHeight, and its bottom row counts at mNotchHeight, spanning mNotchLeft to
         * mNotchRight. A screen side is skipped for rows at or above mNotchHeight when the notch
         * hangs past it.
         */
        private boolean isTouchPositionValid(boolean isConsiderNotch, int column,
                int row) {
            // for notch
            if (isConsiderNotch) {
                // left edge of screen , excluded left point of notch
                boolean isLeftEdge =
                        column == FIRST_COLUMN && (mNotchLeft >= FIRST_COLUMN || row
                                > mNotchHeight);
                // right edge of screen , excluded right point of notch
                boolean isRightEdge =
                        column == LAST_COLUMN && (mNotchRight <= LAST_COLUMN
                                || row > mNotchHeight);
                // bottom edge of screen
                boolean isBottomEdge = row == LAST_ROW;
                // top edge of screen, excluded repeated bottom edge of notch
                boolean isTopEdge =
                        row == FIRST_ROW && (column < mNotchLeft
                                || column > mNotchRight);
                boolean validityForEdge =
                        isLeftEdge || isRightEdge || isBottomEdge || isTopEdge;
                // left edge of notch
                boolean validityForNotchLeft =
                        row < mNotchHeight && column == mNotchLeft
                                && mNotchLeft >= FIRST_COLUMN;
                // right edge of notch
                boolean validityForNotchRight =
                        row < mNotchHeight && column == mNotchRight
                                && mNotchRight <= LAST_COLUMN;
                // bottom edge of notch
                boolean validityForNotchBottom =
                        row == mNotchHeight && column >= mNotchLeft
                                && column <= mNotchRight;
                boolean validityForNotch =
                        validityForNotchLeft || validityForNotchRight
                                || validityForNotchBottom;
                return validityForEdge || validityForNotch;
            } else { // for non notch
                boolean isColumnEdge =
                        column == FIRST_COLUMN || column == LAST_COLUMN;
                boolean isRowEdge = row == LAST_ROW || row == FIRST_ROW;
                return isColumnEdge || isRowEdge;
            }
        }

        /**
         * Marks each target cell with a dot at its centre; posX and posY advance by one cell at a
         * time, starting half a cell in.
         */
        private void drawTouchPath(Canvas canvas) {
            if (canvas == null) {
                MmiLog.error(mLogTag, "drawTouchPath, canvas is null");
                return;
            }
            MmiLog.info(mLogTag, "drawTouchPath");
            float cellWidth = mCellWidth;
            float cellHeight = mCellHeight;
            float posX = cellWidth / POSITION_DIVIDER_FIRST;
            float posY = cellHeight / POSITION_DIVIDER_FIRST;

            for (int row = FIRST_ROW; row < TOUCH_TEST_ROWS; row++) {
                for (int column = FIRST_COLUMN; column < TOUCH_TEST_COLUMNS; column++) {
                    // FIRST_COLUMN is 0, so this tests for any notch width. Rows at or above the
                    // notch bottom use the notch outline; other rows use the plain perimeter.
                    if ((mNotchWidth != FIRST_COLUMN) && (row <= mNotchHeight)) {
                        boolean isScreenLeftEdge =
                                column == FIRST_COLUMN && mNotchLeft >= FIRST_COLUMN;
                        boolean isScreenRightEdge =
                                column == LAST_COLUMN && mNotchRight <= LAST_COLUMN;
                        boolean isScreenTopEdge =
                                row == FIRST_ROW && (column < mNotchLeft
                                        || column > mNotchRight);
                        boolean isScreenEdge =
                                isScreenLeftEdge || isScreenRightEdge || isScreenTopEdge;
                        // left edge of screen , excluded left point of notch
                        // right edge of screen , excluded right point of notch
                        // top edge of screen, excluded repeated bottom edge of notch
                        boolean isNotchLeftEdge = column == mNotchLeft;
                        boolean isNotchRightEdge = column == mNotchRight;
                        boolean isNotchBottomEdge = (row == mNotchHeight)
                                && (column > mNotchLeft && (column < mNotchRight));
                        boolean isNotchEdge =
                                isNotchLeftEdge || isNotchRightEdge || isNotchBottomEdge;
                        // left edge of notch
                        // right edge of notch
                        // bottom edge of notch
                        boolean isDrawingEdge = isScreenEdge || isNotchEdge;
                        // drawing period
                        if (isDrawingEdge) {
                            canvas.drawPoint(posX, posY, mUiPaint);
                        }
                    } else {
                        // for non notch
                        boolean isColumnEdge =
                                column == FIRST_COLUMN || column == LAST_COLUMN;
                        boolean isRowEdge = row == LAST_ROW || row == FIRST_ROW;
                        if (isColumnEdge || isRowEdge) {
                            canvas.drawPoint(posX, posY, mUiPaint);
                        }
                    }
                    posX += cellWidth;
                }
                posY += cellHeight;
                // Returns to the centre of the first column at the start of each row.
                posX = cellWidth / 2f;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // check if draw parameter is valid
            if (canvas == null || mCanvas == null || mUiPaint == null) {
                MmiLog.error(mLogTag, "onDraw fail, draw parameter is null");
                return;
            }

            mCanvas.save();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
            mUiPaint.setColor(Color.BLACK);
            mUiPaint.setStrokeWidth(STROKE_WIDTH);
            mUiPaint.setTextSize(DEFAULT_TEXT_SIZE);
            if (!mIsWatch) {
                drawTouchPath(canvas);
            }
            // Cleared after the first frame. Before that, drawRect only outlines a cell and does
            // not count it.
            isInitRect = false;
            mUiPaint.setColor(Color.BLACK);
            drawText(canvas, mUiPaint);
            mCanvas.restore();
            MmiLog.info(mLogTag, "onDraw end");
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                return true;
            }
            int action = event.getActionMasked();
            float positionX = event.getX();
            float positionY = event.getY();
            MmiLog.info(mLogTag, "onTouchEvent, action: ", action, ", positionX: ", positionX,
                    ", positionY: ", positionY);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A down near the centre goes to the activity's handler and is not marked; a
                    // down that misses the centre square is marked like a move.
                    boolean isGesture = isGestureActionEvent(event);
                    if (isGesture) {
                        return TouchScreenTest.this.onTouchEvent(event);
                    } else {
                        handleTouchEvent(event);
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    handleTouchEvent(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    MmiLog.warn(mLogTag, "onTouchEvent ignore, action: MotionEvent.ACTION_CANCEL");
                    break;
                default:
                    // With multi-touch unsupported, an unexpected action on the grid test shows
                    // the error and arms a retest.
                    if (!isSupportMultiTouch() && !mIsWatch) {
                        showKeyEventIndicate();
                    }
                    MmiLog.error(mLogTag, "onTouchEvent, not support this action");
            }

            boolean isTestPass;
            if (mIsWatch) {
                isTestPass = isWatchTestPass();
            } else {
                isTestPass = isTestPass();
            }
            // The stop flag keeps a pass from being reported twice by later events.
            if (isTestPass && !mIsShouldStopTest) {
                MmiItemManager.setTestFinished();
                startNextTestItem();
            }
            return true;
        }

        private void handleTouchEvent(MotionEvent event) {
            if (mIsWatch) {
                processWatchValidAction(event);
            } else {
                processValidAction(event);
            }
        }

        /**
         * Historical samples are replayed before the current ones, so a fast swipe that the system
         * batched into one MOVE still marks every cell it crossed. Pixel coordinates become cell
         * indices by dividing by the cell size.
         */
        void processValidAction(MotionEvent event) {
            if (event == null) {
                MmiLog.info(mLogTag, "processValidAction, event is null.");
                return;
            }
            int cnt = event.getPointerCount();
            int len = event.getHistorySize();
            int i = 0;
            int j = 0;

            for (i = 0; i < len; i++) {
                for (j = 0; j < cnt; j++) {
                    int x = (int) (event.getHistoricalX(j, i) / mCellWidth);
                    int y = (int) (event.getHistoricalY(j, i) / mCellHeight);
                    if (shouldDrawRect(event.getToolType(j)) && !mIsShouldRetest) {
                        drawRect(x, y);
                    }
                }
            }

            for (i = 0; i < cnt; i++) {
                int x = (int) (event.getX(i) / mCellWidth);
                int y = (int) (event.getY(i) / mCellHeight);

                if (shouldDrawRect(event.getToolType(i)) && !mIsShouldRetest) {
                    drawRect(x, y);
                }
            }
        }

        /**
         * Same replay order as processValidAction, but raw pixel positions are kept because
         * drawArc needs the angle from the centre.
         */
        private void processWatchValidAction(MotionEvent event) {
            if (event == null) {
                MmiLog.info(mLogTag, "processWatchValidAction, event is null.");
                return;
            }
            int cnt = event.getPointerCount();
            int len = event.getHistorySize();
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < cnt; j++) {
                    int x = (int) event.getHistoricalX(j, i);
                    int y = (int) event.getHistoricalY(j, i);
                    if (shouldDrawArc(event.getToolType(j)) && !mIsShouldRetest) {
                        drawArc(x, y);
                    }
                }
            }
            for (int i = 0; i < cnt; i++) {
                int x = (int) event.getX(i);
                int y = (int) event.getY(i);
                if (shouldDrawArc(event.getToolType(i)) && !mIsShouldRetest) {
                    drawArc(x, y);
                }
            }
        }

        // update current rectangle's position
        private void updateRectPosition(int column, int row) {
            // The last column and row stretch to the screen edge so the rounding remainder is
            // covered. For example, with width 1080 and 11 columns, column 10 spans 981.8 to 1080.
            mUpLeftX = (column * mCellWidth);
            mUpLeftY = (row * mCellHeight);
            mBottomRightX =
                    (column != LAST_COLUMN) ? (mUpLeftX + mCellWidth) : mScreenWidth;
            mBottomRightY =
                    (row != LAST_ROW) ? (mUpLeftY + mCellHeight) : mScreenHeight;
        }

        private void initWatchPaint() {
            mWatchPaint = new Paint();
            mWatchPaint.setColor(Color.RED);
            mWatchPaint.setAntiAlias(true);
            // The stroke is twice the ring thickness and centred on the inset oval, so about half
            // of it falls past the screen edge and a band one ring thick stays visible.
            mWatchPaint.setStrokeWidth(mWatchPathWidth * 2);
            mWatchPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        /**
         * Maps a touch in the ring to its segment and paints that segment once. For example, a
         * touch straight above the centre gives atan2 = −π/2, which becomes 3π/2. That is 4.712389
         * / 0.196350 = 24, so segment 24 starts at 270°, the top of the screen in Canvas angles.
         */
        private void drawArc(int positionX, int positionY) {
            if (!isInValidCircleArea(positionX, positionY)) {
                MmiLog.warn(mLogTag, "drawArc: touch position is not in valid area.");
                return;
            }
            double rad = Math.atan2(positionY - mScreenCenterY, positionX - mScreenCenterX);
            if (rad < 0) {
                rad = ONE_CIRCLE_ARC + rad;
            }
            MmiLog.info(mLogTag, "angle is: ", rad);
            int index = (int) (new BigDecimal(rad).divide(mPerAreaArc,
                    KEEP_DECIMAL_PLACES, BigDecimal.ROUND_CEILING).doubleValue());
            if (isWatchAreaTouched(index)) {
                MmiLog.warn(mLogTag, "The touch area is touched.");
                return;
            }
            mIsWatchAreaTouched[index] = true;
            mWatchTouchAreaCount++;

            MmiLog.info(mLogTag, "drawArc begin, countDraw: ", mCountDraw, ", posX: ", positionX,
                    ", posy: ", positionY,
                    "areaIndex: ", index);
            mCanvas.save(Canvas.CLIP_SAVE_FLAG);

            mCountDraw++;
            MmiLog.info(mLogTag, "startAngle: ", (float) (index * mPerAngle),
                    "sweepAngle: ",
                    (float) mPerAngle);
            mCanvas
                    .drawArc(mRect, (float) (index * mPerAngle), (float) mPerAngle, false,
                            mWatchPaint);
            // invalidate makes onDraw copy the updated bitmap to the screen.
            invalidate();
            mCanvas.restore();
        }

        /**
         * Clamps the cell index into the grid, so a touch on the outermost pixels still maps to a
         * cell. For example, column index 11 in an 11-column grid becomes 10, and a negative index
         * becomes 0. A cell outside the target exits early.
         */
        private void drawRect(
                int x, int y) {
            // Every return between save and restore restores first, so the saves stay balanced.
            mCanvas.save(Canvas.CLIP_SAVE_FLAG);
            mCountDraw++;
            int column = x >= TOUCH_TEST_COLUMNS ? LAST_COLUMN : Math.max(x, FIRST_COLUMN);
            int row = y >= TOUCH_TEST_ROWS ? LAST_ROW : Math.max(y, FIRST_ROW);
            if (mNotchWidth == 0 && !isTouchPositionValid(false, column, row)) {
                MmiLog.info(mLogTag, "drawRect, mNotchWidth is zero and the position of "
                        + "touch point is beyond the mark");
                mCanvas.restore();
                return;
            }

            if (mNotchWidth != 0 && !isTouchPositionValid(true, column, row)) {
                MmiLog.info(mLogTag, "drawRect, the position of touch point is beyond the mark");
                mCanvas.restore();
                return;
            }

            MmiLog.info(mLogTag, "drawRect begin, countDraw: ", mCountDraw, ", column: ", x,
                    ", row: ", y);

            // for first time touch screen
            if (isInitRect) {
                // Before the first frame, the cell is outlined in red but neither marked as
                // touched nor counted.
                updateRectPosition(column, row);
                mUiPaint.setColor(Color.RED);
                mUiPaint.setStrokeWidth(STROKE_WIDTH);
                mCanvas.drawRect(mUpLeftX, mUpLeftY, mBottomRightX, mBottomRightY, mUiPaint);
                invalidate();
            } else {
                // A missing column map or cell entry means the cell is not a target, so nothing is
                // drawn.
                SparseArray<LocusPoint> rowPoints = mLocusPoints.get(column);
                if (rowPoints == null) {
                    MmiLog.error(mLogTag, "drawRect fail, rowPoints is null");
                    mCanvas.restore();
                    return;
                }

                LocusPoint point = rowPoints.get(row);
                if (point == null) {
                    MmiLog.error(mLogTag, "drawRect fail, point is null");
                    mCanvas.restore();
                    return;
                }
                // if current rectangle is not touched yet
                if (!point.mIsTouch) {
                    // The cell is outlined in its stored colour and counted once; later touches on
                    // it are ignored, so mTouchedPoints never counts the same cell twice.
                    updateRectPosition(column, row);
                    mUiPaint.setColor(point.mColor);
                    mUiPaint.setStrokeWidth(STROKE_WIDTH);
                    mUiPaint.setAntiAlias(false);
                    mCanvas.drawRect(mUpLeftX, mUpLeftY, mBottomRightX, mBottomRightY, mUiPaint);
                    point.mIsTouch = true;
                    mTouchedPoints++;
                    invalidate();
                    MmiLog.info(mLogTag, "drawRect end, countDraw: ", mCountDraw);
                }
            }
            mCanvas.restore();
        }

        // init paint for prompt information
        private void initTextPaint() {
            mFontPaint = new Paint();
            mFontPaint.setAntiAlias(true);
            mFontPaint.setTextSize(FONT_TEXT_SIZE);
            mFontPaint.setColor(Color.CYAN);

            mPromptPaint = new Paint();
            mPromptPaint.setAntiAlias(true);
            mPromptPaint.setTextSize(DEFAULT_TEXT_SIZE);
            mPromptPaint.setColor(Color.BLACK);
        }

        // show error indicator
        void showKeyEventIndicate() {
            // The retest flag is set even if drawing fails, so touches stay blocked until volume
            // up relaunches the test. SCREEN_ERROR is drawn starting at the horizontal centre,
            // just above the middle; the prompt is centred below it.
            mIsShouldRetest = true;
            if (mCanvas == null || mPaint == null || mPromptPaint == null
                    || mFontPaint == null) {
                MmiLog.error(mLogTag,
                        "showKeyEventIndicate fail, invalid drawing view parameter");
                return;
            }
            MmiLog.info(mLogTag, "showKeyEventIndicate");
            String tipString = getString(R.string.touch_test_error);
            float fontWidth = mScreenWidth / (float) POSITION_DIVIDER_HALF;
            float fontHeight =
                    (mScreenHeight / POSITION_DIVIDER_HALF) - getFontHeight(mPaint);
            float promptFontWidth =
                    (mScreenWidth / POSITION_DIVIDER_HALF) - getStringWidth(mPromptPaint,
                            tipString) / POSITION_DIVIDER_HALF;
            float promptFontHeight =
                    (mScreenHeight / POSITION_DIVIDER_HALF) + getFontHeight(mPaint) * 2;
            mCanvas.save(Canvas.CLIP_SAVE_FLAG);
            mCanvas.drawText(SCREEN_ERROR, fontWidth, fontHeight, mFontPaint);
            mCanvas.drawText(tipString, promptFontWidth, promptFontHeight, mPromptPaint);
            invalidate();
            mCanvas.restore();
        }

        private int getFontHeight(Paint paint) {
            int height = 0;
            if (paint == null) {
                MmiLog.error(mLogTag, "getFontHeight, paint is null, height: ", height);
                return height;
            }
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Height from the top of the font to its descent, rounded up, plus a small margin; it
            // is measured on the paint passed in.
            height = (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + FONT_HEIGHT_OFFSET;
            MmiLog.info(mLogTag, "getFontHeight, height: ", height);
            return height;
        }

        private int getStringWidth(Paint paint, String hintInfo) {
            int width = 0;
            if (paint == null || hintInfo == null) {
                MmiLog.error(mLogTag, "getStringWidth, parameter is null, width: ", width,
                        ", paint: ", paint, ", hintInfo: ", hintInfo);
                return width;
            }

            // Truncates the measured width to whole pixels; a null paint or text gives 0.
            width = (int) paint.measureText(hintInfo);
            MmiLog.info(mLogTag, "getStringWidth, width: ", width);
            return width;
        }

    }

    /**
     * Per-cell state for the grid. Only target cells get an instance, each created red by
     * initStateForPeriphery, and mIsTouch stops a cell from being counted twice.
     */
    private static final class LocusPoint {
        // default is white
        int mColor = Color.WHITE;

        // flag for touch with finger
        boolean mIsTouch = false;
    }
}
