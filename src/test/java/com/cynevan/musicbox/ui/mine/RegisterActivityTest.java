/*
 * Drives the register screen under Robolectric against a local CloudServer that is started once
 * for the class, covering one full e-mail sign-up and the checks that refuse one. Each test starts
 * logged out. The first test reaches the register screen from the login title bar; the second
 * builds it directly. The verification code is never guessed: it is read back from the server
 * after the countdown view is tapped, so the code must be requested before it is typed. Results
 * are checked through toasts, whether the activity finishes, and the user record the server holds.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.mine.AccountSteps.toastShows;
import static com.cynevan.musicbox.ui.mine.AccountSteps.type;
import static com.cynevan.musicbox.ui.mine.AccountSteps.waitOutCountdown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

/** Sign-up by e-mail code on the register screen, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Shared by both tests of the class.
     */
    private static CloudServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once before any test and shut down after the last, so every test talks to the
        // same running server.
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
    public void newUserRegistersWithTheCodeMailedToThem() {
        // Sign-up is reached from login through the title bar's right view, and follow returns the
        // register activity that the tap started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login.titleBar.getRightView());
        RegisterActivity register = follow(RegisterActivity.class);

        type(register, R.id.et_register_email, "gina@example.org");
        // Tapping the countdown view is what asks the cloud to mail a code to the typed address.
        tap(register, R.id.cv_register_countdown);
        assertTrue(toastShows("Verification code sent"));
        // Reads the code the server recorded for this address under the sign-up purpose, in place
        // of reading the mail.
        String code = server.lastEmailCode("gina@example.org", CloudServer.CODE_SIGNUP);
        type(register, R.id.et_register_code, code);
        type(register, R.id.et_register_password1, "secret12");
        type(register, R.id.et_register_password2, "secret12");
        tap(register, R.id.iv_agreement_check);
        tap(register, R.id.btn_signup);

        // Sign-up completes asynchronously, so this polls for up to 10 seconds for the screen to
        // finish.
        assertTrue(Screen.waitFor(register::isFinishing, 10000));
        assertTrue(toastShows("Signed up"));
        // Confirms that the account was created with the typed password, not only that the screen
        // closed.
        assertTrue(server.user("gina@example.org").passwordMatches("secret12"));
    }

    @Test
    public void registerChecksEmailAgreementPasswordsAndCode() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        // Empty and malformed e-mail: the cloud mails no code.
        tap(register, R.id.cv_register_countdown);
        assertTrue(toastShows("Please enter an e-mail address"));
        // Waits for the countdown started by the previous tap to run out before the next request.
        waitOutCountdown();
        type(register, R.id.et_register_email, "hank@example");
        tap(register, R.id.cv_register_countdown);
        assertTrue(toastShows("Invalid e-mail address"));
        // The refused address has no code recorded on the server.
        assertNull(server.lastEmailCode("hank@example", CloudServer.CODE_SIGNUP));
        waitOutCountdown();
        type(register, R.id.et_register_email, "hank@example.org");
        tap(register, R.id.cv_register_countdown);
        assertTrue(toastShows("Verification code sent"));
        String code = server.lastEmailCode("hank@example.org", CloudServer.CODE_SIGNUP);
        assertNotNull(code);

        // Agreement not ticked: the sign-up button cannot be tapped.
        String wrong = (code.charAt(0) == '9' ? "0" : String.valueOf((char) (code.charAt(0) + 1))) + code.substring(1);
        // The typed code is the mailed one with its first character changed: '9' wraps to '0' and
        // any other character moves up one, so "482913" becomes "582913" and "913" becomes "013".
        type(register, R.id.et_register_code, wrong);
        type(register, R.id.et_register_password1, "secret12");
        // The second password differs so that the local check can be reached once the button is
        // enabled.
        type(register, R.id.et_register_password2, "secret21");
        View signUp = register.findViewById(R.id.btn_signup);
        // With the agreement unticked, the button stays disabled even though every field is
        // filled.
        assertFalse(signUp.isEnabled());
        tap(register, R.id.iv_agreement_check);

        // Passwords that differ are refused on the phone; a wrong code by the cloud.
        tap(signUp);
        // The mismatch is reported from a string resource, before any request goes out.
        assertTrue(toastShows(string(R.string.different_passwd)));
        type(register, R.id.et_register_password2, "secret12");
        tap(signUp);
        // With matching passwords the request reaches the cloud, which refuses the altered code,
        // and the screen stays open.
        assertTrue(toastShows("Invalid or expired verification code"));
        assertFalse(register.isFinishing());
        // No account exists for the address after the refused attempt.
        assertNull(server.user("hank@example.org"));
        assertEquals(1, server.hits("/v3-1/user/sign-up"));
    }
}
