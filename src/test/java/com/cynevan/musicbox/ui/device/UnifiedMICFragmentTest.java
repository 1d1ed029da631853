/*
 * Drives the device microphone page for four USB device kinds. Each test checks that gain, switch
 * and save actions reach the device, and that a reopened page shows the values it reads back from
 * the device. Every test signs in against a CloudServer started once for the class, attaches a
 * device and opens the page from the device home; most grant the record permission first. The
 * gainText, switchOn and isOn helpers read or tap the page's controls by view id. The @Before hook
 * feeds Robolectric's AudioRecord a fixed waveform, so the input-level meter has a known reading.
 * Two rule tests cover the accepted gain range and a refused microphone permission.
 */
package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.ControlPageSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.*;
import static hosts.Screen.tap;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.base.view.ModuleCommonSwitch;
import com.cynevan.musicbox.manager.device.cb.MBAudioLevelManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.CxDevice;
import hosts.Kt1213Device;
import hosts.KtDevice;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/**
 * The microphone page by scheme: gain, switches and save reach the device, the page shows
 * what it reads back when reopened, and the input-level meter follows the microphone (Robolectric's
 * AudioRecord fed with samples of amplitude 1000, a level of 120).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class UnifiedMICFragmentTest {

    // Started once before the class and shut down after it, so each test's own state lives in the
    // attached devices and sign-in, which @Before resets.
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
        // Clears attached devices and signs out before each test, so a device attached by one test
        // is not present in the next.
        UsbDevices.reset();
        signedOut();
        // Alternates +1000 and -1000 on every sample, a square wave of amplitude 1000 with zero
        // mean. The tests below expect the meter to read level 120 from it. It fills exactly size
        // samples from offset and reports all of them read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = (short) (i % 2 == 0 ? 1000 : -1000);
                }
                return size;
            }
        });
    }

    @After
    public void close() {
        closePages();
        closeAll();
    }

    // Tests that skip this grant make the page ask for RECORD_AUDIO at runtime, which
    // refusedMicrophoneLeavesTheMeterIdle relies on.
    private static void microphoneAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static String gainText(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_gain_value)).getText().toString();
    }

    private static void switchOn(Activity page, int id) {
        // Taps the clickableArea view nested inside the switch layout with the given id, not the
        // outer switch view.
        tap(page.findViewById(id).findViewById(R.id.clickableArea));
    }

    private static boolean isOn(Activity page, int id) {
        return ((ModuleCommonSwitch) page.findViewById(id)).getSwitchState();
    }

    @Test
    public void cbGainMonitorAndMeter() {
        microphoneAllowed();
        signedIn(server, "mic-cb@example.org");
        CbDevice dac = UsbDevices.attach(21);
        connected(dac);
        DeviceHomeActivity home = home(R.id.item_mic);
        DeviceDefaultActivity page = openPage(home, R.id.item_mic, DeviceDefaultActivity.class);
        View meter = page.findViewById(R.id.micpb_left);
        // The expected meter value is the level as a percentage of 168: 120 * 100 / 168 is 71 in
        // integer division. The 5 s wait covers the recorder starting up.
        assertTrue("meter at 120 dB", Screen.waitFor(() -> meter(meter) == 120 * 100 / 168, 5000));

        View bar = page.findViewById(R.id.vsb_adc_offset);
        // Touches the bar at step 20 of 30; the bar starts at -15 dB at step 0, so step 20 maps to
        // 20 - 15 = 5 dB, as the next asserts check.
        touch(bar, bar.getWidth() / 2f, verticalY(bar, 20, 30));
        assertTrue(Screen.waitFor(() -> dac.adcOffset() == 5f, 3000));
        assertEquals("5 dB", gainText(page));
        // The meter adds the gain offset to the input level: 120 + 5 = 125, and 125 * 100 / 168 is
        // 74.
        assertTrue(Screen.waitFor(() -> meter(meter) == 125 * 100 / 168, 3000));
        switchOn(page, R.id.module_monitor_switch);
        assertTrue(Screen.waitFor(() -> dac.monitor() == 1, 3000));
        // Counts flash saves before tapping Save, so the wait looks for a new write rather than
        // one made while connecting.
        int saves = dac.writes(CbDevice.CMD_SAVE_FLASH);
        tap(page, R.id.btn_save);
        assertTrue(Screen.waitFor(() -> dac.writes(CbDevice.CMD_SAVE_FLASH) > saves, 3000));

        leave(page);
        // Leaving the page is expected to stop the recorder in the MBAudioLevelManager singleton
        // before the page is opened again.
        assertTrue("microphone released", Screen.waitFor(() -> !MBAudioLevelManager.getInstance().isAudioRecordRunning(), 3000));
        DeviceDefaultActivity again = openPage(home, R.id.item_mic, DeviceDefaultActivity.class);
        // The reopened page fills its controls from the device: the gain label, progress 20 and
        // the monitor switch all come back as they were set.
        assertTrue(Screen.waitFor(() -> "5 dB".equals(gainText(again)), 3000));
        assertEquals(20, ((android.widget.SeekBar) again.findViewById(R.id.vsb_adc_offset)).getProgress());
        assertTrue(Screen.waitFor(() -> isOn(again, R.id.module_monitor_switch), 3000));
    }

    @Test
    public void ktGainStepSavedWithMonitor() {
        microphoneAllowed();
        signedIn(server, "mic-kt@example.org");
        KtDevice kt = UsbDevices.attach(30);
        connected(kt);
        DeviceHomeActivity home = home(R.id.item_mic);
        DeviceKTDefaultActivity page = openPage(home, R.id.item_mic, DeviceKTDefaultActivity.class);
        // Gives the page time to read the device before the gain is changed.
        Screen.settle(500);

        // On this page the gain label opens a picker dialog of fixed dB steps instead of a slider,
        // and the latest dialog is that picker.
        tap(page, R.id.tv_gain_value);
        Dialog picker = ShadowDialog.getLatestDialog();
        tapText(picker.getWindow().getDecorView(), "18dB");
        tap(picker.findViewById(R.id.tv_type_ok));
        // Right after picking, the label keeps the picker's "18dB" text; once the page is reopened
        // and has read the device, it shows "18 dB" with a space.
        assertEquals("18dB", gainText(page));
        tap(page, R.id.btn_save);
        // Both the gain write and at least one save must land, since Save was tapped after the
        // gain was set.
        assertTrue(Screen.waitFor(() -> kt.adcGainDb() == 18 && kt.saves() > 0, 3000));
        switchOn(page, R.id.module_monitor_switch);
        assertTrue(Screen.waitFor(() -> kt.monitor() == 1, 3000));

        leave(page);
        DeviceKTDefaultActivity again = openPage(home, R.id.item_mic, DeviceKTDefaultActivity.class);
        assertTrue(Screen.waitFor(() -> "18 dB".equals(gainText(again)), 3000));
        // This bar shows 18 dB as progress 3, so its steps differ from the -15 to 15 scale of
        // vsb_adc_offset.
        assertEquals(3, ((android.widget.SeekBar) again.findViewById(R.id.kt_adc_offset)).getProgress());
        assertTrue(Screen.waitFor(() -> isOn(again, R.id.module_monitor_switch), 3000));
    }

    @Test
    public void cxMicrophoneOffsetSavedToTheAdc() {
        microphoneAllowed();
        signedIn(server, "mic-cx@example.org");
        TabBarActivity tabs = launch();
        // Unlike the other tests, this one makes no connected call: the device is reached through
        // the add button, the scan list and a granted USB permission answer.
        CxDevice cx = UsbDevices.attach(27, false);
        assertTrue(Screen.waitFor(() -> tabs.findViewById(R.id.device_add_floating_button).isShown(), 5000));
        tap(tabs, R.id.device_add_floating_button);
        DeviceScanActivity scan = follow(DeviceScanActivity.class);
        assertTrue(shows(scan, "CX31993 Demo DAC", 5000));
        tapText(scan.getWindow().getDecorView(), "CX31993 Demo DAC");
        UsbDevices.answerPermission(true);
        DeviceHomeActivity home = follow(DeviceHomeActivity.class, 5000);
        assertTrue(Screen.waitFor(() -> home.findViewById(R.id.item_mic).isShown(), 5000));
        DeviceDefaultActivity page = openPage(home, R.id.item_mic, DeviceDefaultActivity.class);

        View bar = page.findViewById(R.id.vsb_adc_offset);
        // Step 9 of 30 on the -15 to 15 bar gives 9 - 15 = -6 dB.
        touch(bar, bar.getWidth() / 2f, verticalY(bar, 9, 30));
        assertTrue(Screen.waitFor(() -> cx.micOffsetDb() == -6f, 3000));
        assertEquals("-6 dB", gainText(page));
        tap(page, R.id.btn_save);
        // Exactly one ADC save is expected, so a single tap on Save must write once.
        assertTrue(Screen.waitFor(() -> cx.adcSaves() == 1, 3000));

        leave(page);
        DeviceDefaultActivity again = openPage(home, R.id.item_mic, DeviceDefaultActivity.class);
        assertTrue(Screen.waitFor(() -> "-6 dB".equals(gainText(again)), 3000));
    }

    @Test
    public void kt1213GainAndNoiseReductionSavedFromTheTitleBar() {
        microphoneAllowed();
        signedIn(server, "mic-kt1213@example.org");
        Kt1213Device kt = UsbDevices.attach(26);
        connected(kt);
        DeviceHomeActivity home = home(R.id.tv_sound_mode_mic);
        // This device's microphone controls sit on DeviceControlsActivity, reached from the
        // sound-mode mic entry rather than item_mic.
        DeviceControlsActivity page = openPage(home, R.id.tv_sound_mode_mic, DeviceControlsActivity.class);
        Screen.settle(500);

        View bar = page.findViewById(R.id.kt1213_vsb_main_mic);
        // Step 21 of 30 gives 21 - 15 = 6, which the label shows with a sign and one decimal as
        // +6.0dB.
        touch(bar, bar.getWidth() / 2f, verticalY(bar, 21, 30));
        assertTrue(Screen.waitFor(() -> kt.adcGain() == 6, 3000));
        TextView volume = page.findViewById(R.id.kt1213_mic_current_volume);
        assertEquals("+6.0dB", volume.getText().toString());
        tap(page, R.id.enc_switch_image);
        // The switch tap sends the TAG_AINS parameter; the null check keeps the wait from failing
        // before any value for that tag has arrived.
        assertTrue(Screen.waitFor(() -> kt.params(Kt1213Device.TAG_AINS) != null && kt.params(Kt1213Device.TAG_AINS)[0] == 1, 3000));
        // Saving on this page comes from the title bar's right view rather than btn_save, and the
        // page confirms it with the saved-to-device text.
        tap(page.titleBar.getRightView());
        assertTrue(Screen.waitFor(() -> kt.saves() == 1, 3000));
        assertTrue(shows(page, string(R.string.kt1213_saved_to_device), 3000));

        leave(page);
        DeviceControlsActivity again = openPage(home, R.id.tv_sound_mode_mic, DeviceControlsActivity.class);
        TextView shown = again.findViewById(R.id.kt1213_mic_current_volume);
        assertTrue(Screen.waitFor(() -> "+6.0dB".equals(shown.getText().toString()), 3000));
        ImageView enc = again.findViewById(R.id.enc_switch_image);
        // The switch is an ImageView, so its state is read from the resource its drawable was
        // created from.
        assertTrue(Screen.waitFor(() -> shadowOf(enc.getDrawable()).getCreatedFromResId() == R.drawable.ic_switch_on, 3000));
    }

    // ===== Rules =====

    @Test
    public void gainOutsideMinus15To15IsRefused() {
        microphoneAllowed();
        signedIn(server, "mic-range@example.org");
        CbDevice dac = UsbDevices.attach(21);
        connected(dac);
        DeviceDefaultActivity page = openPage(home(R.id.item_mic), R.id.item_mic, DeviceDefaultActivity.class);
        Screen.settle(500);
        // Baseline count of offset writes, so the test can show that a refused entry writes
        // nothing.
        int offsets = dac.writes(CbDevice.CMD_ADC_OFFSET);

        // Tapping the gain label opens a numeric keypad dialog; keys 1 then 6 enter 16, one past
        // the 15 limit.
        tap(page, R.id.tv_gain_value);
        Dialog number = ShadowDialog.getLatestDialog();
        tap(number.findViewById(R.id.tv_key_1));
        tap(number.findViewById(R.id.tv_key_6));
        tap(number.findViewById(R.id.tv_key_ok));
        // A refused value keeps the dialog open with the invalid-input text and sends no offset to
        // the device.
        assertTrue(number.isShowing());
        assertTrue(Screen.texts(number.getWindow().getDecorView()).toString().contains(string(R.string.device_invalid_input)));
        assertEquals(offsets, dac.writes(CbDevice.CMD_ADC_OFFSET));

        // Deleting the last digit leaves 1, which is in range, so OK closes the dialog and writes
        // 1 dB.
        tap(number.findViewById(R.id.imv_delete));
        tap(number.findViewById(R.id.tv_key_ok));
        assertFalse(number.isShowing());
        assertTrue(Screen.waitFor(() -> dac.adcOffset() == 1f, 3000));
        assertEquals("1 dB", gainText(page));

        tap(page, R.id.tv_gain_value);
        number = ShadowDialog.getLatestDialog();
        tap(number.findViewById(R.id.tv_key_1));
        tap(number.findViewById(R.id.tv_key_5));
        // Keys 1, 5 and then the negative key give -15, the lowest accepted value, so the sign key
        // works after the digits.
        tap(number.findViewById(R.id.tv_key_negative));
        tap(number.findViewById(R.id.tv_key_ok));
        assertTrue(Screen.waitFor(() -> dac.adcOffset() == -15f, 3000));
        assertEquals("-15 dB", gainText(page));
    }

    @Test
    public void refusedMicrophoneLeavesTheMeterIdle() {
        // No microphoneAllowed call here, so opening the page raises a RECORD_AUDIO request that
        // the test answers itself.
        signedIn(server, "mic-denied@example.org");
        CbDevice dac = UsbDevices.attach(21);
        connected(dac);
        DeviceDefaultActivity page = openPage(home(R.id.item_mic), R.id.item_mic, DeviceDefaultActivity.class);

        assertTrue(Screen.waitFor(() -> shadowOf(page).getLastRequestedPermission() != null, 3000));
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The request is only recorded by the shadow, so the test delivers the denial through
        // onRequestPermissionsResult using the request's own code.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(shows(page, string(R.string.no_record_permission_forever), 1000));
        Screen.settle(500);
        assertFalse(MBAudioLevelManager.getInstance().isAudioRecordRunning());
        // With no recorder running, the meter stays at 1, its idle reading.
        assertEquals(1, meter(page.findViewById(R.id.micpb_left)));
    }
}
