package com.cynevan.musicbox.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cynevan.musicbox.base.TabBarActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.ui.mine.model.LoginRes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import hosts.CloudServer;
import hosts.Screen;
import hosts.UsbStandIn;

/** Test-side steps of the device screens: plug, open, tap, read, as a user works them. */
public final class DeviceSteps {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private DeviceSteps() {
    }

    /** A signed-in user (the device pages are login-gated). */
    public static void signedIn(CloudServer server, String email) {
        if (server.user(email) == null) {
            server.createUser(email, "secret12");
        }
        boolean[] failed = new boolean[1];
        CloudAPI.getInstance().signinWithEmail(email, "secret12", new OnCloudListener<LoginRes>() {
            @Override
            public void onCloudResponse(LoginRes res) {
            }

            @Override
            public void onCloudError(int code, String msg) {
                failed[0] = true;
            }
        });
        assertTrue("sign-in", Screen.waitFor(() -> failed[0] || UserManager.getInstance().isUserLoggedIn(), 10000));
    }

    static void signedOut() {
        CloudAPI.getInstance().setAccessToken("");
        AppManager.getInstance().setAccessToken("");
        UserManager.getInstance().clearUser();
    }

    /** Waits until the app holds this stand-in open under its scheme. */
    static void connected(UsbStandIn device) {
        MBDeviceManager m = MBDeviceManager.getInstance();
        assertTrue("connect " + device.scheme(), Screen.waitFor(() -> m.curDeviceIsConnected()
                && m.getCurrentSchemeNo() == device.scheme() && device.isOpen(), 10000));
    }

    /** The launcher's tab bar. */
    static TabBarActivity launch() {
        return open(TabBarActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class));
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(c);
        return c.get();
    }

    /** Builds the activity that the last tap started; fails when another one was started. */
    static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    /** Waits until an activity is started, then builds it; fails when another one was started. */
    public static <T extends Activity> T follow(Class<T> expected, long millis) {
        Intent[] started = new Intent[1];
        // The system's runtime-permission dialog (the device tab asks for Bluetooth) is no app screen: skip it.
        Screen.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started[0].getAction()), millis);
        assertNotNull("nothing was started, expected " + expected.getSimpleName(), started[0]);
        assertNotNull("started " + started[0] + ", expected " + expected.getSimpleName(), started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return open(expected, started[0]);
    }

    /** Closes every activity a test opened, so none observes the next test's device state. */
    public static void closeAll() {
        for (ActivityController<?> c : OPEN) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        OPEN.clear();
    }

    static boolean shows(Activity a, String text, long millis) {
        return Screen.waitFor(() -> Screen.texts(a.getWindow().getDecorView()).contains(text), millis);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
