/*
 * Drives the app's LAN device screens under Robolectric against units that answer on UDP 9999 and
 * against the cloud's HTTP endpoints. Results are checked in the UI (dialogs, toasts, started
 * intents) and in each unit's state text from state(serial). Before and after every test, the code
 * waits until local UDP 9999 can be bound, and each test logs in first. The search helpers click a
 * search button, run the main looper for 1.6 seconds and take the latest AlertDialog; row and
 * position then find a serial in that dialog or in a list adapter. Some tests make a scan or the
 * cloud lookups fail by holding port 9999 themselves or by pointing the HTTP proxy at port 1.
 */
package com.cyvono.cloudgateway;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.cyvono.cloudgateway.StandIn.state;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The gateway on the LAN (UDP 9999 of the stand-in's devices), as account lan@example.com. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
    /**
     * Base of every cloud endpoint used here; each call appends a PHP endpoint name to it.
     */
    private static final String URL = new CloudPowerServerInfo().getInfo("serverWebPostUrl");
    /**
     * Used for direct cloud calls that prepare or undo a registration outside the UI, so a test
     * starts from a known registration state.
     */
    private final MyHttpPost mhp = new MyHttpPost();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * checkLogin answers "fail" on a rejected login, and the assertion stops the test there; any
     * other answer is stored with the account's name and password on a new EquInfoShareObject as
     * its session id.
     */
    @Before
    public void logIn() throws Exception {
        awaitPort9999();
        String session = mhp.checkLogin("lan@example.com", "lan1", URL + "CloudPowerHttpPostLoginCheck.php");
        assertNotEquals("fail", session);
        EquInfoShareObject share = new EquInfoShareObject();
        share.setUserName("lan@example.com");
        share.setPassword("lan1");
        share.setSsid(session);
    }

    // Scans bind local UDP 9999, some from threads of their own (MyGetDevIP): let them end between tests.
    @After
    public void afterScans() throws Exception {
        awaitPort9999();
    }

    /**
     * Makes up to 50 tries, 100 ms apart (about 5 seconds), to bind UDP 9999. It returns at the
     * first bind that succeeds, and also returns, without failing, once the tries run out.
     */
    private static void awaitPort9999() throws Exception {
        for (int i = 0; i < 50; i++) {
            // The socket is closed at once by try-with-resources, so the port is free again for
            // the code under test.
            try (DatagramSocket s = new DatagramSocket(9999)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Registers 60301 through searchAndRegister, then searches again to check the two-item menu of
     * a registered outlet: item 0 makes it blink and item 1 opens its network settings.
     */
    @Test
    public void outletSearchRegistersBlinksAndSetsNetwork() throws Exception {
        CloudOutletWifiDeviceListActivity list = searchAndRegister(CloudOutletWifiDeviceListActivity.class,
                R.id.outletWifiSearchButton, R.id.cloudOutletWifiEquListListView, "6", "60301", "10.231.0.11", "10301", "15301");

        AlertDialog found = search(list, R.id.outletWifiSearchButton);
        int row = row(found, "60301");
        // After registration, the row's last line reads register yes rather than the register no
        // checked in searchAndRegister.
        assertTrue(shadowOf(found).getItems()[row].toString().endsWith(str(R.string.register) + " " + str(R.string.yes)));
        shadowOf(found).clickOnItem(row);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {str(R.string.search_str), str(R.string.setting)}, shadowOf(menu).getItems());
        // Blink lines are counted before the tap, so the check below needs a new line from this
        // run and not one left by earlier runs.
        int blinks = count("60301", "got udp cloudtimer set BlinkingOn");
        shadowOf(menu).clickOnItem(0);
        // The blink command arrives after the click returns, so this polls for up to 3 seconds (30
        // x 100 ms) for the count to grow.
        for (int i = 0; i < 30 && count("60301", "got udp cloudtimer set BlinkingOn") == blinks; i++) Thread.sleep(100);
        assertTrue(count("60301", "got udp cloudtimer set BlinkingOn") > blinks);

        shadowOf(found).clickOnItem(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(NetworkSettingActivity.class.getName(), next.getComponent().getClassName());
        NetworkSettingActivity setting = Robolectric.buildActivity(NetworkSettingActivity.class, next).setup().get();
        // The setting screen is prefilled with the IP that the scan found for the outlet.
        assertEquals("10.231.0.11", text(setting, R.id.networkSettingIpAddressEditText));
        ((Spinner) setting.findViewById(R.id.networkSettingNetworkModeSpinner)).setSelection(1);
        // The gateway varies from run to run, so the state check below can only pass on the value
        // this run sent.
        String gw = "10.231.0." + (100 + System.nanoTime() % 100);
        ((EditText) setting.findViewById(R.id.networkSettingGatewayEditText)).setText(gw);
        setting.findViewById(R.id.networkSettingSendButton).performClick();
        // A successful send shows the success toast and then returns to the outlet list.
        assertEquals(str(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        assertEquals(CloudOutletWifiDeviceListActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        String st = state("60301");
        // Spinner position 1 must leave the outlet in static mode with the new gateway.
        assertTrue(st, st.contains("mode=static\n") && st.contains("gw=" + gw + "\n"));
    }

    /**
     * While the test holds UDP 9999, the scan cannot bind it, so the result dialog lists no
     * device.
     */
    @Test
    public void outletSearchWithNoScanShowsNoDevices() throws Exception {
        CloudOutletWifiDeviceListActivity list = Robolectric.buildActivity(CloudOutletWifiDeviceListActivity.class).setup().get();
        try (DatagramSocket taken = new DatagramSocket(9999)) {
            assertEquals(0, shadowOf(search(list, R.id.outletWifiSearchButton)).getItems().length);
        }
    }

    @Test
    public void outletSearchListsADeviceTheCloudDidNotAnswerForAndRegisterFailsWhenPort9999IsTaken() throws Exception {
        // Unregisters 60301 first so the scan finds it with no owner, whatever earlier runs did.
        mhp.cloudPowerDevUnRegister("lan@example.com", "lan1", URL + "CloudPowerHttpPostDeviceUnRegister.php", "6", "60301");
        CloudOutletWifiDeviceListActivity list = Robolectric.buildActivity(CloudOutletWifiDeviceListActivity.class).setup().get();
        AlertDialog found = searchWithoutCloud(list, R.id.outletWifiSearchButton);
        int row = row(found, "60301");
        // With the cloud unreachable, the row shows only the serial and IP lines and no register
        // line.
        assertEquals(str(R.string.serial_number) + " 60301\nIP: 10.231.0.11\n",
                ((TextView) found.getListView().getAdapter().getView(row, null, found.getListView())).getText().toString());
        shadowOf(found).clickOnItem(row);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // An unregistered unit gets three menu items; item 2 registers it, as in
        // searchAndRegister.
        assertEquals(3, shadowOf(menu).getItems().length);
        // the outlet cannot be told of its registration: the app reports it failed and undoes it
        try (DatagramSocket taken = new DatagramSocket(9999)) {
            shadowOf(menu).clickOnItem(2);
        }
        assertEquals(str(R.string.reg_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After the failed notice, the owner field is empty again, so the cloud registration was
        // undone.
        assertEquals("", StandIn.field("60301", "owner"));
    }

    @Test
    public void deviceIpLookupGivesNoIpForAUnitThatDoesNotAnswer() throws Exception {
        MyGetDevIP lookup = new MyGetDevIP("6", "60301");
        // run() is called directly, so the lookup finishes on the test thread before getRecIp is
        // read.
        lookup.run();
        assertEquals("10.231.0.11", lookup.getRecIp());
        // 60101 is an outlet of the cloud only, not on this LAN
        lookup.setDevSer("60101");
        lookup.run();
        assertNull(lookup.getRecIp());
    }

    /**
     * The trailing serials belong to other types and must not appear in this screen's search
     * results.
     */
    @Test
    public void power2111SearchFindsOnlyItsTypeAndRegisters() throws Exception {
        searchAndRegister(CloudPower2111BTDeviceListActivity.class, R.id.cloudPower2111BTSearchButton,
                R.id.cloudPower2111BTEquListListView, "10", "10301", "10.231.0.12", "60301", "15301");
    }

    /**
     * Same as the 2111 case, with this screen's type and serial; the 60301 and 10301 serials must
     * be absent.
     */
    @Test
    public void power2000SearchFindsOnlyItsTypeAndRegisters() throws Exception {
        searchAndRegister(CloudPower2000BTDeviceListActivity.class, R.id.cloudPower2000BTSearchButton,
                R.id.cloudPower2000BTEquListListView, "15", "15301", "10.231.0.13", "60301", "10301");
    }

    @Test
    public void power2111SearchWithNoScanOrNoCloudOpensOnlyTheTappedUnit() throws Exception {
        searchWithNoScanOrNoCloudOpensOnlyTheTapped(CloudPower2111BTDeviceListActivity.class, R.id.cloudPower2111BTSearchButton,
                "10302", "10.231.0.120");
    }

    @Test
    public void power2000SearchWithNoScanOrNoCloudOpensOnlyTheTappedUnit() throws Exception {
        searchWithNoScanOrNoCloudOpensOnlyTheTapped(CloudPower2000BTDeviceListActivity.class, R.id.cloudPower2000BTSearchButton,
                "15302", "10.231.0.130");
    }

    /**
     * Opens unit 10301's setting screen and checks that both sensor pickers fill from the unit.
     * The last BLE request must arrive by UDP, not through the cloud.
     */
    @Test
    public void power2111SensorPickerListsTheUnitsBleOverTheLan() throws Exception {
        // Registers only when the state lacks this owner, so reruns don't register the unit twice.
        if (!state("10301").contains("owner=lan@example.com\n")) {
            assertEquals("success", mhp.cloudPowerDevRegister("lan@example.com", "lan1",
                    URL + "CloudPowerHttpPostDeviceRegister.php", "10", "10301", "0"));
        }
        CloudPower2111BTDeviceListActivity list = Robolectric.buildActivity(CloudPower2111BTDeviceListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.cloudPower2111BTEquListListView);
        rows.performItemClick(null, position(rows, "10301"), 0);
        CloudPower2111BTEquipmentSettingActivity unit = Robolectric.buildActivity(CloudPower2111BTEquipmentSettingActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Waits up to 5 seconds until a fresh MyGetDevIP reports the unit's LAN IP, then until UDP
        // 9999 is free again, before the sensor requests go out.
        for (int i = 0; i < 50 && !"10.231.0.12".equals(new MyGetDevIP().getRecIp()); i++) Thread.sleep(100);
        awaitPort9999();

        unit.findViewById(R.id.cloudPower2111BTDeviceSettingSensorButton).performClick();
        // Menu item 0 opens the IR device picker and item 2 the BLE address picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog ir = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.ir_device), shadowOf(ir).getTitle());
        assertArrayEquals(new CharSequence[] {"LAN IR"}, shadowOf(ir).getItems());
        unit.findViewById(R.id.cloudPower2111BTDeviceSettingSensorButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertArrayEquals(new CharSequence[] {"C0:FF:EE:03:01:05"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        String st = state("10301");
        // The latest UDP getBle line must come after the latest cloud getBle line, so the last BLE
        // request reached the unit over the LAN.
        assertTrue(st, st.lastIndexOf("got udp cloudTimer getBle") > st.lastIndexOf("got cloud cloudTimer getBle"));
    }

    /**
     * Checks that the network setup screen is prefilled and lists the SSID the phone was on at an
     * earlier launch, refuses an empty SSID and sends the typed SSID and password to outlet 60301.
     * It then returns to MainActivity.
     */
    @Test
    public void aw21WifiSetupBroadcastsTheTypedSsidAndPassword() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connectTo("HomeNet");
        // Launching once while on the home network leaves that SSID for the setup screen to offer
        // after the phone joins the outlet's own network.
        Robolectric.buildActivity(MainActivity.class).setup();
        connectTo("AW21-3F2A");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.loginNetworkConfigButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AWWifiNetworkConfigActivity.class.getName(), next.getComponent().getClassName());
        AWWifiNetworkConfigActivity aw = Robolectric.buildActivity(AWWifiNetworkConfigActivity.class, next).setup().get();
        EditText ssid = aw.findViewById(R.id.aw2101NetworkConfigSsidEditText);
        assertEquals("HomeNet", ssid.getText().toString());
        aw.findViewById(R.id.selectWifiSsidButton).performClick();
        assertArrayEquals(new CharSequence[] {"HomeNet"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        ssid.setText("");
        aw.findViewById(R.id.aw2101NetworkConfigSendButton).performClick();
        assertEquals(str(R.string.please_input_complete_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // SSID and password vary per run, so old values in the state can't satisfy the check. The
        // SSID holds spaces to test the quoting in the sent command.
        String home = "Home Net " + System.nanoTime() % 10000, password = "pw" + System.nanoTime() % 100000;
        ssid.setText(home);
        ((EditText) aw.findViewById(R.id.aw2101NetworkConfigPasswordEditText)).setText(password);
        aw.findViewById(R.id.aw2101NetworkConfigSendButton).performClick();
        String st = state("60301");
        assertTrue(st, st.contains("wifiSsid=" + home + "\n") && st.contains("wifiPassword=" + password + "\n"));
        // distinct() merges repeated sends of one command; exactly one command form may carry this
        // SSID, with the SSID in single quotes.
        assertEquals(List.of("got udp cloudTimer set wificonfig '" + home + "' " + password),
                st.lines().filter(l -> l.contains("wificonfig") && l.contains(home)).distinct().toList());
        Intent back = null;
        // Polls for up to 4 seconds, idling the main looper on each pass, because the return to
        // MainActivity happens only after the send completes.
        for (int i = 0; i < 40 && back == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            back = shadowOf(aw).getNextStartedActivity();
        }
        assertNotNull(back);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    // Searches from a device list, registers the unregistered device found and sees it listed.
    private <T extends Activity> T searchAndRegister(Class<T> screen, int searchId, int listId, String type, String serial,
            String ip, String... otherTypes) throws Exception {
        // Unregistering first makes the unit show as not registered, whatever earlier runs left
        // behind.
        mhp.cloudPowerDevUnRegister("lan@example.com", "lan1", URL + "CloudPowerHttpPostDeviceUnRegister.php", type, serial);
        T list = Robolectric.buildActivity(screen).setup().get();
        AlertDialog found = search(list, searchId);
        for (CharSequence item : shadowOf(found).getItems()) {
            for (String other : otherTypes) assertFalse(item.toString(), item.toString().contains(other));
        }
        int row = row(found, serial);
        assertEquals(str(R.string.serial_number) + " " + serial + "\nIP: " + ip + "\n" + str(R.string.register) + " " + str(R.string.no),
                shadowOf(found).getItems()[row].toString());
        shadowOf(found).clickOnItem(row);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(2);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // Beyond the title, the cloud state must show the owner and regState=1.
        assertEquals(str(R.string.reg_success), shadowOf(result).getTitle());
        String st = state(serial);
        assertTrue(st, st.contains("owner=lan@example.com\n") && st.contains("regState=1\n"));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the OK press, idling the main looper lets the list refresh; position fails the
        // test if the serial is still missing.
        shadowOf(getMainLooper()).idle();
        position(list.findViewById(listId), serial);
        return list;
    }

    // A scan that cannot bind UDP 9999 lists no device. The cloud is out of reach during the next search, so its lookups
    // fail: the units found are still listed by serial and IP. With the cloud back, a tap on the unit at ip (which
    // extends another unit's IP) opens its menu alone.
    private void searchWithNoScanOrNoCloudOpensOnlyTheTapped(Class<? extends Activity> screen, int searchId, String serial,
            String ip) throws Exception {
        Activity list = Robolectric.buildActivity(screen).setup().get();
        try (DatagramSocket taken = new DatagramSocket(9999)) {
            AlertDialog none = search(list, searchId); // the 2000BT list shows none, only its closed progress dialog
            assertTrue(!none.isShowing() || shadowOf(none).getItems().length == 0);
        }
        AlertDialog found = searchWithoutCloud(list, searchId);
        int row = row(found, serial);
        assertEquals(str(R.string.serial_number) + " " + serial + "\nIP: " + ip + "\n", shadowOf(found).getItems()[row].toString());
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(found).clickOnItem(row);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(str(R.string.serial_number) + " " + serial, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    // A search while the cloud cannot be reached (nothing listens on port 1), so its lookups fail.
    private static AlertDialog searchWithoutCloud(Activity list, int searchId) {
        // The previous proxy port is restored in finally, so later searches reach the cloud again.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            return search(list, searchId);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /**
     * idleFor runs the main-thread work that the search posts within 1.6 seconds. If nothing else
     * opens, the latest dialog can be the search's own progress dialog.
     */
    private static AlertDialog search(Activity list, int searchId) {
        list.findViewById(searchId).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Matches the serial followed by a newline, so serial 1030 would not match a row for 10301.
     * fail throws, so the -1 is never returned.
     */
    private int row(AlertDialog found, String serial) {
        CharSequence[] items = shadowOf(found).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].toString().startsWith(str(R.string.serial_number) + " " + serial + "\n")) return i;
        }
        fail("not found: " + serial);
        return -1;
    }

    /**
     * Rows of these lists are maps whose "devSerial" entry holds the serial. A missing serial
     * fails the test.
     */
    private static int position(ListView rows, String serial) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (serial.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("devSerial"))) return i;
        }
        fail("not listed: " + serial);
        return -1;
    }

    /**
     * Sets the connection info that the Robolectric WifiManager reports, so the app sees the phone
     * joined to ssid.
     */
    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * The split limit of -1 keeps trailing empty strings, so pieces minus one equals the count.
     * For example, "a\nX\nb\nX\n" split on "X\n" gives "a\n", "b\n" and "", so the count is 2.
     */
    private static int count(String serial, String line) throws Exception {
        return state(serial).split(line + "\n", -1).length - 1;
    }
}
