/*
 * Runs the DAH8972 screens against a Dah8972Peripheral over the BleBench harness. Before each test
 * the bench is reset, the test signs in to a CloudServer shared by the class, and the peripheral
 * is powered on. Dah8972BleManager must then report a connection within 10 s. home() opens the
 * device home by name and address, and effects() continues from the custom card to the preset
 * lists. Asserts read the peripheral's live settings, its flash copy, and its DAC and ADC save
 * counters.
 */
package com.cynevan.musicbox.ui.device.dah8972;

import static com.cynevan.musicbox.ui.device.DeviceSteps.closeAll;
import static com.cynevan.musicbox.ui.device.DeviceSteps.follow;
import static com.cynevan.musicbox.ui.device.DeviceSteps.open;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.device.DeviceControlsActivity;
import com.cynevan.musicbox.ui.device.DeviceHomeActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import hosts.BleBench;
import hosts.CloudServer;
import hosts.Dah8972Peripheral;
import hosts.Screen;

/**
 * The DAH8972 jobs on its stand-in: title, sound modes, microphone, effects
 * and the parameter editor.
 */
@RunWith(RobolectricTestRunner.class)
public class Dah8972JobsTest {

    private static CloudServer server;
    private Dah8972Peripheral dah;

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
    public void connect() {
        BleBench.idle();
        BleBench.phoneReady();
        signedIn(server, "dah8972@example.com");
        dah = new Dah8972Peripheral();
        dah.powerOn();
        Dah8972BleManager.getInstance().connect(RuntimeEnvironment.getApplication(), dah.address);
        // Each test starts only once the manager reports a connection, so the screens open on a
        // connected device.
        assertTrue(Screen.waitFor(() -> Dah8972BleManager.getInstance().isConnected(), 10000));
    }

    @After
    public void close() {
        closeAll();
        BleBench.idle();
    }

