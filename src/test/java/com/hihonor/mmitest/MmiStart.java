package com.hihonor.mmitest;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioSystem;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.model.MmiItem;
import com.hihonor.mmitest.utils.MmiConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The start: does the phone's part and no more. Dials the secret code of system property {@code mmi.code}
 * (default 2845; "boot" sends BOOT_COMPLETED instead, "extend" and "backup" start MMITestFactoryExtend and
 * MMITestBackupBoard from outside; empty dials nothing), then gives the inputs of {@code mmi.keys} one by one
 * (a comma list, "\," a comma inside one; "@file": the lines of that file as the operator writes them; the forms
 * are in README), printing each screen that changed and writing it as a PNG under target/screens, and what the
 * phone's own outputs (lights, ...) show where they changed, and at the end each item's recorded result.
 * <pre>mvn -q test -Dtest=MmiStart -Dmmi.code=2847 -Dmmi.keys=32000,VOLUME_DOWN,VOLUME_DOWN</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class MmiStart {
    @Test
    public void start() throws IOException {
        MmiPhone phone = new MmiPhone(false);
        String code = System.getProperty("mmi.code", "2845");
        if ("boot".equals(code)) {
            phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if ("extend".equals(code) || "backup".equals(code)) {
            phone.launch("extend".equals(code) ? MMITestFactoryExtend.class : MMITestBackupBoard.class);
        } else if (!code.isEmpty()) {
            phone.dial(code);
        }
        phone.pass(1000L);
        String keys = System.getProperty("mmi.keys", "");
        if (keys.startsWith("@")) {
            follow(phone, keys.substring(1));
        } else {
            for (String input : keys.split("(?<!\\\\),")) {
                take(phone, input.trim().replace("\\,", ","));
            }
        }
        System.out.println("== results");
        for (MmiItem item : MmiItemManager.getAllSupportedItems()) {
            if (item.getItemState() != MmiConstants.STATE_TEST_DEFAULT) {
                System.out.println("   " + item.getItemTitle() + ": state " + item.getItemState() + ", error code "
                        + item.getItemErrorCode());
            }
        }
    }

    /**
     * Gives the inputs of a file line by line as the operator writes them: at its end, waits for the next line
     * while the phone's time passes (the screen and outputs shown as they change), and stops at a line "end".
     */
    private static void follow(MmiPhone phone, String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); ; c = in.read()) {
                if (c < 0) {
                    phone.pass(100L).show();
                    print(phone);
                } else if (c != '\n') {
                    line.write(c);
                } else {
                    String input = line.toString(StandardCharsets.UTF_8).trim();
                    if ("end".equals(input)) {
                        return;
                    }
                    take(phone, input);
                    line.reset();
                }
            }
        }
    }

    /** Gives one input, unless empty, then shows the screen and the outputs that changed. */
    private static void take(MmiPhone phone, String input) {
        if (!input.isEmpty()) {
            System.out.println("-- " + input);
            give(phone, input);
            phone.show();
            print(phone);
        }
    }

    /** Prints what the phone's own outputs (lights, ...) now show where they changed. */
    private static void print(MmiPhone phone) {
        for (String output : phone.outputs()) {
            System.out.println("   > " + output);
        }
    }

    /** Gives the phone one input of mmi.keys. */
    private static void give(MmiPhone phone, String input) {
        String[] part = input.split(":", -1);
        String arg = input.substring(input.indexOf(':') + 1);
        switch (part[0]) {
            case "tap":
                phone.tap(arg).pass(1000L);
                break;
            case "click":
                phone.click(id(phone, arg)).pass(1000L);
                break;
            case "answer":
                phone.answer(field(DialogInterface.class, "BUTTON_", arg)).pass(1000L);
                break;
            case "qr":
                System.out.println("   QR code: " + phone.qr(id(phone, arg)));
                break;
            case "sense":
                String[] values = part[2].split("/");
                float[] readings = new float[values.length];
                for (int i = 0; i < values.length; i++) {
                    readings[i] = Float.parseFloat(values[i]);
                }
                phone.sense(field(Sensor.class, "TYPE_", part[1]), readings);
                break;
            case "nosensor":
                phone.removeSensor(field(Sensor.class, "TYPE_", arg));
                break;
            case "addsensor":
                phone.addSensor(field(Sensor.class, "TYPE_", arg));
                break;
            case "down":
            case "move":
            case "up":
            case "hover":
                boolean stylus = part.length > 3 && "stylus".equals(part[3]);
                float x = Float.parseFloat(part[1]);
                float y = Float.parseFloat(part[2]);
                if ("hover".equals(part[0])) {
                    phone.touch(MotionEvent.ACTION_HOVER_ENTER, x, y, stylus);
                    phone.touch(MotionEvent.ACTION_HOVER_EXIT, x, y, stylus);
                } else {
                    phone.touch(field(MotionEvent.class, "ACTION_", part[0]), x, y, stylus);
                }
                break;
            case "headset":
                phone.headset(field(AudioSystem.class, "DEVICE_OUT_", part[1]), Integer.parseInt(part[2]),
                        part.length > 3 ? Integer.parseInt(part[3]) : 0);
                break;
            case "crown":
                phone.crown(Float.parseFloat(arg));
                break;
            case "hdmi":
                phone.hdmi(Integer.parseInt(arg));
                break;
            case "battery":
                phone.battery(arg.substring(0, arg.indexOf('=')), Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                break;
            case "uevent":
                phone.uevent(arg.replace(';', '\0') + '\0');
                break;
            case "usb":
                phone.usb("mount".equals(arg));
                break;
            case "keyboard":
                if ("attach".equals(arg) || "detach".equals(arg)) {
                    phone.keyboard("attach".equals(arg));
                } else {
                    phone.keyboardPress(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
                }
                break;
            case "hold":
                phone.hold(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
                break;
            case "nfc":
                phone.nfcTag();
                break;
            case "wifi":
                phone.wifi(field(WifiManager.class, "WIFI_STATE_", arg));
                break;
            case "bluetooth":
                phone.bluetooth(!"none".equals(arg));
                break;
            case "sim":
                phone.simSlots(Integer.parseInt(arg));
                break;
            case "gps":
                phone.gps("on".equals(arg));
                break;
            case "call":
                phone.call(field(TelephonyManager.class, "CALL_STATE_", arg));
                break;
            case "watch":
                phone.watch();
                break;
            case "set":
                phone.set(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)).run();
                break;
            case "dial":
                phone.dial(arg).pass(1000L);
                break;
            default:
                if (input.matches("[0-9]+")) {
                    phone.awaitIdle("MmiAutoTestBackgroundThread").awaitIdle("MmiBackgroundThread")
                            .pass(Long.parseLong(input));
                } else {
                    phone.press(KeyEvent.keyCodeFromString("KEYCODE_" + input)).pass(1000L);
                }
        }
    }

    /** The id of a view of the app, by its name. */
    private static int id(MmiPhone phone, String name) {
        return phone.top().getResources().getIdentifier(name, "id", phone.top().getPackageName());
    }

    /** A number as it is, or the int constant of that class named prefix + name (in upper case), e.g. TYPE_LIGHT. */
    private static int field(Class<?> cls, String prefix, String name) {
        if (name.matches("-?[0-9]+")) {
            return Integer.parseInt(name);
        }
        try {
            return cls.getField(prefix + name.toUpperCase(Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no " + prefix + name + " in " + cls.getSimpleName(), e);
        }
    }
}
