package com.hihonor.mmitest.items.fingerprint;

import android.graphics.Rect;

import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.utils.MmiLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Join to the fingerprint HAL: every command goes through MmiNativeManager.sendCmdToFingerprintHal.
 *
 * <p>Commands the items send: 11..24 start a test feature (below 0 = error), 31/32 poll the result
 * (1 pass, 2 running, 3..5 slave UI requests), 902 highlight size (-1 = not ready), 905 hint text
 * color, 907 cover board alpha, 908 redraw done, 932 restore HBM.
 *
 * <p>Creating an instance asks the HAL for the in-screen sensor area with command 901: the HAL
 * returns 0 and fills a 16-byte buffer with left, top, right, bottom as four native-order ints.
 * Any other answer, or an empty area, means there is no sensor in the screen.
 */
public class FingerprintMmi {
    private static final String TAG = "FingerprintMmi";

    private static final int CMD_GET_SENSOR_RECT = 901;

    private static final int SENSOR_RECT_BYTES = 16;

    // fallback circle radius as a part of the smaller screen side, when no sensor area is known
    private static final int DEFAULT_RADIUS_DIVISOR = 8;

    private static volatile Rect sFingerprintRect = null;

    /**
     * Read the in-screen sensor area from the HAL for the static queries.
     */
    public FingerprintMmi() {
        byte[] buffer = new byte[SENSOR_RECT_BYTES];
        int result = mmiFingerprintTest(CMD_GET_SENSOR_RECT, buffer);
        ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder());
        Rect rect = new Rect(data.getInt(), data.getInt(), data.getInt(), data.getInt());
        sFingerprintRect = (result == 0 && !rect.isEmpty()) ? rect : null;
        MmiLog.info(TAG, "FingerprintMmi, result: ", result, ", sensor rect: ", sFingerprintRect);
    }

    /**
     * Send a command to the fingerprint HAL.
     *
     * @param cmd the command
     * @param para the command data, may be null; the HAL may write answers into it
     * @return the HAL answer
     */
    public static int mmiFingerprintTest(int cmd, byte[] para) {
        return MmiNativeManager.sendCmdToFingerprintHal(cmd, para);
    }

    /**
     * @return whether the last created instance found a fingerprint sensor in the screen
     */
    public static boolean hasFingerprintInScreen() {
        return sFingerprintRect != null;
    }

    /**
     * @return a copy of the in-screen sensor area in px, null if there is none
     */
    public static Rect getFingerprintRect() {
        Rect rect = sFingerprintRect;
        return rect == null ? null : new Rect(rect);
    }

    /**
     * The circle over the sensor area, or in the middle of the screen if the area is unknown.
     */
    LocatingCircle getLocatingCircle(int screenWidth, int screenHeight, int color) {
        Rect rect = sFingerprintRect;
        if (rect == null) {
            return new LocatingCircle(screenWidth / 2, screenHeight / 2,
                    Math.min(screenWidth, screenHeight) / DEFAULT_RADIUS_DIVISOR, color);
        }
        return new LocatingCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2, color);
    }
}
