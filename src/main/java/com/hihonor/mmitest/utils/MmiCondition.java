/*
 * Prepares the device and its windows for MMI testing and puts the device back afterwards.
 * setMmiTestEnvironment first copies the navigation bar, AI navigation bar, gesture navigation and
 * notch settings into the static sPre* fields. It then forces the navigation settings, writes 0 to
 * the notch setting and disables status bar expand and search. resetMmiTestEnvironment writes
 * those saved values back and clears the status bar flags, so it only restores real values after a
 * set call in the same process. The remaining helpers change a Window's layout params, re-center a
 * view or read the screen brightness.
 */
package com.hihonor.mmitest.utils;

import android.app.StatusBarManager;
import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.hihonor.android.view.LayoutParamsEx;
import com.hihonor.android.view.WindowManagerEx;

/**
 * Only static members; the private constructor below keeps it from being instantiated.
 */
public class MmiCondition {
    /**
     * The notch and gesture keys are read and written through Settings.Secure, while the
     * navigation bar and AI navigation bar keys go through Settings.System.
     */
    private static final String DISPLAY_NOTCH_STATUS = "display_notch_status";
    private static final String ENABLE_AI_NAV_BAR_KEY = "ai_navigationbar";
    private static final String ENABLE_GESTURE_NAV_KEY = "secure_gesture_navigation";
    private static final String ENABLE_NAV_BAR_KEY = "enable_navbar";
    /**
     * Used when the property is absent; getNavBarDefaultStatus treats it the same as any unlisted
     * value.
     */
    private static final int FINGERPRINT_TRIKEY_DEFAULT = -1;
    private static final int FINGERPRINT_TRIKEY_NONE = 0;
    private static final int FINGERPRINT_TRIKEY_SINGLE = 1;
    private static final String PROP_SUPPORT_FRONT_FP_NAVI = "msc.config.front_fp_navi";
    private static final String PROP_SUPPORT_FRONT_FP_TRIKEY = "msc.config.front_fp_trikey";
    private static final String RO_CONFIG_HN_OPTB_KEY = "msc.config.optb";
    /**
     * isChinaArea compares the region property with this value; the fallback "0" never equals it.
     */
    private static final String RO_CONFIG_HN_OPTB_VALUE_CHINA = "156";
    private static final String RO_CONFIG_HN_OPTB_VALUE_DEFAULT = "0";
    private static final int STATE_DISABLED = 0;
    private static final int STATE_ENABLED = 1;

    private static final String TAG = "MmiCondition";

    /**
     * Read once when the class loads, so a property change after that is not seen until the
     * process restarts.
     */
    private static final boolean IS_SUPPORT_FRONT_FP_NAVI = SystemProperties.getBoolean(
            PROP_SUPPORT_FRONT_FP_NAVI, false);

    private static final int FINGERPRINT_TRIKEY = SystemProperties.getInt(
            PROP_SUPPORT_FRONT_FP_TRIKEY, FINGERPRINT_TRIKEY_DEFAULT);

    /**
     * Must stay below FINGERPRINT_TRIKEY, because static initializers run in text order. If it
     * were declared first, getNavBarDefaultStatus would see FINGERPRINT_TRIKEY as 0, take the
     * FINGERPRINT_TRIKEY_NONE branch and ignore the property.
     */
    private static final int DEFAULT_NAVBAR_STATUS =  getNavBarDefaultStatus();

    /**
     * Returned by getScreenBrightness only when the context is null; the other fallbacks use the
     * configured default.
     */
    private static final int MAX_SCREEN_BRIGHTNESS = 255;

    /*
     * Settings values saved before the MMI testing environment is set,
     * restored by resetMmiTestEnvironment().
     */
    private static int sPreNavBarStatus = STATE_DISABLED;
    private static int sPreAiNavBarStatus = STATE_DISABLED;
    /**
     * shouldOpenNavBar also reads this field, so it decides whether both set and reset touch the
     * navigation keys.
     */
    private static int sPreGestureNavStatus = STATE_DISABLED;
    private static int sPreNotchStatus = STATE_DISABLED;

    private MmiCondition() {
    }

