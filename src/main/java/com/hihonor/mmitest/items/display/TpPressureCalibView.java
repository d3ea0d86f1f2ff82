/*
 * Draws a touch-pressure calibration screen and relays touches to a listener. onTouchEvent records
 * each event, updates per-pointer circle state for pointer ids 0 and 1, notifies the
 * TouchEventListener and invalidates. onDraw then paints pressure rings, the sensor area, and
 * either the numbered calibration grid or the verification counter and PASS marks, chosen by the
 * status fields. A controller drives the flow through the package-private setters: status, current
 * point index, GUI point, gathering status, force value and per-point verification results.
 * initValue fixes the grid size and point counts from whether a sensor area is configured.
 */
package com.hihonor.mmitest.items.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.Locale;

public class TpPressureCalibView extends View {
    private static final String TAG = "TpPressureCalibView";

    /**
     * Stroke width used by the three grid rectangle paints.
     */
    private static final int GRID_WIDTH = 4;

    /**
     * Radius step between concentric pressure rings; each ring is this much smaller than the one
     * before it.
     */
    private static final int CIRCLE_SIZE_BORDER = 80;

    /**
     * Default grid is 3 columns by 5 rows, giving 15 cells when no sensor area is configured.
     */
    private static final int GRID_X_DEFAULT = 3;

    private static final int GRID_Y_DEFAULT = 5;

    /**
     * A sensor area whose left edge equals this value is not drawn.
     */
    private static final int INVALID_POSITION_VALUE = -1;

    /**
     * Baseline y of the upper copy of the pressure text; the lower copy uses the _BOTTOM value.
     */
    private static final int DIFF_VALUE_DISPLAY_LOCATION_Y = 180;

    private static final int DIFF_VALUE_DISPLAY_LOCATION_Y_BOTTOM = 1620;

    private static final int GRID_NUMBER_TEXT_SIZE_SMALL = 50;

    private static final int GRID_NUMBER_TEXT_SIZE_MEDIUM = 60;

    private static final int GRID_NUMBER_TEXT_SIZE_LARGE = 150;

    private static final float DRAW_TEXT_SIZE = 90;

    private static final int DRAW_TEXT_RESULT_GRID = 50;

    private static final int DEFAULT_ALPHA = 70;

    private static final int PAINT_NUM = 5;

    private static final int PAINT_INDEX_ZERO = 0;

    private static final int PAINT_INDEX_ONE = 1;

    private static final int PAINT_INDEX_TWO = 2;

    private static final int PAINT_INDEX_THREE = 3;

    private static final int PAINT_INDEX_FOUR = 4;

    /**
     * Only pointer ids 0 and 1 are tracked; every per-pointer array has this length.
     */
    private static final int MAX_TOUCH_NUM = 2;

    /**
     * A stored verify position needs at least x and y entries before PASS is drawn at it.
     */
    private static final int MINIMUM_VERIFY_POINT_NUM = 2;

    private static final int COLOR_VALUE_GRAY_LEVEL_0 = 0;

    private static final int COLOR_VALUE_GRAY_LEVEL_102 = 102;

    private static final int COLOR_VALUE_GRAY_LEVEL_153 = 153;

    private static final int COLOR_VALUE_GRAY_LEVEL_204 = 204;

    private static final int COLOR_VALUE_GRAY_LEVEL_255 = 255;

    private static final float DIVISOR_HALF_SCREEN = 2.0F;

    private static final float DRAW_TEXT_PROCESS_SIZE = 220;

    /**
     * During calibration the force value is multiplied by this and truncated for display, so a
     * force of 0.5 shows as 32767.
     */
    private static final float TRANSFORM_VALUE = 65535.0f;

    private static final String TEXT_PASS = "PASS";

    /*
     * The interface of touch event
     */
    public interface TouchEventListener {
        /**
         * Each callback receives the raw event position and pressure after the view has updated
         * its own circle state.
         */
        void onDownEvent(float x, float y, float pressure);

        void onMoveEvent(float x, float y, float pressure);

        void onUpEvent(float x, float y, float pressure);
    }

    /**
     * Number of verification points; 1 when a sensor area is configured, else the MmiConstants
     * default.
     */
    private int mCalibrateVerifyPointCount = 0;

    /**
     * Number of calibration points; also sets the size of mVerifyPointPositions.
     */
    private int mCalibratePointCount = 0;

    private int mCalibrateGridX = GRID_X_DEFAULT;

    private int mCalibrateGridY = GRID_Y_DEFAULT;

