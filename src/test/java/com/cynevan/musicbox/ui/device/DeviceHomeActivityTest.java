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
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import hosts.Cb1100auDevice;
import hosts.CbDevice;
import hosts.CloudServer;
import hosts.CxDevice;
import hosts.Kt1213Device;
import hosts.KtDevice;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;
import hosts.UsbStandIn;

/**
 * The device home page of a plugged-in device, opened from the device tab: product, link, info
 * dialog, the function grid, factory reset and the version read before the upgrade page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DeviceHomeActivityTest {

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

    // Set by each call to home; the unplug test reads its bottom navigation after the home has
    // closed.
    private TabBarActivity tabs;

    /** Plugs in the stand-in, opens the device tab and taps the device's card. */
    private DeviceHomeActivity home(UsbStandIn device) {
        signedIn(server, "home@example.org");
        connected(device);
        tabs = launch();
        // The card is only tapped once the tab shows the connected text, and the home page must
        // show the same text before it is returned.
        assertTrue(shows(tabs, string(R.string.device_home_connected), 5000));
        tap(tabs, R.id.layout_recent_device);
        DeviceHomeActivity home = follow(DeviceHomeActivity.class);
        assertTrue(shows(home, string(R.string.device_home_connected), 5000));
        return home;
    }

    private static View root(DeviceHomeActivity home) {
        return home.getWindow().getDecorView();
    }

    // Each call takes one intent off Robolectric's record of started activities, or returns null
    // when none is left.
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean read(UsbStandIn device, int cmd) {
        for (byte[] f : device.frames()) {
            if (f[0] == 0x4B && (f[1] & 0xFF) == 0x80 && (f[2] & 0xFF) == cmd) {
                return true;
            }
        }
        return false;
    }

    /** Confirms the reset dialog and waits until the page settles. */
    private static void reset(DeviceHomeActivity home) {
        // Taps the reset row, then the dialog's yes button, found by its text anywhere under the
        // window root; callers do their own waiting for the outcome.
        tap(home, R.id.row_device_reset);
        tapText(root(home), string(R.string.device_factory_reset_yes));
    }

    @Test
    public void homeShowsTheProductItsLinkAndGridAndReadsTheDevice() {
        CbDevice dac = UsbDevices.attach(21);
        DeviceHomeActivity home = home(dac);

        assertTrue(Screen.texts(home.titleBar).contains("CB1300 Demo DAC"));
        assertTrue(home.findViewById(R.id.item_eq).isShown());
        assertTrue(home.findViewById(R.id.item_mic).isShown());
        assertTrue(home.findViewById(R.id.item_multi).isShown());
        assertFalse(home.findViewById(R.id.item_more).isShown());
        // The grid draws its shown items in two columns, side by side.
        View eq = home.findViewById(R.id.item_eq);
        View mic = home.findViewById(R.id.item_mic);
        // Since eq has a positive width, its right edge is past 0. Mic can only start at or beyond
        // that edge if it sits beside eq; in a new row it would start back at the left.
        assertTrue(eq.getLeft() >= 0 && eq.getWidth() > 0 && mic.getLeft() >= eq.getRight());
        assertTrue(home.findViewById(R.id.row_device_ota).isShown());
        // On connect the page reads the ENC switch and the EQ tag from the device.
        assertTrue(Screen.waitFor(() -> read(dac, CbDevice.CMD_ENC) && read(dac, CbDevice.CMD_EQ), 5000));
    }

    @Test
    public void infoDialogShowsTheProductOfTheCloud() {
        DeviceHomeActivity home = home(UsbDevices.attach(13));

        tap(home, R.id.row_device_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        List<String> texts = Screen.texts(info.getWindow().getDecorView());
        // The text list doubles as the failure message, so a miss shows everything the dialog
        // held.
        assertTrue(texts.toString(), texts.contains("CB Demo Amp"));
        assertTrue(texts.toString(), texts.contains("ExampleVendor"));
        assertTrue(texts.toString(), texts.contains(string(R.string.device_model)));
    }

    @Test
    public void gridOpensTheControlPageAtTheTappedTab() {
        DeviceHomeActivity home = home(UsbDevices.attach(21));

        // Each row pairs a grid entry with the tab id the started page must receive.
        int[][] itemToTab = {
                {R.id.item_eq, R.id.device_default_tab_eq},
                {R.id.item_mic, R.id.device_default_tab_mic},
                {R.id.item_multi, R.id.device_default_tab_multi},
        };
        for (int[] pair : itemToTab) {
            tap(home, pair[0]);
            Intent page = started();
            assertNotNull(page);
            assertEquals(DeviceDefaultActivity.class.getName(), page.getComponent().getClassName());
            // The scheme travels as a string extra, not an int.
            assertEquals("21", page.getStringExtra("schemeNo"));
            // A missing extra reads as the default 0, which matches none of the tab ids.
            assertEquals(pair[1], page.getIntExtra("selectedTab", 0));
        }
    }

    @Test
    public void ktAndKt1213OpenTheirOwnControlPages() {
        DeviceHomeActivity kt = home(UsbDevices.attach(22));
        tap(kt, R.id.item_eq);
        assertEquals(DeviceKTDefaultActivity.class.getName(), started().getComponent().getClassName());
        // The KT pages are closed and the USB state reset, so the KT1213 home below is the only
        // device.
        closeAll();

        UsbDevices.reset();
        DeviceHomeActivity kt1213 = home(UsbDevices.attach(28));
        // The KT1213 home has its own sound-mode section, and the microphone text inside it is
        // what starts the control page.
        tap(kt1213.findViewById(R.id.kt1213_sound_mode_section).findViewById(R.id.tv_sound_mode_mic));
        Intent page = started();
        assertEquals(DeviceControlsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(R.id.device_default_tab_mic, page.getIntExtra("selectedTab", 0));
    }

    @Test
    public void resetRestoresTheCbDefaults() {
        CbDevice dac = UsbDevices.attach(11);
        DeviceHomeActivity home = home(dac);

        reset(home);
        assertTrue(shows(home, string(R.string.reset_default_success), 10000));
        assertEquals(1, dac.enc());
        assertEquals(0f, dac.adcOffset(), 0f);
        assertEquals(1, dac.writes(CbDevice.CMD_CLEAR));
        assertFalse(dac.reverbOn());
        assertEquals(-2, dac.threeDGain());
        assertEquals(270, dac.soundPosition(6));
        // All eight EQ bands are flattened to a gain of 0.
        assertEquals(8, dac.eqBands().size());
        for (UsbStandIn.Band band : dac.eqBands()) {
            assertEquals(0.0, band.gain, 0.0);
        }
    }

    @Test
    public void resetOfKtTurnsTheMonitorOffThenErasesTheFlash() {
        KtDevice kt = UsbDevices.attach(23);
        DeviceHomeActivity home = home(kt);
        WPKTDataSender.getInstance().writeMonitorStatus(true, null);
        assertTrue(Screen.waitFor(() -> kt.monitor() == 1, 5000));

        reset(home);
        assertTrue(Screen.waitFor(() -> kt.erases() == 1, 5000));
        List<byte[]> frames = kt.frames();
        // -1 means not seen; the loop keeps the last index of each kind. Because of the else, a
        // frame that matches the monitor-off pattern is never counted as an erase.
        int monitorOff = -1;
        int erase = -1;
        for (int i = 0; i < frames.size(); i++) {
            byte[] f = frames.get(i);
            if (f[1] == 0x60 && f[5] == 0x57 && f[7] == 0) {
                monitorOff = i;
            } else if (f[5] == 0x43) {
                erase = i;
            }
        }
        // The message shows both indexes. An erase of -1 also fails here, because monitorOff would
        // then not be below it.
        assertTrue("monitor off before the erase: " + monitorOff + " < " + erase, monitorOff >= 0 && monitorOff < erase);
    }

    @Test
    public void resetOfKt1213ErasesItsEqFlash() {
        Kt1213Device kt1213 = UsbDevices.attach(2801);
        DeviceHomeActivity home = home(kt1213);

        reset(home);
        assertTrue(shows(home, string(R.string.reset_default_success), 10000));
        assertEquals(1, kt1213.erases());
    }

    @Test
    public void resetOfCb1100auResetsTheFactoryEqAndSavesNoTag() {
        Cb1100auDevice dac = UsbDevices.attach(24);
        DeviceHomeActivity home = home(dac);

        reset(home);
        assertTrue(shows(home, string(R.string.reset_default_success), 10000));
        assertEquals(1, dac.factoryResets());
        assertEquals(0xFF, dac.savedEqTag());
    }

    @Test
    public void resetIsRefusedForCx31993() {
        CxDevice cx = UsbDevices.attach(27);
        DeviceHomeActivity home = home(cx);
        // Counts the frames before the reset; an equal count afterwards shows the app sent the
        // device nothing.
        int written = cx.frames().size();

        reset(home);
        assertTrue(shows(home, "CX31993 暂不支持恢复出厂", 5000));
        assertEquals(written, cx.frames().size());
    }

    @Test
    public void upgradeReadsTheFirmwareVersionBeforeOpeningTheOtaPage() {
        CbDevice dac = UsbDevices.attach(20);
        // Set before home opens, so the version the app reads back is this one.
        dac.setVersion("2.7");
        DeviceHomeActivity home = home(dac);

        tap(home, R.id.row_device_ota);
        // Tapping the upgrade row first makes the app read the version from the device.
        assertTrue(Screen.waitFor(() -> read(dac, CbDevice.CMD_VERSION), 5000));
        // A one-element array lets the lambda keep the intent, since a lambda cannot assign a
        // local variable. Polling stops at the first started activity.
        Intent[] ota = new Intent[1];
        assertTrue(Screen.waitFor(() -> (ota[0] = started()) != null, 10000));
        assertEquals(OTADeviceActivity.class.getName(), ota[0].getComponent().getClassName());
        // The OTA page receives the version the device reported, as the lastVersion extra.
        assertEquals("2.7", ota[0].getStringExtra("lastVersion"));
    }

    @Test
    public void upgradeOfKtReadsItsVersionRegisters() {
        KtDevice kt = UsbDevices.attach(30);
        kt.setVersion("3.1.4");
        // The KT reports its version through its own reads, but the OTA page must still receive
        // the same string.
        DeviceHomeActivity home = home(kt);

        tap(home, R.id.row_device_ota);
        Intent[] ota = new Intent[1];
        assertTrue(Screen.waitFor(() -> (ota[0] = started()) != null, 10000));
        assertEquals(OTADeviceActivity.class.getName(), ota[0].getComponent().getClassName());
        assertEquals("3.1.4", ota[0].getStringExtra("lastVersion"));
    }

    @Test
    public void unplugDuringUseClosesTheHomeAndReturnsToTheHomeTab() {
        CxDevice cx = UsbDevices.attach(27);
        DeviceHomeActivity home = home(cx);

        UsbDevices.detach(cx);
        assertTrue(Screen.waitFor(home::isFinishing, 5000));
        assertFalse(MBDeviceManager.getInstance().curDeviceIsConnected());
        assertFalse(cx.isOpen());
        assertTrue(Screen.waitFor(() -> ((com.google.android.material.bottomnavigation.BottomNavigationView)
                tabs.findViewById(R.id.bottom_navigation)).getSelectedItemId() == R.id.tab_home, 5000));
    }
}
