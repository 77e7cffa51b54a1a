/*
 * Drives the CloudPower 2111BT and 2000BT screens under Robolectric: each test logs in through
 * MainActivity, walks from the member index to a device list, and taps through to settings,
 * charts, timers and sensor pickers. The helpers chain together. `openList` and `openUnit` build
 * each next activity from the intent the previous one queued (`started`, then `open`). `clickRow`,
 * `rowView` and `text` find and read adapter rows by serial. The dialog helpers read and answer
 * the latest AlertDialog. Results are checked both on screen and in the unit's stored fields, read
 * through `field` and `state`, while `register`, `session` and the direct `CLOUD` posts seed that
 * state before a screen opens.
 */
package com.cyvono.cloudgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyvono.cloudgateway.StandIn.state;
import static com.cyvono.cloudgateway.StandIn.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.DatagramSocket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** CloudPower 2111BT (type 10) and 2000BT (type 15) screens against the stand-in, as power@example.com. */
@RunWith(RobolectricTestRunner.class)
public class PowerBtTest {
    /**
     * One account serves every test, so units registered, edited or deleted in one test are seen
     * by later ones unless restored.
     */
    private static final String USER = "power@example.com", PASS = "power1";
    /**
     * Base address for every post; each call appends its own php endpoint name to it.
     */
    private static final String URL = new CloudPowerServerInfo().getInfo("serverWebPostUrl");
    /**
     * Shared client used only for setup posts made outside the screens; the screens make their own
     * requests.
     */
    private static final MyHttpPost CLOUD = new MyHttpPost();

