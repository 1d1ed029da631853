package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DacEqSteps.back;
import static com.cynevan.musicbox.ui.device.DacEqSteps.closeAll;
import static com.cynevan.musicbox.ui.device.DacEqSteps.editGain;
import static com.cynevan.musicbox.ui.device.DacEqSteps.pick;
import static com.cynevan.musicbox.ui.device.DacEqSteps.shareAs;
import static com.cynevan.musicbox.ui.device.DacEqSteps.tapShare;
import static com.cynevan.musicbox.ui.device.DacEqSteps.typeName;
import static com.cynevan.musicbox.ui.device.DacEqSteps.longPress;
import static com.cynevan.musicbox.ui.device.DacEqSteps.tapInCard;
import static com.cynevan.musicbox.ui.device.DacEqSteps.tapText;
import static com.cynevan.musicbox.ui.device.DacEqSteps.waitText;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedOut;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.customEffect;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.effects;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.home;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.i16;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.list;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.module;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.slide;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.toggle;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.started;
import static com.cynevan.musicbox.ui.device.Kt1213EffectSteps.u8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.ReportEQActivity;
import com.cynevan.musicbox.ui.device.kt1213.DeviceKT1213EQSettingActivity;
import com.google.gson.JsonArray;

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
import hosts.UsbStandIn;

