/*
 * Drives the app's account screens under Robolectric against the shared ApiServer and asserts both
 * what the screens show and what the server recorded. Two process-wide singletons,
 * ApiServer.shared() and Customer, carry state between tests, so the setup empties the server
 * state and logs the customer out before every test. Network work runs off the main thread, so
 * each assertion that depends on a server reply first calls waitUntil, which keeps running the
 * main looper until the screen reaches the expected state. Small helpers fill forms, check dialogs
 * and check which activity a screen opened.
 */
package bratelor.com.myjewelleryapp;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.WebAPI;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 (language) and 2-7 of ../shared/JOBS.md: log in, stored session, register (new and
 * existing customer), password reset and problem report, through the app's screens against the
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Robolectric's application, used as the context for Customer's getInstance, login and logout.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        ApiServer.shared();
    }

    @Before
    public void clean() throws Exception {
        // Returns the server to its starting data, so customers or keys created by one test are
        // gone in the next.
        ApiServer.shared().reset();
        // Without this, a session saved by one test would still be stored when the next test
        // starts ActivityLogin, and that screen could act on it.
        Customer.getInstance(app).logout(app);
    }

    // ---- job 1: language from the device locale

    @Test
    public void appStartTakesLanguageFromUsLocale() {
        // With no qualifiers, Robolectric's default locale is expected to give language 0.
        assertEquals(0, Customer.getInstance(app).getLanguageID());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void appStartGivesOtherLocalesLanguage23() {
        // Any locale other than the US one, French here, is expected to map to language 23.
        assertEquals(23, Customer.getInstance(app).getLanguageID());
    }

    // ---- job 2: log in

    @Test
    public void loginWithPasswordStoresSessionAndOpensMyJewellery() {
        ActivityLogin login = startLogin();
        type(login, R.id.login_et_email, "alice@example.com");
        type(login, R.id.login_et_pass, "Sparkle123");
        login.findViewById(R.id.login_btn_submit).performClick();

        assertOpens(login, ActivityMyJewellery.class);
        Customer customer = Customer.getInstance();
        assertEquals(1001, customer.getCustomerID());
        assertEquals("alice@example.com", customer.getEmailAddress());
        // Proves that the stored key is one the server accepts for customer 1001, not just any
        // non-empty string.
        assertTrue(WebAPI.API_verifyUserWithToken(1001, customer.getSecurityKey()));
    }

    @Test
    public void loginErrors() {
        ActivityLogin login = startLogin();
        EditText email = login.findViewById(R.id.login_et_email);
        EditText pass = login.findViewById(R.id.login_et_pass);
        TextView failed = login.findViewById(R.id.login_tv_loginerror);

        // With both fields empty, only the email error is expected, so the email check comes
        // before the password check.
        login.findViewById(R.id.login_btn_submit).performClick();
        assertEquals(login.getString(R.string.please_enter_your_email), String.valueOf(email.getError()));

        email.setText("alice@example.com");
        login.findViewById(R.id.login_btn_submit).performClick();
        assertEquals(login.getString(R.string.please_enter_your_password), String.valueOf(pass.getError()));

        // unknown email: no salt, so no login request
        email.setText("nobody@example.com");
        pass.setText("Sparkle123");
        login.findViewById(R.id.login_btn_submit).performClick();
        // The submit button is enabled again once the background request has finished, so this
        // waits for the request to end, whatever its result.
        waitUntil(() -> login.findViewById(R.id.login_btn_submit).isEnabled());
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(login.getString(R.string.login_error), failed.getText().toString());

        // wrong password: the server's -100
        failed.setText("");
        email.setText("alice@example.com");
        pass.setText("Sparkle124");
        login.findViewById(R.id.login_btn_submit).performClick();
        waitUntil(() -> login.findViewById(R.id.login_btn_submit).isEnabled());
        assertEquals(login.getString(R.string.login_error), failed.getText().toString());
        assertFalse(login.isFinishing());
        // A failed login must not leave a half-stored session.
        assertFalse(Customer.getInstance().isLoggedIn());
    }

    // ---- job 3: stored session

    @Test
    public void storedSessionIsVerifiedAndOpensMyJewellery() {
        // Stores a session whose key the freshly reset server state is expected to accept for
        // customer 1001.
        Customer.getInstance(app).login(app, 1001, "seed-key-1001", "alice@example.com");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertOpens(login, ActivityMyJewellery.class);
    }

    @Test
    public void sessionTheServerNoLongerKnowsStaysOnLogin() throws Exception {
        // Asks the server for a real key through a password login; the salt argument is passed
        // exactly as given.
        JSONObject issued = WebAPI.API_verifyUserWithPassword("alice@example.com", "5f1d09f9afd6971e", "Sparkle123");
        Customer.getInstance(app).login(app, 1001, issued.getString("securityKey"), "alice@example.com");
        // The reset makes the server forget the key it just issued, while the app's stored session
        // still holds it.
        ApiServer.shared().reset();

        ActivityLogin login = startLogin();
        assertFalse(login.isFinishing());
        // The screen neither closes nor starts another activity when the stored key is rejected.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void outdatedInstallGetsTheUpdatePromptInsteadOfTheStoredSession() throws Exception {
        // Raises the server's minimum version to 2 so this install counts as outdated; the finally
        // block undoes it even if an assertion fails.
        ApiServer.shared().state().setMinimumAppVersion(2);
        try {
            Customer.getInstance(app).login(app, 1001, "seed-key-1001", "alice@example.com");
            ActivityLogin login = startLogin();

            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(login.getString(R.string.please_update), shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work that the dialog button posted, so the store intent has been started
            // before it is read.
            ShadowLooper.idleMainLooper();
            Intent store = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=bratelor.com.myjewelleryapp", store.getDataString());
            assertFalse(login.isFinishing());
            // After the store intent nothing else is started, so the stored session is not used
            // while the update prompt is showing.
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            ApiServer.shared().reset();
        }
    }

    // ---- job 4: register a new account on the login screen's second page

    @Test
    public void registerNewAccountThenLogsIn() throws Exception {
        ActivityLogin login = startLogin();
        // The register link shows the login screen's second page, which holds the register1
        // fields.
        login.findViewById(R.id.login_tv_register).performClick();
        ((Spinner) login.findViewById(R.id.register1_s_title)).setSelection(2);
        fillNewAccount(login, "dan@example.com", "dan@example.com", "secret1", "secret1");
        // Overwrites the helper's surname with a non-ASCII name to check that it reaches the
        // server unchanged.
        type(login, R.id.register1_tiet_lname, "Brontë");
        ((CheckBox) login.findViewById(R.id.register1_cb_signupnewsletter)).setChecked(true);
        login.findViewById(R.id.register1_btn_register).performClick();

        assertOpens(login, ActivityMyJewellery.class);
        JSONObject stored = ApiServer.shared().state().customer("dan@example.com");
        // The expected mapping is spinner position 2 to stored title 3.
        assertEquals(3, stored.getInt("title"));
        // The checked newsletter box is expected to be stored as marketing 1.
        assertEquals(1, stored.getInt("marketing"));
        assertEquals("Dan", stored.getString("firstName"));
        assertEquals("Brontë", stored.getString("surname"));
        assertEquals(stored.getInt("customerID"), Customer.getInstance().getCustomerID());
    }

    @Test
    public void registerNewAccountErrors() throws Exception {
        ActivityLogin login = startLogin();
        login.findViewById(R.id.login_tv_register).performClick();
        EditText fName = login.findViewById(R.id.register1_tiet_fname);
        EditText email = login.findViewById(R.id.register1_tiet_emailaddress);
        EditText confEmail = login.findViewById(R.id.register1_tiet_conf_emailaddress);
        EditText pass = login.findViewById(R.id.register1_tiet_password);
        EditText confPass = login.findViewById(R.id.register1_tiet_conf_password);

        login.findViewById(R.id.register1_btn_register).performClick();
        // An empty form reports the first-name error first.
        assertEquals("Please enter your first name", String.valueOf(fName.getError()));

        // An address without a dot in its domain is rejected before any request is sent.
        fillNewAccount(login, "dan@example", "dan@example", "secret1", "secret1");
        login.findViewById(R.id.register1_btn_register).performClick();
        assertEquals("Please enter a valid email address", String.valueOf(email.getError()));

        fillNewAccount(login, "dan@example.com", "don@example.com", "secret1", "secret1");
        login.findViewById(R.id.register1_btn_register).performClick();
        assertEquals("Email addresses do not match", String.valueOf(confEmail.getError()));

        fillNewAccount(login, "dan@example.com", "dan@example.com", "short", "short");
        login.findViewById(R.id.register1_btn_register).performClick();
        assertEquals("Password must be at least 6 characters long", String.valueOf(pass.getError()));

        fillNewAccount(login, "dan@example.com", "dan@example.com", "secret1", "secret2");
        login.findViewById(R.id.register1_btn_register).performClick();
        assertEquals("Passwords do not match", String.valueOf(confPass.getError()));
        // None of the local validation failures above sent a registration to the server.
        assertNull(ApiServer.shared().state().customer("dan@example.com"));

        // -210: the email is taken
        fillNewAccount(login, "alice@example.com", "alice@example.com", "secret1", "secret1");
        // Clears the error so that waitUntil below waits for the error set from the server's
        // reply, not an old one.
        email.setError(null);
        login.findViewById(R.id.register1_btn_register).performClick();
        waitUntil(() -> email.getError() != null);
        assertEquals("Email address already in use", email.getError().toString());
        assertFalse(login.isFinishing());
    }

    // ---- job 5: register an existing customer by order ID and card digits

    @Test
    public void registerExistingCustomerLogsInAndOpensMyJewellery() throws Exception {
        // This screen registers an existing customer by order ID and card digits instead of the
        // full form.
        ActivityRegisterUser register = Robolectric.buildActivity(ActivityRegisterUser.class).setup().get();
        fillExisting(register, "bob@example.com", "60001", "5678");
        register.findViewById(R.id.newuser_btn_register).performClick();

        assertOpens(register, ActivityMyJewellery.class);
        assertEquals(1002, Customer.getInstance().getCustomerID());
        assertEquals("bob@example.com", Customer.getInstance().getEmailAddress());
        String salt = WebAPI.getSaltForEmail("bob@example.com");
        // The password typed during registration, secret1 from fillExisting, must then work for a
        // normal password login.
        assertEquals(1002, WebAPI.API_verifyUserWithPassword("bob@example.com", salt, "secret1").getInt("customerID"));
    }

    @Test
    public void registerExistingCustomerErrors() throws Exception {
        ActivityRegisterUser register = Robolectric.buildActivity(ActivityRegisterUser.class).setup().get();

        register.findViewById(R.id.newuser_iv_cardid_info).performClick();
        // Each info icon opens a dialog with its own explanation, which assertDialogMessage checks
        // and then dismisses.
        assertDialogMessage(register.getString(R.string.card_id_info));
        register.findViewById(R.id.newuser_iv_recentid_info).performClick();
        assertDialogMessage(register.getString(R.string.recent_order_id_info));

        fillExisting(register, "bob@example", "60001", "5678");
        register.findViewById(R.id.newuser_btn_register).performClick();
        assertEquals("Not a valid email address", String.valueOf(((EditText) register.findViewById(R.id.newuser_et_email1)).getError()));

        // Three digits are rejected; exactly four are expected.
        fillExisting(register, "bob@example.com", "60001", "567");
        register.findViewById(R.id.newuser_btn_register).performClick();
        assertEquals("Please enter the last 4 digits", String.valueOf(((EditText) register.findViewById(R.id.newuser_et_cardid)).getError()));

        fillExisting(register, "bob@example.com", "", "5678");
        register.findViewById(R.id.newuser_btn_register).performClick();
        assertEquals("Please enter your order ID", String.valueOf(((EditText) register.findViewById(R.id.newuser_et_orderid)).getError()));

        // -810: card digits of another order
        fillExisting(register, "bob@example.com", "60001", "4242");
        register.findViewById(R.id.newuser_btn_register).performClick();
        // The mismatch is reported through a toast, so the wait ends when any toast has been
        // shown.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(register.getString(R.string.orderid_cardid_dont_match), ShadowToast.getTextOfLatestToast());
        // A rejected registration must not create the customer on the server.
        assertNull(ApiServer.shared().state().customer("bob@example.com"));

        // -700: the order's customer is registered already; the dialog leads to the reset screen
        ShadowDialog.reset();
        // Order 50001 belongs to a customer who already has an account.
        fillExisting(register, "alice2@example.com", "50001", "4242");
        register.findViewById(R.id.newuser_btn_register).performClick();
        // The support AlertDialog is waited for, as ShadowAlertDialog does not cover that class.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(register.getString(R.string.email_already_exists_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpens(register, ActivityForgottenPassword.class);
        // Taking the reset route leaves the app logged out.
        assertFalse(Customer.getInstance().isLoggedIn());
    }

    // ---- job 6: password reset

    @Test
    public void passwordResetIsSentThenScreenCloses() {
        ActivityForgottenPassword reset = Robolectric.buildActivity(ActivityForgottenPassword.class).setup().get();
        // The screen's title is drawn in a custom action bar view, not through the normal activity
        // title.
        TextView title = reset.getActionBar().getCustomView().findViewById(R.id.actionbarpurple_tv_title);
        assertEquals(reset.getString(R.string.forgotten_password), title.getText().toString());

        type(reset, R.id.passrequest_et_email, "alice@example.com");
        reset.findViewById(R.id.passrequest_btn_reset).performClick();
        // The screen closes by itself once the server has answered.
        waitUntil(reset::isFinishing);
        assertEquals(reset.getString(R.string.reset_request_toast), ShadowToast.getTextOfLatestToast());
        // The server recorded the reset request for the typed address.
        assertEquals("alice@example.com", ApiServer.shared().state().passwordResets().get(0));
    }

    // ---- job 7: report a problem by mail

    @Test
    public void reportAProblemOpensMailWithDetails() {
        ActivityLogin login = startLogin();
        type(login, R.id.login_et_email, "alice@example.com");
        login.findViewById(R.id.login_tv_report).performClick();

        // The report is handed to a mail app through a mailto intent, so the test reads the intent
        // instead of any sent mail.
        Intent mail = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        // Takes everything after "body=", five characters, and URL-decodes it.
        String body = Uri.decode(uri.toString().substring(uri.toString().indexOf("body=") + 5));
        // CustID is 0 because @Before logged out, and langID is 0 from the default locale.
        assertTrue(body, body.contains("CustID=0\nlangID=0\nEmail=alice@example.com"));
        assertTrue(body, body.endsWith(login.getString(R.string.report_a_problem_desc)));
    }

    // ---- helpers

    /** Starts the launcher screen and waits for its resume task (login button enabled). */
    private static ActivityLogin startLogin() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The button is enabled once the screen's startup task has finished, so tests do not race
        // with it.
        waitUntil(() -> login.findViewById(R.id.login_btn_submit).isEnabled());
        return login;
    }

    /**
     * Fills every field of the new-account form with fixed names and phone number; only email and
     * password vary between calls.
     */
    private static void fillNewAccount(Activity a, String email, String confEmail, String pass, String confPass) {
        type(a, R.id.register1_tiet_fname, "Dan");
        type(a, R.id.register1_tiet_lname, "Evans");
        type(a, R.id.register1_tiet_contactnum, "01632 960004");
        type(a, R.id.register1_tiet_emailaddress, email);
        type(a, R.id.register1_tiet_conf_emailaddress, confEmail);
        type(a, R.id.register1_tiet_password, pass);
        type(a, R.id.register1_tiet_conf_password, confPass);
    }

    /**
     * Types the email and the fixed password twice each, so every call passes the confirmation
     * checks and only email, order ID or card digits can fail.
     */
    private static void fillExisting(Activity a, String email, String orderID, String card) {
        type(a, R.id.newuser_et_email1, email);
        type(a, R.id.newuser_et_email2, email);
        type(a, R.id.newuser_et_pass1, "secret1");
        type(a, R.id.newuser_et_pass2, "secret1");
        type(a, R.id.newuser_et_orderid, orderID);
        type(a, R.id.newuser_et_cardid, card);
    }

    /**
     * Setting the text directly skips the keyboard and any input filters that typed keys would
     * pass through.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void assertDialogMessage(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read from the dialog's standard message view.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissed so the dialog does not stay open in front of the screen for the test's next
        // steps.
        dialog.dismiss();
    }

    private static void assertOpens(Activity from, Class<? extends Activity> next) {
        // Every navigation here closes the current screen, so finishing marks the moment the next
        // intent exists.
        waitUntil(from::isFinishing);
        Intent started = shadowOf(from).getNextStartedActivity();
        // Only the target class is compared; extras on the intent are not checked.
        assertEquals(next.getName(), started.getComponent().getClassName());
    }

    /** Runs the main looper while background tasks talk to the server. */
    private static void waitUntil(BooleanSupplier condition) {
        // Up to 500 rounds with 20 ms sleeps, about ten seconds plus the time spent running the
        // looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Runs main-thread callbacks that background work has posted, which is where screens
            // update and activities start.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with a failure instead of being ignored.
                throw new IllegalStateException(e);
            }
        }
        // Checks once more after the loop, so a condition that became true during the last round
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
