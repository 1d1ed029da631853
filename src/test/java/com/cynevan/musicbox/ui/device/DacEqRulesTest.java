package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DacEqSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.ui.mine.LoginActivity;
import com.hjq.bar.TitleBar;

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
import hosts.EqRoutes;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;
import okhttp3.mockwebserver.MockResponse;

/** The CB editor's rules (band limits, offset range, discard on back, names) and the error paths, on a CB1300. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DacEqRulesTest {

    // One server serves every test of the class, so each test signs in with its own address.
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
        // Resets the attached devices, the session and the tap debounce clock, all of which
        // outlive a test.
        fresh();
    }

    @After
    public void close() {
        // Destroys opened activities newest first, so none reacts to the next test's device.
        closeAll();
    }

    /** The editor of a new custom EQ, opened from the custom list. */
    private static Activity newEq(CbDevice dac, Activity eqTab) {
        View customs = page(eqTab, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);
        tapText(customs, string(R.string.device_eq_add_custom));
        Activity editor = follow(DeviceEQSettingActivity.class);
        // A new custom EQ must reach the device flat. This also fails unless the device holds
        // exactly eight bands, since awaitGains compares sizes.
        awaitGains(new double[8], dac::eqBands);
        return editor;
    }

    // A refused entry leaves the keypad open with a tip that starts with the invalid-input text
    // and names the allowed range.
    private static void refused(Dialog pad, String range) {
        assertTrue("keypad stays open", pad.isShowing());
        String tip = ((TextView) pad.findViewById(R.id.tv_tips)).getText().toString();
        assertTrue(tip, tip.startsWith(string(R.string.device_invalid_input)) && tip.contains(range));
        // Cancel closes the refused keypad so the next cell can be tapped.
        tap(pad.findViewById(R.id.tv_key_cancel));
    }

    @Test
    public void bandValuesOutsideTheirLimitsAreRefused() {
        signedIn(server, "limits@example.org");
        CbDevice dac = UsbDevices.attach(21);
        Activity editor = newEq(dac, eqTab(dac));
        tap(cell(editor.findViewById(R.id.view_freq_control), 0));
        Dialog bands = dialog();

        // 12 lies above the gain range -10 ~ 10.
        tap(cell(bands.findViewById(R.id.dialog_gain_value), 0));
        refused(keypad("12"), "-10 ~ 10");
        tap(cell(bands.findViewById(R.id.dialog_freq_control), 0));
        // 10 lies below the frequency range 20 ~ 20000, and for Q, 20 lies above 0.1 ~ 10.
        refused(keypad("10"), "20 ~ 20000");
        tap(cell(bands.findViewById(R.id.dialog_q_control), 0));
        refused(keypad("20"), "0.1 ~ 10");
        tap(cell(bands.findViewById(R.id.dialog_gain_value), 0));
        // The bound is inclusive: a gain of exactly 10 closes the keypad.
        assertFalse("the limit itself is taken", keypad("10").isShowing());
        tap(bands.findViewById(R.id.dialog_btn_ok));

        // Only band 0's gain changed; its frequency 50 and Q 0.75 stay as the new EQ had them
        // after three refused entries.
        awaitGains(new double[] {10, 0, 0, 0, 0, 0, 0, 0}, dac::eqBands);
        assertEquals(50, dac.eqBands().get(0).freq);
        assertEquals(0.75, dac.eqBands().get(0).q, 0.01);
    }

    @Test
    public void offsetSpansMinus8ToPlus4() {
        signedIn(server, "offset@example.org");
        CbDevice dac = UsbDevices.attach(21);
        Activity editor = newEq(dac, eqTab(dac));
        SeekBar offset = editor.findViewById(R.id.sb_global_gain);
        TextView label = editor.findViewById(R.id.tv_gain_value);

        // The bar's maximum maps to +4 dB and progress 0 to -8 dB; the label shows a sign and one
        // decimal.
        drag(offset, offset.getMax());
        await("+4 dB", () -> dac.dacOffset() == 4);
        assertEquals("+4.0dB", label.getText().toString());
        drag(offset, 0);
        await("-8 dB", () -> dac.dacOffset() == -8);
        assertEquals("-8.0dB", label.getText().toString());
    }

    /** A custom EQ with a half-dB offset opens unedited: the device gets it rounded up and save writes it to flash as it is. */
    @Test
    public void halfDbOffsetOpensUnedited() {
        signedIn(server, "half@example.org");
        CbDevice dac = UsbDevices.attach(21);
        // Offset 1.5 with a gain of 1 on band 0; customEq fills the remaining bands with 0.
        customEq(server, dac, "Half", 1.5, 1);
        Activity eqTab = eqTab(dac);
        tapText(page(eqTab, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom), "Half");
        Activity editor = follow(DeviceEQSettingActivity.class);
        // Opening alone sends the offset to the device, rounded from 1.5 up to 2.
        await("+2 dB", () -> dac.dacOffset() == 2);
        tap(editor, R.id.save_eq_btn);
        // Saving without any edit still writes flash exactly once.
        await("saved to flash as it is", () -> dac.writes(CbDevice.CMD_SAVE_FLASH) == 1);
    }

    @Test
    public void backDiscardsTheEditsOnTheDevice() {
        signedIn(server, "discard@example.org");
        CbDevice dac = UsbDevices.attach(21);
        // Offset 0 and a gain of 1 on all eight bands.
        customEq(server, dac, "Calm", 0, 1, 1, 1, 1, 1, 1, 1, 1);
        Activity eqTab = eqTab(dac);
        tapText(page(eqTab, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom), "Calm");
        Activity editor = follow(DeviceEQSettingActivity.class);
        double[] calm = {1, 1, 1, 1, 1, 1, 1, 1};
        awaitGains(calm, dac::eqBands);
        editGain(editor, 0, "6");
        awaitGains(new double[] {6, 1, 1, 1, 1, 1, 1, 1}, dac::eqBands);

        // The title bar's left view is back, and with unsaved edits it asks first.
        tap(((TitleBar) editor.findViewById(R.id.titlebar)).getLeftView());
        waitText(editor, string(R.string.eq_unsaved_back_title));
        tapText(editor, string(R.string.eq_unsaved_back_goback));
        // Going back sends the stored gains to the device again, undoing the 6 dB on band 0.
        awaitGains(calm, dac::eqBands);
        assertTrue(editor.isFinishing());
        // The server copy keeps gain 1, and flash is never written.
        assertEquals(1, EqRoutes.of(server).customEqs(server.user("discard@example.org"), false).get(0).gains.get(0), 0.01);
        assertEquals(0, dac.writes(CbDevice.CMD_SAVE_FLASH));
    }

    @Test
    public void emptyNamesAreRefused() {
        signedIn(server, "names@example.org");
        CloudServer.User me = server.user("names@example.org");
        CbDevice dac = UsbDevices.attach(21);
        Activity editor = newEq(dac, eqTab(dac));
        // An edit so that there is something to save.
        editGain(editor, 2, "2");

        tap(editor, R.id.save_eq_btn);
        // Save as a new custom EQ, then confirm an empty name: the error shows and the name input
        // stays open.
        pick(editor, string(R.string.device_eq_add_custom));
        typeName(editor, "");
        waitText(editor, string(R.string.rename_eq_error));
        assertTrue("name dialog stays", editText(decor(editor)) != null);
        tapText(editor, string(R.string.cancel));

        // Sharing with an empty title and description is refused with the empty-name message.
        tapShare(editor);
        shareAs(editor, "", "");
        waitText(editor, string(R.string.device_normal_eq_name_empty));
        // Lets any stray request reach the server before checking that nothing was stored.
        Screen.settle(500);
        assertTrue(EqRoutes.of(server).customEqs(me, false).isEmpty());
        assertTrue(EqRoutes.of(server).shares(me, false).isEmpty());
        assertEquals(0, dac.writes(CbDevice.CMD_SAVE_FLASH));
    }

    /** Not logged in any more: the session ended on the server, so a like sends the user to sign in. */
    @Test
    public void endedSessionSendsTheUserToSignIn() {
        // Another user's share named "Loud" for this device's ids, which the signed-in user will
        // try to like.
        CloudServer.User author = server.createUser("author-err@example.org", "secret12");
        CbDevice dac = UsbDevices.attach(21);
        EqRoutes.Share share = EqRoutes.of(server).addShare(author, false, dac.productId(), dac.vendorId(), "Loud", "", 6);
        signedIn(server, "expired@example.org");
        Activity eqTab = eqTab(dac);
        View online = page(eqTab, R.string.device_eq_class_online, R.id.recycler_view_eq_online);

        // Ends the app's current session on the server only; the app still holds the token.
        server.revokeToken(AppManager.getInstance().accessToken());
        tapInCard(online, "Loud", R.id.share_eq_like_operation);
        Screen.settle(500);
        // The like's failure starts the sign-in screen, and the share records no like.
        follow(LoginActivity.class);
        assertTrue(share.likedBy.isEmpty());
    }

    /** A server error while saving keeps the editor open with the error shown; nothing is saved to flash. */
    @Test
    public void serverErrorOnSaveKeepsTheEditorOpen() {
        signedIn(server, "error@example.org");
        CloudServer.User me = server.user("error@example.org");
        CbDevice dac = UsbDevices.attach(21);
        Activity editor = newEq(dac, eqTab(dac));
        editGain(editor, 0, "3");
        // Every save of a custom EQ now fails with HTTP 500.
        server.route("/v3/eq/saveUserCustomEQ", true, call -> new MockResponse().setResponseCode(500));
        try {
            tap(editor, R.id.save_eq_btn);
            pick(editor, string(R.string.device_eq_add_custom));
            typeName(editor, "Lost");
            // The error text shows, the editor stays open, and neither the server nor flash holds
            // the EQ.
            waitText(editor, "Server Error");
            assertFalse(editor.isFinishing());
            assertTrue(EqRoutes.of(server).customEqs(me, false).isEmpty());
            assertEquals(0, dac.writes(CbDevice.CMD_SAVE_FLASH));
        } finally {
            // The EQ routes afresh for the next tests.
            EqRoutes.install(server);
        }
    }
}
