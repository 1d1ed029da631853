// The USB bus of the stand-in phone: plugs device stand-ins (one per protocol family the app's
// senders speak) into Robolectric's ShadowUsbManager and plays the system around them - the
// attach and detach broadcasts, and the permission dialog. This is the one entry tests use:
//
//     @Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})   // on the test class
//     @Before public void clean() { UsbDevices.reset(); }                       // each test starts unplugged
//
//     CbDevice dac = UsbDevices.attach(21);          // plugged in now, permission granted
//     KtDevice kt = UsbDevices.attach(17, false);    // plugged in, no permission yet
//     UsbDevices.answerPermission(true);             // the user answers the app's request
//     UsbDevices.detach(dac);                        // unplugged
//
// attach(scheme) picks the family of the scheme and the pid/vid CloudServer seeds for it, so the
// cloud's product lookup finds the device: CB base 11/13/20 and CB1300 21 -> CbDevice, CB1100AU 24
// -> Cb1100auDevice, CX31993 27 (0x3302:0x9A01, fixed by the app) -> CxDevice, KT 17/19/22/23/30/999
// -> KtDevice, KT1213/MT2000 26/28/2801 -> Kt1213Device. attach(scheme, pid, vid, permitted) plugs
// the same family under other ids (an unknown or unauthorised product). Each family's class says
// at its top what it reads back (EQ bands, offsets, gains, modes, tags, saves, erases).
package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cynevan.musicbox.data.SavedDevice;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.device.DeviceCacheManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UsbDevices {

    /** Scheme -> {vid, pid}, as CloudServer seeds one product per scheme. */
    private static final Map<Integer, int[]> IDS = new LinkedHashMap<>();

    static {
        IDS.put(11, new int[] {0x2FE0, 0x0B11});
        IDS.put(13, new int[] {0x2FE0, 0x0B13});
        IDS.put(20, new int[] {0x2FE0, 0x0B20});
        IDS.put(21, new int[] {0x2FE0, 0x0B21});
        IDS.put(24, new int[] {0x2FE0, 0x0B24});
        IDS.put(27, new int[] {0x3302, 0x9A01});
        IDS.put(17, new int[] {0x2FE1, 0x0C17});
        IDS.put(19, new int[] {0x2FE1, 0x0C19});
        IDS.put(22, new int[] {0x2FE1, 0x0C22});
        IDS.put(23, new int[] {0x2FE1, 0x0C23});
        IDS.put(30, new int[] {0x2FE1, 0x0C30});
        IDS.put(999, new int[] {0x2FE1, 0x0C99});
        IDS.put(26, new int[] {0x2FE2, 0x0D26});
        IDS.put(28, new int[] {0x2FE2, 0x0D28});
        IDS.put(2801, new int[] {0x2FE2, 0x0D81});
    }

    private static final Map<String, UsbStandIn> DEVICES = new LinkedHashMap<>();
    private static final List<Object[]> REQUESTS = new ArrayList<>();
    private static int nextAddress = 1;

    private UsbDevices() {
    }

    /** The schemes that have a stand-in, in the order above. */
    public static List<Integer> schemes() {
        return new ArrayList<>(IDS.keySet());
    }

    /** {vid, pid} of the stand-in of this scheme. */
    public static int[] ids(int scheme) {
        int[] ids = IDS.get(scheme);
        if (ids == null) {
            throw new IllegalArgumentException("no USB stand-in for scheme " + scheme);
        }
        return ids.clone();
    }

    /** Plugs in the stand-in of this scheme with the permission granted, as the app's attach broadcast reports it. */
    public static <T extends UsbStandIn> T attach(int scheme) {
        return attach(scheme, true);
    }

    /** Plugs in the stand-in of this scheme; without permission the app must ask for it. */
    public static <T extends UsbStandIn> T attach(int scheme, boolean permitted) {
        int[] ids = ids(scheme);
        return attach(scheme, ids[1], ids[0], permitted);
    }

    /** Plugs in a device of this scheme's protocol family under other ids (unknown or unauthorised products). */
    @SuppressWarnings("unchecked")
    public static <T extends UsbStandIn> T attach(int scheme, int pid, int vid, boolean permitted) {
        UsbStandIn d;
        synchronized (UsbDevices.class) {
            d = create(scheme, vid, pid, String.format("/dev/bus/usb/001/%03d", nextAddress++));
            DEVICES.put(d.usbDevice().getDeviceName(), d);
        }
        manager().addOrUpdateUsbDevice(d.usbDevice(), permitted);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d.usbDevice()));
        return (T) d;
    }

    /** Unplugs the device: it leaves the device list, stops answering and the detach broadcast goes out. */
    public static void detach(UsbStandIn d) {
        manager().removeUsbDevice(d.usbDevice());
        d.unplug();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d.usbDevice()));
    }

    /** How many times the app asked for permission (the system dialog opened). */
    public static synchronized int permissionRequests() {
        return REQUESTS.size();
    }

    /**
     * The user's answer to the app's last permission request: the permission is granted (or
     * not) and the request's PendingIntent goes out with EXTRA_DEVICE and
     * EXTRA_PERMISSION_GRANTED, as the system sends it.
     */
    public static void answerPermission(boolean granted) {
        Object[] request;
        synchronized (UsbDevices.class) {
            if (REQUESTS.isEmpty()) {
                throw new IllegalStateException("the app asked for no USB permission");
            }
            request = REQUESTS.get(REQUESTS.size() - 1);
        }
        UsbDevice device = (UsbDevice) request[0];
        if (granted) {
            manager().addOrUpdateUsbDevice(device, true);
        }
        Intent fillIn = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            ((PendingIntent) request[1]).send(app(), 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unplugs every stand-in and returns the app's device singletons, which outlive a test, to a
     * clean start: no USB link, no pending device or scheme, no saved devices, and the device
     * state (DeviceStateRepository) told of no connection and no product, by the events the app
     * posts when a connection fails.
     */
    public static void reset() {
        Object shadow = Shadow.extract(app().getSystemService(android.content.Context.USB_SERVICE));
        synchronized (UsbDevices.class) {
            for (UsbStandIn d : DEVICES.values()) {
                d.unplug();
                if (shadow instanceof ShadowUsbManager) {
                    ((ShadowUsbManager) shadow).removeUsbDevice(d.usbDevice());
                }
            }
            DEVICES.clear();
            REQUESTS.clear();
        }
        MBDeviceManager.getInstance().releaseDevice();
        MBDeviceManager.getInstance().setCurrentSchemeNoFromBle(-1);
        for (SavedDevice saved : DeviceCacheManager.getInstance().getSavedDevices()) {
            DeviceCacheManager.getInstance().deleteDevice(saved.getDeviceId());
        }
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
        EventBus.getDefault().post(new DeviceEvent.ProductInfoUpdatedEvent(null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ===== For the shadows =====

    static synchronized UsbStandIn standIn(UsbDevice device) {
        return device == null ? null : DEVICES.get(device.getDeviceName());
    }

    static synchronized void permissionRequested(UsbDevice device, PendingIntent pi) {
        REQUESTS.add(new Object[] {device, pi});
    }

    // ===== Internals =====

    private static UsbStandIn create(int scheme, int vid, int pid, String name) {
        switch (scheme) {
            case 11:
            case 13:
            case 20:
            case 21:
                return new CbDevice(scheme, vid, pid, name);
            case 24:
                return new Cb1100auDevice(scheme, vid, pid, name);
            case 27:
                return new CxDevice(scheme, vid, pid, name);
            case 17:
            case 19:
            case 22:
            case 23:
            case 30:
            case 999:
                return new KtDevice(scheme, vid, pid, name);
            case 26:
            case 28:
            case 2801:
                return new Kt1213Device(scheme, vid, pid, name);
            default:
                throw new IllegalArgumentException("no USB stand-in for scheme " + scheme);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowUsbManager manager() {
        UsbManager m = (UsbManager) app().getSystemService(android.content.Context.USB_SERVICE);
        Object shadow = Shadow.extract(m);
        if (!(shadow instanceof UsbManagerShadow)) {
            throw new IllegalStateException("add @Config(shadows = {UsbConnectionShadow.class, UsbManagerShadow.class}) to the test");
        }
        return (ShadowUsbManager) shadow;
    }

    private static void broadcast(Intent intent) {
        if (!(Shadow.extract(new UsbDeviceConnection(null)) instanceof UsbConnectionShadow)) {
            throw new IllegalStateException("add @Config(shadows = {UsbConnectionShadow.class, UsbManagerShadow.class}) to the test");
        }
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
