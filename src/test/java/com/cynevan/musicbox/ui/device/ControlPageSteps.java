package com.cynevan.musicbox.ui.device;

import static com.cynevan.musicbox.ui.device.DeviceSteps.follow;
import static com.cynevan.musicbox.ui.device.DeviceSteps.launch;
import static hosts.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import hosts.Screen;
import hosts.UsbStandIn;

/**
 * Test-side steps of the control pages (tabs, microphone, multi-effect, settings): the device home
 * of a connected stand-in, a page opened from its function grid, left again and reopened, and the
 * drags a user makes on the page's bars.
 */
final class ControlPageSteps {

    private static final List<ActivityController<?>> PAGES = new ArrayList<>();

    private ControlPageSteps() {
    }

    /** Waits until the app holds this stand-in open under the given scheme (a product of another id). */
    static void connectedAs(UsbStandIn device, int scheme) {
        MBDeviceManager m = MBDeviceManager.getInstance();
        assertTrue("connect " + scheme, Screen.waitFor(() -> m.curDeviceIsConnected()
                && m.getCurrentSchemeNo() == scheme && device.isOpen(), 10000));
    }

    /** The device tab's recent-device card opens the device home; waits until the grid entry shows. */
    static DeviceHomeActivity home(int gridItem) {
        TabBarActivity tabs = launch();
        assertTrue(Screen.waitFor(() -> tabs.findViewById(R.id.layout_recent_device).isShown(), 5000));
        tap(tabs, R.id.layout_recent_device);
        DeviceHomeActivity home = follow(DeviceHomeActivity.class, 5000);
        assertTrue("grid entry", Screen.waitFor(() -> home.findViewById(gridItem).isShown(), 5000));
        return home;
    }

    /** Taps a grid entry of the home and opens the control page it starts. */
    static <T extends Activity> T openPage(DeviceHomeActivity home, int gridItem, Class<T> type) {
        tap(home, gridItem);
        return followPage(type);
    }

    /** Builds the page that the last tap started; fails when another one was started. */
    static <T extends Activity> T followPage(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        PAGES.add(c);
        Screen.settle(300);
        return c.get();
    }

    /** The user leaves the page (back): it pauses, stops and is destroyed. */
    static void leave(Activity page) {
        for (ActivityController<?> c : new ArrayList<>(PAGES)) {
            if (c.get() == page) {
                c.pause().stop().destroy();
                PAGES.remove(c);
            }
        }
        Screen.settle(300);
    }

    static void closePages() {
        for (ActivityController<?> c : PAGES) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        PAGES.clear();
    }

    /** The ids of the page's bottom tabs, in order. */
    static List<Integer> tabs(Activity page, int navId) {
        BottomNavigationView nav = page.findViewById(navId);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < nav.getMenu().size(); i++) {
            ids.add(nav.getMenu().getItem(i).getItemId());
        }
        return ids;
    }

    /** A finger put down on the view at (x, y) and lifted there (view coordinates). */
    static void touch(View v, float x, float y) {
        assertTrue("not shown: " + v, v.isShown());
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        Screen.settle(100);
    }

    /** The y at which an upright VerticalSeekBar (bottom = 0) takes the given progress. */
    static float verticalY(View bar, int progress, int max) {
        int available = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight();
        return bar.getHeight() - (bar.getPaddingLeft() + available * (float) progress / max);
    }

    /** The x at which a ModuleSeeBar from min to max takes the given value. */
    static float seeBarX(View bar, float value, float min, float max) {
        float thumb = 8 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + thumb;
        float right = bar.getWidth() - bar.getPaddingRight() - thumb;
        return left + (value - min) / (max - min) * (right - left);
    }

    /** The level the input meter shows (1-100). */
    static int meter(View micProgressBar) {
        try {
            Field f = micProgressBar.getClass().getDeclaredField("mProgress");
            f.setAccessible(true);
            return f.getInt(micProgressBar);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
