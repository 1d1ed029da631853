// Robolectric shadow of UsbDeviceConnection that puts a device stand-in (UsbStandIn) at the other
// end of the wire. Robolectric's own ShadowUsbDeviceConnection pipes every bulkTransfer into one
// outgoing stream whatever the endpoint's direction and answers controlTransfer with its length
// without filling the buffer, so no device could answer a read through it. Here an OUT transfer
// (or a HID SET_REPORT) goes to the stand-in, and an IN transfer (or GET_REPORT) takes the
// stand-in's queued reply. Register it with the USB manager shadow in each test that attaches a
// stand-in:
//     @Config(shadows = {UsbConnectionShadow.class, UsbManagerShadow.class})
package hosts;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbStandIn device() {
        UsbDevice d = ReflectionHelpers.getField(realConnection, "mDevice");
        return UsbDevices.standIn(d);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        UsbStandIn d = device();
        return d != null && d.claim();
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    @Override
    protected boolean setInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        UsbStandIn d = device();
        if (d != null) {
            d.close();
        }
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn d = device();
        return d == null ? -1 : d.control(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn d = device();
        if (d == null || endpoint == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return d.in(buffer, offset, length);
        }
        return d.out(buffer, offset, length);
    }
}
