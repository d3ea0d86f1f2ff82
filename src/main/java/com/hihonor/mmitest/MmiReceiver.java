/*
 * Broadcast receiver that launches one MMI entry activity, either after boot or when a dialer
 * secret-code broadcast arrives. Broadcasts are ignored while the shared running flag is set.
 * startMmiEntrance sets that flag, disables auto-start, maps the secret code or auto-test mode to
 * an entry class, and clears the flag again when nothing matches. Boot launches are skipped on
 * factory builds. When auto-start is unsupported, the HIDL resource is released instead of
 * launching.
 */
package com.hihonor.mmitest;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.MmiXmlParser;
import com.hihonor.mmitest.utils.MmiCommonUtil;

public class MmiReceiver extends BroadcastReceiver {
    private static final String TAG = "MmiReceiver";

    /**
     * Secret codes compared against the data URI host; each selects one entry activity in
     * startMmiEntrance.
     */
    private static final String MANUAL_NORMAL_CODE = "2845";

    private static final String NORMAL_AUDIO_SIMPLE_CODE = "2846";

    private static final String MANUAL_SIMPLE_CODE = "2847";

    private static final String AUTO_SIMPLE_CODE = "28465";

    private static final String SINGLE_MENU_TEST_CODE = "121314";

    /**
     * Compared by exact string equality, trailing space included, against the station flag read
     * for LT_STATE_ID.
     */
    private static final String MC_STATION_NV_VALUE_PASS = "LT P ";

    private static final int LT_STATE_ID = 5;

    /**
     * Mode passed for secret-code launches. It matches neither 0 nor 1, so only the code decides
     * the entry class.
     */
    private static final int SECRET_CODE_OF_MMI_START = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onReceive, intent is null");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "onReceive, action is null");
            return;
        }

        // Blocks a second launch while any entry activity has set the running flag.
        boolean isMmiRunning = MmiCommonUtil.getMmiRunningState();
        if (isMmiRunning) {
            Log.e(TAG, "onReceive, MMI app has started");
            return;
        }

        Log.i(TAG, "onReceive, action: " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (MmiNativeManager.isFactoryVersion()) {
                // in factory version, MMI no need to start
                Log.i(TAG, "onReceive, the version is factory mode");
            } else {
                // On boot the mode comes from MmiXmlParser. Mode 0 opens the manual-normal entry,
                // mode 1 the manual-simple entry, and any other mode with a null code reaches the
                // invalid branch.
                if (MmiNativeManager.isAutoStartSupported()) {
                    int autoTestMode = MmiXmlParser.getAutoTestMode(context);
                    startMmiEntrance(context, null, autoTestMode);
                    return;
                } else {
                    // equipmentAutoStart no support
                    int ret = MmiNativeManager.releaseFactoryHidlResource();
                    Log.i(TAG, "onReceive, release HIDL resource: " + ret);
                }
            }
        }

        if ("android.provider.Telephony.SECRET_CODE".equals(action)) {
            String secretCode = "";
            if (intent.getData() != null) {
                // The code is the data URI's host. Without data it stays empty, matches no code,
                // and startMmiEntrance clears the flag and returns.
                secretCode = intent.getData().getHost();
            }
            startMmiEntrance(context, secretCode, SECRET_CODE_OF_MMI_START);
        }
    }

    private void startMmiEntrance(Context context, String code, int autoStartMode){
        if (context == null) {
            Log.e(TAG, "startMmiEntrance fail, context is null");
            return;
        }
        Log.i(TAG, "startMmiEntrance, autoStartMode: " + autoStartMode);
        MmiCommonUtil.setMmiRunningState(true);
        MmiNativeManager.disableAutoStart();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        // Checks run in order, so the code or mode test that matches first wins. For example, a
        // boot with mode 1 and a null code opens MmiManualSimple. Secret code 28465 with mode -1
        // skips the first two checks and opens MMITestAutoSimple.
        if (MANUAL_NORMAL_CODE.equals(code) || autoStartMode == 0) {
            launchIntent.setClass(context, MMITestManuNormal.class);
            Log.i(TAG, "startMmiEntrance, start mmi manual normal test");
        } else if (MANUAL_SIMPLE_CODE.equals(code) || autoStartMode == 1) {
            launchIntent.setClass(context, MmiManualSimple.class);
            Log.i(TAG, "startMmiEntrance, start mmi manual simple test");
        } else if (AUTO_SIMPLE_CODE.equals(code)) {
            launchIntent.setClass(context, MMITestAutoSimple.class);
            Log.i(TAG, "startMmiEntrance, start mmi auto simple test");
        } else if (NORMAL_AUDIO_SIMPLE_CODE.equals(code)) {
            launchIntent.setClass(context, MMITestAudioSimple.class);
            Log.i(TAG, "startMmiEntrance, start mmi audio simple test");
        } else if (SINGLE_MENU_TEST_CODE.equals(code) && !MC_STATION_NV_VALUE_PASS.equals(getMcStationResult())) {
            launchIntent.setClass(context, MmiSingleItemMenu.class);
            Log.i(TAG, "startMmiEntrance, start mmi single test");
        } else {
            // Resets the flag set above, so later broadcasts are not blocked by a launch that
            // never happened.
            MmiCommonUtil.setMmiRunningState(false);
            Log.e(TAG, "startMmiEntrance, invalid action code or starting mode");
            return;
        }
        // Needed because the activity is started from a receiver's context rather than from an
        // activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startMmiEntrance exception, activity not found error");
        }
    }

    // get manufacturing station flag of the LT state
    private static String getMcStationResult(){
        // The LT state id is passed to the native manager, and its string result is logged and
        // returned unchanged.
        String result = MmiNativeManager.getManufactureStationFlag(LT_STATE_ID);
        Log.i(TAG, "getMcStationResult, result: " + result);
        return result;
    }
}
