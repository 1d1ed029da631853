package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DeviceSteps.closeAll;
import static com.cynevan.musicbox.ui.device.DeviceSteps.connected;
import static com.cynevan.musicbox.ui.device.DeviceSteps.follow;
import static com.cynevan.musicbox.ui.device.DeviceSteps.launch;
import static com.cynevan.musicbox.ui.device.DeviceSteps.shows;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedOut;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.flutter.AiFlutterActivity;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/** The AI page, opened from the device home's poster or grid, with its launch arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class AiPageTest {

    // MMKV key holding the time the poster was last shown, in milliseconds; the test rewinds it so
    // it does not have to wait 30 days.
    private static final String SHOWN_AT = "ai_promo_last_shown_time";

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
    public void unplugged() {
        UsbDevices.reset();
        signedOut();
    }

    @After
    public void close() {
        closeAll();
    }

    /** Opens the device tab's card of the connected device. */
    private static DeviceHomeActivity home() {
        // Waits up to 5 s for the connected text on the tabs before tapping the recent-device
        // card, then waits for the same text on the home.
        TabBarActivity tabs = launch();
        assertTrue(shows(tabs, string(R.string.device_home_connected), 5000));
        tap(tabs, R.id.layout_recent_device);
        DeviceHomeActivity home = follow(DeviceHomeActivity.class);
        assertTrue(shows(home, string(R.string.device_home_connected), 5000));
        return home;
    }

    private static boolean posterShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only for a dialog that is still showing and holds the poster's image, so other
        // dialogs do not count.
        return d != null && d.isShowing() && d.findViewById(R.id.iv_ai_promo_experience) != null;
    }

    @Test
    public void posterOncePerThirtyDaysOpensTheAiPageWithItsArguments() throws Exception {
        // Attached before sign-in and connection; scheme 21 is the value later expected as
        // schemeNo.
        CbDevice dac = UsbDevices.attach(21);
        signedIn(server, "ai@example.org");
        connected(dac);

        home();
        assertTrue(Screen.waitFor(AiPageTest::posterShown, 5000));
        Dialog poster = ShadowDialog.getLatestDialog();
        tap(poster.findViewById(R.id.iv_ai_promo_experience));
        AiFlutterActivity ai = follow(AiFlutterActivity.class);

        // The page gets one JSON string as its first Dart entry-point argument.
        JSONObject args = new JSONObject(ai.getFlutterEngine().getDartEntrypointArgs().get(0));
        int userId = server.user("ai@example.org").id;
        assertEquals(String.valueOf(userId), args.getString("userId"));
        // The token must belong to the same user on the server, not merely be present.
        assertEquals(userId, server.userOfToken(args.getString("token")).id);
        // pid and vid are sent as 0x plus four uppercase hex digits.
        assertEquals(String.format("0x%04X", dac.productId()), args.getString("pid"));
        assertEquals(String.format("0x%04X", dac.vendorId()), args.getString("vid"));
        assertEquals("21", args.getString("schemeNo"));
        closeAll();

        // Within the 30 days the device home shows no poster; the grid entry still opens the page.
        DeviceHomeActivity again = home();
        Screen.settle(500);
        // The latest dialog is still the first poster, so no new poster was shown.
        assertSame(poster, ShadowDialog.getLatestDialog());
        tap(again, R.id.item_text);
        follow(AiFlutterActivity.class);
        closeAll();

        // The app reads the wall clock: move the time it showed the poster 30 days back.
        MMKV kv = MMKV.defaultMMKV();
        // Subtracts 30 days, which is 2,592,000,000 ms, from the stored time; the default of 0
        // applies only if nothing was stored.
        kv.encode(SHOWN_AT, kv.decodeLong(SHOWN_AT, 0L) - Duration.ofDays(30).toMillis());
        home();
        assertTrue(Screen.waitFor(AiPageTest::posterShown, 5000));
    }
}