    /**
     * Zero-based index of the grid cell or verify point the display treats as current; cells
     * before it draw as done.
     */
    private int mCurrentGuiCalPoint = 0;

    // The current calibration point index
    private int mCurrentCalibratePointIdx = 0;

    // the initial screen width
    private int mInitScreenWidth = 0;

    // the initial screen height
    private int mInitScreenHeight = 0;

    // The current calibration status
    private int mCurrentCalibrateStatus = MmiConstants.TP_PRESSURE_STATUS_IDLE;

    /**
     * When this equals TP_PRESSURE_RESULT_PASS, onDraw shows a large centred PASS.
     */
    private int mCurrentCalibrateVerifyStatus = MmiConstants.TP_PRESSURE_RESULT_IDLE;

    /**
     * Compared against the GATHERING_STATUS_DOWN and _UP values to colour the current cell green
     * or blue.
     */
    private int mCurrentCalibrateGatheringStatus = MmiConstants.TP_PRESSURE_GATHERING_IDLE;

    /**
     * When true, isTouchedPointCurrentIdx accepts any position.
     */
    private boolean mIsTouchEventIgnored = false;

    private TouchEventListener mTouchEventListener = null;

    /**
     * One-based point numbers released while calibrating, each stored once.
     */
    private ArrayList<Integer> mListTouchNumbers = new ArrayList<Integer>(10);

    /**
     * Per-point last touch position {x, y}, written while verifying and read to place PASS labels.
     */
    private ArrayList<float[]> mVerifyPointPositions = null;

    /**
     * Per verify point result codes, all starting as TP_PRESSURE_RESULT_IDLE; indexes must be
     * below mCalibrateVerifyPointCount.
     */
    private ArrayList<Integer> mCalibrateVerificationResults = null;

    /**
     * Sensor area in initial-screen coordinates; non-null switches the view to a single-cell,
     * single-point layout.
     */
    private Rect mHardwarePosition = null;

    private int mScreenX = 0;

    private int mScreenY = 0;

    /**
     * Running zero-based cell counter, rebuilt on every setGridNumber pass.
     */
    private int mTotalPointNumber = 0;

    /**
     * Raw pressure of the latest event, shown with two decimals outside calibration.
     */
    private float mPressure = 0;

    /**
     * Force value set externally and shown scaled during calibration.
     */
    private float mPressureZ = 0;

    private float mCurrentX = 0;

    private float mCurrentY = 0;

    /*
     * The number of circles which lauched last time on the display
     */
    private int[] mPreviousCircles = new int[MAX_TOUCH_NUM];

    /**
     * Circle centre and radius per pointer id, set on down and move; entries for released pointers
     * are kept but not drawn.
     */
    private float[] mCircleXs = new float[MAX_TOUCH_NUM];

    private float[] mCircleYs = new float[MAX_TOUCH_NUM];

    private float[] mCircleSizes = new float[MAX_TOUCH_NUM];

    /**
     * Holds the pressed flag per pointer id and maps pressure to a circle radius.
     */
    private PressCircle mPressCircle = new PressCircle();

    private Paint mPaintTextNumberSmall = new Paint();

    private Paint mPaintTextNumberMedium = new Paint();

    private Paint mPaintTextNumberLarge = new Paint();

    /**
     * Five ring paints ordered from pale yellow to red; inner rings use later entries.
     */
    private Paint[] mPressureCirclePaints = new Paint[PAINT_NUM];

    private Paint mPaintPressureText = new Paint();

    private Paint mPaintVerifyPressureText = new Paint();

    private Paint mPaintPassText = new Paint();

    private Paint mPaintGridPassText = new Paint();

    private Paint mPaintGridRectIdle = new Paint();

    private Paint mPaintGridRectGathering = new Paint();

    private Paint mPaintGridRectDone = new Paint();

    /**
     * One-based point numbers released while verifying, each stored once.
     */
    private ArrayList<Integer> mListAfterTouchNumbers = new ArrayList<Integer>(10);

