/*
 * Checks the home feed and one group's paged article list against a CloudServer started once for
 * the class. home() builds TabBarActivity and waits until the group names and the first article
 * appear. started() takes the next activity start that Robolectric recorded and checks its class;
 * taking it removes it, so each click is checked once. One test covers the turning banners and
 * opening articles, the other the page-by-page list of a single group.
 */
package com.cynevan.musicbox.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.base.WPWebViewActivity;
import com.kenilt.loopingviewpager.widget.LoopingViewPager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import hosts.CloudServer;
import hosts.Screen;

/** The home feed and the paged articles of one group, from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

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

    private static TabBarActivity home() {
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        View root = tabs.getWindow().getDecorView();
        // The wait ends only when all four texts are on screen: the three group names and the
        // first news article.
        assertTrue(Screen.waitFor(() -> Screen.texts(root).containsAll(Arrays.asList("News", "Guides", "Reviews", "News #1")), 10000));
        return tabs;
    }

    private static Intent started(Class<?> expected) {
        // getNextStartedActivity returns and removes the oldest recorded start, or null when none
        // is left, hence the not-null check.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeShowsCloudBannersThatTurnAndOpensATappedArticle() {
        TabBarActivity tabs = home();
        LoopingViewPager banners = tabs.findViewById(R.id.banner_view_pager);
        assertEquals(3, banners.getRealCount());
        int shown = banners.getRealCurrentItem();
        // The banners turn on their own: within 5 s the real index moves one on, wrapping from 2
        // to 0 through the modulo.
        assertTrue(Screen.waitFor(() -> banners.getRealCurrentItem() == (shown + 1) % 3, 5000));

        // Each banner opens the first article of its group.
        List<String> names = Arrays.asList("New arrivals", "Tuning guide", "Firmware updates");
        int[] firstArticle = {1, 13, 18};
        Set<String> opened = new HashSet<>();
        // Loops over the pager's child views, whose order need not follow the groups. Each start
        // is matched to its group by title, and the set then checks that all three groups were
        // opened.
        for (int i = 0; i < banners.getChildCount(); i++) {
            banners.getChildAt(i).performClick();
            Intent banner = started(WPWebViewActivity.class);
            int group = names.indexOf(banner.getStringExtra("title"));
            // The groups begin at articles 1, 13 and 18, and each banner links to its group's
            // first article.
            assertEquals(server.baseUrl() + "/articles/" + firstArticle[group] + ".html", banner.getStringExtra("url"));
            opened.add(banner.getStringExtra("title"));
        }
        assertEquals(3, opened.size());

        // Guides #2 is the second guides article, 13 + 1 = 14.
        Screen.tapText(tabs.getWindow().getDecorView(), "Guides #2");
        Intent article = started(WPWebViewActivity.class);
        WPWebViewActivity web = Robolectric.buildActivity(WPWebViewActivity.class, article).setup().get();
        WebView page = web.findViewById(R.id.webView);
        // The web view loads the intent's url, and the page also shows the article's title.
        assertEquals(server.baseUrl() + "/articles/14.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(Screen.texts(web.getWindow().getDecorView()).contains("Guides #2"));
    }

    @Test
    public void moreOfAGroupLoadsPageByPageToTheLastAndOpensAnArticle() {
        TabBarActivity tabs = home();
        RecyclerView sections = tabs.findViewById(R.id.type_section_recycler_view);
        sections.getChildAt(0).findViewById(R.id.more_title).performClick();
        Intent more = started(MoreNewsListActivity.class);
        assertEquals("news", more.getStringExtra("typeCode"));

        MoreNewsListActivity list = Robolectric.buildActivity(MoreNewsListActivity.class, more).setup().get();
        RecyclerView rows = list.findViewById(R.id.news_recycler_view);
        // The first page holds 10 of the group's 12 articles.
        assertTrue(Screen.waitFor(() -> rows.getAdapter().getItemCount() == 10, 10000));
        assertTrue(Screen.texts(list.getWindow().getDecorView()).contains("News #1"));

        // Scrolling to the end loads the second, last page (2 of 12 articles).
        rows.scrollToPosition(9);
        assertTrue(Screen.waitFor(() -> rows.getAdapter().getItemCount() == 12, 10000));
        // Waits for the footer text the list shows once the last page has loaded.
        assertTrue(Screen.waitFor(() -> Screen.findText(list.getWindow().getDecorView(), "已加载所有数据") != null, 5000));
        // Counts list requests after the last page, so the test can show that scrolling to the end
        // again asks for nothing more.
        int asked = server.hits("/v3/appInfo/getArticleList");
        rows.scrollToPosition(11);
        Screen.settle(500);
        assertEquals(asked, server.hits("/v3/appInfo/getArticleList"));

        Screen.tapText(list.getWindow().getDecorView(), "News #12");
        Intent article = started(WPWebViewActivity.class);
        assertEquals(server.baseUrl() + "/articles/12.html", article.getStringExtra("url"));
    }
}
