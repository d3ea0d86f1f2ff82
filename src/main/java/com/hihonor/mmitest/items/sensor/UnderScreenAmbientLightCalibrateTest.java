/*
 * Runs a factory calibration of the under-screen ambient light sensor. It fetches a command table
 * from the native layer and, for each row, draws a coloured rectangle, sets the backlight, waits
 * the row's delay and sends the row's command back, routing the reply through CommandCallbackMap.
 * State moves from INIT to READY, or through PREPARING until the hall scene matches on foldable
 * multi-sensor devices. A volume-down press or button tap moves it to TESTING, and it ends in
 * FINISHED or ERROR. The static Parameters holds the table and a shared center point: the callback
 * for command code 2 fills the center, and later rows use it to place their rectangles. On
 * foldable devices each sync-list entry selects one screen, and a finished table triggers a fresh
 * fetch for the next screen.
 */
package com.hihonor.mmitest.items.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiSensorManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.ManufactureSensor;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * Under screen ambient light sensor calibrate test
 */
public class UnderScreenAmbientLightCalibrateTest extends BaseActivity implements MmiSceneListener {
    private static final String TAG = "UnderScreenAmbientLightCalibrateTest";

    /**
     * Handler message code whose arg1 and arg2 carry a table row's command and sub-command.
     */
    private static final int MSG_HANDLE_COMMAND = 0X01;

    /**
     * Command code that, paired with a sub-command, queries the native layer: sub-command 0
     * returns the command table, 6 returns the screen sync list, and drawPicture uses 2 to set
     * brightness.
     */
    private static final int GET_CONTROLS_PARA_CMD = 0x00;

    private static final int GET_COMMAND_TABLE_SUB_CMD = 0x00;

    private static final int GET_COMMAND_DISABLE_FUSION_MULTISENSOR = 0x07;

    private static final int GET_COMMAND_ENABLE_FUSION_MULTISENSOR = 0x08;

    private static final int GET_SCREEN_SYNC_COMMAND_SUB_CMD = 0x06;

    // parameters table header length
    private static final int PARAMETERS_HEADER_LENGTH = 6;

    // rst normal length
    private static final int RST_NORMAL_LENGTH = 16;

    /**
     * Callback result that re-runs the current row after result[3] and result[4] are copied into
     * its position columns.
     */
    private static final int CMD_RETRY = 1;

    /**
     * Callback result meaning the current screen's table is done; besides 0 and CMD_RETRY, any
     * other value is handled as a failure code.
     */
    private static final int CMD_FINISHED = 2;

    /**
     * State values kept in mState; STATE_ERROR is also returned by callbacks as a failure code,
     * which handleCommandForResult reports through its default branch.
     */
    private static final int STATE_ERROR = -1;

    private static final int STATE_INIT = 0;

    private static final int STATE_PREPARING = 1;

    private static final int STATE_READY = 2;

    private static final int STATE_TESTING = 3;

    private static final int STATE_FINISHED = 4;

    /**
     * Maps a table row's command code to the function that turns the native reply into 0
     * (advance), CMD_RETRY, CMD_FINISHED or a failure code.
     */
    private static final HashMap<Integer, Function<int[], Integer>> CommandCallbackMap = new HashMap<>(7);

    /**
     * Guards stopTestItem so its cleanup runs once, even though the power key, the next-item path
     * and every error path call it.
     */
    private boolean mIsProcessStopped = false;

    /**
     * Rectangle currently on screen; drawPicture swaps it for a new one on each row.
     */
    private RectView mRectView = null;

    private TextView mTextView = null;

    private RelativeLayout mRelativeLayout = null;

    private PowerManager mPowerManager = null;

    /**
     * Rebuilt from a fresh native table on each startCalibration, so each screen starts at row 0
     * with the center reset.
     */
    private Parameters mParameters;

