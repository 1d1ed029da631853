/*
 * Drives the Cube01 device screens under Robolectric against a simulated BLE peripheral and a
 * local cloud server, then checks what reached the peripheral's live settings and its flash. The
 * server is started once per class with one registered product, while every test gets an idled BLE
 * bench, a signed-in user and a new peripheral. page() powers the peripheral on, connects through
 * the Cube01BleManager singleton, waits for the connection, opens the device home and taps one
 * grid entry, returning the activity it leads to. Tests then tap or drag controls and poll the
 * peripheral until the expected values appear or a 10 s wait runs out.
 */
package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DeviceSteps.closeAll;
import static com.cynevan.musicbox.ui.device.DeviceSteps.follow;
import static com.cynevan.musicbox.ui.device.DeviceSteps.open;
import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import hosts.BleBench;
import hosts.CloudServer;
import hosts.Cube01Peripheral;
import hosts.EqRoutes;
import hosts.Screen;

/**
 * The CB jobs over a Cube01 (WPCBDataSender's BLE branch): preset EQs, microphone, DAC
 * settings and the factory reset.
 */
@RunWith(RobolectricTestRunner.class)
public class Cube01CbJobsTest {

    /**
     * Static so one server serves every test of the class; it is started in startCloud before the
     * first test and shut down after the last.
     */
    private static CloudServer server;
    private Cube01Peripheral cube;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        // Registers product 0x0B16 with vendor 0x2FE0; dacSettingsReachTheDevice gives the
        // peripheral this same product id.
        server.addProduct(0x0B16, 0x2FE0, "16", "CB 16 演示声卡", "CB 16 Demo DAC");
        server.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    @Before
    public void ready() {
        // The bench is idled here and again in close(), so no peripheral or connection state
        // carries over between tests.
        BleBench.idle();
        BleBench.phoneReady();
        DeviceSteps.signedIn(server, "cube01@example.com");
        // Each test gets its own peripheral; tests that need other settings change them before it
        // is powered on.
        cube = new Cube01Peripheral();
    }

    @After
    public void close() {
        closeAll();
        BleBench.idle();
    }

