// Test-side helper for the BLE tests and the start: readies the phone (Bluetooth on, the app's
// Bluetooth permissions granted), finds the view of a card, presses and drags shown views, signs
// out, and between tests brings the app's BLE managers back to idle. Robolectric makes a new
// BluetoothAdapter for every test while the app's singletons keep the first one they fetched;
// forgetAdapters makes them fetch the current one again, as a fresh process would.
package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cynevan.musicbox.data.SavedDevice;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.DeviceCacheManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cube01.Cube01BleManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.melnemex.sdk.cube01.WpCube01BleManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public final class BleBench {

    private BleBench() {
    }

    /** Bluetooth on and the scan / connect permissions granted, as after the user allowed them. */
    public static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        forgetAdapters();
    }

    /**
     * Releases every BLE manager, closes a wait or tip dialog still up and drops the saved devices
     * left by an earlier test.
     */
    public static void idle() {
        WaitDialog.dismiss();
        Bp1532BleManager.getInstance().release();
        Dah8972BleManager.getInstance().release();
        Cube01BleManager.getInstance().release();
        MBDeviceManager.getInstance().setCurrentSchemeNoFromBle(-1);
        for (SavedDevice d : DeviceCacheManager.getInstance().getSavedDevices()) {
            DeviceCacheManager.getInstance().deleteDevice(d.getDeviceId());
        }
        forgetAdapters();
    }

    private static void forgetAdapters() {
        clear(Bp1532BleManager.getInstance(), "bluetoothAdapter");
        clear(Dah8972BleManager.getInstance(), "bluetoothAdapter");
        clear(WpCube01BleManager.getInstance(), "bluetoothAdapter");
    }

    private static void clear(Object owner, String field) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view with this id in the same card (row, item) as the shown text. */
    public static View inCard(View root, String text, int id) {
        View v = Screen.findText(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + Screen.texts(root));
        }
        while (v.getParent() instanceof View) {
            v = (View) v.getParent();
            View found = v.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view " + id + " around \"" + text + "\"");
    }

    /** Drags a SeekBar with a finger from its middle to fraction (0..1) of its track, then lifts. */
    public static void slide(View bar, float fraction) {
        slideTo(bar, bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
    }

    /** Drags a slider with a finger from its middle to x, then lifts. */
    public static void slideTo(View bar, float x) {
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
    }

    /** A finger goes down on the view at (x0, y0), moves to (x1, y1) and lifts. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A short press of a view that acts on touch (a stepper's + or -). */
    public static void press(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Signs the user out locally, as the profile page does. */
    public static void signOut() {
        UserManager.getInstance().clearUser();
        CloudAPI.getInstance().setAccessToken("");
        AppManager.getInstance().setAccessToken("");
    }
}
