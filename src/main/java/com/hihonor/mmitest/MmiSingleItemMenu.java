/*
 * Shows the MMI test items as a numbered list and opens the tapped item's test activity for a
 * result. The launched row is then colored by that item's recorded error code. onCreate builds the
 * layout, sets the single-menu test environment and fills the list. It then starts a one-shot
 * thread that starts the MMI services and sets the native MMI state. mClickedPositionList and
 * mIsItemProcessing tie onItemClick, onActivityResult and the adapter's getView together. Back or
 * destroy clears the recorded positions and calls MmiCommonUtil.finishApplication.
 */
package com.hihonor.mmitest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.items.MmiBackgroundItemResult;
import com.hihonor.mmitest.items.MmiResult;
import com.hihonor.mmitest.items.WelcomeScreen;
import com.hihonor.mmitest.items.connectivity.BluetoothTestService;
import com.hihonor.mmitest.items.connectivity.WifiTestService;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.model.MmiItem;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiCondition;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MmiSingleItemMenu extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Every test launch uses this same code, and onActivityResult does not check requestCode.
     */
    private final static int REQUEST_CODE = 0;

    private static final String TAG = "MmiSingleItemMenu";

    private ListView mListView = null;

    private MmiSingleItemAdapter mMmiSingleItemAdapter = null;

    /**
     * Filled once by initSupportedItems; the adapter holds this same list object, not a copy.
     */
    private List<MmiItem> mMmiSingleItems = new LinkedList<>();

    /**
     * Positions whose test was launched, appended before each launch. An item run twice appears
     * twice, and getView only asks contains(), so duplicates are harmless.
     */
    private List<Integer> mClickedPositionList = new ArrayList<>();

    /**
     * A Thread can be started only once, so this guards mBackgroundThread against a second start,
     * which would throw IllegalThreadStateException.
     */
    private boolean mIsThreadStarted = false;

    private boolean mIsItemProcessing = false;

    /**
     * Runs off the UI thread: MmiService is always started, and the Wi-Fi and Bluetooth services
     * only when a matching test item exists.
     */
    private Thread mBackgroundThread = new Thread("MMISingleMenuThread") {

        @Override
        public void run() {
            MmiLog.info(TAG, "run, start mmi service");
            Intent intent = new Intent(MmiSingleItemMenu.this, MmiService.class);
            MmiCommonUtil.startServiceInMmi(intent);
            // Existence is checked by the localized item title taken from string resources.
            if (MmiItemManager.isExistTestItem(getString(R.string.wifi_test))) {
                MmiLog.info(TAG, "run, start mmi wifi service");
                intent = new Intent(MmiSingleItemMenu.this, WifiTestService.class);
                MmiCommonUtil.startServiceInMmi(intent);
            }
            if (MmiItemManager.isExistTestItem(getString(R.string.bluetooth_test))) {
                MmiLog.info(TAG, "run, start mmi bluetooth service");
                intent = new Intent(MmiSingleItemMenu.this, BluetoothTestService.class);
                MmiCommonUtil.startServiceInMmi(intent);
            }
            // Native MMI state is set only after all the service start requests are issued.
            MmiNativeManager.setMmiState(MmiSingleItemMenu.this, true);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiLog.info(TAG, "onCreate");
        // showMmiItems calls setAdapter on mListView, so nothing else runs unless the list view
        // was found.
        if (initLayout()) {
            initMmiSingleMenuCondition();
            showMmiItems();
            startMmiSingleItemThread();
        } else {
            MmiLog.error(TAG, "onCreate, init layout fail");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MmiLog.info(TAG, "onActivityResult, result code: ", resultCode);
        // A test that did not finish with RESULT_OK loses its recorded position, so its row goes
        // back to black. Example: list [3, 5], test 5 cancelled, list becomes [3].
        if (resultCode != Activity.RESULT_OK) {
            int lastIndex = mClickedPositionList.size() - 1;
            if (lastIndex >= 0) {
                MmiLog.warn(TAG, "onActivityResult, remove the recorded position"
                    + " for not finished normally, index: ", lastIndex);
                mClickedPositionList.remove(lastIndex);
            }
        }
        // Cleared whatever the result, so the next click is accepted. The redraw recolors rows
        // with the latest error codes.
        mIsItemProcessing = false;
        if (mMmiSingleItemAdapter != null) {
            mMmiSingleItemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A held key produces repeat events; only the first one is handled, and repeats or a null
        // event are consumed by returning true.
        if (keyEvent == null || keyEvent.getRepeatCount() > 0) {
            MmiLog.error(TAG, "onKeyDown, illegal key event");
            return true;
        }
        MmiLog.info(TAG, "onKeyDown, key code: ", keyCode);
        // Back ends single-menu mode before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopMmiSingleItem();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MmiLog.info(TAG, "onDestroy");
        // Also reached after Back, so the stop steps may run twice; clearing the list and
        // resetting the state flag are repeatable.
        stopMmiSingleItem();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only one test activity may be open at a time. This flag is set just before launching and
        // cleared in onActivityResult, or at once if the launch fails.
        if (mIsItemProcessing) {
            MmiLog.warn(TAG, "onItemClick abort, item is processing and ignore this click action");
            return;
        }
        // Recorded before validation. Only a failed launch removes it again; the two early returns
        // below do not.
        mClickedPositionList.add(position);
        Object object = mMmiSingleItemAdapter.getItem(position);
        if (!(object instanceof MmiItem)) {
            MmiLog.error(TAG, "onItemClick abort, item is not MMiItem object");
            return;
        }
        MmiItem mmiItem = (MmiItem) object;
        if (TextUtils.isEmpty(mmiItem.getItemClassName())) {
            MmiLog.warn(TAG, "onItemClick abort, the ", mmiItem.getItemTitle(),
                " class name is null");
            return;
        }
        mIsItemProcessing = true;
        // Choosing the background-result item first starts the background test items, then opens
        // its activity like any other.
        if (MmiBackgroundItemResult.class.getName().equals(mmiItem.getItemClassName())) {
            MmiItemManager.startBackgroundItems();
        }
        Intent intent = new Intent();
        // The class is looked up in this app's package, and an activity that is not declared
        // throws ActivityNotFoundException below.
        intent.setClassName(this, mmiItem.getItemClassName());
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            MmiLog.error(TAG, "onItemClick, not defined activity : ", mmiItem.getItemClassName());
            MmiCommonUtil.showToast(MmiSingleItemMenu.this, R.string.test_item_not_found, 0);
            // No result will arrive, so the position appended above is undone and clicks are
            // re-enabled here.
            mClickedPositionList.remove(mClickedPositionList.size() - 1);
            mIsItemProcessing = false;
        }
    }

    private void initMmiSingleMenuCondition() {
        MmiLog.info(TAG, "initMmiSingleMenuCondition");
        addWindowFlags();
        MmiCommonUtil.setAppContext(getApplicationContext());
        // These mark single-menu mode: not running, station "MMISingle", single menu on.
        // stopMmiSingleItem turns the single-menu state off again.
        MmiCommonUtil.setMmiRunningState(false);
        MmiCommonUtil.setMmiStationInfo("MMISingle");
        MmiCommonUtil.setMmiSingleMenuState(true);
        MmiCondition.setMmiTestEnvironment(this);
    }

    private void addWindowFlags() {
        Window window = getWindow();
        if (window == null) {
            MmiLog.error(TAG, "addWindowFlags fail, window is null");
            return;
        }
        View decorView = window.getDecorView();
        if (decorView == null) {
            MmiLog.error(TAG, "addWindowFlags fail, decor view is null");
            return;
        }
        MmiLog.info(TAG, "addWindowFlags");
        // Existing visibility bits are read and OR-ed with the new ones, so flags already set are
        // kept.
        int options = decorView.getSystemUiVisibility();
        // hidden system UI flags not exposed by the public SDK
        options |= 0x1000000;
        options |= 0x200000;
        decorView.setSystemUiVisibility(options);
        MmiCondition.setDisplaySideMode(window, 1);
    }

    /**
     * Description: Initialize UI elements.
     *
     * @return initialize success / fail
     */

    private boolean initLayout() {
        // Fails only when the layout has no view with id listview.
        setContentView(R.layout.mmi_single_test);
        mListView = findViewById(R.id.listview);
        if (mListView == null) {
            MmiLog.error(TAG, "initLayout fail, list view is null");
            return false;
        }
        return true;
    }

    private void initSupportedItems() {
        MmiLog.info(TAG, "initSupportedItems");
        MmiItemManager.initMmiItems(this, false);

        // The test type is set before each item-list init. On factory builds a second init follows
        // with the extended type, which then remains the current test type.
        MmiCommonUtil.setMmiTestType(MmiConstants.MMI_TYPE_MANUAL_NORMAL);
        MmiItemManager.initMmiSingleTestItemList(this);

        // isFactoryVersion return whether the build type is factory type.
        if (MmiNativeManager.isFactoryVersion()) {
            MmiCommonUtil.setMmiTestType(MmiConstants.MMI_TYPE_FACTORY_EXTEND);
            MmiItemManager.initMmiSingleTestItemList(this);
        }

        List<MmiItem> itemList = MmiItemManager.getAllSupportedItems();
        if (MmiCommonUtil.isListEmpty(itemList)) {
            MmiLog.error(TAG, "initSupportedItems fail, item list is null");
            return;
        }
        // Null entries, the welcome screen, the result screen and items with an empty class name
        // are skipped. Example: [Welcome, LCD, MmiResult] gives [LCD]. A null class name is not
        // equal to "", so such items are kept and onItemClick later rejects them with
        // TextUtils.isEmpty.
        for (MmiItem mmiItem : itemList) {
            if (mmiItem == null) {
                continue;
            }
            if (!(WelcomeScreen.class.getName().equals(mmiItem.getItemClassName())) &&
                !(MmiResult.class.getName().equals(mmiItem.getItemClassName())) &&
                !("".equals(mmiItem.getItemClassName()))) {
                mMmiSingleItems.add(mmiItem);
            } else {
                MmiLog.warn(TAG, "initSupportedItems, ignore the item: ", mmiItem.toString());
            }
        }
    }

    private void startMmiSingleItemThread() {
        MmiLog.info(TAG, "startMmiSingleItemThread,thread started: ", mIsThreadStarted);
        try {
            if (!mIsThreadStarted) {
                mIsThreadStarted = true;
                // Replaces the default handling for this thread, so an exception in run is only
                // logged and does not reach the default uncaught-exception handler.
                mBackgroundThread.setUncaughtExceptionHandler(
                    (thread, ex) ->
                        MmiLog.error(
                        TAG, "uncaughtException, mmi single menu thread gets exception"
                    )
                );
                mBackgroundThread.start();
            }
        } catch (IllegalThreadStateException exception) {
            MmiLog.error(TAG, "startMmiSingleItemThread fail, thread state illegal");
        }
    }

    private void showMmiItems() {
        MmiLog.info(TAG, "showMmiItems");
        initSupportedItems();
        // Must follow initSupportedItems, since the adapter reads mMmiSingleItems directly.
        mMmiSingleItemAdapter = new MmiSingleItemAdapter(mMmiSingleItems);
        mListView.setAdapter(mMmiSingleItemAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void stopMmiSingleItem() {
        MmiLog.info(TAG, "stopMmiSingleItem");
        MmiCommonUtil.setMmiSingleMenuState(false);
        mClickedPositionList.clear();
        MmiCommonUtil.finishApplication(this);
    }

    /**
     * MMI single item list adapter
     */
    private class MmiSingleItemAdapter extends BaseAdapter {

        /**
         * Refers to the activity's mMmiSingleItems list, so getCount and getItem reflect that
         * list.
         */
        private List<MmiItem> mAdaptedList = null;

        private LayoutInflater mLayoutInflater = null;

        MmiSingleItemAdapter(List<MmiItem> mmiItemList) {
            mAdaptedList = mmiItemList;
            mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (mAdaptedList == null) {
                MmiLog.error(TAG, "getCount fail, adapter list is null");
                return 0;
            } else {
                return mAdaptedList.size();
            }
        }

        @Override
        public Object getItem(int index) {
            // An index at or past the end yields an empty MmiItem instead of throwing.
            if (mAdaptedList == null || index >= mAdaptedList.size()) {
                MmiLog.error(TAG, "getItem fail, target is invalid");
                return new MmiItem();
            }
            return mAdaptedList.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The id is the row position itself.
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            View itemView = view;
            // Recycled row views are reused, and a new one is inflated only when none is passed
            // in.
            if (itemView == null && mLayoutInflater != null) {
                itemView = mLayoutInflater.inflate(R.layout.listview_item, parent, false);
            }
            if (itemView == null) {
                MmiLog.error(TAG, "getView fail, the item view is null");
                // A blank placeholder keeps the ListView from receiving null.
                return new View(MmiSingleItemMenu.this);
            }
            Object object = getItem(index);
            if (!(object instanceof MmiItem)) {
                MmiLog.error(TAG, "getView fail, the item is not MmiItem object");
                return itemView;
            }
            MmiItem mmiItem = (MmiItem) object;
            TextView textView = itemView.findViewById(R.id.text_item_id);
            if (textView == null) {
                MmiLog.error(TAG, "getView fail, the text view is null");
                return itemView;
            }
            // Rows are numbered from zero, e.g. index 0 with title "LCD" shows "0. LCD".
            String title = index + ". " + mmiItem.getItemTitle();
            textView.setText(title);
            // Only recorded rows get a result color. This includes a test that is still open,
            // since its position is added before launch.
            if (mClickedPositionList.contains(index)) {
                int color = getItemTitleColor(mmiItem);
                textView.setTextColor(color);
            } else {
                textView.setTextColor(Color.BLACK);
            }
            return itemView;
        }

        private int getItemTitleColor(MmiItem mmiItem) {
            // The background-result row takes its color from the background items when any exist.
            // Any other row, or this one with no background items, is red when its own error code
            // is nonzero.
            if (getString(R.string.background_test_result_title).equals(mmiItem.getItemTitle())
                && !MmiCommonUtil.isListEmpty(MmiItemManager.getSupportedBackgroundItems())) {
                if (isBackgroundItemFailed()) {
                    return Color.RED;
                } else {
                    return Color.GREEN;
                }
            } else if (MmiItemManager.getErrorCode(mmiItem.getItemTitle()) != 0) {
                return Color.RED;
            } else {
                return Color.GREEN;
            }
        }

        /**
         * Returns true at the first background item with a nonzero error code; an empty list
         * counts as not failed.
         */
        private boolean isBackgroundItemFailed() {
            List<MmiBackgroundItem> mmiBackgroundItems =
                MmiItemManager.getSupportedBackgroundItems();
            if (MmiCommonUtil.isListEmpty(mmiBackgroundItems)) {
                MmiLog.error(TAG, "isBackgroundItemFailed false, background items list is empty");
                return false;
            }
            for (MmiBackgroundItem mmiBackgroundItem : mmiBackgroundItems) {
                int errorCode = MmiItemManager.getErrorCode(mmiBackgroundItem.getItemTitle());
                if (errorCode != 0) {
                    MmiLog.error(TAG, "isBackgroundItemFailed true, fail item: ",
                        mmiBackgroundItem.getItemTitle());
                    return true;
                }
            }
            return false;
        }

    }

}
