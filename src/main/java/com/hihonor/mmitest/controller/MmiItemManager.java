/*
 * Keeps all MMI test item state in static collections: a map of one MmiItem per ItemConstant, a
 * map of the few background test instances, and three lists (supported, background, auto test)
 * filled from the config that MmiXmlParser reads. Either initMmiItems, or initItemCollections
 * followed by initMmiSingleTestItemList, must run before the lookups, the navigation and the
 * result calls. getTestItem moves a shared index through the supported list to choose the next
 * foreground item. The setTestResult variants find an item by title, update the finished flag, can
 * show an error screen with a QR code and a screensaver timer, send an IMonitor event and write
 * the new state back into the supported list under a lock. startBackgroundItems runs the ready
 * background items on a fresh thread pool, and stopBackgroundItems resets them and shuts that pool
 * down.
 */
package com.hihonor.mmitest.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.IMonitor;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.items.audio.SmartPaTest;
import com.hihonor.mmitest.items.battery.BatteryTest;
import com.hihonor.mmitest.items.other.AuxiliaryBoardTest;
import com.hihonor.mmitest.items.other.TpColorTest;
import com.hihonor.mmitest.items.storage.MemoryCardTest;
import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.model.MmiItem;
import com.hihonor.mmitest.model.MmiXmlParser;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;
import com.hihonor.mmitest.utils.MmiQrCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manage all MMI test items
 */
public class MmiItemManager {
    private static final String TAG = "MmiItemManager";

    // init size to avoid resize
    private static final int DEFAULT_ALL_ITEMS_COUNT = 200;
    /**
     * Initial map capacity for background instances; initBackgroundItems puts six entries, well
     * under this size.
     */
    private static final int DEFAULT_ALL_BACKGROUND_ITEMS_COUNT = 15;
    /**
     * Equals the value List.indexOf returns for an absent element, so the addUniqueness methods
     * compare against it; getItemByTitle also returns it for "not found", and updateItemInfo
     * rejects it as an index.
     */
    private static final int INDEX_NO_ITEM = -1;

    /**
     * Thresholds used by showHiddenImagesLayout: more than 0 paths shows the left image, more than
     * 1 also shows the right one, and more than 2 rejects the whole call.
     */
    private static final int INVALID_IMAGES_LIST_LENGTH = 0;
    private static final int DEFAULT_IMAGES_LIST_LENGTH = 1;
    private static final int MAX_IMAGES_LIST_LENGTH = 2;

    // error message EventId
    private static final short EVENT_ID_FAULT_TYPE_VARCHAR = 0;
    private static final short EVENT_ID_ERROR_CODE_VARCHAR = 1;
    private static final short EVENT_ID_DESCRIPTION_VARCHAR = 2;

    /**
     * Period in ms of the screensaver Timer; each run either checks the idle time or moves the
     * visible saver, so the saver jumps every 5 s.
     */
    private static final long UPDATE_PERIOD = 5000;

    /**
     * Keyed by item property key and rebuilt by initAllMmiItems; config keys are resolved against
     * this map, and keys missing from it are skipped.
     */
    private static HashMap<String, MmiItem> sAllMmiItems = new HashMap<>(DEFAULT_ALL_ITEMS_COUNT);
    /**
     * Same key scheme as sAllMmiItems, but only for items that have a dedicated background
     * implementation.
     */
    private static HashMap<String, MmiBackgroundItem> sAllBackgroundItems = new HashMap<>(DEFAULT_ALL_BACKGROUND_ITEMS_COUNT);

    // all supported MMI items
    private static LinkedList<MmiItem> sAllSupportedItems = new LinkedList<>();

    // supported background items
    private static LinkedList<MmiBackgroundItem> sSupportedBackgroundItems = new LinkedList<>();

    // supported auto test items
    private static LinkedList<MmiItem> sSupportedAutoTestItems = new LinkedList<>();
    /**
     * Serializes the index-based reads and writes of sAllSupportedItems in getItemByTitle and
     * updateItemInfo; the lock is released between those two calls.
     */
    private static final Object ITEM_LIST_OPERATION_LOCK = new Object();

    /**
     * The last item executed by Mmi
     */
    private static MmiItem sLastItem = null;

    /**
     * The current test item index
     */
    private static int sCurrentItemIndex = 0;

    /**
     * The current test item is from previous test
     */
    private static boolean sIsFromPreviousTest = true;

    /**
     * Whether the current test item is finished
     */
    private static boolean sIsTestFinished = false;
    /**
     * Replaced by a new pool on each startBackgroundItems call; stopBackgroundItems shuts down
     * only the pool currently held here.
     */
    private static ThreadPoolExecutor sThreadPool = null;
    /**
     * sTimer and screenSaverTask are read and written only inside blocks synchronized on
     * MmiItemManager.class; showTestInfo replaces both, and the task clears them once its activity
     * is gone.
     */
    private static Timer sTimer;
    private static ScreensaverTask screenSaverTask;

    /**
     * Only static members, so no instances.
     */
    private MmiItemManager() {
    }

    /**
     * Runs on the Timer thread every UPDATE_PERIOD. After five minutes without a tap it overlays a
     * full-screen view on the activity, and on later runs it cycles that view's content gravity.
     * Tapping the overlay removes it and restarts the idle clock.
     */
    private static class ScreensaverTask extends TimerTask implements View.OnClickListener {
        /**
         * 1000 * 60 * 5 = 300000 ms, the idle time before the saver appears.
         */
        private static final long DISPLAY_SCREEN_SAVER_DELAY_TIME = 1000 * 60 * 5;

        // Display position
        private static final int[] POSITIONS = new int[] {
            Gravity.TOP | Gravity.CENTER_HORIZONTAL,
            Gravity.CENTER,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        };

        private final Activity activity;
        private final LinearLayout mScreenSaverView;
        private final LinearLayout mRootLayout;

