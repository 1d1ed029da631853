package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.ControlPageSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.*;
import static hosts.Screen.findText;
import static hosts.Screen.tap;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.ui.device.view.SoundTrackControl;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/**
 * The CB settings page of a scheme-16 product (the settings tab of DeviceControlsActivity,
 * opened by "More"): DAC work mode, output gain, L/R balance and the DAC filter list reach the
 * device, and the page shows them read back when reopened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DeviceSetFragmentTest {

    private static CloudServer server;
    private CbDevice dac;
    private DeviceHomeActivity home;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
        // Registers the product under the same two ids that plugged passes to UsbDevices.attach,
        // with scheme "16", which connectedAs then waits for.
        server.addProduct(0x0B16, 0x2FE0, "16", "CB 演示功放", "CB Demo Power Amp");
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    @Before
    public void plugged() {
        UsbDevices.reset();
        signedOut();
        signedIn(server, "settings@example.org");
        dac = UsbDevices.attach(11, 0x0B16, 0x2FE0, true);
        connectedAs(dac, 16);
        home = home(R.id.item_more);
    }

    @After
    public void close() {
        // Pages are closed before every controller from DeviceSteps.open is paused, stopped and
        // destroyed, so no activity left open sees the next test's device.
        closePages();
        closeAll();
    }

    private Activity openSettings() {
        Activity page = openPage(home, R.id.item_more, DeviceControlsActivity.class);
        // The wait gives the page time to read the current settings back from the device before a
        // test taps or asserts on it.
        Screen.settle(500);
        return page;
    }

    private static SoundTrackControl balance(Activity page) {
        return page.findViewById(R.id.sound_track_control);
    }

    /** Drags the balance thumb to a fraction of its seek bar's width and lets go. */
    private static void dragBalance(Activity page, float fraction) {
        View bar = page.findViewById(R.id.sound_track_seekbar);
        // Unlike the precise touch in the first test, this uses the full width with no inset, so 0
        // and 1 land on the bar's outer edges and pick the end ticks.
        touch(bar, fraction * bar.getWidth(), bar.getHeight() / 2f);
    }

    private static boolean selected(Activity page, int layout, String option) {
        // Throws if the option text is missing from the layout, because findText's result is used
        // directly.
        return findText(page.findViewById(layout), option).isSelected();
    }

    @Test
    public void workModeOutputBalanceAndFilterReachTheDevice() {
        Activity page = openSettings();

        // The option groups are found by layout id. Group 2 holds the work modes and group 3 the
        // output levels.
        tapText(page.findViewById(R.id.dynamic_option_layout_2), "Class-AB");
        assertTrue(Screen.waitFor(() -> dac.workMode() == 1, 3000));
        tapText(page.findViewById(R.id.dynamic_option_layout_3), string(R.string.device_out_put_height));
        assertTrue(Screen.waitFor(() -> dac.outputMode() == 2, 3000));
        // Balance +5 (tick 17 of 0-24): the left channel is turned down by 5 steps (0xF600).
        View bar = page.findViewById(R.id.sound_track_seekbar);
        // The track is taken as inset by 30 on each side. 0.71 of it on the 0-24 scale is 17.04,
        // which snaps to tick 17, and 17 - 12 gives +5.
        touch(bar, 30 + (bar.getWidth() - 60) * 0.71f, bar.getHeight() / 2f);
        // Requiring at least two sound-control writes in the same wait ensures that channel 1 is
        // read only after those writes have been recorded.
        assertTrue(Screen.waitFor(() -> dac.soundControl(0) == 0xF600 && dac.writes(CbDevice.CMD_SOUND_CONTROL) >= 2, 3000));
        assertEquals(0, dac.soundControl(1));

        // The filter row's clickable area starts DeviceDACFilterActivity, which followPage builds
        // and returns.
        tap(page.findViewById(R.id.module_common_text_text).findViewById(R.id.clickable_area));
        Activity filters = followPage(DeviceDACFilterActivity.class);
        RecyclerView list = filters.findViewById(R.id.filter_recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());
        tapText(list, "Slow roll-off, low latency");
        assertTrue(Screen.waitFor(() -> dac.filterMode() == 3, 3000));
        leave(filters);

        // The settings page is left and opened again, so every check below comes from the device's
        // read-back values and not from state kept by the page.
        leave(page);
        Activity again = openSettings();
        TextView filter = again.findViewById(R.id.module_common_text_text).findViewById(R.id.module_common_text_right_text);
        // The right-hand text of the filter row shows the chosen filter's name once the read-back
        // has arrived.
        assertTrue(Screen.waitFor(() -> string(R.string.device_filter_slow_ll).equals(filter.getText().toString()), 3000));
        assertTrue(selected(again, R.id.dynamic_option_layout_2, "Class-AB"));
        assertFalse(selected(again, R.id.dynamic_option_layout_2, "Class-H"));
        assertTrue(selected(again, R.id.dynamic_option_layout_3, string(R.string.device_out_put_height)));
        // The page shows balance as -12..+12, so tick 17 reads back as 5.
        assertTrue(Screen.waitFor(() -> balance(again).getProgress() == 5, 3000));
    }

    // ===== Rules =====

    @Test
    public void balanceStopsAt12EitherSide() {
        Activity page = openSettings();

        // A full-right drag lowers only channel 0, by the 12-step value, and leaves channel 1 at
        // 0.
        dragBalance(page, 1f);
        assertTrue(Screen.waitFor(() -> dac.soundControl(0) == 0xE800, 3000));
        assertEquals(0, dac.soundControl(1));
        leave(page);
        Activity right = openSettings();
        // Reopening confirms that the read-back maps to the +12 end of the control.
        assertTrue(Screen.waitFor(() -> balance(right).getProgress() == 12, 3000));

        // Going to the far left turns channel 1 down and puts channel 0 back to 0, so only one
        // side is ever lowered.
        dragBalance(right, 0f);
        assertTrue(Screen.waitFor(() -> dac.soundControl(1) == 0xE800, 3000));
        assertEquals(0, dac.soundControl(0));
        leave(right);
        Activity left = openSettings();
        assertTrue(Screen.waitFor(() -> balance(left).getProgress() == -12, 3000));
    }
}