    /** Connects the Cube01 and opens its home, then the grid entry. */
    private <T extends Activity> T page(int gridItem, Class<T> container) {
        cube.powerOn();
        Cube01BleManager.getInstance().connect(RuntimeEnvironment.getApplication(), cube.address);
        // Connecting is asynchronous, so the home screen is opened only once isConnected() turns
        // true; the wait fails after 10 s.
        assertTrue(Screen.waitFor(() -> Cube01BleManager.getInstance().isConnected(), 10000));
        DeviceHomeActivity home = open(DeviceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceHomeActivity.class).putExtra("device_name", cube.name));
        assertTrue(Screen.waitFor(() -> home.findViewById(gridItem).isShown(), 10000));
        tap(home.findViewById(gridItem));
        // follow(container) hands back the activity the tap started, as the requested type.
        return follow(container);
    }

    /** A preset EQ is auditioned band by band on the device, and saved to its flash. */
    @Test
    public void presetEqIsAuditionedAndSaved() {
        DeviceDefaultActivity eqTab = page(R.id.item_eq, DeviceDefaultActivity.class);
        View root = eqTab.getWindow().getDecorView();
        assertTrue(Screen.waitFor(() -> Screen.findText(root, "Rock") != null, 10000));
        // Index 2 of the server's presets for this product and vendor is the EQ the Rock card is
        // expected to carry; its bands are the reference values below.
        EqRoutes.Eq rock = EqRoutes.of(server).presets(false, cube.productId, cube.vendorId).get(2);

        tap(BleBench.inCard(root, "Rock", R.id.layout_audition));
        int bands = rock.freqs.size();
        // Passes only once the device holds as many EQ bands as the preset and has applied its
        // registers at least once.
        assertTrue(Screen.waitFor(() -> cube.settings().dacEq.size() == bands && cube.registerApplies() > 0, 10000));
        double[] band0 = cube.settings().dacBand(0);
        // A band array holds frequency at index 0 and gain at index 1; frequency is compared
        // within 0.5, gain within 0.01.
        assertEquals(rock.freqs.get(0), band0[0], 0.5);
        assertEquals(rock.gains.get(0), band0[1], 0.01);

        tap(BleBench.inCard(root, "Rock", R.id.layout_save));
        assertTrue(Screen.waitFor(() -> cube.flashSaves() > 0, 10000));
        // The flash copy, not the live settings, must now carry the preset's first gain.
        assertEquals(rock.gains.get(0), cube.flash().dacBand(0)[1], 0.01);
    }

    /** The microphone page shows the device's input gain; a drag sets it and Save keeps it. */
    @Test
    public void micGainIsSetAndSaved() {
        // adcOffset counts 1/256 dB steps: -3 * 256 is what the page must show as "-3 dB".
        cube.change(s -> s.adcOffset = -3 * 256);
        DeviceDefaultActivity mic = page(R.id.item_mic, DeviceDefaultActivity.class);
        assertTrue(Screen.waitFor(() -> Screen.findText(mic.getWindow().getDecorView(), "-3 dB") != null, 10000));

        View bar = mic.findViewById(R.id.vsb_adc_offset);
        float available = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Aims 21/30 of the track up from the bottom; e.g. a 300 px bar with 15 px paddings gives
        // available 270 and y = 300 - (15 + 189) = 96. The next wait expects that spot to read +6
        // dB.
        float y = bar.getHeight() - (bar.getPaddingLeft() + available * 21 / 30f);
        BleBench.drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, y);
        assertTrue(Screen.waitFor(() -> cube.settings().adcOffsetDb() == 6, 10000));
        // The drag changes only the live setting; flash stays untouched until Save.
        assertEquals(0, cube.flashSaves());

        tap(mic.findViewById(R.id.btn_save));
        assertTrue(Screen.waitFor(() -> cube.flashSaves() > 0, 10000));
        assertEquals(6, cube.flash().adcOffsetDb(), 0.01);
    }

    /** The settings tab sets the DAC work mode and output gain of a scheme-16 device. */
    @Test
    public void dacSettingsReachTheDevice() {
        // Set before page() powers on and connects, so the peripheral carries the product id
        // registered with the server.
        cube.productId = 0x0B16;
        DeviceControlsActivity set = page(R.id.item_more, DeviceControlsActivity.class);
        View root = set.getWindow().getDecorView();
        assertTrue(Screen.waitFor(() -> Screen.findText(root, "Class-AB") != null, 10000));

        Screen.tapText(root, "Class-AB");
        Screen.tapText(root, set.getString(R.string.device_out_put_height));
        // "Class-AB" is expected to give work mode 1 and the high output entry gain level 2.
        assertTrue(Screen.waitFor(() -> cube.settings().workMode == 1 && cube.settings().dacGainLevel == 2, 10000));
    }

    /** The factory reset turns noise cancelling on, zeroes the input gain and resets the device. */
    @Test
    public void factoryResetRestoresTheDevice() {
        // Noise cancelling off and +6 dB input gain give the reset something to undo.
        cube.change(s -> {
            s.encOn = false;
            s.adcOffset = 6 * 256;
        });
        // Repeats page()'s connection steps but stops at the home screen, where the reset row
        // lives.
        cube.powerOn();
        Cube01BleManager.getInstance().connect(RuntimeEnvironment.getApplication(), cube.address);
        assertTrue(Screen.waitFor(() -> Cube01BleManager.getInstance().isConnected(), 10000));
        DeviceHomeActivity home = open(DeviceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceHomeActivity.class).putExtra("device_name", cube.name));
        // item_eq being shown serves only as a sign that the home grid has loaded.
        assertTrue(Screen.waitFor(() -> home.findViewById(R.id.item_eq).isShown(), 10000));

        tap(home.findViewById(R.id.row_device_reset));
        // Confirms the dialog opened by the reset row.
        Screen.tapText(home.getWindow().getDecorView(), home.getString(R.string.device_factory_reset_yes));
        // Exactly one reset must reach the device.
        assertTrue(Screen.waitFor(() -> cube.factoryResets() == 1, 10000));
        assertTrue(Screen.waitFor(() -> Screen.findText(home.getWindow().getDecorView(),
                home.getString(R.string.reset_default_success)) != null, 10000));
        // Read only after the success text appears, so the reset has finished.
        Cube01Peripheral.Settings after = cube.settings();
        assertTrue(after.encOn);
        assertEquals(0, after.adcOffsetDb(), 0.01);
    }
}