/** KT1213 / MT2000 effects: sound modes, effect lists, effect editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class Kt1213EffectTest {

    private static final int TAG_SURROUND = 0x46;
    private static final int TAG_BASS = 0x4A;
    private static final int TAG_VOLUME = 0x44;
    private static final int TAG_COMPRESSOR = 0x4C;
    private static final int TAG_LIMITER = 0x50;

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

    private EffectRoutes fx() {
        return EffectRoutes.of(server);
    }

    // A card counts as selected when Robolectric's shadow shows its background was created from
    // the selected sound-mode drawable.
    private static boolean selected(View home, int card) {
        return shadowOf(home.findViewById(card).getBackground()).getCreatedFromResId() == R.drawable.device_sound_mode_selected;
    }

    /** The four sound modes set the device's effect index; the home shows the device's mode; Original opens the effects. */
    @Test
    public void soundModesSetTheDeviceEffect() {
        signedIn(server, "modes@example.org");
        Kt1213Device dev = UsbDevices.attach(26);
        DeviceHomeActivity home = home(dev);
        View modes = home.findViewById(R.id.kt1213_sound_mode_section);

        tap(modes.findViewById(R.id.tv_sound_mode_music));
        // The index sent for each mode is not in card order: music is 1, game 2, surround 3.
        assertTrue(Screen.waitFor(() -> dev.effectIndex() == 1 && selected(modes, R.id.tv_sound_mode_music), 3000));
        tap(modes.findViewById(R.id.tv_sound_mode_surround));
        assertTrue(Screen.waitFor(() -> dev.effectIndex() == 3 && selected(modes, R.id.tv_sound_mode_surround), 3000));
        tap(modes.findViewById(R.id.tv_sound_mode_game));
        assertTrue(Screen.waitFor(() -> dev.effectIndex() == 2 && selected(modes, R.id.tv_sound_mode_game), 3000));

        // Opened again, the home shows the mode the device holds.
        closeAll();
        View again = home(dev).findViewById(R.id.kt1213_sound_mode_section);
        assertTrue(Screen.waitFor(() -> selected(again, R.id.tv_sound_mode_game), 3000));

        tap(again.findViewById(R.id.tv_sound_mode_original));
        DeviceControlsActivity page = started(DeviceControlsActivity.class);
        // "Original" sets index 0 and opens the controls page on the EQ tab through the
        // selectedTab extra.
        assertEquals(0, dev.effectIndex());
        assertEquals(R.id.device_default_tab_eq, page.getIntent().getIntExtra("selectedTab", 0));
    }

    /** Preset and custom lists: audition and save reach the device; "+" opens a new effect; a long press deletes one. */
    @Test
    public void presetAndCustomEffectsAreAuditionedSavedAndDeleted() {
        signedIn(server, "lists@example.org");
        Kt1213Device dev = UsbDevices.attach(26);
        // The returned slot is kept so the later save of "Night" can be checked against it.
        int night = customEffect(dev, "Night", 5, 4, 3);
        DeviceControlsActivity page = effects(dev);

        View presets = list(page, 1);
        // In the two-column grid each card gives its effect's name the card's whole width.
        View name = Screen.findText(presets, "Cinema");
        View card = (View) name.getParent();
        // The name view fills the card's width minus its left and right padding.
        assertEquals(card.getWidth() - card.getPaddingLeft() - card.getPaddingRight(), name.getWidth());
        List<EffectRoutes.Effect> seeded = fx().presets(dev.productId(), dev.vendorId());
        // Auditioning Cinema writes the whole effect. It enables virtual bass at byte 5 and
        // surround at byte 17, and its gains must match seeded preset 1.
        tapInCard(presets, "Cinema", R.id.layout_audition);
        assertTrue(Screen.waitFor(() -> u8(dev, TAG_BASS, 5) == 1 && dev.eqBands(true).size() == 15, 5000));
        assertEquals(1, u8(dev, TAG_SURROUND, 17));
        assertGains(seeded.get(1), dev.eqBands(true));
        tapInCard(presets, "Game", R.id.layout_save);
        // Saving the Game preset stores tag 3 with one flash save. The Game preset has surround
        // off and gains matching seeded preset 2.
        assertTrue(Screen.waitFor(() -> dev.eqTag() == 3 && dev.saves() == 1, 5000));
        assertEquals(0, u8(dev, TAG_SURROUND, 17));
        assertGains(seeded.get(2), dev.eqBands(true));

        View customs = list(page, 2);
        tapInCard(customs, "Night", R.id.layout_audition);
        // The custom effect's gains 5, 4, 3 reach the first bands.
        assertTrue(Screen.waitFor(() -> dev.eqBands(true).get(0).gain == 5, 5000));
        assertEquals(3, dev.eqBands(true).get(2).gain, 0.01);
        tapInCard(customs, "Night", R.id.layout_save);
        assertTrue(Screen.waitFor(() -> dev.eqTag() == night && dev.saves() == 2, 5000));

        tapText(customs, string(R.string.effect_add_custom_item));
        Intent created = started(DeviceKT1213EQSettingActivity.class).getIntent();
        // A new effect opens the editor with eq_id 0 and eq_source 2.
        assertEquals(0, created.getIntExtra("eq_id", -1));
        assertEquals(2, created.getIntExtra("eq_source", 0));
        back();

        longPress(customs, "Night");
        tapText(page, string(R.string.sure));
        assertTrue(Screen.waitFor(() -> fx().customEffects(server.user("lists@example.org")).isEmpty(), 5000));
        // Deleting removes the effect from the cloud first and then its card from the list.
        assertTrue(Screen.waitFor(() -> Screen.findText(customs, "Night") == null, 5000));
    }

    /** Online and my shares: like, collect, comment, report, open (a view, the effect applied); my share deleted. */
    @Test
    public void sharedEffectsAreWorkedAndMineDeleted() {
        CloudServer.User author = server.createUser("author47@example.org", "secret12");
        Kt1213Device dev = UsbDevices.attach(28);
        // Signing in after the author is created makes the fan the acting user, so likes, collects
        // and views are recorded under fan.id.
        signedIn(server, "fan47@example.org");
        CloudServer.User fan = server.user("fan47@example.org");
        EffectRoutes.Effect mine = fx().addShare(fan, dev.productId(), dev.vendorId(), "Mine", "");
        EffectRoutes.Effect club = fx().addShare(author, dev.productId(), dev.vendorId(), "Club", "loud");
        DeviceControlsActivity page = effects(dev);

        View online = list(page, 3);
        tapInCard(online, "Club", R.id.share_eq_like_operation);
        assertTrue(Screen.waitFor(() -> club.likedBy.containsKey(fan.id), 3000));
        tapInCard(online, "Club", R.id.share_eq_coll_operation);
        assertTrue(Screen.waitFor(() -> club.collectedBy.containsKey(fan.id), 3000));

        tapInCard(online, "Club", R.id.share_eq_comment_operation);
        // The comment page receives the effect's id and a flag telling it to use the effect API.
        Intent comments = DacEqSteps.follow(EQCommentListActivity.class).getIntent();
        assertEquals(club.id, comments.getIntExtra("eq_id", 0));
        assertTrue(comments.getBooleanExtra("use_effect_api", false));
        back();

        tapInCard(online, "Club", R.id.share_eq_report_operation);
        ReportEQActivity report = DacEqSteps.follow(ReportEQActivity.class);
        tapText(report, "Spam");
        ((EditText) report.findViewById(R.id.report_reason_description)).setText("This effect only advertises a shop.");
        tap(report, R.id.report_submit_btn);
        assertTrue(Screen.waitFor(() -> fx().reports().size() == 1, 3000));
        assertEquals(club.id, fx().reports().get(0).targetId);
        // The report stores the shared effect as its target, with type "1".
        assertEquals("1", fx().reports().get(0).type);
        back();

        tapText(online, "Club");
        DeviceKT1213EQSettingActivity editor =
                DacEqSteps.follow(DeviceKT1213EQSettingActivity.class);
        assertEquals(club.id, editor.getIntent().getIntExtra("eq_id", 0));
        assertTrue("viewed", Screen.waitFor(() -> club.watching == 1, 3000));
        // Opening a share counts one view and applies the effect: all 15 bands, with virtual bass
        // off at byte 5.
        assertTrue("applied", Screen.waitFor(() -> dev.eqBands(true).size() == 15 && u8(dev, TAG_BASS, 5) == 0, 5000));
        back();

        View shares = list(page, 4);
        // Tab 4 lists only the signed-in user's shares, so "Mine" can be deleted there.
        longPress(shares, "Mine");
        tapText(page, string(R.string.sure));
        assertTrue(Screen.waitFor(() -> fx().effect(mine.id) == null, 5000));
        assertTrue(Screen.waitFor(() -> Screen.findText(shares, "Mine") == null, 5000));
    }

    /**
     * On an MT2000: a new effect built module by module (each change reaching the device),
     * saved as a custom effect to its slot and flash, updated in place, shared, and found in the lists.
     */
    @Test
    public void customEffectIsBuiltSavedUpdatedAndShared() {
        signedIn(server, "editor@example.org");
        CloudServer.User me = server.user("editor@example.org");
        Kt1213Device dev = UsbDevices.attach(28);
        DeviceHomeActivity home = home(dev);
        DeviceControlsActivity page = effects(home);
        tapText(list(page, 2), string(R.string.effect_add_custom_item));
        DeviceKT1213EQSettingActivity editor = started(DeviceKT1213EQSettingActivity.class);

        module(editor, R.string.kt1213_module_volume);
        // min -60, step 0.1: -6 dB is slider position 540, and the block holds -60 in tenths.
        slide(editor, string(R.string.kt1213_volume_left), -6, -60, 0.1);
        assertTrue(Screen.waitFor(() -> dev.params(TAG_VOLUME) != null && i16(dev.params(TAG_VOLUME), 0) == -60, 5000));
        module(editor, R.string.kt1213_module_surround);
        toggle(editor, string(R.string.kt1213_surround_revmode));
        assertTrue(Screen.waitFor(() -> u8(dev, TAG_SURROUND, 16) == 1, 3000));
        module(editor, R.string.kt1213_module_eq);
        editGain(editor, 4, "6");
        assertTrue(Screen.waitFor(() -> dev.eqBands(true).size() == 15 && dev.eqBands(true).get(4).gain == 6, 5000));
        module(editor, R.string.kt1213_module_virtual_bass);
        tapText(editor.findViewById(R.id.kt1213_module_container), string(R.string.kt1213_common_enable));
        // With min 0 and step 1, intensity 100 is position 100. Byte 5 is the enable flag and byte
        // 2 the intensity.
        slide(editor, string(R.string.kt1213_vb_intensity), 100, 0, 1);
        assertTrue(Screen.waitFor(() -> u8(dev, TAG_BASS, 5) == 1 && u8(dev, TAG_BASS, 2) == 100, 3000));
        module(editor, R.string.kt1213_module_gun);
        toggle(editor, string(R.string.kt1213_module_gun));
        tapText(editor.findViewById(R.id.kt1213_module_container), string(R.string.bp1532_game_level_high));
        // Turning the module on and choosing the high level sets byte 8 to 1 and writes 300 at
        // offset 2. The cloud keeps compRatio 30 for the same setting.
        assertTrue(Screen.waitFor(() -> u8(dev, TAG_COMPRESSOR, 8) == 1 && i16(dev.params(TAG_COMPRESSOR), 2) == 300, 3000));
        module(editor, R.string.kt1213_module_limiter);
        toggle(editor, string(R.string.kt1213_limiter_enable));
        // With min -40 and step 0.5, -10 dB is position 60. The block stores -100 at offset 0, and
        // byte 3 is the enable flag.
        slide(editor, string(R.string.kt1213_limiter_point), -10, -40, 0.5);
        assertTrue(Screen.waitFor(() -> u8(dev, TAG_LIMITER, 3) == 1 && i16(dev.params(TAG_LIMITER), 0) == -100, 3000));

        // Saved as a new custom effect: the cloud gives its slot, the device stores it there.
        tap(editor, R.id.save_eq_btn);
        typeName(editor, "Stage");
        // With no custom effect yet, the cloud hands out FIRST_CUSTOM_TAG. The device stores the
        // effect there with its first flash save, and the editor then closes.
        assertTrue(Screen.waitFor(() -> dev.eqTag() == EffectRoutes.FIRST_CUSTOM_TAG && dev.saves() == 1, 5000));
        assertTrue(Screen.waitFor(editor::isFinishing, 3000));
        List<EffectRoutes.Effect> mine = fx().customEffects(me);
        assertEquals(1, mine.size());
        EffectRoutes.Effect stage = mine.get(0);
        assertEquals("Stage", stage.nameEn);
        assertEquals(6, gain(stage, 4), 0.01);
        assertEquals(-6, stage.params.get("volume").get("volF").getAsDouble(), 0.01);
        assertEquals(100, stage.params.get("virtualBass").get("intensity").getAsDouble(), 0.01);
        assertEquals(30, stage.params.get("compressor").get("compRatio").getAsDouble(), 0.01);
        assertEquals(-10, stage.params.get("limiter").get("pointDb").getAsDouble(), 0.01);
        back();

        // Found in the custom list, opened, changed and saved over its slot and its cloud copy.
        tapText(list(page, 2), "Stage");
        editor = started(DeviceKT1213EQSettingActivity.class);
        module(editor, R.string.kt1213_module_eq);
        editGain(editor, 4, "-3");
        assertTrue(Screen.waitFor(() -> dev.eqBands(true).get(4).gain == -3, 5000));
        tap(editor, R.id.save_eq_btn);
        // Choosing to save to the device for an existing effect writes its current slot and
        // updates its cloud copy. The tag stays FIRST_CUSTOM_TAG.
        pick(editor, string(R.string.device_eq_save_choose_device));
        assertTrue(Screen.waitFor(() -> dev.saves() == 2 && gain(stage, 4) == -3, 5000));
        assertEquals(EffectRoutes.FIRST_CUSTOM_TAG, dev.eqTag());

        tapShare(editor);
        shareAs(editor, "Stage night", "for the club");
        // Sharing creates one share with the given title and the current band 4 gain of -3.
        assertTrue(Screen.waitFor(() -> fx().shares(me).size() == 1, 5000));
        EffectRoutes.Effect shared = fx().shares(me).get(0);
        assertEquals("Stage night", shared.title);
        assertEquals(-3, gain(shared, 4), 0.01);
        back();
        back();

        // The effect lists opened again show the share.
        page = effects(home);
        waitText(list(page, 4), "Stage night");
        waitText(list(page, 3), "Stage night");
    }

    // Reads one band's gain from an effect's stored EQ parameters.
    private static double gain(EffectRoutes.Effect e, int band) {
        return e.params.get("eq").getAsJsonArray("gains").get(band).getAsDouble();
    }

    private static void assertGains(EffectRoutes.Effect preset, List<UsbStandIn.Band> bands) {
        JsonArray gains = preset.params.get("eq").getAsJsonArray("gains");
        // The band counts must match before the gains are compared one by one, each within 0.1 dB.
        assertEquals(gains.size(), bands.size());
        for (int i = 0; i < bands.size(); i++) {
            assertEquals("band " + i + " of " + bands, gains.get(i).getAsDouble(), bands.get(i).gain, 0.1);
        }
    }
}
