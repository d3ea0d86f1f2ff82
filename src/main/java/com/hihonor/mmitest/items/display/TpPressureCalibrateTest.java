/*
 * Runs a touch-screen pressure calibration and verification test, driving a TP back end and an AP
 * back end through MmiNativeManager for whichever of the two the device reports as supported.
 * onCreate starts worker threads and may show a standing-time dialog; the entry layout then starts
 * calibration from a button or after a scene match. startCalibration swaps in TpPressureCalibView
 * and registers for its touch callbacks. Down, move and up events then walk the view's point index
 * through calibration and then verification. Move samples are logged and averaged into a CSV, and
 * any failure routes through setProcessFailed, which calls the idempotent stopTestItem.
 */
package com.hihonor.mmitest.items.display;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.controller.MmiPropertyManager;
import com.hihonor.mmitest.controller.MmiStartActionManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.model.interfaces.MmiSceneListener;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 3D-Touch（预压）功能测试
 */
public final class TpPressureCalibrateTest extends BaseActivity implements MmiSceneListener,
        TpPressureCalibView.TouchEventListener {
    private static final String TAG = "TpPressureCalibrateTest";
    /**
     * IDs 1 and 2 are handled by mHandler on the main thread, 3 and 4 by the TP worker, and 5 and
     * 6 by the AP worker; each handler logs any ID it does not own and ignores it.
     */
    private static final int MSG_START_CALIBRATION = 1;
    private static final int MSG_UPDATE_UI_FOR_FAIL = 2;
    private static final int MSG_START_CALIBRATION_TP = 3;
    private static final int MSG_START_VERIFICATION_TP = 4;
    private static final int MSG_START_CALIBRATION_AP = 5;
    private static final int MSG_START_VERIFICATION_AP = 6;

    // 忽略触摸事件的时间窗口
    private static final long IGNORE_TIME_DELAY = 500;
    /**
     * Delay in milliseconds between onSceneMatched and startCalibration, so the calibration screen
     * appears 3000 ms after the scene condition is met.
     */
    private static final long START_CALIBRATION_DELAY_TIME = 3000;
    /**
     * System property key read once into mStartType; it selects between button start and
     * scene-triggered start in initLayoutByStartType.
     */
    private static final String CONFIG_TP_PRESSURE_START_TYPE = "ro.mmi.tppressure_start_type";

    // Log文件相关
    private static final String STORAGE_SUB_PATH_LOG = "MMILogs";
    /**
     * With the two folder constants below, getTpPressureLogPath builds external storage root, then
     * this folder, then STORAGE_SUB_PATH_LOG, then TP_SUB_PATH, and the CSV name is appended to
     * that.
     */
    private static final String STORAGE_PARENT_HONOR_SYSTEM_DIR = "HonorSystem";
    private static final String TP_SUB_PATH = File.separator + "TouchScreen" + File.separator;
    private static final String TP_PRESSURE_LOGFILE = File.separator + "LOG_DATA.csv";
    /**
     * Header row appended to the CSV each time initTpPressureLog runs, so one file gathers runs as
     * a header followed by one averaged row per point.
     */
    private static final String TP_PRESSURE_LOG_TITLE = "DEVICE_ID, UNKNOWN" + System.lineSeparator();

    // 过滤阈值
    private static final int START_X_DATA = 61;
    /**
     * saveDiffValues averages only samples from index START_X_DATA up to, but not including,
     * END_X_DATA of each point's verification samples, so early and late samples are skipped.
     */
    private static final int END_X_DATA = 80;
    /**
     * When a point has fewer than END_X_DATA samples, the window ends DATA_Z_OFFSET samples before
     * the last one instead of at END_X_DATA.
     */
    private static final int DATA_Z_OFFSET = 10;

    // TP预压测试状态返回值
    private static final int TP_PRESSURE_CMD_SUCCESS = 0;

    // AP预压测试状态返回值
    private static final int AP_PRESSURE_CMD_FAIL = 0;
    /**
     * setExternApPressureCalibration returns an int; every AP check in this class compares it with
     * this value and treats any other value as failure.
     */
    private static final int AP_PRESSURE_CMD_SUCCESS = 1;

    /**
     * Used when a back end is unsupported, so getStandingOfCal's max picks the supported side; the
     * dialog appears only when the max is above zero.
     */
    private static final int DEFAULT_STANDING_TIME = -1;

    // AP预压测试命令
    private static final int AP_PRESSURE_CALIBRATE_CMD_GET_STATE = 4;
    private static final int AP_PRESSURE_CALIBRATE_CMD_OPEN_CALIBRATE = 3;
    private static final int AP_PRESSURE_CALIBRATE_CMD_START_CALIBRATE = 5;
    private static final int AP_PRESSURE_CALIBRATE_CMD_START_VERIFY = 7;
    private static final int AP_PRESSURE_CALIBRATE_CMD_STOP_CALIBRATE = 6;
    private static final int AP_PRESSURE_CALIBRATE_CMD_STOP_VERIFY = 8;
    private static final int AP_PRESSURE_CALIBRATE_CMD_CHECK_VERIFY = 9;
    private static final int AP_PRESSURE_CALIBRATE_CMD_CLOSE_CALIBRATE = 10;
    private static final int AP_PRESSURE_CALIBRATE_CMD_GET_STANDING = 11;
    private static final int AP_PRESSURE_CALIBRATE_CMD_CHECK_POSITION = 12;

    // TP预压日志数据
    private ArrayList<ArrayList<Float>> mLogDataX = new ArrayList<>();
    private ArrayList<ArrayList<Float>> mLogDataY = new ArrayList<>();
    private ArrayList<ArrayList<Float>> mLogDataZ = new ArrayList<>();

    /**
     * Set on the first stopTestItem so later calls, such as from setProcessFailed after the test
     * has stopped, do not repeat cleanup.
     */
    private boolean mIsTestStopped = false;
    /**
     * Stops a repeated scene match from queuing a second delayed calibration start.
     */
    private boolean mIsTestStarted = false;
    /**
     * Both support flags are read once when the activity is constructed; every native call below
     * is gated on them, and onCreate fails if both are false.
     */
    private boolean mIsTpCalibrateSupported = MmiNativeManager.isTpPressureSupported();
    private boolean mIsApCalibrateSupported = MmiNativeManager.isApPressureSupported();
    /**
     * Start mode from the system property, with START_TYPE_BUTTON as the fallback passed in.
     */
    private int mStartType = MmiPropertyManager.getIntResult(CONFIG_TP_PRESSURE_START_TYPE,
            MmiConstants.START_TYPE_BUTTON);
    /**
     * Refreshed from getTestStatus at the start of each touch event; it holds the back end's
     * phase, which onUpEvent compares alongside the view's own status.
     */
    private int mCurrentTestState = MmiConstants.TP_PRESSURE_STATUS_ERROR;
    /**
     * Time of the last down or up event, compared in ignoreChecking against the current event time
     * to detect events inside IGNORE_TIME_DELAY.
     */
    private long mIgnoreStxTime = 0;
    /**
     * The time of the touch event being checked; ignoreChecking compares it with the last down or up.
     */
    private long mCurrentTime = System.currentTimeMillis();
    /**
     * Stays null until startCalibration inflates the calibration layout; touch callbacks only
     * arrive after that, since the listener is attached there.
     */
    private TpPressureCalibView mCanvasView = null;
    /**
     * Set only in AUTO_HALL start mode; goToDisplayPass checks its sensor state again before
     * passing.
     */
    private MmiStartActionManager mMmiStartActionManager = null;

    // 主线程消息处理
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage from mHandler, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage from mHandler, message id: ", msg.what);
            switch (msg.what) {
                case MSG_START_CALIBRATION:
                    startCalibration();
                    break;
                case MSG_UPDATE_UI_FOR_FAIL:
                    // Falls back to a software-error code when the message carries no Integer, as
                    // with an empty message of this ID.
                    int errorCode = MmiErrorCode.FAIL_BY_SOFTWARE_ERROR;
                    if (msg.obj instanceof Integer) {
                        errorCode = (int) msg.obj;
                    }
                    setProcessFailed(errorCode);
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage from mHandler, do not support this message");
                    break;
            }
        }
    };
    // C++耗时操作在Handler中实现，子线程
    private HandlerThread mTpPressureProcessThread = null;
    private Handler mTpPressureProcessHandler = null;
    private HandlerThread mApPressureProcessThread = null;
    private Handler mApPressureProcessHandler = null;

    /**
     * 场景匹配回调
     */
    @Override
    public void onSceneMatched() {
        // onSceneMatched can fire more than once; only the first match schedules a start.
        if (mIsTestStarted) {
            MmiLog.info(TAG, "onSceneMatched, test has been started, just return");
            return;
        }
        // 延时启动校准
        mHandler.sendEmptyMessageDelayed(MSG_START_CALIBRATION, START_CALIBRATION_DELAY_TIME);
        mIsTestStarted = true;
    }

    /**
     * 场景不匹配回调
     */
    @Override
    public void onSceneUnMatched() {
    }

    /**
     * 抬起事件，接收到抬起事件时进行数据采集处理
     */
    @Override
    public void onUpEvent(float positionX, float positionY, float pressure) {
        // Up event ends the current point: in calibrating state it stops calibration and advances,
        // and in verifying state it stops verification, checks the result and advances, passing
        // after the last point.
        judgeStatusAndIgnoreConditions();
        MmiLog.info(TAG, "onUpEvent, pressure: ", pressure, ", state: ", mCurrentTestState);
        mIgnoreStxTime = System.currentTimeMillis(); // 用于ignoreChecking
        mCanvasView.setPressureZ(pressure);
        // Once the view reports FINISHED, as set by goToDisplayPass or stopTestItem, further up
        // events do nothing beyond refreshing status and pressure.
        if (mCanvasView.getCurrentCalibrateStatus() != MmiConstants.TP_PRESSURE_STATUS_FINISHED) {
            if (mCurrentTestState == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING) {
                mCanvasView.setCurrentCalibrateGatheringStatus(MmiConstants.TP_PRESSURE_GATHERING_STATUS_UP);
                // 停止当前点的校准
                if (!stopCalibrateByIndex(mCanvasView.getCurrentCalibratePointIdx())) {
                    return;
                }
                // 更换为下一个提示点
                mCanvasView.setCurrentCalibratePointIdx(mCanvasView.getCurrentCalibratePointIdx() + 1);
                if (mCanvasView.getCalibratePointCount() == (mCanvasView.getCurrentCalibratePointIdx())) {
                    mCanvasView.setCurrentCalibrateStatus(MmiConstants.TP_PRESSURE_STATUS_VERIFYING);
                    mCanvasView.setCurrentCalibratePointIdx(0);
                }
            }
            // This check uses the back-end state read at the start of the event, not the view
            // status just changed above, so verification begins on a later touch.
            if (mCurrentTestState == MmiConstants.TP_PRESSURE_STATUS_VERIFYING) {
                mCanvasView.setCurrentCalibrateGatheringStatus(MmiConstants.TP_PRESSURE_GATHERING_STATUS_UP);
                // 停止当前点的验证并检查结果
                if (!stopVerifyByIndex(mCanvasView.getCurrentCalibratePointIdx())) {
                    return;
                }
                // Verification result is checked only after both back ends stopped verifying this
                // point; an NG result fails the test and leaves the index in place.
                if (!checkVerifyResultByIndex(mCanvasView.getCurrentCalibratePointIdx())) {
                    return;
                }
                // 更换为下一个提示点
                mCanvasView.setCurrentCalibratePointIdx(mCanvasView.getCurrentCalibratePointIdx() + 1);
                // Passing the last verification point averages the logged samples before moving
                // on, so the CSV rows are written before goToDisplayPass reports the result.
                if (mCanvasView.getCalibrateVerifyPointCount() == (mCanvasView.getCurrentCalibratePointIdx())) {
                    // 求各点数据均值并写入log
                    saveDiffValues();
                    mCanvasView.setCurrentCalibratePointIdx(0);
                    goToDisplayPass();
                }
            }
            // Gathering state returns to INIT after each up, so the view draws the next point as
            // waiting for a press.
            mCanvasView.setCurrentCalibrateGatheringStatus(MmiConstants.TP_PRESSURE_GATHERING_STATUS_INIT);
            // After goToDisplayPass the status is FINISHED and the redraw is skipped, leaving the
            // pass screen drawn.
            if (mCanvasView.getCurrentCalibrateStatus() != MmiConstants.TP_PRESSURE_STATUS_FINISHED) {
                mCanvasView.setCurrentGuiCalPoint(mCanvasView.getCurrentCalibratePointIdx());
                mCanvasView.postInvalidate();
            }
        }
    }

    /**
     * 滑动事件，checking X & Y position
     */
    @Override
    public void onMoveEvent(float positionX, float positionY, float pressure) {
        // Move events during calibration must stay on the current target; drifting off it fails
        // the test with a mismatch code.
        judgeStatusAndIgnoreConditions();
        mCanvasView.setPressureZ(pressure);
        MmiLog.info(TAG, "onMoveEvent, pressure: ", pressure, ", mCurrentTestState: ", mCurrentTestState);
        if (mCurrentTestState == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING) {
            if (!mCanvasView.isTouchedPointCurrentIdx(positionX, positionY)) {
                setProcessFailed(MmiErrorCode.TP_PRESSURE_TOUCH_POINT_MISMATCH);
                return;
            }
        }
        if (mCurrentTestState == MmiConstants.TP_PRESSURE_STATUS_VERIFYING) {
            // 保存验证阶段的触摸数据
            setPressureLog(mCanvasView.getCurrentCalibratePointIdx(),
                    positionX, positionY, pressure);
        }
        mCanvasView.setCurrentGuiCalPoint(mCanvasView.getCurrentCalibratePointIdx());
        mCanvasView.postInvalidate();
    }

    /**
     * 按下事件
     */
    @Override
    public void onDownEvent(float positionX, float positionY, float pressure) {
        judgeStatusAndIgnoreConditions();
        MmiLog.info(TAG, "onDownEvent, pressure: ", pressure, ", mCurrentTestState: ", mCurrentTestState);
        // Down time feeds ignoreChecking for the next event, and the ignore flag on the view is
        // cleared for the new press.
        mIgnoreStxTime = System.currentTimeMillis();
        mCanvasView.setTouchEventIgnored(false);

        if (mCanvasView.getCurrentCalibrateStatus() != MmiConstants.TP_PRESSURE_STATUS_FINISHED) {
            if (mCurrentTestState == MmiConstants.TP_PRESSURE_STATUS_CALIBRATING) {
                // checking X & Y的position是否正确
                if (!mCanvasView.isTouchedPointCurrentIdx(positionX, positionY)) {
                    setProcessFailed(MmiErrorCode.TP_PRESSURE_TOUCH_POINT_MISMATCH);
                    return;
                }
                // 校验校准点位置
                if (!checkPositionOfCal(mCanvasView.getCurrentCalibratePointIdx(), (int) positionX,
                        (int) positionY)) {
                    return;
                }
                // 开始当前点的校准
                mCanvasView.setCurrentCalibrateGatheringStatus(MmiConstants.TP_PRESSURE_GATHERING_STATUS_DOWN);
                // Calibration start is queued to the worker threads, so this returns at once; a
                // native failure comes back later as MSG_UPDATE_UI_FOR_FAIL.
                startCalibrateByIndex(mCanvasView.getCurrentCalibratePointIdx());
            }
            if (mCurrentTestState == MmiConstants.TP_PRESSURE_STATUS_VERIFYING) {
                // 开始当前点的验证
                mCanvasView.setCurrentCalibrateGatheringStatus(MmiConstants.TP_PRESSURE_GATHERING_STATUS_DOWN);
                // Verification start is likewise asynchronous; the matching stop and result check
                // run synchronously in onUpEvent.
                startVerifyByIndex(mCanvasView.getCurrentCalibratePointIdx());
            }
        }
    }

    @Override
    protected void addWindowFlags() {
        super.addWindowFlags();
        // Full-screen mode keeps the calibration points placed where the view expects to draw and
        // hit-test them.
        MmiCondition.setFullScreen(getWindow()); // 设置全屏
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any earlier result for this item is cleared before the support check, so a failure below
        // records a fresh result.
        MmiItemManager.clearTestResult(this);

        if (!mIsTpCalibrateSupported && !mIsApCalibrateSupported) {
            MmiLog.error(TAG, "onCreate, neither tp nor ap pressure is supported");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        // Worker threads exist only for supported back ends, and stopPressureCalibrate releases
        // exactly those.
        initProcessHandler(); // 初始化子线程

        // The larger of the two standing times decides whether the user must confirm; choosing the
        // negative button closes the activity without starting.
        long standing = getStandingOfCal();
        MmiLog.info(TAG, "onCreate, standing: ", standing);
        if (standing > 0) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(getTitle() + ", " + standing + getString(R.string.standing_time))
                    .setPositiveButton(R.string.start, (dialog, which) -> {
                        MmiLog.info(TAG, "onClick, initLayoutByStartType");
                        initLayoutByStartType(mStartType); // 初始化布局
                    })
                    .setNegativeButton(R.string.wait, (dialog, which) -> {
                        MmiLog.info(TAG, "onClick, finish");
                        finish();
                    })
                    .setCancelable(false)
                    .show();
        } else {
            initLayoutByStartType(mStartType); // 初始化布局
        }
    }

    /**
     * 测试时停止
     */
    @Override
    protected void stopTestItem() {
        // super.stopTestItem runs on every call, while the cleanup below runs once because of the
        // mIsTestStopped guard.
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        // Pending delayed starts and failure reports are dropped so a queued calibration start
        // cannot run after stopping.
        removeMessages();
        if (mMmiStartActionManager != null) {
            mMmiStartActionManager.unregisterScene(0, this);
        }

        // Detaching the listener and marking the view FINISHED stops later touch events from
        // reaching the native calls once the threads are gone.
        if (mCanvasView != null) {
            mCanvasView.setTouchEventListener(null);
            mCanvasView.setCurrentCalibrateStatus(MmiConstants.TP_PRESSURE_STATUS_FINISHED);
        }
        // Closes calibration on each supported back end and joins its worker thread, mirroring
        // initProcessHandler.
        stopPressureCalibrate(); // 停止测试并释放HandlerThread与Handler，与initProcessHandler对应
    }

    /**
     * 点击power事件
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // The test is stopped first, then the power-key failure code and message are recorded as
        // this item's result.
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.TP_PRESSURE_CALIBRATE_POWER_KEY_IS_PRESSED,
                getString(R.string.press_power_key_failed));
    }

    /**
     * 进入下一项
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Only a finished test returns RESULT_OK and closes; otherwise the user is told the item
        // is not complete.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, TpPressureCalibrateTest is finished.");
            stopTestItem();
            setResult(RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    /**
     * 初始化子线程
     */
    private void initProcessHandler() {
        MmiLog.info(TAG, "initProcessHandler, isTpCalibrateSupported: ", mIsTpCalibrateSupported,
                ", isApCalibrateSupported: ", mIsApCalibrateSupported);
        if (mIsTpCalibrateSupported) {
            initTpPressureHandler();
        }
        if (mIsApCalibrateSupported) {
            initApPressureHandler();
        }
    }

    /**
     * TP处理线程，封装了C的接口
     */
    private void initTpPressureHandler() {
        // Worker looper owned by this activity; it is quit and joined in releaseTpPressureHandler.
        mTpPressureProcessThread = new HandlerThread("MMI_PRESSURE_CALIBRATE_TEST_TP");
        mTpPressureProcessThread.start(); // 开启子线程，不参与UI操作
        mTpPressureProcessHandler = new Handler(mTpPressureProcessThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    MmiLog.error(TAG, "handleMessage from mTpPressureProcessHandler, msg is null");
                    return;
                }
                // The point index travels as the message object; a message without an Integer uses
                // index 0.
                int index = 0;
                if (msg.obj instanceof Integer) {
                    index = (Integer) msg.obj;
                }
                MmiLog.info(TAG, "handleMessage from mTpPressureProcessHandler, message id: ", msg.what,
                        ", index: ", index);
                switch (msg.what) {
                    case MSG_START_CALIBRATION_TP:
                        // A false return from the native call is reported to the main thread,
                        // which fails the test with a TP calibrate code.
                        if (!MmiNativeManager.setTpPressureCalibration(
                                MmiConstants.TP_PRESSURE_CALIBRATION_ACTION_START, index)) {
                            Message.obtain(mHandler, MSG_UPDATE_UI_FOR_FAIL,
                                    Integer.valueOf(MmiErrorCode.TP_PRESSURE_CALIBRATE_FAILED))
                                    .sendToTarget();
                        }
                        break;
                    case MSG_START_VERIFICATION_TP:
                        // First argument 0 starts verification for the point; stopVerifyByIndex
                        // passes 1 for the same call.
                        if (!MmiNativeManager.setTpPressureVerification(0, index)) {
                            Message.obtain(mHandler, MSG_UPDATE_UI_FOR_FAIL,
                                    Integer.valueOf(MmiErrorCode.TP_PRESSURE_VERIFY_FAILED))
                                    .sendToTarget();
                        }
                        break;
                    default:
                        MmiLog.error(TAG, "handleMessage from mTpPressureProcessHandler, "
                                + "do not support this message");
                        break;
                }
            }
        };
    }

    /**
     * AP处理线程，封装了C的接口
     */
    private void initApPressureHandler() {
        mApPressureProcessThread = new HandlerThread("MMI_PRESSURE_CALIBRATE_TEST_AP");
        mApPressureProcessThread.start(); // 开启子线程，不参与UI操作
        mApPressureProcessHandler = new Handler(mApPressureProcessThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    MmiLog.error(TAG, "handleMessage from mApPressureProcessHandler, msg is null");
                    return;
                }
                int index = 0;
                if (msg.obj instanceof Integer) {
                    index = (Integer) msg.obj;
                }
                MmiLog.info(TAG, "handleMessage from mApPressureProcessHandler, message id: ",
                        msg.what, ", index: ", index);
                switch (msg.what) {
                    case MSG_START_CALIBRATION_AP:
                        // Same command pattern as the TP worker, but success is checked against
                        // AP_PRESSURE_CMD_SUCCESS; the two trailing zeros are the unused
                        // coordinate slots.
                        if (MmiNativeManager.setExternApPressureCalibration(
                                AP_PRESSURE_CALIBRATE_CMD_START_CALIBRATE, index, 0, 0)
                                != AP_PRESSURE_CMD_SUCCESS) {
                            Message.obtain(mHandler, MSG_UPDATE_UI_FOR_FAIL,
                                    Integer.valueOf(MmiErrorCode.AP_PRESSURE_CALIBRATE_FAILED))
                                    .sendToTarget();
                        }
                        break;
                    case MSG_START_VERIFICATION_AP:
                        if (MmiNativeManager.setExternApPressureCalibration(
                                AP_PRESSURE_CALIBRATE_CMD_START_VERIFY, index, 0, 0)
                                != AP_PRESSURE_CMD_SUCCESS) {
                            Message.obtain(mHandler, MSG_UPDATE_UI_FOR_FAIL,
                                    Integer.valueOf(MmiErrorCode.AP_PRESSURE_VERIFY_FAILED))
                                    .sendToTarget();
                        }
                        break;
                    default:
                        MmiLog.error(TAG, "handleMessage from mApPressureProcessHandler, "
                                + "do not support this message");
                        break;
                }
            }
        };
    }

    /**
     * 根据启动方式初始化布局
     */
    private void initLayoutByStartType(int startType) {
        // Both modes share the entry layout; startType only changes the hint text, button
        // visibility and scene registration.
        setContentView(R.layout.tp_pressure_entry);
        Button actionButton = findViewById(R.id.start_button);
        TextView hintText = findViewById(R.id.start_hint);
        if (actionButton == null || hintText == null) {
            MmiLog.error(TAG, "initLayoutByStartType, actionButton or hintText is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        MmiLog.info(TAG, "initLayoutByStartType, startType: ", startType);
        // 点击开始按钮后开始校准
        actionButton.setOnClickListener(view -> {
            if (view == null) {
                MmiLog.error(TAG, "onClick, view is null");
                return;
            }
            startCalibration();
        });
        switch (startType) {
            case MmiConstants.START_TYPE_BUTTON: // 手动点击开始
                hintText.setText(R.string.start_hint);
                actionButton.setVisibility(View.VISIBLE);
                break;
            case MmiConstants.START_TYPE_AUTO_HALL: // 场景匹配后自动启动
                hintText.setText(R.string.tp_pressure_test_hint);
                actionButton.setVisibility(View.GONE);
                mMmiStartActionManager = MmiStartActionManager.getInstance(this);
                // Scene mode needs the sensor registration to succeed; on failure the manager is
                // cleared and the test fails with the hall-sensor code.
                if (!mMmiStartActionManager.registerScene(0, this)) {
                    mMmiStartActionManager.clear();
                    setProcessFailed(MmiErrorCode.TP_PRESSURE_CALIBRATE_HALL_SENSOR_IS_NULL);
                    return;
                }
                break;
            default:
                MmiLog.error(TAG, "initLayoutByStartType, do not support this start type");
                setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
                break;
        }
    }

    /**
     * 提示点开始循环执行
     */
    private void startCalibration() {
        // Replaces the entry layout with the calibration canvas and resets its point index, phase,
        // verify result and gathering state before any touch is accepted.
        setContentView(R.layout.tp_pressure_cal);
        mCanvasView = findViewById(R.id.CanvasView);
        if (mCanvasView == null) {
            MmiLog.error(TAG, "startCalibration, mCanvasView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        MmiLog.info(TAG, "startCalibration");
        mCanvasView.setCurrentCalibratePointIdx(0);
        mCanvasView.setCurrentCalibrateStatus(MmiConstants.TP_PRESSURE_STATUS_CALIBRATING);
        mCanvasView.setCurrentCalibrateVerifyStatus(MmiConstants.TP_PRESSURE_RESULT_IDLE);
        mCanvasView.setCurrentCalibrateGatheringStatus(MmiConstants.TP_PRESSURE_GATHERING_IDLE);

        // 创建保存Log的目录和TITLE
        int tpPressureSize = MmiPropertyManager.getTpPressureSensorArea(this) != null ? 1 : 6;
        initTpPressureLog(tpPressureSize);
        // Both back ends must open calibration mode; on failure startPressureCalibrate has already
        // failed the test and the listener is never attached.
        if (!startPressureCalibrate()) {
            return; // start tp and ap calibration
        }
        // Attached last, so touch callbacks start only once calibration is open on every supported
        // back end.
        mCanvasView.setTouchEventListener(this);
    }

    /**
     * 校验当前状态，如果不在范围则设置item失败
     */
    private void judgeStatusAndIgnoreConditions() {
        // Every touch callback re-reads the combined back-end state here, which also detects TP
        // and AP disagreeing.
        mCurrentTestState = getTestStatus(); // 获取TP与AP的状态
        // 状态为-103时表示连接出错
        if (mCurrentTestState == MmiConstants.TP_PRESSURE_STATUS_ERROR) {
            MmiLog.error(TAG, "judgeStatusAndIgnoreConditions, error connect");
            setProcessFailed(MmiErrorCode.TP_PRESSURE_GET_STATE_FAILED);
            return;
        }
        if (mCanvasView == null) {
            MmiLog.error(TAG, "judgeStatusAndIgnoreConditions, mCanvasView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return;
        }
        mCurrentTime = System.currentTimeMillis();
        // The ignore window is checked only after the first point; a hit just sets the view's
        // ignore flag and logs, and event handling continues.
        if (mCanvasView.getCurrentCalibratePointIdx() != 0
                && ignoreChecking(mIgnoreStxTime, mCurrentTime)) {
            // just warn and next step
            MmiLog.warn(TAG, "judgeStatusAndIgnoreConditions, checking ignore");
        }
    }

    /**
     * 判断是否处于忽略触摸事件的时间窗口内
     */
    private boolean ignoreChecking(long stxTime, long curTime) {
        if (mCanvasView == null) {
            MmiLog.error(TAG, "ignoreChecking, mCanvasView is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }
        MmiLog.info(TAG, "ignoreChecking, stxTime: ", stxTime, ", curTime: ", curTime);
        // Example: last down at 1000 ms and current event at 1300 ms gives 1000 + 500 - 1300 =
        // 200, so it is ignored; at 1600 ms it gives -100 and is not.
        if (stxTime + IGNORE_TIME_DELAY - curTime > 0) {
            mCanvasView.setTouchEventIgnored(true);
            return true;
        }
        mCanvasView.setTouchEventIgnored(false);
        return false;
    }

    /**
     * 初始化记录TP预压测试log的文件夹与文件TITLE
     */
    private void initTpPressureLog(int count) {
        MmiLog.info(TAG, "initTpPressureLog, count: ", count);
        // Creates index-aligned X, Y and Z buckets, one per point, then appends the header row to
        // the CSV.
        for (int idx = 0; idx < count; idx++) {
            mLogDataX.add(new ArrayList<>());
            mLogDataY.add(new ArrayList<>());
            mLogDataZ.add(new ArrayList<>());
        }
        writeDataToFile(TP_PRESSURE_LOG_TITLE);
    }

    /**
     * 获取保存log的文件夹
     */
    private String getTpPressureLogPath() {
        // Stays empty when the canonical path cannot be resolved, which makes writeDataToFile skip
        // writing.
        String path = "";
        try {
            StringBuilder builder = new StringBuilder(
                    Environment.getExternalStorageDirectory().getCanonicalPath());
            builder.append(File.separator).append(STORAGE_PARENT_HONOR_SYSTEM_DIR)
                   .append(File.separator).append(STORAGE_SUB_PATH_LOG)
                   .append(TP_SUB_PATH);
            path = builder.toString();
            MmiLog.info(TAG, "getTpPressureLogPath, path: ", path);
        } catch (IOException e) {
            MmiLog.error(TAG, "getTpPressureLogPath, error");
        }
        return path;
    }

    /**
     * 将Log数据写入对应Path的File中
     */
    private void writeDataToFile(String content) {
        MmiLog.info(TAG, "writeDataToFile, content: ", content);
        String pressureLogPath = getTpPressureLogPath();
        if (TextUtils.isEmpty(pressureLogPath)) {
            MmiLog.error(TAG, "writeDataToFile, pressureLogPath is empty");
            return;
        }
        File file = new File(pressureLogPath);
        try {
            // Directory creation failure is only logged; the append below is still attempted.
            if (!file.exists()) {
                boolean isSuccess = file.mkdirs(); // logs directory
                MmiLog.info(TAG, "writeDataToFile, make directory success: ", isSuccess);
            }
        } catch (SecurityException e) {
            MmiLog.error(TAG, "writeDataToFile, occurs error: not allowed");
        }
        // Third argument true appends, so each header and data row adds to the existing CSV.
        MmiFileUtil.writeFile(pressureLogPath + TP_PRESSURE_LOGFILE, content, true);
    }

    /**
     * 将Log数据保存到数组中，用于后续数据处理
     */
    private void setPressureLog(int pointIndex, float valueX, float valueY, float valueZ) {
        addLogDataInfo(mLogDataX, pointIndex, valueX);
        addLogDataInfo(mLogDataY, pointIndex, valueY);
        addLogDataInfo(mLogDataZ, pointIndex, valueZ);
    }

    private void addLogDataInfo(ArrayList<ArrayList<Float>> arrayLists, int index, float value) {
        // Out-of-range indexes are dropped silently, which bounds logging to the buckets created
        // in initTpPressureLog.
        if (arrayLists == null || index < 0 || index >= arrayLists.size()) {
            return;
        }
        List<Float> items = arrayLists.get(index);
        if (items != null) {
            items.add(value);
        }
    }

    /**
     * 计算各点数据的均值并写入log文件
     */
    private void saveDiffValues() {
        // One averaged row per point bucket, taken from the samples logged during verification.
        for (int index = 0; index < mLogDataZ.size(); index++) {
            int validCount = 0;
            float sumX = 0;
            float sumY = 0;
            float sumZ = 0;
            int startIdx = START_X_DATA;
            // Example: 75 samples gives an end of 75 - 10 = 65, averaging indexes 61 to 64; 100
            // samples averages 61 to 79; 71 or fewer yields no samples and no row.
            int endIdx = mLogDataZ.get(index).size() < END_X_DATA
                    ? mLogDataZ.get(index).size() - DATA_Z_OFFSET
                    : END_X_DATA;
            for (int i = startIdx; i < endIdx; i++) {
                // Returning here ends the whole method, so later points get no row if X, Y and Z
                // sample counts disagree.
                if (index >= mLogDataX.size() || index >= mLogDataY.size()
                        || index >= mLogDataZ.size()) {
                    return;
                }
                if (i >= mLogDataX.get(index).size() || i >= mLogDataY.get(index).size()
                        || i >= mLogDataZ.get(index).size()) {
                    return;
                }
                sumX += mLogDataX.get(index).get(i);
                sumY += mLogDataY.get(index).get(i);
                sumZ += mLogDataZ.get(index).get(i);
                validCount++;
            }
            if (validCount != 0) {
                // X and Y averages are cast to int, truncating the decimal part; Z keeps up to two
                // decimals, so 3.14159 is written as 3.14 and 12.0 as 12.
                int averageX = (int) (sumX / validCount);
                int averageY = (int) (sumY / validCount);
                DecimalFormat format = new DecimalFormat("0.##");
                String averageZ = format.format(sumZ / validCount);
                String logValues = averageX + ", " + averageY + ", " + averageZ
                        + System.lineSeparator();
                writeDataToFile(logValues);
            }
        }
    }

    private void goToDisplayPass() {
        MmiLog.info(TAG, "goToDisplayPass");
        // In scene mode the sensor condition must still hold at the end; if it no longer holds,
        // the test fails instead of passing.
        if (mStartType == MmiConstants.START_TYPE_AUTO_HALL
                && !mMmiStartActionManager.isSensorStateSatisfied(0)) {
            MmiLog.error(TAG, "goToDisplayPass, hall value mismatched");
            setProcessFailed(MmiErrorCode.TP_PRESSURE_CALIBRATE_HALL_VALUE_MISMATCHED);
            return;
        }
        if (mCanvasView != null) {
            mCanvasView.setCurrentCalibrateStatus(MmiConstants.TP_PRESSURE_STATUS_FINISHED);
            mCanvasView.setCurrentCalibrateVerifyStatus(MmiConstants.TP_PRESSURE_RESULT_PASS);
            mCanvasView.postInvalidate(); // 刷新界面
        }
        // The finished flag is set before startNextTestItem, which checks it to decide between
        // closing with RESULT_OK and showing the incomplete toast.
        MmiItemManager.setTestFinished(); // 设置测试完成标志
        startNextTestItem(); // 进入下一个测试项目
    }

    /**
     * 删除所有的消息
     */
    private void removeMessages() {
        MmiLog.info(TAG, "removeMessages");
        // Only main-thread messages are removed here; worker queues are cleared when their threads
        // are released.
        mHandler.removeMessages(MSG_START_CALIBRATION);
        mHandler.removeMessages(MSG_UPDATE_UI_FOR_FAIL);
    }

    /**
     * 出错时停止测试并设置失败结果
     */
    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        // Stopping comes before recording the error, so cleanup runs on the first failure and
        // later failures only write their result.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }

    /**
     * For pressure calibration, get standing time
     */
    private long getStandingOfCal() {
        // Both start at -1 so an unsupported side cannot raise the maximum.
        long standingTp = DEFAULT_STANDING_TIME;
        long standingAp = DEFAULT_STANDING_TIME;
        if (mIsTpCalibrateSupported) {
            standingTp = MmiNativeManager.getTpPressureWaitingTime();
        }
        if (mIsApCalibrateSupported) {
            standingAp = MmiNativeManager.setExternApPressureCalibration(
                    AP_PRESSURE_CALIBRATE_CMD_GET_STANDING, 0, 0, 0);
        }
        MmiLog.info(TAG, "getStandingOfCal, standingTp: ", standingTp,
                ", standingAp: ", standingAp);
        // Example: TP reports 30 and AP is unsupported at -1, so 30 is returned and the dialog
        // shows 30 followed by the standing-time text.
        return Math.max(standingTp, standingAp);
    }

    /**
     * 开启TP与AP预压校准
     */
    private boolean startPressureCalibrate() {
        MmiLog.info(TAG, "startPressureCalibrate");
        // TP is opened before AP; if TP fails, AP is never opened for this run.
        if (mIsTpCalibrateSupported
                && !MmiNativeManager.controlTpPressureCalibMode(MmiConstants.TP_PRESSURE_CALIBRATION_ACTION_START)) {
            MmiLog.error(TAG, "startPressureCalibrate, start tp pressure calibrate fail");
            setProcessFailed(MmiErrorCode.TP_PRESSURE_CALIBRATE_FAILED);
            return false;
        }
        if (mIsApCalibrateSupported
                && (MmiNativeManager.setExternApPressureCalibration(
                AP_PRESSURE_CALIBRATE_CMD_OPEN_CALIBRATE, 0, 0, 0) != AP_PRESSURE_CMD_SUCCESS)) {
            MmiLog.error(TAG, "startPressureCalibrate, start ap pressure calibrate fail");
            setProcessFailed(MmiErrorCode.AP_PRESSURE_CALIBRATE_FAILED);
            return false;
        }
        return true;
    }

    /**
     * 释放TP handler
     */
    private void releaseTpPressureHandler() {
        MmiLog.info(TAG, "releaseTpPressureHandler");
        if (mTpPressureProcessThread != null) {
            // quitSafely lets messages already due run before the looper exits, and join waits for
            // that, so an in-progress native start finishes before cleanup continues.
            mTpPressureProcessThread.quitSafely();
            try {
                mTpPressureProcessThread.join();
                mTpPressureProcessThread = null;
                if (mTpPressureProcessHandler != null) {
                    // Messages still queued for later on the handler are removed and the
                    // references cleared, so a repeated release finds nothing left.
                    mTpPressureProcessHandler.removeMessages(MSG_START_CALIBRATION_TP);
                    mTpPressureProcessHandler.removeMessages(MSG_START_VERIFICATION_TP);
                    mTpPressureProcessHandler = null;
                }
            } catch (InterruptedException e) {
                MmiLog.error(TAG, "releaseTpPressureHandler, thread interrupted error");
            }
        }
    }

    /**
     * 释放AP handler
     */
    private void releaseApPressureHandler() {
        MmiLog.info(TAG, "releaseApPressureHandler");
        if (mApPressureProcessThread != null) {
            mApPressureProcessThread.quitSafely();
            try {
                mApPressureProcessThread.join();
                mApPressureProcessThread = null;
                if (mApPressureProcessHandler != null) {
                    mApPressureProcessHandler.removeMessages(MSG_START_CALIBRATION_AP);
                    mApPressureProcessHandler.removeMessages(MSG_START_VERIFICATION_AP);
                    mApPressureProcessHandler = null;
                }
            } catch (InterruptedException e) {
                MmiLog.error(TAG, "releaseApPressureHandler, thread interrupted error");
            }
        }
    }

    /**
     * 关闭TP与AP预压校准并释放子线程
     */
    private void stopPressureCalibrate() {
        MmiLog.info(TAG, "stopPressureCalibrate");
        // Stop Tp Calibration
        if (mIsTpCalibrateSupported) {
            // Calibration mode is closed before the worker is released; the return value is not
            // checked, so release proceeds either way.
            MmiNativeManager.controlTpPressureCalibMode(MmiConstants.TP_PRESSURE_CALIBRATION_ACTION_STOP);
            releaseTpPressureHandler();
        }
        // Stop Ap Calibration
        if (mIsApCalibrateSupported) {
            MmiNativeManager.setExternApPressureCalibration(
                    AP_PRESSURE_CALIBRATE_CMD_CLOSE_CALIBRATE, 0, 0, 0);
            releaseApPressureHandler();
        }
    }

    /**
     * 获取TP & AP预压校准的状态
     */
    private int getTestStatus() {
        MmiLog.info(TAG, "getTestStatus");
        // Unsupported sides keep the error status, which becomes the result when neither side is
        // supported.
        int testStateTp = MmiConstants.TP_PRESSURE_STATUS_ERROR;
        int testStateAp = MmiConstants.TP_PRESSURE_STATUS_ERROR;
        if (mIsTpCalibrateSupported) {
            testStateTp = MmiNativeManager.getTpPressureStatus();
        }
        if (mIsApCalibrateSupported) {
            testStateAp = MmiNativeManager.setExternApPressureCalibration(
                    AP_PRESSURE_CALIBRATE_CMD_GET_STATE, 0, 0, 0);
        }
        // TP与AP都支持时，两者状态一致才有效，否则视为连接错误
        int testState = MmiConstants.TP_PRESSURE_STATUS_ERROR;
        // Example: TP and AP both report calibrating, giving calibrating; if one reports verifying
        // while the other still reports calibrating, the result is the error status and the next
        // touch fails the test.
        if (mIsTpCalibrateSupported && mIsApCalibrateSupported) {
            if (testStateTp != testStateAp) {
                testState = MmiConstants.TP_PRESSURE_STATUS_ERROR;
            } else {
                testState = testStateTp;
            }
        } else if (mIsTpCalibrateSupported) {
            testState = testStateTp;
        } else if (mIsApCalibrateSupported) {
            testState = testStateAp;
        }
        return testState;
    }

    /**
     * 检查位置的X和Y坐标。
     */
    private boolean checkPositionOfCal(int index, int positionX, int positionY) {
        MmiLog.info(TAG, "checkPositionOfCal, index: ", index,
                ", positionX: ", positionX, ", positionY: ", positionY);
        // 校验TP校准点位置
        if (mIsTpCalibrateSupported && MmiNativeManager.checkTpPressureCalibPosition(index,
                positionX, positionY) != TP_PRESSURE_CMD_SUCCESS) {
            MmiLog.error(TAG, "checkPositionOfCal, check position of cal fail");
            setProcessFailed(MmiErrorCode.TP_PRESSURE_TOUCH_POINT_MISMATCH);
            return false;
        }
        // 校验AP校准点位置
        if (mIsApCalibrateSupported && MmiNativeManager.setExternApPressureCalibration(
                AP_PRESSURE_CALIBRATE_CMD_CHECK_POSITION, index, positionX, positionY)
                != AP_PRESSURE_CMD_SUCCESS) {
            MmiLog.error(TAG, "checkPositionOfCal, set calibrate ap pressure fail");
            setProcessFailed(MmiErrorCode.AP_PRESSURE_TOUCH_POINT_MISMATCH);
            return false;
        }
        return true;
    }

    /**
     * 开始校准指定索引处的点。
     */
    private void startCalibrateByIndex(int index) {
        MmiLog.info(TAG, "startCalibrateByIndex, index: ", index);
        // The same index is sent to both workers, which run independently, so TP and AP start
        // without waiting on each other.
        if (mIsTpCalibrateSupported) {
            Message.obtain(mTpPressureProcessHandler, MSG_START_CALIBRATION_TP,
                    Integer.valueOf(index)).sendToTarget();
        }
        if (mIsApCalibrateSupported) {
            Message.obtain(mApPressureProcessHandler, MSG_START_CALIBRATION_AP,
                    Integer.valueOf(index)).sendToTarget();
        }
    }

    /**
     * 停止指定索引处的校准
     */
    private boolean stopCalibrateByIndex(int index) {
        MmiLog.info(TAG, "stopCalibrateByIndex, index: ", index);
        // TP stop runs before AP stop; a TP failure leaves AP's calibration for this point
        // unstopped until stopPressureCalibrate closes AP calibration mode.
        if (mIsTpCalibrateSupported && !MmiNativeManager.setTpPressureCalibration(
                MmiConstants.TP_PRESSURE_CALIBRATION_ACTION_STOP, index)) {
            MmiLog.error(TAG, "stopCalibrateByIndex, stop calibrate fail");
            setProcessFailed(MmiErrorCode.TP_PRESSURE_CALIBRATE_FAILED);
            return false;
        }
        if (mIsApCalibrateSupported && MmiNativeManager.setExternApPressureCalibration(
                AP_PRESSURE_CALIBRATE_CMD_STOP_CALIBRATE, index, 0, 0)
                != AP_PRESSURE_CMD_SUCCESS) {
            MmiLog.error(TAG, "stopCalibrateByIndex, set calibrate ap pressure fail");
            setProcessFailed(MmiErrorCode.AP_PRESSURE_CALIBRATE_FAILED);
            return false;
        }
        return true;
    }

    /**
     * 开始指定索引处的验证
     */
    private void startVerifyByIndex(int index) {
        MmiLog.info(TAG, "startVerifyByIndex, index: ", index);
        if (mIsTpCalibrateSupported) {
            Message.obtain(mTpPressureProcessHandler, MSG_START_VERIFICATION_TP,
                    Integer.valueOf(index)).sendToTarget();
        }
        if (mIsApCalibrateSupported) {
            Message.obtain(mApPressureProcessHandler, MSG_START_VERIFICATION_AP,
                    Integer.valueOf(index)).sendToTarget();
        }
    }

    /**
     * 停止指定索引处的验证
     */
    private boolean stopVerifyByIndex(int index) {
        MmiLog.info(TAG, "stopVerifyByIndex, index: ", index);
        // Argument 1 stops verification, matching the 0 used to start it on the worker thread.
        if (mIsTpCalibrateSupported && !MmiNativeManager.setTpPressureVerification(1, index)) {
            MmiLog.error(TAG, "stopVerifyByIndex, stop verify fail");
            setProcessFailed(MmiErrorCode.TP_PRESSURE_VERIFY_FAILED);
            return false;
        }
        if (mIsApCalibrateSupported && MmiNativeManager.setExternApPressureCalibration(
                AP_PRESSURE_CALIBRATE_CMD_STOP_VERIFY, index, 0, 0) != AP_PRESSURE_CMD_SUCCESS) {
            MmiLog.error(TAG, "stopVerifyByIndex, set calibrate ap pressure fail");
            setProcessFailed(MmiErrorCode.AP_PRESSURE_VERIFY_FAILED);
            return false;
        }
        return true;
    }

    /**
     * 检查指定索引处的验证结果
     */
    private boolean checkVerifyResultByIndex(int index) {
        MmiLog.info(TAG, "checkVerifyResultByIndex, index: ", index);
        if (mIsTpCalibrateSupported) {
            // The TP result is stored on the view for the current point before the NG check, so a
            // failing point is drawn with its result.
            int verifyResultTp = MmiNativeManager.getTpPressureVerifyResult(index);
            mCanvasView.setCalibrateVerificationResult(mCanvasView.getCurrentCalibratePointIdx(),
                    verifyResultTp);
            if (verifyResultTp == MmiConstants.TP_PRESSURE_RESULT_NG) {
                MmiLog.error(TAG, "checkVerifyResultByIndex, verifyResultTp: ", verifyResultTp);
                setProcessFailed(MmiErrorCode.TP_PRESSURE_VERIFY_FAILED);
                return false;
            }
        }

        if (mIsApCalibrateSupported) {
            // AP has no result code of its own here; NG is assumed unless the check-verify command
            // returns success.
            int verifyResultAp = MmiConstants.TP_PRESSURE_RESULT_NG;
            if (MmiNativeManager.setExternApPressureCalibration(
                    AP_PRESSURE_CALIBRATE_CMD_CHECK_VERIFY, index, 0, 0) == AP_PRESSURE_CMD_SUCCESS) {
                verifyResultAp = MmiConstants.TP_PRESSURE_RESULT_PASS;
            }
            // Both back ends write to the same view slot, so when both are supported the AP result
            // replaces the TP result on screen.
            mCanvasView.setCalibrateVerificationResult(mCanvasView.getCurrentCalibratePointIdx(),
                    verifyResultAp);
            if (verifyResultAp == MmiConstants.TP_PRESSURE_RESULT_NG) {
                MmiLog.error(TAG, "checkVerifyResultByIndex, verifyResultAp: ", verifyResultAp);
                setProcessFailed(MmiErrorCode.AP_PRESSURE_VERIFY_FAILED);
                return false;
            }
        }
        return true;
    }
}
