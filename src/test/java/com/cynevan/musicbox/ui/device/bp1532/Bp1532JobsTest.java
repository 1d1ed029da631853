/*
 * Runs the BP1532 screens against a Bp1532Peripheral over the BleBench Bluetooth harness. Each
 * test checks what a tap changes in the peripheral's live settings or in its flash copy. Before
 * each test the bench is reset and the test signs in to a CloudServer shared by the class. The
 * peripheral is then powered on, and Bp1532BleManager must report a connection. home() opens the
 * device home by the peripheral's name and address, and effects() continues from the original card
 * to the effect lists. The custom-effect test reads its result from the cloud's effect records as
 * well as the device.
 */
package com.cynevan.musicbox.ui.device.bp1532;

import static com.cynevan.musicbox.ui.device.DeviceSteps.closeAll;
import static com.cynevan.musicbox.ui.device.DeviceSteps.follow;
import static com.cynevan.musicbox.ui.device.DeviceSteps.open;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cb.MBAudioLevelManager;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

import hosts.BleBench;
import hosts.Bp1532Peripheral;
import hosts.CloudServer;
import hosts.EffectRoutes;
import hosts.Screen;

/** The BP1532 jobs on its stand-in: sound modes, microphone, effects and the effect editor. */
@RunWith(RobolectricTestRunner.class)
public class Bp1532JobsTest {

