/*
 * Robolectric tests of the offline BLE screens. Before each test the BLE system feature is turned
 * on. Hand-built advertisement records are then passed straight to every LeScanCallback that the
 * shadow adapter holds, so there is no radio and no real scan. The helpers chain together:
 * advertise() is found() plus two seconds of virtual main-looper time, list() lays out a
 * ListView's rows, and tap() checks the intent a row starts, which open() then uses to build the
 * detail screen. The tests share the adapter field, the virtual main-looper clock and the static
 * EquInfoShareObject values that the IR list sets.
 */
package com.cyvono.cloudgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Offline BLE pages: advertisements are fed to the app's own LeScanCallbacks. */
@RunWith(RobolectricTestRunner.class)
public class BleSensorsTest {

    /**
     * Two addresses let a test tell rows keyed by MAC apart, including when both advertise under
     * the same name.
     */
    private static final String MAC_A = "00:11:22:33:44:01", MAC_B = "00:11:22:33:44:02";
    /**
     * The shadow of this adapter holds the LeScanCallbacks of every screen that is scanning;
     * found() reads them from here.
     */
    private BluetoothAdapter adapter;

    @Before
    public void phoneWithBle() {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Each test starts on a phone with BLE; withoutBleTheScreensSayNotSupported turns it off
        // afterwards.
        setBle(true);
    }

    private void setBle(boolean present) {
        // FEATURE_BLUETOOTH_LE is the flag that withoutBleTheScreensSayNotSupported clears to make
        // the screens show their not-supported dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, present);
    }

    /**
     * Sends one advertisement (flags, then manufacturer data carrying the uint16 values) at the next scan window,
     * then lets the pages refresh.
     */
    private void advertise(String name, String mac, int... values) {
        found(name, mac, values);
        // Two seconds of virtual time gives any timed list refresh of the pages a chance to run
        // before the test reads the rows.
        idle(2000);
    }

    /** The same advertisement, reaching the running scans only (no refresh afterwards). */
    private void found(String name, String mac, int... values) {
        // 62 bytes with the unused tail left at zero, which ends the list of AD structures.
        byte[] rec = new byte[62];
        // First AD structure: length 2, type 1, value 6.
        rec[0] = 2; rec[1] = 1; rec[2] = 6;
        // The length byte counts the type byte, bytes 5 to 8 and two bytes per value; for two
        // values it is 9, covering bytes 4 through 12. Byte 7 stays zero.
        rec[3] = (byte) (5 + 2 * values.length); rec[4] = (byte) 0xFF; rec[5] = 0x12; rec[6] = 0x34; rec[8] = 4;
        for (int i = 0; i < values.length; i++) {
            // Each value is written big-endian: 29815 (0x7477) becomes 0x74 then 0x77. Values
            // above 65535 lose their high bits in the byte casts.
            rec[9 + 2 * i] = (byte) (values[i] >> 8);
            rec[10 + 2 * i] = (byte) values[i];
        }
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(dev).setName(name);
        // Waits up to 30 × 100 ms of virtual time for some screen to register a scan, because
        // scans may start after a posted delay.
        for (int i = 0; i < 30 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) idle(100);
        // The callbacks are copied first, so a callback that stops or restarts its scan does not
        // change the set while it is being walked.
        ArrayList<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        assertFalse("no scan running", callbacks.isEmpty());
        for (BluetoothAdapter.LeScanCallback cb : callbacks) cb.onLeScan(dev, -60, rec);
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create through resume; the extra 100 ms lets the first posted tasks run,
        // such as the start of the scan.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(100);
        return activity;
    }

    private static ListView list(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        // populateItems lays out the adapter's rows as children so getChildAt works; it must be
        // called again after data changes, which is why the tests re-fetch the list.
        shadowOf(lv).populateItems();
        return lv;
    }

    private static String cell(ListView lv, int row, int textId) {
        // row is a child index, so it must be below getChildCount() or getChildAt returns null.
        return ((TextView) lv.getChildAt(row).findViewById(textId)).getText().toString();
    }

