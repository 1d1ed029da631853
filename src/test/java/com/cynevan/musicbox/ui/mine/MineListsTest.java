/*
 * Checks the Mine tab's list screens under Robolectric: shared EQs, collected EQs, shared and
 * collected effects, and likes. One CloudServer is started for the whole class, and its data is
 * seeded directly through EqRoutes and EffectRoutes instead of through the app. Each test signs in
 * a new user with me() and may store a product with device(). It then opens a screen from a Mine
 * tab shortcut with open() and waits on the screen's texts or on the server's records. Users and
 * shares from earlier tests stay on the server, so the checks look records up by the ids each test
 * creates.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.app;
import static hosts.Screen.findText;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineHeader;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineTab;
import static com.cynevan.musicbox.ui.mine.AccountSteps.signedIn;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfoRes;
import com.cynevan.musicbox.ui.device.DeviceShareEQSettingActivity;
import com.cynevan.musicbox.ui.device.bp1532.DeviceBP1532EQSettingActivity;
import com.cynevan.musicbox.ui.mine.adc.MineAdcShareEQFragment;
import com.cynevan.musicbox.ui.mine.effect.MineEffectListActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hosts.CloudServer;
import hosts.EffectRoutes;
import hosts.EqRoutes;
import hosts.Screen;

/** Shared EQs, collected EQs, shared / collected effects, likes: the Mine tab's lists. */
@RunWith(RobolectricTestRunner.class)
public class MineListsTest {

    private static CloudServer server;
    private static EqRoutes eqs;
    private static EffectRoutes effects;
    /**
     * Counts the users made by me(); because it is static, it keeps growing across the tests of
     * this class. After a call to me(), the signed-in name is rebuilt as "lisa" + users.
     */
    private static int users;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
        // The route helpers are bound to this single server, so every test seeds data into the
        // same running instance.
        eqs = EqRoutes.of(server);
        effects = EffectRoutes.of(server);
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    @Before
    public void loggedOut() {
        // Every test starts signed out, so any test that needs a user signs one in itself.
        AccountSteps.loggedOut();
    }

    /** A new user, signed in on the app. */
    private static CloudServer.User me() {
        // Pre-increment makes the first user lisa1. After three calls the Mine header is expected
        // to read "lisa3".
        String name = "lisa" + (++users);
        CloudServer.User u = server.createUser(name + "@example.org", "secret12");
        signedIn(name + "@example.org", "secret12");
        return u;
    }

    /** The device the app last met, as it stores it on connecting. */
    private static void device(int pid, int vid) {
        // Both callbacks are ignored; the wait below is the only sign of completion. The stored
        // product decides which list screen the shares and favourites shortcuts open.
        CloudAPI.getInstance().getProductInfo(pid, vid, new OnCloudListener<ProductInfoRes>() {
            @Override
            public void onCloudResponse(ProductInfoRes res) {
            }

            @Override
            public void onCloudError(int code, String msg) {
            }
        });
        // The wait compares the product id, not just non-null, so a product stored by an earlier
        // test cannot satisfy it.
        assertTrue(Screen.waitFor(() -> CloudAPI.getInstance().getStoredProductInfo() != null
                && CloudAPI.getInstance().getStoredProductInfo().getProductId() == pid, 5000));
    }

    /** Taps a shortcut of the Mine tab and shows the screen it opens. */
    private static Activity open(TabBarActivity tabs, int shortcut, Class<? extends Activity> expected) {
        tap(tabs, shortcut);
        // The tap must have started an activity for the expected class. The same intent is then
        // used to build and set up a real instance, so the extras the tab put on it reach the
        // screen.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static TabBarActivity mine(String name) {
        TabBarActivity tabs = mineTab();
        // Waits up to 5 s for the header to show the signed-in name. This ensures the sign-in has
        // reached the tab before any shortcut is tapped.
        assertTrue(Screen.waitFor(() -> name.equals(mineHeader(tabs)), 5000));
        return tabs;
    }

    private static boolean shows(Activity a, String text) {
        // Needs an exact match with one text in the window; a substring does not count.
        return Screen.texts(a.getWindow().getDecorView()).contains(text);
    }

