// Robolectric shadow of UsbManager: Robolectric's ShadowUsbManager (device list, granted
// permissions) plus requestPermission, which it leaves to the framework. Here a request is kept
// for UsbDevices.answerPermission, which plays the system's permission dialog: it grants (or not)
// and sends the app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as Android
// does. Register it with UsbConnectionShadow (see there).
package hosts;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbManagerShadow extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        UsbDevices.permissionRequested(device, pi);
    }
}
