package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DeviceSteps.closeAll;
import static com.cynevan.musicbox.ui.device.DeviceSteps.connected;
import static com.cynevan.musicbox.ui.device.DeviceSteps.follow;
import static com.cynevan.musicbox.ui.device.DeviceSteps.launch;
import static com.cynevan.musicbox.ui.device.DeviceSteps.open;
import static com.cynevan.musicbox.ui.device.DeviceSteps.shows;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedOut;
import static hosts.Screen.tap;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.device.DeviceStateRepository;
import com.cynevan.musicbox.manager.device.MBDeviceManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.KtDevice;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/** Adding a device: the attached USB devices, named by the cloud, and connecting the one tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DeviceScanActivityTest {

    // Started once for the class; it supplies the names the scan page lists.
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

    @Test
    public void addDeviceListsTheAttachedDeviceAndConnectsItWhenTapped() {
        signedIn(server, "scan@example.org");
        TabBarActivity tabs = launch();
        // Plugged in after launch, so the add button is awaited rather than checked at once.
        KtDevice kt = UsbDevices.attach(17, false);
        assertTrue(Screen.waitFor(() -> tabs.findViewById(R.id.device_add_floating_button).isShown(), 5000));

        tap(tabs, R.id.device_add_floating_button);
        DeviceScanActivity scan = follow(DeviceScanActivity.class);
        assertTrue(shows(scan, "KT H20 Demo DAC", 5000));
        tapText(scan.getWindow().getDecorView(), "KT H20 Demo DAC");
        // The permission is granted right after the tap that asked for it.
        UsbDevices.answerPermission(true);

        connected(kt);
        DeviceHomeActivity home = follow(DeviceHomeActivity.class, 5000);
        assertTrue(Screen.texts(home.titleBar).contains("KT H20 Demo DAC"));
        // Opening the device's home finishes the scan page.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void refusedPermissionLeavesTheDeviceClosed() {
        signedIn(server, "scan@example.org");
        CbDevice dac = UsbDevices.attach(11, false);
        // The scan page is started straight from an intent instead of through the tab's add
        // button.
        DeviceScanActivity scan = open(DeviceScanActivity.class, new Intent(RuntimeEnvironment.getApplication(), DeviceScanActivity.class));
        assertTrue(shows(scan, "CB Demo DAC", 5000));

        tapText(scan.getWindow().getDecorView(), "CB Demo DAC");
        assertEquals(1, UsbDevices.permissionRequests());
        UsbDevices.answerPermission(false);

        // Waits for the refusal to reach the shared connection state.
        assertTrue(Screen.waitFor(() -> DeviceStateRepository.getInstance().getConnectionState().getValue()
                == DeviceStateRepository.ConnectionState.NO_PERMISSION, 5000));
        // Lets 3500 ms pass, longer than the app's wait of about 3 s for a permission answer. The
        // checks below then cover the time after that wait has ended.
        Screen.settle(3500);
        assertEquals(0, dac.opens());
        assertFalse(MBDeviceManager.getInstance().curDeviceIsConnected());
        // Null here means no page was started after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