    /** The list of a page fragment of the DAC / ADC pager. */
    private static RecyclerView list(FragmentActivity a, Class<? extends Fragment> page, int id) {
        // Returns the list of the first fragment of the page class. If no such fragment exists
        // yet, it fails with the class name.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** The row of a list that shows this title. */
    private static View row(RecyclerView list, String title) {
        // Only rows that are laid out as children are searched, so a title scrolled out of view is
        // reported as missing. The failure message lists the visible texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (findText(row, title) != null) {
                return row;
            }
        }
        throw new AssertionError("no row \"" + title + "\" in " + Screen.texts(list));
    }

    @Test
    public void sharedEqsShowByProductOnTheDacAndAdcTabs() {
        CloudServer.User me = me();
        // The share added with false is expected on the DAC page and the one added with true on
        // the ADC page.
        EqRoutes.Share warm = eqs.addShare(me, false, 0x0C22, 0x2FE1, "Warm bass", "More low end", 4, 3, 0, 0, 1, 2);
        eqs.addShare(me, true, 0x0C22, 0x2FE1, "Clear voice", "For podcasts", -2, 3, 4, 2, 1);
        device(0x0C22, 0x2FE1);

        // The screen is opened after device(), so it shows the stored product's name and the
        // author label followed by this user's name.
        Activity shares = open(mine("lisa" + users), R.id.eq_browse_operation, MineShareEQActivity.class);
        assertTrue(Screen.waitFor(() -> shows(shares, "Warm bass"), 10000));
        assertTrue(shows(shares, "KT0231 演示声卡"));
        assertTrue(shows(shares, string(R.string.author_name) + "lisa" + users));

        // A like is kept by the cloud and counted on the row.
        RecyclerView dac = list((FragmentActivity) shares, MineDacShareEQFragment.class, R.id.recycler_view);
        View row = row(dac, "Warm bass");
        // Tapping the like control updates the server's record first; the row's count of "1" is
        // then awaited separately.
        tap(row.findViewById(R.id.share_eq_like_operation));
        assertTrue(Screen.waitFor(() -> eqs.share(warm.id).likedBy.containsKey(me.id), 5000));
        // The row is looked up again on each poll, so the count is read from whichever view
        // currently shows the title.
        assertTrue(Screen.waitFor(() -> findText(row(dac, "Warm bass"), "1") != null, 5000));

        // The row opens the shared EQ's page.
        tap(row(dac, "Warm bass"));
        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(DeviceShareEQSettingActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the share's id under "eq_id"; 0 is only the default used when
        // the extra is absent.
        assertEquals(warm.id, detail.getIntExtra("eq_id", 0));

        // The ADC tab lists the microphone EQs.
        ((ViewPager) shares.findViewById(R.id.eq_pager)).setCurrentItem(1);
        // The ADC page is the pager's item 1, and it is waited for after the switch.
        assertTrue(Screen.waitFor(() -> shows(shares, "Clear voice"), 10000));
        assertEquals(2, list((FragmentActivity) shares, MineAdcShareEQFragment.class, R.id.recycler_adc_view).getAdapter().getItemCount());
    }

    @Test
    public void aCollectedEqGoesAwayOnLongPress() {
        // Otto is only created on the server, not signed in, so his share appears as someone
        // else's EQ in lisa's favourites.
        CloudServer.User otto = server.createUser("otto@example.org", "secret12");
        EqRoutes.Share loud = eqs.addShare(otto, false, 0x0B11, 0x2FE0, "Loud", "Party", 5, 4, 3);
        CloudServer.User me = me();
        // The favourite is seeded on the server, so the screen must load it from the cloud.
        eqs.collect(me, loud.id);

        Activity collects = open(mine("lisa" + users), R.id.eq_coll_operation, MineCollectActivity.class);
        assertTrue(Screen.waitFor(() -> shows(collects, "Loud"), 10000));
        assertTrue(shows(collects, string(R.string.author_name) + "otto"));

        RecyclerView dac = list((FragmentActivity) collects, MineCollectDacFragment.class, R.id.recycler_view);
        // A long press opens a confirmation. The 300 ms pause lets it appear before its button,
        // labelled with R.string.sure, is tapped by text.
        row(dac, "Loud").performLongClick();
        Screen.settle(300);
        tapText(collects.getWindow().getDecorView(), string(R.string.sure));
        // Uses the same false flag the share was added with.
        assertTrue(Screen.waitFor(() -> eqs.collectedShares(me, false).isEmpty(), 5000));
        assertTrue(Screen.waitFor(() -> dac.getAdapter().getItemCount() == 0, 5000));
        // The share's own collectedBy set must also be empty, which shows the removal reached the
        // server record and not just the list.
        assertEquals(0, eqs.share(loud.id).collectedBy.size());
    }

    @Test
    public void sharedAndCollectedEffectsOfAnEffectProduct() {
        CloudServer.User otto = server.createUser("otto2@example.org", "secret12");
        EffectRoutes.Effect theirs = effects.addShare(otto, 0x5319, 0x3302, "Stage", "Live room");
        CloudServer.User me = me();
        EffectRoutes.Effect mine = effects.addShare(me, 0x5319, 0x3302, "Studio", "Dry and close");
        effects.collect(me, theirs.id);
        device(0x5319, 0x3302);
        // The same tab instance opens both the shares screen and the favourites screen below.
        TabBarActivity tabs = mine("lisa" + users);

        // My shares: liked from the list, opened in the BP1532 editor.
        Activity shared = open(tabs, R.id.eq_browse_operation, MineEffectListActivity.class);
        assertTrue(Screen.waitFor(() -> shows(shared, "Studio"), 10000));
        // The stored effect product's name is shown on the shares screen.
        assertTrue(shows(shared, "BP1532 Demo Mic"));
        RecyclerView list = shared.findViewById(R.id.recycler_view);
        tap(row(list, "Studio").findViewById(R.id.share_eq_like_operation));
        assertTrue(Screen.waitFor(() -> effects.effect(mine.id).likedBy.containsKey(me.id), 5000));
        tap(row(list, "Studio"));
        Intent editor = shadowOf(app()).getNextStartedActivity();
        assertEquals(DeviceBP1532EQSettingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(mine.id, editor.getIntExtra("eq_id", 0));
        // After the row opens the editor, the server's watching count for this effect is expected
        // to reach exactly 1.
        assertTrue(Screen.waitFor(() -> effects.effect(mine.id).watching == 1, 5000));

        // My favourites: a long press takes one out.
        Activity collected = open(tabs, R.id.eq_coll_operation, MineEffectListActivity.class);
        // The favourites screen is the same activity class as the shares screen. Only the intent
        // from the collect shortcut makes it list collected effects.
        assertTrue(Screen.waitFor(() -> shows(collected, "Stage"), 10000));
        RecyclerView favourites = collected.findViewById(R.id.recycler_view);
        row(favourites, "Stage").performLongClick();
        Screen.settle(300);
        tapText(collected.getWindow().getDecorView(), string(R.string.sure));
        assertTrue(Screen.waitFor(() -> effects.collected(me).isEmpty(), 5000));
        // After the last favourite is removed, the list shows its empty-state view.
        assertTrue(Screen.waitFor(() -> collected.findViewById(R.id.tv_empty_state).isShown(), 5000));
    }

    @Test
    public void likesArePagedToTheLastPage() {
        CloudServer.User otto = server.createUser("otto3@example.org", "secret12");
        CloudServer.User me = me();
        // Twelve shares are created and each is liked right away. With "Preset 12" visible in the
        // first load of 10, the first page holds Preset 12 down to Preset 3, and the second page
        // holds Preset 2 and Preset 1.
        for (int i = 1; i <= 12; i++) {
            eqs.like(me, eqs.addShare(otto, false, 0x0B11, 0x2FE0, "Preset " + i, "").id);
        }
        Activity likes = open(mine("lisa" + users), R.id.eq_like_operation, MineLikeActivity.class);
        RecyclerView list = likes.findViewById(R.id.recyclerView);
        assertTrue(Screen.waitFor(() -> list.getAdapter().getItemCount() == 10, 10000));
        assertTrue(shows(likes, "You liked the shared EQ \u201cPreset 12\u201d"));

        // The second page brings the last two; a third is empty and adds nothing.
        Screen.settle(1200);
        list.scrollToPosition(9);
        assertTrue(Screen.waitFor(() -> list.getAdapter().getItemCount() == 12, 10000));
        Screen.settle(1200);
        // Records how often the likes route has been hit so far. Scrolling to the end must cause
        // one more request, and that request adds no rows.
        int asked = server.hits("/v3/eq/queryEqLikeMsgInfo");
        list.scrollToPosition(11);
        assertTrue(Screen.waitFor(() -> server.hits("/v3/eq/queryEqLikeMsgInfo") == asked + 1, 5000));
        Screen.settle(500);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void listsOfANewUserAreEmpty() {
        // A brand-new user has no shares, likes or favourites.
        me();
        TabBarActivity tabs = mine("lisa" + users);
        Activity shares = open(tabs, R.id.eq_browse_operation, MineShareEQActivity.class);
        Screen.settle(1000);
        // An empty list gives no text to wait for, so a fixed pause comes before the count is
        // read.
        assertEquals(0, list((FragmentActivity) shares, MineDacShareEQFragment.class, R.id.recycler_view).getAdapter().getItemCount());

        Activity likes = open(tabs, R.id.eq_like_operation, MineLikeActivity.class);
        // The empty count is checked only after the server has served the likes route.
        assertTrue(Screen.waitFor(() -> server.hits("/v3/eq/queryEqLikeMsgInfo") > 0, 5000));
        Screen.settle(500);
        assertEquals(0, ((RecyclerView) likes.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // The product is stored only now, so the two shortcuts above still opened the EQ screens,
        // while the shares shortcut now opens the effect list.
        device(0x0D26, 0x2FE2);
        Activity effectShares = open(tabs, R.id.eq_browse_operation, MineEffectListActivity.class);
        assertTrue(Screen.waitFor(() -> effectShares.findViewById(R.id.tv_empty_state).isShown(), 5000));
        // With no effects, the empty state is shown and the product name is not.
        assertFalse(shows(effectShares, "KT1213 Demo DAC"));
    }
}
