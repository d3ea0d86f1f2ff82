package com.hihonor.mmitest.items.connectivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The connectivity items, each reached from the single item menu on the phone of the stand-ins. */
public class ConnectivityTest extends MmiTestBase {
    private final Context mApp = RuntimeEnvironment.getApplication();

    /** The service's scan finds the access points around; a radio in an unknown state fails the item. */
    @Test
    public void wifiFindsAccessPoints() {
        mPhone.dial("121314").tap("Wi-Fi Test");
        assertPassed("Wi-Fi Test");

        mPhone.wifi(WifiManager.WIFI_STATE_UNKNOWN).tap("Wi-Fi Test");
        assertFailed("Wi-Fi Test", 702001001);
    }

    /** The service turns the radio on and finds the nearby device; a phone without Bluetooth fails. */
    @Test
    public void bluetoothFindsNearbyDevice() {
        mPhone.dial("121314").advance(2500L).tap("Bluetooth Test");
        assertPassed("Bluetooth Test");

        mPhone.bluetooth(false).tap("Bluetooth Test");
        assertFailed("Bluetooth Test", 702001001);
    }

    /** On a phone without Bluetooth, the service started with the menu stops with it. */
    @Test
    public void bluetoothServiceStopsOnPhoneWithoutBluetooth() {
        mPhone.bluetooth(false).dial("121314").awaitThread("MMISingleMenuThread");
        assertNotNull(mPhone.service(BluetoothTestService.class));
        mPhone.press(KeyEvent.KEYCODE_BACK);
        assertNull(mPhone.service(BluetoothTestService.class));
    }

    /** A tag held to the phone passes; with a required technology the tag lacks, the item fails. */
    @Test
    public void nfcReadsTag() {
        mPhone.dial("121314").tap("NFC Test");
        assertTrue(mPhone.texts().contains(mApp.getString(R.string.nfc_test_read)));
        mPhone.nfcTag();
        assertPassed("NFC Test");

        mPhone.set("nfc.mmitest.tech", "nfcb").tap("NFC Test").nfcTag();
        assertFailed("NFC Test", 702028105);
    }

    /** With a required technology that the tag has (NfcA), the tag passes. */
    @Test
    public void nfcReadsTagOfRequiredTech() {
        mPhone.set("nfc.mmitest.tech", "nfca").dial("121314").tap("NFC Test").nfcTag();
        assertPassed("NFC Test");
    }

    /** One SIM in its slot passes; with two slots and the second empty, slot 2 fails. */
    @Test
    public void simCardSlots() {
        mPhone.dial("121314").tap("SIM Card Test");
        assertPassed("SIM Card Test");

        mPhone.simSlots(2).tap("SIM Card Test");
        assertFailed("SIM Card Test", 702027102);
    }

    /** GPS switches on, sees satellites and switches off; a provider that stays off fails. */
    @Test
    public void gpsSeesSatellites() {
        mPhone.dial("121314").tap("GPS Test").advance(8000L);
        assertPassed("GPS Test");

        mPhone.gps(false).tap("GPS Test").advance(4000L);
        assertFailed("GPS Test", 702119102);
    }

    /**
     * The IR code sent is learned back; without learning, the consumer IR emitter sends it three times and the
     * operator passes the item; with no emitter the item fails.
     */
    @Test
    public void infraredSendsItsCode() {
        mPhone.dial("121314").tap("Infrared Test").click(R.id.button_start_test).awaitThread("MMIInfraredThread");
        assertPassed("Infrared Test");

        mPhone.set("msc.irda_learning_support", "false").tap("Infrared Test").click(R.id.button_start_test).awaitThread("MMIInfraredThread");
        assertTrue(System.getProperty("hnmmi.transmit.last").startsWith("38000,[9000, 4500,"));
        mPhone.press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertPassed("Infrared Test");

        System.setProperty("hnmmi.hasIrEmitter", "false");
        mPhone.tap("Infrared Test");
        assertFailed("Infrared Test", 702001001);
    }
}
