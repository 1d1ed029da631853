/*
 * Covers the two ways of leaving the account from the profile screen, which is reached by tapping
 * the Mine tab's header: logging out and deleting the account. One server is started per class,
 * and each test creates its own user. Both tests end the same way: the profile finishes,
 * UserManager reports no signed-in user and the header falls back to the login label.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineHeader;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineTab;
import static com.cynevan.musicbox.ui.mine.AccountSteps.signedIn;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import hosts.CloudServer;
import hosts.Screen;

/** Log out and delete account on the profile screen, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MinePersonalActivityTest {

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

    /** The Mine tab of a signed-in user, and the profile screen its header opens. */
    private static MinePersonalActivity profile(TabBarActivity tabs, String name) {
        // The header must show the user's name before it is tapped. follow() then picks up the
        // MinePersonalActivity the tap started.
        assertTrue(Screen.waitFor(() -> name.equals(mineHeader(tabs)), 5000));
        tap(tabs, R.id.user_info_section);
        return follow(MinePersonalActivity.class);
    }

    @Test
    public void userLogsOutFromTheProfile() {
        server.createUser("nina@example.org", "secret12");
        signedIn("nina@example.org", "secret12");
        TabBarActivity tabs = mineTab();
        MinePersonalActivity profile = profile(tabs, "nina");

        // This tap only opens the confirmation; nothing is logged out until its button is tapped.
        tap(profile, R.id.login_out);
        // The DialogX confirmation: its "Log Out" button lies over the screen's own.
        tapText(profile.getWindow().getDecorView(), string(R.string.login_out_sure));

        assertTrue(Screen.waitFor(profile::isFinishing, 5000));
        assertFalse(UserManager.getInstance().isUserLoggedIn());
        assertEquals(string(R.string.login), mineHeader(tabs));
    }

    @Test
    public void userDeletesTheAccountFromTheProfile() {
        CloudServer.User olga = server.createUser("olga@example.org", "secret12");
        signedIn("olga@example.org", "secret12");
        // The token is read before deletion, so the test can later check that the server no longer
        // maps it to a user.
        String token = AppManager.getInstance().accessToken();
        TabBarActivity tabs = mineTab();
        MinePersonalActivity profile = profile(tabs, "olga");

        tap(profile, R.id.un_register);
        // The confirmation is a regular dialog, so ShadowDialog can reach it. Deletion goes ahead
        // after the button with id protocol_dialog_disagree is tapped.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        tap(confirm.findViewById(R.id.protocol_dialog_disagree));

        assertTrue(Screen.waitFor(profile::isFinishing, 10000));
        // Both the user record and the token it held must be gone from the server.
        assertNull(server.userById(olga.id));
        assertNull(server.userOfToken(token));
        assertFalse(UserManager.getInstance().isUserLoggedIn());
        assertEquals(string(R.string.login), mineHeader(tabs));
    }
}
