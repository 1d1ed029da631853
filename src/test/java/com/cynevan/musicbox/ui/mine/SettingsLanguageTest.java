/*
 * Walks from the Mine tab into the language and feedback screens. The language test picks Chinese
 * and checks that the app is relaunched at the tab bar with FLAG_ACTIVITY_CLEAR_TOP. It then
 * builds that relaunch intent into a fresh tab bar and waits for Chinese tab labels, article
 * titles from the cloud and the Mine rows. The feedback test taps the QQ value and the mail value
 * and compares each with the system clipboard. The default Locale is saved before each test and
 * restored after it.
 */
package com.cynevan.musicbox.ui.mine;

import static com.cynevan.musicbox.ui.mine.AccountSteps.app;
import static hosts.Screen.findText;
import static com.cynevan.musicbox.ui.mine.AccountSteps.follow;
import static com.cynevan.musicbox.ui.mine.AccountSteps.mineTab;
import static com.cynevan.musicbox.ui.mine.AccountSteps.string;
import static hosts.Screen.tap;
import static com.cynevan.musicbox.ui.mine.AccountSteps.tapSettingsRow;
import static hosts.Screen.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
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

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import hosts.CloudServer;
import hosts.Screen;

/** The language setting and feedback, reached from the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {

    private static CloudServer server;
    /**
     * The default locale is captured in loggedOut and put back in restoreLocale, so a language
     * switch made by one test does not change the locale of the next.
     */
    private Locale locale;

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
        locale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void choosingChineseRelaunchesTheAppInChinese() {
        TabBarActivity tabs = mineTab();
        // Settings is opened by its visible label, which is looked up through the string resource
        // so the test does not depend on the current language.
        tapText(tabs.getWindow().getDecorView(), string(R.string.mine_setting));
        MineAppSettingActivity settings = follow(MineAppSettingActivity.class);
        // Settings rows are tapped through tapSettingsRow by view id rather than by text.
        tapSettingsRow(settings, R.id.mine_language_set);
        LanguageSettingsActivity languages = follow(LanguageSettingsActivity.class);

        // The language is chosen by its native label, which reads the same whatever locale is
        // active.
        tapText(languages.getWindow().getDecorView(), "简体中文");
        assertTrue(languages.isFinishing());
        // The relaunch is read from the shadow of the application, where the next started activity
        // is recorded.
        Intent relaunch = shadowOf(app()).getNextStartedActivity();
        assertEquals(TabBarActivity.class.getName(), relaunch.getComponent().getClassName());
        // The clear-top flag is expected so that the relaunched tab bar replaces the activities
        // above it in the existing stack.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The app comes back with Chinese screens and the cloud's Chinese articles.
        TabBarActivity chinese = Robolectric.buildActivity(TabBarActivity.class, relaunch).setup().get();
        View root = chinese.getWindow().getDecorView();
        // Tab labels and the first article title appear only after the cloud answers, so this
        // polls for up to 10 seconds until all four texts are present together.
        assertTrue(Screen.waitFor(() -> Screen.texts(root).containsAll(Arrays.asList("首页", "我的", "资讯", "资讯 第1篇")), 10000));
        ((BottomNavigationView) chinese.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_mine);
        // Gives the Mine tab 300 ms after the selection before its texts are collected.
        Screen.settle(300);
        List<String> mine = Screen.texts(root);
        // On failure the message lists every text found, which shows which rows are missing or
        // still in another language.
        assertTrue(mine.toString(), mine.containsAll(Arrays.asList("我的分享", "我的点赞", "我的收藏", "设置", "版本信息")));
    }

    @Test
    public void feedbackCopiesTheQqNumberAndTheMailAddress() {
        TabBarActivity tabs = mineTab();
        tapText(tabs.getWindow().getDecorView(), string(R.string.mine_feedback));
        MineFeedbackActivity feedback = follow(MineFeedbackActivity.class);
        // The clipboard is read after each tap; both copies go to the primary clip, so the second
        // assertion sees only the mail text.
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);

        TextView qq = feedback.findViewById(R.id.feedback_qq_value);
        tap(qq);
        assertEquals(qq.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copy confirmation is checked as text inside the feedback window.
        assertNotNull(findText(feedback.getWindow().getDecorView(), string(R.string.copy_message_success)));

        TextView mail = feedback.findViewById(R.id.feedback_email_value);
        tap(mail);
        assertEquals(mail.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
