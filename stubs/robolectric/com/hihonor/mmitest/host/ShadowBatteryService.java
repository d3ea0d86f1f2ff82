package com.hihonor.mmitest.host;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the phone's battery service, which keeps the sticky ACTION_BATTERY_CHANGED from boot: Robolectric
 * has none. When the application starts, the healthy phone's battery is sent as a sticky broadcast: half full,
 * 25.0 degrees, on no charger, discharging. {@link #update} changes one reading (a charger plugged in, a hot
 * battery) and sends the battery again, as the service does on each change.
 */
@Implements(Application.class)
public class ShadowBatteryService extends ShadowApplication {
    private static Intent sBattery;

    @RealObject
    private Application mRealApplication;

    @Implementation
    protected void onCreate() {
        sBattery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        mRealApplication.sendStickyBroadcast(new Intent(sBattery));
    }

    /**
     * Changes one battery reading and sends the battery again; plugging a charger (EXTRA_PLUGGED other than 0)
     * also makes it charging, unplugging makes it discharging.
     *
     * @param extra the BatteryManager extra, e.g. EXTRA_PLUGGED
     * @param value its new value, e.g. BATTERY_PLUGGED_AC
     */
    public static void update(String extra, int value) {
        sBattery.putExtra(extra, value);
        if (BatteryManager.EXTRA_PLUGGED.equals(extra)) {
            sBattery.putExtra(BatteryManager.EXTRA_STATUS, value == 0
                    ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING);
        }
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(sBattery));
    }
}
