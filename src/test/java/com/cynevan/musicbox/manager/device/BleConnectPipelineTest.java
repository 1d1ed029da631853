/*
 * Drives the BLE connect path of the three chip managers, Bp1532, Cube01 and Dah8972, against
 * peripheral objects from the BleBench helpers, with a local CloudServer answering product
 * lookups. Most tests sign in through DeviceSteps.signedIn, power a peripheral on, call its
 * manager's connect and then poll with Screen.waitFor, because the connect finishes on other
 * threads. Activities opened through start are tracked in open and torn down after each test. The
 * bench is idled and USB devices are reset both before and after every test, so one test's links
 * do not leak into the next.
 */
package com.cynevan.musicbox.manager.device;

import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.data.SavedDevice;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.device.DeviceHomeActivity;
import com.cynevan.musicbox.ui.mine.LoginActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import hosts.BleBench;
import hosts.Bp1532Peripheral;
import hosts.CbDevice;
import hosts.CloudServer;
import hosts.Cube01Peripheral;
import hosts.Dah8972Peripheral;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/**
 * The BLE connect pipeline: GATT, MTU, notifications, the device's ids, the product lookup,
 * the authorisation, the saved device and the single-device rule; then its branches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class BleConnectPipelineTest {

    // Shared by every test in the class, created and started once before them and shut down once
    // after them.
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

    private final Application app = RuntimeEnvironment.getApplication();
    // Every activity built through start, in the order it was built, so tearDown can destroy them
    // all.
    private final java.util.List<ActivityController<?>> open = new java.util.ArrayList<>();

    // Builds the activity through create, start and resume and records its controller for
    // tearDown.
    private <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        open.add(c);
        return c;
    }

    @Before
    public void setUp() {
        UsbDevices.reset();
        // Idles the bench first and then marks the phone's side ready, so each test starts from no
        // links.
        BleBench.idle();
        BleBench.phoneReady();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : open) {
            // A failure destroying one activity is swallowed so that the remaining activities and
            // the bench and USB resets still run.
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        BleBench.idle();
        UsbDevices.reset();
    }

    /** Each chip's connect ends authorised and saved; a second device takes the first one's place. */
    @Test
    public void connectReadsIdsAuthorisesSavesAndKeepsOneDevice() {
        // Signs in before any connect, since without a user the connect stops at the login page
        // (see withoutLoginTheLoginPageOpens).
        signedIn(server, "pipeline@example.com");
        Bp1532Peripheral bp = new Bp1532Peripheral();
        Cube01Peripheral cube = new Cube01Peripheral();
        bp.powerOn();
        cube.powerOn();

        Bp1532BleManager.getInstance().connect(app, bp.address);
        assertTrue(Screen.waitFor(() -> Bp1532BleManager.getInstance().isConnected(), 10000));
        // Checks the fifth byte of the first packet written to the BP1532, and then that its
        // connect set scheme 25.
        assertEquals(0x01, bp.written().get(0)[4]);
        assertEquals(25, MBDeviceManager.getInstance().getCurrentSchemeNo());

        Cube01BleManager.getInstance().connect(app, cube.address);
        // Both devices end up saved, so the list reaching 2 marks the end of the second connect;
        // by then the first link has been dropped on both sides.
        assertTrue(Screen.waitFor(() -> DeviceCacheManager.getInstance().getSavedDevices().size() == 2, 10000));
        assertFalse(bp.isConnected());
        assertFalse(Bp1532BleManager.getInstance().isConnected());
        assertTrue(cube.isConnected());
        // The Cube01 connect switches the scheme to 11 and makes the CB data sender use BLE.
        assertEquals(11, MBDeviceManager.getInstance().getCurrentSchemeNo());
        assertTrue(com.cynevan.musicbox.manager.device.cb.WPCBDataSender.getInstance().isBleActive());

        SavedDevice saved = DeviceCacheManager.getInstance().getLastConnectedDevice();
        assertEquals(Cube01Peripheral.ADDRESS, saved.getBleAddress());
        assertEquals("11", saved.getSchemeNo());
        assertEquals("CB Demo DAC", saved.getName());
        assertEquals(0x0B11, saved.getPid());
        assertEquals(0x2FE0, saved.getVid());
        // The device was asked its chip id before anything else.
        assertEquals(14, cube.written().get(0)[2]);
    }

    /** A link let go and made again while the cloud still answers the first connect stays up when that late answer comes. */
    @Test
    public void lateAnswerOfAnEarlierConnectLeavesTheNewLinkUp() {
        signedIn(server, "pipeline@example.com");
        Cube01Peripheral cube = new Cube01Peripheral();
        cube.powerOn();
        // Counts the product lookups made so far, then delays the next answer by 2000 ms, so the
        // first connect is still waiting on the cloud when it is released.
        int asked = server.hits("/v3-1/product/detail");
        server.delayNext("/v3-1/product/detail", 2000);
        Cube01BleManager.getInstance().connect(app, cube.address);
        // Waits until the delayed lookup has actually been requested before releasing, so the
        // release lands while that request is still open.
        assertTrue(Screen.waitFor(() -> server.hits("/v3-1/product/detail") == asked + 1, 10000));
        Cube01BleManager.getInstance().release();
        Cube01BleManager.getInstance().connect(app, cube.address);
        assertTrue(Screen.waitFor(() -> Cube01BleManager.getInstance().isConnected(), 10000));
        // Waiting 3000 ms, longer than the 2000 ms delay, lets the late answer of the first
        // connect arrive before the link is checked again.
        Screen.settle(3000);
        assertTrue(Cube01BleManager.getInstance().isConnected());
        assertTrue(cube.isConnected());
    }

    /** Without a signed-in user the login page opens, the connect ends and lets the link go, and nothing is saved. */
    @Test
    public void withoutLoginTheLoginPageOpens() {
        // This test never signs in, so each of the three connects below runs without a user.
        Dah8972Peripheral dah = new Dah8972Peripheral();
        dah.powerOn();
        Dah8972BleManager.getInstance().connect(app, dah.address);
        loginPageOpens();
        assertFalse(Dah8972BleManager.getInstance().isConnected());
        // The link can drop after the login page has opened, so its end is polled for up to 3000
        // ms.
        assertTrue(Screen.waitFor(() -> !Dah8972BleManager.getInstance().isConnecting() && !dah.isConnected(), 3000));

        Bp1532Peripheral bp = new Bp1532Peripheral();
        bp.powerOn();
        Bp1532BleManager.getInstance().connect(app, bp.address);
        loginPageOpens();
        assertTrue(Screen.waitFor(() -> !Bp1532BleManager.getInstance().isConnecting() && !bp.isConnected(), 3000));

        Cube01Peripheral cube = new Cube01Peripheral();
        cube.powerOn();
        Cube01BleManager.getInstance().connect(app, cube.address);
        loginPageOpens();
        assertTrue(Screen.waitFor(() -> !Cube01BleManager.getInstance().isConnected() && !cube.isConnected(), 3000));
        // None of the three refused connects left a saved device.
        assertTrue(DeviceCacheManager.getInstance().getSavedDevices().isEmpty());
    }

    private void loginPageOpens() {
        // Peeks first so the wait does not use up the intent, then takes it, so the next call
        // looks at the next started activity.
        assertTrue(Screen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A device whose ids the cloud does not know is refused and let go. */
    @Test
    public void unknownProductIsRefused() {
        signedIn(server, "pipeline@example.com");
        Bp1532Peripheral bp = new Bp1532Peripheral();
        // The product id is changed before power-on so the peripheral reports it when the connect
        // reads the device's ids.
        bp.productId = 0x5320;
        bp.powerOn();
        Bp1532BleManager.getInstance().connect(app, bp.address);

        assertTrue(Screen.waitFor(() -> DeviceStateRepository.getInstance().getConnectionState().getValue()
                == DeviceStateRepository.ConnectionState.DISCONNECTED, 10000));
        assertFalse(Bp1532BleManager.getInstance().isConnected());
        // The peripheral can drop its link after the manager has, so its side is polled for up to
        // 2000 ms.
        assertTrue(Screen.waitFor(() -> !bp.isConnected(), 2000));
        assertTrue(DeviceCacheManager.getInstance().getSavedDevices().isEmpty());
    }

    /** A BLE connect lets go of the USB device that was connected. */
    @Test
    public void bleConnectReleasesTheUsbDevice() {
        signedIn(server, "pipeline@example.com");
        // The USB device connects first with scheme 11, which the BLE connect below replaces with
        // 29.
        CbDevice usb = UsbDevices.attach(11);
        assertTrue(Screen.waitFor(() -> MBDeviceManager.getInstance().isUsbConnected()
                && MBDeviceManager.getInstance().getCurrentSchemeNo() == 11, 10000));
        Dah8972Peripheral dah = new Dah8972Peripheral();
        dah.powerOn();

        Dah8972BleManager.getInstance().connect(app, dah.address);
        assertTrue(Screen.waitFor(() -> Dah8972BleManager.getInstance().isConnected(), 10000));
        assertFalse(MBDeviceManager.getInstance().isUsbConnected());
        assertFalse(usb.isOpen());
        assertEquals(29, MBDeviceManager.getInstance().getCurrentSchemeNo());
    }

    /** A saved device that does not answer fails after the connect timeout, and the list says so. */
    @Test
    public void silentDeviceFailsAfterTheTimeout() {
        signedIn(server, "pipeline@example.com");
        Bp1532Peripheral bp = new Bp1532Peripheral();
        bp.powerOn();
        Bp1532BleManager.getInstance().connect(app, bp.address);
        assertTrue(Screen.waitFor(() -> Bp1532BleManager.getInstance().isConnected(), 10000));
        // Powering off drops the link so the device stays in the saved list but is no longer
        // connected.
        bp.powerOff();
        assertTrue(Screen.waitFor(() -> !Bp1532BleManager.getInstance().isConnected(), 5000));

        TabBarActivity tabs = start(TabBarActivity.class, new Intent(app, TabBarActivity.class)).get();
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_device);
        Screen.settle(200);
        // Tapping the saved device's name in the device grid starts a reconnect straight away, so
        // the manager is already connecting before the looper runs.
        Screen.tapText(tabs.findViewById(R.id.rv_device_grid), "BP1532 Demo Mic");
        assertTrue(Bp1532BleManager.getInstance().isConnecting());
        // Advances the main looper's clock by 10 s so the connect timeout can run out without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(Screen.waitFor(() -> !Bp1532BleManager.getInstance().isConnecting(), 3000));
        // The failure is shown with the usb_connect_failed string even on a BLE connect, and no
        // device screen is opened from the list.
        assertEquals(tabs.getString(R.string.usb_connect_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    /** A dropped link closes the device's screens and leaves the device not connected. */
    @Test
    public void droppedLinkClosesTheDeviceHome() {
        signedIn(server, "pipeline@example.com");
        Dah8972Peripheral dah = new Dah8972Peripheral();
        dah.powerOn();
        Dah8972BleManager.getInstance().connect(app, dah.address);
        assertTrue(Screen.waitFor(() -> Dah8972BleManager.getInstance().isConnected(), 10000));
        ActivityController<DeviceHomeActivity> home = start(DeviceHomeActivity.class,
                new Intent(app, DeviceHomeActivity.class).putExtra("device_name", "DAH8972 Mic"));
        Screen.settle(300);

        // Dropping the link from the peripheral's side must finish the open device home within
        // 5000 ms and leave both the chip manager and MBDeviceManager disconnected.
        dah.dropLink();
        assertTrue(Screen.waitFor(() -> home.get().isFinishing(), 5000));
        assertFalse(Dah8972BleManager.getInstance().isConnected());
        assertFalse(MBDeviceManager.getInstance().curDeviceIsConnected());
    }
}
