/*
 * Stand-in for the Wi-Fi access points around the phone: Robolectric's WifiManager has no scan results unless
 * a test sets some, and then sends SCAN_RESULTS_AVAILABLE_ACTION on each startScan. Here the phone sees two
 * access points, one at 2.4 GHz and one at 5 GHz, whenever no scan results were set.
 */
package com.hihonor.mmitest.host;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers a scan with the access points around the phone.
 */
@Implements(WifiManager.class)
public class ShadowVendorWifiManager extends ShadowWifiManager {
    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = super.getScanResults();
        if (results != null && !results.isEmpty()) {
            return results;
        }
        List<ScanResult> around = new ArrayList<>();
        around.add(accessPoint("ROBO-AP", "02:00:00:00:24:12", 2412));
        around.add(accessPoint("ROBO-AP-5G", "02:00:00:00:51:80", 5180));
        return around;
    }

    private static ScanResult accessPoint(String ssid, String bssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = -50;
        return result;
    }
}
