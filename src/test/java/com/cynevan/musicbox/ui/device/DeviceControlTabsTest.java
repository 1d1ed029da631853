package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.ControlPageSteps.*;
import static com.cynevan.musicbox.ui.device.DeviceSteps.*;
import static hosts.Screen.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.base.WPWebViewActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hosts.CbDevice;
import hosts.CloudServer;
import hosts.Screen;
import hosts.OtaConnectionShadow;
import hosts.UsbDevices;
import hosts.UsbManagerShadow;
import hosts.UsbStandIn;

/** The tabbed control pages and their usage instructions, opened from the device home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
public class DeviceControlTabsTest {

    // Shared by every test in the class; started once in startCloud and shut down in stopCloud.
    private static CloudServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
        server.addProduct(0x0B16, 0x2FE0, "16", "CB 演示功放", "CB Demo Power Amp");
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    @Before
    public void unplugged() {
        UsbDevices.reset();
        signedOut();
    }

    @After
    public void close() {
        // The control pages are closed first, then every remaining activity, so the next test
        // opens its pages from scratch.
        closePages();
        closeAll();
    }

    // Walks every fragment of the support manager and keeps the one in the content frame that is
    // visible, or null when none is. A second visible fragment in that frame fails the assertion,
    // so a test can never pass while two pages overlap.
    private static Fragment shown(Activity page) {
        Fragment visible = null;
        for (Fragment f : ((FragmentActivity) page).getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.content_frame && f.isVisible()) {
                assertEquals("one page at a time", null, visible);
                visible = f;
            }
        }
        return visible;
    }

    private static String title(Activity page) {
        // The page title is taken to be the first text Screen.texts finds in the title bar.
        return Screen.texts(((BaseActivity) page).titleBar).get(0);
    }

    @Test
    public void tabsShowOnePageEachAndTheGridEntryPicksTheFirst() {
        signedIn(server, "tabs@example.org");
        CbDevice dac = UsbDevices.attach(21);
        connected(dac);
        DeviceHomeActivity home = home(R.id.item_multi);

        // Entered through the multi grid entry, the page must select the multi tab even though the
        // instructions tab comes first in the bar.
        DeviceDefaultActivity page = openPage(home, R.id.item_multi, DeviceDefaultActivity.class);
        // List equality is order-sensitive, so this pins both the set of tabs and their
        // left-to-right order.
        assertEquals(asList(R.id.device_default_tab_instructions, R.id.device_default_tab_eq,
                R.id.device_default_tab_multi, R.id.device_default_tab_mic), tabs(page, R.id.device_default_tabbar));
        assertTrue(shown(page) instanceof MultiEffectFragment);
        assertEquals(string(R.string.device_tab_multi), title(page));

        // Each tap must switch both the visible fragment and the title, and the two must agree.
        tap(page, R.id.device_default_tab_mic);
        assertTrue(shown(page) instanceof UnifiedMICFragment);
        assertEquals(string(R.string.device_tab_mic), title(page));
        tap(page, R.id.device_default_tab_eq);
        assertTrue(shown(page) instanceof DeviceEQPageFragment);
        assertEquals(string(R.string.device_tab_eq), title(page));
        tap(page, R.id.device_default_tab_instructions);
        assertTrue(shown(page) instanceof DeviceUseInstructionsFragment);
        assertEquals(string(R.string.device_tab_instructions), title(page));
    }

    @Test
    public void instructionsOpenTheGuideArticles() {
        signedIn(server, "guide@example.org");
        CbDevice dac = UsbDevices.attach(21);
        connected(dac);
        // Opened through the microphone entry; the instructions tab is then picked by hand.
        DeviceDefaultActivity page = openPage(home(R.id.item_mic), R.id.item_mic, DeviceDefaultActivity.class);

        tap(page, R.id.device_default_tab_instructions);
        assertTrue(page.findViewById(R.id.eq_set_instructions_text).isShown());
        assertTrue(page.findViewById(R.id.mic_set_instructions_text).isShown());
        // This device gets the EQ and microphone guides but not the "More" one, which
        // eachSchemeGetsItsTabSet shows for scheme 16.
        assertFalse(page.findViewById(R.id.more_set_instructions_text).isShown());

        // The tap goes to the clickable area inside the guide row, not to the row itself.
        tap(page.findViewById(R.id.mic_set_instructions_text).findViewById(R.id.clickable_area));
        // Robolectric records started activities; this call takes the next one off that record.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WPWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://help.device-guide.example/article/en/ff51f9dd5a71b21dd311fb890f255dfa", web.getStringExtra("url"));
        // The web page is titled with the microphone guide's own string.
        assertEquals(string(R.string.device_instruction_mic), web.getStringExtra("title"));
    }

    /** Opens the home of a freshly plugged device of this scheme, then the page of a grid entry. */
    private Activity pageOf(UsbStandIn device, int scheme, int gridItem, Class<? extends Activity> type) {
        connectedAs(device, scheme);
        return openPage(home(gridItem), gridItem, type);
    }

    private void unplug(UsbStandIn device) {
        closePages();
        closeAll();
        UsbDevices.detach(device);
        Screen.settle(500);
    }

    @Test
    public void eachSchemeGetsItsTabSet() {
        signedIn(server, "schemes@example.org");

        // CB1100AU (24): no microphone tab, and no microphone guide.
        UsbStandIn cb1100 = UsbDevices.attach(24);
        Activity page = pageOf(cb1100, 24, R.id.item_eq, DeviceDefaultActivity.class);
        assertEquals(asList(R.id.device_default_tab_instructions, R.id.device_default_tab_eq),
                tabs(page, R.id.device_default_tabbar));
        tap(page, R.id.device_default_tab_instructions);
        // Only the guide tab is opened, and the microphone guide stays hidden for this scheme.
        assertFalse(page.findViewById(R.id.mic_set_instructions_text).isShown());
        unplug(cb1100);

        // KT (30): guide, EQ and microphone.
        UsbStandIn kt = UsbDevices.attach(30);
        page = pageOf(kt, 30, R.id.item_mic, DeviceKTDefaultActivity.class);
        assertEquals(asList(R.id.device_default_tab_instructions, R.id.device_default_tab_eq,
                R.id.device_default_tab_mic), tabs(page, R.id.device_default_tabbar));
        // The microphone grid entry lands this page directly on the microphone fragment.
        assertTrue(shown(page) instanceof UnifiedMICFragment);
        unplug(kt);

        // KT1213 (26): no settings tab; the microphone tab saves from the title bar.
        UsbStandIn kt1213 = UsbDevices.attach(26);
        page = pageOf(kt1213, 26, R.id.tv_sound_mode_mic, DeviceControlsActivity.class);
        assertEquals(asList(R.id.device_default_tab_instructions, R.id.device_default_tab_eq,
                R.id.device_default_tab_mic), tabs(page, R.id.device_control_tabbar));
        // The same TextView is read before and after the tab switch: it says "save" on the
        // microphone tab and is empty once EQ is selected.
        TextView right = ((DeviceControlsActivity) page).titleBar.getRightView();
        assertEquals(string(R.string.save), right.getText().toString());
        tap(page, R.id.device_default_tab_eq);
        assertEquals("", right.getText().toString());
        unplug(kt1213);

        // Any other scheme (16): a settings tab, opened by "More", and the "More" guide.
        UsbStandIn cb16 = UsbDevices.attach(11, 0x0B16, 0x2FE0, true);
        // These two ids match the product registered in startCloud. This scheme's tabs live in the
        // device_control_tabbar, and the "More" entry selects the settings tab.
        page = pageOf(cb16, 16, R.id.item_more, DeviceControlsActivity.class);
        assertEquals(asList(R.id.device_default_tab_instructions, R.id.device_default_tab_eq,
                R.id.device_default_tab_mic, R.id.device_default_tab_set), tabs(page, R.id.device_control_tabbar));
        assertTrue(shown(page) instanceof DeviceSetFragment);
        tap(page, R.id.device_default_tab_instructions);
        // The "More" guide appears only here, alongside the settings tab.
        assertTrue(page.findViewById(R.id.more_set_instructions_text).isShown());
    }
}
