/*
 * Drives the multi-effect page in Robolectric against a CbDevice attached through UsbDevices and a
 * CloudServer shared by the whole class. It taps switches and buttons, drags ModuleSeeBars and
 * types angles into a dialog, then polls the device's getters with Screen.waitFor until they
 * match. Each test gets a fresh attach, sign-in and home activity in plugged, and its pages are
 * closed in close. The helpers read the page back: seeBar finds a bar through its container,
 * switchShowsOn checks which drawable the switch shows, and angle reads a label's text.
 */
package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.ControlPageSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.*;
import static hosts.Screen.tap;
import static hosts.Screen.findText;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.view.ModuleSeeBar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/**
 * The CB1300 multi-effect page: reverb, 3D mode and speaker angles reach the device, the
 * page shows them read back when reopened, and "restore defaults" puts the device's defaults back.
 * SL is the page's channel 1, which the CB1300 keeps as its channel 6.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class MultiEffectFragmentTest {

    // Static because startCloud starts it once before any test and stopCloud shuts it down after
    // the last one.
    private static CloudServer server;
    private CbDevice dac;
    private DeviceHomeActivity home;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    // Resetting USB and signing out first keeps devices and sessions from earlier tests out;
    // attach has to run before connected because connected takes the returned device.
    @Before
    public void plugged() {
        UsbDevices.reset();
        signedOut();
        signedIn(server, "multi@example.org");
        dac = UsbDevices.attach(21);
        connected(dac);
        home = home(R.id.item_multi);
    }

    @After
    public void close() {
        closePages();
        closeAll();
    }

    private Activity openMulti() {
        Activity page = openPage(home, R.id.item_multi, DeviceDefaultActivity.class);
        // Settling for 500 ms lets the page finish opening before a test taps or asserts on it.
        Screen.settle(500);
        return page;
    }

    /** The n-th ModuleSeeBar of the page: 0 reverb level, 1 3D gain. */
    private static ModuleSeeBar seeBar(Activity page, int n) {
        // Any n other than 0 picks the gain container, so only 0 and 1 make sense.
        int container = n == 0 ? R.id.reverb_seekbar_container : R.id.gain_seekbar_container;
        return (ModuleSeeBar) ((ViewGroup) page.findViewById(container)).getChildAt(0);
    }

    private static boolean switchShowsOn(Activity page, int id) {
        ImageView v = page.findViewById(id);
        // The switch state is read from the resource id its drawable was created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.ic_switch_on;
    }

    private static String angle(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps an angle, types the value and confirms; returns the dialog. */
    private static Dialog enterAngle(Activity page, int id, String value) {
        tap(page, id);
        // The latest dialog is taken to be the one the tap opened, so callers must tap an angle
        // that opens one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_angle)).setText(value);
        tap(dialog.findViewById(R.id.btn_confirm));
        return dialog;
    }

    @Test
    public void reverb3DAndAnglesReachTheDeviceAndRestoreDefaults() {
        Activity page = openMulti();

        tap(page, R.id.reverb_switch_image);
        assertTrue(Screen.waitFor(() -> dac.reverbOn(), 3000));
        ModuleSeeBar level = seeBar(page, 0);
        // seeBarX(level, 7, 0, 9) gives the x for value 7 on a 0 to 9 bar; half the height keeps
        // the touch inside the bar.
        touch(level, seeBarX(level, 7, 0, 9), level.getHeight() / 2f);
        // Checking reverbOn together with the level shows that dragging the bar does not switch
        // reverb off.
        assertTrue(Screen.waitFor(() -> dac.reverbLevel() == 7 && dac.reverbOn(), 3000));

        tap(page, R.id.mode_switch_image);
        assertTrue(Screen.waitFor(() -> dac.threeDOn(), 3000));
        tapText(page.findViewById(R.id.button_container), "Music");
        assertTrue(Screen.waitFor(() -> dac.threeDType() == 1, 3000));
        ModuleSeeBar gain = seeBar(page, 1);
        touch(gain, seeBarX(gain, 3, 0, 4), gain.getHeight() / 2f);
        // Bar value 3 on a 0 to 4 bar becomes device gain 3 - 4 = -1.
        assertTrue(Screen.waitFor(() -> dac.threeDGain() == -1, 3000));
        enterAngle(page, R.id.et_sl_angle, "300");
        assertTrue(Screen.waitFor(() -> dac.soundPosition(6) == 300, 3000));
        assertEquals("300", angle(page, R.id.et_sl_angle));

        leave(page);
        Activity again = openMulti();
        assertTrue(switchShowsOn(again, R.id.reverb_switch_image));
        assertEquals(7f, seeBar(again, 0).getProgress(), 0f);
        assertTrue(switchShowsOn(again, R.id.mode_switch_image));
        Button music = (Button) findText(again.findViewById(R.id.button_container), "Music");
        // A selected 3D type button shows white text.
        assertEquals(Color.WHITE, music.getCurrentTextColor());
        assertEquals(3f, seeBar(again, 1).getProgress(), 0f);
        assertEquals("300", angle(again, R.id.et_sl_angle));

        // The first tap asks to restore and the second confirms it.
        tapText(again.getWindow().getDecorView(), string(R.string.multi_effect_restore_default));
        tapText(again.getWindow().getDecorView(), string(R.string.device_factory_reset_yes));
        // Only the toast is awaited, so the device must already hold its defaults when the success
        // toast appears.
        assertTrue(Screen.waitFor(() -> string(R.string.multi_effect_restore_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(dac.reverbOn());
        assertEquals(0, dac.reverbLevel());
        assertFalse(dac.threeDOn());
        assertEquals(-2, dac.threeDGain());
        assertEquals(0, dac.threeDType());
        assertEquals(270, dac.soundPosition(6));
        // The angle label is polled, because it can update after the toast has appeared.
        assertTrue(Screen.waitFor(() -> "270".equals(angle(again, R.id.et_sl_angle)), 3000));
        assertFalse(switchShowsOn(again, R.id.reverb_switch_image));
        assertEquals(0f, seeBar(again, 0).getProgress(), 0f);
        // Default gain -2 shows as bar value 2, the same -2 offset as before.
        assertEquals(2f, seeBar(again, 1).getProgress(), 0f);
    }

    // ===== Rules =====

    @Test
    public void anglesTakeOnly0To359AndOnlyWith3DOn() {
        Activity page = openMulti();
        // Counting earlier position writes lets the later check ignore whatever the page wrote
        // while opening.
        int positions = dac.writes(CbDevice.CMD_SOUND_POSITION);

        // 3D off: the angles are locked.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(page, R.id.et_l_angle);
        // If the latest dialog is unchanged, the tap opened nothing.
        assertEquals(before, ShadowDialog.getLatestDialog());

        tap(page, R.id.mode_switch_image);
        // 360 is one past the allowed range, so the dialog stays open and nothing is written.
        Dialog dialog = enterAngle(page, R.id.et_l_angle, "360");
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        // Settling lets any write arrive before the count is compared.
        Screen.settle(300);
        assertEquals(positions, dac.writes(CbDevice.CMD_SOUND_POSITION));

        ((EditText) dialog.findViewById(R.id.et_angle)).setText("359");
        tap(dialog.findViewById(R.id.btn_confirm));
        assertFalse(dialog.isShowing());
        // The page's channel 2 (L) is the CB1300's channel 0.
        assertTrue(Screen.waitFor(() -> dac.soundPosition(0) == 359, 3000));
        assertEquals("359", angle(page, R.id.et_l_angle));
    }

    @Test
    public void threeDGainRunsFromMinus4To0() {
        Activity page = openMulti();
        tap(page, R.id.mode_switch_image);
        ModuleSeeBar gain = seeBar(page, 1);

        // Touches at x 0 and at the full width drive the bar to its ends: 0 gives gain -4 and 4
        // gives gain 0.
        touch(gain, 0, gain.getHeight() / 2f);
        assertTrue(Screen.waitFor(() -> dac.threeDGain() == -4, 3000));
        touch(gain, gain.getWidth(), gain.getHeight() / 2f);
        assertTrue(Screen.waitFor(() -> dac.threeDGain() == 0, 3000));
        assertEquals(4f, gain.getProgress(), 0f);
    }
}
