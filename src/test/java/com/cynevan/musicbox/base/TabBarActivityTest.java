/*
 * Starts the app through the launch intent its own package manager resolves, with one local
 * CloudServer running for the whole class. The test then checks the home tab's content from that
 * server, switches tabs through the bottom navigation view, and uses shown to find out which
 * fragment is on screen after each switch.
 */
package com.cynevan.musicbox.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.ui.device.DeviceListFragment;
import com.cynevan.musicbox.ui.home.NewsFragment;
import com.cynevan.musicbox.ui.mine.MineFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kenilt.loopingviewpager.widget.LoopingViewPager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.CloudServer;
import hosts.Screen;

/** The LAUNCHER intent opens the tab bar on the home tab with the cloud's banners and articles. */
@RunWith(RobolectricTestRunner.class)
public class TabBarActivityTest {

    /**
     * Shared by every test in the class: it is created and started once before them all and shut
     * down once after them all.
     */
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

    /**
     * Returns the first fragment the support fragment manager reports as visible, or null if none
     * is visible, in which case the instanceof checks below fail rather than throw.
     */
    private static Fragment shown(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void launcherOpensHomeThenDeviceAndMineTabs() throws Exception {
        // Resolving the launch intent from the package manager, rather than naming TabBarActivity,
        // checks which activity the manifest's launcher entry actually opens.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(activity instanceof TabBarActivity);

        View root = activity.getWindow().getDecorView();
        // The news list is filled from the cloud after the activity is set up, so the test polls
        // for up to 10000 ms for the first article's title to show.
        assertTrue(Screen.waitFor(() -> Screen.texts(root).contains("News #1"), 10000));
        LoopingViewPager banners = activity.findViewById(R.id.banner_view_pager);
        assertEquals(3, banners.getRealCount());
        assertTrue(shown((FragmentActivity) activity) instanceof NewsFragment);

        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.tab_device);
        // Gives the tab switch 300 ms to commit its fragment change before the visible fragment is
        // checked.
        Screen.settle(300);
        assertTrue(shown((FragmentActivity) activity) instanceof DeviceListFragment);
        tabs.setSelectedItemId(R.id.tab_mine);
        Screen.settle(300);
        assertTrue(shown((FragmentActivity) activity) instanceof MineFragment);
    }
}