    /**
     * Shared by the class; the editor test looks up the saved custom effect through this server.
     */
    private static CloudServer server;
    private Bp1532Peripheral bp;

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
        signedIn(server, "bp1532@example.com");
        bp = new Bp1532Peripheral();
        bp.powerOn();
        Bp1532BleManager.getInstance().connect(RuntimeEnvironment.getApplication(), bp.address);
        // Tests start only after the manager reports a connection, waiting up to 10 s, so each
        // screen opens on a connected device.
        assertTrue(Screen.waitFor(() -> Bp1532BleManager.getInstance().isConnected(), 10000));
    }

    @After
    public void close() {
        closeAll();
        BleBench.idle();
    }

    private DeviceHomeActivity home() {
        // The home page is given these two extras: the peripheral's name, and its address as the
        // device id.
        DeviceHomeActivity home = open(DeviceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceHomeActivity.class)
                        .putExtra("device_name", bp.name).putExtra("device_id", bp.address));
        // Waiting for the sound-mode section to show keeps taps from landing before the page has
        // drawn it.
        assertTrue(Screen.waitFor(() -> home.findViewById(R.id.bp1532_sound_mode_section).isShown(), 10000));
        return home;
    }

    /** A sound-mode card switches the device's mode; "original" then opens the effect lists. */
    @Test
    public void soundModeCardsSwitchTheDevice() {
        DeviceHomeActivity home = home();
        View section = home.findViewById(R.id.bp1532_sound_mode_section);

        tap(section.findViewById(R.id.tv_sound_mode_game));
        // The game card sets slot 2 and the original card slot 0; original also opens the controls
        // page on its EQ tab.
        assertTrue(Screen.waitFor(() -> bp.settings().slot == 2, 10000));
        tap(section.findViewById(R.id.tv_sound_mode_original));
        assertTrue(Screen.waitFor(() -> bp.settings().slot == 0, 10000));
        DeviceControlsActivity controls = follow(DeviceControlsActivity.class, 10000);
        // getIntExtra falls back to 0, so a missing selectedTab extra fails this comparison.
        assertEquals(R.id.device_default_tab_eq, controls.getIntent().getIntExtra("selectedTab", 0));
    }

    /** The microphone page shows the device's gain and a drag sets a new one, while the phone's microphone level runs. */
    @Test
    public void micPageReadsAndSetsTheGain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // Fills every requested sample with 1000 and reports all of them read.
                Arrays.fill(audioData, offset, offset + size, (short) 1000);
                return size;
            }
        });
        // The level meter is set up once per app run, as a microphone page seen earlier leaves it.
        MBAudioLevelManager.getInstance().init(RuntimeEnvironment.getApplication());
        // A gain of -5 dB on a bar of 24 steps that starts at -12 dB shows as progress -5 + 12 =
        // 7.
        bp.change(s -> s.micGainDb = -5);
        DeviceHomeActivity home = home();
        tap(home.findViewById(R.id.bp1532_sound_mode_section).findViewById(R.id.tv_sound_mode_mic));
        DeviceControlsActivity controls = follow(DeviceControlsActivity.class, 10000);
        // Together with the init call above, the page must start the level recorder once it opens.
        assertTrue(Screen.waitFor(() -> MBAudioLevelManager.getInstance().isAudioRecordRunning(), 3000));
        SeekBar gain = controls.findViewById(R.id.bp1532_mic_gain_seekbar);
        assertTrue(Screen.waitFor(() -> gain.getProgress() == 7, 10000));

        // Sliding to step 18 of 24 gives 18 - 12 = 6 dB, shown as +6.0dB.
        BleBench.slide(gain, 18 / 24f);
        assertTrue(Screen.waitFor(() -> bp.settings().micGainDb == 6, 10000));
        assertEquals("+6.0dB", ((android.widget.TextView) controls.findViewById(R.id.bp1532_mic_current_volume)).getText().toString());
    }

    private DeviceControlsActivity effects() {
        DeviceHomeActivity home = home();
        tap(home.findViewById(R.id.bp1532_sound_mode_section).findViewById(R.id.tv_sound_mode_original));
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

        // Audition applies the Cinema preset live: slot 2, spatial audio and virtual bass on, and
        // 4 dB in the band read by bandGainDb(2, 0).
        tap(BleBench.inCard(root, "Cinema", R.id.layout_audition));
        assertTrue(Screen.waitFor(() -> bp.settings().spatialAudioOn, 10000));
        Bp1532Peripheral.Settings cinema = bp.settings();
        assertEquals(2, cinema.slot);
        assertTrue(cinema.virtualBassOn);
        assertEquals(4.0, cinema.bandGainDb(2, 0), 0.01);

        // Saving Game writes to flash, so these asserts read flash(): slot 3, game mode on at
        // level 2, and spatial audio off even though the Cinema audition had turned it on.
        tap(BleBench.inCard(root, "Game", R.id.layout_save));
        assertTrue(Screen.waitFor(() -> bp.flashSaves() == 1, 10000));
        Bp1532Peripheral.Settings saved = bp.flash();
        assertEquals(3, saved.slot);
        assertTrue(saved.gameModeOn);
        assertEquals(2, saved.gameModeLevel);
        assertTrue(!saved.spatialAudioOn);
    }

    /** An edited preset is saved as a custom effect, in the cloud and in a device slot. */
    @Test
    public void editedEffectIsSavedAsCustom() {
        DeviceControlsActivity controls = effects();
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        Screen.tapText(controls.getWindow().getDecorView(), "Game");
        DeviceBP1532EQSettingActivity editor = follow(DeviceBP1532EQSettingActivity.class, 10000);
        // Tapping the Game card opens the editor and applies Game to the device before any edit is
        // made.
        assertTrue(Screen.waitFor(() -> bp.settings().gameModeOn && bp.settings().slot == 3, 10000));
        View root = editor.getWindow().getDecorView();

        // Two next taps reach the tab with the game level, where choosing high sets level 3.
        tap(editor.findViewById(R.id.bp1532_tab_next));
        tap(editor.findViewById(R.id.bp1532_tab_next));
        Screen.tapText(root, editor.getString(R.string.bp1532_game_level_high));
        assertTrue(Screen.waitFor(() -> bp.settings().gameModeLevel == 3, 10000));

        tap(editor.findViewById(R.id.save_eq_btn));
        // The name field is the first shown EditText under the editor's root, found by editTextIn.
        EditText name = editTextIn(root);
        name.setText("My game");
        Screen.tapText(root, editor.getString(R.string.ok));
        CloudServer.User user = server.user("bp1532@example.com");
        assertTrue(Screen.waitFor(() -> bp.flashSaves() == 1, 10000));
        EffectRoutes.Effect custom = EffectRoutes.of(server).customEffects(user).get(0);
        assertEquals("My game", custom.nameEn);
        // The cloud record keeps game value 2 while flash holds level 3, and the custom effect's
        // tag equals the slot it was saved into.
        assertEquals(2, custom.params.get("game").get("value").getAsInt());
        Bp1532Peripheral.Settings saved = bp.flash();
        assertEquals((int) custom.tag, saved.slot);
        assertEquals(3, saved.gameModeLevel);
        // After the save, the editor finishes itself.
        assertTrue(Screen.waitFor(editor::isFinishing, 3000));
    }

    /**
     * Depth-first search that returns the first shown EditText, or null if there is none.
     * EditTexts that are not shown are passed over, but the search still enters every ViewGroup.
     */
    private static EditText editTextIn(View v) {
        if (v instanceof EditText && v.isShown()) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = editTextIn(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
