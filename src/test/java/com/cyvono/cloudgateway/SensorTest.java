/*
 * Robolectric tests drive the CO, CO/CH4 and temperature/humidity sensor screens of device 10401,
 * and run each body twice: once with no operation IP, so the screens go by cloud relay, and once
 * with the LAN address set, so they send UDP. logIn runs before each test and fills an
 * EquInfoShareObject with the user, the session string from a login POST, type id 10 and serial
 * 10401. A test calls reach to pick the path and the sensor, builds screens with open, then clicks
 * and types into them. It then checks the device record fetched by StandIn.state: awaitRules
 * compares the event values of one sensor's rules, and assertLastGot compares the last commands
 * and the way they came. Both poll through await, since LAN sends run on threads of their own.
 */
package com.cyvono.cloudgateway;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Gateway sensor screens of unit 10401 (sensors@example.com), through the cloud relay and on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /**
     * The LAN address answers on UDP port 9999, as the direct sends below use it; TH and COLD_TH
     * are used as temperature/humidity sensors, CO with the CO screens and COCH4 with the CO/CH4
     * screen.
     */
    private static final String IP = "10.231.0.14", TH = "C0:FF:EE:04:01:04", COLD_TH = "C0:FF:EE:04:01:07", CO = "C0:FF:EE:04:01:05", COCH4 = "C0:FF:EE:04:01:06";
    private final EquInfoShareObject share = new EquInfoShareObject();

    @Before
    public void logIn() {
        // The login URL is the configured server post URL with the login-check page name appended;
        // the string checkLogin returns is kept as the ssid.
        String url = new CloudPowerServerInfo().getInfo("serverWebPostUrl") + "CloudPowerHttpPostLoginCheck.php";
        share.setUserName("sensors@example.com");
        share.setSsid(new MyHttpPost().checkLogin("sensors@example.com", "sensors1", url));
        // Serial 10401 matches the key state() reads, so the checks look at the unit these
        // settings name.
        share.setEquTypeId(10);
        share.setDevSerial(10401);
    }

    @Test
    public void coMonitorShowsReadingAndStateAndClearRemovesRules() throws Exception {
        // Both passes share one device record, so each pass ends by clearing the rules it set;
        // otherwise the LAN pass would start with the cloud pass's rules and awaitRules would see
        // extra values.
        for (boolean lan : new boolean[] {false, true}) {
            reach(lan, CO);
            // a rule on the gateway for the clear button to remove
            new CloudPowerManagerTool(IP, 9999, CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(), "-4 1 " + CO + " 7 5 30 4 ff").run();
            SensorDetectCo screen = open(SensorDetectCo.class, null);
            CircleProgressBarCO gauge = screen.findViewById(R.id.circleProgressbarCO);
            assertEquals("120", gauge.text);
            assertEquals(screen.getString(R.string.status_warning), gauge.state);
            // The screen's reading request must be the newest command the device got, over UDP on
            // the LAN pass and by relay on the cloud pass.
            assertLastGot(lan, "cloudTimer getSensor ");
            screen.findViewById(R.id.sensorDetectCoClearButton).performClick();
            // No values means the expected list is "[]": the clear has to leave no rule at all for
            // this mac.
            awaitRules(CO);
            // The last two commands received must both be clears sent by the expected path; their
            // trailing index is dropped before comparing.
            assertLastGot(lan, "cloudTimer clrEventCfg ", "cloudTimer clrEventCfg ");
        }
    }

    @Test
    public void coCh4MonitorShowsBothGauges() throws Exception {
        for (boolean lan : new boolean[] {false, true}) {
            reach(lan, COCH4);
            SensorDetectCoCh4 screen = open(SensorDetectCoCh4.class, null);
            CircleProgressBarCO co = screen.findViewById(R.id.circleProgressbarCO);
            CircleProgressBarCH4 ch4 = screen.findViewById(R.id.circleProgressbarCh4);
            // Each gauge's text and state are joined into one string, so a single assertion covers
            // both values of that gauge.
            assertEquals("180 " + screen.getString(R.string.status_warning_high), co.text + " " + co.state);
            assertEquals("1500 " + screen.getString(R.string.status_warning), ch4.text + " " + ch4.state);
            assertLastGot(lan, "cloudTimer getSensor ");
        }
    }

    @Test
    public void temperatureMonitorShowsTemperatureAndHumidity() throws Exception {
        // mac, temperature gauge, humidity gauge: a sensor above zero and one below
        String[][] sensors = {{TH, "25.3 2534.0", "55 5500.0"}, {COLD_TH, "-2.5 -250.0", "88 8800.0"}};
        for (boolean lan : new boolean[] {false, true}) {
            for (String[] sensor : sensors) {
                reach(lan, sensor[0]);
                SensorDetectTemperatureActivity screen = open(SensorDetectTemperatureActivity.class, null);
                CircleProgressBar temp = screen.findViewById(R.id.circleProgressbar);
                CircleProgressBarHumidity humi = screen.findViewById(R.id.circleProgressbar2);
                // The shown text and the progress number are compared together; the below-zero
                // sensor checks that a negative temperature reaches the gauge with its sign.
                assertEquals(sensor[1], temp.text + " " + temp.progress);
                assertEquals(sensor[2], humi.text + " " + humi.progress);
                assertLastGot(lan, "cloudTimer getSensor ");
            }
        }
    }

    @Test
    public void coRulesAreShownSetClearedAndNamed() throws Exception {
        for (boolean lan : new boolean[] {false, true}) {
            // The name differs per pass, so a name read back in the LAN pass cannot be one left
            // over from the cloud pass.
            String name = "Lab CO " + (lan ? "lan" : "cloud");
            reach(lan, CO);
            SensorDetectCo monitor = open(SensorDetectCo.class, null);
            monitor.findViewById(R.id.circleProgressbarCO).performClick();
            // Robolectric records the started intent instead of launching it;
            // getNextStartedActivity takes that intent, so open can build the settings screen with
            // the same extras.
            Intent settings = shadowOf(monitor).getNextStartedActivity();
            SensorDetectCoSettingActivity s = open(SensorDetectCoSettingActivity.class, settings);
            // First a half-filled pair, upper threshold 300 with the lower one empty, which must
            // give the incomplete-info toast and keep the screen open.
            type(s, R.id.sensorDetectCoSettingCoLtEditText, "");
            type(s, R.id.sensorDetectCoSettingCoGeEditText, "300");
            s.findViewById(R.id.sensorDetectCoSettingSendButton).performClick();
            assertEquals(s.getString(R.string.please_input_complete_info), ShadowToast.getTextOfLatestToast());
            assertFalse(s.isFinishing());
            type(s, R.id.sensorDetectCoSettingCoLtEditText, "50");
            type(s, R.id.sensorDetectCoSettingNameEditText, name);
            // toggle clicks only when the current state differs, so these end at Ge off, Lt on and
            // enabled, whatever the screen loaded.
            toggle(s, R.id.sensorDetectCoSettingCoGeToggleButton, false);
            toggle(s, R.id.sensorDetectCoSettingCoLtToggleButton, true);
            toggle(s, R.id.sensorDetectCoSettingEnableToggleButton, true);
            s.findViewById(R.id.sensorDetectCoSettingSendButton).performClick();
            assertTrue(s.isFinishing());
            // Expected and actual lists are both sorted as strings, so "300" and "50" compare as
            // "[300, 50]" whatever order the rules were stored in; exactly these two CO rules must
            // exist.
            awaitRules(CO, "300", "50");

            // Reopening with the same intent shows what the screen loads back from the device
            // after the send.
            s = open(SensorDetectCoSettingActivity.class, settings);
            assertEquals(name + " 300 false 50 true", text(s, R.id.sensorDetectCoSettingNameEditText) + " "
                    + text(s, R.id.sensorDetectCoSettingCoGeEditText) + " " + checked(s, R.id.sensorDetectCoSettingCoGeToggleButton) + " "
                    + text(s, R.id.sensorDetectCoSettingCoLtEditText) + " " + checked(s, R.id.sensorDetectCoSettingCoLtToggleButton));
            // Emptying both thresholds, unlike emptying just one, is accepted and clears the
            // sensor's rules with two clear commands.
            type(s, R.id.sensorDetectCoSettingCoGeEditText, "");
            type(s, R.id.sensorDetectCoSettingCoLtEditText, "");
            s.findViewById(R.id.sensorDetectCoSettingSendButton).performClick();
            awaitRules(CO);
            assertLastGot(lan, "cloudTimer clrEventCfg ", "cloudTimer clrEventCfg ");
        }
    }

    @Test
    public void temperatureAndHumidityRulesAreShownSetClearedAndNamed() throws Exception {
        for (boolean lan : new boolean[] {false, true}) {
            String name = "Lab TH " + (lan ? "lan" : "cloud");
            reach(lan, TH);
            SensorDetectTemperatureActivity monitor = open(SensorDetectTemperatureActivity.class, null);
            // Clearing first removes any TH rules left by earlier tests, so this pass starts from
            // none.
            monitor.findViewById(R.id.sensorDetectTemperatureClearButton).performClick();
            awaitRules(TH);
            monitor.findViewById(R.id.circleProgressbar).performClick();
            Intent tempSettings = shadowOf(monitor).getNextStartedActivity();
            SensorDetectTemperatureSettingActivity t = open(SensorDetectTemperatureSettingActivity.class, tempSettings);
            type(t, R.id.sensorDetectThTempSettingNameEditText, name);
            type(t, R.id.sensorDetectThTempSettingTempGeEditText, "30");
            type(t, R.id.sensorDetectThTempSettingTempLtEditText, "18");
            toggle(t, R.id.sensorDetectThTempSettingEnableToggleButton, true);
            t.findViewById(R.id.sensorDetectThTempSettingSendButton).performClick();
            // Entered degrees reach the device multiplied by 100: 30 and 18 are stored as 3000 and
            // 1800.
            awaitRules(TH, "3000", "1800");
            t = open(SensorDetectTemperatureSettingActivity.class, tempSettings);
            // The screen must turn the stored 3000 and 1800 back into 30 and 18.
            assertEquals(name + " 30 18", text(t, R.id.sensorDetectThTempSettingNameEditText) + " "
                    + text(t, R.id.sensorDetectThTempSettingTempGeEditText) + " " + text(t, R.id.sensorDetectThTempSettingTempLtEditText));
            type(t, R.id.sensorDetectThTempSettingTempGeEditText, "");
            type(t, R.id.sensorDetectThTempSettingTempLtEditText, "");
            t.findViewById(R.id.sensorDetectThTempSettingSendButton).performClick();
            awaitRules(TH);

            // The menu is built without an intent; its buttons start the humidity and temperature
            // screens, and their intents are taken from the menu's shadow.
            SensorDetectTemperatureSettingMainActivity menu = open(SensorDetectTemperatureSettingMainActivity.class, null);
            menu.findViewById(R.id.sensorDetectTHSettingMainHumiButton).performClick();
            Intent humiSettings = shadowOf(menu).getNextStartedActivity();
            SensorDetectTemperatureSettingHumiActivity h = open(SensorDetectTemperatureSettingHumiActivity.class, humiSettings);
            // The humidity screen must show the name typed on the temperature screen, even though
            // the temperature rules were cleared since.
            assertEquals(name, text(h, R.id.sensorDetectThHumiSettingNameEditText));
            type(h, R.id.sensorDetectThHumiSettingHumiGeEditText, "70");
            type(h, R.id.sensorDetectThHumiSettingHumiLtEditText, "40");
            toggle(h, R.id.sensorDetectThHumiSettingEnableToggleButton, true);
            h.findViewById(R.id.sensorDetectThHumiSettingSendButton).performClick();
            // Humidity 70 and 40 are stored as 7000 and 4000, which sort as strings to "[4000,
            // 7000]".
            awaitRules(TH, "4000", "7000");

            // With a humidity rule held, the temperature screen (from the menu) refuses and closes.
            menu.findViewById(R.id.sensorDetectTHSettingMainTempButton).performClick();
            // open runs the whole startup, so a screen that finishes during it is returned already
            // finishing.
            t = open(SensorDetectTemperatureSettingActivity.class, shadowOf(menu).getNextStartedActivity());
            assertTrue(t.isFinishing());
            assertEquals(t.getString(R.string.after_clear_humi_to_setting_temp), ShadowToast.getTextOfLatestToast());

            // The humidity screen must still show 70 and 40; the pass then clears them, so the LAN
            // pass starts clean.
            h = open(SensorDetectTemperatureSettingHumiActivity.class, humiSettings);
            assertEquals("70 40", text(h, R.id.sensorDetectThHumiSettingHumiGeEditText) + " " + text(h, R.id.sensorDetectThHumiSettingHumiLtEditText));
            type(h, R.id.sensorDetectThHumiSettingHumiGeEditText, "");
            type(h, R.id.sensorDetectThHumiSettingHumiLtEditText, "");
            h.findViewById(R.id.sensorDetectThHumiSettingSendButton).performClick();
            awaitRules(TH);
        }
    }

    @Test
    public void sendingEmptyRulesWithNoneLoadedKeepsOtherSensorsRules() throws Exception {
        // Each pass starts by clearing TH from its monitor; the COCH4 rule from an earlier pass
        // may remain, and it is rewritten at index 0 below anyway.
        for (boolean lan : new boolean[] {false, true}) {
            reach(lan, TH);
            open(SensorDetectTemperatureActivity.class, null).findViewById(R.id.sensorDetectTemperatureClearButton).performClick();
            awaitTools(); // the LAN clears (no index: every rule) must land before the CO/CH4 rule is set
            awaitRules(TH);
            // screen for a sensor with no rules, a value field (left empty) and its send button
            Object[][] screens = {{SensorDetectTemperatureSettingHumiActivity.class, TH, R.id.sensorDetectThHumiSettingHumiGeEditText, R.id.sensorDetectThHumiSettingSendButton},
                    {SensorDetectTemperatureSettingActivity.class, TH, R.id.sensorDetectThTempSettingTempGeEditText, R.id.sensorDetectThTempSettingSendButton},
                    {SensorDetectCoSettingActivity.class, CO, R.id.sensorDetectCoSettingCoGeEditText, R.id.sensorDetectCoSettingSendButton}};
            // Each screen gets a fresh COCH4 rule at index 0, is opened for its own sensor with no
            // rules loaded, and sends with its value field empty.
            for (Object[] screen : screens) {
                // the CO/CH4 sensor's rule in the gateway's first slot, index 0
                new CloudPowerManagerTool(IP, 9999, CloudPowerManagerEnum.cloudTimerSetEventCfg.Getid(), "0 1 " + COCH4 + " 7 2 500 3 ff").run();
                awaitRules(COCH4, "500");
                // reach keeps the pass's path and only changes the selected sensor to the screen's
                // own.
                reach(lan, (String) screen[1]);
                @SuppressWarnings("unchecked")
                Activity s = open((Class<? extends Activity>) screen[0], null);
                type(s, (Integer) screen[2], "");
                s.findViewById((Integer) screen[3]).performClick();
                // LAN sends run on CloudPowerManagerTool threads, so they are joined before the
                // rules are read; the one COCH4 rule, value 500, must then still be there.
                awaitTools();
                awaitRules(COCH4, "500");
            }
        }
    }

    // The state the 2111BT screen leaves for its sensor picker: its MyGetDevIP scan found the unit (LAN, and
    // goSensorPage stored it as operation IP) or found nothing (cloud relay, operation IP unknown).
    private void reach(boolean lan, String mac) throws Exception {
        // Sets the private static field _getIP by reflection; Field.set ignores its object
        // argument for a static field, hence null, and the cloud pass writes null into the field.
        Field ip = MyGetDevIP.class.getDeclaredField("_getIP");
        ip.setAccessible(true);
        ip.set(null, lan ? IP : null);
        // The cloud pass leaves the operation IP null, matching a scan that found nothing.
        share.setOperationIp(lan ? IP : null);
        share.setSelectMac(mac);
    }

    // Waits for the UDP commands the screens started on their own threads.
    private static void awaitTools() throws InterruptedException {
        // getAllStackTraces gives a snapshot of live threads, so a sender started after this loop
        // is not waited for; join on a thread that has already finished returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CloudPowerManagerTool) t.join();
        }
    }

    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible;
        // idleFor then advances the main looper clock 100 ms so delayed posts run, and idle runs
        // whatever is due.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void toggle(Activity a, int id, boolean on) {
        ToggleButton b = a.findViewById(id);
        // A click flips the button, so it is clicked only when it differs from the wanted state;
        // clicking every time would undo a state that was already right.
        if (b.isChecked() != on) b.performClick();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    private static String state() throws Exception {
        // The record of device 10401 as text lines, read anew on each call; rule lines start with
        // "rule " and received commands with "got ".
        return StandIn.state("10401");
    }

    // The rule values the device holds for mac, waited for (LAN sends run on their own threads).
    private static void awaitRules(String mac, String... values) throws Exception {
        // Each "rule " line for the mac is reduced to the digits after eventValue=. With no values
        // the expected string is "[]", so any remaining rule for the mac fails. Values "300" and
        // "50" give "[300, 50]".
        await(Arrays.stream(values).sorted().toList().toString(), () -> state().lines()
                .filter(l -> l.startsWith("rule ") && l.contains("mac=" + mac))
                .map(l -> l.replaceAll(".*eventValue=(\\d+).*", "$1")).sorted().toList().toString());
    }

    // The last messages the device got (index argument left out) came this way: "udp" on the LAN, "cloud" by relay.
    private static void assertLastGot(boolean lan, String... msgs) throws Exception {
        // For lan true and "cloudTimer getSensor " this builds "[got udp cloudTimer getSensor ]".
        String want = Arrays.stream(msgs).map(m -> "got " + (lan ? "udp " : "cloud ") + m).toList().toString();
        await(want, () -> {
            // A trailing number is replaced by one space, so "got cloud cloudTimer clrEventCfg 3"
            // compares as "got cloud cloudTimer clrEventCfg ".
            List<String> got = state().lines().filter(l -> l.startsWith("got ")).map(l -> l.replaceAll(" \\d+$", " ")).toList();
            // Only the newest msgs.length lines count; with fewer received lines, subList throws
            // and the test fails at once instead of retrying.
            return got.subList(got.size() - msgs.length, got.size()).toString();
        });
    }

    /**
     * Reads the view, then retries up to 50 times 100 ms apart, about 5 s, until it equals want;
     * the final assertEquals reports the last view when it never does.
     */
    private static void await(String want, Callable<String> view) throws Exception {
        String got = view.call();
        for (int i = 0; i < 50 && !want.equals(got); i++) {
            Thread.sleep(100);
            got = view.call();
        }
        assertEquals(want, got);
    }
}
