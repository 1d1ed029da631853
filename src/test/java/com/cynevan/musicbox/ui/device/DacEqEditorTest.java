/*
 * Drives the CB and KT EQ editors and the shared-EQ preview screens under Robolectric, with a
 * local cloud server and simulated USB DACs attached through the configured shadows. Each test
 * signs a user in, attaches a device, opens its EQ tab on a list page, then follows a tap into an
 * editor or preview activity. Gains reaching the device are polled with awaitGains, and saves are
 * checked on both sides: the server's custom or shared EQ record and the device's flash writes or
 * save counter. customs() reads a user's custom EQs from the server routes for those checks.
 */
package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DacEqSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.signedIn;
import static com.cynevan.musicbox.ui.device.DeviceSteps.string;
import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cynevan.musicbox.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.EqRoutes;
import hosts.KtDevice;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/** The EQ editors for CB and KT, and the shared-EQ previews on each. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DacEqEditorTest {

    // One server for all tests of the class, started before the first and shut down after the
    // last.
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

    private List<EqRoutes.Eq> customs(String email) {
        // Looks the list up on the server every call, so repeated calls see later saves.
        return EqRoutes.of(server).customEqs(server.user(email), false);
    }

    /** On a CB1300: a new custom EQ's band table labels its rows; the EQ is written live as its bands and offset change, then saved to the cloud and flash. */
    @Test
    public void newCustomEqIsWrittenLiveAndSaved() {
        signedIn(server, "create38@example.org");
        CbDevice dac = UsbDevices.attach(21);
        Activity eqTab = eqTab(dac);
        View customs = page(eqTab, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);
        tapText(customs, string(R.string.device_eq_add_custom));
        Activity editor = follow(DeviceEQSettingActivity.class);
        // A new custom EQ starts flat: eight bands at 0 dB reach the device before any edit.
        awaitGains(new double[8], dac::eqBands);
        int[] label = new int[2];
        int[] row = new int[2];
        // getLocationInWindow fills [x, y]; index 1 compares the vertical position of the label
        // and its row.
        editor.findViewById(R.id.label_filter).getLocationInWindow(label);
        editor.findViewById(R.id.view_filter_value).getLocationInWindow(row);
        assertEquals("Filter stands level with its row", row[1], label[1]);

        editGain(editor, 1, "3.5");
        // Only band 1 changes, to 3.5; the other seven stay 0.
        awaitGains(new double[] {0, 3.5, 0, 0, 0, 0, 0, 0}, dac::eqBands);
        assertEquals("band 1 read back", 3.5, readGain(false, 1), 0.01);
        // Dragging the global gain bar to 100 is expected to give an offset of +2.
        drag(editor.findViewById(R.id.sb_global_gain), 100);
        await("offset +2", () -> dac.dacOffset() == 2);

        tap(editor, R.id.save_eq_btn);
        // Choosing the add-custom entry saves a new EQ rather than overwriting one.
        pick(editor, string(R.string.device_eq_add_custom));
        typeName(editor, "Warm");
        // Polls the server for up to 5 s; exactly one custom EQ must exist.
        assertTrue("saved", Screen.waitFor(() -> customs("create38@example.org").size() == 1, 5000));
        EqRoutes.Eq warm = customs("create38@example.org").get(0);
        assertEquals("Warm", warm.nameEn);
        assertEquals(3.5, warm.gains.get(1), 0.01);
        assertEquals(2, warm.offset, 0.01);
        // The device flash is written exactly once for this save.
        assertTrue(Screen.waitFor(() -> dac.writes(CbDevice.CMD_SAVE_FLASH) == 1, 3000));
        // The device's EQ tag must be the tag the server gave the new EQ.
        assertEquals(warm.tag, dac.eqTag());
        // The editor closes after saving, and the custom list then shows the new name.
        assertTrue(editor.isFinishing());
        waitText(customs, "Warm");
    }

    /** On a CB1300: an edited custom EQ updates its own entry under a new name; the editor then shares it online. */
    @Test
    public void customEqIsUpdatedRenamedAndShared() {
        signedIn(server, "update38@example.org");
        CbDevice dac = UsbDevices.attach(21);
        // Seeded as offset 1 and gains 0, 0, 2, 3; the device gets them padded with zeros to eight
        // bands, as the next wait shows.
        int id = customEq(server, dac, "Vocal lift", 1, 0, 0, 2, 3);
        Activity eqTab = eqTab(dac);
        View customs = page(eqTab, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);
        tapText(customs, "Vocal lift");
        Activity editor = follow(DeviceEQSettingActivity.class);
        awaitGains(new double[] {0, 0, 2, 3, 0, 0, 0, 0}, dac::eqBands);
        await("offset +1", () -> dac.dacOffset() == 1);

        editGain(editor, 0, "-2");
        tap(editor, R.id.save_eq_btn);
        // Picking the existing name overwrites that entry, so the id is kept and the count stays
        // at one.
        pick(editor, "Vocal lift");
        typeName(editor, "Vocal boost");
        assertTrue("renamed", Screen.waitFor(() -> "Vocal boost".equals(customs("update38@example.org").get(0).nameEn), 5000));
        assertEquals(1, customs("update38@example.org").size());
        assertEquals(id, customs("update38@example.org").get(0).id);
        assertEquals(-2, customs("update38@example.org").get(0).gains.get(0), 0.01);
        assertTrue(Screen.waitFor(() -> dac.writes(CbDevice.CMD_SAVE_FLASH) == 1, 3000));
        // The device ends with band 0 at -2 and bands 2 and 3 unchanged.
        awaitGains(new double[] {-2, 0, 2, 3, 0, 0, 0, 0}, dac::eqBands);
        // Back to the EQ tab so the renamed tile can be opened again.
        back();

        tapText(customs, "Vocal boost");
        Activity again = follow(DeviceEQSettingActivity.class);
        tap(again, R.id.save_eq_btn);
        // Saving an unchanged EQ still writes flash, raising the count to two.
        await("saved to flash as it is", () -> dac.writes(CbDevice.CMD_SAVE_FLASH) == 2);
        tapShare(again);
        shareAs(again, "Vocal boost", "for podcasts");
        CloudServer.User me = server.user("update38@example.org");
        assertTrue("shared", Screen.waitFor(() -> EqRoutes.of(server).shares(me, false).size() == 1, 5000));
        EqRoutes.Share share = EqRoutes.of(server).shares(me, false).get(0);
        assertEquals("for podcasts", share.description);
        assertEquals(-2, share.gains.get(0), 0.01);
        // Sharing uploads one image; the share's img must end with that image path minus its
        // "/eqshare/" prefix.
        assertEquals(1, EqRoutes.of(server).images().size());
        assertTrue(share.img.endsWith(EqRoutes.of(server).images().get(0).replace("/eqshare/", "")));
    }

    /** On a KT: the KT editor writes a custom EQ's bands and DAC gain, and updates it under a new name. */
    @Test
    public void ktEditorWritesAndRenamesACustomEq() {
        signedIn(server, "kt39@example.org");
        KtDevice kt = UsbDevices.attach(22);
        // Seeded with DAC gain -3 and bands 1, 2, 3; the KT device shows them padded to six bands.
        int id = customEq(server, kt, "Podcast", -3, 1, 2, 3);
        Activity eqTab = eqTab(kt);
        View customs = page(eqTab, R.string.device_eq_class_custom, R.id.recycler_view_eq_custom);
        tapText(customs, "Podcast");
        Activity editor = follow(DeviceKTEQSettingActivity.class);
        awaitGains(new double[] {1, 2, 3, 0, 0, 0}, () -> kt.eqBands(true));
        // Compared exactly as a float, so the gain must arrive as -3 with no rounding.
        await("DAC gain -3", () -> kt.dacGainDb() == -3f);

        editGain(editor, 2, "-4");
        // Only band 2 moves, to -4, before saving.
        awaitGains(new double[] {1, 2, -4, 0, 0, 0}, () -> kt.eqBands(true));
        tap(editor, R.id.save_eq_btn);
        pick(editor, "Podcast");
        typeName(editor, "Podcast 2");
        assertTrue("renamed", Screen.waitFor(() -> "Podcast 2".equals(customs("kt39@example.org").get(0).nameEn), 5000));
        assertEquals(id, customs("kt39@example.org").get(0).id);
        assertEquals(-4, customs("kt39@example.org").get(0).gains.get(2), 0.01);
        // KT devices count saves rather than flash writes; one save is expected.
        assertTrue(Screen.waitFor(() -> kt.saves() == 1, 3000));
        // The device's EQ index must equal the server's tag for the EQ.
        assertEquals(customs("kt39@example.org").get(0).tag, kt.eqIndex(true));
    }

    /** On a CB: a shared EQ plays on opening; it is liked, unliked, collected and saved to the device as the user's own. */
    @Test
    public void sharedEqIsPreviewedAndSavedAsCustom() {
        CloudServer.User author = server.createUser("author40@example.org", "secret12");
        CbDevice dac = UsbDevices.attach(11);
        // Eight gains 4, 3, 0, 0, 0, 0, 1, 2, which must reach the device on opening with no
        // further tap.
        EqRoutes.Share club = EqRoutes.of(server).addShare(author, false, dac.productId(), dac.vendorId(), "Club", "", 4, 3, 0, 0, 0, 0, 1, 2);
        signedIn(server, "fan40@example.org");
        CloudServer.User fan = server.user("fan40@example.org");
        Activity eqTab = eqTab(dac);
        View online = page(eqTab, R.string.device_eq_class_online, R.id.recycler_view_eq_online);
        tapText(online, "Club");
        Activity preview = follow(DeviceShareEQSettingActivity.class);
        awaitGains(new double[] {4, 3, 0, 0, 0, 0, 1, 2}, dac::eqBands);

        tap(preview, R.id.eq_like_operation);
        assertTrue(Screen.waitFor(() -> club.likedBy.containsKey(fan.id), 3000));
        tap(preview, R.id.eq_like_operation);
        // Like toggles: the second tap removes the fan's entry.
        assertTrue("a second tap unlikes", Screen.waitFor(() -> !club.likedBy.containsKey(fan.id), 3000));
        tap(preview, R.id.eq_coll_operation);
        assertTrue(Screen.waitFor(() -> club.collectedBy.containsKey(fan.id), 3000));

        tap(preview, R.id.save_eq_btn);
        // Saving asks for confirmation, then a name.
        tapText(preview, string(R.string.sure));
        typeName(preview, "Club");
        assertTrue("saved as custom", Screen.waitFor(() -> customs("fan40@example.org").size() == 1, 5000));
        // The new custom EQ copies the share's gains, e.g. band 0 at 4.
        assertEquals(4, customs("fan40@example.org").get(0).gains.get(0), 0.01);
        assertTrue(Screen.waitFor(() -> dac.writes(CbDevice.CMD_SAVE_FLASH) == 1, 3000));
        assertEquals(customs("fan40@example.org").get(0).tag, dac.eqTag());
    }

    /** On a KT: a shared EQ plays on the KT device on opening and is saved there as the user's own. */
    @Test
    public void sharedEqIsPreviewedOnAKtDevice() {
        CloudServer.User author = server.createUser("author40kt@example.org", "secret12");
        KtDevice kt = UsbDevices.attach(17);
        // Five gains; the KT preview must write exactly these five bands.
        EqRoutes.of(server).addShare(author, false, kt.productId(), kt.vendorId(), "Airy", "", -1, 0, 2, 4, 5);
        signedIn(server, "fan40kt@example.org");
        Activity eqTab = eqTab(kt);
        View online = page(eqTab, R.string.device_eq_class_online, R.id.recycler_view_eq_online);
        tapText(online, "Airy");
        Activity preview = follow(DeviceShareKTEQSettingActivity.class);
        awaitGains(new double[] {-1, 0, 2, 4, 5}, () -> kt.eqBands(true));

        tap(preview, R.id.save_eq_btn);
        tapText(preview, string(R.string.sure));
        typeName(preview, "Airy");
        assertTrue("saved as custom", Screen.waitFor(() -> customs("fan40kt@example.org").size() == 1, 5000));
        // Band 4 of the saved copy keeps the share's 5 dB.
        assertEquals(5, customs("fan40kt@example.org").get(0).gains.get(4), 0.01);
        assertTrue(Screen.waitFor(() -> kt.saves() == 1, 3000));
    }
}
