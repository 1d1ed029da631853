/*
 * Robolectric tests that start TabBarActivity against a local CloudServer holding queued notices.
 * Each test waits for a notice dialog by its title, presses its buttons, and checks which dialog
 * follows and which activity start is recorded. The server runs for the whole class, and its
 * notices are cleared after each test, so each test sees only the notices it adds.
 */
package com.cynevan.musicbox.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cynevan.musicbox.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hosts.CloudServer;
import hosts.Screen;

/** The cloud's notices pop up one after another when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class StartupNoticesTest {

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

    @After
    public void noNotices() {
        // Without this, notices left from one test would pop up in the next test's app start.
        server.clearNotices();
    }

    /** Starts the app and waits for the notice with this title. */
    private static Dialog startAndWaitFor(String title) {
        Robolectric.buildActivity(TabBarActivity.class).setup();
        // The test fails unless waitFor reports success. The dialog is read again after the wait,
        // so it is the one whose title matched.
        assertTrue(Screen.waitFor(() -> title.equals(titleOf(ShadowDialog.getLatestDialog())), 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String titleOf(Dialog d) {
        // A missing or dismissed dialog gives null, so a closed notice reads as having no title.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.titleText)).getText().toString();
    }

    private static Intent nextStarted() {
        // Takes the next activity start that Robolectric recorded, or null when nothing was
        // started since the last call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void noticesShowInTurnAndOpenTheirLinks() {
        String apk = server.rootUrl() + "/api/files/app-2.5.0.apk";
        String guide = server.rootUrl() + "/api/articles/13.html";
        // The first argument picks the notice kind and the last is its link, null for none. All
        // three are queued before the app starts, and the test expects them in this order.
        server.addNotice("dailog", "Maintenance", "The service pauses tonight.", null);
        server.addNotice("update", "New version", "Please update the app.", apk);
        server.addNotice("openurl", "Tuning guide", "Read how to tune.", guide);
        // The expected label comes from the app's resources rather than a literal string.
        String iKnow = RuntimeEnvironment.getApplication().getString(R.string.app_noti_iknow);

        // A plain notice has one button, "I know".
        Dialog first = startAndWaitFor("Maintenance");
        assertEquals("The service pauses tonight.", ((TextView) first.findViewById(R.id.contentText)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.btnUpdate).getVisibility());
        TextView ok = first.findViewById(R.id.btnCancel);
        assertEquals(iKnow, ok.getText().toString());
        // The click must dismiss this dialog and let the next notice show.
        ok.performClick();
        assertFalse(first.isShowing());

        // A forced update offers only "update", which opens the download link.
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("New version", titleOf(second));
        assertEquals(View.GONE, second.findViewById(R.id.btnCancel).getVisibility());
        second.findViewById(R.id.btnUpdate).performClick();
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(apk, download.getDataString());

        // A link notice opens its page in the app's web screen.
        Dialog third = ShadowDialog.getLatestDialog();
        assertEquals("Tuning guide", titleOf(third));
        // The link opens in WPWebViewActivity, which gets the link and the notice title as extras.
        third.findViewById(R.id.btnUpdate).performClick();
        Intent web = nextStarted();
        assertEquals(WPWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(guide, web.getStringExtra("url"));
        assertEquals("Tuning guide", web.getStringExtra("title"));
        // Once all three notices are handled, no dialog is left showing.
        assertNull(titleOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aLinkNoticeWithoutLinkOpensNothing() {
        // A link notice with a null link: its button only closes the dialog and starts nothing.
        server.addNotice("openurl", "Coming soon", "More later.", null);
        Dialog notice = startAndWaitFor("Coming soon");
        notice.findViewById(R.id.btnUpdate).performClick();
        assertFalse(notice.isShowing());
        assertNull(nextStarted());
    }
}
