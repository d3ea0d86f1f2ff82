/*
 * Runs a factory test of reverse wireless charging into a stylus and/or keypad, one configured
 * item at a time. onCreate builds the ordered item list, and startChargeTest sets up the screen
 * and a hall-sensor listener for the selected item. Sensor events record whether the expected
 * accessory is present and drive writes of "0" then "1" or "2" to the wireless_tx_test power node
 * through the Handler. A button click starts a once-a-second poll that reads the node back until
 * it reports success or the retry limit fails the item. stopTestItem and setTestFailed cancel
 * every pending message and turn the node output off.
 */
package com.hihonor.mmitest.items.battery;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 此类用于测试无线反向充电
 */
public class AccessoryEquipmentWirelessChargeTest extends BaseActivity {
    /**
     * 当前类名
     */
    private static final String TAG = "AccessoryEquipmentWirelessChargeTest";

    /**
     * 写充电属性节点值无效ID
     */
    private static final int CHARGE_ID_ERROR = -1;

    /**
     * 键盘ID
     */
    private static final String DEVICE_KEYPAD = "2";

    /**
     * 触控笔ID
     */
    private static final String DEVICE_STYLUS = "1";

    /**
     * 没有外设ID
     */
    private static final String NO_DEVICE = "0";

    /**
     * 设置键盘无线充电值
     */
    private static final int KEYPAD_WIRELESS_CHARGE = 1;

    /**
     * 设置触控笔无线充电值
     */
    private static final int STYLUS_WIRELESS_CHARGE = 0;

    /**
     * 充电器属性节点文件
     */
    private static final String CHECKING_KEYPAD_CHARGE_NODE = "wireless_tx_test";

    /**
     * 触控笔测试序号
     */
    private static final int CURRENT_TEST_CASE = 0;

    /**
     * 键盘测试序号
     */
    private static final int PREVIOUS_TEST_CASE = 1;

    /**
     * 下一个测试项
     */
    private static final int NEXT_TEST_CASE = 2;

    /**
     * 测试项列表初始容量
     */
    private static final int TEST_CASE_LIST_CAPACITY = 3;

    /**
     * 轮询次数
     */
    private static final int MAX_TRY_COUNT = 20;

    /**
     * 轮询消息id
     */
    private static final int MSG_CHECK_CHARGE_TEST_RESULT = 0;

    /**
     * 打开键盘充电消息 id
     */
    private static final int MSG_OPEN_KEYPAD_CHARGE = 1;

    /**
     * 打开触控笔充电消息 id
     */
    private static final int MSG_OPEN_STYLUS_CHARGE = 2;

    /**
     * 关闭外设测试消息 id
     */
    private static final int MSG_CLOSE_CHARGE = 3;

    /**
     * 轮询间隔时间（毫秒）
     */
    private static final long CHECK_CHARGER_RESULT_DELAY_TIME = 1000;

    /**
     * Node value that counts as a pass; mSuccessCodes is indexed by the current item, and both
     * entries hold 160, so stylus and keypad accept the same reading.
     */
    private static final int KEYPAD_STATE_SUCCESS = 160;

    private static final int STYLUS_STATE_SUCCESS = 160;

    /**
     * Hall sensor reading expected for the keypad. initTestParameter maps it to the keypad item,
     * and onSensorChanged compares readings against it.
     */
    private static final int HALL_KEYPAD_DEVICE_NO = 4;

    private static final int HALL_STYLUS_DEVICE_NO = 16;

    private static final String HN_DEVICE_NO = "DEVICENO";

    private static final String HN_DEVICE_STATE = "DEVICESTATE";

    private static final String HN_DEVICE_STATE_CONNECT = "CONNECTED";

    /**
     * 测试是否已经结束
     */
    private boolean mIsTestStopped = false;

    /**
     * Last hall sensor reading, truncated to int and clamped to 0 when negative.
     */
    private int mEventValue = 0;

    private int mTestValue = 0;

    private SensorManager mSensorManager = null;

    private String mSensorInfo = null;

    private int[] mTestPoles = null;

