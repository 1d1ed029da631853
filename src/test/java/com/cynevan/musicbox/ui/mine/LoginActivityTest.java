/*
 * Robolectric tests of LoginActivity against a CloudServer shared by the class, covering two ways
 * of signing in. E-mail login is driven through the fields, the agreement tick and the login
 * button, and refusals are checked both on the phone and by the server. QR login opens
 * QRCodeAuthDialog and decodes the image it shows into a scene id. The test then plays the
 * scanning client through the server's confirmScan, authorizeScan and cancelScan calls while
 * watching the dialog's status text change. Success is judged by the activity finishing and by the
 * user stored in UserManager.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineHeader;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineTab;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.mine.AccountSteps.type;
import static com.cynevan.musicbox.ui.mine.AccountSteps.readQr;
import static com.cynevan.musicbox.ui.mine.AccountSteps.toastShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.UserManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import hosts.CloudServer;
import hosts.Screen;

/** E-mail login and QR-code login on the login screen, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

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
    public void emailLoginFromTheMineTabShowsTheUsersName() {
        server.createUser("carol@example.org", "secret12");
        TabBarActivity tabs = mineTab();
        // While logged out the header shows the login string; the same tab object is checked again
        // after the login.
        assertEquals(string(R.string.login), mineHeader(tabs));

        tap(tabs, R.id.user_info_section);
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.et_login_username, "carol@example.org");
        type(login, R.id.et_login_password, "secret12");
        tap(login, R.id.iv_agreement_check);
        tap(login, R.id.btn_login);

        assertTrue(Screen.waitFor(login::isFinishing, 10000));
        assertEquals("carol@example.org", UserManager.getInstance().getUser().getData().email);
        // The tab was built before the login, so its header has to update on its own, without
        // being rebuilt.
        assertTrue(Screen.waitFor(() -> "carol".equals(mineHeader(tabs)), 5000));
    }

    @Test
    public void loginChecksAgreementPasswordAndAccount() {
        server.createUser("dan@example.org", "secret12");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.btn_login);
        // Empty fields: the button cannot be tapped.
        assertFalse(button.isEnabled());
        type(login, R.id.et_login_username, "dan@example.org");
        type(login, R.id.et_login_password, "secret12");

        // Agreement not ticked: a reminder, and nothing is sent.
        tap(button);
        // The reminder is an AlertDialog, and its message is read through Robolectric's shadow.
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        assertEquals(string(R.string.agreement_not_checked), shadowOf(reminder).getMessage().toString());
        reminder.dismiss();
        // The reminder is dismissed and the box ticked so that the later checks get past the
        // agreement step.
        tap(login, R.id.iv_agreement_check);

        // A password of under 6 characters is refused on the phone.
        type(login, R.id.et_login_password, "abc");
        // The password abc has 3 characters, fewer than the 6 the phone requires.
        tap(button);
        assertTrue(toastShows(string(R.string.invalid_passwd)));

        // Wrong password and a malformed e-mail are refused by the cloud; the screen stays.
        type(login, R.id.et_login_password, "secret13");
        tap(button);
        assertTrue(toastShows("Wrong password"));
        // One hit means only the wrong-password attempt reached the sign-in path; the 3-character
        // password never did.
        assertEquals(1, server.hits("/v3-1/user/sign-in"));
        type(login, R.id.et_login_username, "dan@example");
        // The correct password is typed again, so the malformed address is the only cause of the
        // refusal.
        type(login, R.id.et_login_password, "secret12");
        tap(button);
        assertTrue(toastShows("Invalid account"));
        assertFalse(login.isFinishing());
        assertFalse(UserManager.getInstance().isUserLoggedIn());
    }

    private static QRCodeAuthDialog openQrDialog(LoginActivity login) {
        tap(login, R.id.iv_agreement_check);
        tap(login, R.id.iv_login_qr);
        // The type is asserted before the cast, so a different dialog fails with an assertion and
        // not a ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QRCodeAuthDialog);
        return (QRCodeAuthDialog) dialog;
    }

    private static boolean shows(Dialog dialog, int textId) {
        TextView status = dialog.findViewById(R.id.tv_qrcode_status);
        // Polls the status text for up to 10 s, because the status changes some time after the
        // server call that causes it.
        return Screen.waitFor(() -> string(textId).contentEquals(status.getText()), 10000);
    }

    private static String shownQr(Dialog dialog) throws Exception {
        ImageView qr = dialog.findViewById(R.id.iv_qrcode);
        // Decodes the bitmap the dialog shows, so the test gets the scene id the way a scanning
        // client would.
        return readQr(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void qrShownHereIsApprovedByAnotherClientAndLogsThisPhoneIn() throws Exception {
        CloudServer.User erin = server.createUser("erin@example.org", "secret12");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        QRCodeAuthDialog dialog = openQrDialog(login);
        assertTrue(shows(dialog, R.string.qrcode_scan_hint));

        // Another client, signed in as erin, scans the code on this screen and approves it.
        String sceneId = shownQr(dialog);
        assertEquals(server.lastSceneId(), sceneId);
        // confirmScan with the created user's id plays the scanning client's first step, and the
        // dialog must show the scanned status before any approval.
        assertEquals(CloudServer.OK, server.confirmScan(sceneId, erin.id));
        assertTrue(shows(dialog, R.string.qrcode_scanned));
        // authorizeScan completes the approval; after it the dialog reports success, the activity
        // finishes and that user is stored.
        assertEquals(CloudServer.OK, server.authorizeScan(sceneId, erin.id));

        assertTrue(shows(dialog, R.string.qrcode_login_success));
        assertTrue(Screen.waitFor(login::isFinishing, 10000));
        assertEquals("erin@example.org", UserManager.getInstance().getUser().getData().email);
        assertTrue(Screen.waitFor(() -> !dialog.isShowing(), 5000));
    }

    @Test
    public void expiredOrCancelledQrGivesWayToANewOne() throws Exception {
        CloudServer.User finn = server.createUser("finn@example.org", "secret12");
        // A 500 ms expiry lets the first code run out while the test waits for the expired status.
        server.setQrExpiryMillis(500);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        QRCodeAuthDialog dialog = openQrDialog(login);

        // Expired: the cloud says so, the screen offers a refresh, and a scan of it is refused.
        assertTrue(shows(dialog, R.string.qrcode_expired));
        String expired = shownQr(dialog);
        assertEquals(server.lastSceneId(), expired);
        assertEquals(CloudServer.SCENE_EXPIRED, server.confirmScan(expired, finn.id));
        // The expiry is raised back to 120 s before the refresh, so the new code stays valid
        // through the cancel steps.
        server.setQrExpiryMillis(120_000);
        tap(dialog.findViewById(R.id.tv_qrcode_refresh));
        assertTrue(shows(dialog, R.string.qrcode_scan_hint));
        String second = shownQr(dialog);
        assertNotEquals(expired, second);

        // Cancelled by the scanning client: the screen says so and shows a new code by itself.
        server.confirmScan(second, finn.id);
        // The scan is confirmed first and then cancelled by the same user.
        assertEquals(CloudServer.OK, server.cancelScan(second, finn.id));
        assertTrue(shows(dialog, R.string.qrcode_cancelled));
        assertTrue(shows(dialog, R.string.qrcode_scan_hint));
        // The dialog returns to the scan hint by itself, showing a third scene id that differs
        // from the cancelled one.
        assertNotEquals(second, shownQr(dialog));
        assertFalse(UserManager.getInstance().isUserLoggedIn());
        dialog.dismiss();
    }
}