        /**
         * Time of creation or of the last tap; run() compares it with the current time.
         */
        private long mLastUpdateTime;
        /**
         * Set on the UI thread once the overlay has been added and cleared in onClick, so run()
         * decides between showing and moving the overlay.
         */
        private boolean mIsVisible = false;
        /**
         * Counts moves; it is incremented inside the posted runnable, so successive runs pick
         * positions 0, 1, 2, 0, ...
         */
        private int mUpdateTimes = 0;

        /**
         * The overlay is inflated with no parent so that startScreenSaver can attach it later with
         * addContentView; the flags hide the navigation and status bars while it is shown.
         */
        private ScreensaverTask(Activity activity) {
            this.activity = activity;
            mLastUpdateTime = System.currentTimeMillis();
            MmiLog.debug(TAG, "ScreensaverTask: current time is ", mLastUpdateTime);
            mScreenSaverView = (LinearLayout) View.inflate(activity, R.layout.screen_saver_fail, null);
            mRootLayout = mScreenSaverView.findViewById(R.id.screen_save);

            // The overlay handles its own taps, so a tap anywhere on it dismisses it.
            mScreenSaverView.setOnClickListener(this);
            mScreenSaverView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        @Override
        public void run() {
            MmiLog.debug(TAG, "ScreensaverTask, running task.");
            // When the activity is gone, the task cancels itself, and it stops the shared timer
            // and clears the statics only if it is still the registered task. A newer timer that
            // showTestInfo created for another screen is therefore left running.
            if(activity == null || activity.isFinishing()){
                this.cancel();
                synchronized (MmiItemManager.class) {
                    if (screenSaverTask == this) {
                        sTimer.cancel();
                        sTimer = null;
                        screenSaverTask = null;
                    }
                }
                MmiLog.info(TAG, "ScreensaverTask, task should be stop");
                return;
            }
            if (!mIsVisible) {
                // Example: a task created at time T does nothing on its runs at T, T+5 s and so on
                // until more than 300000 ms have passed, so the overlay appears within about 5 s
                // after the five-minute mark.
                if (System.currentTimeMillis() - mLastUpdateTime <= DISPLAY_SCREEN_SAVER_DELAY_TIME) {
                    return;
                }
                // Later runs go to updatePosition once the UI thread has set mIsVisible.
                startScreenSaver();
            } else {
                updatePosition();
            }
        }

        private void startScreenSaver() {
            MmiLog.debug(TAG, "startScreenSaver() called");
            // run() executes on the Timer thread, and adding a view must happen on the UI thread,
            // so the work is posted there.
            activity.runOnUiThread(() -> {
                activity.addContentView(mScreenSaverView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                mIsVisible = true;
                MmiLog.info(TAG, "startScreenSaver: ScreenSaverView is visible");
            });
        }

        /**
         * Detaches the overlay from the content frame it was added to and restarts the five-minute
         * idle count.
         */
        @Override
        public void onClick(View v) {
            MmiLog.debug(TAG, "onClick: remove ScreenSaverView");
            ((ViewGroup) v.getParent()).removeView(v);
            mLastUpdateTime = System.currentTimeMillis();
            mIsVisible = false;
        }

        /**
         * The gravity change is posted to the view so it happens on the UI thread; the counter is
         * advanced there too.
         */
        private void updatePosition() {
            MmiLog.debug(TAG, "updatePosition: current times:", mUpdateTimes % POSITIONS.length);
            mRootLayout.post(() -> mRootLayout.setGravity(POSITIONS[(mUpdateTimes++) % POSITIONS.length]));
        }

        /**
         * Called by taps on the error screen background (wired in showTestInfo), so each tap on
         * the result screen delays the saver by another five minutes.
         */
        public void resetTimer() {
            mLastUpdateTime = System.currentTimeMillis();
            MmiLog.debug(TAG, "resetTimer: mLastUpdateTime:", mLastUpdateTime);
        }
    }
    /**
     * init All {@link MmiItem}
     */
    private static void initAllMmiItems() {
        // One MmiItem per enum constant; if two constants share a property key, the later one
        // replaces the earlier one in the map.
        ItemConstant[] values = ItemConstant.values();

        for (ItemConstant value : values) {
            sAllMmiItems.put(value.getItemPropKey(), new MmiItem(value));
        }
    }

    /**
     * Only these six keys get background instances, and both SmartPA keys use SmartPaTest with
     * different constants. An item with an empty class name but none of these keys has no instance
     * here.
     */
    private static void initBackgroundItems() {
        sAllBackgroundItems.put(ItemConstant.BATTERY_TEST.getItemPropKey(),
                new BatteryTest(ItemConstant.BATTERY_TEST));
        sAllBackgroundItems.put(ItemConstant.MEMORY_CARD_TEST.getItemPropKey(),
                new MemoryCardTest(ItemConstant.MEMORY_CARD_TEST));
        sAllBackgroundItems.put(ItemConstant.TP_COLOR_TEST.getItemPropKey(),
                new TpColorTest(ItemConstant.TP_COLOR_TEST));
        sAllBackgroundItems.put(ItemConstant.AUXILIARY_BOARD_TEST.getItemPropKey(),
            new AuxiliaryBoardTest(ItemConstant.AUXILIARY_BOARD_TEST));
        sAllBackgroundItems.put(ItemConstant.SMARTPA_CALIBRATE_TEST.getItemPropKey(),
            new SmartPaTest(ItemConstant.SMARTPA_CALIBRATE_TEST));
        sAllBackgroundItems.put(ItemConstant.SMARTPA_TEST.getItemPropKey(),
            new SmartPaTest(ItemConstant.SMARTPA_TEST));
    }

    /**
     * get the test items info from config file
     *
     * @param context application context
     */
    private static void readConfigInfoFromFile(Context context) {
        // The parser keeps what it reads; getTestItemQueue and getAutoTestMap return it later in
        // initItemsSupported and initMmiSingleTestItemList.
        MmiLog.debug(TAG, "readConfigInfoFromFile");
        MmiXmlParser.readTestItemInfoFromFile(context);
        MmiXmlParser.readPropertyInfoFromFile(context, true);
    }

    /**
     * Walks the config queue in its insertion order, so the supported list follows the config file
     * order. It appends without clearing, which relies on initMmiItems having cleared the
     * collections through initItemCollections first.
     */
    private static void initItemsSupported() {
        MmiLog.debug(TAG, "initItemsSupported");
        LinkedHashMap<String, String> testItemsFromFile = MmiXmlParser.getTestItemQueue();
        HashMap<String, String> autoTestItemFromFile = MmiXmlParser.getAutoTestMap();
        // If either map is missing, nothing is added, so all three supported lists stay empty.
        if (testItemsFromFile == null || autoTestItemFromFile == null) {
            MmiLog.error(TAG, "initItemsSupported fail, items from file is invalid");
            return;
        }

        MmiLog.debug(TAG, "initItemsSupported, testItemsFromFile size: ", testItemsFromFile.size(),
                " content: ", Arrays.toString(testItemsFromFile.entrySet().toArray()));

        Set<String> testKeys = testItemsFromFile.keySet();
        for (String key : testKeys) {
            String configValue = testItemsFromFile.get(key);
            // autoFlag is null when the auto map has no entry for the key; isNeedAutoTest counts
            // that as "auto test".
            String autoFlag = autoTestItemFromFile.get(key);

            MmiItem itemInfo = sAllMmiItems.get(key);
            if (itemInfo == null) {
                MmiLog.warn(TAG, "initItemsSupported ignore, the item is null, key: ", key);
                continue;
            }
            String title = itemInfo.getItemTitle();
            // Items are skipped when the key is unknown, the title is empty or isNeedToTest
            // rejects the config value; an item that passes goes into the supported list and may
            // also go into the auto and background lists.
            boolean isNeedTest = isNeedToTest(key, configValue);
            MmiLog.debug(TAG, "initItemsSupported, ", itemInfo.toString(), ", need test: ",
                    isNeedTest, " autoFlag: ", autoFlag);
            if (TextUtils.isEmpty(title) || !isNeedTest) {
                continue;
            }

            if (isNeedAutoTest(itemInfo, autoFlag)) {
                sSupportedAutoTestItems.add(itemInfo);
            }
            if (isBackgroundItem(itemInfo)) {
                // get returns null when the item has an empty class name but no background
                // instance, and that null is added; the loops over this list skip null entries.
                sSupportedBackgroundItems.add(sAllBackgroundItems.get(itemInfo.getItemPropKey()));
            }
            sAllSupportedItems.add(itemInfo);
        }
    }

    /**
     * Init all {@link MmiItem}s
     *
     * @param context application context
     * @param isNeedInit whether the supported item lists need to be initialized
     */
    public static void initMmiItems(Context context, boolean isNeedInit) {
        // Order matters: the config is read, the collections are reset, and then, if isNeedInit is
        // set, the supported lists are filled. With false the lists stay empty until
        // initMmiSingleTestItemList fills them.
        MmiLog.debug(TAG, "initMmiItems");
        readConfigInfoFromFile(context);
        initItemCollections();

        if (isNeedInit) {
            initItemsSupported();
        }
    }

    /**
     * Clears all five collections before rebuilding the two maps, so earlier MmiItem objects and
     * supported lists are dropped, and earlier sublist views from the getters no longer match the
     * lists.
     */
    public static void initItemCollections() {
        clearCollections();
        initAllMmiItems();
        initBackgroundItems();
    }

    /**
     * Generate the testItem list according to test item in the configuration file
     *
     * @param context application context
     */
    public static void initMmiSingleTestItemList(Context context) {
        // Unlike initItemsSupported, an item is included only when its value is exactly "true".
        // Example: "TRUE" is skipped here, though Boolean.parseBoolean in isNeedToTest accepts it.
        // No platform checks are made and no auto test list is built. The addUniqueness calls keep
        // repeated runs from adding duplicates. Apart from the null check, context is not used.
        if (context == null) {
            MmiLog.error(TAG, "initMmiSingleTestItemList fail, context is null");
            return;
        }

        LinkedHashMap<String, String> testItemsFromFile = MmiXmlParser.getTestItemQueue();
        if (testItemsFromFile == null) {
            MmiLog.error(TAG, "initMmiSingleTestItemList fail, testItemsFromFile is null");
            return;
        }

        Iterator<Entry<String, String>> iterator = testItemsFromFile.entrySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            MmiItem item = sAllMmiItems.get(key);
            if (item == null) {
                MmiLog.warn(TAG, "initMmiSingleTestItemList ignore, item is null");
                continue;
            }

            String value = testItemsFromFile.get(key);
            MmiLog.debug(TAG, "initMmiSingleTestItemList, item: ", item.toString(), ", value: ", value);
            // The title is checked only for null here, not for empty as in initItemsSupported.
            if (item.getItemTitle() != null && Boolean.toString(true).equals(value)) {
                if (isBackgroundItem(item)) {
                    addUniquenessBackgroundItem(item);
                }
                addUniquenessItem(item);
            }
        }
    }