    /**
     * set window full screen, laid out into the display cutout
     *
     * @param win which window will use full screen
     */
    public static void setFullScreen(Window win) {
        // When the gate returns false, the window is left unchanged.
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setFullScreen fail, invalid call");
            return;
        }
        if (win == null) {
            MmiLog.error(TAG, "window is null, setFullScreen failed");
            return;
        }
        MmiLog.debug(TAG, "setFullScreen");

        // Applied before the decor view check, so the cutout mode stays set even if the method
        // returns early below.
        setLayoutInDisplayCutoutMode(win,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);

        View decorView = win.getDecorView();
        if (decorView == null) {
            MmiLog.error(TAG, "setFullScreen, decorView is null");
            return;
        }

        // The hide flags are ORed onto the current flags, so flags that were already set are kept.
        int oldSystemVisibility = decorView.getSystemUiVisibility();
        int newSystemVisibility = 0x1000000 | oldSystemVisibility | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(newSystemVisibility);
    }

    /**
     * Adds an extension flag to the window through the LayoutParamsEx wrapper around its current
     * params, then reapplies those params. It needs the call gate to be true and a non-null
     * window.
     */
    public static void setWindowHnFlag(Window win, int flag) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setWindowHwFlag fail, invalid call");
            return;
        }
        if (win == null) {
            MmiLog.error(TAG, "setWindowHwFlag failed, window is null");
            return;
        }

        MmiLog.debug(TAG, "setWindowHwFlag, flag: ", flag);
        WindowManager.LayoutParams attr = win.getAttributes();
        if (attr == null) {
            MmiLog.error(TAG, "setWindowHwFlag failed, layoutParams is null, "
                    + "handle key Event failed");
            return;
        }

        LayoutParamsEx exAttr = new LayoutParamsEx(attr);
        exAttr.addHwFlags(flag);
        win.setAttributes(attr);
    }

    /**
     * set child to center of Parent layout
     */
    public static void setViewCenterInRelativeLayout(RelativeLayout parent, View child) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setViewCenterInRelativeLayout fail, invalid call");
            return;
        }
        if ((parent == null) || (child == null)) {
            MmiLog.error(TAG, "setViewCenterInRelativeLayout abort, invalid parameter");
            return;
        }
        MmiLog.debug(TAG, "setViewCenterInRelativeLayout");

        // WRAP_CONTENT with CENTER_IN_PARENT centers the child at its measured size, and any
        // earlier layout params of the child are replaced.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // addView throws if the child still has a parent, so it is detached first. The child must
        // either have no parent or already belong to this parent.
        parent.removeView(child);
        parent.addView(child, params);
    }

    /**
     * getScreenBrightness
     */
    public static int getScreenBrightness(Context context) {
        if (context == null) {
            MmiLog.error(TAG, "getScreenBrightness failed, context is null");
            return MAX_SCREEN_BRIGHTNESS;
        }

        int minGlobalBrightness = context.getResources()
                .getInteger(com.android.internal.R.integer.config_screenBrightnessSettingMinimum);
        // Despite its name, this variable holds config_screenBrightnessSettingDefault; it serves
        // as the fallback value.
        int maxGlobalBrightness = context.getResources()
                .getInteger(com.android.internal.R.integer.config_screenBrightnessSettingDefault);
        int curBrightness;

        try {
            curBrightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            MmiLog.error(TAG, "getScreenBrightness failed, setting not found error");
            return maxGlobalBrightness;
        }

        // There is only a lower bound, so any value at or above the minimum is returned as read.
        if (curBrightness < minGlobalBrightness) {
            MmiLog.error(TAG, "getScreenBrightness failed, brightness",
                    curBrightness, " is too low ");
            return maxGlobalBrightness;
        }
        MmiLog.debug(TAG, "getScreenBrightness, brightness: ", curBrightness);

        return curBrightness;
    }

    /**
     * set MMI testing environment
     */
    public static void setMmiTestEnvironment(Context context) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "setMmiTestEnvironment fail, invalid call");
            return;
        }
        if (context == null) {
            MmiLog.error(TAG, "setMmiTestEnvironment, context is null");
            return;
        }
        MmiLog.debug(TAG, "setMmiTestEnvironment");

        // This must run before the set calls. setNavBarState overwrites the keys being saved here
        // and reads sPreGestureNavStatus through shouldOpenNavBar, so reversing the order would
        // save the forced values.
        getPreviousParameter(context);

        setNavBarState(true, context);
        setNotchStatus(true, context);
        // Stops the status bar from being expanded and blocks search while tests run.
        setStatusBarStatus(context, StatusBarManager.DISABLE_EXPAND
                | StatusBarManager.DISABLE_SEARCH);
    }

    /**
     * reset MMI testing environment
     */
    public static void resetMmiTestEnvironment(Context context) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "resetMmiTestEnvironment fail, invalid call");
            return;
        }
        if (context == null) {
            MmiLog.error(TAG, "resetMmiTestEnvironment, context is null");
            return;
        }
        MmiLog.debug(TAG, "resetMmiTestEnvironment");

        // If setMmiTestEnvironment never ran, the sPre fields still hold STATE_DISABLED, and those
        // zeros are what get written here.
        setNavBarState(false, context);
        setNotchStatus(false, context);
        // DISABLE_NONE clears the disable flags set by setMmiTestEnvironment.
        setStatusBarStatus(context, StatusBarManager.DISABLE_NONE);
    }

    /**
     * Unlike the other window helpers, this one does not check isCallGuaranteed. It sets a side
     * display mode through WindowManagerEx.LayoutParamsEx and reapplies the params.
     */
    public static void setDisplaySideMode(Window window, int mode) {
        if (window == null) {
            MmiLog.warn(TAG, "setDisplaySideMode, window is null, just return");
            return;
        }
        MmiLog.debug(TAG, "setDisplaySideMode, mode: ", mode);
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManagerEx.LayoutParamsEx lpEx = new WindowManagerEx.LayoutParamsEx(lp);
        lpEx.setDisplaySideMode(mode);
        window.setAttributes(lp);
    }

    private static void getPreviousParameter(Context context) {
        // Only the navigation bar key falls back to the derived DEFAULT_NAVBAR_STATUS; the other
        // three fall back to STATE_DISABLED.
        sPreNavBarStatus = Settings.System.getInt(context.getContentResolver(),
                ENABLE_NAV_BAR_KEY, DEFAULT_NAVBAR_STATUS);
        sPreNotchStatus = Settings.Secure.getInt(context.getContentResolver(),
                DISPLAY_NOTCH_STATUS, STATE_DISABLED);
        sPreAiNavBarStatus = Settings.System.getInt(context.getContentResolver(),
                ENABLE_AI_NAV_BAR_KEY, STATE_DISABLED);
        sPreGestureNavStatus = Settings.Secure.getInt(context.getContentResolver(),
                ENABLE_GESTURE_NAV_KEY, STATE_DISABLED);
        MmiLog.debug(TAG, "getPreviousParameter, IS_SUPPORT_FRONT_FP_NAVI: "
                + IS_SUPPORT_FRONT_FP_NAVI + ", FRING_PRINT_TRIKEY: " + FINGERPRINT_TRIKEY
                + ", sPreNavBarStatus: " + sPreNavBarStatus
                + ", sPreAiNavBarStatus: " + sPreAiNavBarStatus
                + ", sPreGestureNavStatus: " + sPreGestureNavStatus
                + ", sPreNotchStatus: " + sPreNotchStatus);
    }

    /**
     * Maps the trikey property to a default navigation bar state. A value of -1 or an unlisted one
     * (such as 2) gives enabled, and 1 gives disabled. A value of 0 gives disabled when the region
     * property is "156" and enabled otherwise.
     */
    private static int getNavBarDefaultStatus() {
        int status = 0;
        switch (FINGERPRINT_TRIKEY) {
            case FINGERPRINT_TRIKEY_NONE:
                status = isChinaArea() ? STATE_DISABLED : STATE_ENABLED;
                break;
            case FINGERPRINT_TRIKEY_SINGLE:
                status = STATE_DISABLED;
                break;
            case FINGERPRINT_TRIKEY_DEFAULT:
            default:
                status = STATE_ENABLED;
                break;
        }
        MmiLog.debug(TAG, "getNavBarDefaultStatus, status: ", status);

        return status;
    }

    private static boolean isChinaArea() {
        String regionResult = SystemProperties.get(RO_CONFIG_HN_OPTB_KEY,
                RO_CONFIG_HN_OPTB_VALUE_DEFAULT);
        // Exact string comparison, so a value with padding or another format does not match.
        return RO_CONFIG_HN_OPTB_VALUE_CHINA.equals(regionResult);
    }

    // if support front fp navi and fp is not trikey, or gesture navigation was on, shall open navigation bar
    private static boolean shouldOpenNavBar() {
        // Example: front FP navigation on with trikey -1 gives true. Front FP navigation on with
        // trikey 1 gives false, unless gesture navigation was saved as 1.
        return (IS_SUPPORT_FRONT_FP_NAVI && (FINGERPRINT_TRIKEY_SINGLE != FINGERPRINT_TRIKEY))
                || (sPreGestureNavStatus == STATE_ENABLED);
    }

    private static void setNavBarState(boolean isEnable, Context context) {
        MmiLog.debug(TAG, "setNavBarState, isEnable: ", isEnable);
        // When this is false, neither set nor reset writes any navigation key.
        if (shouldOpenNavBar()) {
            if (isEnable) {
                // Sets the navigation bar key to 1 and both the AI and gesture navigation keys to
                // 0.
                Settings.System.putInt(context.getContentResolver(),
                        ENABLE_NAV_BAR_KEY, STATE_ENABLED);
                Settings.System.putInt(context.getContentResolver(),
                        ENABLE_AI_NAV_BAR_KEY, STATE_DISABLED);
                Settings.Secure.putInt(context.getContentResolver(),
                        ENABLE_GESTURE_NAV_KEY, STATE_DISABLED);
            } else {
                // Writes back all three values captured by getPreviousParameter.
                Settings.System.putInt(context.getContentResolver(),
                        ENABLE_NAV_BAR_KEY, sPreNavBarStatus);
                Settings.System.putInt(context.getContentResolver(),
                        ENABLE_AI_NAV_BAR_KEY, sPreAiNavBarStatus);
                Settings.Secure.putInt(context.getContentResolver(),
                        ENABLE_GESTURE_NAV_KEY, sPreGestureNavStatus);
            }
        } else {
            MmiLog.debug(TAG, "navigation bar should not open");
        }
    }

    /**
     * Despite its name, a true argument writes 0 to the notch setting, and a false argument
     * restores the saved value. Set passes true and reset passes false.
     */
    private static void setNotchStatus(boolean isDisabled, Context context) {
        MmiLog.debug(TAG, "setNotchStatus, isDisabled: ", isDisabled);
        if (isDisabled) {
            Settings.Secure.putInt(context.getContentResolver(), DISPLAY_NOTCH_STATUS, 0);
        } else {
            Settings.Secure.putInt(context.getContentResolver(),
                    DISPLAY_NOTCH_STATUS, sPreNotchStatus);
        }
    }

    private static void setStatusBarStatus(Context context, int flag) {
        if (context == null) {
            MmiLog.error(TAG, "setStatusBarStatus failed, Context is null");
            return;
        }
        MmiLog.debug(TAG, "setStatusBarStatus, flag: ", flag);

        StatusBarManager statusbar = (StatusBarManager) context.getSystemService(
                Context.STATUS_BAR_SERVICE);
        if (statusbar == null) {
            MmiLog.error(TAG, "setStatusBarStatus failed, StatusBarManager is null");
            return;
        }
        // Each call replaces the flags set by the previous disable call, which is why reset can
        // clear them with DISABLE_NONE alone.
        statusbar.disable(flag);
    }

    /**
     * Used by setFullScreen. It writes the cutout mode into the window's params and then reapplies
     * them with setAttributes, since changing the params returned by getAttributes does not by
     * itself update the window.
     */
    private static void setLayoutInDisplayCutoutMode(Window win, int mode) {
        if (win == null) {
            MmiLog.error(TAG, "window is null, setLayoutInDisplayCutoutMode failed");
            return;
        }

        MmiLog.debug(TAG, "setLayoutInDisplayCutoutMode, flag: ", mode);
        WindowManager.LayoutParams attr = win.getAttributes();
        if (attr == null) {
            MmiLog.error(TAG, "layoutParams is null, setLayoutInDisplayCutoutMode failed");
            return;
        }

        attr.layoutInDisplayCutoutMode = mode;
        win.setAttributes(attr);
    }
}
