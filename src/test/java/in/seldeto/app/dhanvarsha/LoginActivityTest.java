/*
 * Drives LoginActivity under Robolectric against a real HTTP server in a separate java process.
 * Everything the process prints goes into serverLines, from which tests read the requests it
 * logged and the one-time codes it prints, the only way they learn a code. AsyncTasks go to a
 * paused executor, so background work runs only when a test calls finishTasks or runAll, which
 * fixes the order of each step.
 */
package in.seldeto.app.dhanvarsha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import in.seldeto.app.dhanvarsha.AndroidFunctionsClass.BankDBHelper;
import in.seldeto.app.dhanvarsha.Services.SeldetoServices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// The app's jobs, through LoginActivity against the web service stand-in of stubs/, started by its command.
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static Process server;
    private static final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();
    private final PausedExecutorService background = new PausedExecutorService();

    @BeforeClass
    public static void startServer() throws Exception {
        // The server's source file is launched by the JVM running the tests, with a path relative
        // to the working directory, so tests run from the project root; port 0 takes any free
        // port.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SeldetoServer.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // A daemon thread reads the output so the test never blocks on it and the JVM can still
        // exit; lines wait in the queue until serverLine polls them.
        Thread thread = new Thread(() -> reader.lines().forEach(serverLines::add));
        thread.setDaemon(true);
        thread.start();
        // Waits for the address the server prints and sends every later service call there; if
        // none appears within 10 s, class setup fails.
        SeldetoServices.SERVICE_URL = serverLine("SeldetoServer listening on ");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        // Set before any activity is built so each AsyncTask it starts lands on this test's paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Drops lines left by earlier tests, such as their greeting requests, so serverLine
        // matches only what this test caused.
        serverLines.clear();
    }

    // The rest of the first line that the server prints starting with prefix, waiting for it (10 s at most).
    private static String serverLine(String prefix) throws InterruptedException {
        // The 10 s limit is per line, not in total; lines that don't match are consumed, so a
        // later call can't find them.
        for (String line; (line = serverLines.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        throw new AssertionError("the server printed no line starting with " + prefix);
    }

    // Runs the AsyncTasks' background work, and what they post to the main thread, until none is left.
    private void finishTasks() {
        // Idling delivers what finished tasks posted back and lets those callbacks queue new
        // tasks, which runAll then runs; a round that runs nothing ends the loop. Example: idle,
        // run the login task (1); idle its result, which may queue another task, run it (1); idle,
        // run 0, stop.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main thread, such as a Snackbar or Toast, before the
        // test checks it; background tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // As a user types: the mobile number, then the password in its own field, then the box and Login.
    private void enterLogin(Activity activity, String mobile, String password, boolean remember) {
        EditText mobileField = activity.findViewById(R.id.login_id);
        EditText passwordField = activity.findViewById(R.id.login_password);
        // The activity may fill in a saved login when focus leaves the mobile field, so text and
        // the box are set after the focus move and override it.
        mobileField.requestFocus();
        mobileField.setText(mobile);
        passwordField.requestFocus();
        passwordField.setText(password);
        ((CheckBox) activity.findViewById(R.id.chb_remeber_me)).setChecked(remember);
        click(activity, R.id.btnLogin);
    }

    private String login(Activity activity, String mobile, String password, boolean remember) throws InterruptedException {
        enterLogin(activity, mobile, password, remember);
        // The server prints a code only for an accepted login, so refused details make serverLine
        // fail after its wait.
        finishTasks();
        // For mobile m, the line "OTP for m: 4821" yields "4821".
        return serverLine("OTP for " + mobile + ": ");
    }

    // The password typed first: the mobile field still has the focus when the login panel hides.
    private String loginPasswordFirst(Activity activity, String mobile, String password) throws InterruptedException {
        EditText passwordField = activity.findViewById(R.id.login_password);
        passwordField.requestFocus();
        passwordField.setText(password);
        EditText mobileField = activity.findViewById(R.id.login_id);
        mobileField.requestFocus();
        mobileField.setText(mobile);
        click(activity, R.id.btnLogin);
        finishTasks();
        return serverLine("OTP for " + mobile + ": ");
    }

    private static SharedPreferences session(Context context) {
        // The file and mode the activity's session must use; tests read and seed flags such as
        // IsLoggedIn and IsOTP here.
        return context.getSharedPreferences("login_session", Context.MODE_PRIVATE);
    }

    private static List<String> storedBanks(Context context) {
        List<String> banks = new ArrayList<>();
        // A new helper opens the same BankDB file the app wrote; ORDER BY ID gives a fixed order
        // to compare with a list.
        try (Cursor cursor = new BankDBHelper(context).getReadableDatabase()
                .rawQuery("SELECT ID, BankName, AccountNo FROM banks ORDER BY ID", null)) {
            while (cursor.moveToNext()) {
                banks.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
            }
        }
        return banks;
    }

    private static String snackbarText(Activity activity) {
        TextView snackbar = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // null when the window has no view with the design library's Snackbar text id, that is,
        // when no Snackbar is showing.
        return snackbar == null ? null : snackbar.getText().toString();
    }

    private static void assertOpened(Activity activity, Class<?> next) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(next.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensOnTheLoginPanelAndGreetsTheService() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.lay_login.getVisibility());
        assertEquals(View.GONE, activity.lay_otp.getVisibility());
        // No task was run, so the greeting request must go out without the paused executor; the
        // server logs the method and path, and the "POST " prefix is stripped.
        assertEquals("/SeldetoServices/HelloWorld", serverLine("POST "));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startsAtTheDashboardOnlyWithAVerifiedSession() {
        Context context = RuntimeEnvironment.getApplication();
        // IsLoggedIn alone must keep the login screen; once IsOTP is also true, a new instance
        // must open the dashboard at once and finish.
        session(context).edit().putBoolean("IsLoggedIn", true).apply();
        Activity unverified = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(unverified).getNextStartedActivity());
        assertFalse(unverified.isFinishing());

        session(context).edit().putBoolean("IsOTP", true).apply();
        assertOpened(Robolectric.buildActivity(LoginActivity.class).setup().get(), DashboardActivity.class);
    }

    @Test
    public void loginShowsTheOtpPanelAndKeepsTheSession() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The server accepts these details and answers with the role and the code, which the
        // session must then hold.
        String code = login(activity, "9876543210", "pass123", false);

        SharedPreferences session = session(activity);
        assertEquals("9876543210", session.getString("login_name", null));
        assertEquals("pass123", session.getString("login_password", null));
        assertEquals("Customer", session.getString("login_role", null));
        assertEquals(code, session.getString("login_OTP", null));
        // The default true makes this fail when the key is missing, so IsOTP must be stored, and
        // false, until the code is checked.
        assertFalse(session.getBoolean("IsOTP", true));
        assertEquals(View.GONE, activity.lay_login.getVisibility());
        assertEquals(View.VISIBLE, activity.lay_otp.getVisibility());
        assertFalse(activity.txtLoginID.isEnabled());
        assertFalse(activity.txtPassword.isEnabled());
    }

    @Test
    public void loginRefusesAnEmptyFieldNoNetworkAndAWrongPassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A password of one space counts as empty: a Snackbar is shown and no task is queued.
        enterLogin(activity, "9876543210", " ", false);
        assertEquals("Incorrect Details", snackbarText(activity));
        assertFalse(background.hasQueuedTasks());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what ConnectionHelper treats as offline; the previous one is
        // kept so it can be restored for the next attempt.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        enterLogin(activity, "9876543210", "pass123", false);
        assertEquals("Problem! Couldn't connect to Internet", ShadowToast.getTextOfLatestToast());
        assertFalse(background.hasQueuedTasks());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The server answers "0" for a wrong password, and the activity must stay on the login
        // panel without saving a code.
        enterLogin(activity, "9876543210", "wrong", false);
        finishTasks();
        assertEquals("Please try again...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.lay_login.getVisibility());
        assertNull(session(activity).getString("login_OTP", null));
    }

    @Test
    public void rememberMeSavesOrRemovesTheLoginAndRefillsIt() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logging in with the box checked saves the login that later instances read.
        login(first, "9876543210", "pass123", true);

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Entering the number and then moving focus to the password must refill the password and
        // check the box.
        next.txtLoginID.requestFocus();
        next.txtLoginID.setText("9876543210");
        next.txtPassword.requestFocus();
        assertEquals("pass123", next.txtPassword.getText().toString());
        assertTrue(next.chb_remeber_me.isChecked());

        login(next, "9876543210", "pass123", false);
        LoginActivity last = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Typed text must survive when the number, here one digit short, has no saved login.
        last.txtPassword.setText("typed");
        last.txtLoginID.requestFocus();
        last.txtLoginID.setText("987654321");
        last.txtPassword.requestFocus();
        assertEquals("typed", last.txtPassword.getText().toString());
        // The unchecked login above removed the saved one, so for the full number the password
        // must be cleared and the box unchecked, even though it was just checked.
        last.txtLoginID.requestFocus();
        last.txtLoginID.setText("9876543210");
        last.chb_remeber_me.setChecked(true);
        last.txtPassword.requestFocus();
        assertEquals("", last.txtPassword.getText().toString());
        assertFalse(last.chb_remeber_me.isChecked());
    }

    @Test
    public void theServicesCodeOpensTheDashboard() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String code = login(activity, "9876543210", "pass123", false);
        // Entering the printed code must set both session flags, open the dashboard and finish.
        activity.txtOTP.setText(code);
        click(activity, R.id.btnOTP);

        assertTrue(session(activity).getBoolean("IsLoggedIn", false));
        assertTrue(session(activity).getBoolean("IsOTP", false));
        assertOpened(activity, DashboardActivity.class);
    }

    @Test
    public void aWrongOrEmptyCodeIsRefused() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String code = login(activity, "9876543210", "pass123", false);
        // Tries the printed code plus one (4821 gives 4822) and an empty entry; the flags are set
        // and the message blanked first, so each refusal must visibly reset both.
        for (String entered : new String[]{String.valueOf(Integer.parseInt(code) + 1), ""}) {
            session(activity).edit().putBoolean("IsLoggedIn", true).putBoolean("IsOTP", true).apply();
            activity.tv_otpmsg.setText("");
            activity.txtOTP.setText(entered);
            click(activity, R.id.btnOTP);
            assertEquals("Enter a valid OTP", activity.tv_otpmsg.getText().toString());
            assertFalse(session(activity).getBoolean("IsLoggedIn", true));
            assertFalse(session(activity).getBoolean("IsOTP", true));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelGoesBackToTheLoginPanel() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "9876543210", "pass123", false);
        session(activity).edit().putBoolean("IsLoggedIn", true).putBoolean("IsOTP", true).apply();
        click(activity, R.id.btnCancel);

        assertEquals(View.VISIBLE, activity.lay_login.getVisibility());
        assertEquals(View.GONE, activity.lay_otp.getVisibility());
        assertTrue(activity.txtLoginID.isEnabled());
        assertTrue(activity.txtPassword.isEnabled());
        assertFalse(session(activity).getBoolean("IsLoggedIn", true));
        assertFalse(session(activity).getBoolean("IsOTP", true));
    }

    @Test
    public void loginStoresTheAccountsBanks() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The account's two banks must be stored; they are compared here sorted by ID.
        loginPasswordFirst(activity, "9876543210", "pass123");

        assertEquals(List.of("1|State Bank|11223344", "2|Union Bank|55667788"), storedBanks(activity));
    }

    @Test
    public void aNewSyncReplacesTheBanksAndARefusedOneStoresNothing() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "9876543210", "pass123", false);
        // Cancel returns to the login panel so a second account can log in on the same activity.
        click(activity, R.id.btnCancel);
        login(activity, "9123456780", "secret9", false);
        // Only the second account's bank remains: its list replaced the two rows of the first
        // account.
        assertEquals(List.of("3|Canara Bank|99001122"), storedBanks(activity));

        click(activity, R.id.btnCancel);
        enterLogin(activity, "9876543210", "pass123", false);
        // Runs only the queued login request, against the working server, without idling the main
        // looper, so its result is not handled yet.
        background.runAll();
        String serviceUrl = SeldetoServices.SERVICE_URL;
        // The bank request queued from that result then goes to this unreachable address, so
        // getBankDetail returns its failure value and nothing may be stored.
        SeldetoServices.SERVICE_URL = "http://localhost:1/SeldetoServices";
        try {
            finishTasks();
        } finally {
            // Restored in finally because the field is static and later tests rely on the server's
            // address.
            SeldetoServices.SERVICE_URL = serviceUrl;
        }
        assertEquals(View.VISIBLE, activity.lay_otp.getVisibility());
        assertEquals(List.of("3|Canara Bank|99001122"), storedBanks(activity));
    }

    @Test
    public void theFloatingButtonOrBackAsksBeforeExit() {
        // Once with the floating button and once with Back: each must only show the exit Snackbar,
        // and its action must finish the activity.
        for (boolean back : new boolean[]{false, true}) {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            if (back) {
                activity.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                click(activity, R.id.fab_login);
            }
            assertEquals("Exit from app?", snackbarText(activity));
            assertFalse(activity.isFinishing());
            TextView action = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
            assertEquals("Press Yes", action.getText().toString());
            action.performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theSecondCopyOfTheScreenLogsInAndOpensTheDashboard() throws Exception {
        // A LoginActivity from another package, driven only through view ids; it must reach the
        // same server and open the dashboard, and it must store banks in the same database as the
        // other screen.
        Activity activity = Robolectric.buildActivity(in.seldeto.app.brechargeit.LoginActivity.class).setup().get();
        String code = loginPasswordFirst(activity, "9123456780", "secret9");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otplay).getVisibility());
        ((EditText) activity.findViewById(R.id.txtOTP)).setText(code);
        click(activity, R.id.btnOTP);

        assertOpened(activity, DashboardActivity.class);
        assertEquals(List.of("3|Canara Bank|99001122"), storedBanks(activity));
    }
}
