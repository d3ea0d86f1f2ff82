package com.hihonor.mmitest.host;

import android.hardware.input.InputManagerGlobal;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's input devices under Robolectric: Robolectric's own shadow knows no key until a test adds
 * one to a device, so KeyCharacterMap.deviceHasKey says the phone has none, and a device added through it is told
 * to no listener. This one gives the phone its keys (power, volume up and down) and plugs or unplugs a device (e.g.
 * the keyboard on the pogo pins) as the input service does, telling the app's device listeners.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowPhoneInput extends ShadowInputManagerGlobal {
    private static final List<Integer> PHONE_KEYS =
            Arrays.asList(KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);

    private static final int MSG_DEVICE_ADDED = 1;

    private static final int MSG_DEVICE_REMOVED = 2;

    @RealObject
    private InputManagerGlobal mRealGlobal;

    @Implementation
    @Override
    protected boolean[] deviceHasKeys(int deviceId, int[] keyCodes) {
        boolean[] hasKeys = super.deviceHasKeys(deviceId, keyCodes);
        for (int i = 0; i < keyCodes.length; i++) {
            hasKeys[i] |= deviceId == -1 && PHONE_KEYS.contains(keyCodes[i]);
        }
        return hasKeys;
    }

    /** Plugs a device in and tells the device listeners. */
    public void plug(InputDevice device) {
        devices().put(device.getId(), device);
        tell(MSG_DEVICE_ADDED, device.getId());
    }

    /** Unplugs a device and tells the device listeners. */
    public void unplug(int deviceId) {
        devices().remove(deviceId);
        tell(MSG_DEVICE_REMOVED, deviceId);
    }

    private SparseArray<InputDevice> devices() {
        mRealGlobal.getInputDeviceIds(); // makes the device list
        return ReflectionHelpers.getField(mRealGlobal, "mInputDevices");
    }

    private void tell(int message, int deviceId) {
        ReflectionHelpers.callInstanceMethod(mRealGlobal, "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, message), ClassParameter.from(int.class, deviceId));
    }
}
