package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.ControlPageSteps.touch;
import static com.cynevan.musicbox.ui.device.DacEqSteps.back;
import static com.cynevan.musicbox.ui.device.DacEqSteps.closeAll;
import static com.cynevan.musicbox.ui.device.DacEqSteps.editGain;
import static com.cynevan.musicbox.ui.device.DacEqSteps.editText;
import static com.cynevan.musicbox.ui.device.DacEqSteps.longPress;
import static com.cynevan.musicbox.ui.device.DacEqSteps.shareAs;
import static com.cynevan.musicbox.ui.device.DacEqSteps.tapShare;
import static com.cynevan.musicbox.ui.device.DacEqSteps.tapText;
import static com.cynevan.musicbox.ui.device.DacEqSteps.typeName;
import static com.cynevan.musicbox.ui.device.DacEqSteps.waitText;
import static com.cynevan.musicbox.ui.device.DeviceSteps.shows;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedOut;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.customEffect;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.effects;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.i16;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.list;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.module;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.row;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.slide;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.CloudEffectAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.effect.BaseEffectRes;
import com.cynevan.musicbox.ui.device.kt1213.DeviceKT1213EQSettingActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import hosts.CloudServer;
import hosts.EffectRoutes;
import hosts.Kt1213Device;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/** Rules and error paths of the KT1213 / MT2000 effects: slots, the 20-effect limit, ranges, refusals, vanished effects. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class Kt1213EffectRulesTest {

    // A single cloud server is started once in startCloud and shut down once in stopCloud, and all
    // tests of the class share it.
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
        Screen.tapGuardReset();
    }

    @After
    public void close() {
        closeAll();
    }

    // Reads and seeds the cloud's effect data (presets, custom effects, shares, reports) directly
    // on the test server.
    private EffectRoutes fx() {
        return EffectRoutes.of(server);
    }

    /** A preset opened from its card and changed, then saved: only as a new custom effect, under this name. */
    private DeviceKT1213EQSettingActivity changedPreset(DeviceControlsActivity page, String preset, String gain) {
        // Tab 1 is the preset list. Tapping a preset's name opens it in the editor rather than
        // auditioning it.
        tapText(list(page, 1), preset);
        DeviceKT1213EQSettingActivity editor = started(DeviceKT1213EQSettingActivity.class);
        // Steps the editor's module tabs forward, at most six times, until the EQ module shows, so
        // that band 0 can be edited.
        module(editor, R.string.kt1213_module_eq);
        editGain(editor, 0, gain);
        // Saving a changed preset asks for a name, so callers must call typeName next to finish
        // the save.
        tap(editor, R.id.save_eq_btn);
        return editor;
    }

    /** Slot choice on a KT1213: an unchanged preset goes to its own slot, a changed one to the next free custom slot; no compressor. */
    @Test
    public void presetKeepsItsSlotAndChangesTakeTheNextFreeOne() {
        signedIn(server, "slots@example.org");
        Kt1213Device dev = UsbDevices.attach(26);
        // "First" takes the first custom slot, so a changed preset saved later has to go one slot
        // further.
        customEffect(dev, "First", 1);
        DeviceControlsActivity page = effects(dev);

        tapText(list(page, 1), "Cinema");
        DeviceKT1213EQSettingActivity editor = started(DeviceKT1213EQSettingActivity.class);
        // An unchanged preset saves to its own slot, tag 2 for Cinema, with one flash save
        // counted.
        tap(editor, R.id.save_eq_btn);
        assertTrue(Screen.waitFor(() -> dev.eqTag() == 2 && dev.saves() == 1, 5000));
        module(editor, R.string.kt1213_module_eq);
        editGain(editor, 0, "-7");
        tap(editor, R.id.save_eq_btn);
        typeName(editor, "Cinema plus");
        // With FIRST_CUSTOM_TAG already used by "First", the changed preset lands on
        // FIRST_CUSTOM_TAG + 1 as the second save.
        assertTrue(Screen.waitFor(() -> dev.eqTag() == EffectRoutes.FIRST_CUSTOM_TAG + 1 && dev.saves() == 2, 5000));
        List<EffectRoutes.Effect> mine = fx().customEffects(server.user("slots@example.org"));
        // The cloud holds two custom effects, "First" and the new one. The new one is at index 1,
        // and its band 0 carries the edited -7.
        assertEquals(2, mine.size());
        assertEquals("Cinema plus", mine.get(1).nameEn);
        assertEquals(-7, mine.get(1).params.get("eq").getAsJsonArray("gains").get(0).getAsDouble(), 0.01);
        // No parameter block was ever written at the tag read here, which the effect test names as
        // the compressor tag.
        assertNull("a KT1213 has no compressor", dev.params(0x4C));
    }

    /** The 20-effect limit: the list offers a new effect below 20 only, and the cloud refuses a 21st; the device keeps its slot. */
    @Test
    public void twentyCustomEffectsAreTheLimit() {
        signedIn(server, "limit@example.org");
        Kt1213Device dev = UsbDevices.attach(2801);
        for (int i = 0; i < 19; i++) {
            // Nineteen custom effects, with gains cycling 0..9, leave exactly one free place below
            // the limit.
            customEffect(dev, "Fx " + i, i % 10);
        }
        DeviceControlsActivity page = effects(dev);
        RecyclerView customs = list(page, 2);
        // Waiting for the first name ensures the list has loaded before its adapter count is read.
        waitText(customs, "Fx 0");
        // Below the limit the adapter holds one extra item, the add card.
        assertEquals("19 effects and the add card", 20, customs.getAdapter().getItemCount());

        DeviceKT1213EQSettingActivity editor = changedPreset(page, "Cinema", "-7");
        typeName(editor, "Twentieth");
        // Counting from FIRST_CUSTOM_TAG, the 20th custom effect takes FIRST_CUSTOM_TAG + 19.
        int last = EffectRoutes.FIRST_CUSTOM_TAG + 19;
        assertTrue(Screen.waitFor(() -> dev.eqTag() == last && dev.saves() == 1, 5000));
        back();
        // The list reloads; the new effect is the last one, where the user scrolls to.
        assertTrue(Screen.waitFor(() -> {
            // Only rows that have been laid out have views to search, so each retry scrolls to
            // position 19 before looking for the name.
            customs.scrollToPosition(19);
            return Screen.findText(customs, "Twentieth") != null;
        }, 5000));
        // At 20 effects the count stays 20 because the add card is no longer offered.
        assertEquals("20 effects, no add card", 20, customs.getAdapter().getItemCount());

        // A second changed preset runs into the limit on save.
        editor = changedPreset(page, "Game", "-8");
        typeName(editor, "Too many");
        assertTrue(shows(editor, "Custom effect limit reached", 5000));
        // The refused 21st leaves the cloud at MAX_CUSTOM effects. The device keeps the 20th slot
        // and records no second flash save.
        assertEquals(EffectRoutes.MAX_CUSTOM, fx().customEffects(server.user("limit@example.org")).size());
        assertEquals(last, dev.eqTag());
        assertEquals(1, dev.saves());
    }

    /** Ranges: an effect's EQ beyond its limits reaches the device clamped (gain ±10 dB, frequency 20 Hz up); the volume stops at +12 dB. */
    @Test
    public void valuesAreKeptInTheirRanges() {
        CloudServer.User author = server.createUser("loud@example.org", "secret12");
        Kt1213Device dev = UsbDevices.attach(26);
        // The author's share is seeded under the device's own product and vendor ids, so it
        // appears in this device's online list.
        EffectRoutes.Effect loud = fx().addShare(author, dev.productId(), dev.vendorId(), "Loud", "");
        JsonArray gains = loud.params.get("eq").getAsJsonArray("gains");
        // Out-of-range values are set before the app loads the effect: gain 14 above +10, gain -15
        // below -10, and frequency 5 below 20 Hz.
        gains.set(0, new JsonPrimitive(14));
        gains.set(1, new JsonPrimitive(-15));
        loud.params.get("eq").getAsJsonArray("freqs").set(2, new JsonPrimitive(5));
        // A second user signs in, so the author's share reaches the device through the online
        // list, tab 3.
        signedIn(server, "ranges@example.org");
        DeviceControlsActivity page = effects(dev);

        tapText(list(page, 3), "Loud");
        DeviceKT1213EQSettingActivity editor = started(DeviceKT1213EQSettingActivity.class);
        assertTrue(Screen.waitFor(() -> dev.eqBands(true).size() == 15, 5000));
        // Both gains are clamped to +/-10 and the 5 Hz band is raised to 20 Hz.
        assertEquals(10, dev.eqBands(true).get(0).gain, 0.01);
        assertEquals(-10, dev.eqBands(true).get(1).gain, 0.01);
        assertEquals(20, dev.eqBands(true).get(2).freq);

        String left = string(R.string.kt1213_volume_left);
        // With min -60 and step 0.1, 12 dB is slider position (12 + 60) / 0.1 = 720.
        slide(editor, left, 12, -60, 0.1);
        // The plus step is tapped at the top of the range to show that it does not go above +12.
        touch(row(editor, left).findViewById(R.id.kt1213_row_plus), 1, 1);
        // The volume block holds tenths of a dB, matching -6 -> -60 in the effect test. So 12.0 dB
        // is stored as 120.
        assertTrue(Screen.waitFor(() -> dev.params(0x44) != null && i16(dev.params(0x44), 0) == 120, 3000));
        assertEquals("12.0dB", ((TextView) row(editor, left).findViewById(R.id.kt1213_row_value)).getText().toString());
    }

    /** Refusals: an empty name or an empty share keeps its dialog; nothing reaches the cloud or the flash. Unplugged, the editor closes. */
    @Test
    public void emptyNameAndEmptyShareAreRefused() {
        signedIn(server, "empty@example.org");
        CloudServer.User me = server.user("empty@example.org");
        Kt1213Device dev = UsbDevices.attach(28);
        DeviceControlsActivity page = effects(dev);
        tapText(list(page, 2), string(R.string.effect_add_custom_item));
        DeviceKT1213EQSettingActivity editor = started(DeviceKT1213EQSettingActivity.class);

        tap(editor, R.id.save_eq_btn);
        // A name made only of spaces is refused like an empty one, and the name dialog stays open.
        typeName(editor, "  ");
        assertTrue(shows(editor, string(R.string.rename_eq_error), 3000));
        assertTrue("name dialog stays", editText(DacEqSteps.decor(editor)) != null);
        // The name dialog is cancelled first, so the share dialog can be opened on the same
        // editor.
        tapText(editor, string(R.string.cancel));
        tapShare(editor);
        // An empty title and an empty description are refused with the empty-name tip.
        shareAs(editor, "", "");
        assertTrue(shows(editor, string(R.string.device_normal_eq_name_empty), 3000));
        // After both refusals the cloud holds no custom effect and no share for this user, and the
        // device records no flash save.
        assertTrue(fx().customEffects(me).isEmpty());
        assertTrue(fx().shares(me).isEmpty());
        assertEquals(0, dev.saves());

        UsbDevices.detach(dev);
        assertTrue("editor closes", Screen.waitFor(editor::isFinishing, 3000));
    }

    /** Effects removed from the cloud after the lists loaded: like and delete fail with a tip; the list keeps its counts. */
    @Test
    public void actionsOnVanishedEffectsFail() {
        signedIn(server, "vanish@example.org");
        CloudServer.User me = server.user("vanish@example.org");
        Kt1213Device dev = UsbDevices.attach(26);
        // Seeding one custom effect lets the test read its cloud id, which the later delete needs.
        customEffect(dev, "Old", 2);
        int oldId = fx().customEffects(me).get(0).id;
        EffectRoutes.Effect gone = fx().addShare(me, dev.productId(), dev.vendorId(), "Gone", "");
        DeviceControlsActivity page = effects(dev);
        View online = list(page, 3);
        waitText(online, "Gone");
        // Both lists are loaded before the deletes, so each still shows an effect the cloud no
        // longer has.
        View customs = list(page, 2);
        waitText(customs, "Old");

        // Removed on another phone.
        deleted(true, gone.id);
        deleted(false, oldId);

        // The call switches back to the online tab, because the previous call selected the custom
        // tab.
        list(page, 3);
        DacEqSteps.tapInCard(online, "Gone", R.id.share_eq_like_operation);
        assertTrue(shows(page, string(R.string.operation_failed), 3000));

        // A long press on the stale custom effect asks for confirmation, and the delete then fails
        // with the same tip.
        longPress(list(page, 2), "Old");
        tapText(page, string(R.string.sure));
        assertTrue(shows(page, string(R.string.operation_failed), 3000));
        // The failed delete leaves "Old" in the list.
        waitText(customs, "Old");
    }

    // Deletes one share or custom effect through the cloud API and blocks for up to 3 s until it
    // returns.
    private static void deleted(boolean share, int id) {
        boolean[] done = {false};
        OnCloudListener<BaseEffectRes> l = new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes res) {
                done[0] = true;
            }

            @Override
            public void onCloudError(int code, String msg) {
                // The flag is also set on an error, so the wait only marks that the call finished,
                // not that it succeeded.
                done[0] = true;
            }
        };
        if (share) {
            CloudEffectAPI.getInstance().deleteShareEffect(id, l);
        } else {
            CloudEffectAPI.getInstance().deleteCustomEffect(id, l);
        }
        assertTrue(Screen.waitFor(() -> done[0], 3000));
    }
}