    /**
     * Uses the looper of the thread that builds the activity; onDestroy and stopTestItem remove
     * pending messages so no row command fires after the test ends.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, id: ", msg.what);

            switch (msg.what) {
                case MSG_HANDLE_COMMAND:
                    handleCommandForResult(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Both callbacks do nothing; the listener serves only as the handle passed when the light
     * sensors are registered and unregistered, while readings come back as native call results.
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Wraps the raw native table: header words at index 0 (version), 4 (row count) and 5 (row
     * length), with rows packed from index 6. Each row holds command, sub-command, x, y, width,
     * height, image RGB, background RGB, brightness, show count, delay parts at 14 and 16 with the
     * read count at 15, inset flag, inset RGB and inset width, so a row needs at least 22 ints.
     * Its last column is the accuracy marker.
     */
    private static class Parameters {
        /**
         * Center written by findCenterPoint; it is static so the static callback can set it, and
         * every row that updateCurrentCommand builds afterwards picks it up.
         */
        public static int sCenterX;

        public static int sCenterY;

        /**
         * Shift applied to both axes of a row's rectangle once a center is known.
         */
        private static final int PARAS_CENTER_OFFSET = -45;

        /**
         * Marker compared against the last column of row 0 to choose the native brightness path.
         */
        private static final int PARAS_HIGH_ACCURACY_FLAG = 0x5553424C;

        private final int[][] mCommandTable;

        /**
         * Decided once from row 0; when true, drawPicture sets brightness through the native call
         * instead of the power manager.
         */
        public boolean isHighAccuracy;

        /**
         * Drawing values that updateCurrentCommand builds fresh for each row.
         */
        public class PictureParas {
            public Rect imageRect;

            public int imageColor;

            public int backgroundColor;

            public int brightness;

            public int showTimes;

            public int readTimes;

            public int strokeWidth;

            public boolean insetFlag;

            public int insetColor;

            public int insetWidth;
        }

        private final int VERSION;

        private final int TABLE_LENGTH;

        private final int COMMAND_LENGTH;

        /**
         * Row being run; it only moves forward through goNextCommend and stays put on a retry.
         */
        private int mCurrentIndex = 0;

        private int mCurrentCommand;

        private int mCurrentSubCommand;

        private int mCurrentDelayTime;

        private PictureParas mCurrentPictureParas;

        /**
         * Copies rows out of the flat array, where element j of row i sits at 6 + COMMAND_LENGTH*i
         * + j. With 3 rows of 23 ints, row 1 column 0 is index 29, and the array must hold at
         * least 75 ints, which getParametersTable checks before construction.
         */
        public Parameters(int[] rawParameters) {
            VERSION = rawParameters[0];
            TABLE_LENGTH = rawParameters[4];
            COMMAND_LENGTH = rawParameters[5];
            // Clearing the shared center here places rows before the center search at their raw
            // coordinates.
            Parameters.sCenterX = 0;
            Parameters.sCenterY = 0;
            mCommandTable = new int[TABLE_LENGTH][COMMAND_LENGTH];

            for (int i = 0; i < TABLE_LENGTH; i++) {
                for (int j = 0; j < COMMAND_LENGTH; j++) {
                    mCommandTable[i][j] = rawParameters[PARAMETERS_HEADER_LENGTH + COMMAND_LENGTH * i + j];
                }
            }

            // Row 0 is loaded before checkBrightnessType, which reads the row at mCurrentIndex.
            updateCurrentCommand(mCurrentIndex);
            checkBrightnessType();
        }

        private void checkBrightnessType() {
            isHighAccuracy = mCommandTable[mCurrentIndex][COMMAND_LENGTH - 1] == PARAS_HIGH_ACCURACY_FLAG;
        }

        public Pair<Integer, Integer> getCommand() {
            return new Pair<>(mCurrentCommand, mCurrentSubCommand);
        }

        /**
         * Complement of isLastCommand; handleCommandForResult advances only while a next row
         * exists.
         */
        public boolean hasNextCommand() {
            return (mCurrentIndex + 1) < TABLE_LENGTH;
        }

        public long getDelayTime() {
            return mCurrentDelayTime;
        }