    public TpPressureCalibView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initParameters(context);
    }

    public TpPressureCalibView(Context context) {
        this(context, null, 0);
    }

    public TpPressureCalibView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true even for a null event keeps the event consumed.
        if (motionEvent == null) {
            MmiLog.error(TAG, "onTouchEvent, event is null");
            return true;
        }
        final float positionX = motionEvent.getX();
        final float positionY = motionEvent.getY();
        final float pressure = motionEvent.getPressure();
        // The last position and pressure are kept for every action, including ones outside the
        // switch cases.
        mCurrentX = positionX;
        mCurrentY = positionY;
        mPressure = pressure;
        final int pointerIndex = motionEvent.getActionIndex();
        // Pointer id of the action's pointer; used by the up cases, while down and move use the id
        // of pointer 0.
        int id = motionEvent.getPointerId(pointerIndex);
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                id = motionEvent.getPointerId(0);
                // Ids outside 0..MAX_TOUCH_NUM-1 are dropped so the per-pointer arrays are never
                // indexed out of range.
                if (id >= 0 && id < MAX_TOUCH_NUM) {
                    touchDown(positionX, positionY, pressure, id);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // The touched point number is recorded before touchUp clears the pressed flag and
                // calls the listener.
                updateListTouchNumber();
                if (id >= 0 && id < MAX_TOUCH_NUM) {
                    touchUp(positionX, positionY, pressure, id);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int pressedFingerNum = 0;
                // Moves are ignored until some pointer is pressed, so a move arriving without a
                // preceding down draws nothing.
                for (int i = 0; i < MAX_TOUCH_NUM; i++) {
                    pressedFingerNum = mPressCircle.getPress(i) ? pressedFingerNum + 1 : pressedFingerNum;
                }
                if (pressedFingerNum < 1) {
                    break;
                }
                id = motionEvent.getPointerId(0);
                if (id >= 0 && id < MAX_TOUCH_NUM) {
                    touchMove(positionX, positionY, pressure, id);
                }
                break;
            default:
                MmiLog.error(TAG, "onTouchEvent, invalid motion event");
                break;
        }
        // Redraw after every event so the rings and pressure text follow the finger.
        invalidate();
        return true;
    }

    /**
     * Get The current calibration point index.
     *
     * @return current point index
     */
    int getCurrentCalibratePointIdx() {
        return mCurrentCalibratePointIdx;
    }

    /**
     * Set the calibration point index.
     *
     * @param idx point index
     */
    void setCurrentCalibratePointIdx(int idx) {
        this.mCurrentCalibratePointIdx = idx;
    }

    /**
     * Get The current calibration status.
     *
     * @return current calibration status
     */
    int getCurrentCalibrateStatus() {
        return mCurrentCalibrateStatus;
    }

    /**
     * Set The current calibration status.
     *
     * @param calStatus current calibration status
     */
    void setCurrentCalibrateStatus(int calStatus) {
        this.mCurrentCalibrateStatus = calStatus;
    }

    /**
     * Set The current calibration verify status.
     *
     * @param calStatus current calibration verify status
     */
    void setCurrentCalibrateVerifyStatus(int calStatus) {
        this.mCurrentCalibrateVerifyStatus = calStatus;
    }

    /**
     * Set The current calibration gathering status.
     *
     * @param calStatus current calibration gathering status
     */
    void setCurrentCalibrateGatheringStatus(int calStatus) {
        this.mCurrentCalibrateGatheringStatus = calStatus;
    }

    /**
     * Set Touch Event Ignored Flag.
     *
     * @param ignoredFlg Touch Event Ignored Flag.
     */
    void setTouchEventIgnored(boolean ignoredFlg) {
        this.mIsTouchEventIgnored = ignoredFlg;
    }


    /**
     * Get calibrate point count.
     *
     * @return calibratePointCount
     */
    int getCalibratePointCount() {
        return mCalibratePointCount;
    }

    /**
     * Get calibrate verify point count.
     *
     * @return CalibrateVerifyPointCount
     */
    int getCalibrateVerifyPointCount() {
        return mCalibrateVerifyPointCount;
    }

    /**
     * Set force value.
     *
     * @param force force value
     */
    void setPressureZ(float force) {
        this.mPressureZ = force;
    }

    /**
     * Get force value.
     *
     * @return force value
     */
    float getPressureZ() {
        return mPressureZ;
    }

    /**
     * Set the listener of the touch event.
     *
     * @param listener The listener of the touch event
     */
    void setTouchEventListener(TouchEventListener listener) {
        mTouchEventListener = listener;
    }

    /**
     * Set gui calibrate point.
     *
     * @param point gui calibrate point
     */
    void setCurrentGuiCalPoint(int point) {
        this.mCurrentGuiCalPoint = point;
    }

    /**
     * Set CalibrateVerificationResult.
     *
     * @param pointIdx    gui calibrate point
     * @param calResultOk calibration result ok
     */
    public void setCalibrateVerificationResult(int pointIdx, int calResultOk) {
        // Uses ArrayList.set, so pointIdx must be below mCalibrateVerifyPointCount or an
        // IndexOutOfBoundsException is thrown.
        mCalibrateVerificationResults.set(pointIdx, calResultOk);
    }

    /**
     * Judging whether the touched point is the current calibration point.
     *
     * @param positionX position in the x direction
     * @param positionY position in the y direction
     * @return boolean true the touched point is the current calibration point;
     * false the touched point is not the current calibration point
     */
    public boolean isTouchedPointCurrentIdx(float positionX, float positionY) {
        // Outside calibration any position counts as the current point.
        boolean ret = true;
        if (mIsTouchEventIgnored) {
            // The touch event is ignored, so return true.
            return ret;
        }
        if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING) {
            // Calculate the point index from the position
            int pointIndex = computeTouchedPointIndex(positionX, positionY);
            // computeTouchedPointIndex is one-based while the stored index is zero-based, hence
            // the minus one.
            if (getCurrentCalibratePointIdx() != (pointIndex - 1)) {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Get the screen width and height.
        mScreenX = MeasureSpec.getSize(widthMeasureSpec);
        mScreenY = MeasureSpec.getSize(heightMeasureSpec);
        MmiLog.info(TAG, "mScreenX: ", mScreenX, ", mScreenY: ", mScreenY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Rings are drawn first so that grid, labels and text paint over them, and the pressure
        // text is drawn last so it stays on top.
        onDrawCircle(canvas);
        showHardwarePosition(canvas);
        if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING) {
            setGridNumber(canvas);
            setCompleteRect(canvas);
        }
        if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_VERIFYING) {
            setDrawVerifyNumber(canvas);
            setCompleteRect(canvas);
            setSpecResult(canvas);
        }
        // The PASS banner is independent of the calibrate status and shows whenever the verify
        // status is PASS.
        if (mCurrentCalibrateVerifyStatus == MmiConstants.TP_PRESSURE_RESULT_PASS) {
            onDrawPass(canvas);
        }
        onDrawText(canvas);
    }

    private void initParameters(Context context) {
        initPaint();
        initPressCircle();
        initValue(context);
    }

    private void drawRectPaint(Paint paint, int color, int alpha) {
        if (paint == null) {
            MmiLog.error(TAG, "drawRectPaint, paint is null");
            return;
        }
        // Alpha is applied after the colour because setColor also resets alpha.
        paint.setColor(color);
        paint.setStrokeWidth(GRID_WIDTH);
        paint.setAntiAlias(true);
        paint.setAlpha(alpha);
    }

    private void drawTextPaint(Paint paint, int color, float size) {
        if (paint == null) {
            MmiLog.error(TAG, "drawTextPaint, paint is null");
            return;
        }
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextSize(size);
    }

    private void initPaint() {
        drawRectPaint(mPaintGridRectIdle, Color.WHITE, DEFAULT_ALPHA);
        drawRectPaint(mPaintGridRectGathering, Color.GREEN, DEFAULT_ALPHA);
        drawRectPaint(mPaintGridRectDone, Color.BLUE, DEFAULT_ALPHA);
        drawTextPaint(mPaintTextNumberSmall, Color.BLACK, GRID_NUMBER_TEXT_SIZE_SMALL);
        drawTextPaint(mPaintTextNumberMedium, Color.BLUE, GRID_NUMBER_TEXT_SIZE_MEDIUM);
        drawTextPaint(mPaintTextNumberLarge, Color.RED, GRID_NUMBER_TEXT_SIZE_LARGE);
        drawTextPaint(mPaintPressureText, Color.BLACK, DRAW_TEXT_SIZE);
        drawTextPaint(mPaintVerifyPressureText, Color.BLUE, DRAW_TEXT_SIZE);
        drawTextPaint(mPaintPassText, Color.BLUE, DRAW_TEXT_PROCESS_SIZE);
        drawTextPaint(mPaintGridPassText, Color.BLUE, DRAW_TEXT_RESULT_GRID);
    }

    private void initPressCircle() {
        // Every slot is filled before colours are set, so onDrawCircle can index any of the five
        // paints.
        for (int i = 0; i < mPressureCirclePaints.length; i++) {
            mPressureCirclePaints[i] = new Paint();
            mPressureCirclePaints[i].setAntiAlias(true);
        }
        mPressureCirclePaints[PAINT_INDEX_ZERO].setColor(Color.rgb(COLOR_VALUE_GRAY_LEVEL_255, COLOR_VALUE_GRAY_LEVEL_255, COLOR_VALUE_GRAY_LEVEL_204));
        mPressureCirclePaints[PAINT_INDEX_ONE].setColor(Color.rgb(COLOR_VALUE_GRAY_LEVEL_255, COLOR_VALUE_GRAY_LEVEL_204, COLOR_VALUE_GRAY_LEVEL_153));
        mPressureCirclePaints[PAINT_INDEX_TWO].setColor(Color.rgb(COLOR_VALUE_GRAY_LEVEL_255, COLOR_VALUE_GRAY_LEVEL_153, COLOR_VALUE_GRAY_LEVEL_102));
        mPressureCirclePaints[PAINT_INDEX_THREE].setColor(Color.rgb(COLOR_VALUE_GRAY_LEVEL_255, COLOR_VALUE_GRAY_LEVEL_102, COLOR_VALUE_GRAY_LEVEL_0));
        mPressureCirclePaints[PAINT_INDEX_FOUR].setColor(Color.rgb(COLOR_VALUE_GRAY_LEVEL_255, COLOR_VALUE_GRAY_LEVEL_0, COLOR_VALUE_GRAY_LEVEL_0));
    }

    private void initValue(Context context) {
        if (context == null) {
            return;
        }
        // Initial screen size read with a default of 0; 0 means the sensor area is not scaled
        // along that axis.
        mInitScreenWidth = MmiCommonUtil.getInitScreenParameter(context, "aps_init_width",
                0);
        mInitScreenHeight = MmiCommonUtil.getInitScreenParameter(context, "aps_init_height",
                0);
        mHardwarePosition = MmiPropertyManager.getTpPressureSensorArea(context);
        if (mHardwarePosition != null) {
            // A configured sensor area gives a single full-screen cell and one calibration and one
            // verify point.
            mCalibrateGridX = 1;
            mCalibrateGridY = 1;
            mCalibratePointCount = 1;
            mCalibrateVerifyPointCount = 1;
        } else {
            mCalibrateGridX = GRID_X_DEFAULT;
            mCalibrateGridY = GRID_Y_DEFAULT;
            mCalibratePointCount = MmiConstants.TP_PRESSURE_CALIBRATE_POINT_COUNT_DEFAULT;
            mCalibrateVerifyPointCount = MmiConstants.TP_PRESSURE_CALIBRATE_VERIFICATION_POINT_COUNT_DEFAULT;
        }
        mVerifyPointPositions = new ArrayList<>(10);
        mCalibrateVerificationResults = new ArrayList<Integer>(10);
        // Lists are pre-filled so later set calls at valid indexes succeed; mVerifyPointPositions
        // follows the calibration count, results follow the verify count.
        for (int i = 0; i < mCalibratePointCount; i++) {
            mVerifyPointPositions.add(new float[]{0, 0});
        }
        for (int i = 0; i < mCalibrateVerifyPointCount; i++) {
            mCalibrateVerificationResults.add(MmiConstants.TP_PRESSURE_RESULT_IDLE);
        }
        mCurrentGuiCalPoint = 0;
    }

    private Rect getConvertedHardwarePosition() {
        // Works on a copy so the stored area stays in initial-screen coordinates across redraws.
        Rect tmpPosition = new Rect(mHardwarePosition);
        if (mInitScreenWidth != 0) {
            // Scales each edge by measured/initial size; with initial width 1080 and mScreenX 720,
            // a left of 300 becomes 200.
            tmpPosition.left = (int) (tmpPosition.left * ((float) mScreenX / mInitScreenWidth));
            tmpPosition.right = (int) (tmpPosition.right * ((float) mScreenX / mInitScreenWidth));
        }
        if (mInitScreenHeight != 0) {
            tmpPosition.top = (int) (tmpPosition.top * ((float) mScreenY / mInitScreenHeight));
            tmpPosition.bottom = (int) (tmpPosition.bottom * ((float) mScreenY / mInitScreenHeight));
        }
        return tmpPosition;
    }

    private boolean isIndexValid(int index) {
        return (index >= 0) && (index < mCircleXs.length) && (index < mCircleYs.length)
                && (index < mCircleSizes.length);
    }

    private boolean isPreviousCirclesIndexValid(int index) {
        return (index >= 0) && (index < mPreviousCircles.length);
    }

    private boolean isPressureCirclePaintsIndexValid(int index) {
        return (index >= 0) && (index < mPressureCirclePaints.length);
    }

    private void onDrawCircle(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Each pressed pointer gets up to five concentric rings, largest first, so smaller rings
        // paint over larger ones.
        for (int i = 0; i < mPressCircle.getPressLength(); i++) {
            if (mPressCircle.getPress(i)) {
                int circleNum = 0;
                for (int j = 0; j < mPressureCirclePaints.length; j++) {
                    if (isIndexValid(i) && isPreviousCirclesIndexValid(i) && isPressureCirclePaintsIndexValid(j)) {
                        // Radius shrinks by 80 per ring; a size of 250 draws radii 250, 170, 90
                        // and 10, skips the fifth, and stores 3 as the highest ring drawn.
                        float drawCircleSize = mCircleSizes[i] - (j * CIRCLE_SIZE_BORDER);
                        if (drawCircleSize > 0) {
                            canvas.drawCircle(mCircleXs[i], mCircleYs[i], drawCircleSize,
                                    mPressureCirclePaints[j]);
                            circleNum = circleNum < j ? j : circleNum;
                        }
                    } else {
                        // An out-of-range index stops drawing for all remaining pointers.
                        return;
                    }
                }
                mPreviousCircles[i] = circleNum;
            }
        }
    }

    private void onDrawText(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < mPressCircle.getPressLength(); i++) {
            if (mPressCircle.getPress(i)) {
                // Default text is the raw pressure with two decimals, formatted with Locale.ROOT
                // so the decimal separator stays a dot.
                String strNum = String.format(Locale.ROOT, "%.2f", mPressure);
                Rect bounds = new Rect();
                Paint tmpPaint = mPaintPressureText;
                if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING) {
                    // During calibration the text becomes the scaled force value instead.
                    strNum = "" + (int) (getPressureZ() * TRANSFORM_VALUE);
                }
                if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_VERIFYING) {
                    tmpPaint = mPaintVerifyPressureText;
                }
                tmpPaint.getTextBounds(strNum, 0, strNum.length(), bounds);
                // Centres the text horizontally; the same x is used for both copies, at y 180 and
                // y 1620.
                float valueX = mScreenX / DIVISOR_HALF_SCREEN - (float) bounds.width() / DIVISOR_HALF_SCREEN;
                float valueY = DIFF_VALUE_DISPLAY_LOCATION_Y;
                canvas.drawText(strNum, valueX, valueY, tmpPaint);
                tmpPaint.getTextBounds(strNum, 0, strNum.length(), bounds);
                valueY = DIFF_VALUE_DISPLAY_LOCATION_Y_BOTTOM;
                canvas.drawText(strNum, valueX, valueY, tmpPaint);
            }
        }
    }

    private void onDrawPass(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        String strNg = TEXT_PASS;
        Rect bounds = new Rect();
        // x and y are the screen centre; the text is shifted left by half its width, and y is the
        // baseline.
        final float valueX = (float) mScreenX / DIVISOR_HALF_SCREEN;
        final float valueY = (float) mScreenY / DIVISOR_HALF_SCREEN;
        mPaintPassText.getTextBounds(strNg, 0, strNg.length(), bounds);
        canvas.drawText(strNg, valueX - (float) bounds.width() / DIVISOR_HALF_SCREEN, valueY, mPaintPassText);
    }

    private void touchUp(float positionX, float positionY, float pressure, int id) {
        if (!isPreviousCirclesIndexValid(id)) {
            return;
        }
        // Clearing the pressed flag stops both ring and pressure text drawing for this pointer.
        mPressCircle.setPress(id, false);
        mPreviousCircles[id] = 0;
        if (mTouchEventListener != null) {
            mTouchEventListener.onUpEvent(positionX, positionY, pressure);
        }
        invalidate();
    }

    private void touchDown(float positionX, float positionY, float pressure, int id) {
        if (!isIndexValid(id)) {
            return;
        }
        // Position and radius are stored before the listener is called, so the listener sees the
        // view's updated state.
        mCircleXs[id] = positionX;
        mCircleYs[id] = positionY;
        mPressCircle.setPress(id, true);
        mCircleSizes[id] = mPressCircle.getCircleSize(pressure);
        if (mTouchEventListener != null) {
            mTouchEventListener.onDownEvent(positionX, positionY, pressure);
        }
        invalidate();
    }

    private void touchMove(float positionX, float positionY, float pressure, int id) {
        if (!isIndexValid(id)) {
            return;
        }
        mCircleXs[id] = positionX;
        mCircleYs[id] = positionY;
        mPressCircle.setPress(id, true);
        mCircleSizes[id] = mPressCircle.getCircleSize(pressure);
        if (mTouchEventListener != null) {
            mTouchEventListener.onMoveEvent(positionX, positionY, pressure);
        }
        invalidate();
    }

    private void showHardwarePosition(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Drawn only when an area is configured and its left edge is not -1, converted to
        // measured-screen coordinates.
        if (mHardwarePosition != null && mHardwarePosition.left != INVALID_POSITION_VALUE) {
            Rect drawHardwarePosition = getConvertedHardwarePosition();
            canvas.drawRect(drawHardwarePosition, mPaintGridRectDone);
        }
    }

    private void setCompleteRect(Canvas canvas) {
        // A zero grid dimension would divide by zero, so nothing is drawn.
        if (canvas == null || mCalibrateGridX == 0 || mCalibrateGridY == 0) {
            return;
        }
        float valueX;
        float valueY;
        float x;
        float y;
        valueX = (float) mScreenX / mCalibrateGridX;
        valueY = (float) mScreenY / mCalibrateGridY;
        int count = 0;
        Paint rectPaint = mPaintGridRectIdle;
        // Cells are visited row-major, so count runs 0..14 on the default 3 by 5 grid and matches
        // mCurrentGuiCalPoint numbering.
        for (int j = 0; j < mCalibrateGridY; j++) {
            for (int i = 0; i < mCalibrateGridX; i++) {
                // Later checks override earlier ones: idle white, then green for gathering down,
                // then blue for gathering up or for cells already passed during calibration.
                rectPaint = mPaintGridRectIdle;
                if (isPointGatheringStatusSatisfied(count, MmiConstants.TP_PRESSURE_GATHERING_STATUS_DOWN)) {
                    rectPaint = mPaintGridRectGathering;
                }
                if (isPointGatheringStatusSatisfied(count, MmiConstants.TP_PRESSURE_GATHERING_STATUS_UP)) {
                    rectPaint = mPaintGridRectDone;
                }
                if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING
                        && count < mCurrentGuiCalPoint) {
                    rectPaint = mPaintGridRectDone;
                }
                if (rectPaint == null) {
                    return;
                }
                x = (float) i * valueX;
                y = (float) j * valueY;
                if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING) {
                    // While calibrating every cell is drawn inset by 1 pixel on each side, leaving
                    // a gap between neighbours.
                    canvas.drawRect(x + 1.0F,
                            y + 1.0F,
                            x + valueX - 1.0F,
                            y + valueY - 1.0F, rectPaint);
                }
                if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_VERIFYING
                        && count == mCurrentGuiCalPoint) {
                    // While verifying only the current point's cell is drawn, and it fills the
                    // whole screen.
                    canvas.drawRect(0.0F, 0.0F, mScreenX, mScreenY, rectPaint);
                }
                count++;
            }
        }
    }

    private boolean isPointGatheringStatusSatisfied(int pointNumber, int targetState) {
        // True only for the current cell, while calibrating or verifying, when the gathering
        // status equals the target.
        return (pointNumber == this.mCurrentGuiCalPoint)
                && (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING
                        || getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_VERIFYING)
                && (mCurrentCalibrateGatheringStatus == targetState);
    }

    private void setSpecResult(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_VERIFYING) {
            // The latest touch position becomes the current point's PASS label position; the
            // current point index must be below mCalibratePointCount.
            mVerifyPointPositions.set(getCurrentCalibratePointIdx(), new float[]{mCurrentX, mCurrentY});
        }
        // Draw the result of verification.
        for (int indexText = 0; indexText < mCalibrateVerifyPointCount; indexText++) {
            // PASS labels show for points already passed while verifying, or for all points once
            // finished with the last point reached.
            if ((getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_VERIFYING
                            && indexText < mCurrentGuiCalPoint)
                    || (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_FINISHED
                            && mCurrentGuiCalPoint + 1 == mCalibrateVerifyPointCount)) {
                // Skips indexes the lists do not cover instead of throwing.
                if (indexText >= mCalibrateVerificationResults.size() || indexText >= mVerifyPointPositions.size()) {
                    continue;
                }
                if (mCalibrateVerificationResults.get(indexText) == MmiConstants.TP_PRESSURE_RESULT_PASS &&
                        mVerifyPointPositions.get(indexText).length >= MINIMUM_VERIFY_POINT_NUM) {
                    canvas.drawText(TEXT_PASS, mVerifyPointPositions.get(indexText)[0],
                            mVerifyPointPositions.get(indexText)[1], mPaintGridPassText);
                }
            }
        }
    }

    private void setDrawVerifyNumber(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        Rect bounds = new Rect();
        // Numeric addition happens before string concatenation, so GUI point 2 with 3 points gives
        // "3 / 3".
        String str = mCurrentGuiCalPoint + 1 + " / " + mCalibrateVerifyPointCount;
        mPaintTextNumberLarge.getTextBounds(str, 0, str.length(), bounds);
        // Centres the text horizontally and places its baseline half a text height above the
        // screen's vertical centre.
        float valueX = mScreenX / DIVISOR_HALF_SCREEN - (float) bounds.width() / DIVISOR_HALF_SCREEN;
        float valueY = mScreenY / DIVISOR_HALF_SCREEN - (float) bounds.height() / DIVISOR_HALF_SCREEN;
        canvas.drawText(str, valueX, valueY, mPaintTextNumberLarge);
    }

    private void setGridNumber(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        String strCount;
        Rect bounds = new Rect();
        Rect drawRectPosition = new Rect();
        float valueX = (float) mScreenX / mCalibrateGridX;
        float valueY = (float) mScreenY / mCalibrateGridY;
        // Set the number displayed.
        int count = 0;
        mTotalPointNumber = 0;
        for (int j = 0; j < mCalibrateGridY; j++) {
            for (int i = 0; i < mCalibrateGridX; i++) {
                // Labels are one-based, so the first cell shows 1 while mTotalPointNumber is 0.
                count++;
                strCount = Integer.toString(count);
                Paint textPaint = mPaintTextNumberSmall;
                drawRectPosition.left = (int) ((float) i * valueX);
                drawRectPosition.bottom = (int) ((float) j * valueY);
                drawRectPosition.right = (int) ((float) i * valueX + valueX);
                drawRectPosition.top = (int) ((float) j * valueY + valueY);
                // With current point 4, cells 0-3 use small black, cell 4 large red, cell 5 medium
                // blue, and cells 6 onward large red.
                if ((mTotalPointNumber == mCurrentGuiCalPoint || mTotalPointNumber > mCurrentGuiCalPoint + 1)) {
                    textPaint = mPaintTextNumberLarge;
                } else {
                    if (mTotalPointNumber == mCurrentGuiCalPoint + 1) {
                        textPaint = mPaintTextNumberMedium;
                    } else {
                        textPaint = mPaintTextNumberSmall;
                    }
                }

                if (textPaint == null) {
                    return;
                }

                if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING
                        || getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_VERIFYING) {
                    textPaint.getTextBounds(strCount, 0, strCount.length(), bounds);
                    // Centres the label in its cell: x is the cell centre minus half the text
                    // width, baseline y is the cell centre plus half the text height.
                    canvas.drawText(strCount, (float) i * valueX + valueX / DIVISOR_HALF_SCREEN -
                            (float) bounds.width() / DIVISOR_HALF_SCREEN, (float) j * valueY +
                            valueY / DIVISOR_HALF_SCREEN + (float) bounds.height() / DIVISOR_HALF_SCREEN, textPaint);
                }
                mTotalPointNumber++;
            }
        }
    }

    private int computeTouchedPointIndex(float positionX, float positionY) {
        float valueX = 0;
        float valueY = 0;
        // With an unmeasured view or empty grid both quotients stay 0 and the result is 1.
        if (mScreenX != 0 && mScreenY != 0 && mCalibrateGridX != 0 && mCalibrateGridY != 0) {
            valueX = positionX / ((float) mScreenX / mCalibrateGridX);
            valueY = positionY / ((float) mScreenY / mCalibrateGridY);
        }
        // Row-major, one-based index; on a 1080x1920 screen with a 3 by 5 grid, a touch at (700,
        // 800) gives column 1, row 2, index 2*3+1+1 = 8.
        return ((int) valueY * mCalibrateGridX) + (int) valueX + 1;
    }

    private void updateListTouchNumber() {
        // Stores the current index plus one, matching the one-based numbering of
        // computeTouchedPointIndex.
        int checkedNum = getCurrentCalibratePointIdx();
        if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING) {
            if (!mListTouchNumbers.contains(checkedNum + 1)) {
                mListTouchNumbers.add(checkedNum + 1);
            }
        } else if (getCurrentCalibrateStatus() == MmiConstants.TP_PRESSURE_STATUS_VERIFYING) {
            if (!mListAfterTouchNumbers.contains(checkedNum + 1)) {
                mListAfterTouchNumbers.add(checkedNum + 1);
            }
        }
    }
}
