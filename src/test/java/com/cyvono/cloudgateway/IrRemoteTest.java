/*
 * Robolectric tests of the IR remote screens over three paths: a Bluetooth RFCOMM socket, UDP to
 * the unit on the LAN, and the cloud. Before each test, logIn enables BLE and the adapter, logs in
 * through MyHttpPost and fills the shared EquInfoShareObject with the user, session, type, serial
 * and MAC. use() chooses a path by setting the offline flag and MyGetDevIP's static IP, and takes
 * a snapshot of the frames the unit has already recorded. Each screen opened by open() or pick()
 * becomes shown; click() and text() act on it, and for Bluetooth assertSent reads the bytes
 * written to its btSocket, while for the other paths it polls the unit's state until a new frame
 * appears. After each test use("cloud") puts the path back.
 */
package com.cyvono.cloudgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

/** The IR remote (ir@example.com, unit 15501 at 10.231.0.15, blaster C0:FF:EE:05:01:03) over its three paths. */
@RunWith(RobolectricTestRunner.class)
public class IrRemoteTest {
    /**
     * The blaster's address; it is stored as the selected MAC and must appear in every frame line
     * that frames() accepts.
     */
    private static final String MAC = "C0:FF:EE:05:01:03";
    /**
     * The screens read the session, serial and selected MAC from this object.
     */
    private final EquInfoShareObject share = new EquInfoShareObject();
    private String path;      // "bt" (offline, RFCOMM), "lan" (UDP to the unit) or "cloud" (MAPI)
    private Activity shown;   // the screen last opened, whose socket carries the Bluetooth frames
    /**
     * The frames recorded on this path before the current step; assertSent only accepts a list
     * that differs from this one.
     */
    private List<String> seen = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // An enabled adapter lets the Bluetooth screens make their socket;
        // ShadowOffBluetoothDevice makes socket creation depend on this flag.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String url = new CloudPowerServerInfo().getInfo("serverWebPostUrl") + "CloudPowerHttpPostLoginCheck.php";
        share.setUserName("ir@example.com");
        // The value that checkLogin returns is kept as the session; aCodeTheCloudRefusesIsNotShown
        // replaces it with an unknown one.
        share.setSsid(new MyHttpPost().checkLogin("ir@example.com", "ir1", url));
        share.setEquTypeId(15);
        share.setDevSerial(15501);
        share.setSelectMac(MAC);
    }

    @After
    public void leave() throws Exception {
        // Leaves the offline flag false and the static IP null, whatever path the test ended on.
        use("cloud");
    }

    @Test
    public void tvTabPicksCodeSendsKeysAndShowsSavedCodeOnEachPath() throws Exception {
        // row of TvListActivity picked, and the set-code frame: code n as "%04d", each pair as one hex byte
        String[][] runs = {{"bt", "122", "FFF50A0117F0"}, {"lan", "233", "FFF50A0222F0"}, {"cloud", "44", "FFF50A002DF0"}};
        for (String[] r : runs) {
            use(r[0]);
            // A new TabTvActivity is opened on each path, so its connection follows the path that
            // use() just set.
            ActivityController<TabTvActivity> tv = open(TabTvActivity.class);
            int row = Integer.parseInt(r[1]);
            String code = pick(tv, R.id.tabTvCodeChoiceButton, row);
            // Row r yields "Brand(r+1)-(r+1)": row 122 gives "Brand123-123".
            assertEquals("Brand" + (row + 1) + "-" + (row + 1), code);
            assertEquals(code, text(R.id.tabTvTitleTextView));
            // Picking a code sends the set-code frame before any key frame.
            assertSent(r[2]);
            click(R.id.tabTvPowerButton);
            assertSent("FF0A00F0");
            click(R.id.tabTvVolHighButton);
            assertSent("FF0A15F0");
            // After the screen is destroyed, a new one must show the same code, so the code was
            // saved; the assertion message names the path.
            tv.pause().stop().destroy();
            open(TabTvActivity.class);
            assertEquals(r[0], code, text(R.id.tabTvTitleTextView));
        }
    }

    @Test
    public void acTabPicksCodeAndShowsTheDevicesTemperatureAndWind() throws Exception {
        use("bt");
        open(TabTvActivity.class); // the host's first tab: it stores the blaster's row the AC tab saves into
        ActivityController<TabAcActivity> ac = open(TabAcActivity.class);
        // Row 99's set-code frame starts with FE, as the AC frames do, rather than with the TV
        // tab's FF.
        String code = pick(ac, R.id.tabAcCodeChoiceButton, 99);
        assertSent("FEF50A0100F0");
        // the blaster's status: 23 (5B 7A) at bytes 8-9, high wind (8) in byte 10
        shadowOf(socket()).getInputStreamFeeder().write(new IrOperator("AIR").hexStringToByteArray("FA0A06F0000000005B7A800000000000"));
        // The temperature key sends its frame, and the status fed into the socket above is shown
        // as 23 °C with the third wind LED lit.
        click(R.id.tabAcTmpUpButton);
        assertSent("FE0A06F0");
        assertShows(23, 3);
        ac.pause().stop().destroy();
        open(TabAcActivity.class);
        assertEquals(code, text(R.id.tabAcTitleTextView));

        for (String p : new String[] {"lan", "cloud"}) {
            use(p);
            // The unit's last recorded AC temperature and wind, or 26 and 1 when its state holds
            // neither.
            int temp = irState("acTemp", 26), wind = irState("acWind", 1);
            ac = open(TabAcActivity.class);
            code = pick(ac, R.id.tabAcCodeChoiceButton, p.equals("lan") ? 119 : 139);
            assertSent(p.equals("lan") ? "FEF50A0120F0" : "FEF50A0140F0");
            click(R.id.tabAcTmpUpButton);
            assertSent("FE0A06F0");
            // Temperature up stops at 30: a unit already at 30 still shows 30.
            if (p.equals("lan")) assertShows(Math.min(30, temp + 1), wind); // the cloud path returns no status
            ac.pause().stop().destroy();
            open(TabAcActivity.class);
            assertEquals(p, code, text(R.id.tabAcTitleTextView));
        }
    }

    @Test
    public void learnTabsStartAndStopLearningAndSendLearnedKeysOnEachPath() throws Exception {
        for (String p : new String[] {"bt", "lan", "cloud"}) {
            use(p);
            // Each learn tab uses the same start and stop frames but sends its own key frame.
            learn(TabLearn1Activity.class, R.id.tabLearnStartLearnButton, R.id.tabLearnModeTitleTextView, R.id.tabLearnPowerButton, "FF0E19F0");
            learn(TabLearn2Activity.class, R.id.tabLearn2StartLearnButton, R.id.tabLearn2ModeTitleTextView, R.id.tabLearn2PowerButton, "FF0E2AF0");
        }
    }

    @Test
    public void irScreensNothingElseStartsOpenByIntent() throws Exception {
        use("bt");
        ActivityController<IrBleConnectTabTvActivity> ibc = open(IrBleConnectTabTvActivity.class);
        // Row 11 yields "Brand12-12", so when that code is already stored row 12 is picked
        // instead, and the pick always changes the stored code.
        int row = text(R.id.irBleConnectTabTvTitleTextView).equals("Brand12-12") ? 12 : 11; // a code other than the stored one
        String code = pick(ibc, R.id.irBleConnectTabTvCodeChoiceButton, row);
        assertSent(row == 11 ? "FFF50A000CF0" : "FFF50A000DF0");
        click(R.id.irBleConnectTabTvMuteButton);
        assertSent("FF0A01F0");
        ibc.pause().stop().destroy();
        open(IrBleConnectTabTvActivity.class); // the factory code comes back from the cloud
        assertEquals(code, text(R.id.irBleConnectTabTvTitleTextView));

        ActivityController<TabAuxActivity> aux = open(TabAuxActivity.class);
        // Row 2 gives "Brand3-3", and that code also becomes the Aux tab's title.
        assertEquals("Brand3-3", pick(aux, R.id.tabAuxCodeChoiceButton, 2));
        assertEquals("Brand3-3", text(R.id.tabAuxTitleTextView));

        IRSensorActivity irs = open(IRSensorActivity.class).get();
        // Back on the IR sensor screen opens the Wi-Fi device list and finishes the sensor screen.
        irs.onBackPressed();
        assertEquals(CloudOutletWifiDeviceListActivity.class.getName(),
                shadowOf(irs).getNextStartedActivity().getComponent().getClassName());
        assertTrue(irs.isFinishing());
    }

    @Test
    public void cloudIrListOpensTheRemoteOutOfBluetoothMode() throws Exception {
        // The settings screen reads these extras; DevSerial is passed as a string.
        Intent i = new Intent().putExtra("EquName", "Living Room").putExtra("DevSerial", "15501").putExtra("timezone", "0");
        ActivityController<CloudPower2000BTEquipmentSettingActivity> c =
                Robolectric.buildActivity(CloudPower2000BTEquipmentSettingActivity.class, i).setup();
        ((Thread) field(c.get(), "myGetDevIP")).join();
        use("cloud"); // the unit is not found on the LAN
        share.setOfflineBle(true); // as the offline IR list leaves it
        c.get().findViewById(R.id.cloudPower2000BTEquSetting2005Button).performClick();
        // Item 0 of the chooser dialog opens the IR remote.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(IrTabHostActivity.class.getName(), next.getComponent().getClassName());
        // Opening the remote this way clears the offline flag that was left true.
        assertFalse(share.getOfflineBle());
        assertEquals(MAC, share.getSelectMac());
        // Building the host from the started intent checks that it can start with it.
        Robolectric.buildActivity(IrTabHostActivity.class, next).setup();
    }

    @Test
    public void codeListLeftWithoutAResultChangesNothing() throws Exception {
        use("bt");
        Object[][] screens = {{TabTvActivity.class, R.id.tabTvCodeChoiceButton, R.id.tabTvTitleTextView},
                {TabAcActivity.class, R.id.tabAcCodeChoiceButton, R.id.tabAcTitleTextView},
                {IrBleConnectTabTvActivity.class, R.id.irBleConnectTabTvCodeChoiceButton, R.id.irBleConnectTabTvTitleTextView}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<Activity>) s[0]).get();
            String title = text((Integer) s[2]);
            // The button opens the code list for a result; the result handed back below has no
            // pick in it.
            click((Integer) s[1]);
            // the list is closed without a pick (e.g. the system ends it): Android hands back RESULT_CANCELED and no intent
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertEquals(title, text((Integer) s[2]));
            // The title stays as it was and the screen does not finish.
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void aCodeTheCloudRefusesIsNotShown() throws Exception {
        use("cloud");
        share.setSsid("expired"); // a session the cloud no longer knows: its code look-ups answer "fail"
        open(TabTvActivity.class);
        // With the look-up refused, the title stays empty instead of showing the reply.
        assertEquals("", text(R.id.tabTvTitleTextView));
        use("bt");
        open(IrBleConnectTabTvActivity.class);
        // The Bluetooth TV screen also gets its code from the cloud, so it stays empty too.
        assertEquals("", text(R.id.irBleConnectTabTvTitleTextView));
    }

    @Test
    public void bluetoothRemoteWorksWithoutItsUsualStoredRow() throws Exception {
        use("bt");
        ActivityController<TabAcActivity> ac = open(TabAcActivity.class); // no row stored for the blaster yet
        String code = pick(ac, R.id.tabAcCodeChoiceButton, 99);
        assertEquals(code, text(R.id.tabAcTitleTextView));
        assertSent("FEF50A0100F0");
        ac.pause().stop().destroy();
        // Resets the shadow devices so the next screen gets a new socket instead of the closed
        // one.
        ShadowBluetoothDevice.reset();
        new MyDBOperation(new MyDBHelper(RuntimeEnvironment.getApplication())).addBleInfo("3", MAC, null, "", ""); // a row without a name
        open(TabTvActivity.class);
        // The screen shows "AW-2005" although the stored row has no name.
        assertEquals("AW-2005", text(R.id.tabTvEquNameEditText));
    }

    /** As on a phone, a Bluetooth socket cannot be made while Bluetooth is off. */
    @Implements(BluetoothDevice.class)
    public static class ShadowOffBluetoothDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Throws while the default adapter is disabled; otherwise the socket comes from
            // ShadowBluetoothDevice.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Test
    @Config(shadows = ShadowOffBluetoothDevice.class)
    public void bluetoothTurnedOffAsTheRemoteOpensThenBackOnConnectsOnResume() throws Exception {
        use("bt");
        Object[][] screens = {{TabTvActivity.class, R.id.tabTvPowerButton, "FF0A00F0"},
                {TabAcActivity.class, R.id.tabAcTmpUpButton, "FE0A06F0"},
                {IrBleConnectTabTvActivity.class, R.id.irBleConnectTabTvMuteButton, "FF0A01F0"},
                {TabLearn2Activity.class, R.id.tabLearn2PowerButton, "FF0E2AF0"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) s[0]).create();
            shown = c.get();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            // The first resume runs while Bluetooth is off, so making the socket throws; after it
            // is turned back on, the second resume must connect.
            c.start().resume().pause();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            c.resume();
            InputStream sink = shadowOf(socket()).getOutputStreamSink();
            sink.skip(sink.available()); // a code the screen sets again on resume
            click((Integer) s[1]);
            assertSent((String) s[2]);
            c.pause().stop().destroy();
            // A fresh socket for the next screen; the @Config shadow applies only to this test.
            ShadowBluetoothDevice.reset();
        }
    }

    @Test
    public void irOperatorTellsTheUnitItsWaitAfterACallThatDoesNotWait() throws Exception {
        use("lan");
        IrOperator op = new IrOperator("AIR");
        // With false the call does not wait; with true it waits the operator's 3000 ms, and that
        // wait is then recorded with the frame.
        op.irWrite("10.231.0.15", MAC, "FFF1", "FE0A02F0", false);
        assertSent("FE0A02F0");
        op.irWrite("10.231.0.15", MAC, "FFF1", "FE0A10F0", true); // waits the operator's 3000 ms
        assertSent("FE0A10F0");
        String[] got = unitState().split("\n");
        // The last recorded line must end with the frame followed by 3000.
        assertTrue(got[got.length - 1], got[got.length - 1].endsWith("FE0A10F0 3000"));
    }

    @Test
    public void codeFileDownloadReportsAFileTheServerLacks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = "http://" + new CloudPowerServerInfo().getOperationServerName() + "/download/irCode";
        // downFile returns 0 when the file downloads and -1 when the server lacks it.
        assertEquals(0, new MyFileDownloader().downFile(url + "Tv.json", "CloudOutlet/", "irCodeTv.json"));
        assertEquals(-1, new MyFileDownloader().downFile(url + "Dvd.json", "CloudOutlet/", "irCodeDvd.json"));
    }

    private void learn(Class<? extends Activity> cls, int start, int title, int key, String keyFrame) throws Exception {
        open(cls);
        click(start);
        // The start button sends the start-learning frame; pressing it a second time sends the
        // stop frame and clears the title.
        assertSent("FFF70EF0");
        // 100 ms of virtual time lets the countdown show its first value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("9 sec", text(title));
        click(start);
        assertSent("F7FF0EF0");
        assertEquals("", text(title));
        click(key);
        assertSent(keyFrame);
    }

    /** Sets the path as the app would find it: the offline flag, and whether the scan found the unit's IP. */
    private void use(String p) throws Exception {
        path = p;
        // Only the Bluetooth path runs offline.
        share.setOfflineBle(p.equals("bt"));
        Field ip = MyGetDevIP.class.getDeclaredField("_getIP");
        ip.setAccessible(true);
        // _getIP is static, so it is set with a null receiver; null means the scan found no IP.
        ip.set(null, p.equals("lan") ? "10.231.0.15" : null);
        // path is set first because frames() builds its prefix from it.
        seen = frames();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        shown = c.get();
        return c;
    }

    /** Taps the screen's code button, picks the row's first code in TvListActivity and hands the result back. */
    private String pick(ActivityController<?> c, int button, int row) {
        Activity a = c.get();
        a.findViewById(button).performClick();
        // The intent that asked for the code list, reused for the list and for the result.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        // Paused as it would be while the list is in front; the resume below reconnects and sends
        // the picked code.
        c.pause();
        ShadowBluetoothDevice.reset(); // a phone hands out a new socket on the next resume; Robolectric keeps the closed one
        TvListActivity list = Robolectric.buildActivity(TvListActivity.class, ask).setup().get();
        ((ListView) list.findViewById(R.id.tvListView1)).performItemClick(null, row, row);
        // Picks the first code in the dialog the row opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Hands the list's own result code and intent back to the asking screen.
        shadowOf(a).receiveResult(ask, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        c.resume();
        return shadowOf(list).getResultIntent().getStringExtra("Code");
    }

    private void click(int id) {
        shown.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    private void assertShows(int temp, int wind) {
        assertEquals(temp + "\u00b0C", text(R.id.tabAcTemperatureButton));
        int[] leds = {R.id.windImageViewL, R.id.windImageViewM, R.id.windImageViewH};
        assertEquals(R.drawable.bullet_green,
                shadowOf(((ImageView) shown.findViewById(leds[wind - 1])).getDrawable()).getCreatedFromResId());
    }

    /** The frames reach the blaster: written to the RFCOMM socket, or recorded by the stand-in's unit. */
    private void assertSent(String hex) throws Exception {
        // 20 ms of virtual time let any posted write run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (path.equals("bt")) {
            InputStream sink = shadowOf(socket()).getOutputStreamSink();
            // Reads everything available, so the assertion needs exactly this frame and nothing
            // else written since the last read.
            byte[] b = new byte[sink.available()];
            sink.read(b);
            StringBuilder s = new StringBuilder();
            // Uppercase two-digit hex, as in the expected strings.
            for (byte x : b) s.append(String.format("%02X", x));
            assertEquals(hex, s.toString());
            return;
        }
        List<String> now = frames();
        // Polls with real sleeps, up to 50 × 100 ms, because the LAN and cloud paths deliver on
        // other threads.
        for (int i = 0; i < 50 && (now.equals(seen) || !String.join("", now).endsWith(hex)); i++) {
            Thread.sleep(100);
            now = frames();
        }
        assertTrue(path + " " + hex + " not in " + now, !now.equals(seen) && String.join("", now).endsWith(hex));
        // The new list becomes the baseline for the next assertion.
        seen = now;
    }

    private BluetoothSocket socket() throws Exception {
        return (BluetoothSocket) field(shown, "btSocket");
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String unitState() throws Exception {
        return StandIn.state("15501");
    }

    /** The writeBle frames the unit got by this path ("got udp|cloud cloudTimer writeBle <mac> FFF1 <frame> <t>"). */
    private List<String> frames() throws Exception {
        List<String> l = new ArrayList<>();
        // For a line with this prefix followed by "FE0A10F0 3000", the frame taken is "FE0A10F0".
        String via = "got " + (path.equals("lan") ? "udp" : "cloud") + " cloudTimer writeBle " + MAC + " FFF1 ";
        for (String line : unitState().split("\n"))
            if (line.startsWith(via)) l.add(line.substring(via.length()).split(" ")[0]);
        return l;
    }

    private static int irState(String key, int def) throws Exception {
        // Uses the first match in the unit's state; with none, the default is returned.
        Matcher m = Pattern.compile(key + "=(\\d+)").matcher(unitState());
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }
}
