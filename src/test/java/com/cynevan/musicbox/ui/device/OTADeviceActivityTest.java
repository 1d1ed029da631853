/*
 * Drives the USB firmware upgrade page in Robolectric against cards attached through OtaDevice and
 * UsbDevices, with a CloudServer started once per class. A test opens the page from the Mine tab
 * or from a device home; followPage takes the next started intent from the application shadow,
 * builds OTADeviceActivity through an ActivityController and records it in pages so that close or
 * closePages can destroy it. Tests tap the page's buttons and dialogs, then poll its TextViews
 * with Screen.waitFor and check the card's own counters and version. Setup and teardown reset both
 * device registries and sign out, so no card or session carries over between tests.
 */
package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DeviceSteps.*;
import static hosts.Screen.tap;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.FirmwareRoutes;
import hosts.Kt1213Device;
import hosts.OtaConnectionShadow;
import hosts.OtaDevice;
import hosts.Screen;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;

/**
 * The USB firmware upgrade page with an upgradable stand-in card and the cloud's firmware
 * service: version read, cloud check, agreement, transfer with progress, the version after it; and
 * its branches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class OTADeviceActivityTest {

    private static CloudServer server;

    // Holds every page built in followPage; entries leave only through close or closePages.
    private final List<ActivityController<OTADeviceActivity>> pages = new ArrayList<>();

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
        OtaDevice.reset();
        signedOut();
    }

    @After
    public void close() {
        // Each teardown is wrapped so that an exception from one page neither stops the others nor
        // skips the resets below.
        for (ActivityController<OTADeviceActivity> c : pages) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        pages.clear();
        closeAll();
        OtaDevice.reset();
        UsbDevices.reset();
        signedOut();
    }

    @Test
    public void upgradeFromMineShowsProgressAndTheDeviceThenReportsTheNewVersion() {
        OtaDevice card = OtaDevice.attachKt(17);
        // The version is captured before launch so the page's first read can be compared with it.
        String before = card.version();
        TabBarActivity tabs = launch();
        OTADeviceActivity page = openFromMine(tabs);

        assertTrue("version read", Screen.waitFor(() -> before.equals(text(page, R.id.tv_current_version)), 10000));
        assertTrue(card.lineSetUp());
        tap(page, R.id.btn_check_firmware);
        // "1.1.0" is the cloud's offer; the start button must be enabled once it is shown.
        assertTrue("offer", Screen.waitFor(() -> "1.1.0".equals(text(page, R.id.tv_latest_version)), 10000));
        assertTrue(page.findViewById(R.id.btn_start_upgrade).isEnabled());

        // Collects every text the progress label takes, through afterTextChanged, for the checks
        // after the transfer.
        List<String> progress = new ArrayList<>();
        ((TextView) page.findViewById(R.id.tv_upgrade_progress)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        tap(page, R.id.btn_start_upgrade);
        // The transfer starts only after agreeing in the dialog opened by the start tap.
        tap(agreement().findViewById(R.id.protocol_dialog_agree));

        // This wait is 20 s because it covers the whole transfer, not just a read.
        assertTrue("upgraded", Screen.waitFor(() -> "1.1.0".equals(text(page, R.id.tv_current_version)), 20000));
        assertEquals(1, card.upgrades());
        assertEquals("1.1.0", card.version());
        assertEquals(string(R.string.no_need_upgrade), text(page, R.id.tv_upgrade_progress));
        assertEquals(100, ((ProgressBar) page.findViewById(R.id.progress_bar_upgrade)).getProgress());
        // Only texts made of digits and a trailing % count as percentages; "42%" gives 42, and
        // other status texts are skipped.
        List<Integer> percents = new ArrayList<>();
        for (String p : progress) {
            if (p.matches("\\d+%")) {
                percents.add(Integer.parseInt(p.substring(0, p.length() - 1)));
            }
        }
        // Requires more than ten steps that start at 0 and end at 100; the full text list is the
        // failure message.
        assertTrue(progress.toString(), percents.size() > 10 && percents.get(0) == 0
                && percents.get(percents.size() - 1) == 100);
        // Each step must be strictly larger than the one before it, so a repeated value also
        // fails.
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(progress.toString(), percents.get(i) > percents.get(i - 1));
        }

        // The title bar's left view finishes the page; reopening from the same tabs has to read
        // the new version from the card again.
        tap(page.titleBar.getLeftView());
        assertTrue(page.isFinishing());
        closePages();
        OTADeviceActivity again = openFromMine(tabs);
        assertTrue("version read again", Screen.waitFor(() -> "1.1.0".equals(text(again, R.id.tv_current_version)), 10000));
    }

    @Test
    public void upToDateCardOpenedFromItsHomeIsOfferedNothing() {
        OtaDevice card = OtaDevice.attachKt(17);
        // Setting the card to the offered version leaves the cloud nothing newer.
        card.kt().setVersion("1.1.0");
        signedIn(server, "ota@example.org");
        TabBarActivity tabs = launch();
        tap(tabs, R.id.layout_recent_device);
        DeviceHomeActivity home = follow(DeviceHomeActivity.class);
        // Settling for 2 s lets the device home load before its OTA row is tapped.
        Screen.settle(2000);
        tap(home, R.id.row_device_ota);
        OTADeviceActivity page = followPage();
        assertEquals("1.1.0", text(page, R.id.tv_current_version));

        tap(page, R.id.btn_check_firmware);
        assertTrue(Screen.waitFor(() -> "Already the latest version".equals(text(page, R.id.tv_latest_version)), 10000));
        Screen.settle(500);
        assertFalse(page.findViewById(R.id.btn_start_upgrade).isEnabled());
        // Zero blocks means nothing was sent to the card.
        assertEquals(0, card.blocks());
    }

    @Test
    public void refusedAgreementFlashesNothing() {
        OtaDevice card = OtaDevice.attachKt(17);
        String before = card.version();
        OTADeviceActivity page = offered(card, "1.1.0");

        tap(page, R.id.btn_start_upgrade);
        Dialog dialog = agreement();
        tap(dialog.findViewById(R.id.protocol_dialog_disagree));
        // Waiting 2 s gives any transfer that did start time to send blocks before the count is
        // checked.
        Screen.settle(2000);

        assertFalse(dialog.isShowing());
        assertEquals(0, card.blocks());
        assertEquals(before, card.version());
        assertEquals(string(R.string.not_started), text(page, R.id.tv_upgrade_progress));
        assertTrue(page.findViewById(R.id.btn_start_upgrade).isEnabled());
    }

    @Test
    public void failedDownloadLeavesTheCardAsItWas() {
        FirmwareRoutes firmware = FirmwareRoutes.of(server);
        // Removes the file of the latest firmware listed for these ids, so the offer still appears
        // but the download fails.
        firmware.removeFile(firmware.latest(0x0C22, 0x2FE1));
        OtaDevice card = OtaDevice.attachKt(22);
        String before = card.version();
        OTADeviceActivity page = offered(card, "1.1.0");

        tap(page, R.id.btn_start_upgrade);
        tap(agreement().findViewById(R.id.protocol_dialog_agree));

        assertTrue(Screen.waitFor(() -> string(R.string.upgrade_failed).equals(text(page, R.id.tv_upgrade_progress)), 10000));
        assertEquals(0, card.blocks());
        assertEquals(before, card.version());
        assertEquals(before, text(page, R.id.tv_current_version));
        // Check stays enabled after the failure, so the user can try again.
        assertTrue(page.findViewById(R.id.btn_check_firmware).isEnabled());
    }

    @Test
    public void cardPulledMidTransferFailsTheUpgrade() {
        OtaDevice card = OtaDevice.attachKt(17);
        // The card disconnects itself after its tenth block.
        card.unplugAfterBlocks(10);
        String before = card.version();
        OTADeviceActivity page = offered(card, "1.1.0");

        tap(page, R.id.btn_start_upgrade);
        tap(agreement().findViewById(R.id.protocol_dialog_agree));

        assertTrue(Screen.waitFor(() -> string(R.string.upgrade_failed).equals(text(page, R.id.tv_upgrade_progress)), 10000));
        assertEquals(before, card.version());
        // No upgrade is counted, because the transfer never finished.
        assertEquals(0, card.upgrades());
        assertTrue(page.findViewById(R.id.btn_check_firmware).isEnabled());
        // Detaching after the failure must show not_connected and disable start.
        card.detach();
        assertTrue(Screen.waitFor(() -> string(R.string.not_connected).equals(text(page, R.id.tv_connection_status)), 5000));
        assertFalse(page.findViewById(R.id.btn_start_upgrade).isEnabled());
    }

    @Test
    public void deviceInItsBootLoaderIsRescuedWithTheFirmwareOfItsProduct() {
        // A card in its boot loader is upgraded just by opening the page, with no check or
        // agreement tap in between.
        OtaDevice loader = OtaDevice.attachBootLoader(17);
        OTADeviceActivity page = openFromMine(launch());

        assertTrue("rescued", Screen.waitFor(() -> "1.1.0".equals(text(page, R.id.tv_current_version)), 20000));
        assertFalse(loader.inBootLoader());
        assertEquals("1.1.0", loader.version());
        assertEquals(string(R.string.str_upgrade_already_newest), text(page, R.id.tv_latest_version));
    }

    @Test
    public void versionOfCbAndKt1213CardsIsReadThroughTheirSenders() {
        CbDevice cb = UsbDevices.attach(11);
        cb.setVersion("2.3");
        OTADeviceActivity page = openFromMine(launch());
        assertTrue("CB", Screen.waitFor(() -> "2.3".equals(text(page, R.id.tv_current_version)), 10000));
        // Everything is closed and the CB card detached, so the second page can only read the
        // KT1213 card.
        closePages();
        closeAll();
        UsbDevices.detach(cb);

        Kt1213Device kt1213 = UsbDevices.attach(26);
        kt1213.setVersion("2.3.4");
        OTADeviceActivity again = openFromMine(launch());
        assertTrue("KT1213", Screen.waitFor(() -> "2.3.4".equals(text(again, R.id.tv_current_version)), 10000));
    }

    // ===== Steps =====

    /** The page opened from the Mine tab's row. */
    private OTADeviceActivity openFromMine(TabBarActivity tabs) {
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_mine);
        // Settling after switching tabs lets the Mine tab lay out before its row is found by text.
        Screen.settle(300);
        tapText(tabs.getWindow().getDecorView(), string(R.string.device_tab_ota));
        return followPage();
    }

    /** The page, opened from Mine, with the card's version read and the cloud's offer shown. */
    private OTADeviceActivity offered(OtaDevice card, String version) {
        OTADeviceActivity page = openFromMine(launch());
        String current = card.version();
        assertTrue(Screen.waitFor(() -> current.equals(text(page, R.id.tv_current_version)), 10000));
        tap(page, R.id.btn_check_firmware);
        // Waits for the offered version and for the start button to be enabled, both within one 10
        // s wait.
        assertTrue(Screen.waitFor(() -> version.equals(text(page, R.id.tv_latest_version))
                && page.findViewById(R.id.btn_start_upgrade).isEnabled(), 10000));
        return page;
    }

    private OTADeviceActivity followPage() {
        // The page is only asked for through an intent, so this waits until one is queued; peek
        // leaves it in place, and getNextStartedActivity below takes it off the queue.
        assertTrue("page started", Screen.waitFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OTADeviceActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume before the test touches it.
        ActivityController<OTADeviceActivity> c = Robolectric.buildActivity(OTADeviceActivity.class, intent).setup();
        pages.add(c);
        return c.get();
    }

    private void closePages() {
        for (ActivityController<OTADeviceActivity> c : pages) {
            c.pause().stop().destroy();
        }
        pages.clear();
        // Settling for 1 s lets work left by the destroyed pages finish before the next step.
        Screen.settle(1000);
    }

    private static Dialog agreement() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails if no dialog exists or the latest one is already hidden.
        assertTrue("agreement shown", d != null && d.isShowing());
        return d;
    }

    private static String text(OTADeviceActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
