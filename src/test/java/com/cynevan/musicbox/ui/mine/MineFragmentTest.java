/*
 * Robolectric tests of the Mine tab inside TabBarActivity, against a CloudServer shared by the
 * class. One test signs in, opens the tab and counts requests to the is-sign-in path. It then
 * revokes the token on the server and reopens the tab, expecting the session to be dropped and the
 * login screen to start. The other test taps the terms and privacy rows and checks the URL that
 * each protocol page's WebView loaded.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.app;
import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineHeader;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineTab;
import static com.cynevan.musicbox.ui.mine.AccountSteps.signedIn;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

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

import hosts.CloudServer;
import hosts.Screen;

/** The Mine tab: session check and terms and privacy pages. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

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
    public void sessionCheckKeepsAValidSessionAndDropsAnExpiredOne() {
        server.createUser("paul@example.org", "secret12");
        signedIn("paul@example.org", "secret12");
        // The count is taken after sign-in, so only the checks made by opening the tab can raise
        // it.
        int checks = server.hits("/v3-1/user/is-sign-in");
        TabBarActivity tabs = mineTab();
        assertTrue(Screen.waitFor(() -> server.hits("/v3-1/user/is-sign-in") > checks, 5000));
        // Gives the reply to the check time to reach the header before the header is read.
        Screen.settle(300);
        assertEquals("paul", mineHeader(tabs));
        assertTrue(UserManager.getInstance().isUserLoggedIn());

        // The session ends on the cloud; the next time the app opens on the Mine tab it checks again.
        server.revokeToken(AppManager.getInstance().accessToken());
        // The first tab activity is finished, so the next mineTab call builds a new launch of the
        // tab.
        tabs.finish();
        TabBarActivity again = mineTab();
        assertTrue(Screen.waitFor(() -> string(R.string.login).equals(mineHeader(again)), 5000));
        assertFalse(UserManager.getInstance().isUserLoggedIn());
        // The dropped session leaves the stored token as the empty string and starts
        // LoginActivity.
        assertEquals("", AppManager.getInstance().accessToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsAndPrivacyRowsOpenTheirPages() {
        TabBarActivity tabs = mineTab();
        // The rows are tapped by their visible strings, starting from the window's root view.
        View root = tabs.getWindow().getDecorView();

        tapText(root, string(R.string.mine_user_agreement));
        UserProtocolActivity terms = follow(UserProtocolActivity.class);
        WebView termsPage = terms.findViewById(R.id.webView);
        // Only the start of the URL is compared; for the privacy page the expected start ends at
        // the s= query parameter, whose value is not checked.
        assertTrue(shadowOf(termsPage).getLastLoadedUrl().startsWith("https://oss.vendor.example/files/app/protocols/userTerms-v2"));

        tapText(root, string(R.string.mine_pro));
        PrivacyProtocolActivity privacy = follow(PrivacyProtocolActivity.class);
        WebView privacyPage = privacy.findViewById(R.id.webView);
        assertTrue(shadowOf(privacyPage).getLastLoadedUrl().startsWith("https://soundly-oss.soundly.example/files/soundly/protocols/privacyPolicy-v2.html?s="));
    }
}
