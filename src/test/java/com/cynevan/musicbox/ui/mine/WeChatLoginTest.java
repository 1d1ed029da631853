/*
 * Exercises sign-in through WeChat from the login screen, with the WeChat app played by WeChatApp
 * and the cloud by a CloudServer started once for the class. Whether WeChatApp is installed before
 * the login screen is used decides the path. When it is installed, a tap hands an authorization
 * request to it, and the test answers as the user would. When it is not installed, a dialog offers
 * the store. Success shows as the login screen finishing and the Mine header and UserManager
 * holding the nickname; failures show as toasts, an empty UserManager and an unchanged sign-in
 * count on the server.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineHeader;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineTab;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.mine.AccountSteps.toastShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.UserManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import hosts.CloudServer;
import hosts.Screen;
import hosts.WeChatApp;

/** Signing in through WeChat from the login screen, the WeChat app played by its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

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
    public void loggedOut() {
        AccountSteps.loggedOut();
    }

    /** Ticks the agreement and taps the WeChat icon. */
    private static LoginActivity tapWeChat(LoginActivity login) {
        // The agreement has to be ticked before the WeChat icon is tapped; returning the activity
        // lets callers chain the step.
        tap(login, R.id.iv_agreement_check);
        tap(login, R.id.iv_login_wechat);
        return login;
    }

    private static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void weChatAuthorizationFromTheMineTabSignsTheUserIn() {
        // Installed before any screen opens, so the login screen finds WeChat and sends it a
        // request instead of offering the store.
        WeChatApp weChat = WeChatApp.install();
        TabBarActivity tabs = mineTab();
        // Tapping the user section while logged out opens the login screen.
        tap(tabs, R.id.user_info_section);
        LoginActivity login = tapWeChat(follow(LoginActivity.class));

        // Takes the authorization request that the app sent to WeChat.
        WeChatApp.Request request = weChat.receive();
        assertEquals("snsapi_userinfo", request.auth().scope);
        // The server issues a code tied to an open id and a nickname, and the authorization hands
        // that code back to the app, which then signs in with it.
        request.authorize(server.issueWechatCode("wx-open-7", "Lin"));

        assertTrue(Screen.waitFor(login::isFinishing, 10000));
        // The Mine header updates after the login screen closes, so it is polled separately.
        assertTrue(Screen.waitFor(() -> "Lin".equals(mineHeader(tabs)), 5000));
        assertEquals("Lin", UserManager.getInstance().getUser().getNickname());
    }

    @Test
    public void withoutWeChatTheStoreIsOffered() {
        // WeChat is not installed in this test, which is what brings up the dialog.
        LoginActivity login = tapWeChat(loginScreen());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains(string(R.string.login_no_wechat)));
        TextView install = dialog.findViewById(R.id.general_dialog_first_btn);
        assertEquals(string(R.string.login_wechat_install), install.getText().toString());
        tap(install);

        // The install button starts a view intent from the login activity toward the store
        // listing.
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tencent.mm", store.getDataString());
    }

    @Test
    public void deniedOrCancelledAuthorizationLeavesTheUserOut() {
        WeChatApp weChat = WeChatApp.install();
        // The sign-in count is taken first because the server and its counters are shared across
        // the class.
        int signIns = server.hits("/v3-1/user/sign-in");
        LoginActivity login = tapWeChat(loginScreen());

        weChat.receive().deny();
        assertTrue(toastShows("微信登录失败：签名验证失败，请检查签名配置"));
        // Each tap on the icon sends a new request, so every answer below needs its own tap.
        tap(login, R.id.iv_login_wechat);
        weChat.receive().cancel();
        assertTrue(toastShows("用户取消登录"));

        assertFalse(login.isFinishing());
        assertNull(UserManager.getInstance().getUser());
        // Neither the denial nor the cancel produced a sign-in request.
        assertEquals(signIns, server.hits("/v3-1/user/sign-in"));

        tap(login, R.id.iv_login_wechat);
        // This time the answer does reach the server, which refuses the code; the failure surfaces
        // as a toast and the user stays signed out.
        weChat.receive().authorize("");
        assertTrue("the server's refusal is shown", toastShows("WeChat authorization failed"));
        assertFalse(login.isFinishing());
        assertNull(UserManager.getInstance().getUser());
    }
}
