/*
 * Covers the device tab of the tab activity. It checks how plugging and unplugging switch tabs,
 * how the recent card and the saved-device grid show a device, and how a saved device is
 * reconnected through a USB permission request or removed by long press. Tabs are switched and
 * read through the bottom navigation view, and the card's name and status are read as texts. Saved
 * devices persist through DeviceCacheManager, so a device connected and unplugged earlier in a
 * test is listed when the tab activity is next launched.
 */
package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DeviceSteps.closeAll;
import static com.cynevan.musicbox.ui.device.DeviceSteps.connected;
import static com.cynevan.musicbox.ui.device.DeviceSteps.follow;
import static com.cynevan.musicbox.ui.device.DeviceSteps.launch;
import static com.cynevan.musicbox.ui.device.DeviceSteps.shows;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedOut;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.device.DeviceCacheManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.KtDevice;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;
import hosts.UsbStandIn;

/** The device tab: the tab rules of a plugged device, "my devices", reconnecting and removing one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DeviceListFragmentTest {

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

    private static int selectedTab(TabBarActivity tabs) {
        // Returns the menu item id that the bottom navigation has selected.
        return ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).getSelectedItemId();
    }

    private static void deviceTab(TabBarActivity tabs) {
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_device);
        Screen.settle(300);
    }

    private static String recentName(TabBarActivity tabs) {
        return ((TextView) tabs.findViewById(R.id.tv_recent_device_name)).getText().toString();
    }

    private static String recentStatus(TabBarActivity tabs) {
        return ((TextView) tabs.findViewById(R.id.tv_recent_device_status)).getText().toString();
    }

    @Test
    public void attachForcesTheDeviceTabAndDetachReturnsHome() {
        TabBarActivity tabs = launch();
        // Launched with nothing plugged, the activity starts on the home tab.
        assertEquals(R.id.tab_home, selectedTab(tabs));

        CbDevice dac = UsbDevices.attach(21);
        // Plugging in alone moves to the device tab, with no tap.
        assertTrue(Screen.waitFor(() -> selectedTab(tabs) == R.id.tab_device, 5000));
        connected(dac);

        UsbDevices.detach(dac);
        assertTrue(Screen.waitFor(() -> selectedTab(tabs) == R.id.tab_home, 5000));
        // The unplug sends the activity back home and raises the disconnect toast.
        assertEquals(string(R.string.usb_disconnect), ShadowToast.getTextOfLatestToast());

        // Unplugged while the Me tab shows: the same toast.
        CbDevice again = UsbDevices.attach(21);
        assertTrue(Screen.waitFor(() -> selectedTab(tabs) == R.id.tab_device, 5000));
        connected(again);
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_mine);
        Screen.settle(300);
        ShadowToast.reset();
        UsbDevices.detach(again);
        assertTrue(Screen.waitFor(() -> string(R.string.usb_disconnect).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void myDevicesShowsThePluggedDeviceWithItsProductAndLiveState() {
        CbDevice dac = UsbDevices.attach(11);
        connected(dac);
        CloudServer.Product product = server.product(dac.productId(), dac.vendorId());
        TabBarActivity tabs = launch();

        assertEquals(R.id.tab_device, selectedTab(tabs));
        assertTrue(Screen.waitFor(() -> "CB Demo DAC".equals(recentName(tabs)), 5000));
        assertEquals(string(R.string.device_home_connected), recentStatus(tabs));
        // A hit on the image URL shows the card loaded the product image.
        assertTrue(Screen.waitFor(() -> server.hits(product.image) > 0, 5000));

        UsbDevices.detach(dac);
        assertTrue(Screen.waitFor(() -> selectedTab(tabs) == R.id.tab_home, 5000));
        // The unplug returned the activity to home, so the device tab is reselected before the
        // card is read again.
        deviceTab(tabs);
        assertEquals("CB Demo DAC", recentName(tabs));
        assertEquals(string(R.string.device_home_not_connected), recentStatus(tabs));
        // The unplugged device stays saved: exactly one entry remains.
        assertEquals(1, DeviceCacheManager.getInstance().getSavedDevices().size());
    }

    @Test
    public void tappingTheSavedDeviceAsksPermissionConnectsItAndOpensItsHome() {
        signedIn(server, "list@example.org");
        CbDevice first = UsbDevices.attach(11);
        connected(first);
        UsbDevices.detach(first);
        // Plugged in again: the permission went with the unplug.
        CbDevice again = UsbDevices.attach(11, false);
        TabBarActivity tabs = launch();
        assertEquals(R.id.tab_device, selectedTab(tabs));
        assertTrue(Screen.waitFor(() -> string(R.string.device_home_not_connected).equals(recentStatus(tabs)), 5000));

        // Answered at once: the app stops waiting for the answer about 3 s after asking, and while
        // its spinner turns, Robolectric's frames move the clock on, so no settling in between.
        tabs.findViewById(R.id.layout_recent_device).performClick();
        // The click makes exactly one permission request, and it is answered before any time is
        // let pass.
        assertEquals(1, UsbDevices.permissionRequests());
        UsbDevices.answerPermission(true);

        connected(again);
        // Once connected, the saved device's home opens on its own, within 5000 ms.
        DeviceHomeActivity home = follow(DeviceHomeActivity.class, 5000);
        assertTrue(Screen.texts(home.titleBar).contains("CB Demo DAC"));
        // The card on the tab activity behind the home now reads connected.
        assertEquals(string(R.string.device_home_connected), recentStatus(tabs));
    }

    @Test
    public void twoDevicesPluggedOneAfterTheOtherEachOpenTheirOwnHome() {
        signedIn(server, "two@example.org");
        // Both were connected before, so My devices lists them.
        for (int scheme : new int[] {22, 13}) {
            UsbStandIn used = UsbDevices.attach(scheme);
            connected(used);
            UsbDevices.detach(used);
        }
        KtDevice kt = UsbDevices.attach(22, false);
        TabBarActivity tabs = launch();
        RecyclerView grid = tabs.findViewById(R.id.rv_device_grid);
        // The grid lists both saved devices while only the KT is plugged.
        assertTrue(Screen.waitFor(() -> grid.getChildCount() == 2, 5000));
        // Clicked and answered at once, within the app's 3-second wait for the answer.
        grid.findContainingItemView(Screen.findText(grid, "KT0231 Demo DAC")).performClick();
        UsbDevices.answerPermission(true);
        connected(kt);
        // The first home must show the KT's name.
        assertTrue(Screen.texts(follow(DeviceHomeActivity.class, 5000).titleBar).contains("KT0231 Demo DAC"));

        // Plugged in while the KT is open: its own device id tells it apart from the KT.
        CbDevice cb = UsbDevices.attach(13, false);
        grid.findContainingItemView(Screen.findText(grid, "CB Demo Amp")).performClick();
        UsbDevices.answerPermission(true);
        connected(cb);
        // The second home must show the CB's name, not the KT's.
        assertTrue(Screen.texts(follow(DeviceHomeActivity.class, 5000).titleBar).contains("CB Demo Amp"));
    }

    @Test
    public void longPressRemovesASavedDevice() {
        // Connected once and unplugged, so the device is only saved, not plugged, when the tab
        // opens.
        CbDevice dac = UsbDevices.attach(11);
        connected(dac);
        UsbDevices.detach(dac);
        TabBarActivity tabs = launch();
        deviceTab(tabs);
        RecyclerView grid = tabs.findViewById(R.id.rv_device_grid);
        assertTrue(Screen.waitFor(() -> grid.getChildCount() == 1, 5000));

        // A long press on the only row asks for confirmation, which the "sure" text answers.
        grid.getChildAt(0).performLongClick();
        Screen.settle(300);
        tapText(tabs.getWindow().getDecorView(), string(R.string.sure));

        assertTrue(shows(tabs, string(R.string.device_deleted), 5000));
        assertTrue(DeviceCacheManager.getInstance().getSavedDevices().isEmpty());
        assertEquals(0, grid.getChildCount());
        // With no saved device left, the name field of the card shows the empty-list text.
        assertEquals(string(R.string.device_recent_empty), recentName(tabs));
    }
}
