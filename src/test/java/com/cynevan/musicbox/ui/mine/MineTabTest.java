/*
 * Covers the Mine tab's rows and where its header and shortcuts lead, for both signed-in and
 * signed-out users. It also covers the share board, the app update prompt and the firmware row. A
 * single server serves every test, and the user mia is created once when the class starts. next()
 * and opens() read the next activity the application was asked to start, so each tap is expected
 * to start one activity before the next tap is checked.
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
import static com.cynevan.musicbox.ui.mine.AccountSteps.toastShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfoRes;
import com.cynevan.musicbox.ui.device.OTADeviceActivity;
import com.cynevan.musicbox.ui.mine.effect.MineEffectListActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import hosts.CloudServer;
import hosts.Screen;

/** The Mine tab, share the app, app update, the firmware row. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    private static CloudServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
        // Created once for the class, because only the first test signs in.
        server.createUser("mia@example.org", "secret12");
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        server.shutdown();
    }

    @Before
    public void loggedOut() {
        AccountSteps.loggedOut();
    }

    private static Intent next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // A null intent means the tap started nothing.
        assertNotNull("nothing was started", intent);
        return intent;
    }

    private static void opens(View v, Class<?> expected) {
        tap(v);
        assertEquals(expected.getName(), next().getComponent().getClassName());
    }

    @Test
    public void mineTabShowsTheUserAndOpensTheirListsByProductKind() {
        signedIn("mia@example.org", "secret12");
        TabBarActivity tabs = mineTab();
        assertTrue(Screen.waitFor(() -> "mia".equals(mineHeader(tabs)), 5000));
        // Every row label must be present, including the version text "v2.4.6"; their order is not
        // checked.
        assertTrue(Screen.texts(tabs.getWindow().getDecorView()).containsAll(Arrays.asList(
                string(R.string.mine_my_share), string(R.string.mine_my_like), string(R.string.mine_my_collect),
                string(R.string.mine_pro), string(R.string.mine_user_agreement), string(R.string.mine_feedback),
                string(R.string.mine_setting), string(R.string.mine_share), string(R.string.mine_version), "v2.4.6",
                string(R.string.device_tab_ota))));

        // Before any product is stored, the shares and favourites shortcuts open the EQ screens.
        opens(tabs.findViewById(R.id.user_info_section), MinePersonalActivity.class);
        opens(tabs.findViewById(R.id.eq_browse_operation), MineShareEQActivity.class);
        opens(tabs.findViewById(R.id.eq_like_operation), MineLikeActivity.class);
        opens(tabs.findViewById(R.id.eq_coll_operation), MineCollectActivity.class);

        // With an effect product (KT1213) met, shares and favourites are effect lists.
        CloudAPI.getInstance().getProductInfo(0x0D26, 0x2FE2, new OnCloudListener<ProductInfoRes>() {
            @Override
            public void onCloudResponse(ProductInfoRes res) {
            }

            @Override
            public void onCloudError(int code, String msg) {
            }
        });
        assertTrue(Screen.waitFor(() -> CloudAPI.getInstance().getStoredProductInfo() != null, 5000));
        tap(tabs.findViewById(R.id.eq_browse_operation));
        Intent shares = next();
        assertEquals(MineEffectListActivity.class.getName(), shares.getComponent().getClassName());
        // The extra is read with 0 as its default, so an absent extra reads as 0.
        assertEquals(MineEffectListActivity.TYPE_SHARE, shares.getIntExtra(MineEffectListActivity.EXTRA_TYPE, 0));
        tap(tabs.findViewById(R.id.eq_coll_operation));
        assertEquals(MineEffectListActivity.TYPE_COLLECT, next().getIntExtra(MineEffectListActivity.EXTRA_TYPE, 0));
    }

    @Test
    public void loggedOutUserIsSentToLoginFromHeaderAndShortcuts() {
        TabBarActivity tabs = mineTab();
        assertEquals(string(R.string.login), mineHeader(tabs));
        // When signed out, the header and all three list shortcuts open LoginActivity.
        for (int id : new int[] {R.id.user_info_section, R.id.eq_browse_operation, R.id.eq_like_operation, R.id.eq_coll_operation}) {
            opens(tabs.findViewById(id), LoginActivity.class);
        }
    }

    @Test
    public void shareBoardReportsThePickedPlatform() {
        TabBarActivity tabs = mineTab();
        tapText(tabs.getWindow().getDecorView(), string(R.string.mine_share));
        // ShareAction.getOpenAction() returns the board the tap opened. The platform list is
        // compared as a list, so its order matters.
        ShareAction board = ShareAction.getOpenAction();
        assertNotNull(board);
        assertEquals(Arrays.asList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE,
                SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.DINGTALK), board.getDisplayList());
        assertEquals("Free and Easy, I Love My Voice", board.getMedia().getTitle());
        // Picking QQ on the board should produce the success toast.
        board.select(SHARE_MEDIA.QQ);
        assertTrue(toastShows("Share Success"));
    }

    @Test
    public void aNewerVersionIsOfferedForDownload() {
        // The newer release has version 2.5.0, code 2500, release notes in two languages and an
        // apk made of three bytes. The dialog is expected to show the English notes.
        server.setLatestAppVersion("2.5.0", 2500, "修复若干问题", "Fixes several issues", new byte[] {1, 2, 3});
        TabBarActivity tabs = mineTab();
        View root = tabs.getWindow().getDecorView();
        tapText(root, string(R.string.mine_version));
        assertTrue(Screen.waitFor(() -> findText(root, "Fixes several issues") != null, 10000));
        // Exactly one update check reached this path.
        assertEquals(1, server.hits("/appver/version/2460"));
        assertNotNull(findText(root, "New version v2.5.0"));
        tapText(root, "Update");
        // The Update button starts a VIEW intent for the apk that the server serves under /files.
        Intent download = next();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "/files/app-2.5.0.apk", download.getDataString());
    }

    @Test
    public void firmwareRowOpensTheUpgradePage() {
        TabBarActivity tabs = mineTab();
        // The firmware row works without signing in, since this test never signs in.
        tapText(tabs.getWindow().getDecorView(), string(R.string.device_tab_ota));
        assertEquals(OTADeviceActivity.class.getName(), next().getComponent().getClassName());
    }
}
