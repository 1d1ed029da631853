// Robolectric shadow of UsbDeviceConnection for the upgrade stand-ins: UsbConnectionShadow, with a
// connection to an OtaDevice handed to that device instead (its CDC interfaces, control requests
// and bulk endpoints, and the HID side of a KT card). Tests of the upgrade register it in place of
// UsbConnectionShadow:
//     @Config(shadows = {OtaConnectionShadow.class, UsbManagerShadow.class})
package hosts;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class OtaConnectionShadow extends UsbConnectionShadow {

    @RealObject
    private UsbDeviceConnection connection;

    private OtaDevice ota() {
        UsbDevice d = ReflectionHelpers.getField(connection, "mDevice");
        return OtaDevice.of(d);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        OtaDevice d = ota();
        return d == null ? super.claimInterface(intf, force) : d.claim(intf);
    }

    @Implementation
    @Override
    protected void close() {
        OtaDevice d = ota();
        if (d == null) {
            super.close();
        } else {
            d.close();
        }
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        OtaDevice d = ota();
        return d == null ? super.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout)
                : d.control(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        OtaDevice d = ota();
        if (d == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        return endpoint == null ? -1 : d.bulk(endpoint, buffer, offset, length, timeout);
    }
}
