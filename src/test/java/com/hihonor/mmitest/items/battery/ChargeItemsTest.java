package com.hihonor.mmitest.items.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;
import android.view.KeyEvent;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiSingleItemMenu;
import com.hihonor.mmitest.MmiTestBase;
import com.hihonor.mmitest.R;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The charging items, reached from the single item menu: the phone plugs chargers and its charger driver answers. */
public class ChargeItemsTest extends MmiTestBase {
    private static final String NODE = "hnmmi.getPowerStateNative.";

    private static final String WRITE = "hnmmi.setPowerStateNative.last";

    /** The power delivery state node, read relative to the working directory as the app names it. */
    private static final File PD_STATE = new File("sys/class/hw_typec/typec/pd_state");

    /** Each test starts on the single item menu. */
    public ChargeItemsTest() {
        super(true);
    }

    /** Takes the power delivery node off the host again. */
    @After
    public void removePdState() {
        PD_STATE.delete();
        File dir = PD_STATE.getParentFile();
        while (dir != null && dir.delete()) {
            dir = dir.getParentFile();
        }
    }

    private void plug(int plugged) {
        mPhone.battery(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /** Opens the item, plugs the charger and lets the charger driver answer for some time. */
    private void charge(String title, int plugged, long millis) {
        mPhone.tap(title);
        plug(plugged);
        mPhone.advance(millis);
    }

    /** The item shows its pass and, once the charger is unplugged, is back at the menu with a pass. */
    private void assertPassOnUnplug(String title) {
        assertTrue(mPhone.texts().toString(), mPhone.texts().contains(mPhone.top().getString(R.string.test_pass)));
        plug(0);
        assertPassed(title);
    }

    /** The base path: an AC charger starts the driver check, its code 0 passes, another code fails after the tries. */
    @Test
    public void directChargePassesOnDriverSuccessAndFailsOnItsCode() {
        mPhone.tap("Direct Charge Test");
        assertTrue(mPhone.texts().contains("Direct Charge Test"));
        plug(BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(mPhone.texts().contains("Querying direct charge state…"));
        mPhone.advance(3000L);
        assertPassOnUnplug("Direct Charge Test");

        System.setProperty(NODE + "scp_succ", "6");
        charge("Direct Charge Test", BatteryManager.BATTERY_PLUGGED_AC, 14000L);
        assertFailed("Direct Charge Test", 702065105);
    }

    /** High voltage: the adaptor must be a fast charger. */
    @Test
    public void highVoltageChargeNeedsFastChargerAdaptor() {
        charge("High Voltage Charge Test", BatteryManager.BATTERY_PLUGGED_AC, 500L);
        assertPassOnUnplug("High Voltage Charge Test");

        System.setProperty(NODE + "adaptor_type", "2");
        charge("High Voltage Charge Test", BatteryManager.BATTERY_PLUGGED_AC, 6000L);
        assertFailed("High Voltage Charge Test", 702036102);
    }

    /** The switched-capacitor items arm their driver test while checking and disarm it when done. */
    @Test
    public void switchcapChargesArmTheirDriverTest() {
        String[][] items = {{"High Voltage Direct Charge Test", "hvdc_mmi_test", "sc_succ"},
            {"High Switched-Capacitor Charge Test", "hsc_mmi_test", "hsc_succ"}};
        for (String[] item : items) {
            charge(item[0], BatteryManager.BATTERY_PLUGGED_AC, 1000L);
            assertEquals(item[1] + ",1", System.getProperty(WRITE));
            mPhone.advance(2000L);
            assertPassOnUnplug(item[0]);
            assertEquals(item[1] + ",0", System.getProperty(WRITE));

            System.setProperty(NODE + item[2], "4");
            charge(item[0], BatteryManager.BATTERY_PLUGGED_AC, 14000L);
            assertFailed(item[0], 702089104);
            mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);
        }
    }

    /** Wireless: a wireless charger with a wireless adaptor starts the driver check; another adaptor fails. */
    @Test
    public void wirelessChargeNeedsWirelessAdaptor() {
        System.setProperty(NODE + "adaptor_type", "11");
        charge("Wireless Charge Test", BatteryManager.BATTERY_PLUGGED_WIRELESS, 3000L);
        assertEquals("wlc_mmi_start,1", System.getProperty(WRITE));
        assertPassOnUnplug("Wireless Charge Test");

        System.clearProperty(NODE + "adaptor_type");
        charge("Wireless Charge Test", BatteryManager.BATTERY_PLUGGED_WIRELESS, 0L);
        assertFailed("Wireless Charge Test", 702079102);
    }

    /** Power delivery: the type-C driver's PD state node, 0 passes and 1 fails. */
    @Test
    public void powerDeliveryChargeReadsPdState() throws Exception {
        PD_STATE.getParentFile().mkdirs();
        Files.write(PD_STATE.toPath(), "0\n".getBytes());
        charge("Power Delivery Charge Test", BatteryManager.BATTERY_PLUGGED_AC, 1500L);
        assertPassOnUnplug("Power Delivery Charge Test");

        Files.write(PD_STATE.toPath(), "1\n".getBytes());
        charge("Power Delivery Charge Test", BatteryManager.BATTERY_PLUGGED_AC, 1500L);
        assertFailed("Power Delivery Charge Test", 702066102);
    }

    /** Reverse charging is started on the node and passes on its success answer, fails on its fail answer. */
    @Test
    public void wirelessReverseChargeReadsTxNode() {
        mPhone.tap("Wireless Reverse Charge Test").advance(1000L);
        assertEquals(MmiSingleItemMenu.class, mPhone.top().getClass());
        assertEquals(0, MmiPhone.item("Wireless Reverse Charge Test").getItemErrorCode());
        assertEquals("wireless_tx_test,0", System.getProperty(WRITE));

        System.setProperty(NODE + "wireless_tx_test", "161");
        mPhone.tap("Wireless Reverse Charge Test").advance(1000L);
        assertFailed("Wireless Reverse Charge Test", 702090103);
    }

    /** The background battery check, started with the background result screen: a hot battery fails. */
    @Test
    public void batteryTestChecksTemperatureInBackground() {
        mPhone.tap("Background Test Result").advance(100L);
        assertTrue(mPhone.texts().contains("Battery Test"));
        assertEquals(0, MmiPhone.item("Battery Test").getItemState());
        assertEquals(0, MmiPhone.item("Battery Test").getItemErrorCode());
        mPhone.press(KeyEvent.KEYCODE_VOLUME_UP);

        mPhone.battery(BatteryManager.EXTRA_TEMPERATURE, 460).tap("Background Test Result").advance(100L);
        assertEquals(702002101, MmiPhone.item("Battery Test").getItemErrorCode());
        assertTrue(mPhone.texts().toString(), mPhone.texts().contains("ErrorCode:702002101"));
    }

    /** Stylus, then keypad: each passes once it is attached (its uevent) and its charge node answers 0xA0. */
    @Test
    public void accessoryWirelessChargeNeedsAttachedAccessory() {
        String[] titles = {"Stylus Wireless Charge Test", "Keyboard Wireless Charge Test"};
        mPhone.tap(titles[0]);
        for (int device = 1; device <= titles.length; device++) {
            assertEquals(titles[device - 1], mPhone.top().getTitle().toString());
            mPhone.click(R.id.test_button);
            mPhone.uevent("DEVPATH=/devices/virtual/hw_accessory/monitor\0DEVICENO=" + device
                    + "\0DEVICESTATE=CONNECTED\0");
            mPhone.advance(1000L);
            assertEquals(0, MmiPhone.item(titles[device - 1]).getItemErrorCode());
        }
        assertEquals(MmiSingleItemMenu.class, mPhone.top().getClass());

        mPhone.tap(titles[0]).click(R.id.test_button).advance(21000L);
        assertFailed(titles[0], 702090102);
    }

    /** Equipment: the hall sensor tells the accessory on the coil, whose output is switched on; 160 passes. */
    @Test
    public void equipmentWirelessChargeSwitchesOutputForHallDevice() {
        String[] titles = {"Stylus Wireless Charge Test (Equipment)", "Keyboard Wireless Charge Test (Equipment)"};
        float[] hallDevices = {16f, 4f};
        mPhone.tap(titles[0]);
        for (int device = 1; device <= titles.length; device++) {
            assertEquals(titles[device - 1], mPhone.top().getTitle().toString());
            mPhone.sense(65538, hallDevices[device - 1]).advance(1000L);
            assertEquals("wireless_tx_test," + device, System.getProperty(WRITE));
            mPhone.click(R.id.test_button);
            assertEquals(0, MmiPhone.item(titles[device - 1]).getItemErrorCode());
        }
        assertEquals(MmiSingleItemMenu.class, mPhone.top().getClass());

        System.setProperty(NODE + "wireless_tx_test", "0");
        mPhone.tap(titles[0]).click(R.id.test_button).advance(21000L);
        assertFailed(titles[0], 702090106);
    }

    /** An equipment item failed right after its accessory is detected leaves the reverse charging output off. */
    @Test
    public void equipmentWirelessChargeTurnsOutputOffWhenFailed() {
        String title = "Stylus Wireless Charge Test (Equipment)";
        mPhone.tap(title).sense(65538, 16f).press(KeyEvent.KEYCODE_POWER).advance(1000L);
        assertFailed(title, 702090104);
        assertEquals("wireless_tx_test,0", System.getProperty(WRITE));
    }
}