    /** Taps a row and returns the started intent after checking its target and "mac" extra. */
    private static Intent tap(Activity a, ListView lv, int row, Class<?> target, String mac) {
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        // getNextStartedActivity takes the intent off the shadow's queue; a second call returns
        // the next one or null.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        assertEquals(mac, next.getStringExtra("mac"));
        return next;
    }

    private static CircleProgressBar gauge(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void offlineButtonOpensBleHomeWhoseButtonsOpenTheFourLists() {
        // The main screen's offline button needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainOffLoginButton).performClick();
        assertEquals(BleDeviceMainActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        int[] buttons = {R.id.bleDeviceMainCloudPower2001Button, R.id.bleDeviceMainCloudPower2002Button,
                R.id.bleDeviceMainCloudPower2003Button, R.id.bleDeviceMainCloudPower2005Button};
        Class<?>[] lists = {BleDeviceThListActivity.class, BleDeviceCoListActivity.class,
                BleDeviceCoCh4ListActivity.class, BleDeviceIrListActivity.class};
        // A new home screen is built for each button, because each click finishes the home screen,
        // as the isFinishing check shows.
        for (int i = 0; i < 4; i++) {
            BleDeviceMainActivity home = Robolectric.buildActivity(BleDeviceMainActivity.class).setup().get();
            home.findViewById(buttons[i]).performClick();
            assertEquals(lists[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertTrue(home.isFinishing());
        }
    }

    @Test
    public void bleHomeDownloadsTheIrCodeListsFromTheOperationServer() throws Exception {
        BleDeviceMainActivity home = Robolectric.buildActivity(BleDeviceMainActivity.class).setup().get();
        // The download runs off the main thread, so this sleeps for real, up to 10 s, until
        // message 0 is queued on the home's handler; idle(0) then delivers it.
        for (int i = 0; i < 100 && !home.handler.hasMessages(0); i++) Thread.sleep(100);
        idle(0);
        // No toast means that the download reported no error.
        assertNull(ShadowToast.getLatestToast());
        for (String kind : new String[] {"Tv", "Ac"}) {
            File json = new File(Environment.getExternalStorageDirectory(), "CloudOutlet/irCode" + kind + ".json");
            // Each downloaded file must be a JSON array whose first entry has the first name in
            // the bundled name list and whose length equals the line count of the bundled code
            // list.
            JSONArray codes = new JSONArray(new String(Files.readAllBytes(json.toPath())));
            String firstName = Files.readAllLines(Path.of("src/main/assets/irCode" + kind + "NameTW.txt")).get(0);
            assertEquals(firstName, codes.getJSONObject(0).getString("name"));
            assertEquals(Files.readAllLines(Path.of("src/main/assets/irCode" + kind + "CodeTW.txt")).size(), codes.length());
        }
    }

    @Test
    public void withoutBleTheScreensSayNotSupported() {
        setBle(false);
        BleDeviceMainActivity home = Robolectric.buildActivity(BleDeviceMainActivity.class).setup().get();
        home.findViewById(R.id.bleDeviceMainCloudPower2001Button).performClick();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.ble_not_supported), shadowOf(shown).getMessage().toString());
        // Confirming the dialog on the home screen neither opens a list nor finishes the home
        // screen, whereas on the list pages below the same confirmation finishes the page.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
        for (boolean bluetooth : new boolean[] {true, false}) { // false: a phone with no Bluetooth adapter at all
            // The first pass has an adapter but no BLE feature; the second pass has no adapter
            // either.
            ShadowBluetoothAdapter.setIsBluetoothSupported(bluetooth);
            for (Class<? extends Activity> cls : new Class[] {BleDeviceThListActivity.class, BleDeviceCoListActivity.class,
                    BleDeviceCoCh4ListActivity.class}) {
                Activity page = Robolectric.buildActivity(cls).setup().get();
                // Six seconds of virtual time let any searching wait and its progress dialog pass
                // before the dialog is looked for.
                idle(6000);
                AlertDialog dialog = null;
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // Keeps the last showing dialog that is not a ProgressDialog; if there is
                    // none, dialog stays null and shadowOf fails.
                    if (d.isShowing() && !(d instanceof ProgressDialog)) dialog = (AlertDialog) d;
                }
                assertEquals(str(R.string.ble_not_supported), shadowOf(dialog).getMessage().toString());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle(0);
                assertTrue(cls.getSimpleName(), page.isFinishing());
            }
        }
    }

    @Test
    public void thListShowsOneRowPerMacAndDetailShowsGaugesAndSavesName() {
        BleDeviceThListActivity page = open(BleDeviceThListActivity.class, null);
        advertise("AW-2001", MAC_A, 29815, 6000);
        advertise("AW-2002", MAC_B, 29815, 6000);
        // The AW-2002 advertisement from MAC_B is not listed, and MAC_A's second advertisement
        // replaces its row instead of adding one, so the single row shows 30295/5550 as 29.8 °C
        // and 55.5 %.
        advertise("AW-2001", MAC_A, 30295, 5550);
        ListView lv = list(page, R.id.bleDeviceThListDeviceListView);
        assertEquals(1, lv.getChildCount());
        assertEquals("AW-2001", cell(lv, 0, R.id.bleThListviewBleMacTextView));
        assertEquals("29.8 \u00b0C", cell(lv, 0, R.id.bleThListviewTempValueTextView));
        assertEquals("55.5 %", cell(lv, 0, R.id.bleThListviewHumiValueTextView));
        // The TH name from MAC_B now adds a second row; 29815 and 6000 show as "25" and "60",
        // without a trailing ".0".
        advertise("AW-2001", MAC_B, 29815, 6000);
        lv = list(page, R.id.bleDeviceThListDeviceListView);
        assertEquals(2, lv.getChildCount());
        assertEquals("25 \u00b0C", cell(lv, 1, R.id.bleThListviewTempValueTextView));
        assertEquals("60 %", cell(lv, 1, R.id.bleThListviewHumiValueTextView));

        Intent next = tap(page, lv, 0, BleSensorDetectTemperatureActivity.class, MAC_A);
        BleSensorDetectTemperatureActivity detail = open(BleSensorDetectTemperatureActivity.class, next);
        // The detail follows only the MAC it was opened with: the humidity 5000 sent from MAC_B
        // must not reach its gauges.
        advertise("AW-2001", MAC_A, 30295, 6000);
        advertise("AW-2001", MAC_B, 29815, 5000);
        // Progress holds the shown value times 100: 29.8 °C gives 2980.
        assertEquals(2980f, gauge(detail, R.id.circleProgressbar).progress, 0);
        assertEquals("29.8", gauge(detail, R.id.circleProgressbar).text);
        assertEquals(6000f, gauge(detail, R.id.circleProgressbar2).progress, 0);
        assertEquals("60", gauge(detail, R.id.circleProgressbar2).text);

        EditText name = detail.findViewById(R.id.bleSensorDetectThNameEditText);
        assertEquals("AW-2001", name.getText().toString());
        name.setText("Kitchen");
        // Back stores the edited name; the database read below must then hold exactly one row,
        // with type 4 and the new name.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        MyBleInfoObj[] rows = new MyDBOperation(new MyDBHelper(page)).getBleInfo();
        assertEquals(1, rows.length);
        assertEquals(MAC_A + " 4 Kitchen", rows[0].getBleMac() + " " + rows[0].getBleType() + " " + rows[0].getBleName());
        // After the save, the list labels MAC_A's row with the stored name instead of the
        // advertised one.
        advertise("AW-2001", MAC_A, 30295, 6000);
        assertEquals("Kitchen", cell(list(page, R.id.bleDeviceThListDeviceListView), 0, R.id.bleThListviewBleMacTextView));
    }

    @Test
    public void coListAndDetailShowValueAndTheirOwnBands() {
        BleDeviceCoListActivity page = open(BleDeviceCoListActivity.class, null);
        // The single value 400 gives a high warning on the list but danger on the detail, so the
        // list and the detail each use their own bands.
        advertise("AW-2002", MAC_A, 400);
        ListView lv = list(page, R.id.bleDeviceCoListDeviceListView);
        assertEquals("AW-2002", cell(lv, 0, R.id.bleCoListviewBleNameTextView));
        assertEquals(str(R.string.status_warning_high), cell(lv, 0, R.id.bleCoListviewCoStatusTextView));

        BleSensorDetectCo detail = open(BleSensorDetectCo.class, tap(page, lv, 0, BleSensorDetectCo.class, MAC_A));
        advertise("AW-2002", MAC_A, 400);
        assertEquals(400f, gauge(detail, R.id.circleProgressbarCO).progress, 0);
        assertEquals(str(R.string.status_danger), gauge(detail, R.id.circleProgressbarCO).state);
    }

    @Test
    public void coCh4ListAndDetailShowValuesAndTheirOwnBands() {
        BleDeviceCoCh4ListActivity page = open(BleDeviceCoCh4ListActivity.class, null);
        advertise("AW-2003", MAC_A, 150, 3000);
        ListView lv = list(page, R.id.bleDeviceCoCh4ListDeviceListView);
        // The list ranks 150 CO as a high warning and 3000 CH4 as a warning, while the detail
        // below ranks the same CH4 value as danger.
        assertEquals(str(R.string.status_warning_high), cell(lv, 0, R.id.bleCoCh4ListviewCoStatusTextView));
        assertEquals(str(R.string.status_warning), cell(lv, 0, R.id.bleCoCh4ListviewCh4StatusTextView));

        BleSensorDetectCoCh4 detail = open(BleSensorDetectCoCh4.class,
                tap(page, lv, 0, BleSensorDetectCoCh4.class, MAC_A));
        advertise("AW-2003", MAC_A, 150, 3000);
        assertEquals(150f, gauge(detail, R.id.circleProgressbarCO).progress, 0);
        assertEquals(str(R.string.status_warning_high), gauge(detail, R.id.circleProgressbarCO).state);
        assertEquals(3000f, gauge(detail, R.id.circleProgressbarCh4).progress, 0);
        assertEquals(str(R.string.status_danger), gauge(detail, R.id.circleProgressbarCh4).state);
    }

    @Test
    public void irListRowOpensRemoteInBluetoothModeForThatMac() {
        BleDeviceIrListActivity page = open(BleDeviceIrListActivity.class, null);
        // The BTRC-02 advertisement is not listed; only the AW-2005 row appears.
        advertise("AIFA BTRC-02", MAC_B);
        advertise("AW-2005", MAC_A);
        ListView lv = list(page, R.id.bleDeviceIrListDeviceListView);
        assertEquals(1, lv.getChildCount());
        assertEquals("AW-2005", cell(lv, 0, R.id.bleIrListviewBleNameTextView));
        // The expected "mac" extra is null: the IR row passes the address through
        // EquInfoShareObject, which a new instance reads below.
        tap(page, lv, 0, IrTabHostActivity.class, null);
        EquInfoShareObject shared = new EquInfoShareObject();
        // Read before it is reset below, so the assertion sees the value that the row left.
        boolean offline = shared.getOfflineBle();
        shared.setOfflineBle(false); // static: keep the other IR tests in their own mode
        assertEquals(MAC_A, shared.getSelectMac());
        assertTrue(offline);
    }

    /**
     * Every scanning screen: each refresh's scan runs on (an earlier refresh's stop timer does not cut it short), the
     * timer stops only the scan (the app hears of no Activity stop outside the lifecycle), and once the screen is left
     * with Back, even during its "searching" wait, neither a timer nor a dialog of it is left behind.
     */
    @Test
    public void scanScreensTimersStopOnlyTheScanAndNothingOutlivesTheScreen() throws Exception {
        // Records every Activity stop that the lifecycle reports, so a timer that ended a screen
        // instead of its scan would show up here.
        ArrayList<Activity> stopped = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStopped(Activity a) { stopped.add(a); }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        // The detail screens read the "mac" extra, as they do when opened through tap().
        Intent withMac = new Intent().putExtra("mac", MAC_A);
        for (Class<? extends Activity> cls : new Class[] {BleDeviceThListActivity.class, BleDeviceCoListActivity.class,
                BleDeviceCoCh4ListActivity.class, BleDeviceIrListActivity.class, BleSensorDetectTemperatureActivity.class,
                BleSensorDetectCo.class, BleSensorDetectCoCh4.class}) {
            String name = cls.getSimpleName();
            ActivityController<? extends Activity> left = Robolectric.buildActivity(cls, withMac).setup();
            // The first instance is left at once with Back, during its searching wait, and
            // destroyed; none of the dialogs shown so far may still be showing.
            left.get().onBackPressed();
            left.pause().stop().destroy();
            for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(name + " left its dialog", d.isShowing());

            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, withMac).setup();
            stopped.clear();
            // For six seconds, in 100 ms steps, the screen itself must stay registered as a
            // LeScanCallback, so no earlier stop timer may cut the running scan short.
            for (int ms = 100; ms <= 6000; ms += 100) {
                idle(100);
                assertTrue(name + " not scanning at " + ms + " ms", shadowOf(adapter).getLeScanCallbacks().contains(screen.get()));
            }
            assertTrue(name + " stopped by its own timer", stopped.isEmpty());
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
            // Each listed class must declare its own field named handler; getDeclaredField does
            // not search superclasses.
            java.lang.reflect.Field timer = cls.getDeclaredField("handler");
            timer.setAccessible(true);
            // Message 0 is the stop timer; it must have been removed when the screen was left.
            assertFalse(name + " left its stop timer", ((Handler) timer.get(screen.get())).hasMessages(0));
            // Clears the stop that destroy itself reported, so only later stops count.
            stopped.clear();
            // Six more seconds let any leftover timer fire before the check.
            idle(6000);
            assertTrue(name + " stopped after it was gone", stopped.isEmpty());
        }
    }