    /**
     * Setup the current test index
     *
     * @param index the current test item index
     */
    public static void setCurrentItemIndex(int index) {
        // Rejected unless MmiCommonUtil.isCallGuaranteed passes; the index is not range-checked
        // here, and getTestItem applies its own bounds before reading the list.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setCurrentItemIndex fail, invalid call");
            return;
        }

        MmiLog.debug(TAG, "setCurrentItemIndex, index: ", index);
        sCurrentItemIndex = index;
    }

    public static int getCurrentItemIndex() {
        return sCurrentItemIndex;
    }

    /**
     * The current test item is from previous test,
     *
     * @return the current test item is from previous test
     */
    public static boolean isFromPreviousTest() {
        return sIsFromPreviousTest;
    }

    /**
     * Move to the next or previous foreground test item, skipping background items,
     * auto test items and items with the same class name as the last one.
     *
     * @param isFromPreviousTest true to move forward, false to move backward
     * @return test item class name, or empty if there is no further item
     */
    public static String getTestItem(boolean isFromPreviousTest) {
        MmiLog.debug(TAG, "getTestItem, isFromPreviousTest: ", isFromPreviousTest);
        // Stored before any bounds check, so isFromPreviousTest reports the last requested
        // direction even when "" is returned.
        sIsFromPreviousTest = isFromPreviousTest;

        MmiItem currentItem;
        // Each pass moves one step in the chosen direction and then skips null items, background
        // items, auto test items on the auto list and items whose class name equals the last
        // returned one. The loop ends with a return of "" at a bound or with a break. Example: at
        // index 3 of ten, with item 4 a background item and item 5 sharing the last class name, a
        // forward call returns item 6 and leaves the index at 6.
        while(true){
            if (isFromPreviousTest) {
                // Forward steps stop once the index reaches the TEST_RESULT item id or the last
                // supported entry, and backward steps stop at 0. Either limit returns "" rather
                // than an item. The index is moved before it is read, so a forward move from 0
                // never returns index 0.
                if (sCurrentItemIndex >= ItemConstant.TEST_RESULT.getItemId()
                        || sCurrentItemIndex >= sAllSupportedItems.size() - 1) {
                    MmiLog.error(TAG, "getTestItem fail, the item index is over the max one");
                    return "";
                }

                sCurrentItemIndex++;
            } else {
                if (sCurrentItemIndex <= 0) {
                    MmiLog.error(TAG, "getTestItem fail, the item index is init");
                    return "";
                }

                sCurrentItemIndex--;
            }

            // LinkedList.get walks the list, so each lookup costs time in proportion to the index.
            currentItem = sAllSupportedItems.get(sCurrentItemIndex);
            if (currentItem == null) {
                MmiLog.warn(TAG, "getTestItem ignore, item is null");
                continue;
            }
            if (isBackgroundItem(currentItem)) {
                MmiLog.warn(TAG, "getTestItem ignore, background item: ", currentItem.toString());
                continue;
            }
            if (currentItem.isAutoTestSupported() && sSupportedAutoTestItems.contains(currentItem)) {
                MmiLog.warn(TAG, "getTestItem ignore, auto test item: ", currentItem.toString());
                continue;
            }
            // Class names are compared ignoring case, so two adjacent entries that open the same
            // activity class are merged into one step, and the later one is skipped.
            if (sLastItem != null && sLastItem.getItemClassName() != null
                    && sLastItem.getItemClassName().equalsIgnoreCase(currentItem.getItemClassName())) {
                MmiLog.warn(TAG, "getTestItem ignore, same class name item: ", currentItem.toString());
                continue;
            }
            break;
        }
        // Updated only when an item is returned; a call that returns "" leaves the previous last
        // item in place.
        sLastItem = currentItem;
        return currentItem.getItemClassName();
    }