        public PictureParas getPictureParas() {
            return mCurrentPictureParas;
        }

        public void goNextCommend() {
            updateCurrentCommand(mCurrentIndex + 1);
        }

        /**
         * Writes a retry reply's coordinates into columns 2 and 3 of the current row and rebuilds
         * it, so the redrawn rectangle moves to the reported spot plus any known center.
         */
        public void refreshCurrentCommand(int centerX, int centerY) {
            mCommandTable[mCurrentIndex][2] = centerX;
            mCommandTable[mCurrentIndex][3] = centerY;
            updateCurrentCommand(mCurrentIndex);
        }

        /**
         * Decodes one row into the current command, rectangle, colours, brightness and delay. The
         * delay is the sum of columns 14 and 16: for example, 500 + 100 gives a 600 ms wait before
         * the row's command is sent.
         */
        private void updateCurrentCommand(int index) {
            mCurrentIndex = index;
            int[] rawCommand = mCommandTable[index];

            mCurrentCommand = rawCommand[0];
            mCurrentSubCommand = rawCommand[1];

            mCurrentPictureParas = new PictureParas();
            // The origin is the row's x,y plus the shared center, and the size comes from columns
            // 4 and 5. For x=100, y=200, w=50, h=60 with center (540,1200), this gives
            // (640,1400,690,1460), and the offset below moves it to (595,1355,645,1415).
            mCurrentPictureParas.imageRect = new Rect(rawCommand[2] + sCenterX, rawCommand[3] + sCenterY,
                rawCommand[2] + sCenterX + rawCommand[4], rawCommand[3] + sCenterY + rawCommand[5]);
            // The shift applies only when both center coordinates are non-zero; a center with one
            // zero axis is used unshifted.
            if (sCenterX != 0 && sCenterY != 0) {
                mCurrentPictureParas.imageRect.offset(PARAS_CENTER_OFFSET, PARAS_CENTER_OFFSET);
            }

            mCurrentPictureParas.imageColor = Color.rgb(rawCommand[6], rawCommand[7], rawCommand[8]);

            mCurrentPictureParas.backgroundColor = Color.rgb(rawCommand[9], rawCommand[10], rawCommand[11]);

            mCurrentPictureParas.brightness = rawCommand[12];
            mCurrentPictureParas.showTimes = rawCommand[13];
            mCurrentDelayTime = rawCommand[14] + rawCommand[16];
            mCurrentPictureParas.readTimes = rawCommand[15];
            // Only a value of exactly 1 turns the inset border on.
            mCurrentPictureParas.insetFlag = (rawCommand[17] == 1);
            mCurrentPictureParas.insetColor = Color.rgb(rawCommand[18], rawCommand[19], rawCommand[20]);
            mCurrentPictureParas.insetWidth = rawCommand[21];
        }

        /**
         * True on the final row, which handleCalibrateCommand sends at once without drawing or
         * delay.
         */
        public boolean isLastCommand() {
            return (mCurrentIndex + 1) == TABLE_LENGTH;
        }
    }

    /**
     * Filled rectangle with an optional larger border rectangle drawn beneath it.
     */
    private class RectView extends View {
        private static final String TAG = "RectView";

        private static final int DISPLAY_RECT_STROKE = 1;

        private Paint mPaint;

        private Paint mStrokePaint;

        private Rect mRect;

        private Rect mStrokeRect;

        /**
         * Copies the rectangle, so later changes to the caller's Rect leave this one in place.
         */
        RectView(Context context, Rect rect, int rectColor) {
            super(context);
            mPaint = initPaint(rectColor);
            mRect = new Rect(rect);
            MmiLog.debug(TAG, "new Rectview, Rect is ", mRect);
        }