    private String[] mTestPoleValues = null;

    /**
     * Maps an item ID (0 stylus, 1 keypad) to the hall reading that item expects; only configured
     * items get an entry.
     */
    private SparseIntArray mCurrentDeviceArray = new SparseIntArray();

    /**
     * Ordered item IDs to run, built by initTestParameter: stylus first, then keypad, each only if
     * that item is configured.
     */
    private List<Integer> mTestCaseList = new ArrayList<>(TEST_CASE_LIST_CAPACITY);

    private int[] mSuccessCodes = {KEYPAD_STATE_SUCCESS, STYLUS_STATE_SUCCESS};

    /**
     * 用于标识mTestCaseList中的索引值，用于切换上一测试项和下一测试项
     */
    private int mCurrentTestIndex = 0;

    /**
     * 从mTestCaseList中得到的数据，每次的值要么为键盘充电，要么为触控笔充电
     */
    private int mCurrentTestItem = CHARGE_ID_ERROR;

    /**
     * 查测次数
     */
    private int mTestCount = 0;

    /**
     * 设备ID DEVICENO
     */
    private int mDeviceNumber = 0;

    /**
     * Makes stopTestItem run its cleanup once per run; startChargeTest clears it again.
     */
    private boolean mIsNeedStop = false;

    /**
     * Set by the sensor listener; a pass in checkChargeTestResult needs this true together with
     * the success value.
     */
    private boolean mIsValidDevice = false;

    private TextView mTextView = null;

    private Button mTestButton = null;

    /**
     * Handler created during activity construction, so every message below runs on that thread.
     * Open messages are sent with a delay after a close, so the node goes to "0" before the new
     * device value.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_CHECK_CHARGE_TEST_RESULT:
                    // The hint shows the retry count before checkChargeTestResult increments it,
                    // so the first poll shows 0.
                    updateHintText(String.format(Locale.ENGLISH, getString(R.string.test_time_count), mTestCount));
                    checkChargeTestResult();
                    break;
                case MSG_OPEN_STYLUS_CHARGE:
                    MmiNativeManager.setPowerState(CHECKING_KEYPAD_CHARGE_NODE, DEVICE_STYLUS);
                    break;
                case MSG_OPEN_KEYPAD_CHARGE:
                    MmiNativeManager.setPowerState(CHECKING_KEYPAD_CHARGE_NODE, DEVICE_KEYPAD);
                    break;
                case MSG_CLOSE_CHARGE:
                    MmiNativeManager.setPowerState(CHECKING_KEYPAD_CHARGE_NODE, NO_DEVICE);
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage, Illegal message id");
                    break;
            }
        }
    };

    /**
     * 传感器事件监听器
     */
    private SensorEventListener mEventListener = new SensorEventListener() {
        // Runs on every hall sensor change while the test is active, and sets both the presence
        // flag and the power node state.
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mIsTestStopped) {
                MmiLog.error(TAG, "onSensorChanged ignore, test has stopped");
                return;
            }

            if (event == null || event.values == null || event.values.length <= 0) {
                MmiLog.error(TAG, "onSensorChanged fail, invalid event");
                return;
            }

            mEventValue = (int) event.values[0];
            MmiLog.info(TAG, "onSensorChanged, value: ", mEventValue);
            // Negative readings are treated as 0 so they can never match an expected device
            // number.
            if (mEventValue < 0) {
                mEventValue = 0;
            }

            // Compares against the reading expected for the current item. For example, with the
            // stylus item (0) selected, only a reading of 16 sets the flag.
            if (mEventValue == mCurrentDeviceArray.get(mCurrentTestItem)) {
                mIsValidDevice = true;
            } else {
                mIsValidDevice = false;
            }

