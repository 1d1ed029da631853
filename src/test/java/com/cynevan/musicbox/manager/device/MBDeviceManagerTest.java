/*
 * Drives the USB path of MBDeviceManager: a device attached through UsbDevices and the
 * UsbManagerShadow is expected to be opened, looked up on a local CloudServer, authorised, saved,
 * and handed to USBReleaseService. Tests poll with Screen.waitFor because the pipeline finishes
 * off the test thread. The results are then read from the manager, the DeviceStateRepository, the
 * DeviceCacheManager and the server's hit counts. A TabBarActivity is built only when a test needs
 * the refusal to show on screen, and it is destroyed after that test.
 */
package com.cynevan.musicbox.manager.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.data.SavedDevice;
import com.cynevan.musicbox.service.USBReleaseService;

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

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/**
 * The USB pipeline behind an attach: permission, open, product lookup, authorisation, the saved
 * device, the release service; and the products it refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class MBDeviceManagerTest {

    // Shared by every test in the class, created and started once before them and shut down once
    // after them.
    private static CloudServer server;
    // Null unless the test builds the tab bar, in which case close destroys it.
    private ActivityController<TabBarActivity> tabs;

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
    }

    @After
    public void close() {
        if (tabs != null) {
            tabs.pause().stop().destroy();
        }
    }

    private static MBDeviceManager manager() {
        return MBDeviceManager.getInstance();
    }

    private static DeviceStateRepository.ConnectionState state() {
        // The current value of the connection state LiveData, which can be null if nothing has set
        // it yet.
        return DeviceStateRepository.getInstance().getConnectionState().getValue();
    }

    @Test
    public void attachedDeviceIsOpenedLookedUpAuthorisedAndSaved() {
        // Hit counts add up across tests, so the count is taken first and exactly one more lookup
        // is expected after the attach.
        int lookups = server.hits("/v3-1/product/detail");
        CbDevice dac = UsbDevices.attach(21);

        assertTrue(Screen.waitFor(() -> manager().curDeviceIsConnected() && state() == DeviceStateRepository.ConnectionState.CONNECTED, 10000));
        assertTrue(dac.isOpen());
        assertEquals(21, manager().getCurrentSchemeNo());
        assertEquals(lookups + 1, server.hits("/v3-1/product/detail"));
        SavedDevice saved = DeviceCacheManager.getInstance().getLastConnectedDevice();
        assertEquals("CB1300 Demo DAC", saved.getName());
        assertEquals("21", saved.getSchemeNo());
        // The saved image URL ends with the image path the server holds for this device's product
        // id and vendor id.
        assertTrue(saved.getProductImageUrl().endsWith(server.product(dac.productId(), dac.vendorId()).image));
        // The attach starts USBReleaseService, found as the first service started on the
        // application.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(USBReleaseService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void removingTheAppFromRecentsReleasesTheDevice() {
        CbDevice dac = UsbDevices.attach(13);
        assertTrue(Screen.waitFor(() -> manager().curDeviceIsConnected(), 10000));

        USBReleaseService service = Robolectric.buildService(USBReleaseService.class).create().get();
        // Passes a null root intent, which is enough for the service to release the device and
        // stop itself.
        service.onTaskRemoved(null);

        assertFalse(dac.isOpen());
        assertFalse(manager().curDeviceIsConnected());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unknownProductIsRefused() {
        // The tab bar is built before the attach so the refusal message has a window to show in.
        tabs = Robolectric.buildActivity(TabBarActivity.class).setup();
        CbDevice stranger = UsbDevices.attach(11, 0x1234, 0x5678, true);

        String refused = RuntimeEnvironment.getApplication().getString(R.string.device_unauthorized);
        assertTrue(Screen.waitFor(() -> Screen.texts(tabs.get().getWindow().getDecorView()).contains(refused), 10000));
        // The unknown device is opened exactly once for the lookup and then closed, without
        // connecting or being saved.
        assertEquals(1, stranger.opens());
        assertFalse(stranger.isOpen());
        assertFalse(manager().curDeviceIsConnected());
        assertTrue(DeviceCacheManager.getInstance().getSavedDevices().isEmpty());
    }

    @Test
    public void productWithoutSchemeIsRefused() {
        // Registers a product whose scheme is an empty string, so the lookup finds the product but
        // no scheme to use.
        server.addProduct(0x4321, 0x2FE0, "", "无方案声卡", "No-scheme DAC");
        CbDevice unlisted = UsbDevices.attach(11, 0x4321, 0x2FE0, true);

        assertTrue(Screen.waitFor(() -> unlisted.opens() == 1 && !unlisted.isOpen(), 10000));
        Screen.settle(200);
        assertEquals(DeviceStateRepository.ConnectionState.DISCONNECTED, state());
        assertFalse(manager().curDeviceIsConnected());
        // With nothing connected the manager reports scheme -1.
        assertEquals(-1, manager().getCurrentSchemeNo());
        assertTrue(DeviceCacheManager.getInstance().getSavedDevices().isEmpty());
    }
}