    /**
     * Some preparation steps before the test activity started.
     *
     * @param activity Current activity
     */
    public static void clearTestResult(Activity activity) {
        MmiLog.debug(TAG, "clearTestResult");
        // Error code 0 takes the success path of setTestResult: the finished flag is cleared and
        // the item is stored with state 0 and empty info, with no error screen and no event.
        setTestResult(activity, 0);
    }

    /**
     * Set test item state after an operation.
     *
     * @param activity Current activity
     * @param errorCode The result code
     */
    public static void setTestResult(Activity activity, int errorCode) {
        // A null message makes showTestInfo show the test_fail text filled with "NA" for a nonzero
        // code.
        setTestResult(activity, errorCode, (CharSequence) null);
    }

    /**
     * Set the result of an item without a view, leaving the finished state unchanged.
     *
     * @param errorCode The result code
     * @param title Item name
     */
    public static void setTestResult(int errorCode, String title) {
        // The sentinel message makes setTestFinishedState return early, but the same string is
        // still passed to sendEventToHiView and stored as the item's error info by updateItemInfo.
        setTestResult(errorCode, title, "IgnoreMmiItemFinishedState");
    }

    /**
     * Set the result of an item without a view.
     *
     * @param errorCode The result code
     * @param title Item name
     * @param message extra fail info
     */
    public static void setTestResult(int errorCode, String title, CharSequence message) {
        // Steps run in order: finished state, then event, then item update. sendEventToHiView
        // therefore sees the item's previous error code, which its force-fail check depends on.
        // Unlike the activity variant, there is no success shortcut; with code 0 the event is
        // skipped inside sendEventToHiView.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setTestResult without view fail, invalid call");
            return;
        }