            // Whatever item is selected, a stylus or keypad reading resets the node to "0" now and
            // writes that device's value one second later.
            if (mEventValue == HALL_STYLUS_DEVICE_NO) {
                mHandler.sendEmptyMessage(MSG_CLOSE_CHARGE);
                mHandler.sendEmptyMessageDelayed(MSG_OPEN_STYLUS_CHARGE, CHECK_CHARGER_RESULT_DELAY_TIME);
            } else if (mEventValue == HALL_KEYPAD_DEVICE_NO) {
                mHandler.sendEmptyMessage(MSG_CLOSE_CHARGE);
                mHandler.sendEmptyMessageDelayed(MSG_OPEN_KEYPAD_CHARGE, CHECK_CHARGER_RESULT_DELAY_TIME);
            } else {
                MmiLog.info(TAG, "onSensorChanged, other value do not deal with!");
            }

            MmiLog.info(TAG, "onSensorChanged, mEventValue: ",
                mEventValue + " mIsValidDevice: " + mIsValidDevice);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * 系统调用的oncreate方法
     *
     * @param savedInstanceState 状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nothing is shown when the list is empty, because startChargeTest would otherwise index
        // an empty list.
        super.onCreate(savedInstanceState);

        // initTestParameter returns true on every path, so the size check is what stops setup when
        // neither item is configured.
        if (!initTestParameter() || mTestCaseList.size() <= 0) {
            MmiLog.error(TAG, "onCreate, initTestParameter is failed");
            return;
        }

        MmiLog.info(TAG, "onCreate, initTestParameter is ok");
        startChargeTest();
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();

        // Repeated calls (failure paths, key handling, finishing) do the cleanup only once per
        // run.
        if (mIsNeedStop) {
            MmiLog.warn(TAG, "stopTestItem, Test item has been stopped");
            return;
        }

        mIsNeedStop = true;
        mTestCount = 0;

        // 清除轮询的action
        mHandler.removeMessages(MSG_CHECK_CHARGE_TEST_RESULT);
        // Pending open messages are removed before the node is written "0", so a delayed open
        // cannot turn output back on after the stop.
        mHandler.removeMessages(MSG_OPEN_STYLUS_CHARGE);
        mHandler.removeMessages(MSG_OPEN_KEYPAD_CHARGE);
        mHandler.removeMessages(MSG_CLOSE_CHARGE);
        // 关闭反向充电输出
        MmiNativeManager.setPowerState(CHECKING_KEYPAD_CHARGE_NODE, NO_DEVICE);
        // Sensor unregistration has its own flag, which also makes onSensorChanged ignore late
        // events.
        if (mIsTestStopped) {
            MmiLog.info(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }
        mIsTestStopped = true;
        unRegisterSensor();
    }

