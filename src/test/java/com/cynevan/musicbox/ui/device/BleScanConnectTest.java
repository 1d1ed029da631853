/*
 * Robolectric tests of BLE discovery and connection from the device tab, using simulated
 * peripherals of three kinds on a BleBench. Each test powers peripherals on or off and drives the
 * device tab or the scan page. It then checks the started activity and its extras, the
 * peripheral's own connected flag, and the app's manager singleton for that kind, and in one case
 * the device cache. The bench is idled before and after each test, and the cloud server is shared
 * by the whole class.
 */
package com.cynevan.musicbox.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.device.DeviceCacheManager;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import hosts.BleBench;
import hosts.Bp1532Peripheral;
import hosts.CloudServer;
import hosts.Cube01Peripheral;
import hosts.Dah8972Peripheral;
import hosts.Screen;

/** Finding, connecting and reconnecting the BLE devices from the device tab. */
@RunWith(RobolectricTestRunner.class)
public class BleScanConnectTest {

    /**
     * Static so the class-level start and stop methods can reach it.
     */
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
    public void setUp() {
        BleBench.idle();
        BleBench.phoneReady();
        // Every test runs signed in under the same account on the shared server.
        DeviceSteps.signedIn(server, "ble-user@example.com");
    }

    @After
    public void tearDown() {
        DeviceSteps.closeAll();
        BleBench.idle();
    }

    private static TabBarActivity deviceTab() {
        TabBarActivity tabs = DeviceSteps.launch();
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_device);
        // Gives the tab switch 200 ms to settle before the caller looks for its views.
        Screen.settle(200);
        return tabs;
    }

    private static Intent nextStarted(Activity activity, Class<?> type) {
        // Peeks without consuming, for up to 15 s, until the next started intent is of the wanted
        // type; the wait's result is ignored so the asserts below report what was actually
        // started.
        Screen.waitFor(() -> {
            Intent i = shadowOf(activity).peekNextStartedActivity();
            return i != null && type.getName().equals(i.getComponent().getClassName());
        }, 15000);
        // Consumes the intent, so a later call sees the next start; if another activity was at the
        // head, the peek never matched and the class-name assert names that activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The scan lists the three kinds of device together; tapping one connects it and opens its home. */
    @Test
    public void scanFindsAllThreeAndConnectsThePickedOne() {
        Bp1532Peripheral bp = new Bp1532Peripheral();
        Dah8972Peripheral dah = new Dah8972Peripheral();
        Cube01Peripheral cube = new Cube01Peripheral();
        // All three are powered on before the tab opens, so one scan can list them together.
        bp.powerOn();
        dah.powerOn();
        cube.powerOn();

        TabBarActivity tabs = deviceTab();
        tabs.findViewById(R.id.device_add_floating_button).performClick();
        DeviceScanActivity scan = DeviceSteps.open(DeviceScanActivity.class,
                nextStarted(tabs, DeviceScanActivity.class));
        View root = scan.getWindow().getDecorView();
        // The scan runs after a tap on its BLE-scan button, and all three names must appear within
        // 5 s.
        Screen.tapText(root, scan.getString(R.string.device_scan_ble_scan));
        assertTrue(Screen.waitFor(() -> Screen.texts(root).containsAll(
                java.util.Arrays.asList("BP1532 Mic", "DAH8972 Mic", "Cube01 DAC")), 5000));

        Screen.tapText(root, "DAH8972 Mic");
        Intent home = nextStarted(scan, DeviceHomeActivity.class);
        // The home receives the tapped device's name as an extra.
        assertEquals("DAH8972 Mic", home.getStringExtra("device_name"));
        assertTrue(dah.isConnected());
        assertTrue(Dah8972BleManager.getInstance().isConnected());
        // Only the picked DAH8972 connects, and the cache records its address as the last
        // connected device.
        assertFalse(bp.isConnected() || cube.isConnected());
        assertEquals(Dah8972Peripheral.ADDRESS, DeviceCacheManager.getInstance().getLastConnectedDevice().getBleAddress());
    }

    /** Connects through the manager, as the scan page does, so the device is saved. */
    private static void connectOnce(Runnable connect, java.util.function.BooleanSupplier connected) {
        // Runs the manager's connect and waits up to 10 s for its connected flag.
        connect.run();
        assertTrue(Screen.waitFor(connected, 10000));
    }

    /** Tapping a saved device that is not connected connects it and opens its home. */
    @Test
    public void savedDeviceCardConnectsAndOpensHome() {
        Bp1532Peripheral bp = new Bp1532Peripheral();
        Dah8972Peripheral dah = new Dah8972Peripheral();
        bp.powerOn();
        dah.powerOn();
        connectOnce(() -> Bp1532BleManager.getInstance().connect(RuntimeEnvironment.getApplication(), bp.address),
                () -> Bp1532BleManager.getInstance().isConnected());
        // The later DAH8972 becomes the recent device; switched off, it is not reconnected.
        connectOnce(() -> Dah8972BleManager.getInstance().connect(RuntimeEnvironment.getApplication(), dah.address),
                () -> Dah8972BleManager.getInstance().isConnected());
        // Powering the DAH8972 off drops it; the wait also requires the BP1532 to be disconnected,
        // so only the card tap can connect it.
        dah.powerOff();
        assertTrue(Screen.waitFor(() -> !Dah8972BleManager.getInstance().isConnected() && !bp.isConnected(), 5000));

        TabBarActivity tabs = deviceTab();
        View grid = tabs.findViewById(R.id.rv_device_grid);
        // The saved BP1532 card in the grid is tapped while nothing is connected.
        Screen.tapText(grid, "BP1532 Demo Mic");
        Intent home = nextStarted(tabs, DeviceHomeActivity.class);
        assertEquals("BP1532 Demo Mic", home.getStringExtra("device_name"));
        // The tap itself connected both the peripheral and its manager.
        assertTrue(bp.isConnected());
        assertTrue(Bp1532BleManager.getInstance().isConnected());
    }

    /** While the device tab shows, the recent device is looked for every 10 s and reconnected. */
    @Test
    public void recentDeviceReconnectsWhenBackInRange() {
        Cube01Peripheral cube = new Cube01Peripheral();
        cube.powerOn();
        connectOnce(() -> Cube01BleManager.getInstance().connect(RuntimeEnvironment.getApplication(), cube.address),
                () -> Cube01BleManager.getInstance().isConnected());
        TabBarActivity tabs = deviceTab();

        // Switching the device off sends the app back to the home tab within 5 s.
        cube.powerOff();
        // The app goes back to the home tab; the user opens the device tab again.
        BottomNavigationView nav = tabs.findViewById(R.id.bottom_navigation);
        assertTrue(Screen.waitFor(() -> nav.getSelectedItemId() == R.id.tab_home, 5000));
        nav.setSelectedItemId(R.id.tab_device);
        // The first look finds nothing; the device comes back while the tab still shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(Cube01BleManager.getInstance().isConnected() || Cube01BleManager.getInstance().isConnecting());
        cube.powerOn();
        // Ten more seconds bring the next look, which now finds the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        View recent = tabs.findViewById(R.id.layout_recent_device);
        // The recent card shows the connected text, and the manager reports the peripheral's
        // address.
        assertTrue(Screen.waitFor(() -> Screen.texts(recent).contains(tabs.getString(R.string.device_home_connected)), 10000));
        assertTrue(cube.isConnected());
        assertEquals(Cube01Peripheral.ADDRESS, Cube01BleManager.getInstance().getConnectedAddress());
    }
}