    /** A second sensor is shown as soon as it is found, also when the scan result comes on a binder thread. */
    @Test
    public void listsShowANewSensorAtOnce() throws Exception {
        // Each entry gives the screen class, its list id, the name that list accepts and the
        // values for its advertisement.
        Object[][] lists = {
                {BleDeviceThListActivity.class, R.id.bleDeviceThListDeviceListView, "AW-2001", new int[] {29815, 6000}},
                {BleDeviceCoListActivity.class, R.id.bleDeviceCoListDeviceListView, "AW-2002", new int[] {100}},
                {BleDeviceCoCh4ListActivity.class, R.id.bleDeviceCoCh4ListDeviceListView, "AW-2003", new int[] {100, 100}},
                {BleDeviceIrListActivity.class, R.id.bleDeviceIrListDeviceListView, "AW-2005", new int[0]}};
        for (Object[] l : lists) {
            @SuppressWarnings("unchecked")
            Activity page = open((Class<? extends Activity>) l[0], null);
            int listId = (Integer) l[1];
            advertise((String) l[2], MAC_A, (int[]) l[3]);
            // Waits again for a registered scan, in case the refresh just ran restarted it.
            for (int i = 0; i < 30 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) idle(100);
            assertEquals(1, list(page, listId).getChildCount());
            // Calls the callbacks from a second real thread, as scan results arrive off the main
            // thread; join waits until they have all run.
            Thread binder = new Thread(() -> found((String) l[2], MAC_B, (int[]) l[3]));
            binder.start();
            binder.join();
            // idle(0) runs only the tasks already due and no timed refresh, so the second row must
            // come from the result being posted to the main thread straight away.
            idle(0);
            assertEquals(page.getClass().getSimpleName(), 2, list(page, listId).getChildCount());
        }
    }
}