        /**
         * Grows the caller's rect outward by strokeWidth on every side after the inner copy is
         * taken, so the passed Rect itself changes. For example, (595,1355,645,1415) with width 3
         * gives a border of (592,1352,648,1418).
         */
        RectView(Context context, Rect rect, int rectColor, int strokeColor, int strokeWidth) {
            this(context, rect, rectColor);
            mStrokePaint = initPaint(strokeColor);
            rect.inset(-strokeWidth, -strokeWidth);
            mStrokeRect = new Rect(rect);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The border is drawn first so the fill covers its middle and only a ring of
            // strokeWidth shows; without an inset, the border paint and rect are null and drawRect
            // skips them.
            drawRect(canvas, mStrokePaint, mStrokeRect);
            drawRect(canvas, mPaint, mRect);
        }

        private Paint initPaint(int color) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(color);
            return paint;
        }

        private void drawRect(Canvas canvas, Paint paint, Rect rect) {
            if (canvas == null || paint == null || rect == null) {
                MmiLog.error(TAG, "drawRect fail, invalid parameter");
                return;
            }

            canvas.drawRect(rect, paint);
        }
    }

    /**
     * Set only when the device is foldable and has multiple light sensors; it turns on hall-sensor
     * gating, sync commands and per-screen repeats.
     */
    private boolean mIsFoldableTestMode = false;

    private int mState = STATE_INIT;

    private MmiSensorManager mMmiSensorManager;

    /**
     * Start button on the entry layout; tapping it calls startCalibration.
     */
    public Button mButton;

    private int VERSION;

    /**
     * sync command list
     */
    public List<Pair<Integer, Integer>> mSyncCommandList;

    /**
     * sync command iterator
     * which is used to iterate sync commands
     */
    public Iterator<Pair<Integer, Integer>> mSyncCommandIterator;

    /**
     * hall sensor interface to check posture during FOLDABLE TEST
     */
    public MmiStartActionManager mMmiStartActionManager;

    static {
        // Command codes 0 to 6 come from table rows: code 2 searches for the center, code 6 ends a
        // screen, and the rest report a status at result[3].
        CommandCallbackMap.put(0, UnderScreenAmbientLightCalibrateTest::checkResult);
        CommandCallbackMap.put(1, UnderScreenAmbientLightCalibrateTest::checkResult);
        CommandCallbackMap.put(2, UnderScreenAmbientLightCalibrateTest::findCenterPoint);
        CommandCallbackMap.put(3, UnderScreenAmbientLightCalibrateTest::checkResult);
        CommandCallbackMap.put(4, UnderScreenAmbientLightCalibrateTest::checkResult);
        CommandCallbackMap.put(5, UnderScreenAmbientLightCalibrateTest::checkResult);
        CommandCallbackMap.put(6, UnderScreenAmbientLightCalibrateTest::finalCommand);
    }

    /**
     * Clears any previous result, then sets up views, sensors and state; a false return is only
     * logged here, and any error text comes from the step that failed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);

        boolean isInited = initTestParameter();
        if (isInited) {
            MmiLog.info(TAG, "init test parameter ok");
        } else {
            MmiLog.error(TAG, "init test parameter fail");
        }
    }

    /**
     * Drops pending row commands so none runs against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void addWindowFlags() {
        super.addWindowFlags();
        // need hide the status bar and navigation bar
        MmiCondition.setFullScreen(getWindow());
    }

    /**
     * The power key aborts calibration and records a power-key failure.
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.US_AMBIENT_LIGHT_CALIBRATE_TEST_POWER_KEY_IS_PRESSED,
            getString(R.string.press_power_key_failed));
    }

    /**
     * Leaves with RESULT_OK only after STATE_FINISHED has marked the item finished; otherwise
     * shows the uncompleted notice.
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();

        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, UnderScreenAmbientLightCalibrateTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * STATE_ERROR is set before the once-only guard, so startCalibration refuses to run after any
     * stop, even a repeated one.
     */
    @Override
    protected void stopTestItem() {
        super.stopTestItem();

        // update state to stop process
        updateState(STATE_ERROR);

        // only stop once
        if (mIsProcessStopped) {
            MmiLog.warn(TAG, "stopTestItem, has been called, just return");
            return;
        }
        mIsProcessStopped = true;

        // drop any pending delayed command
        mHandler.removeMessages(MSG_HANDLE_COMMAND);

        // unlock the display mode
        HwFoldScreenManagerEx.unlockDisplayMode();

        if (mMmiSensorManager != null) {
            mMmiSensorManager.unregisterAllSensor(mSensorEventListener);
        }

        if (mIsFoldableTestMode) {
            if (mMmiStartActionManager != null) {
                mMmiStartActionManager.unregisterScene(0, this);
            }
        }

        // restore the back light
        MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager, 0, 0, 102, 0);
    }

    /**
     * Stores the state and applies its UI side effects; STATE_ERROR falls into default and only
     * logs.
     */
    private void updateState(int state) {
        MmiLog.debug(TAG, "updateState: current state is ", state);
        mState = state;
        switch (mState) {
            case STATE_INIT:
                MmiLog.debug(TAG, "updateState: Initializing.");
                break;
            case STATE_PREPARING:
                MmiLog.debug(TAG, "updateState: Preparing.");
                // initFoldableTestParameter sets the foldable flag before entering this state.
                if (mIsFoldableTestMode) {
                    // wait for hall sensor match and then invoke onSceneMatched
                    MmiLog.debug(TAG, "updateState: Waiting for hall sensor matched.");
                    mButton.setEnabled(false);
                    mButton.setText("Waiting for hall sensor matched...");
                }
                break;
            case STATE_READY:
                MmiLog.debug(TAG, "updateState: Ready to start calibration");
                // Unregistering on READY means the hall scene gates only the first screen; later
                // READY transitions skip the wait.
                if (mMmiStartActionManager != null) {
                    mMmiStartActionManager.unregisterScene(0, this);
                }
                mButton.setEnabled(true);
                mButton.setText(getString(R.string.under_screen_ambient_light_calibrate_hint));
                break;
            case STATE_TESTING:
                MmiLog.debug(TAG, "updateState: Calibrating..");
                // Switches to the test layout on every TESTING entry, so each screen starts with a
                // fresh layout and a grey status bar.
                initView();
                break;
            case STATE_FINISHED:
                // Marks the item finished so startNextTestItem can leave with RESULT_OK; the
                // status bar turns green.
                MmiItemManager.setTestFinished();
                if (mTextView != null) {
                    mTextView.setBackgroundColor(Color.GREEN);
                }
                break;
            default:
                MmiLog.error(TAG, "updateState: Error State!");
                break;
        }
    }

    /**
     * The entry layout is set first so the button exists, and sensors are registered before the
     * foldable check because that check needs the multi-sensor result.
     */
    private boolean initTestParameter() {
        updateState(STATE_INIT);

        setContentView(R.layout.under_screen_ambient_light_calibrate_test_entry);

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        mButton = findViewById(R.id.under_screen_ambient_calibrate_hint);
        if (mButton == null) {
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "Error Info: start button is null");
            return false;
        }
        mButton.setOnClickListener(view -> startCalibration());

        // register ambient light sensor
        mMmiSensorManager = new MmiSensorManager(this);
        LinkedList<ManufactureSensor> lightSensors = mMmiSensorManager.getManufactureSensorList(
            Sensor.TYPE_LIGHT);
        boolean hasMultiSensor = mMmiSensorManager.isMultiSensorSupported(lightSensors);
        if (hasMultiSensor) {
            mMmiSensorManager.registerMultiSensor(lightSensors, mSensorEventListener);
        } else {
            mMmiSensorManager.registerSensorById(Sensor.TYPE_LIGHT, mSensorEventListener);
        }

        boolean isFoldableType = HwFoldScreenManagerEx.isFoldable();
        // Foldable mode needs both a foldable screen and multiple light sensors; any other device
        // goes straight to READY.
        if (isFoldableType && hasMultiSensor) {
            return initFoldableTestParameter();
        }

        updateState(STATE_READY);

        return true;
    }

    /**
     * Registers for hall scene 0, fixes display mode 1 for the first screen and loads the list of
     * screens to sync; READY then comes from onSceneMatched.
     */
    private boolean initFoldableTestParameter() {
        mIsFoldableTestMode = true;
        // check posture during foldable test
        mMmiStartActionManager = MmiStartActionManager.getInstance(this);
        if (!mMmiStartActionManager.registerScene(0, this)) {
            mMmiStartActionManager.clear();
            setErrorCodeText(MmiErrorCode.US_AMBIENT_LIGHT_CALIBRATE_TEST_INIT_FAILED,
                "Error Info: Fail to register Hall sensor!");
            return false;
        }

        if (HwFoldScreenManagerEx.getDisplayMode() != 1) {
            // lock display mode 1 for the first screen
            HwFoldScreenManagerEx.lockDisplayMode(1);
        }

        mSyncCommandList = getScreenSyncCommandList();
        // An empty list also fails here, but only a null or empty native reply records an error
        // text.
        if (mSyncCommandList == null || mSyncCommandList.isEmpty()) {
            MmiLog.error(TAG, "startCalibration, get screen sync command failed, commandList is empty.");
            return false;
        }

        // init the iterator for sync commands
        mSyncCommandIterator = mSyncCommandList.iterator();
        updateState(STATE_PREPARING);

        return true;
    }

    /**
     * Repeated events are swallowed; volume down is consumed only when startCalibration accepts
     * it, otherwise the key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ignore null and repeated key events
        if (event == null || event.getRepeatCount() > 0) {
            MmiLog.warn(TAG, "onKeyDown ignore, illegal key event");
            return true;
        }
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && startCalibration()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs only from READY: it enters TESTING, sends the next screen's sync command on foldable
     * devices, then fetches and starts the table. It returns true once TESTING is entered even if
     * the fetch fails, because that failure is reported through setErrorCodeText.
     */
    private boolean startCalibration() {
        MmiLog.info(TAG, "startCalibration");

        if (mState != STATE_READY) {
            MmiLog.info(TAG, "startCalibration, mState is not correct! Current state is ", mState);
            showUncompletedToast();
            return false;
        }

        updateState(STATE_TESTING);

        // send the sync command of the screen to calibrate
        if (mIsFoldableTestMode && mSyncCommandIterator.hasNext()) {
            // Each call consumes one sync entry, so the first screen uses entry 0 and the
            // CMD_FINISHED path moves on to entry 1.
            Pair<Integer, Integer> syncCommand = mSyncCommandIterator.next();
            int[] ret = MmiNativeManager.handleAmbientLightPara(Sensor.TYPE_LIGHT,
                syncCommand.first, syncCommand.second, 0);
            MmiLog.debug(TAG, "startCalibration, send SyncCommand, sync command is (", syncCommand.first, " , ",
                syncCommand.second, "), ret is: ", ret[0]);
        }

        if (getParametersTable()) {
            handleCalibrateCommand();
        }

        return true;
    }

    /**
     * Reads the screen count from syncParas[4] and takes one sub-command per screen starting at
     * index 5, pairing each with command 0; for example, a count of 2 takes indices 5 and 6.
     */
    private List<Pair<Integer, Integer>> getScreenSyncCommandList() {
        int[] syncParas = MmiNativeManager.handleAmbientLightPara(Sensor.TYPE_LIGHT,
            GET_CONTROLS_PARA_CMD, GET_SCREEN_SYNC_COMMAND_SUB_CMD, 0);
        if ((syncParas == null) || (syncParas.length == 0)) {
            MmiLog.error(TAG, "getScreenSyncCommandList, illegal result, syncParas: ", Arrays.toString(syncParas));
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                "Error Info: not support, result=" + MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return null;
        }

        int screenSize = syncParas[4];
        MmiLog.debug(TAG, "getScreenSyncCommandList, get ", screenSize, " commands.");

        List<Pair<Integer, Integer>> commandList = new ArrayList<>(screenSize);
        for (int i = 0; i < screenSize; i++) {
            commandList.add(Pair.create(0, syncParas[i + PARAMETERS_HEADER_LENGTH - 1]));
        }
        return commandList;
    }

    /**
     * Requires the native status word at index 3 to be 0 and the array to hold the header plus
     * every row before Parameters is built.
     */
    private boolean getParametersTable() {
        int[] originParas = MmiNativeManager.handleAmbientLightPara(Sensor.TYPE_LIGHT,
            GET_CONTROLS_PARA_CMD, GET_COMMAND_TABLE_SUB_CMD, 0);
        if ((originParas == null) || (originParas.length == 0)) {
            MmiLog.error(TAG, "getParametersTable, illegal result, originParas: ", Arrays.toString(originParas));
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR,
                "Error Info: not support, result=" + MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        VERSION = originParas[0];
        int tableLength = originParas[4];
        int commandLength = originParas[5];
        int result = originParas[3];

        if ((result != 0) || (originParas.length < (PARAMETERS_HEADER_LENGTH + commandLength * tableLength))) {
            setErrorCodeText(MmiErrorCode.US_AMBIENT_LIGHT_CALIBRATE_TEST_NOT_SUPPORT,
                "Error Info: not support, result=" + result);
            return false;
        }
        mParameters = new Parameters(originParas);
        return true;
    }

    /**
     * Non-final rows are drawn and their command is posted after the row delay. The final row is
     * sent at once with nothing new drawn, so the previous row's picture stays up.
     */
    private void handleCalibrateCommand() {
        if (mParameters.isLastCommand()) {
            handleCommandForResult(mParameters.getCommand().first, mParameters.getCommand().second);
        } else {
            drawPicture(mParameters.getPictureParas());
            handleCommandWithDelay(mParameters.getCommand(), mParameters.getDelayTime());
        }
    }

    /**
     * Adds the new view before removing the old one, then sets brightness through the path chosen
     * by row 0's marker.
     */
    private void drawPicture(Parameters.PictureParas paras) {
        RectView oldView = mRectView;
        if (paras.insetFlag) {
            mRectView = new RectView(this, paras.imageRect, paras.imageColor, paras.insetColor, paras.insetWidth);
        } else {
            mRectView = new RectView(this, paras.imageRect, paras.imageColor);
        }

        mRelativeLayout.addView(mRectView);
        mRelativeLayout.removeView(oldView);

        if (mParameters.isHighAccuracy) {
            MmiNativeManager.handleAmbientLightPara(
                Sensor.TYPE_LIGHT, GET_CONTROLS_PARA_CMD, 2, paras.brightness);
        } else {
            // set back light by power manager
            MmiNativeManager.setDisplayBackgroundBrightness(mPowerManager, 0, 0, paras.brightness, 0);
        }
    }

    /**
     * arg1 carries the command and arg2 the sub-command; the handler passes both to
     * handleCommandForResult.
     */
    private void handleCommandWithDelay(Pair<Integer, Integer> command, long delayTime) {
        Message message = mHandler.obtainMessage(MSG_HANDLE_COMMAND, command.first, command.second);
        mHandler.sendMessageDelayed(message, delayTime);
    }

    private static int finalCommand(int[] result) {
        int status = result[3];

        // Status 0 finishes the screen. Any other status is a failure: re-sending the last row at
        // once would recurse for as long as the status stays non-zero.
        return status == 0 ? CMD_FINISHED : STATE_ERROR;
    }

    /**
     * Reply layout is x at 3, y at 4, found flag at 5 and error id at 6. A non-zero error id wins;
     * a found point is stored as the shared center and returns 0 to move on; otherwise CMD_RETRY
     * makes the caller reuse result[3] and result[4] as the row's new position.
     */
    private static int findCenterPoint(int[] result) {
        int x = result[3];
        int y = result[4];
        boolean status = result[5] == 1;
        int errorId = result[6];
        if (errorId != 0) {
            return errorId;
        } else if (status) {
            Parameters.sCenterX = x;
            Parameters.sCenterY = y;
            return 0;
        } else {
            return CMD_RETRY;
        }
    }

    /**
     * Replies shorter than RST_NORMAL_LENGTH count as failure; otherwise the status word at index
     * 3 is passed through unchanged.
     */
    private static int checkResult(int[] result) {
        if (result.length < RST_NORMAL_LENGTH) {
            return STATE_ERROR;
        } else {
            return result[3];
        }
    }

    /**
     * Sends the row command to the native layer and acts on the callback's integer. The switch
     * sees only that integer, so a status of 1 or 2 passed through by checkResult takes the retry
     * or finish branch. The last row is handled on the same call stack through
     * handleCalibrateCommand, and a finished screen re-enters startCalibration directly.
     */
    private void handleCommandForResult(int cmd, int subCmd) {
        int[] result = MmiNativeManager.handleAmbientLightPara(Sensor.TYPE_LIGHT, cmd, subCmd, 0);
        int state = CommandCallbackMap.get(cmd).apply(result);
        switch (state) {
            case CMD_RETRY:
                mParameters.refreshCurrentCommand(result[3], result[4]);
                handleCalibrateCommand();
                break;
            case 0:
                // On the last row nothing advances, so handleCalibrateCommand sends that row again
                // at once; the command 6 callback never returns 0.
                if (mParameters.hasNextCommand()) {
                    mParameters.goNextCommend();
                }
                handleCalibrateCommand();
                break;
            case CMD_FINISHED:
                MmiLog.info(TAG, "handleStartResult, under screen ambient light calibrate success");
                if (mIsFoldableTestMode && mSyncCommandIterator.hasNext()) {
                    // finish current screen and calibrate next screen
                    MmiLog.info(TAG, "handleStartResult, calibrate next screen.");
                    // lock the display mode of the next screen
                    HwFoldScreenManagerEx.lockDisplayMode(2);
                    // READY must come first because startCalibration refuses any other state; it
                    // then enters TESTING, sends the next sync entry and fetches a new table,
                    // which resets the center.
                    updateState(STATE_READY);
                    startCalibration();
                } else {
                    updateState(STATE_FINISHED);
                }
                break;
            // Other values, including STATE_ERROR from a callback, stop the test through
            // setErrorCodeText.
            default:
                String info =
                    "Error Info: calibration failed, result =" + state + ".\n Current Cmd=" + cmd + " & SubCmd="
                        + subCmd;
                setErrorCodeText(MmiErrorCode.US_AMBIENT_LIGHT_CALIBRATE_TEST_CALIBRATE_FAILED, info);
                break;
        }
    }

    /**
     * Each early return leaves an error recorded through setErrorCodeText, which moves the state
     * to STATE_ERROR.
     */
    private void initView() {
        MmiLog.info(TAG, "initView");
        setContentView(R.layout.under_screen_ambient_light_calibrate_test);
        mRelativeLayout = findViewById(R.id.relativeLayout);
        if (mRelativeLayout == null) {
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "Error Info: layout is null");
            return;
        }

        mTextView = findViewById(R.id.calibtate_status);
        if (mTextView == null) {
            setErrorCodeText(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, "Error Info: text view is null");
            return;
        }
        mTextView.setBackgroundColor(Color.GRAY);
    }

    /**
     * The first hall match enables the start button, and the READY transition also unregisters the
     * scene.
     */
    @Override
    public void onSceneMatched() {
        // hall sensor matched and moved to ready state
        MmiLog.info(TAG, "onSceneMatched");
        updateState(STATE_READY);
    }

    @Override
    public void onSceneUnMatched() {
        // intend to do nothing
    }

    /**
     * Stops the item first, which sets STATE_ERROR, drops pending messages and resets the
     * backlight, then records the result as unfinished with the given code and text.
     */
    private void setErrorCodeText(int testValue, String info) {
        MmiLog.error(TAG, "setErrorCodeText, testValue: ", testValue, ", ", info);
        stopTestItem();
        MmiItemManager.setTestUnfinished();
        MmiItemManager.setTestResult(this, testValue, info);
        MmiItemManager.changeErrorViewColor(this);
    }
}
