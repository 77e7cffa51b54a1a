package com.cyvono.cloudgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Offline BLE pages (jobs 8, 25-29): advertisements are fed to the app's own LeScanCallbacks. */
@RunWith(RobolectricTestRunner.class)
public class BleSensorsTest {

    private static final String MAC_A = "00:11:22:33:44:01", MAC_B = "00:11:22:33:44:02";
    private BluetoothAdapter adapter;

    @Before
    public void phoneWithBle() {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        setBle(true);
    }

    private void setBle(boolean present) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, present);
    }

    /**
     * Sends one advertisement (flags, then manufacturer data carrying the uint16 values) at the next scan window,
     * then lets the pages refresh.
     */
    private void advertise(String name, String mac, int... values) {
        byte[] rec = new byte[62];
        rec[0] = 2; rec[1] = 1; rec[2] = 6;
        rec[3] = (byte) (5 + 2 * values.length); rec[4] = (byte) 0xFF; rec[5] = 0x12; rec[6] = 0x34; rec[8] = 4;
        for (int i = 0; i < values.length; i++) {
            rec[9 + 2 * i] = (byte) (values[i] >> 8);
            rec[10 + 2 * i] = (byte) values[i];
        }
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(dev).setName(name);
        for (int i = 0; i < 30 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) idle(100);
        ArrayList<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        assertFalse("no scan running", callbacks.isEmpty());
        for (BluetoothAdapter.LeScanCallback cb : callbacks) cb.onLeScan(dev, -60, rec);
        idle(2000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(100);
        return activity;
    }

    private static ListView list(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        shadowOf(lv).populateItems();
        return lv;
    }

    private static String cell(ListView lv, int row, int textId) {
        return ((TextView) lv.getChildAt(row).findViewById(textId)).getText().toString();
    }

    /** Taps a row and returns the started intent after checking its target and "mac" extra. */
    private static Intent tap(Activity a, ListView lv, int row, Class<?> target, String mac) {
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainOffLoginButton).performClick();
        assertEquals(BleDeviceMainActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        int[] buttons = {R.id.bleDeviceMainCloudPower2001Button, R.id.bleDeviceMainCloudPower2002Button,
                R.id.bleDeviceMainCloudPower2003Button, R.id.bleDeviceMainCloudPower2005Button};
        Class<?>[] lists = {BleDeviceThListActivity.class, BleDeviceCoListActivity.class,
                BleDeviceCoCh4ListActivity.class, BleDeviceIrListActivity.class};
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
        for (int i = 0; i < 100 && !home.handler.hasMessages(0); i++) Thread.sleep(100);
        idle(0);
        assertNull(ShadowToast.getLatestToast());
        for (String kind : new String[] {"Tv", "Ac"}) {
            File json = new File(Environment.getExternalStorageDirectory(), "CloudOutlet/irCode" + kind + ".json");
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
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
        for (Class<? extends Activity> cls : new Class[] {BleDeviceThListActivity.class, BleDeviceCoListActivity.class,
                BleDeviceCoCh4ListActivity.class}) {
            Activity page = Robolectric.buildActivity(cls).setup().get();
            AlertDialog dialog = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && !(d instanceof ProgressDialog)) dialog = (AlertDialog) d;
            }
            assertEquals(str(R.string.ble_not_supported), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            assertTrue(cls.getSimpleName(), page.isFinishing());
        }
    }

    @Test
    public void thListShowsOneRowPerMacAndDetailShowsGaugesAndSavesName() {
        BleDeviceThListActivity page = open(BleDeviceThListActivity.class, null);
        advertise("AW-2001", MAC_A, 29815, 6000);
        advertise("AW-2002", MAC_B, 29815, 6000);
        advertise("AW-2001", MAC_A, 30295, 5550);
        ListView lv = list(page, R.id.bleDeviceThListDeviceListView);
        assertEquals(1, lv.getChildCount());
        assertEquals("AW-2001", cell(lv, 0, R.id.bleThListviewBleMacTextView));
        assertEquals("29.8 \u00b0C", cell(lv, 0, R.id.bleThListviewTempValueTextView));
        assertEquals("55.5 %", cell(lv, 0, R.id.bleThListviewHumiValueTextView));
        advertise("AW-2001", MAC_B, 29815, 6000);
        lv = list(page, R.id.bleDeviceThListDeviceListView);
        assertEquals(2, lv.getChildCount());
        assertEquals("25 \u00b0C", cell(lv, 1, R.id.bleThListviewTempValueTextView));
        assertEquals("60 %", cell(lv, 1, R.id.bleThListviewHumiValueTextView));

        Intent next = tap(page, lv, 0, BleSensorDetectTemperatureActivity.class, MAC_A);
        BleSensorDetectTemperatureActivity detail = open(BleSensorDetectTemperatureActivity.class, next);
        advertise("AW-2001", MAC_A, 30295, 6000);
        advertise("AW-2001", MAC_B, 29815, 5000);
        assertEquals(2980f, gauge(detail, R.id.circleProgressbar).progress, 0);
        assertEquals("29.8", gauge(detail, R.id.circleProgressbar).text);
        assertEquals(6000f, gauge(detail, R.id.circleProgressbar2).progress, 0);
        assertEquals("60", gauge(detail, R.id.circleProgressbar2).text);

        EditText name = detail.findViewById(R.id.bleSensorDetectThNameEditText);
        assertEquals("AW-2001", name.getText().toString());
        name.setText("Kitchen");
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        MyBleInfoObj[] rows = new MyDBOperation(new MyDBHelper(page)).getBleInfo();
        assertEquals(1, rows.length);
        assertEquals(MAC_A + " 4 Kitchen", rows[0].getBleMac() + " " + rows[0].getBleType() + " " + rows[0].getBleName());
        advertise("AW-2001", MAC_A, 30295, 6000);
        assertEquals("Kitchen", cell(list(page, R.id.bleDeviceThListDeviceListView), 0, R.id.bleThListviewBleMacTextView));
    }

    @Test
    public void coListAndDetailShowValueAndTheirOwnBands() {
        BleDeviceCoListActivity page = open(BleDeviceCoListActivity.class, null);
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
        advertise("AIFA BTRC-02", MAC_B);
        advertise("AW-2005", MAC_A);
        ListView lv = list(page, R.id.bleDeviceIrListDeviceListView);
        assertEquals(1, lv.getChildCount());
        assertEquals("AW-2005", cell(lv, 0, R.id.bleIrListviewBleNameTextView));
        tap(page, lv, 0, IrTabHostActivity.class, null);
        EquInfoShareObject shared = new EquInfoShareObject();
        boolean offline = shared.getOfflineBle();
        shared.setOfflineBle(false); // static: keep other areas' IR tests in their own mode
        assertEquals(MAC_A, shared.getSelectMac());
        assertTrue(offline);
    }
}