    private DeviceHomeActivity home() {
        DeviceHomeActivity home = open(DeviceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceHomeActivity.class)
                        .putExtra("device_name", dah.name).putExtra("device_id", dah.address));
        // Waiting for the sound-mode section to show keeps taps from landing before the page has
        // drawn it.
        assertTrue(Screen.waitFor(() -> home.findViewById(R.id.dah8972_sound_mode_section).isShown(), 10000));
        return home;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown view with this id, or null. */
    private static View shown(View root, int id) {
        // findViewById returns the first view with an id even when it is hidden. This search
        // returns null for a hidden root and skips hidden subtrees, so it finds only a visible
        // match, depth first.
        if (!root.isShown()) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device home's title shows the battery and link mode the device reports. */
    @Test
    public void titleShowsBatteryAndMode() {
        // Battery 45 is shown as "45%" and connection mode 2 as "2.4G"; the name label shows the
        // peripheral's name.
        dah.battery = 45;
        dah.connectionMode = 2;
        DeviceHomeActivity home = home();

        assertTrue(Screen.waitFor(() -> "45%".equals(text(home, R.id.battery_value)), 10000));
        assertEquals("2.4G", text(home, R.id.dah8972_connection_mode));
        assertEquals(dah.name, text(home, R.id.dah8972_device_name));
    }

    /** A preset card switches the device's EQ mode; the custom card opens the effect lists. */
    @Test
    public void soundModeCardsSwitchTheDevice() {
        DeviceHomeActivity home = home();
        View section = home.findViewById(R.id.dah8972_sound_mode_section);

        tap(section.findViewById(R.id.dah8972_sound_mode_cinema));
        // The cinema card sets EQ mode 3 on the device; the custom card opens the controls page on
        // its EQ tab.
        assertTrue(Screen.waitFor(() -> dah.settings().eqMode == 3, 10000));
        tap(section.findViewById(R.id.dah8972_sound_mode_custom));
        DeviceControlsActivity controls = follow(DeviceControlsActivity.class, 10000);
        assertEquals(R.id.device_default_tab_eq, controls.getIntent().getIntExtra("selectedTab", 0));
    }

    /** The microphone page shows the device's gain; gain and monitor changes are saved to the device. */
    @Test
    public void micPageSetsAndSavesTheMicrophone() {
        // A raw micGain of 20 is shown as "5dB", 15 below the raw value.
        dah.change(s -> s.micGain = 20);
        DeviceHomeActivity home = home();
        tap(home.findViewById(R.id.dah8972_sound_mode_section).findViewById(R.id.dah8972_sound_mode_mic));
        DeviceControlsActivity controls = follow(DeviceControlsActivity.class, 10000);
        assertTrue(Screen.waitFor(() -> "5dB".equals(text(controls, R.id.dah8972_mic_current_volume)), 10000));

        View slider = controls.findViewById(R.id.dah8972_mic_gain_seekbar);
        // The slider's track runs from 11/333 to 322/333 of the width inside the padding, and
        // sliding 25/30 of the way along it sets raw gain 25.
        float usable = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float left = slider.getPaddingLeft() + 11 * usable / 333f;
        float right = slider.getPaddingLeft() + 322 * usable / 333f;
        BleBench.slideTo(slider, left + (right - left) * 25 / 30f);
        tap(controls.findViewById(R.id.dah8972_monitor_switch));
        assertTrue(Screen.waitFor(() -> dah.settings().micGain == 25 && dah.settings().monitor == 1, 10000));
        // Gain and monitor reach the device live but are not saved: there is no ADC save until the
        // title bar's right view is tapped.
        assertEquals(0, dah.adcSaves());

        tap(((com.hjq.bar.TitleBar) controls.findViewById(R.id.titlebar)).getRightView());
        assertTrue(Screen.waitFor(() -> dah.adcSaves() == 1, 10000));
        // Once saved, flash holds raw gain 25 and monitor on.
        assertEquals(25, dah.flash().micGain);
        assertEquals(1, dah.flash().monitor);
    }

    private DeviceControlsActivity effects() {
        DeviceHomeActivity home = home();
        tap(home.findViewById(R.id.dah8972_sound_mode_section).findViewById(R.id.dah8972_sound_mode_custom));
        DeviceControlsActivity controls = follow(DeviceControlsActivity.class, 10000);
        // Waiting for the Cinema card's text makes sure the preset lists are drawn before a card
        // is tapped.
        assertTrue(Screen.waitFor(() -> Screen.findText(controls.getWindow().getDecorView(), "Cinema") != null, 10000));
        return controls;
    }

    /** A preset is auditioned on the device, and another is saved to its flash. */
    @Test
    public void presetEffectsAreAuditionedAndSaved() {
        DeviceControlsActivity controls = effects();
        View root = controls.getWindow().getDecorView();

        tap(BleBench.inCard(root, "Cinema", R.id.layout_audition));
        // Auditioning Cinema sets DAC tag 2 with EQ mode 0 and a 10-band EQ whose first band is 4
        // dB.
        assertTrue(Screen.waitFor(() -> dah.settings().dacTag == 2, 10000));
        Dah8972Peripheral.Settings cinema = dah.settings();
        assertEquals(0, cinema.eqMode);
        assertEquals(10, cinema.audioEq.size());
        assertEquals(4f, cinema.audioEq.get(0).gainDb, 0.01f);

        tap(BleBench.inCard(root, "Game", R.id.layout_save));
        // Saving Game writes both the DAC and ADC parts, once each, and flash then holds tag 3
        // with a 2 dB first band.
        assertTrue(Screen.waitFor(() -> dah.dacSaves() == 1 && dah.adcSaves() == 1, 10000));
        Dah8972Peripheral.Settings saved = dah.flash();
        assertEquals(3, saved.dacTag);
        assertEquals(0, saved.eqMode);
        assertEquals(2f, saved.audioEq.get(0).gainDb, 0.01f);
    }

    /** A preset's parameters are edited on the device and saved to its flash. */
    @Test
    public void parameterEditorSetsAndSavesTheDevice() {
        // DAC gain starts at 8, so the plus press has a known result of 9.
        dah.change(s -> s.dacGain = 8);
        DeviceControlsActivity controls = effects();
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        Screen.tapText(controls.getWindow().getDecorView(), "Cinema");
        DeviceDah8972ParamsActivity editor = follow(DeviceDah8972ParamsActivity.class, 10000);
        assertTrue(Screen.waitFor(() -> dah.settings().dacTag == 2 && dah.settings().audioEq.size() == 10, 10000));
        View root = editor.getWindow().getDecorView();

        tap(editor.findViewById(R.id.dah8972_tab_next));
        // shown() picks the kt1213_row_plus view on the tab now visible, and the press raises DAC
        // gain from 8 to 9.
        BleBench.press(shown(root, R.id.kt1213_row_plus));
        assertTrue(Screen.waitFor(() -> dah.settings().dacGain == 9, 10000));
        tap(editor.findViewById(R.id.dah8972_tab_next));
        tap(editor.findViewById(R.id.dah8972_tab_next));
        // Two more next taps reach the algorithm tab, where DRC gives effectAlgorithm 2; two
        // further taps reach the latency tab, where the game choice gives latencyMode 1.
        Screen.tapText(root, editor.getString(R.string.dah8972_effect_algo_drc));
        tap(editor.findViewById(R.id.dah8972_tab_next));
        tap(editor.findViewById(R.id.dah8972_tab_next));
        Screen.tapText(root, editor.getString(R.string.dah8972_latency_game));
        assertTrue(Screen.waitFor(() -> dah.settings().effectAlgorithm == 2 && dah.settings().latencyMode == 1, 10000));

        tap(editor.findViewById(R.id.save_eq_btn));
        // One DAC save puts every edit into flash, alongside the tag 2 and 4 dB first band of the
        // Cinema preset the editor opened with.
        assertTrue(Screen.waitFor(() -> dah.dacSaves() == 1, 10000));
        Dah8972Peripheral.Settings saved = dah.flash();
        assertEquals(9, saved.dacGain);
        assertEquals(2, saved.effectAlgorithm);
        assertEquals(1, saved.latencyMode);
        assertEquals(2, saved.dacTag);
        assertEquals(4f, saved.audioEq.get(0).gainDb, 0.01f);
    }
}
