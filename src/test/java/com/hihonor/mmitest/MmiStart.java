package com.hihonor.mmitest;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the phone's part and no more. Dials the secret code of system property {@code mmi.code}
 * (default 2845; "boot" sends BOOT_COMPLETED instead, "extend" and "backup" start MMITestFactoryExtend and
 * MMITestBackupBoard from outside), then presses the keys of {@code mmi.keys} (comma list of KeyEvent names
 * without KEYCODE_, e.g. VOLUME_DOWN, pressed on the screen on top; "tap:Title" taps that item's row in the
 * single item menu; a number lets that many milliseconds pass once the app's pools are idle) one by one,
 * printing each screen and writing it as a PNG under target/screens.
 * <pre>mvn -q test -Dtest=MmiStart -Dmmi.code=2847 -Dmmi.keys=32000,VOLUME_DOWN,VOLUME_DOWN</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class MmiStart {
    @Test
    public void start() {
        MmiPhone phone = new MmiPhone(false);
        String code = System.getProperty("mmi.code", "2845");
        if ("boot".equals(code)) {
            phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if ("extend".equals(code) || "backup".equals(code)) {
            phone.launch("extend".equals(code) ? MMITestFactoryExtend.class : MMITestBackupBoard.class);
        } else {
            phone.dial(code);
        }
        phone.advance(1000L);
        for (String key : System.getProperty("mmi.keys", "").split(",")) {
            if (key.trim().matches("[0-9]+")) {
                System.out.println("-- wait " + key.trim() + " ms");
                phone.awaitIdle("MmiAutoTestBackgroundThread").awaitIdle("MmiBackgroundThread")
                        .advance(Long.parseLong(key.trim()));
            } else if (key.startsWith("tap:")) {
                System.out.println("-- tap " + key.substring(4));
                phone.tap(key.substring(4)).advance(1000L);
            } else if (!key.isEmpty()) {
                System.out.println("-- key " + key);
                Activity top = phone.top();
                phone.press(KeyEvent.keyCodeFromString("KEYCODE_" + key.trim())).advance(1000L);
                if (top != null && phone.top() == top) {
                    phone.show(); // the same screen may show something new
                }
            }
        }
    }
}
