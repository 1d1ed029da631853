/*
 * Robolectric tests of ForgotPasswordActivity against a CloudServer shared by the class. One test
 * reaches the screen from MineAppSettingActivity's password row after signing in; the other builds
 * the screen directly while logged out. Both ask for a code with the countdown button, read it
 * from the server's record for the CODE_RESET purpose, and fill in the code and both password
 * fields before tapping the reset button. Success is judged by the activity finishing and by which
 * password the server's user now accepts.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.signedIn;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.mine.AccountSteps.tapSettingsRow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.toastShows;
import static com.cynevan.musicbox.ui.mine.AccountSteps.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynevan.musicbox.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hosts.CloudServer;
import hosts.Screen;

/** Password reset by e-mail code, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    private static CloudServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    @Before
    public void loggedOut() {
        AccountSteps.loggedOut();
    }

    @Test
    public void signedInUserChangesThePasswordFromTheSettings() {
        server.createUser("ivan@example.org", "secret12");
        signedIn("ivan@example.org", "secret12");
        MineAppSettingActivity settings = Robolectric.buildActivity(MineAppSettingActivity.class).setup().get();
        // The tap lands on the row's clickable area, and follow then builds the
        // ForgotPasswordActivity that the tap started, from its Intent.
        tapSettingsRow(settings, R.id.mine_password_set);
        ForgotPasswordActivity reset = follow(ForgotPasswordActivity.class);

        type(reset, R.id.et_register_email, "ivan@example.org");
        tap(reset, R.id.cv_register_countdown);
        assertTrue(toastShows("Verification code sent"));
        type(reset, R.id.et_register_code, server.lastEmailCode("ivan@example.org", CloudServer.CODE_RESET));
        type(reset, R.id.et_register_password1, "newpass34");
        type(reset, R.id.et_register_password2, "newpass34");
        tap(reset, R.id.btn_reset_passwd);

        // The test waits for the screen to close before checking the toast and the server, because
        // the result arrives later than the tap.
        assertTrue(Screen.waitFor(reset::isFinishing, 10000));
        assertTrue(toastShows("Password reset"));
        assertTrue(server.user("ivan@example.org").passwordMatches("newpass34"));
        // The old password no longer matches, which shows it was replaced and not kept alongside
        // the new one.
        assertFalse(server.user("ivan@example.org").passwordMatches("secret12"));
    }

    @Test
    public void resetChecksAccountPasswordsAndCode() {
        server.createUser("jade@example.org", "secret12");
        // Built without the settings screen and with nobody signed in.
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        // An unknown account gets no code, and the code button stays ready.
        type(reset, R.id.et_register_email, "nobody@example.org");
        tap(reset, R.id.cv_register_countdown);
        assertTrue(toastShows("Account does not exist"));
        type(reset, R.id.et_register_email, "jade@example.org");
        tap(reset, R.id.cv_register_countdown);
        assertTrue(toastShows("Verification code sent"));
        String code = server.lastEmailCode("jade@example.org", CloudServer.CODE_RESET);

        // Passwords that differ are refused on the phone; a wrong code by the cloud.
        type(reset, R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
        type(reset, R.id.et_register_password1, "newpass34");
        type(reset, R.id.et_register_password2, "newpass43");
        // The two passwords, newpass34 and newpass43, differ, so the phone catches the mismatch;
        // this toast is therefore the app's own string and not a server message.
        tap(reset, R.id.btn_reset_passwd);
        assertTrue(toastShows(string(R.string.invalid_passwd)));
        type(reset, R.id.et_register_password2, "newpass34");
        // Once the passwords match, the wrong code reaches the server, which refuses it.
        tap(reset, R.id.btn_reset_passwd);
        assertTrue(toastShows("Invalid or expired verification code"));
        assertFalse(reset.isFinishing());
        // The screen stays open, and the original password still works after both refusals.
        assertTrue(server.user("jade@example.org").passwordMatches("secret12"));
    }
}
