// Robolectric shadow of UsbDevice: its device id, which Android computes in a native method from
// the device's name (/dev/bus/usb/BBB/DDD gives BBB * 1000 + DDD) and which Robolectric, shadowing
// nothing there, answers 0 for every device. With it the stand-ins that UsbDevices and OtaDevice
// name each have their own id, as on a phone. robolectric.properties registers it for every test
// and the start.
package hosts;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class UsbDeviceShadow {

    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
