/*
 * Covers the four lists on a device's EQ tab, presets, custom EQs, community shares and the user's
 * own shares, under Robolectric with a local cloud server and simulated USB DACs attached through
 * the configured shadows. Tests seed EQs on the server, attach a device, open its EQ tab and act
 * on list cards found by their titles. Audition and save taps are checked on the device; like,
 * collect, report, delete and view actions on the server's records; comment, report and open taps
 * by the eq_id extra of the activity they start. The two share tests seed twelve shares and check
 * that paging reaches them all.
 */
package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DacEqSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.ReportEQActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import hosts.Cb1100auDevice;
import hosts.CbDevice;
import hosts.CloudServer;
import hosts.CxDevice;
import hosts.EqRoutes;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/** The EQ tab's four lists: presets, custom EQs, the community and the user's shares. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DacEqListsTest {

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
        fresh();
    }

    @After
    public void close() {
        closeAll();
    }

    // Server EQ routes, looked up on every call.
    private EqRoutes eq() {
        return EqRoutes.of(server);
    }

    /** On a CB1100AU: a preset is auditioned (its biquads reach the device), then saved under its tag. */
    @Test
    public void presetIsAuditionedAndSavedOnTheDevice() {
        signedIn(server, "presets@example.org");
        Cb1100auDevice dac = UsbDevices.attach(24);
        Activity eqTab = eqTab(dac);

        // Presets are found directly by their list id, without the page() switch the other lists
        // use.
        View presets = eqTab.findViewById(R.id.recycler_view_eq_normal);
        tapInCard(presets, "PURE", R.id.layout_audition);
        // PURE carries tag 1; at least one EQ write must also have happened.
        await("PURE written", () -> dac.eqTag() == 1 && dac.eqWrites() > 0);
        // Section 0's coefficients under PURE, kept to compare against Rock.
        int[] flat = dac.coefficients(0);
        tapInCard(presets, "Rock", R.id.layout_audition);
        await("Rock's 31 Hz band is boosted, not flat", () -> !Arrays.equals(flat, dac.coefficients(0)));
        await("Rock's tag", () -> dac.eqTag() == 3);
        // Rock leaves ten filter sections and no total gain on the device.
        assertEquals(10, dac.sections());
        assertEquals(0, dac.totalGainDb());

        tapInCard(presets, "Rock", R.id.layout_save);
        // Saving stores tag 3 as the device's saved EQ.
        await("Rock saved", () -> dac.savedEqTag() == 3);
    }

    /** On a CX31993: a custom EQ is auditioned and saved; "+" opens a new one; a long press deletes one. */
    @Test
    public void customEqIsAuditionedSavedAndDeleted() {
        signedIn(server, "customs@example.org");
        CxDevice dac = UsbDevices.attach(27);
        // Seeds a -2 offset and gains 4 and 3.
        customEq(server, dac, "Bass", -2, 4, 3);
        Activity eqTab = eqTab(dac);
        View customs = page(eqTab, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);

        tapInCard(customs, "Bass", R.id.layout_audition);
        // Gains 4 and 3 land on dacBand(1) and dacBand(2) and the offset becomes a -2 dB speaker
        // offset; dacBand(2) may be null before the write, hence the null check.
        await("Bass written", () -> dac.dacBand(2) != null && dac.dacBand(2).gain == 3 && dac.speakerOffsetDb() == -2f);
        assertEquals(4, dac.dacBand(1).gain, 0.01);
        tapInCard(customs, "Bass", R.id.layout_save);
        // Exactly one DAC save.
        await("Bass saved", () -> dac.dacSaves() == 1);

        tapText(customs, string(R.string.device_eq_add_custom));
        Intent created = follow(DeviceEQSettingActivity.class).getIntent();
        // The "+" tile opens the editor with eq_index 0; -1 would mean the extra was missing.
        assertEquals(0, created.getIntExtra("eq_index", -1));
        back();

        // A long press asks for confirmation before deleting.
        longPress(customs, "Bass");
        tapText(eqTab, string(R.string.sure));
        await("deleted in the cloud", () -> eq().customEqs(server.user("customs@example.org"), false).isEmpty());
        // The tile must vanish from the list as well as from the server.
        await("tile gone", () -> Screen.findText(customs, "Bass") == null);
    }

    /** On a CB: the community list pages and searches; like, collect, views, listen, comment, report, open. */
    @Test
    public void communityListIsSearchedPagedAndWorked() {
        CloudServer.User author = server.createUser("author36@example.org", "secret12");
        CbDevice dac = UsbDevices.attach(11);
        // Eleven filler shares plus "Jazz night" make twelve in the community list.
        for (int i = 1; i <= 11; i++) {
            eq().addShare(author, false, dac.productId(), dac.vendorId(), "Mix " + i, "", 1);
        }
        EqRoutes.Share jazz = eq().addShare(author, false, dac.productId(), dac.vendorId(), "Jazz night", "warm", 3, 2, 1, 0, -1, -2, -3, -4);
        signedIn(server, "fan36@example.org");
        CloudServer.User fan = server.user("fan36@example.org");
        Activity eqTab = eqTab(dac);
        RecyclerView list = (RecyclerView) page(eqTab, R.string.device_eq_class_online, R.id.recycler_view_eq_online);

        waitText(list, "Jazz night");
        // Paging must reach all twelve shares.
        pagedToEnd(list, 12);

        // Lowercase "jazz" is expected to match "Jazz night" alone.
        search(eqTab, "jazz");
        await("search result", () -> list.getAdapter().getItemCount() == 1);

        tapInCard(list, "Jazz night", R.id.share_eq_listen);
        // Listen writes the share's eight gains to the device.
        awaitGains(new double[] {3, 2, 1, 0, -1, -2, -3, -4}, dac::eqBands);

        tapInCard(list, "Jazz night", R.id.share_eq_like_operation);
        await("liked", () -> jazz.likedBy.containsKey(fan.id));
        tapInCard(list, "Jazz night", R.id.share_eq_coll_operation);
        await("collected", () -> jazz.collectedBy.containsKey(fan.id));

        tapInCard(list, "Jazz night", R.id.share_eq_comment_operation);
        // The comment screen must open on this share's id; back returns to the list for the next
        // card action.
        assertEquals(jazz.id, follow(EQCommentListActivity.class).getIntent().getIntExtra("eq_id", 0));
        back();
        tapInCard(list, "Jazz night", R.id.share_eq_report_operation);
        assertEquals(jazz.id, follow(ReportEQActivity.class).getIntent().getIntExtra("eq_id", 0));
        back();

        tapText(list, "Jazz night");
        DeviceShareEQSettingActivity preview = follow(DeviceShareEQSettingActivity.class);
        assertEquals(jazz.id, preview.getIntent().getIntExtra("eq_id", 0));
        // Opening the preview counts one view on the server.
        await("viewed", () -> jazz.watching == 1);
    }

    /** On a CB1300: the user's own shares of this product; like, collect, comment, open, no self-report, page, delete after paging, page again. */
    @Test
    public void myShareIsWorkedAndDeleted() {
        signedIn(server, "sharer37@example.org");
        CloudServer.User me = server.user("sharer37@example.org");
        CbDevice dac = UsbDevices.attach(21);
        // Eleven own shares plus "My stage" make twelve.
        for (int i = 1; i <= 11; i++) {
            eq().addShare(me, false, dac.productId(), dac.vendorId(), "Stage " + i, "", 1);
        }
        EqRoutes.Share mine = eq().addShare(me, false, dac.productId(), dac.vendorId(), "My stage", "", 2, 2);
        Activity eqTab = eqTab(dac);
        RecyclerView shares = (RecyclerView) page(eqTab, R.string.device_eq_class_share, R.id.recycler_view_eq_share);

        tapInCard(shares, "My stage", R.id.share_eq_like_operation);
        await("liked", () -> mine.likedBy.containsKey(me.id));
        tapInCard(shares, "My stage", R.id.share_eq_coll_operation);
        await("collected", () -> mine.collectedBy.containsKey(me.id));
        tapInCard(shares, "My stage", R.id.share_eq_report_operation);
        // Reporting one's own share shows a tip and stores no report.
        waitText(eqTab, string(R.string.report_self_tips));
        assertTrue(mine.reports.isEmpty());
        tapInCard(shares, "My stage", R.id.share_eq_comment_operation);
        assertEquals(mine.id, follow(EQCommentListActivity.class).getIntent().getIntExtra("eq_id", 0));
        back();
        tapText(shares, "My stage");
        assertEquals(mine.id, follow(DeviceShareEQSettingActivity.class).getIntent().getIntExtra("eq_id", 0));
        back();

        // Pages to all twelve before deleting, so the delete runs on a list with its later page
        // loaded.
        pagedToEnd(shares, 12);
        longPress(shares, "My stage");
        tapText(eqTab, string(R.string.sure));
        await("deleted in the cloud", () -> eq().share(mine.id) == null);
        await("card gone", () -> Screen.findText(shares, "My stage") == null);
        // Eleven remain after the delete, and paging from there must still show every "Stage"
        // share.
        pagedToEnd(shares, 11);
        for (int i = 1; i <= 11; i++) {
            waitText(shares, "Stage " + i);
        }
    }
}
