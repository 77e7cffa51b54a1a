/*
 * Walks the cloud screens for the outlet account's Wi-Fi outlets under Robolectric: the device
 * list, the setting screen, live current, usage charts and timers. Each test logs in through
 * MainActivity and the member index as a user would. It then moves from screen to screen by
 * clicking views and starting each recorded intent with start, which also runs the main looper for
 * 200 ms. Results are checked in the views, toasts and dialogs and in the outlet's fields from
 * field(serial, name). While open, CloudRequests replaces the JVM's default ProxySelector to
 * record which threads call one endpoint and to make chosen endpoints fail.
 */
package com.cyvono.cloudgateway;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyvono.cloudgateway.StandIn.state;
import static com.cyvono.cloudgateway.StandIn.field;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Wi-Fi outlets of outlet@example.com (stand-in devices 60101..60107) through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class OutletWifiTest {

    static final String URL = new CloudPowerServerInfo().getInfo("serverWebPostUrl");
    final MyHttpPost mhp = new MyHttpPost();
    /**
     * Read after logIn for the user name and session that direct cloud calls pass along.
     */
    final EquInfoShareObject share = new EquInfoShareObject();

    /**
     * Checks every list row against the outlet's fields, the offline dialog for Garage, and that a
     * confirmed long press on Old Plug deletes it from the list and clears its owner.
     */
    @Test
    public void outletListShowsEachOutletGivesOfflineDialogAndDeletesOnLongPress() throws Exception {
        Intent listIntent = logIn();
        // Old Plug is given back to the member if an earlier run deleted it (as registering it would)
        mhp.cloudPowerDevRegister("outlet@example.com", "outlet1", URL + "CloudPowerHttpPostDeviceRegister.php", "6", "60107", "0");
        Activity list = start(listIntent);
        assertTrue(((ViewGroup) list.findViewById(R.id.cloud_outlet_wifi_device_list_admob_layout)).getChildAt(0) instanceof AdView);
        ListView lv = list.findViewById(R.id.cloudOutletWifiEquListListView);
        assertEquals(7, lv.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            String serial = text(row, R.id.equStatusListviewSerialNumberTextView);
            assertEquals(field(serial, "device_name"), text(row, R.id.equStatusListviewEquNameTextView));
            assertEquals(field(serial, "connectionState").equals("online") ? "Online" : "Offline",
                    text(row, R.id.equStatusListviewConnectionStatusTextView));
            assertEquals(field(serial, "alertState").equals("normal") ? "" : "Overload", text(row, R.id.equStatusListviewAlertStateTextView));
            // The port icon's resource name is built from the field; for example, portState "on"
            // gives power_on_icon_2.
            assertEquals("power_" + field(serial, "portState") + "_icon_2", describe(row.findViewById(R.id.equStatusListviewPortStatusImageView)).trim());
        }
        assertEquals("Offline", text(rowView(lv, "Garage"), R.id.equStatusListviewConnectionStatusTextView));
        assertEquals("Overload", text(rowView(lv, "Kettle"), R.id.equStatusListviewAlertStateTextView));

        // Tapping an offline outlet starts no screen and shows the offline message instead.
        assertNull(tap(list, "Garage"));
        assertEquals(list.getString(R.string.dev_is_offline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        int p = position(lv, "Old Plug");
        // The long-click listener is called directly with a fresh row view; its dialog shows the
        // outlet's name.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(p, null, lv), p, p);
        assertEquals("Old Plug", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // 2.1 seconds of main-looper time let the deletion finish and the list reload before it is
        // counted.
        idle(2100);
        assertEquals(6, lv.getAdapter().getCount());
        assertEquals(-1, position(lv, "Old Plug"));
        assertEquals("", field("60107", "owner"));
    }

    /**
     * Checks the timezone notice when the screen opens, the instant power toggle, and the name,
     * voltage, limit and rate sent to the outlet, by reopening it from the refreshed list.
     */
    @Test
    public void settingsAskTimezoneSwitchPowerAndSendNameVoltageLimitRate() throws Exception {
        Intent listIntent = logIn();
        // Heater as seeded: off, 220 V, limit 8, rate 3, timezone 8
        mhp.sendCloudPowerEquSettingBySerialNumber(URL + "CloudPowerHttpPostEquSetting.php", share.getUserName(), share.getSsid(),
                "60102", 6, "Heater", "off", "220", "8", "3");
        mhp.sendCloudPowerTimezoneSetting(URL + "CloudPowerHttpPostTimezoneSetting.php", share.getUserName(), share.getSsid(), "60102", 6, "8");
        // Opening the screen shows the timezone notice, and confirming it must store the value
        // that GmtOffset gives for a server hour offset of 0.
        Activity set = start(tap(start(listIntent), "Heater"));
        assertEquals(set.getString(R.string.timezone_change_notice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(new GmtOffset().withServerGmtHourOffset("0"), field("60102", "timezone"));

        // The toggle takes effect without the send button: the field is on before anything else is
        // sent.
        click(set, R.id.cloudOutletWifiEquSettingPortStateToggleButton);
        assertEquals("on", field("60102", "portState"));
        // Cancel returns to the list, whose row icon must show the new port state.
        click(set, R.id.cloudOutletWifiEquSettingCancelButton);
        Activity list = start(next(set));
        ListView lv = list.findViewById(R.id.cloudOutletWifiEquListListView);
        assertEquals("power_on_icon_2", describe(rowView(lv, "Heater").findViewById(R.id.equStatusListviewPortStatusImageView)).trim());

        set = start(tap(list, "Heater"));
        ((EditText) set.findViewById(R.id.cloudOutletWifiEquSettingNameEditText)).setText("Big Heater");
        click(set, R.id.cloudOutletWifiEquSettingRadioButton110);
        ((Spinner) set.findViewById(R.id.cloudOutletWifiEquSettingCurrentMaxSpinner)).setSelection(11);
        ((EditText) set.findViewById(R.id.cloudOutletWifiEquipmentSettingElectricBillEditText)).setText("4.5");
        // The spinner and text changes are let settle on the main looper before the send reads
        // them.
        idle(100);
        click(set, R.id.cloudOutletWifiEquSettingSendButton);
        // The renamed outlet is found under its new name, and its intent extras carry the sent
        // values: spinner position 11 gives CurrentLimit 12.
        Intent heater = tap(start(next(set)), "Big Heater");
        assertEquals("110 12 4.5", heater.getStringExtra("Voltage") + " " + heater.getStringExtra("CurrentLimit") + " " + heater.getStringExtra("electricBill"));

        set = start(heater);
        click(set, R.id.cloudOutletWifiEquSettingRadioButton220);
        // Choosing 220 V shows a notice toast. After the send, CurrentLimit reads 10 with no
        // spinner change, down from 12.
        assertEquals(set.getString(R.string.notice_voltage_is_220), ShadowToast.getTextOfLatestToast());
        click(set, R.id.cloudOutletWifiEquSettingSendButton);
        heater = tap(start(next(set)), "Big Heater");
        assertEquals("220 10", heater.getStringExtra("Voltage") + " " + heater.getStringExtra("CurrentLimit"));
    }

    /**
     * Fan is in local mode: a toggle press shows the local-mode toast, and both the button and the
     * outlet stay on.
     */
    @Test
    public void localModeRefusesPowerToggleAndKeepsItsState() throws Exception {
        Activity set = start(tap(start(logIn()), "Fan"));
        ToggleButton power = set.findViewById(R.id.cloudOutletWifiEquSettingPortStateToggleButton);
        assertTrue(power.isChecked());
        click(set, R.id.cloudOutletWifiEquSettingPortStateToggleButton);
        assertEquals(set.getString(R.string.device_in_local_mode), ShadowToast.getTextOfLatestToast());
        assertTrue(power.isChecked());
        assertEquals("on", field("60105", "portState"));
    }

    /**
     * The gauge shows the outlet's current from the first poll, made off the main thread. The next
     * poll about 1.5 seconds later shows 0 once the outlet is switched off elsewhere. No poll
     * follows after the screen is destroyed.
     */
    @Test
    public void liveCurrentGaugeFollowsTheOutletEveryOneAndAHalfSeconds() throws Exception {
        Activity set = start(tap(start(logIn()), "Desk Lamp"));
        click(set, R.id.cloudOutletWifiStartGetCurrentButton);
        try (CloudRequests polls = new CloudRequests("CurrentElectricGet")) {
            ActivityController<CurrentElectricGetActivity> current = Robolectric.buildActivity(CurrentElectricGetActivity.class, next(set)).setup();
            CircleProgressBarElectric gauge = current.get().findViewById(R.id.circleProgressbarElectric);
            idle(200);
            // After 200 ms the first CurrentElectricGet poll must be done, and its value must be
            // on the gauge.
            polls.awaitDone(1);
            assertEquals(Float.parseFloat(field("60101", "current")), gauge.progress, 0.001);
            // the request does not hold up the screen's thread
            assertFalse(polls.threads.contains(Looper.getMainLooper().getThread()));
            try {
                // switched off elsewhere: the cloud then reports no current
                mhp.sendCloudPowerEquPortStateChange(URL + "CloudPowerHttpPostPortStateChange.php", share.getUserName(), share.getSsid(), "60101", 6, "off", "1");
                idle(1000);
                // 1.2 seconds in, the second poll is not due yet, so the gauge still holds the
                // first reading.
                assertTrue(gauge.progress > 1);
                idle(600);
                // 1.8 seconds in, the poll due at about 1.5 seconds has run and brought current 0,
                // shown as "0.00".
                polls.awaitDone(2);
                assertEquals(0, gauge.progress, 0.001);
                assertEquals("0.00", gauge.text);
            } finally {
                // Switches the outlet back on even if an assertion failed, so other tests find it
                // as seeded.
                mhp.sendCloudPowerEquPortStateChange(URL + "CloudPowerHttpPostPortStateChange.php", share.getUserName(), share.getSsid(), "60101", 6, "on", "1");
            }
            // left other than by its back button (the system ends it): polling stops
            current.pause().stop().destroy();
            idle(3000);
            Thread.sleep(500);
            // Three more seconds of looper time and half a second of real time bring no third
            // request.
            assertEquals(2, polls.threads.size());
        }
    }

    /**
     * Checks the month's kWh, the total and the bill, the 12-bar year chart, and the one-bar month
     * chart for March of the previous year.
     */
    @Test
    public void usageShowsMonthTotalAndBillAndChartsAYearOrAMonth() throws Exception {
        Activity set = start(tap(start(logIn()), "Desk Lamp"));
        click(set, R.id.cloudOutletWifiChartButton);
        Activity chart = start(next(set));
        click(chart, R.id.cloudOutletWifiKwhUsageShowButton);
        Calendar now = Calendar.getInstance();
        String[] kwh = field("60101", "kwh").split(","), kwhLast = field("60101", "kwhLast").split(",");
        DecimalFormat df = new DecimalFormat("#.#");
        String month = kwh[now.get(Calendar.MONTH)];
        View screen = chart.getWindow().getDecorView();
        assertEquals(month, text(screen, R.id.cloudOutletWifiKwhUsageShowTextView));
        assertEquals("250.9", text(screen, R.id.cloudOutletWifiKwhTotalUsageShowTextView));
        // The bill is the rate 2.5 times this month's kWh, shown with "#.#". For example, 4 kWh
        // gives "$ 10", since the format drops a zero fraction.
        assertEquals("$ " + df.format(2.5 * Double.parseDouble(month)), text(screen, R.id.cloudOutletWifiElectricBillShowTextView));

        ((Spinner) chart.findViewById(R.id.cloudOutletWifiElectricCurrentChartYearSpinner)).setSelection(1);
        // Year spinner position 1 gives a chart of the current year, with one bar per month from
        // the kwh field.
        click(chart, R.id.cloudOutletWifiElectricCurrentChartSendButton);
        Activity graph = start(next(chart));
        ViewGroup bars = graph.findViewById(R.id.currentChartGraphBarsLinearLayout);
        assertEquals(12, bars.getChildCount());
        for (int m = 1; m <= 12; m++) {
            double k = Double.parseDouble(kwh[m - 1]);
            assertEquals(now.get(Calendar.YEAR) + "/" + m + " " + df.format(k) + " kWh / $ " + df.format(k * 2.5), describe(bars.getChildAt(m - 1)).trim());
        }
        click(graph, R.id.currentChartGraphBackButton);
        Intent back = next(graph);
        assertEquals(CloudOutletWifiElectricCurrentChartActivity.class.getName(), back.getComponent().getClassName());
        // The back intent carries the outlet's serial, name and rate, so the chart screen can be
        // rebuilt from it.
        assertEquals("60101 Desk Lamp 2.5", back.getStringExtra("devSerial") + " " + back.getStringExtra("devName") + " " + back.getStringExtra("electricBill"));

        chart = start(back);
        Spinner monthSpinner = chart.findViewById(R.id.cloudOutletWifiElectricCurrentChartMonthSpinner);
        // The month spinner stays disabled until the monthly chart type is chosen.
        assertFalse(monthSpinner.isEnabled());
        click(chart, R.id.cloudOutletWifiElectricCurrentChartTypeRadio1);
        assertTrue(monthSpinner.isEnabled());
        monthSpinner.setSelection(2);
        click(chart, R.id.cloudOutletWifiElectricCurrentChartSendButton);
        bars = start(next(chart)).findViewById(R.id.currentChartGraphBarsLinearLayout);
        // Month index 2 is March, labelled /3. The chart is for last year, so its kWh comes from
        // kwhLast.
        double k = Double.parseDouble(kwhLast[2]);
        assertEquals(1, bars.getChildCount());
        assertEquals((now.get(Calendar.YEAR) - 1) + "/3 " + df.format(k) + " kWh / $ " + df.format(k * 2.5), describe(bars.getChildAt(0)).trim());
    }

    /**
     * Adds a weekly and a one-day timer, then edits the weekly one. It deletes both and checks
     * that the list and the outlet's timer lines return to their starting count.
     */
    @Test
    public void weeklyAndOneDayTimersAreAddedListedEditedAndDeleted() throws Exception {
        Activity list = timerList("Desk Lamp");
        int before = rows(list).size();
        // weekly on Monday and Wednesday at 05:05, switching on, enabled: days picked in SetWeekDataActivity
        Activity week = start(next(clickThen(start(next(clickThen(list, R.id.cloudOutletWifiTimerListAddLabel))), R.id.cloudOutletWifiTimerAddCycleLinearLayout)));
        // The row expected below marks only Mon and Wed, the two days not clicked here.
        for (int id : new int[] {R.id.TimerWeekSetWeekly0, R.id.TimerWeekSetWeekly2, R.id.TimerWeekSetWeekly4, R.id.TimerWeekSetWeekly5, R.id.TimerWeekSetWeekly6}) {
            click(week, id);
        }
        Activity add = start(next(clickThen(week, R.id.TimerSettingWeeklySetSendButton)));
        setTime(add, R.id.cloudOutletWifiTimerAddTimePicker, 5, 5);
        // Pressing the action and status toggles gives on_icon and enable_icon; the one-day timer
        // skips them and shows off_icon and disable_icon.
        click(add, R.id.cloudOutletWifiTimerAddActionToggleButton1);
        click(add, R.id.cloudOutletWifiTimerAddStatusToggleButton);
        list = start(next(clickThen(add, R.id.cloudOutletWifiTimerAddSendButton)));
        // one day, 15 January 2027, at 06:06, switching off, disabled
        week = start(next(clickThen(start(next(clickThen(list, R.id.cloudOutletWifiTimerListAddLabel))), R.id.cloudOutletWifiTimerAddCycleLinearLayout)));
        click(week, R.id.SetWeekDataOnlyOneRadioButton);
        ((DatePicker) week.findViewById(R.id.TimerSettingTimerSetDatePicker)).updateDate(2027, 0, 15);
        add = start(next(clickThen(week, R.id.TimerSettingWeeklySetSendButton)));
        setTime(add, R.id.cloudOutletWifiTimerAddTimePicker, 6, 6);
        list = start(next(clickThen(add, R.id.cloudOutletWifiTimerAddSendButton)));
        assertEquals(before + 2, rows(list).size());
        assertTrue(rows(list).contains("Desk Lamp 05:05 on_icon enable_icon Sun Mon* Tue Wed* Thu Fri Sat"));
        assertTrue(rows(list).contains("Desk Lamp 06:06 off_icon disable_icon 2027-1-15"));

        // edit: 05:35 and disabled
        row(list, "05:05").performClick();
        Activity edit = start(next(list));
        setTime(edit, R.id.cloudOutletWifiTimerSettingTimePicker, 5, 35);
        click(edit, R.id.cloudOutletWifiTimerSettingStatusToggleButton);
        list = start(next(clickThen(edit, R.id.cloudOutletWifiTimerSettingSendButton)));
        assertTrue(rows(list).contains("Desk Lamp 05:35 on_icon disable_icon Sun Mon* Tue Wed* Thu Fri Sat"));

        for (String time : new String[] {"05:35", "06:06"}) {
            row(list, time).performLongClick();
            confirm();
            // Each deletion is confirmed in a dialog, and the row must be gone at once.
            assertNull(row(list, time));
        }
        assertEquals(before, rows(list).size());
        // Each of the outlet's timers appears as a state line starting with "timer ", so the count
        // must match the list's.
        assertEquals(before, state("60101").split("\ntimer ").length - 1);
    }

    @Test
    public void timerListWithNoPageFromTheCloudShowsTheErrorAndStops() throws Exception {
        Intent timers = next(clickThen(start(tap(start(logIn()), "Desk Lamp")), R.id.outletWifiDeviceSettingTimerButton));
        // the cloud counts the outlet's timers but gives no page of them
        try (CloudRequests pages = new CloudRequests("TimerInfoGet", "TimerInfoGet")) {
            Activity list = start(timers);
            assertEquals(list.getString(R.string.update_data_error), ShadowToast.getTextOfLatestToast());
            assertEquals(0, rows(list).size());
            // Exactly one page request is made: after the failure the list shows the error toast
            // and does not retry.
            assertEquals(1, pages.threads.size());
        }
    }

    /**
     * Full Timers already holds 20 timers, so the add label shows a toast and starts no screen.
     */
    @Test
    public void twentyTimersRefuseAnotherAdd() throws Exception {
        Activity list = timerList("Full Timers");
        assertEquals(20, rows(list).size());
        click(list, R.id.cloudOutletWifiTimerListAddLabel);
        assertEquals(list.getString(R.string.timer_rows_not_more_then_20), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    // Logs in as the outlet member as a user does (MainActivity, then MemberIndexActivity's outlet button); returns the list's intent
    private Intent logIn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.loginEmailEditText)).setText("outlet@example.com");
        ((EditText) main.findViewById(R.id.loginPasswordEditText)).setText("outlet1");
        // The chain is login button, member index screen, outlet button; the returned intent opens
        // the outlet list.
        return next(clickThen(start(next(clickThen(main, R.id.mainLoginButton))), R.id.cloudOutletWifiButton));
    }

    // The app's cloud requests as the JVM's proxy selector sees them: records the thread of each one to the endpoint
    // watched, and makes those to the endpoints down fail (nothing listens on port 1).
    private static final class CloudRequests extends ProxySelector implements AutoCloseable {
        /**
         * The selector in place at construction handles every request that is not down, and close
         * puts it back.
         */
        final ProxySelector cloud = ProxySelector.getDefault();
        final String watched;
        final List<String> down;
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        /**
         * The constructor installs this selector at once, so each instance must be closed; the
         * tests use try-with-resources.
         */
        CloudRequests(String watched, String... down) {
            this.watched = watched;
            this.down = List.of(down);
            ProxySelector.setDefault(this);
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Reduces a path such as ".../CloudPowerHttpPostTimerInfoGet.php" to "TimerInfoGet"
            // for comparison with watched and down.
            String endpoint = uri.getPath().replaceAll(".*/CloudPowerHttpPost|\\.php$", "");
            if (endpoint.equals(watched)) threads.add(Thread.currentThread());
            return down.contains(endpoint) ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.231.0.2", 1))) : cloud.select(uri);
        }

        /**
         * Left empty, so a failed connection just reaches the app as its own I/O error.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        }

        // Waits for the n-th watched request and for the poll thread that made it to finish its work
        void awaitDone(int n) throws InterruptedException {
            // Waits at most 5 seconds (100 x 50 ms). The exact count check then also fails on
            // extra requests.
            for (int i = 0; i < 100 && threads.size() < n; i++) Thread.sleep(50);
            assertEquals(n, threads.size());
            // A request made from a HandlerThread has its result posted to that thread's looper,
            // which is idled here so the result reaches the screen before checks.
            if (threads.get(n - 1) instanceof HandlerThread) shadowOf(((HandlerThread) threads.get(n - 1)).getLooper()).idle();
        }

        @Override
        public void close() {
            ProxySelector.setDefault(cloud);
        }
    }

    /**
     * Logs in, opens the named outlet's setting screen and returns its started timer list.
     */
    private Activity timerList(String outlet) {
        return start(next(clickThen(start(tap(start(logIn()), outlet)), R.id.outletWifiDeviceSettingTimerButton)));
    }

    /**
     * The class is loaded from the intent's component name. An unknown class fails the test as an
     * AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) {
        try {
            T a = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            idle(200);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes the most recently started intent and fails the test if no screen was started.
     */
    private static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /**
     * Advances the main looper's clock by ms, running the tasks that come due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Returns the same activity so a click can be chained straight into next.
     */
    private static Activity clickThen(Activity a, int id) {
        click(a, id);
        return a;
    }

    /**
     * Presses the positive button of the latest dialog, then lets its main-thread work run.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * TimePicker.setHour and setMinute are called directly; no dialog is involved.
     */
    private static void setTime(Activity a, int id, int hour, int minute) {
        TimePicker t = a.findViewById(id);
        t.setHour(hour);
        t.setMinute(minute);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Compares the name shown in a fresh view of each row. It returns -1 when absent, which the
     * deletion test relies on.
     */
    private static int position(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text(lv.getAdapter().getView(i, null, lv), R.id.equStatusListviewEquNameTextView).equals(name)) return i;
        }
        return -1;
    }

    private static View rowView(ListView lv, String name) {
        return lv.getAdapter().getView(position(lv, name), null, lv);
    }

    // Taps the outlet named name in the list; returns the intent it started (null: none)
    private static Intent tap(Activity list, String name) {
        ListView lv = list.findViewById(R.id.cloudOutletWifiEquListListView);
        int p = position(lv, name);
        assertTrue(name, p >= 0);
        // Clicks through the ListView with a fresh row view, so the list's item-click listener
        // runs as on a tap.
        lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
        idle(100);
        return shadowOf(list).getNextStartedActivity();
    }

    // Texts (green ones marked *) and image names of a view tree, in order
    private static String describe(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(describe(((ViewGroup) v).getChildAt(i)));
        } else if (v instanceof TextView) {
            b.append(' ').append(((TextView) v).getText().toString().trim()).append(((TextView) v).getCurrentTextColor() == Color.GREEN ? "*" : "");
        } else if (v instanceof ImageView) {
            // The drawable's resource entry name, for example power_on_icon_2, stands for the
            // image.
            b.append(' ').append(v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
        }
        return b.toString();
    }

    private static List<String> rows(Activity timerList) {
        ViewGroup ll = timerList.findViewById(R.id.cloudOutletWifiTimerListButtonlayout);
        List<String> rows = new ArrayList<>();
        // Each timer row becomes one trimmed description, such as "Desk Lamp 06:06 off_icon
        // disable_icon 2027-1-15".
        for (int i = 0; i < ll.getChildCount(); i++) rows.add(describe(ll.getChildAt(i)).trim());
        return rows;
    }

    /**
     * The time is matched with a space on each side, so only a whole time token matches. It
     * returns null when no row has the time.
     */
    private static View row(Activity timerList, String time) {
        ViewGroup ll = timerList.findViewById(R.id.cloudOutletWifiTimerListButtonlayout);
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (describe(ll.getChildAt(i)).contains(" " + time + " ")) return ll.getChildAt(i);
        }
        return null;
    }
}
