package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DacEqSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedOut;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.ReportEQActivity;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.ui.device.adc.DeviceAdcEQActivity;
import com.cynevan.musicbox.ui.device.adc.DeviceAdcEQSettingActivity;
import com.cynevan.musicbox.ui.device.adc.DeviceAdcKTEQSettingActivity;
import com.cynevan.musicbox.ui.device.adc.DeviceAdcShareEQSettingActivity;
import com.cynevan.musicbox.ui.device.adc.DeviceAdcShareKTEQSettingActivity;
import com.cynevan.musicbox.ui.device.kt1213.DeviceKT1213AdcEQSettingActivity;
import com.cynevan.musicbox.ui.device.model.CustomEQDataRes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.EqRoutes;
import hosts.Kt1213Device;
import hosts.KtDevice;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;
import hosts.UsbStandIn;

/**
 * The microphone (ADC) EQ: the browser opened from the microphone page, its editors and
 * the shared-EQ preview, with the bands each applied EQ writes to the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class AdcEqTest {

    // Static so the @BeforeClass and @AfterClass methods can reach it; its users, shares and EQs
    // stay from one test to the next within this class.
    private static CloudServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once before any test, since every test signs in and reads its results through
        // it.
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
        // Each test starts signed out; the shared-preview test creates its share's author before
        // it signs in.
        signedOut();
        Screen.tapGuardReset();
    }

    @After
    public void close() {
        // The microphone page that adcBrowser opens through ControlPageSteps sits in that class's
        // own list, so it is destroyed here before closeAll runs.
        ControlPageSteps.closePages();
        closeAll();
    }

    // A new EqRoutes over the shared server on each call, used both to seed shares and to read
    // back what the app wrote.
    private EqRoutes eq() {
        return EqRoutes.of(server);
    }

    /** From the launcher: the device home, its microphone page and the page's "EQ" row; returns the ADC EQ browser. */
    private static DeviceAdcEQActivity adcBrowser(UsbStandIn device, Class<? extends Activity> micPage) {
        DeviceSteps.connected(device);
        // The KT1213 is told apart only by the microphone page passed in; for
        // DeviceControlsActivity both the grid entry and the EQ row use other ids, chosen on the
        // next lines.
        boolean kt1213 = micPage == DeviceControlsActivity.class;
        int micItem = kt1213 ? R.id.tv_sound_mode_mic : R.id.item_mic;
        DeviceHomeActivity home = ControlPageSteps.home(micItem);
        Activity mic = ControlPageSteps.openPage(home, micItem, micPage);
        // On the KT1213 page the row is one view; on the others the tapped view is the
        // clickable_area inside the module_adc_eq block.
        View row = kt1213 ? mic.findViewById(R.id.adc_eq_row) : mic.findViewById(R.id.module_adc_eq).findViewById(R.id.clickable_area);
        // Fails with the message "EQ row" if the row is not shown within 3 s, before any tap is
        // made.
        assertTrue("EQ row", Screen.waitFor(row::isShown, 3000));
        Screen.tap(row);
        return follow(DeviceAdcEQActivity.class);
    }

    /** The ADC bands of a name among a user's custom microphone EQs. */
    private EqRoutes.Eq custom(String email, String name) {
        // Reads the user's custom EQs from the server, so the result reflects what the app
        // uploaded rather than what it shows.
        List<EqRoutes.Eq> all = eq().customEqs(server.user(email), true);
        for (EqRoutes.Eq e : all) {
            // Matched on the English name only; if a name repeats, the first match is returned.
            if (name.equals(e.nameEn)) {
                return e;
            }
        }
        // Null means not saved yet, so callers can poll this inside Screen.waitFor until the
        // upload lands.
        return null;
    }

    // ===== Tests =====

    /** On a CB1300: a preset is auditioned and saved; the community lists like and collect; my share is deleted. */
    @Test
    public void browserAuditionsSavesAndWorksTheLists() {
        signedIn(server, "adc44@example.org");
        CloudServer.User me = server.user("adc44@example.org");
        CloudServer.User author = server.createUser("adc44-author@example.org", "secret12");
        CbDevice dac = UsbDevices.attach(21);
        // Ten filler shares by another user; with Podcast and My booth below, this makes 12 shares
        // of the product for pagedToEnd to scroll through.
        for (int i = 1; i <= 10; i++) {
            eq().addShare(author, true, dac.productId(), dac.vendorId(), "Talk " + i, "", 1);
        }
        // The trailing numbers are band gains in order, as the preview test shows: a share of 3,
        // -1, 2, 0, 5 plays band 0 at 3 and band 4 at 5.
        EqRoutes.Share theirs = eq().addShare(author, true, dac.productId(), dac.vendorId(), "Podcast", "", -3, 1, 2, 3, 4);
        // A share owned by the signed-in user, deleted from the share page at the end.
        EqRoutes.Share mine = eq().addShare(me, true, dac.productId(), dac.vendorId(), "My booth", "", 1);
        // CB devices open their microphone page as DeviceDefaultActivity.
        Activity browser = adcBrowser(dac, DeviceDefaultActivity.class);

        View presets = browser.findViewById(R.id.recycler_view_eq_normal);
        // Auditioning writes the preset's bands to the device live.
        tapInCard(presets, "Voice boost", R.id.layout_audition);
        // Polls until at least five bands are written and band 2 has gain 4; the size check keeps
        // get(2) from throwing while the write is still under way.
        assertTrue(Screen.waitFor(() -> dac.adcEqBands().size() >= 5 && dac.adcEqBands().get(2).gain == 4, 3000));
        assertEquals(2, dac.adcEqBands().get(0).gain, 0.01);
        // No flash-save command yet: auditioning alone must not persist the EQ.
        assertEquals(0, dac.writes(CbDevice.CMD_SAVE_FLASH));
        tapInCard(presets, "Low cut", R.id.layout_save);
        // Saving Low cut sends exactly one flash-save command and leaves its bands on the device,
        // band 0 at -2.
        assertTrue(Screen.waitFor(() -> dac.writes(CbDevice.CMD_SAVE_FLASH) == 1, 3000));
        assertEquals(-2, dac.adcEqBands().get(0).gain, 0.01);

        RecyclerView online = (RecyclerView) page(browser, R.string.device_eq_class_online, R.id.recycler_view_eq_online);
        // 12 shares of this product, or a few more that other tests left.
        pagedToEnd(online, (int) eq().allShares(true).stream().filter(s -> s.pid == dac.productId()).count());
        // Likes and collects are checked in the server's maps, keyed by the user's id, not on the
        // icons.
        tapInCard(online, "Podcast", R.id.share_eq_like_operation);
        assertTrue(Screen.waitFor(() -> theirs.likedBy.containsKey(me.id), 3000));
        tapInCard(online, "Podcast", R.id.share_eq_coll_operation);
        assertTrue(Screen.waitFor(() -> theirs.collectedBy.containsKey(me.id), 3000));

        View shares = page(browser, R.string.device_eq_class_share, R.id.recycler_view_eq_share);
        // Long-pressing the user's own share offers deletion, and the sure button confirms it.
        longPress(shares, "My booth");
        tapText(browser, string(R.string.sure));
        // The share is gone once the server no longer returns it by id; 5 s allows for the delete
        // round trip.
        assertTrue(Screen.waitFor(() -> eq().share(mine.id) == null, 5000));
    }

    /** On a CB1300: a new custom microphone EQ is written live, shared, then saved to the cloud and flash. */
    @Test
    public void cbEditorCreatesSharesAndSaves() {
        // A new address, so this user starts with no custom EQs on the shared server.
        String email = "adc45@example.org";
        signedIn(server, email);
        CbDevice dac = UsbDevices.attach(21);
        Activity browser = adcBrowser(dac, DeviceDefaultActivity.class);
        View customs = page(browser, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);
        tapText(customs, string(R.string.device_eq_add_custom));
        Activity editor = follow(DeviceAdcEQSettingActivity.class);
        // Opening the editor already writes its five bands to the device, before any edit.
        assertTrue(Screen.waitFor(() -> dac.adcEqBands().size() == 5, 3000));

        // Band indexes start at zero, so 1 is the second band.
        editGain(editor, 1, "6");
        assertTrue(Screen.waitFor(() -> dac.adcEqBands().get(1).gain == 6, 3000));
        assertEquals("band 1 read back", 6, readGain(true, 1), 0.01);

        tapShare(editor);
        // Sharing is checked by title on the server; the title is used by no other test, so
        // earlier shares cannot satisfy the wait.
        shareAs(editor, "Warm voice", "for calls");
        assertTrue(Screen.waitFor(() -> eq().allShares(true).stream().anyMatch(s -> "Warm voice".equals(s.title)), 5000));

        // Saving offers a choice, and picking add-custom leads to the name dialog.
        Screen.tap(editor, R.id.save_eq_btn);
        pick(editor, string(R.string.device_eq_add_custom));
        typeName(editor, "Studio mic");
        assertTrue(Screen.waitFor(() -> custom(email, "Studio mic") != null, 5000));
        // The cloud copy keeps band 1 at 6, as set live above, and one flash-save command then
        // reaches the device.
        assertEquals(6, custom(email, "Studio mic").gains.get(1), 0.01);
        assertTrue(Screen.waitFor(() -> dac.writes(CbDevice.CMD_SAVE_FLASH) == 1, 3000));
    }

    /** On a KT (scheme 23): a saved custom EQ is opened, edited live and saved as a new one to flash. */
    @Test
    public void ktEditorEditsACustomEq() {
        String email = "adc45kt@example.org";
        signedIn(server, email);
        KtDevice kt = UsbDevices.attach(23);
        // KT devices (scheme 23 here, 22 in the last test) open the microphone page as
        // DeviceKTDefaultActivity.
        Activity browser = adcBrowser(kt, DeviceKTDefaultActivity.class);
        View customs = page(browser, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);
        tapText(customs, string(R.string.device_eq_add_custom));
        Activity editor = follow(DeviceAdcKTEQSettingActivity.class);

        editGain(editor, 0, "5");
        // The isEmpty check guards get(0) while no bands have been written yet.
        assertTrue(Screen.waitFor(() -> !kt.eqBands(false).isEmpty() && kt.eqBands(false).get(0).gain == 5, 3000));
        Screen.tap(editor, R.id.save_eq_btn);
        pick(editor, string(R.string.device_eq_add_custom));
        typeName(editor, "Desk");
        assertTrue(Screen.waitFor(() -> custom(email, "Desk") != null, 5000));
        assertEquals(5, custom(email, "Desk").gains.get(0), 0.01);
        assertTrue(Screen.waitFor(() -> kt.saves() == 1, 3000));
    }

    /** On a KT1213 (scheme 26): the 15-band editor writes its bands and saves a custom EQ under its tag. */
    @Test
    public void kt1213EditorWritesFifteenBands() {
        String email = "adc45kt1213@example.org";
        signedIn(server, email);
        Kt1213Device kt = UsbDevices.attach(26);
        // Passing DeviceControlsActivity makes adcBrowser use the KT1213's own grid entry and EQ
        // row ids.
        Activity browser = adcBrowser(kt, DeviceControlsActivity.class);
        View customs = page(browser, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);
        tapText(customs, string(R.string.device_eq_add_custom));
        Activity editor = follow(DeviceKT1213AdcEQSettingActivity.class);
        // The 15-band editor writes all 15 bands when it opens.
        assertTrue(Screen.waitFor(() -> kt.eqBands(false).size() == 15, 3000));

        editGain(editor, 14, "-4");
        // The band list goes into the failure message, and the wait is 8 s here, longer than for
        // the other band writes.
        assertTrue("bands " + kt.eqBands(false), Screen.waitFor(() -> kt.eqBands(false).get(14).gain == -4, 8000));
        Screen.tap(editor, R.id.save_eq_btn);
        pick(editor, string(R.string.device_eq_add_custom));
        typeName(editor, "Vocal 15");
        assertTrue(Screen.waitFor(() -> custom(email, "Vocal 15") != null, 5000));
        EqRoutes.Eq saved = custom(email, "Vocal 15");
        // The saved EQ keeps all 15 gains.
        assertEquals(15, saved.gains.size());
        // The device holds the tag the server gave the saved EQ and has saved at least once.
        assertTrue(Screen.waitFor(() -> kt.adcEqTag() == saved.tag && kt.saves() > 0, 3000));
    }

    /** On a CB1300: a shared EQ is previewed (it plays on the device), liked, unliked, collected, reported, opened for comments and saved. */
    @Test
    public void sharedEqIsPreviewedAndActedOn() {
        String email = "adc46@example.org";
        // The author is created before the test user signs in, so the share belongs to someone
        // else and can be liked and reported.
        CloudServer.User author = server.createUser("adc46-author@example.org", "secret12");
        CbDevice dac = UsbDevices.attach(21);
        EqRoutes.Share shared = eq().addShare(author, true, dac.productId(), dac.vendorId(), "Radio", "bright", 3, -1, 2, 0, 5);
        signedIn(server, email);
        CloudServer.User me = server.user(email);
        Activity browser = adcBrowser(dac, DeviceDefaultActivity.class);
        View online = page(browser, R.string.device_eq_class_online, R.id.recycler_view_eq_online);
        tapText(online, "Radio");
        Activity preview = follow(DeviceAdcShareEQSettingActivity.class);
        // Opening the preview plays the share on the device, with band 4 at 5 and band 0 at 3.
        assertTrue(Screen.waitFor(() -> dac.adcEqBands().size() >= 5 && dac.adcEqBands().get(4).gain == 5, 3000));
        assertEquals(3, dac.adcEqBands().get(0).gain, 0.01);

        Screen.tap(preview, R.id.eq_like_operation);
        assertTrue(Screen.waitFor(() -> shared.likedBy.containsKey(me.id), 3000));
        // Like is a toggle, so the second tap removes the user's id from likedBy.
        Screen.tap(preview, R.id.eq_like_operation);
        assertTrue("a second tap unlikes", Screen.waitFor(() -> !shared.likedBy.containsKey(me.id), 3000));
        Screen.tap(preview, R.id.eq_coll_operation);
        assertTrue(Screen.waitFor(() -> shared.collectedBy.containsKey(me.id), 3000));
        Screen.tap(preview, R.id.eq_comment_operation);
        EQCommentListActivity comments = follow(EQCommentListActivity.class);
        // The comment list is started with the share's id and isAdc true; 0 and false are only the
        // defaults used when reading.
        assertEquals(shared.id, comments.getIntent().getIntExtra("eq_id", 0));
        assertTrue(comments.getIntent().getBooleanExtra("isAdc", false));
        // Goes back to the preview so its other buttons can be tapped.
        back();
        Screen.tap(preview, R.id.eq_report_operation);
        Activity report = follow(ReportEQActivity.class);
        // Picks the Spam reason, then fills the free-text description before submitting.
        tapText(report, "Spam");
        ((EditText) report.findViewById(R.id.report_reason_description)).setText("This share only advertises a shop");
        Screen.tap(report, R.id.report_submit_btn);
        // Exactly one report reaches the server, and the page then shows its success text.
        assertTrue(Screen.waitFor(() -> shared.reports.size() == 1, 5000));
        waitText(report, string(R.string.report_success));
        back();

        // Saving a share asks for confirmation and then a name, and stores it as a new custom EQ.
        Screen.tap(preview, R.id.save_eq_btn);
        tapText(preview, string(R.string.sure));
        typeName(preview, "Radio mine");
        assertTrue(Screen.waitFor(() -> custom(email, "Radio mine") != null, 5000));
        // The copy keeps the share's band 4 gain of 5 and is also written to flash once.
        assertEquals(5, custom(email, "Radio mine").gains.get(4), 0.01);
        assertTrue(Screen.waitFor(() -> dac.writes(CbDevice.CMD_SAVE_FLASH) == 1, 3000));
    }

    // ===== Rules and error paths =====

    /** A saved microphone EQ of the signed-in user, through the cloud's own route. */
    private static void savedAdcEq(UsbStandIn device, String name) {
        Map<String, Object> body = new HashMap<>();
        // Ids are sent as 0x plus four uppercase hex digits, so a product id of 418 becomes
        // 0x01A2.
        body.put("pid", String.format("0x%04X", device.productId()));
        body.put("vid", String.format("0x%04X", device.vendorId()));
        body.put("freqs", new float[] {200, 500, 2500, 5000, 10000});
        // All five gains are zero, since the caller only needs the number of saved EQs.
        body.put("gains", new float[5]);
        body.put("qs", new float[] {1, 1, 1, 1, 1});
        body.put("filterTypes", new int[] {2, 2, 2, 2, 2});
        body.put("offset", 0f);
        body.put("eqNameCn", name);
        body.put("eqNameEn", name);
        // An array so the anonymous listener can write back a result; -1 marks that no answer has
        // come yet.
        int[] code = {-1};
        CloudEQAPI.getInstance().uploadAdcCustomEQ(body, new OnCloudListener<CustomEQDataRes>() {
            @Override
            public void onCloudResponse(CustomEQDataRes res) {
                // A response stores the server's own code, and an error stores its code in the
                // same slot.
                code[0] = res.getCode();
            }

            @Override
            public void onCloudError(int c, String msg) {
                code[0] = c;
            }
        });
        // Only a code of 0 passes; a refusal, or no answer within 5 s, fails the test.
        assertTrue(Screen.waitFor(() -> code[0] == 0, 5000));
    }

    /**
     * The CB editor refuses to save a new EQ nobody set, keeps the name dialog open on an empty
     * name, and when the cloud refuses a 21st custom EQ nothing is written to flash.
     */
    @Test
    public void cbEditorRefusesUnsetEmptyNamedAndOverLimitSaves() {
        String email = "adc-rules@example.org";
        signedIn(server, email);
        CbDevice dac = UsbDevices.attach(21);
        Activity browser = adcBrowser(dac, DeviceDefaultActivity.class);
        View customs = page(browser, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);
        tapText(customs, string(R.string.device_eq_add_custom));
        Activity editor = follow(DeviceAdcEQSettingActivity.class);

        // With no band changed yet, Save shows a hint.
        Screen.tap(editor, R.id.save_eq_btn);
        waitText(editor, "请先设置EQ后保存");

        // Once a band is set, Save gets through to the name dialog.
        editGain(editor, 0, "3");
        Screen.tap(editor, R.id.save_eq_btn);
        pick(editor, string(R.string.device_eq_add_custom));
        // An empty name is refused with the rename error, and the dialog stays open with its
        // EditText still in the window.
        typeName(editor, "");
        waitText(editor, string(R.string.rename_eq_error));
        assertTrue("name dialog stays", editText(decor(editor)) != null);

        // While the dialog is still open, MAX_CUSTOM EQs are stored through the API, so the name
        // typed next asks for one EQ over the limit.
        for (int i = 1; i <= EqRoutes.MAX_CUSTOM; i++) {
            savedAdcEq(dac, "Mic " + i);
        }
        // Typed into the dialog left open by the empty-name attempt.
        typeName(editor, "One too many");
        waitText(editor, "Custom EQ limit reached");
        // The server still holds exactly MAX_CUSTOM, and the refused save sent no flash-save
        // command.
        assertEquals(EqRoutes.MAX_CUSTOM, eq().customEqs(server.user(email), true).size());
        assertEquals(0, dac.writes(CbDevice.CMD_SAVE_FLASH));
    }

    /** The preview refuses a report of the user's own share before the report page opens. */
    @Test
    public void ownShareCannotBeReportedFromThePreview() {
        String email = "adc-self@example.org";
        signedIn(server, email);
        // Scheme 22 gives a KtDevice, so the preview opens as the KT share activity.
        KtDevice kt = UsbDevices.attach(22);
        EqRoutes.Share mine = eq().addShare(server.user(email), true, kt.productId(), kt.vendorId(), "Mine", "", 2);
        Activity browser = adcBrowser(kt, DeviceKTDefaultActivity.class);
        View shares = page(browser, R.string.device_eq_class_share, R.id.recycler_view_eq_share);
        tapText(shares, "Mine");
        Activity preview = follow(DeviceAdcShareKTEQSettingActivity.class);
        // Opening the preview plays the user's own share, so band 0 reaches 2.
        assertTrue(Screen.waitFor(() -> !kt.eqBands(false).isEmpty() && kt.eqBands(false).get(0).gain == 2, 3000));

        Screen.tap(preview, R.id.eq_report_operation);
        waitText(preview, string(R.string.report_self_tips));
        // Drains every activity start recorded so far, and none may target the report page; a
        // start with no component is compared as an empty name.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(ReportEQActivity.class.getName(), started.getComponent() == null ? "" : started.getComponent().getClassName());
        }
        // No report reached the server either.
        assertTrue(mine.reports.isEmpty());
    }
}