    // Opening a unit starts IP scans (MyGetDevIP threads) on local UDP 9999: let them end before the next test.
    @After
    public void awaitScans() throws Exception {
        // Up to 50 tries at 100 ms, about 5 s in all; if the port is still busy after that, the
        // method returns anyway and the next test starts.
        for (int i = 0; i < 50; i++) {
            // Binding the port succeeds only once no scan holds it, and try-with-resources frees
            // it again at once.
            try (DatagramSocket s = new DatagramSocket(9999)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    // Logs in through MainActivity, then opens the 2111BT or 2000BT list from MemberIndexActivity.
    private static <T extends Activity> T openList(Class<T> cls) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every call logs in afresh from a new MainActivity, so tests never reuse a list or index
        // activity from another test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.loginEmailEditText)).setText(USER);
        ((EditText) main.findViewById(R.id.loginPasswordEditText)).setText(PASS);
        main.findViewById(R.id.mainLoginButton).performClick();
        // The login click queues the MemberIndexActivity intent, which `open` consumes and
        // launches.
        Activity index = open(main, MemberIndexActivity.class);
        // Any class other than the 2111BT list takes the 2000BT button.
        index.findViewById(cls == CloudPower2111BTDeviceListActivity.class ? R.id.cloudPower2111BTButton
                : R.id.memberIndexCloudPower2000BTButton).performClick();
        return open(index, cls);
    }

    // Taps the unit's row in a freshly opened list and opens its settings screen.
    private static Activity openUnit(Class<? extends Activity> listCls, String serial) {
        // Opens a new list each time, so the row lookup below sees the adapter as just loaded.
        Activity list = openList(listCls);
        clickRow(list, serial, false);
        // The settings screen is chosen from the list class: the 2111BT list leads to the 2111BT
        // screen, and the 2000BT list to the 2000BT screen.
        Class<? extends Activity> set = listCls == CloudPower2111BTDeviceListActivity.class
                ? CloudPower2111BTEquipmentSettingActivity.class : CloudPower2000BTEquipmentSettingActivity.class;
        return open(list, set);
    }

    /**
     * Pops the next queued intent from the activity's shadow. Each call consumes one intent, so
     * calls must follow the order in which activities were started. If nothing was started, `i` is
     * null and the test ends with an exception.
     */
    private static Intent started(Activity from, Class<?> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // `setup()` runs the activity through create, start and resume with the captured intent,
        // so its extras reach it exactly as the app sent them.
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    private static ListView listView(Activity list) {
        return list.findViewById(list instanceof CloudPower2111BTDeviceListActivity
                ? R.id.cloudPower2111BTEquListListView : R.id.cloudPower2000BTEquListListView);
    }

    /**
     * Linear scan matching the `devSerial` entry of each adapter item's map. It returns -1 when no
     * row has that serial, which `deleteRow` uses to prove a row is gone.
     */
    private static int row(Activity list, String serial) {
        ListView lv = listView(list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (serial.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("devSerial"))) return i;
        return -1;
    }

    private static View rowView(Activity list, String serial) {
        ListView lv = listView(list);
        // Builds a fresh row view from the adapter rather than reading the one on screen, so its
        // texts reflect the adapter data.
        return lv.getAdapter().getView(row(list, serial), null, lv);
    }

    private static void clickRow(Activity list, String serial, boolean longPress) {
        ListView lv = listView(list);
        // The long-press listener is called directly with id 0, while a short tap goes through
        // `performItemClick`, which runs the item-click listener.
        if (longPress) lv.getOnItemLongClickListener().onItemLongClick(lv, rowView(list, serial), row(list, serial), 0);
        else lv.performItemClick(rowView(list, serial), row(list, serial), 0);
    }

    // Long-press delete of a spare unit, which is registered again afterwards.
    private static void deleteRow(Activity list, String type, String serial, String name) throws Exception {
        // The long press brings up a confirmation dialog whose message is the unit's name.
        clickRow(list, serial, true);
        assertEquals(name, message());
        confirm();
        // Deleting clears the unit's owner field as well as removing its row from the list.
        assertEquals("", field(serial, "owner"));
        assertEquals(-1, row(list, serial));
        // Re-registering restores the spare unit, and each delete test also registers it first, so
        // the test order does not matter.
        register(type, serial);
    }

    private static String text(View v, int... ids) {
        List<String> l = new ArrayList<>();
        for (int id : ids) l.add(((TextView) v.findViewById(id)).getText().toString());
        // Texts are joined with "|", so an empty view still leaves its separator. For example, the
        // online row with no alert reads "Office 2111BT|10201|<online>|" with a trailing bar.
        return String.join("|", l);
    }

    // A tap on an offline or overloaded row only warns.
    private static void tapWarns(Activity list, String serial, int messageId) {
        clickRow(list, serial, false);
        assertEquals(str(messageId), message());
        // No screen may be started; only the warning dialog appears.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void confirm() {
        // Presses the positive button of whichever AlertDialog was shown last.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    private static List<String> items() {
        List<String> l = new ArrayList<>();
        // Reads the list labels of the latest AlertDialog; a dialog with no entries yields an
        // empty list.
        for (CharSequence c : shadowOf(dialog()).getItems()) l.add(c.toString());
        return l;
    }

    private static String fields(String serial, String... keys) throws Exception {
        List<String> l = new ArrayList<>();
        // Values are joined with "|" in the order of `keys`, so the expected string must list them
        // in the same order.
        for (String k : keys) l.add(field(serial, k));
        return String.join("|", l);
    }

    private static List<String> timers(String serial) throws Exception {
        List<String> l = new ArrayList<>();
        // Keeps only the lines of the unit's state that start with "timer ". Tests snapshot these
        // lines before and after a change.
        for (String s : state(serial).split("\n")) if (s.startsWith("timer ")) l.add(s);
        return l;
    }

    private static String session() {
        // Returns the session string that the direct setup posts must carry alongside the user
        // name.
        return CLOUD.checkLogin(USER, PASS, URL + "CloudPowerHttpPostLoginCheck.php");
    }

    private static void register(String type, String serial) {
        // The type is "10" for 2111BT and "15" for 2000BT, matching the list whose delete test
        // calls it.
        CLOUD.cloudPowerDevRegister(USER, PASS, URL + "CloudPowerHttpPostDeviceRegister.php", type, serial, "0");
    }

    @Test
    public void list2111ShowsUnitsBlocksOfflineAndOverloadAndDeletes() throws Exception {
        // Makes sure the spare unit exists, since an earlier delete may have removed it.
        register("10", "10204");
        Activity list = openList(CloudPower2111BTDeviceListActivity.class);
        View office = rowView(list, "10201");
        assertEquals("Office 2111BT|10201|" + str(R.string.online_state) + "|", text(office, R.id.equStatusListviewEquNameTextView,
                R.id.equStatusListviewSerialNumberTextView, R.id.equStatusListviewConnectionStatusTextView,
                R.id.equStatusListviewAlertStateTextView));
        ImageView port = office.findViewById(R.id.equStatusListviewPortStatusImageView);
        // The port icon of an online unit with its port on is identified by the drawable resource
        // it was created from.
        assertEquals(R.drawable.power_on_icon_2, shadowOf(port.getDrawable()).getCreatedFromResId());
        assertEquals(str(R.string.offline_state), text(rowView(list, "10202"), R.id.equStatusListviewConnectionStatusTextView));
        assertEquals(str(R.string.electric_overload_state), text(rowView(list, "10203"), R.id.equStatusListviewAlertStateTextView));
        tapWarns(list, "10202", R.string.dev_is_offline);
        tapWarns(list, "10203", R.string.device_is_in_electrical_overload_state);
        deleteRow(list, "10", "10204", "Spare 2111BT");
    }

    @Test
    public void settings2111AsksTimezoneSwitchesPortOpensLiveCurrentAndSends() throws Exception {
        String s = session();
        // Stores timezone "8" for the unit directly, so opening the screen meets a mismatch with
        // the test machine.
        CLOUD.sendCloudPowerTimezoneSetting(URL + "CloudPowerHttpPostTimezoneSetting.php", USER, s, "10205", 10, "8");
        // Seeds the values the screen must show: the name, port on, 220 V and a current limit of
        // 5.
        CLOUD.sendCloudPowerEquSettingBySerialNumber(URL + "CloudPowerHttpPostEquSetting.php", USER, s, "10205", 10,
                "Lab 2111BT", "on", "220", "5", "1");
        Activity set = openUnit(CloudPower2111BTDeviceListActivity.class, "10205");
        // the unit keeps GMT+8, this machine is at GMT+0
        assertEquals(str(R.string.timezone_change_notice), message());
        confirm();
        // Confirming the notice overwrites the unit's stored timezone with the local one, "0".
        assertEquals("0", field("10205", "timezone"));

        set.findViewById(R.id.cloudPower2111BTEquSettingPortStateToggleButton).performClick();
        // The toggle posts at once, flipping the seeded "on" to "off" without waiting for the send
        // button.
        assertEquals("off", field("10205", "portState"));
        Dialog busy = ShadowDialog.getLatestDialog(); // closed by a thread 2 s later
        // Polls for up to 100 × 50 ms, which is 5 s. Each pass idles the main looper so that the
        // dismiss posted by the background thread actually runs.
        for (int i = 0; i < 100 && busy.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(busy.isShowing());
        set.findViewById(R.id.cloudPower2111BTStartGetCurrentButton).performClick();
        started(set, CurrentElectricGetActivity.class);
        // The live-current screen gets its unit from EquInfoShareObject rather than from intent
        // extras.
        assertEquals(10205, new EquInfoShareObject().getDevSerial());
        assertEquals(10, new EquInfoShareObject().getEquTypeId());

        EditText name = set.findViewById(R.id.cloudPower2111BTEquSettingNameEditText);
        Spinner limit = set.findViewById(R.id.cloudPower2111BTEquSettingCurrentMaxSpinner);
        assertEquals("Lab 2111BT", name.getText().toString());
        assertTrue(((RadioButton) set.findViewById(R.id.cloudPower2111BTEquSettingRadioButton220)).isChecked());
        assertEquals("5", limit.getSelectedItem());
        name.setText("Lab Bench");
        set.findViewById(R.id.cloudPower2111BTEquSettingRadioButton110).performClick();
        // Spinner index 11 holds the entry "12", which is what is stored as `currentLimitByAlarm`
        // below.
        limit.setSelection(11);
        ((EditText) set.findViewById(R.id.cloudPower2111BTEquipmentSettingElectricBillEditText)).setText("3.5");
        set.findViewById(R.id.cloudPower2111BTEquSettingSendButton).performClick();
        // The send button posts every field from the screen, including the port state already
        // switched off above.
        assertEquals("Lab Bench|off|110|12|3.5", fields("10205", "device_name", "portState", "voltage",
                "currentLimitByAlarm", "electric_bill"));
        // A successful send returns to the 2111BT list.
        started(set, CloudPower2111BTDeviceListActivity.class);
    }

    @Test
    public void usage2111ShowsMonthTotalAndBillAndChartReturnsWithSerialNameRate() {
        Activity set = openUnit(CloudPower2111BTDeviceListActivity.class, "10201");
        set.findViewById(R.id.cloudPower2111BTChartButton).performClick();
        Activity chart = open(set, CloudPower2111BTElectricCurrentChartActivity.class);
        chart.findViewById(R.id.cloudPower2111BTKwhUsageShowButton).performClick();
        // `Calendar.MONTH` counts from 0, so January gives 19 + 0 + 1 = 20 kWh and a bill of 2.5 ×
        // 20 = "$ 50". March gives 22 kWh and "$ 55". The "#.#" pattern prints 50 without a
        // trailing ".0".
        int kwh = 19 + Calendar.getInstance().get(Calendar.MONTH) + 1; // seeded 20..31 this year
        assertEquals(kwh + "|534.0|$ " + new DecimalFormat("#.#").format(2.5 * kwh), text(chart.getWindow().getDecorView(),
                R.id.cloudPower2111BTKwhUsageShowTextView, R.id.cloudPower2111BTKwhTotalUsageShowTextView,
                R.id.cloudPower2111BTElectricBillShowTextView));

        ((Spinner) chart.findViewById(R.id.cloudPower2111BTElectricCurrentChartYearSpinner)).setSelection(1); // this year
        // Sending from the chart opens the graph for the selected year.
        chart.findViewById(R.id.cloudPower2111BTElectricCurrentChartSendButton).performClick();
        Activity graph = open(chart, CurrentChartGraphActivity.class);
        ViewGroup bars = graph.findViewById(R.id.currentChartGraphBarsLinearLayout);
        assertEquals(12, bars.getChildCount());
        // Each bar is a group whose third child holds its label. The first month's 20 kWh at rate
        // 2.5 gives "$ 50", and the twelfth month's 31 kWh gives "$ 77.5".
        assertEquals(" 20 kWh / $ 50", ((TextView) ((ViewGroup) bars.getChildAt(0)).getChildAt(2)).getText());
        assertEquals(" 31 kWh / $ 77.5", ((TextView) ((ViewGroup) bars.getChildAt(11)).getChildAt(2)).getText());
        graph.findViewById(R.id.currentChartGraphBackButton).performClick();
        // The back intent carries the serial, name and rate as string extras, so the chart screen
        // can be rebuilt for the same unit.
        Intent back = started(graph, CloudPower2111BTElectricCurrentChartActivity.class);
        assertEquals("10201|Office 2111BT|2.5", back.getStringExtra("devSerial") + "|" + back.getStringExtra("devName")
                + "|" + back.getStringExtra("electricBill"));
    }

    private static Activity timerList() {
        Activity set = openUnit(CloudPower2111BTDeviceListActivity.class, "10201");
        set.findViewById(R.id.cloudPower2111BTDeviceSettingTimerButton).performClick();
        return open(set, CloudPower2111BTTimerListActivity.class);
    }

    private static ViewGroup timerRows(Activity tl) {
        // The layout that gets one child view per timer, so its child count is the number of rows
        // shown.
        return tl.findViewById(R.id.cloudPower2111BTTimerListButtonlayout);
    }

    // From the timer list: add, open the cycle page, set it there, come back to the add page.
    private static Activity weekPage(Activity tl) {
        tl.findViewById(R.id.cloudPower2111BTTimerListAddLabel).performClick();
        Activity add = open(tl, CloudPower2111BTTimerAddActivity.class);
        add.findViewById(R.id.cloudPower2111BTTimerAddCycleLinearLayout).performClick();
        // The cycle page returns to a new add page when sent, which the caller opens from the week
        // activity.
        return open(add, SetWeekDataActivity.class);
    }

    private static String added(List<String> before) throws Exception {
        List<String> now = timers("10201");
        // Removing every line already present leaves only the changed timer. After an edit, the
        // rewritten line differs from all earlier lines, so this still finds exactly one.
        now.removeAll(before);
        assertEquals(1, now.size());
        return now.get(0);
    }

    @Test
    public void weeklyTimer2111AddedEditedDeleted() throws Exception {
        Activity tl = timerList();
        int rows = timerRows(tl).getChildCount();
        List<String> before = timers("10201");
        Activity week = weekPage(tl);
        // Week days are ordered Sunday first, so turning off days 0 and 6 leaves `week_chk_data`
        // 0111110.
        week.findViewById(R.id.TimerWeekSetWeekly0).performClick(); // Sunday and Saturday off
        week.findViewById(R.id.TimerWeekSetWeekly6).performClick();
        week.findViewById(R.id.TimerSettingWeeklySetSendButton).performClick();
        Activity add = open(week, CloudPower2111BTTimerAddActivity.class);
        TimePicker time = add.findViewById(R.id.cloudPower2111BTTimerAddTimePicker);
        time.setCurrentHour(7);
        time.setCurrentMinute(5);
        // Each toggle flips from off, so both the start action and the timer status become "on".
        add.findViewById(R.id.cloudPower2111BTTimerAddActionToggleButton1).performClick();
        add.findViewById(R.id.cloudPower2111BTTimerAddStatusToggleButton).performClick();
        add.findViewById(R.id.cloudPower2111BTTimerAddSendButton).performClick();
        String t = added(before);
        assertTrue(t, t.contains("start_hour=07, start_mins=05, week_chk_data=0111110, socket_port_data=1, "
                + "timer_start_action=on, timer_status=on, timer_type=week"));

        tl = open(add, CloudPower2111BTTimerListActivity.class);
        // The new timer is appended after the existing rows, at index `rows`.
        assertEquals(rows + 1, timerRows(tl).getChildCount());
        timerRows(tl).getChildAt(rows).performClick();
        Activity edit = open(tl, CloudPower2111BTTimerSettingActivity.class);
        time = edit.findViewById(R.id.cloudPower2111BTTimerSettingTimePicker);
        // The edit page is loaded with the saved hour, 7, before it is changed.
        assertEquals(7, (int) time.getCurrentHour());
        time.setCurrentHour(21);
        // Flipping the action toggle again turns "on" into "off", as the assertion below expects.
        edit.findViewById(R.id.cloudPower2111BTTimerSettingActionToggleButton1).performClick();
        edit.findViewById(R.id.cloudPower2111BTTimerSettingSendButton).performClick();
        t = added(before);
        assertTrue(t, t.contains("start_hour=21, start_mins=05, week_chk_data=0111110, socket_port_data=1, "
                + "timer_start_action=off, timer_status=on, timer_type=week"));

        tl = open(edit, CloudPower2111BTTimerListActivity.class);
        timerRows(tl).getChildAt(rows).performLongClick();
        confirm();
        // A long press followed by confirm deletes the timer, which restores the stored lines
        // exactly.
        assertEquals(before, timers("10201"));
        assertEquals(rows, timerRows(tl).getChildCount());
    }

    @Test
    public void oneDayTimer2111AddedAndDeletedByItsTimeButton() throws Exception {
        Activity tl = timerList();
        List<String> before = timers("10201");
        Activity week = weekPage(tl);
        // Chooses a single date instead of week days; `week_chk_data` then reads 1000000 with
        // `timer_type` day.
        week.findViewById(R.id.SetWeekDataOnlyOneRadioButton).performClick();
        ((DatePicker) week.findViewById(R.id.TimerSettingTimerSetDatePicker)).updateDate(2031, 2, 5);
        week.findViewById(R.id.TimerSettingWeeklySetSendButton).performClick();
        Activity add = open(week, CloudPower2111BTTimerAddActivity.class);
        // DatePicker months count from 0, so month index 2 is shown and stored as 3.
        assertEquals("2031-3-5", ((TextView) add.findViewById(R.id.cloudPower2111BTTimerAddCycleTextView0)).getText());
        add.findViewById(R.id.cloudPower2111BTTimerAddSendButton).performClick();
        String t = added(before);
        // No toggle was pressed on this add page, so both the start action and the status stay
        // "off".
        assertTrue(t, t.contains("week_chk_data=1000000, socket_port_data=1, timer_start_action=off, timer_status=off, "
                + "timer_type=day, startYear=2031, startMonth=3, startDate=5"));

        tl = open(add, CloudPower2111BTTimerListActivity.class);
        // Time buttons take their row index as view id. With `before.size()` existing timers, the
        // new one is at that index.
        tl.findViewById(before.size()).performLongClick(); // the new row's time button
        confirm();
        assertEquals(before, timers("10201"));
    }

    @Test
    public void timerList2111WhosePageFetchFailsSaysSoAndStaysEmpty() {
        Activity set = openUnit(CloudPower2111BTDeviceListActivity.class, "10201");
        set.findViewById(R.id.cloudPower2111BTDeviceSettingTimerButton).performClick();
        // The controller is built without `setup()`, so the activity exists but onCreate has not
        // yet made its first request.
        ActivityController<CloudPower2111BTTimerListActivity> tl = Robolectric.buildActivity(
                CloudPower2111BTTimerListActivity.class, started(set, CloudPower2111BTTimerListActivity.class));
        // Replacing `mhp` before setup makes onCreate's timer fetch receive null.
        tl.get().mhp = new MyHttpPost() { // the unit has timers, but its first page cannot be fetched
            @Override
            public JSONArray getCloudPowerTimerInfoByUserName(String url, String user, String session, String equTypeId,
                    String serial, int startRow, int pageRows) {
                return null;
            }
        };
        tl.setup();
        // A null page gives the update-error toast and builds no rows.
        assertEquals(str(R.string.update_data_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, timerRows(tl.get()).getChildCount());
    }

    // Picks a kind in the first dialog (or by button), checks the labels, picks the first and checks the screen.
    private static void pick(Activity set, List<String> labels, String mac, Class<?> screen) {
        assertEquals(labels, items());
        // Picking the first label must start the sensor's screen and record its MAC as the
        // selected one.
        shadowOf(dialog()).clickOnItem(0);
        started(set, screen);
        assertEquals(mac, new EquInfoShareObject().getSelectMac());
    }

    @Test
    public void sensorPicker2111ListsFreshSensorsByNameOrMacAndOpensTheirScreens() {
        Activity set = openUnit(CloudPower2111BTDeviceListActivity.class, "10201");
        Object[][] kinds = {
                {"Office IR", "C0:FF:EE:02:01:03", IrTabHostActivity.class},
                {"Office TH", "C0:FF:EE:02:01:04", SensorDetectTemperatureActivity.class}, // not the stale ..:14
                {"C0:FF:EE:02:01:05", "C0:FF:EE:02:01:05", SensorDetectCo.class},
                {"Boiler Room", "C0:FF:EE:02:01:06", SensorDetectCoCh4.class}};
        // Each pass reopens the kind dialog and picks kind `k`. Its second dialog then lists the
        // one matching sensor, labelled by its name, or by its MAC when it has none.
        for (int k = 0; k < kinds.length; k++) {
            set.findViewById(R.id.cloudPower2111BTDeviceSettingSensorButton).performClick();
            // The kind dialog always offers the same four entries in this order, which is why
            // index `k` lines up with `kinds[k]`.
            assertEquals(Arrays.asList("IR", "TH", "CO", "CO/CH4"), items());
            shadowOf(dialog()).clickOnItem(k);
            pick(set, Arrays.asList((String) kinds[k][0]), (String) kinds[k][1], (Class<?>) kinds[k][2]);
        }
    }

    @Test
    public void list2000ShowsUnitsBlocksOfflineAndDeletes() throws Exception {
        // Ensures the 2000BT spare exists before its delete is checked.
        register("15", "15204");
        Activity list = openList(CloudPower2000BTDeviceListActivity.class);
        View lobby = rowView(list, "15201");
        // 2000BT rows have no port or alert view, so only the name, serial and connection state
        // are compared.
        assertEquals("Lobby 2000BT|15201|" + str(R.string.online_state), text(lobby, R.id.noOutletEquStatusListviewEquNameTextView,
                R.id.noOutletEquStatusListviewSerialNumberTextView, R.id.noOutletEquStatusListviewConnectionStatusTextView));
        tapWarns(list, "15203", R.string.dev_is_offline);
        deleteRow(list, "15", "15204", "Spare 2000BT");
    }

    @Test
    public void settings2000AsksTimezoneAndItsButtonsOpenSensorsOfTheUnit() throws Exception {
        // As on the 2111BT screen, the unit's timezone is set to differ from the machine's before
        // the screen opens.
        CLOUD.sendCloudPowerTimezoneSetting(URL + "CloudPowerHttpPostTimezoneSetting.php", USER, session(), "15202", 15, "8");
        Activity set = openUnit(CloudPower2000BTDeviceListActivity.class, "15202");
        assertEquals(str(R.string.timezone_change_notice), message());
        confirm();
        assertEquals("0", field("15202", "timezone"));
        // 15202 has no sensors: the list is empty
        set.findViewById(R.id.cloudPower2000BTEquSetting2005Button).performClick();
        assertEquals(Arrays.asList(), items());

        set.findViewById(R.id.cloudPower2000BTEquSettingBackBtn).performClick();
        Activity list = open(set, CloudPower2000BTDeviceListActivity.class);
        clickRow(list, "15201", false);
        // 15201 has one sensor of each kind checked below, each picked through its own button.
        set = open(list, CloudPower2000BTEquipmentSettingActivity.class);
        set.findViewById(R.id.cloudPower2000BTEquSetting2001Button).performClick();
        pick(set, Arrays.asList("Lobby TH"), "C0:FF:EE:02:02:04", SensorDetectTemperatureActivity.class);
        set.findViewById(R.id.cloudPower2000BTEquSetting2003Button).performClick();
        pick(set, Arrays.asList("C0:FF:EE:02:02:06"), "C0:FF:EE:02:02:06", SensorDetectCoCh4.class);
        set.findViewById(R.id.cloudPower2000BTEquSetting2005Button).performClick();
        pick(set, Arrays.asList("Lobby IR"), "C0:FF:EE:02:02:03", IrTabHostActivity.class);
    }

    @Test
    public void networkSettingReturnsToTheListItCameFrom() {
        CloudPower2111BTDeviceListActivity l2111 = openList(CloudPower2111BTDeviceListActivity.class);
        // The list method is called directly with address settings and a mode, opening the network
        // page without a scan result.
        l2111.goNetworkSettingPage("10.231.0.99", "255.255.255.0", "10.231.0.1", "dhcp");
        Activity net = open(l2111, NetworkSettingActivity.class);
        net.findViewById(R.id.networkSettingCancelButton).performClick();
        // Cancel returns to the list class that opened the page, here the 2111BT list.
        started(net, CloudPower2111BTDeviceListActivity.class);

        CloudPower2000BTDeviceListActivity l2000 = openList(CloudPower2000BTDeviceListActivity.class);
        l2000.goNetworkSettingPage("10.231.0.99", "255.255.255.0", "10.231.0.1", "static");
        net = open(l2000, NetworkSettingActivity.class);
        net.findViewById(R.id.networkSettingBackbutton).performClick();
        // The back button on a page opened from the 2000BT list returns to that list.
        started(net, CloudPower2000BTDeviceListActivity.class);
    }
}
