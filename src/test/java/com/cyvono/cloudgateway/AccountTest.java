package com.cyvono.cloudgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyvono.cloudgateway.StandIn.state;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

// Account screens (log in, join, forgot password, member home, change password, push) against the stand-in of stubs/.
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The Robolectric application, used for string resources, SharedPreferences, broadcasts and
     * the local database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Runs before each test, so every screen sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void logInWrongPasswordFailsRightOneSavesSessionAndGoesHome() {
        logIn("account@example.com", "wrong1");
        assertEquals(app.getString(R.string.login_fail), dialogMessage());
        // A failed login must not leave a local user row behind.
        assertNull(row());
        assertNext(MemberIndexActivity.class, logIn("account@example.com", "account1"));
        String[] row = row();
        assertEquals("account@example.com account1", row[0] + " " + row[1]);
        // After a successful login the third column of the saved row must not be empty.
        assertTrue(row[2].length() > 0);
    }

    @Test
    public void joinNeedsBothFieldsRefusesTakenEmailThenNewMemberLogsIn() {
        JoinusActivity join = Robolectric.buildActivity(JoinusActivity.class, fromLoginList(0, JoinusActivity.class))
                .setup().get();
        // nanoTime gives an email that no earlier run registered, so the success path stays
        // reachable when the tests run again.
        String email = "join" + System.nanoTime() + "@example.com";
        type(join, R.id.joinusEmailEditText, email);
        join.findViewById(R.id.joinusSendButton).performClick();
        // Only the email was typed, so the empty password triggers the fill-in message.
        assertEquals(app.getString(R.string.please_input_complete_info), dialogMessage());
        type(join, R.id.joinusEmailEditText, "account@example.com");
        type(join, R.id.joinusPasswordEditText, "joined1");
        join.findViewById(R.id.joinusSendButton).performClick();
        assertEquals(app.getString(R.string.join_fail), dialogMessage());
        // The password field still holds "joined1", so only the email changes here.
        type(join, R.id.joinusEmailEditText, email);
        join.findViewById(R.id.joinusSendButton).performClick();
        assertEquals(app.getString(R.string.join_success), dialogMessage());
        confirmDialog();
        assertNext(MainActivity.class, join);
        // The new account must be able to log in right away with the password it joined with.
        assertNext(MemberIndexActivity.class, logIn(email, "joined1"));
    }

    @Test
    public void forgotPasswordAsksForEmailThenSendsForKnownOnly() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                fromLoginList(1, ForgotPasswordActivity.class)).setup().get();
        // Pairs of typed email and expected message id: empty asks for an email, an unknown
        // address fails, and a known one succeeds.
        Object[] cases = {"", R.string.input_email, "nobody@example.com", R.string.send_fail,
                "account@example.com", R.string.send_success};
        for (int i = 0; i < cases.length; i += 2) {
            type(forgot, R.id.forgotPasswordEmailEditText, (String) cases[i]);
            forgot.findViewById(R.id.forgotPasswordSendButton).performClick();
            assertEquals(app.getString((Integer) cases[i + 1]), dialogMessage());
        }
    }

    @Test
    public void homeShowsNewsPostsPushIdOpensDeviceListsAndLogsOut() throws Exception {
        MemberIndexActivity.firstLogin = 0; // news is shown once per process; other tests may have shown it
        logIn("account@example.com", "account1");
        MemberIndexActivity home = Robolectric.buildActivity(MemberIndexActivity.class).setup().get();
        // The expected text is the first line starting with "news en " in stubs/standin-data.txt,
        // with that 8-character prefix removed.
        String news = Files.readAllLines(Paths.get("stubs/standin-data.txt")).stream()
                .filter(l -> l.startsWith("news en ")).findFirst().get().substring(8);
        assertEquals(news, dialogMessage());
        String regId = app.getSharedPreferences("MagicLenGCM", Context.MODE_PRIVATE).getString("registration_id", null);
        // The id MagicLenGCM saved must have been posted to the server for this account, as a
        // "regId=<id>" line.
        assertTrue(state("account@example.com").contains("regId=" + regId + "\n"));

        // Pairs of clicked view id and the list screen it must start: a button and a layout each
        // for outlet Wi-Fi, 2111BT and 2000BT.
        Object[] views = {R.id.cloudOutletWifiButton, CloudOutletWifiDeviceListActivity.class,
                R.id.memberIndexCloudOutletWifiLinearLayout, CloudOutletWifiDeviceListActivity.class,
                R.id.cloudPower2111BTButton, CloudPower2111BTDeviceListActivity.class,
                R.id.memberIndexCloudPower2111BTLinearLayout, CloudPower2111BTDeviceListActivity.class,
                R.id.memberIndexCloudPower2000BTButton, CloudPower2000BTDeviceListActivity.class,
                R.id.memberIndexAw2000BTLinearLayout, CloudPower2000BTDeviceListActivity.class};
        for (int i = 0; i < views.length; i += 2) {
            home.findViewById((Integer) views[i]).performClick();
            assertNext((Class<?>) views[i + 1], home);
        }

        // Sessions are counted just before logout, so sessions left by other tests do not matter;
        // logout must remove exactly one.
        int sessions = sessions("account@example.com");
        home.findViewById(R.id.memberIndexLogoutBtn).performClick();
        assertEquals(app.getString(R.string.account_remove), dialogMessage());
        confirmDialog();
        assertEquals(sessions - 1, sessions("account@example.com"));
        // Logging out also clears the local user row.
        assertNull(row());
        assertNext(MainActivity.class, home);
    }

    @Test
    public void homeIdleFor1200sLogsOutToLogin() throws Exception {
        logIn("account@example.com", "account1");
        ActivityController<MemberIndexActivity> home = Robolectric.buildActivity(MemberIndexActivity.class).setup();
        int sessions = sessions("account@example.com");
        // The pause time is set to 1200 seconds ago between pause and resume, so the resume check
        // finds the screen idle too long.
        home.pause();
        new OperationTimeout().setPauseTime(System.currentTimeMillis() / 1000L - 1200);
        home.resume();
        assertEquals(app.getString(R.string.operation_timeout), ShadowToast.getTextOfLatestToast());
        // The timeout logs the session out on the server as well, not only locally.
        assertEquals(sessions - 1, sessions("account@example.com"));
        assertNext(MainActivity.class, home.get());
    }

    @Test
    public void changePasswordRefusesTooShortThenNewOneLogsIn() throws Exception {
        // Reads the account's current password from the server state, then switches between
        // password1 and password2, so the test works whichever one an earlier run left.
        String old = state("password@example.com").replaceAll("(?s).*\\bpassword=(\\S+).*", "$1");
        String changed = old.equals("password1") ? "password2" : "password1";
        logIn("password@example.com", old);
        MemberIndexActivity home = Robolectric.buildActivity(MemberIndexActivity.class).setup().get();
        home.findViewById(R.id.memberIndexPasswordSettingBtn).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PasswordSettingActivity.class.getName(), next.getComponent().getClassName());
        PasswordSettingActivity setting = Robolectric.buildActivity(PasswordSettingActivity.class, next).setup().get();

        // Four characters is below the five-character minimum.
        type(setting, R.id.passwordSettingPasswordEditText, "abcd");
        setting.findViewById(R.id.passwordSettingSendButton).performClick();
        assertEquals(app.getString(R.string.please_fill_in_five_twenty_char), dialogMessage());
        type(setting, R.id.passwordSettingPasswordEditText, changed);
        setting.findViewById(R.id.passwordSettingSendButton).performClick();
        assertEquals(app.getString(R.string.pass_setting_success), dialogMessage());
        // The new password must also be saved in the second column of the local row.
        assertEquals(changed, row()[1]);
        confirmDialog();
        assertNext(MemberIndexActivity.class, setting);

        // The old password must now be refused.
        logIn("password@example.com", old);
        assertEquals(app.getString(R.string.login_fail), dialogMessage());
        assertNext(MemberIndexActivity.class, logIn("password@example.com", changed));
    }

    @Test
    public void pushMessageReachesReceiverAndItsNotificationOpensNotifyPage() throws Exception {
        // Sends the GCM receive action addressed to this app's package, with a device name
        // followed by an event in the message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Desk Plug Electrical Overload"));
        // Running the main looper lets the receiver handle the broadcast and post its
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        // The expected text puts the device name "Desk Plug" between the two string resources.
        assertEquals(app.getString(R.string.your_str) + " Desk Plug " + app.getString(R.string.electric_overload),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the notification's intent must open the notify page.
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MyNotifyShowPageActivity.class.getName(), open.getComponent().getClassName());
        // Building the page from that intent checks that it starts without throwing.
        Robolectric.buildActivity(MyNotifyShowPageActivity.class, open).setup();
    }

    /**
     * Returns the login screen so callers can check which activity it started.
     */
    private MainActivity logIn(String email, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.loginEmailEditText, email);
        type(main, R.id.loginPasswordEditText, password);
        main.findViewById(R.id.mainLoginButton).performClick();
        return main;
    }

    // MainActivity's list button, then item (0 join, 1 forgot password): the screen it starts
    private Intent fromLoginList(int item, Class<?> expected) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.loginListButton).performClick();
        // Picks the item from the dialog the list button opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void assertNext(Class<?> expected, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing intent is compared as null, so the failure names the expected class instead of
        // throwing a NullPointerException.
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
    }

    private static String dialogMessage() {
        // Reads the most recent AlertDialog, so each check must follow the click that opened that
        // dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirmDialog() {
        // After the click the main looper is run, so work posted by the dialog's handler, such as
        // starting the next screen, happens before the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] row() {
        // Null when no user is stored; otherwise [0] is the email and [1] the password.
        return new MyDBOperation(new MyDBHelper(app)).getUserInfo();
    }

    private static int sessions(String email) throws Exception {
        // Pulls the number after "sessions=" from the account's server state.
        return Integer.parseInt(state(email).replaceAll("(?s).*\\bsessions=(\\d+).*", "$1"));
    }
}