    /**
     * 按下power键时，判定当前测试项失败
     */
    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Picks the error code that matches the accessory under test; with no valid item selected
        // it only logs.
        switch (mCurrentTestItem) {
            case CURRENT_TEST_CASE:
                setTestFailed(MmiErrorCode.STYLUS_EQUIPMENT_WIRELESS_CHARGE_POWER_KEY_IS_PRESSED,
                    getString(R.string.press_power_key_failed));
                break;
            case PREVIOUS_TEST_CASE:
                setTestFailed(MmiErrorCode.KEYPAD_EQUIPMENT_WIRELESS_CHARGE_POWER_KEY_IS_PRESSED,
                    getString(R.string.press_power_key_failed));
                break;
            default:
                MmiLog.error(TAG, "pressPowerKeyDown, not support this accessory type");
                break;
        }
    }

    /**
     * 在点击测试成功后会执行此方法
     */
    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        // Continues only if the current item was marked finished, as checkChargeTestResult does on
        // a pass; otherwise the user sees a reminder toast.
        if (MmiItemManager.isTestFinished()) {
            // 进入下一个测试项
            mCurrentTestIndex = getTestCase(NEXT_TEST_CASE);
            MmiLog.info(TAG, "startNextTestItem, mCurrentAccessoryId: ", mCurrentTestIndex);

            // 没有下一个测试项时结束测试
            if (mCurrentTestIndex == CHARGE_ID_ERROR) {
                stopTestItem();
                setResult(CHARGE_ID_ERROR);
                finish();
            } else {
                // 取消查测
                mHandler.removeMessages(MSG_CHECK_CHARGE_TEST_RESULT);

                startChargeTest();
            }
        } else {
            // 弹出toast 提示当前项目还未通过
            showUncompletedToast();
        }
    }

    /**
     * 按键按下时的回调
     *
     * @param keyCode 按键码
     * @param event   按键事件
     * @return boolean true 表示按键被消费，false 表示不消费
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MmiLog.info(TAG, "onKeyDown, keyCode: ", keyCode);

        // 事件为空或为重复按键时，不处理
        if (event == null || event.getRepeatCount() > 0) {
            return true;
        }
        // Volume-up goes back one item. For example, with list [0, 1] at position 1, it restarts
        // the test on the stylus item 0.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 切换到上一个测试项
            mCurrentTestItem = getTestCase(PREVIOUS_TEST_CASE);
            MmiLog.info(TAG, "onKeyDown, mCurrentAccessoryId: ", mCurrentTestItem);
            // On -1 there is no earlier item, so the output is stopped and the key is passed to
            // the base class.
            if (mCurrentTestItem != CHARGE_ID_ERROR) {
                // 查测前，先取消之前的轮询查测
                mHandler.removeMessages(MSG_CHECK_CHARGE_TEST_RESULT);
                // 执行查测
                startChargeTest();
                return true;
            } else {
                // 没有上一个测试项，停止当前测试
                MmiLog.info(TAG, "onKeyDown, charge test finished, go to the previous test");
                stopTestItem();
            }
        }

        // Other keys and the volume-up case with no earlier item are handled by the base activity.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 开始测试项的准备工作，置变量为缺省值
     */
    private boolean initTestParameter() {
        MmiLog.info(TAG, "initTestParameter");

        // 关闭反向充电输出
        MmiNativeManager.setPowerState(CHECKING_KEYPAD_CHARGE_NODE, "0");

        // 根据已配置的测试项生成测试列表
        mTestCaseList.clear();
        mCurrentDeviceArray.clear();
        // Item order follows the order of these checks, so when both are configured the stylus
        // always comes first.
        if (MmiItemManager.isExistTestItem(getString(R.string.stylus_equipment_wireless_charge_test))) {
            mTestCaseList.add(CURRENT_TEST_CASE);
            mCurrentDeviceArray.put(CURRENT_TEST_CASE, HALL_STYLUS_DEVICE_NO);
        }

        if (MmiItemManager.isExistTestItem(getString(R.string.keypad_equipment_wireless_charge_test))) {
            mTestCaseList.add(PREVIOUS_TEST_CASE);
            mCurrentDeviceArray.put(PREVIOUS_TEST_CASE, HALL_KEYPAD_DEVICE_NO);
        }

        // 选择测试时的默认测试项
        if (MmiItemManager.isFromPreviousTest()) {
            mCurrentTestIndex = 0;
        } else {
            mCurrentTestIndex = mTestCaseList.size() - 1;
        }

        MmiLog.info(TAG, "initTestParameter mCurrentTestIndex: ", mCurrentTestIndex);

        return true;
    }

    /**
     * 注册传感器服务
     */
    private boolean registerSensor() {
        MmiLog.info(TAG, "registerSensor");

        // 获取传感器服务
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            MmiLog.error(TAG, "registerSensor fail, mSensorManager is null");
            return false;
        }

        // 65538 为厂商自定义的霍尔传感器类型
        List<Sensor> sensors = mSensorManager.getSensorList(65538);
        if (MmiCommonUtil.isListEmpty(sensors)) {
            MmiLog.error(TAG, "registerSensor fail, sensors is empty");
            return false;
        }

        // Listens only to the first sensor of that type, at UI rate. Callbacks arrive on the main
        // thread because no Handler is given.
        mSensorManager.registerListener(mEventListener, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
        return true;
    }

    /**
     * 开始当前测试项：重置状态、更新界面并注册传感器
     */
    private void startChargeTest() {
        MmiLog.info(TAG, "startChargeTest");
        // Resets the per-run state so a restarted or switched item starts with no retries, no
        // detected device and stop allowed again.
        mIsNeedStop = false;
        mTestCount = 0;
        mDeviceNumber = 0;
        mIsValidDevice = false;
        // Drops any earlier listener before registering a new one, so switching items never leaves
        // two listeners.
        unRegisterSensor();

        // 设置当前项ID
        mCurrentTestItem = mTestCaseList.get(mCurrentTestIndex);
        MmiLog.info(TAG, "startChargeTest" + mCurrentTestItem);

        updateLayout();

        // Sets the hint and title before sensor events can arrive, and fails the test for an item
        // that is neither stylus nor keypad.
        clearAccessoryWirelessChargeTestResult();
        mIsTestStopped = false;
        // A failed registration only logs. The run continues, but mIsValidDevice stays false, so
        // polling can only end in a timeout.
        if (!registerSensor()) {
            MmiLog.error(TAG, "startChargeTest initTestParameter fail, register fail");
        }
    }

    /**
     * 更新页面布局
     */
    private void updateLayout() {
        // 设置布局
        setContentView(R.layout.accessory_wireless_charge_test);
        // The layout is inflated again on every start, so the view fields are refreshed each time
        // and any earlier click handler is dropped.
        mTextView = findViewById(R.id.wireless_reverse_test_hint);
        if (mTextView == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }

        Button button = findViewById(R.id.test_button);
        mTestButton = button;
        if (mTestButton == null) {
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return;
        }

        button.setText(R.string.click_to_start);
        // Polling starts only when the user clicks, and the button is disabled right away so a
        // second click cannot start a second poll.
        mTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MmiLog.info(TAG, "updateLayout button is clicked");
                mHandler.sendEmptyMessage(MSG_CHECK_CHARGE_TEST_RESULT);
                // button 置灰
                updateButton(true);
            }
        });
    }

    /**
     * Logs and skips when the hint view is missing, because updateLayout failed before assigning
     * it.
     */
    private void updateHintText(String hintText) {
        if (mTextView == null) {
            MmiLog.error(TAG, "updateHintText failed, TextView is null");
            return;
        }
        MmiLog.info(TAG, "updateHintText, text: ", hintText);
        mTextView.setText(hintText);
    }

    /**
     * true disables the button and paints it red while checking, and false enables it and paints
     * it green.
     */
    private void updateButton(boolean isToCheck) {
        if (mTestButton == null) {
            MmiLog.error(TAG, "updateButton failed, Button is null");
            return;
        }

        if (isToCheck) {
            mTestButton.setEnabled(false);
            mTestButton.setBackgroundColor(Color.RED);
        } else {
            mTestButton.setEnabled(true);
            mTestButton.setBackgroundColor(Color.GREEN);
        }
    }

    /**
     * 检查充电结果
     */
    private void checkChargeTestResult() {
        if (mCurrentTestItem == CHARGE_ID_ERROR) {
            MmiLog.error(TAG, "checkChargeTestResult Invalid accessory id");
            return;
        }

        // 读充电属性节点值
        String chipValue = MmiNativeManager.getPowerState(CHECKING_KEYPAD_CHARGE_NODE);
        // An empty or null node read fails the item at once with a software error and no retry.
        if (TextUtils.isEmpty(chipValue)) {
            MmiLog.error(TAG, "checkChargeTestResult failed for NULL result");
            // 判断属性节点异常并且查测失败的场景
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, chipValue);
        } else {
            MmiLog.info(TAG, "checkChargeTestResult, chipValue: ", chipValue);
            // 判断通过，跳转下一个项目或者退出测试
            int chargeResult = MmiCommonUtil.parseInt(chipValue.trim(), CHARGE_ID_ERROR);
            // Both conditions must hold on the same poll: the node reports 160 and the sensor last
            // saw the expected accessory.
            if (chargeResult == mSuccessCodes[mCurrentTestItem] && mIsValidDevice) {
                MmiLog.info(TAG, "checkChargeTestResult, Wireless reverse charge test success, itemId: ", mCurrentTestItem);
                MmiItemManager.setTestFinished();
                startNextTestItem();
            } else {
                // 轮询查测，每秒一次
                if (++mTestCount > MAX_TRY_COUNT) {
                    MmiLog.error(TAG, "checkChargeTestResult Wireless reverse charge test overtime, itemId: ", mCurrentTestItem);
                    setTestFailed(MmiErrorCode.EQUIPMENT_WIRELESS_REVERSE_CHARGE_TEST_OVERTIME, chipValue);
                } else {
                    // 延迟发消息，查测结果
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_CHARGE_TEST_RESULT, CHECK_CHARGER_RESULT_DELAY_TIME);
                }
            }
        }
    }

    /**
     * 根据当前外设类型更新提示与标题，并清除上次测试结果
     */
    private void clearAccessoryWirelessChargeTestResult() {
        MmiLog.info(TAG, "clearAccessoryWirelessChargeTestResult, mCurrentTestId: ", mCurrentTestItem);

        // 清楚上次查测的标签，更新此次查测的标签
        switch (mCurrentTestItem) {
            // Both accessory branches clear the stored result so a previous pass or fail does not
            // carry over to this item.
            case CURRENT_TEST_CASE:
                updateHintText(getString(R.string.stylus_equipment_wireless_charge_test));
                setTitle(R.string.stylus_equipment_wireless_charge_test);
                MmiItemManager.clearTestResult(this);
                break;
            case PREVIOUS_TEST_CASE:
                updateHintText(getString(R.string.keypad_equipment_wireless_charge_test));
                setTitle(R.string.keypad_equipment_wireless_charge_test);
                MmiItemManager.clearTestResult(this);
                break;
            default:
                MmiLog.error(TAG, "clearAccessoryWirelessChargeTestResult, Not support this accessory type");
                setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                break;
        }
    }

    /**
     * 在切换到下一个测试时，或者返回到上一个测试是，返回新的accessoryId
     *
     * @param type type to get testItem
     * @return int 新的充电id
     */
    private int getTestCase(int type) {
        // An empty list gives -1 for every type, and callers read -1 as having no item to move to.
        if (MmiCommonUtil.isListEmpty(mTestCaseList)) {
            MmiLog.error(TAG, "getTestCase failed, ths list is empty");
            return CHARGE_ID_ERROR;
        }

        int caseSum = mTestCaseList.size();
        MmiLog.info(TAG, "getTestCase, type: ", type, " caseSum: ", caseSum);
        switch (type) {
            // Returns the item at the current position without moving.
            case CURRENT_TEST_CASE:
                return mTestCaseList.get(mCurrentTestIndex);
            case PREVIOUS_TEST_CASE:
                // Moves back only from position 1 or more. At position 0 it returns -1 and leaves
                // the position unchanged.
                if (mCurrentTestIndex > 0) {
                    mCurrentTestIndex--;
                } else {
                    return CHARGE_ID_ERROR;
                }
                return mTestCaseList.get(mCurrentTestIndex);
            case NEXT_TEST_CASE:
                // Moves forward only if another item follows. For example, with size 2 and
                // position 1 it returns -1.
                if (mCurrentTestIndex < caseSum - 1) {
                    mCurrentTestIndex++;
                } else {
                    return CHARGE_ID_ERROR;
                }
                return mTestCaseList.get(mCurrentTestIndex);
            default:
                MmiLog.error(TAG, "getTestCase, type is not supported, just return charge id error");
                return CHARGE_ID_ERROR;
        }
    }

    private void unRegisterSensor() {
        // 解除注册监听
        if (mSensorManager == null) {
            MmiLog.error(TAG, "unRegisterSensor fail, mSensorManager is null");
            return;
        }

        MmiLog.info(TAG, "unRegisterSensor");
        mSensorManager.unregisterListener(mEventListener);
        // Cleared so repeat calls do nothing; registerSensor gets the service again each time.
        mSensorManager = null;
    }

    /**
     * 测试失败时设置失败详细信息
     *
     * @param errorCode 错误码
     * @param message   错误信息
     */
    private void setTestFailed(int errorCode, CharSequence message) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errorCode, " errorInfo: ", message);
        // Stopping first cancels polling and turns off the output before the failure result is
        // recorded.
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode, message);
    }
}
