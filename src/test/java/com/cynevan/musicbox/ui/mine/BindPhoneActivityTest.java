/*
 * Robolectric tests of BindPhoneActivity, opened from a row of MineAppSettingActivity after a real
 * sign-in through CloudAPI, against a CloudServer that runs for the whole class. Each test asks
 * for a code with the countdown button, reads that code back from the server's own record, types
 * it and taps the bind button. It then checks both the screen and the user stored on the server.
 * Accounts created in one test remain on the shared server for the next, and each test creates
 * addresses the other does not use.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.signedIn;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.mine.AccountSteps.tapSettingsRow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.toastShows;
import static com.cynevan.musicbox.ui.mine.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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

/** Bind or change the e-mail address or phone number by code, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneActivityTest {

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
        // Runs before every test, so a token or user left by an earlier sign-in does not carry
        // into this one.
        AccountSteps.loggedOut();
    }

    @Test
    public void signedInUserBindsAPhoneFromTheSettings() {
        server.createUser("kate@example.org", "secret12");
        signedIn("kate@example.org", "secret12");
        MineAppSettingActivity settings = Robolectric.buildActivity(MineAppSettingActivity.class).setup().get();
        tapSettingsRow(settings, R.id.mine_mobile_set);
        BindPhoneActivity bind = follow(BindPhoneActivity.class);
        // The phone row's screen shows the bind label, while the e-mail row in the next test shows
        // the change label.
        assertEquals(string(R.string.mine_sure_bind), ((TextView) bind.findViewById(R.id.btn_bind)).getText().toString());

        type(bind, R.id.et_bind_phone, "13800138000");
        tap(bind, R.id.cv_bind_countdown);
        assertTrue(toastShows("Verification code sent"));
        // The code is taken from the server's record for the typed number and the CODE_CHANGE
        // purpose, so the test never has to guess it.
        type(bind, R.id.et_bind_code, server.lastEmailCode("13800138000", CloudServer.CODE_CHANGE));
        tap(bind, R.id.btn_bind);

        // The activity finishing is the success signal; the toast and the stored phone are checked
        // only after it.
        assertTrue(Screen.waitFor(bind::isFinishing, 10000));
        assertTrue(toastShows("Changed"));
        assertEquals("13800138000", server.user("kate@example.org").phone);
    }

    @Test
    public void changeEmailChecksCodeAndAddress() {
        server.createUser("liam@example.org", "secret12");
        server.createUser("mia@example.org", "secret12");
        signedIn("liam@example.org", "secret12");
        MineAppSettingActivity settings = Robolectric.buildActivity(MineAppSettingActivity.class).setup().get();
        tapSettingsRow(settings, R.id.mine_email_set);
        BindPhoneActivity bind = follow(BindPhoneActivity.class);
        // An e-mail address is already set: the screen offers a change.
        assertEquals(string(R.string.mine_sure_change), ((TextView) bind.findViewById(R.id.btn_bind)).getText().toString());

        // An address another account uses gets no code.
        type(bind, R.id.et_bind_phone, "mia@example.org");
        tap(bind, R.id.cv_bind_countdown);
        assertTrue(toastShows("This account is already in use"));

        type(bind, R.id.et_bind_phone, "liam@example.net");
        tap(bind, R.id.cv_bind_countdown);
        assertTrue(toastShows("Verification code sent"));
        String code = server.lastEmailCode("liam@example.net", CloudServer.CODE_CHANGE);

        // A code that is not six digits is not sent; a wrong one is refused by the cloud.
        type(bind, R.id.et_bind_code, code.substring(1));
        // For example, a sent code of 482913 becomes 82913 here, five characters.
        tap(bind, R.id.btn_bind);
        // Picks a six-digit code that cannot equal the real one: 000000, or 111111 when the real
        // code is 000000.
        type(bind, R.id.et_bind_code, code.equals("000000") ? "111111" : "000000");
        tap(bind, R.id.btn_bind);
        assertTrue(toastShows("Invalid or expired verification code"));
        // A single hit shows that the five-digit attempt never reached the server and only the
        // wrong six-digit code did.
        assertEquals(1, server.hits("/v3/user/changeEmail"));
        assertFalse(bind.isFinishing());
        // After the refusal, the server still stores the old address for this account.
        assertEquals("liam@example.org", server.user("liam@example.org").email);
    }
}