        Pair<Integer, MmiItem> item = getItemByTitle(title);
        setTestFinishedState(message);
        sendEventToHiView(item.second, errorCode, message);
        updateItemInfo(item, errorCode, message);
    }

    /**
     * Set the test result and show the auxiliary images.
     */
    public static void setTestResult(Activity activity, int errorCode, String[] paths) {
        // The message is "" rather than null, so on failure the error text is empty instead of
        // "NA". With a nonzero code the error layout is set first, so the image views are looked
        // up in that layout; with code 0 they are looked up in the current one.
        setTestResult(activity, errorCode, "");
        showHiddenImagesLayout(activity, paths);
    }

    /**
     * Set the state after the test finished.
     * This api is suit for the foreground test items.
     *
     * @param activity Current activity
     * @param errorCode The result code
     * @param message Some extra info to show on the fail info view
     */
    public static void setTestResult(Activity activity, int errorCode,
            CharSequence message) {
        // Success only clears the finished flag; failure updates the flag, replaces the screen
        // with the error layout and sends an event. In both cases the item is updated last.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setTestResult fail, invalid call");
            return;
        }

        if (activity == null) {
            MmiLog.error(TAG, "setTestResult, activity is null");
            return;
        }

        // A null title becomes "", which getItemByTitle maps to INDEX_NO_ITEM; updateItemInfo then
        // drops the update, but a failure screen is still shown.
        String title = activity.getTitle() == null ? "" : activity.getTitle().toString();
        Pair<Integer, MmiItem> item = getItemByTitle(title);
        if (errorCode == 0) {
            setTestUnfinished();
        } else {
            setTestFinishedState(message);
            showTestInfo(activity, errorCode, message);
            sendEventToHiView(item.second, errorCode, message);
        }
        updateItemInfo(item, errorCode, message);
    }

    /**
     * Mark the test item as unfinished.
     */
    public static void setTestUnfinished() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setTestUnfinished fail, invalid call");
            return;
        }

        MmiLog.debug(TAG, "setTestUnfinished");
        sIsTestFinished = false;
    }

    /**
     * The test item is finished.
     */
    public static void setTestFinished() {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setTestUnfinished fail, invalid call");
            return;
        }

        MmiLog.debug(TAG, "setTestFinished");
        sIsTestFinished = true;
    }

    /**
     * The test item is finished or not.
     *
     * @return the test item is finished or not
     */
    public static boolean isTestFinished() {
        MmiLog.debug(TAG, "isTestFinished: ", sIsTestFinished);
        return sIsTestFinished;
    }

    /**
     * Check if the item exists in Mmi
     *
     * @param title The item title
     * @return true if the item exists in Mmi, otherwise false
     */
    public static boolean isExistTestItem(String title) {
        // Existence is decided by isEmpty on the returned item, not by the index in first, so the
        // fresh item that getItemByTitle builds for a miss must count as empty.
        Pair<Integer, MmiItem> item = getItemByTitle(title);
        boolean isExist = !item.second.isEmpty();
        MmiLog.debug(TAG, "isExistTestItem, title: ", title, ", exit: ", isExist);
        return isExist;
    }

    /**
     * Check if the item exists in auto test supported item list
     *
     * @param title The item title
     * @return true if the item exists in auto test supported item list, otherwise false
     */
    public static boolean isAutoTestItemExist(String title) {
        // Linear scan of the auto test list with an exact, case-sensitive title match.
        if (TextUtils.isEmpty(title)) {
            MmiLog.error(TAG, "isAutoTestItemExist false, title is empty");
            return false;
        }

        for (MmiItem item : sSupportedAutoTestItems) {
            if (item == null) {
                MmiLog.warn(TAG, "isAutoTestItemExist ignore, item is null");
                continue;
            }

            if (item.getItemTitle() != null && item.getItemTitle().equals(title)) {
                MmiLog.debug(TAG, "isAutoTestItemExist true, title: ", title);
                return true;
            }
        }

        MmiLog.warn(TAG, "isAutoTestItemExist false, title: ", title);
        return false;
    }

    /**
     * Get the error code of item
     *
     * @param title The item title
     * @return error code
     */
    public static int getErrorCode(String title) {
        // For an unknown title, the code comes from the fresh MmiItem that getItemByTitle builds.
        Pair<Integer, MmiItem> item = getItemByTitle(title);
        return item.second.getItemErrorCode();
    }

    /**
     * return a view of the supported item list
     *
     * @return a view of the supported item list
     */
    public static List<MmiItem> getAllSupportedItems() {
        // subList returns a view backed by the static list, not a copy; writes through it change
        // the list, and after structural changes to the list (clearCollections, add) the view can
        // no longer be used.
        return sAllSupportedItems.subList(0, sAllSupportedItems.size());
    }

    /**
     * return a view of the supported background test item list
     *
     * @return a view of the supported background test item list
     */
    public static List<MmiBackgroundItem> getSupportedBackgroundItems() {
        return sSupportedBackgroundItems.subList(0, sSupportedBackgroundItems.size());
    }

    /**
     * return background item
     * @param tittle item title
     * @return {@link MmiBackgroundItem}
     */
    public static Optional<MmiBackgroundItem> getBackgroundItem(String tittle) {
        // Searches only the supported background list, not the full background map, with a
        // case-sensitive title match.
        if (TextUtils.isEmpty(tittle)) {
            MmiLog.error(TAG, "getBackgroundItem fail, title is empty");
            return Optional.empty();
        }

        for (MmiBackgroundItem item : sSupportedBackgroundItems) {
            if (item != null && item.getItemTitle().equals(tittle)) {
                MmiLog.debug(TAG, "getBackgroundItem, item: ", item.toString());
                return Optional.of(item);
            }
        }

        MmiLog.error(TAG, "getBackgroundItem fail, no item with title: ", tittle);
        return Optional.empty();
    }

    /**
     * change the error view background and font style
     *
     * @param activity The activity which need
     */
    public static void changeErrorViewColor(Activity activity) {
        // Stops at the first missing view, so the earlier color changes stay applied; the order is
        // background, result text, code text, title text.
        if (activity == null) {
            MmiLog.error(TAG, "changeErrorViewColor fail, activity is null");
            return;
        }

        LinearLayout linearLayout = activity.findViewById(R.id.back_groud);
        if (linearLayout == null) {
            MmiLog.error(TAG, "changeErrorViewColor fail, linearLayout is null");
            return;
        }

        linearLayout.setBackgroundColor(Color.RED);

        TextView testResult = activity.findViewById(R.id.test_result);
        if (testResult == null) {
            MmiLog.error(TAG, "changeErrorViewColor fail, test result text is null");
            return;
        }

        testResult.setTextColor(Color.WHITE);

        TextView errorCode = activity.findViewById(R.id.error_code);
        if (errorCode == null) {
            MmiLog.error(TAG, "changeErrorViewColor fail, error code text is null");
            return;
        }

        errorCode.setTextColor(Color.WHITE);

        TextView errorTitle = activity.findViewById(R.id.error_title);
        if (errorTitle == null) {
            MmiLog.error(TAG, "changeErrorViewColor fail, test title text is null");
            return;
        }

        errorTitle.setTextColor(Color.WHITE);
    }

    /**
     * start the background items
     */
    public static void startBackgroundItems() {
        // Builds a new pool on each call; the queue holds at most 20 waiting tasks beyond the core
        // threads, and a task refused after that goes to the handler below, which only logs it.
        if (sSupportedBackgroundItems.isEmpty()) {
            MmiLog.warn(TAG, "startBackgroundItems abort, background item list is empty");
            return;
        }

        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(20);
        // All workers share one thread name; an uncaught exception in an item is logged with only
        // that name.
        ThreadFactory threadFactory = r -> {
            Thread thread = new Thread(r, "MmiBackgroundThread");
            thread.setUncaughtExceptionHandler((t, e) -> MmiLog.error(TAG,
                    "startBackgroundItems, exception thread: ", t == null ? "" : t.getName()));
            return thread;
        };
        RejectedExecutionHandler rejectedExecutionHandler =
                (r, executor) -> MmiLog.error(TAG, "startBackgroundItems, rejected thread: ",
                        r == null ? "" : r.toString());
        sThreadPool = new ThreadPoolExecutor(MmiConstants.MMI_THREAD_POOL_CORE_SIZE,
                MmiConstants.MMI_THREAD_POOL_MAX_SIZE,
                MmiConstants.MMI_THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS, queue,
                threadFactory, rejectedExecutionHandler);

        for (MmiBackgroundItem item : sSupportedBackgroundItems) {
            if (item == null) {
                MmiLog.error(TAG, "startBackgroundItems ignore, item is null");
                continue;
            }

            try {
                MmiLog.debug(TAG, "startBackgroundItems, the background test item will be execute: ",
                        item.toString());
                // Only items whose condition is ready are marked as testing and submitted; the
                // others keep their current state.
                if (item.isTestConditionReady()) {
                    item.setItemState(MmiConstants.STATE_TEST_TESTING);
                    sThreadPool.execute(item);
                }
            } catch (RejectedExecutionException e) {
                MmiLog.error(TAG, "startBackgroundItems, thread execute action is not allowed");
                item.updateTestItemInfo(item, MmiConstants.STATE_TEST_FAIL,
                        MmiErrorCode.FAIL_BY_SOFTWARE_ERROR, null);
            }
        }
    }

    /**
     * stop the background items
     */
    public static void stopBackgroundItems() {
        // Every supported item is reset before shutdownNow, which interrupts running workers and
        // drops queued ones; the early return happens only once the pool has fully terminated.
        if (sThreadPool == null) {
            MmiLog.error(TAG, "stopBackgroundItems fail, mThreadPool is null");
            return;
        }

        if (sThreadPool.isTerminated()) {
            MmiLog.warn(TAG, "stopBackgroundItems abort, thread pool has been terminated");
            return;
        }

        MmiLog.debug(TAG, "stopBackgroundItems");
        for (MmiBackgroundItem item : sSupportedBackgroundItems) {
            if (item == null) {
                continue;
            }

            item.reset();
        }

        try {
            sThreadPool.shutdownNow();
        } catch (SecurityException e) {
            MmiLog.error(TAG, "stopBackgroundItems, shutdown is not allowed");
        }
    }

    /**
     * Check which item need to be test according the local test config file
     *
     * @param testKey The test property key
     * @param value The value of Key(true-->need test;false--no need test)
     * @return whether the item needs to be tested
     */
    private static boolean isNeedToTest(String testKey, String value) {
        // parseBoolean accepts "true" in any case, and null gives false. SD card keys are dropped
        // on PCB-in-one devices, and the touchkey item also needs native support. Example: "True"
        // for MEMORY_CARD_TEST on a PCB-in-one device gives false.
        boolean isNeedTest = Boolean.parseBoolean(value);
        boolean isSdCardTest = ItemConstant.MEMORY_CARD_TEST.getItemPropKey().equals(testKey)
                || ItemConstant.MEMORY_CARD_FOREGROUND_TEST.getItemPropKey().equals(testKey);
        if (isSdCardTest && isNeedTest && MmiPropertyManager.isPcbInOne()) {
            isNeedTest = false;
        }

        if (ItemConstant.TOUCHKEY_CAPACITANCE_TEST.getItemPropKey().equals(testKey)) {
            isNeedTest &= MmiNativeManager.isTouchkeyCapacitanceSupport();
            MmiLog.debug(TAG, "isNeedToTest: PROP_TOUCHKEY_CAPACITANCE_TEST, isNeedTest is " + isNeedTest);
        }

        return isNeedTest;
    }

    private static boolean isNeedAutoTest(MmiItem itemInfo, String autoValue) {
        // Auto test applies only in the manual simple test type and only to items that support it;
        // a missing flag counts as yes, otherwise only the exact "true" does. Example: "TRUE" or
        // "false" both give false.
        if (MmiCommonUtil.getMmiTestType() == MmiConstants.MMI_TYPE_MANUAL_SIMPLE
                && itemInfo.isAutoTestSupported()
                && (autoValue == null || Boolean.toString(true).equals(autoValue))) {
            MmiLog.debug(TAG, "isNeedAutoTest, item: ", itemInfo.getItemTitle(), " need auto test");
            return true;
        }

        return false;
    }

    private static boolean isBackgroundItem(MmiItem itemInfo) {
        // A null or empty class name marks an item as background; getTestItem skips such items,
        // and their instance is looked up by property key.
        if (TextUtils.isEmpty(itemInfo.getItemClassName())) {
            MmiLog.debug(TAG, "isBackgroundItem true, item: ", itemInfo.getItemTitle(), " is background item");
            return true;
        }

        return false;
    }

    private static void clearCollections() {
        sAllMmiItems.clear();
        sAllBackgroundItems.clear();
        sAllSupportedItems.clear();
        sSupportedBackgroundItems.clear();
        sSupportedAutoTestItems.clear();
    }

    /**
     * The hidden layout is made visible even for an empty array, but each image view becomes
     * visible only if its bitmap loads. Example: one path shows only the left image.
     */
    private static void showHiddenImagesLayout(Activity activity, String[] auxiliaryImagePaths) {
        if (activity == null || auxiliaryImagePaths == null) {
            MmiLog.error(TAG, "showHiddenImagesLayout failed, activity is null or paths is null");
            return;
        }

        if (auxiliaryImagePaths.length > MAX_IMAGES_LIST_LENGTH) {
            MmiLog.error(TAG, "showHiddenImagesLayout failed, the length of the paths cannot exceed two");
            return;
        }

        MmiLog.debug(TAG, "showHiddenImagesLayout");
        LinearLayout hiddenLayout = activity.findViewById(R.id.layout_hidden_images);
        if (hiddenLayout == null) {
            MmiLog.error(TAG, "showHiddenImagesLayout, mHiddenLayout is null");
            return;
        }

        ImageView leftImageView = activity.findViewById(R.id.left_hidden_image);
        if (leftImageView == null) {
            MmiLog.error(TAG, "showHiddenImagesLayout, mLeftImageView is null");
            return;
        }

        ImageView rightImageView = activity.findViewById(R.id.right_hidden_image);
        if (rightImageView == null) {
            MmiLog.error(TAG, "showHiddenImagesLayout, mRightImageView is null");
            return;
        }

        hiddenLayout.setVisibility(View.VISIBLE);
        if (auxiliaryImagePaths.length > INVALID_IMAGES_LIST_LENGTH) {
            Optional<Bitmap> bitmapOptional = MmiFileUtil.getBitmapFromPath(auxiliaryImagePaths[0]);
            if (bitmapOptional.isPresent()) {
                leftImageView.setImageBitmap(bitmapOptional.get());
                leftImageView.setVisibility(View.VISIBLE);
            }
        }

        if (auxiliaryImagePaths.length > DEFAULT_IMAGES_LIST_LENGTH) {
            Optional<Bitmap> bitmapOptional = MmiFileUtil.getBitmapFromPath(auxiliaryImagePaths[1]);
            if (bitmapOptional.isPresent()) {
                rightImageView.setImageBitmap(bitmapOptional.get());
                rightImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void updateItemInfo(Pair<Integer, MmiItem> item, int errorCode,
            CharSequence errorInfo) {
        // The state is 0 for error code 0 and 2 otherwise, and a null message is stored as "". The
        // item is written back at the index getItemByTitle reported.
        synchronized (ITEM_LIST_OPERATION_LOCK) {
            int targetItemIndex = item.first;
            // Rejects indexes outside the list, among them INDEX_NO_ITEM for a title not found.
            if (targetItemIndex >= sAllSupportedItems.size() || targetItemIndex < 0) {
                MmiLog.error(TAG, "updateItemInfo fail, target item index is invalid");
                return;
            }

            int state = errorCode == 0
                    ? 0 : 2;
            String info = errorInfo == null ? "" : errorInfo.toString();
            MmiItem targetItem = item.second;
            targetItem.setItemState(state);
            targetItem.setItemErrorCode(errorCode);
            targetItem.setItemErrorInfo(info);
            sAllSupportedItems.set(targetItemIndex, targetItem);
        }
    }

    /**
     * Any earlier screensaver timer is cancelled and a new one is started with delay 0. Its first
     * run finds less than five minutes of idle time and returns. The content view is then replaced
     * by the error layout, and a tap on its background restarts the idle count.
     */
    private static void showTestInfo(Activity activity, int result, CharSequence extraInfo) {
        if (activity == null) {
            MmiLog.error(TAG, "showTestInfo fail, activity is null");
            return;
        }

        Resources resources = activity.getResources();
        if (resources == null) {
            MmiLog.error(TAG, "showTestInfo fail, activity resources is null");
            return;
        }
        ScreensaverTask task = new ScreensaverTask(activity);
        synchronized (MmiItemManager.class) {
            if(sTimer != null){
                sTimer.cancel();
                sTimer.purge();
            }
            sTimer = new Timer("MmiResultScreenSaverTimer");
            screenSaverTask = task;
            sTimer.schedule(screenSaverTask,0,UPDATE_PERIOD);
        }
        activity.setContentView(R.layout.error_code_info);
        activity.findViewById(R.id.back_groud)
                .setOnClickListener(view -> task.resetTimer());
        TextView testResult = activity.findViewById(R.id.test_result);
        TextView errorCodeValue = activity.findViewById(R.id.error_code);
        TextView errorTitle = activity.findViewById(R.id.error_title);
        if (testResult == null || errorCodeValue == null || errorTitle == null) {
            MmiLog.error(TAG, "showTestInfo fail, invalid text view");
            return;
        }

        // A null message falls back to the test_fail string with "NA" as its argument; a non-null
        // message, even "", is shown as it is.
        CharSequence content = extraInfo == null
                ? resources.getText(R.string.test_fail, "NA")
                : extraInfo;
        // Locale.ENGLISH keeps the format output independent of the device locale; the activity
        // title fills the placeholder.
        String titleInfo = String.format(Locale.ENGLISH,
                activity.getResources().getString(R.string.error_title), activity.getTitle());

        testResult.setText(content);
        errorCodeValue.setText(resources.getString(R.string.error_code) + result);
        errorTitle.setText(titleInfo);

        // A QR code with the error code is shown for every failure code except
        // FAIL_BY_SOFTWARE_ERROR; if no bitmap is produced, the notice text is shown instead.
        if (result != MmiErrorCode.FAIL_BY_SOFTWARE_ERROR) {
            ImageView qrCodeImageView = activity.findViewById(R.id.image_QRCode);
            TextView qrErrorNotice = activity.findViewById(R.id.qr_error_notice);
            if (qrCodeImageView == null || qrErrorNotice == null) {
                MmiLog.error(TAG, "showTestInfo fail, QR view is invalid");
                return;
            }

            String qrContent = MmiQrCode.generateQrCommonContent(1)
                    + MmiQrCode.generateQrErrorCodeContent(result);
            Optional<Bitmap> qrCodeBitmap = MmiQrCode.generateQrCodeBitmap(qrContent, activity);
            if (qrCodeBitmap.isPresent()) {
                qrCodeImageView.setImageBitmap(qrCodeBitmap.get());
            }else {
                qrErrorNotice.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the message text equals the press_power_key_failed string ignoring case; a
     * null message or a missing app context gives false.
     */
    private static boolean isForceFailed(CharSequence errorInfo) {
        if (errorInfo == null) {
            MmiLog.error(TAG, "isForceFailed false, message is null");
            return false;
        }

        Context context = MmiCommonUtil.getAppContext();
        if (context == null) {
            MmiLog.error(TAG, "isForceFailed false, context is null");
            return false;
        }

        boolean isForceFailAction = String.valueOf(errorInfo)
                .equalsIgnoreCase(context.getString(R.string.press_power_key_failed));
        MmiLog.debug(TAG, "isForceFailed, error message: ", errorInfo,
                ", result: ", isForceFailAction);
        return isForceFailAction;
    }

    /**
     * String.valueOf turns null into "null", so a null message falls through to isForceFailed and
     * ends as unfinished. The finished flag becomes true only for the force-fail message.
     */
    private static void setTestFinishedState(CharSequence message) {
        if ("IgnoreMmiItemFinishedState".equals(String.valueOf(message))) {
            MmiLog.warn(TAG, "setTestFinishedState abort, ignore updating the state");
            return;
        }

        if (isForceFailed(message)) {
            setTestFinished();
        } else {
            setTestUnfinished();
        }
    }

    /**
     * Synchronized on the class, so it shares its monitor with the timer setup in showTestInfo and
     * the teardown in ScreensaverTask.run.
     */
    private static synchronized void sendEventToHiView(MmiItem item, int errorCode,
            CharSequence errorInfo) {
        if (item == null) {
            MmiLog.error(TAG, "sendEventToHiView fail, item is null");
            return;
        }

        // The item's stored code is read before updateItemInfo writes the new one. Example: the
        // first force-fail on an item with code 0 is sent, while a repeat after a nonzero code has
        // been stored is skipped.
        if (isForceFailed(errorInfo) && item.getItemErrorCode() != 0) {
            MmiLog.warn(TAG, "sendEventToHiView ignore, force fail operation");
            return;
        }

        if (errorCode == 0
                || errorCode == MmiErrorCode.BACKGROUND_TEST_ITEM_INIT_RESULT) {
            MmiLog.warn(TAG, "sendEventToHiView ignore, SUCCESS or BACKGROUND_TEST_ITEM_INIT_RESULT error code");
            return;
        }

        IMonitor.EventStream eventStream;
        try {
            // The error code itself is used as the event id.
            eventStream = IMonitor.openEventStream(errorCode);
        } catch (NumberFormatException e) {
            MmiLog.error(TAG, "sendEventToHiView fail, number format error");
            return;
        }

        if (eventStream != null) {
            // The three EVENT_ID constants are the parameter slots for title, code and
            // description. An unknown-title placeholder item is not null, so an event is still
            // sent with its title.
            eventStream.setParam(EVENT_ID_FAULT_TYPE_VARCHAR, item.getItemTitle())
                    .setParam(EVENT_ID_ERROR_CODE_VARCHAR, errorCode)
                    .setParam(EVENT_ID_DESCRIPTION_VARCHAR,
                            errorInfo == null ? "" : errorInfo.toString());

            boolean isEventSend = IMonitor.sendEvent(eventStream);
            // The stream is closed whether or not sending succeeded.
            IMonitor.closeEventStream(eventStream);
            MmiLog.debug(TAG, "sendEventToHiView, isEventSend: ", isEventSend);
        }
    }

    /**
     * Never returns null. An empty or unknown title yields INDEX_NO_ITEM with a fresh MmiItem, so
     * callers may read second directly.
     */
    private static Pair<Integer, MmiItem> getItemByTitle(String title) {
        // Linear scan under the list lock; the first exact, case-sensitive title match wins, and
        // its position in the supported list becomes first.
        if (TextUtils.isEmpty(title)) {
            MmiLog.error(TAG, "getItemByTitle fail, title is null ");
            return new Pair<>(INDEX_NO_ITEM, new MmiItem());
        }

        synchronized (ITEM_LIST_OPERATION_LOCK) {
            int itemListSize = sAllSupportedItems.size();
            for (int index = 0; index < itemListSize; index++) {
                MmiItem item = sAllSupportedItems.get(index);
                if (item.getItemTitle().equals(title)) {
                    MmiLog.debug(TAG, "getItemByTitle, find item: ", item.toString());
                    return new Pair<>(index, item);
                }
            }
        }

        MmiLog.error(TAG, "getItemByTitle, no test item named ", title, " is found");
        return new Pair<>(INDEX_NO_ITEM, new MmiItem());
    }

    /**
     * An entry that MmiItem.equals treats as the same is replaced at its position, which keeps the
     * list order; otherwise the item is appended.
     */
    private static void addUniquenessItem(MmiItem item) {
        int itemIndex = sAllSupportedItems.indexOf(item);
        if (itemIndex == INDEX_NO_ITEM) {
            sAllSupportedItems.add(item);
        } else {
            MmiLog.debug(TAG, "addUniquenessItem, replace the item: ", item.toString());
            sAllSupportedItems.set(itemIndex, item);
        }
    }

    /**
     * The background instance is found by property key; if none exists, nothing is added. An
     * existing equal entry is replaced at its position.
     */
    private static void addUniquenessBackgroundItem(MmiItem item) {
        MmiBackgroundItem backgroundItem = sAllBackgroundItems.get(item.getItemPropKey());
        if (backgroundItem == null) {
            MmiLog.error(TAG, "addUniquenessBackgroundItem failed, background item is null");
            return;
        }
        int itemIndex = sSupportedBackgroundItems.indexOf(backgroundItem);
        if (itemIndex == INDEX_NO_ITEM) {
            sSupportedBackgroundItems.add(backgroundItem);
        } else {
            MmiLog.debug(TAG, "addUniquenessBackgroundItem, replace the item: ", item.toString());
            sSupportedBackgroundItems.set(itemIndex, backgroundItem);
        }
    }
}
