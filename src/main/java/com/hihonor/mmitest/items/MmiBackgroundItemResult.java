/*
 * Shows the outcome of background test items as a sorted, colored list and decides when the test
 * can move on. onCreate clears the stored result, builds the list, then runs
 * checkBackgroundItemsTestState, which ORs all item states together and, while any item is still
 * running, reposts itself through mHandler every second. A second handler message is queued once
 * and fails the test 60 seconds after polling began. stopTestItem drops both messages and stops
 * the background items, and mIsTestStopped makes it run that work only once. Passing moves on
 * through startNextTestItem, which finishes the activity with RESULT_OK only once MmiItemManager
 * reports the test finished.
 */
package com.hihonor.mmitest.items;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.model.MmiItem;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;
import com.hihonor.mmitest.utils.MmiQrCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MmiBackgroundItemResult extends BaseActivity {
    private static final String TAG = "MmiBackgroundItemResult";
    /**
     * Gap between two polling rounds while items are still testing.
     */
    private static final long CHECK_ITEM_RESULT_DELAY_TIME = 1000L;
    /**
     * Total time allowed for polling, counted from the first round that finds an item still
     * testing, since checkTestResultAgain queues it only when none is pending.
     */
    private static final long CHECK_ITEM_RESULT_OVERTIME = 60 * 1000L;
    private static final int MSG_RECHECK_TEST_STATE = 0;
    private static final int MSG_CHECK_RESULT_OVERTIME = 1;
    private Comparator<MmiBackgroundItem> mComparator = null;
    /**
     * Guards stopTestItem so its local work runs once, even though both setTestFailed and
     * startNextTestItem reach it.
     */
    private boolean mIsTestStopped = false;
    private ListView mListView = null;
    private BackgroundItemsAdapter mAdapter = null;
    /**
     * Created while the activity is built, so both messages are handled on that thread's looper
     * alongside the UI updates they trigger.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_RECHECK_TEST_STATE:
                    checkBackgroundItemsTestState();
                    break;
                case MSG_CHECK_RESULT_OVERTIME:
                    // Items are still testing after the full wait, so the test fails with a
                    // software error and stopTestItem clears any pending recheck.
                    setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage fail, undefined message id");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored result is cleared before anything in this run can record a new pass or fail.
        MmiItemManager.clearTestResult(this);
        if (initLayoutParam()) {
            checkBackgroundItemsTestState();
        } else {
            MmiLog.error(TAG, "onCreate, initLayoutParam fail");
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        // Pressing the power key on this screen counts as a failure, with the localized message as
        // the error info.
        setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();

        // Without the finished flag only a toast is shown and the activity stays open.
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, MmiBackgroundItemResult is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();

        // super.stopTestItem still runs on every call; only the local stop work is skipped after
        // the first.
        if (mIsTestStopped) {
            MmiLog.warn(TAG, "stopTestItem ignore, item has been stopped");
            return;
        }

        mIsTestStopped = true;
        removeMessages();
        MmiItemManager.stopBackgroundItems();
    }

    @Override
    protected void screenFoldingStateNotMatch() {
        MmiLog.error(TAG, "screenFoldingStateNotMatch.");
        screenFoldingStateNotMatchShowDialog();
    }

    private void removeMessages() {
        MmiLog.info(TAG, "removeMessages");
        mHandler.removeMessages(MSG_RECHECK_TEST_STATE);
        mHandler.removeMessages(MSG_CHECK_RESULT_OVERTIME);
    }

    private boolean initLayoutParam() {
        MmiLog.info(TAG, "initLayoutParam");
        setContentView(R.layout.background_test_result);

        mListView = findViewById(R.id.background_test_result_list);
        if (mListView == null) {
            MmiLog.error(TAG, "initLayoutParam, mListView is null");
            setTestFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            return false;
        }

        // Touches on the list are forwarded to the activity's own onTouchEvent, whose result
        // decides whether the list consumes them.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(event);
            }
        });

        mComparator = new TestStateComparator();
        return true;
    }

    private void checkBackgroundItemsTestState() {
        List<MmiBackgroundItem> items = MmiItemManager.getSupportedBackgroundItems();
        // With no background items at all, the test is marked finished and startNextTestItem
        // closes the activity at once.
        if (MmiCommonUtil.isListEmpty(items)) {
            MmiLog.info(TAG, "checkBackgroundItemsTestState, there is no background items,just go to next");
            MmiItemManager.setTestFinished();
            startNextTestItem();
            return;
        }

        // item states: 0 success, 1 testing, 2 fail; combined as bit flags
        int itemsState = 0;
        for (MmiBackgroundItem item : items) {
            // With the values the switch expects, states 0, 1 and 2 give 0|1|2 = 3, states 0 and 2
            // give 2, and all zeros give 0.
            itemsState |= item.getItemState();
        }

        MmiLog.info(TAG, "checkBackgroundItemsTestState, all background items test state: ", itemsState);
        // 0 means every item returned 0; 1 means each returned 0 or 1 with at least one 1; 2 means
        // each returned 0 or 2 with at least one 2; 3 means bits 1 and 2 both appeared. Any other
        // value is only logged and the list is still drawn.
        switch (itemsState) {
            case 0:
                removeMessages();
                MmiItemManager.setTestFinished();
                // When not coming from a previous test, a full pass falls through and draws the
                // list instead of moving on.
                if (MmiItemManager.isFromPreviousTest()) {
                    MmiLog.info(TAG, "checkBackgroundItemsTestState, background items test success,go to next");
                    startNextTestItem();
                    return;
                }
                break;

            case 1:
                // Only schedules the next round; the list below is still redrawn for this one.
                checkTestResultAgain();
                break;

            // Nothing is still running, so polling stops and the failed items stay on screen.
            case 2:
                MmiLog.error(TAG, "checkBackgroundItemsTestState, only fail items,just show it");
                removeMessages();
                MmiItemManager.setTestFinished();
                break;

            case 3:
                // Some items failed but others are still running, so polling continues until they
                // settle or the deadline hits.
                checkTestResultAgain();
                break;

            default:
                MmiLog.warn(TAG, "checkBackgroundItemsTestState fail, not defined state");
                break;
        }

        // Highest state value comes first, as set by TestStateComparator.
        List<MmiBackgroundItem> orderedItems = sortTestItems();
        String itemsContent = orderedItems == null
                ? ""
                : Arrays.toString(orderedItems.toArray(new MmiBackgroundItem[0]));
        MmiLog.info(TAG, "checkBackgroundItemsTestState, the ordered items will be shown: ", itemsContent);
        // The adapter keeps the list it was first given; later rounds only call
        // notifyDataSetChanged, so it redraws from that same list object.
        if (mAdapter == null) {
            mAdapter = new BackgroundItemsAdapter(this, orderedItems);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

        MmiQrCode.showQrCodeImage(this, items, R.id.test_qrcodeimage, R.id.qr_error_notice);
    }

    private void checkTestResultAgain() {
        MmiLog.info(TAG, "checkTestResultAgain");
        // Queuing the overtime message once keeps the deadline from moving on each recheck: items
        // still testing at 1 s, 2 s and onward fail 60 s after the first round, not 60 s after the
        // last.
        if (!mHandler.hasMessages(MSG_CHECK_RESULT_OVERTIME)) {
            MmiLog.info(TAG, "checkTestResultAgain, set overtime message");
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_RESULT_OVERTIME, CHECK_ITEM_RESULT_OVERTIME);
        }

        mHandler.sendEmptyMessageDelayed(MSG_RECHECK_TEST_STATE, CHECK_ITEM_RESULT_DELAY_TIME);
    }

    private List<MmiBackgroundItem> sortTestItems() {
        MmiLog.info(TAG, "sortTestItems");
        List<MmiBackgroundItem> items = MmiItemManager.getSupportedBackgroundItems();
        if (MmiCommonUtil.isListEmpty(items)) {
            MmiLog.error(TAG, "sortTestItems fail, the item list is empty");
            return items;
        }

        // Sorts in place, so the list object returned by getSupportedBackgroundItems is itself
        // reordered.
        Collections.sort(items, mComparator);
        return items;
    }

    private void setTestFailed(int errCode, String errInfo) {
        MmiLog.error(TAG, "setTestFailed, errorCode: ", errCode, ", errorInfo: ", errInfo);
        // Stopping first cancels pending polling and overtime messages before the failure is
        // stored.
        stopTestItem();
        MmiItemManager.setTestResult(this, errCode, errInfo);
    }

    /**
     * Orders items by descending getItemState, e.g. states 0, 2, 1 sort to 2, 1, 0.
     * Collections.sort is stable, so items with equal states keep their relative order.
     */
    private static class TestStateComparator implements Comparator<MmiBackgroundItem> {
        private static final int COMPARE_RESULT_NEGTIVE = -1;
        private static final int COMPARE_RESULT_POSITIVE = 1;
        private static final int COMPARE_RESULT_KEEP = 0;

        @Override
        public int compare(MmiBackgroundItem item1, MmiBackgroundItem item2) {
            // A null item compares as equal rather than throwing, so it stays where the stable
            // sort leaves it.
            if (item1 == null || item2 == null) {
                MmiLog.error(TAG, "compare abort, test item is null");
                return COMPARE_RESULT_KEEP;
            }

            if (item1.getItemState() > item2.getItemState()) {
                return COMPARE_RESULT_NEGTIVE;
            } else if (item1.getItemState() == item2.getItemState()) {
                return COMPARE_RESULT_KEEP;
            } else {
                return COMPARE_RESULT_POSITIVE;
            }
        }
    }

    private class BackgroundItemsAdapter extends BaseAdapter {
        private Context mContext;
        private List<MmiBackgroundItem> mBackgroundItems;

        BackgroundItemsAdapter(Context context, List<MmiBackgroundItem> items) {
            mContext = context;
            mBackgroundItems = items;
        }

        @Override
        public int getCount() {
            return mBackgroundItems == null ? 0 : mBackgroundItems.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position yields an empty MmiItem, which getView's type check then
            // rejects, leaving that row unfilled.
            if (mBackgroundItems == null || position >= mBackgroundItems.size()) {
                MmiLog.error(TAG, "getItem fail, invalid position");
                return new MmiItem();
            }

            return mBackgroundItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated against the parent for its layout params but not attached, since
                // ListView adds the row itself.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.background_test_items, parent, false);
            }

            // Fallback when inflation yields nothing, so the list never receives a null row.
            if (convertView == null) {
                MmiLog.error(TAG, "getView fail, vie is null");
                return new View(MmiBackgroundItemResult.this);
            }

            Object item = getItem(position);
            if (!(item instanceof MmiBackgroundItem)) {
                MmiLog.error(TAG, "getView fail, item is invalid");
                return convertView;
            }

            MmiBackgroundItem backgroundItem = (MmiBackgroundItem) item;
            // These defaults apply for an unknown state: red "Fail" with the error code shown.
            String result = "Fail";
            int textColor = Color.RED;
            int visibilityState = View.VISIBLE;
            int testState = backgroundItem.getItemState();
            switch (testState) {
                case MmiConstants.STATE_TEST_SUCCESS:
                    textColor = Color.GREEN;
                    result = "Success";
                    // The error code is hidden for passing and running items; only failures and
                    // unknown states show it.
                    visibilityState = View.GONE;
                    break;

                case MmiConstants.STATE_TEST_FAIL:
                    textColor = Color.RED;
                    result = "Fail";
                    visibilityState = View.VISIBLE;
                    break;

                case MmiConstants.STATE_TEST_TESTING:
                    textColor = Color.YELLOW;
                    result = "Testing";
                    visibilityState = View.GONE;
                    break;

                default:
                    MmiLog.warn(TAG, "getView fail, do not support the test state");
                    break;
            }

            updateHintInfo(convertView, backgroundItem, result, textColor, visibilityState);
            return convertView;
        }

        private void updateHintInfo(View view, MmiBackgroundItem item, String result, int textColor, int state) {
            if (view == null || item == null) {
                MmiLog.error(TAG, "updateHintInfo fail, invalid parameter");
                return;
            }

            // Each missing view ends the update early, so the later fields of a recycled row keep
            // their previous values.
            TextView titleText = view.findViewById(R.id.test_title);
            if (titleText == null) {
                MmiLog.error(TAG, "updateHintInfo fail, titleText is null");
                return;
            }

            titleText.setTextColor(textColor);
            titleText.setText(item.getItemTitle());

            TextView resultText = view.findViewById(R.id.test_result);
            if (resultText == null) {
                MmiLog.error(TAG, "updateHintInfo fail, resultText is null");
                return;
            }

            resultText.setTextColor(textColor);
            resultText.setText("TestResult:" + result);

            TextView errCodeText = view.findViewById(R.id.test_error_code);
            if (errCodeText == null) {
                MmiLog.error(TAG, "updateHintInfo fail, errCodeText is null");
                return;
            }

            errCodeText.setVisibility(state);
            errCodeText.setText("ErrorCode:" + item.getItemErrorCode());

            String errInfo = item.getItemErrorInfo();
            // When the item has no error info, the info view is hidden and cleared.
            TextView errInfoText = view.findViewById(R.id.test_error_info);
            if (errInfoText == null) {
                return;
            }

            // Error info follows the error code's visibility but is hidden whenever the item has
            // no info.
            errInfoText.setVisibility(errInfo == null ? View.GONE : state);
            errInfoText.setText(errInfo == null ? "" : "ErrodInfo:" + errInfo);
        }
    }
}
