/*
 * Stand-in for the sky above the phone: Robolectric's LocationManager reports GNSS status only when a test
 * simulates it. Here, once GPS location updates are requested while the GPS provider is on, the GNSS engine
 * reports the satellites in view a second later (two satellites, 30 dB-Hz).
 */
package com.hihonor.mmitest.host;

import android.location.GnssStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Reports the satellites in view once the GPS engine runs.
 */
@Implements(LocationManager.class)
public class ShadowVendorLocationManager extends ShadowLocationManager {
    private static final long FIRST_STATUS_DELAY_MS = 1000L;

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM,
            LocationListener listener) {
        super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener);
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::reportSatellites, FIRST_STATUS_DELAY_MS);
        }
    }

    private void reportSatellites() {
        if (!isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int svid = 1; svid <= 2; svid++) {
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f * svid, true, true, true, false, 0f,
                    false, 0f);
        }
        simulateGnssStatus(sky.build());
    }
}
