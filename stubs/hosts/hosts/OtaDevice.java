// Stand-in for a USB device that takes firmware over its CDC interface, in the upgrade protocol of
// com.szttgk.ota_update.USBOtaUtil: a communication interface (class 0x02, takes SET_LINE_CODING
// and SET_CONTROL_LINE_STATE) and a data interface (class 0x0A) with a bulk IN and OUT pair.
//   attachKt(scheme)          a KT sound card (the HID side is a KtDevice, which the app's KT
//                             senders read the version from) with the CDC function beside it
//   attachBootLoader(scheme)  a device that came up in its boot loader: 0x0666:0x0888 (the ids
//                             the app knows for it), CDC only; its handshake names the product
//                             of the scheme, whose firmware it waits for
// Host frames (bulk OUT): a command BE type sub len payload, or a data frame of a 14-byte header
// (type 3, size, flags, reserved, 16-bit byte sum, address; little endian) and the block. Each
// is answered on bulk IN by BE type status len payload (status 0 = done):
//   01 handshake  -> mode (1 = boot loader, 0 = application), vid, pid of the product
//   02 start      sub = the chip's upgrade routine (12 KT, 14 boot loader, 17 KT0230H); payload
//                 header word (0x4F414Dxx), total bytes, section count; another chip or header
//                 is refused (status 1)
//   03 data       a block of a section; a wrong size or sum, or no start before it, is refused
//                 (status 2). The address's high byte is the flash region (see FirmwareRoutes):
//                 region 0x01 holds the information block with the firmware's version text
//   04 end        total bytes and 32-bit byte sum of the transfer; when they match what came,
//                 the device runs the new firmware: version() (for a KT card, the version its
//                 registers report) becomes the information block's text and a boot loader
//                 turns into the application; otherwise status 3
// unplugAfterBlocks(n) pulls the cable during a transfer: the n-th block fails and the device
// answers nothing from then on; detach() then has the system report it (device list, detach
// broadcast), as it does a moment after the cable is out. Tests register
// OtaConnectionShadow and UsbManagerShadow and call reset() before and after each test.
package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class OtaDevice {

    public static final int BOOT_VID = 0x0666;
    public static final int BOOT_PID = 0x0888;

    static final int COMM_ID = 4;
    static final int DATA_ID = 5;
    static final int EP_NOTIFY = 0x83;
    static final int EP_DATA_IN = 0x84;
    static final int EP_DATA_OUT = 0x05;

    private static final byte HEAD = (byte) 0xBE;
    private static final int HANDSHAKE = 0x01;
    private static final int START = 0x02;
    private static final int DATA = 0x03;
    private static final int END = 0x04;

    private static final Map<String, OtaDevice> DEVICES = new HashMap<>();
    private static int nextAddress = 1;

    private final UsbDevice device;
    private final KtDevice kt;
    private final int chip;
    private final int productVid;
    private final int productPid;
    private final Deque<byte[]> replies = new ArrayDeque<>();

    private boolean attached = true;
    private boolean bootLoader;
    private String bootVersion = "";
    private byte[] lineCoding;
    private int lineState = -1;
    private int unplugAfter = -1;

    private boolean started;
    private long expected;
    private long received;
    private long sum;
    private int blocks;
    private int upgrades;
    private final TreeMap<Integer, byte[]> info = new TreeMap<>();

    private OtaDevice(UsbDevice device, KtDevice kt, int chip, int productVid, int productPid, boolean bootLoader) {
        this.device = device;
        this.kt = kt;
        this.chip = chip;
        this.productVid = productVid;
        this.productPid = productPid;
        this.bootLoader = bootLoader;
    }

    // ===== On the bus =====

    /** Plugs in a KT sound card of this scheme (permission granted) with its upgrade function. */
    public static OtaDevice attachKt(int scheme) {
        int[] ids = UsbDevices.ids(scheme);
        KtDevice kt = new KtDevice(scheme, ids[0], ids[1], nextName());
        UsbConfiguration config = kt.usbDevice().getConfiguration(0);
        Parcelable[] interfaces = new Parcelable[config.getInterfaceCount() + 2];
        for (int i = 0; i < config.getInterfaceCount(); i++) {
            interfaces[i] = config.getInterface(i);
        }
        interfaces[interfaces.length - 2] = commInterface();
        interfaces[interfaces.length - 1] = dataInterface();
        config.setInterfaces(interfaces);
        return plug(new OtaDevice(kt.usbDevice(), kt, scheme == 30 ? 17 : 12, ids[0], ids[1], false));
    }

    /** Plugs in a device in its boot loader (permission granted) that waits for the firmware of this scheme's product. */
    public static OtaDevice attachBootLoader(int scheme) {
        int[] ids = UsbDevices.ids(scheme);
        UsbConfiguration config = new UsbConfiguration(1, "Boot", 0x80, 100);
        config.setInterfaces(new Parcelable[] {commInterface(), dataInterface()});
        UsbDevice d = UsbStandIn.usbDevice(nextName(), BOOT_VID, BOOT_PID, 0x02, "USB Boot", "0.01",
                String.format("BL%04X%04X", BOOT_VID, BOOT_PID), false, config);
        return plug(new OtaDevice(d, null, 14, ids[0], ids[1], true));
    }

    /** Unplugs the device: it leaves the device list, stops answering and the detach broadcast goes out. */
    public void detach() {
        goAway();
        manager().removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the cable when the n-th data block of a transfer comes (detach() reports it). */
    public synchronized void unplugAfterBlocks(int n) {
        unplugAfter = n;
    }

    /** Unplugs every upgrade stand-in that is still plugged in, as detach() does, and forgets them. */
    public static void reset() {
        List<OtaDevice> all;
        synchronized (OtaDevice.class) {
            all = new ArrayList<>(DEVICES.values());
        }
        for (OtaDevice d : all) {
            UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            if (usb.getDeviceList().containsKey(d.device.getDeviceName())) {
                d.detach();
            }
            d.goAway();
        }
        synchronized (OtaDevice.class) {
            DEVICES.clear();
        }
    }

    // ===== What tests read =====

    public UsbDevice usbDevice() {
        return device;
    }

    /** The HID side of a KT card; null for a boot loader. */
    public KtDevice kt() {
        return kt;
    }

    /** The version of the firmware the device runs ("" for a boot loader that has none). */
    public synchronized String version() {
        return kt != null ? kt.version() : bootVersion;
    }

    public synchronized boolean inBootLoader() {
        return bootLoader;
    }

    /** Data blocks taken since the last start. */
    public synchronized int blocks() {
        return blocks;
    }

    /** Completed upgrades. */
    public synchronized int upgrades() {
        return upgrades;
    }

    /** Whether the host set the line up (SET_LINE_CODING, then DTR and RTS). */
    public synchronized boolean lineSetUp() {
        return lineCoding != null && (lineState & 0x03) == 0x03;
    }

    // ===== The wire, called by OtaConnectionShadow =====

    static synchronized OtaDevice of(UsbDevice d) {
        return d == null ? null : DEVICES.get(d.getDeviceName());
    }

    boolean claim(UsbInterface intf) {
        if (isCdc(intf.getId())) {
            synchronized (this) {
                return attached;
            }
        }
        return kt != null && kt.claim();
    }

    void close() {
        if (kt != null) {
            kt.close();
        }
    }

    int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (!isCdc(index)) {
            return kt == null ? -1 : kt.control(requestType, request, value, index, buffer, offset, length);
        }
        synchronized (this) {
            if (!attached || requestType != 0x21) {
                return -1;
            }
            if (request == 0x20 && buffer != null && length == 7) {
                lineCoding = Arrays.copyOfRange(buffer, offset, offset + length);
                return length;
            }
            if (request == 0x22) {
                lineState = value;
                return 0;
            }
            return -1;
        }
    }

    int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getAddress() == EP_DATA_OUT) {
            return out(Arrays.copyOfRange(buffer, offset, offset + length));
        }
        if (endpoint.getAddress() == EP_DATA_IN) {
            return in(buffer, offset, length, timeout);
        }
        if (kt == null) {
            return -1;
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? kt.in(buffer, offset, length) : kt.out(buffer, offset, length);
    }

    private synchronized int out(byte[] frame) {
        if (!attached) {
            return -1;
        }
        if (frame.length >= 4 && frame[0] == HEAD) {
            command(frame[1] & 0xFF, frame[2] & 0xFF, Arrays.copyOfRange(frame, 4, frame.length));
        } else if (frame.length >= 14 && UsbStandIn.u16(frame, 0) == DATA) {
            if (!block(frame)) {
                return -1;
            }
        } else {
            return -1;
        }
        notifyAll();
        return frame.length;
    }

    /** The next answer; with none, waits as a bulk IN does until one comes or the time is up. */
    private synchronized int in(byte[] buffer, int offset, int length, int timeout) {
        long end = System.currentTimeMillis() + Math.max(timeout, 1);
        while (attached && replies.isEmpty() && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        byte[] reply = attached ? replies.poll() : null;
        if (reply == null) {
            return -1;
        }
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, offset, n);
        return n;
    }

    // ===== The protocol =====

    private void command(int type, int sub, byte[] payload) {
        switch (type) {
            case HANDSHAKE:
                answer(HANDSHAKE, 0, new byte[] {(byte) (bootLoader ? 1 : 0),
                        (byte) productVid, (byte) (productVid >> 8), (byte) productPid, (byte) (productPid >> 8)});
                break;
            case START: {
                if (payload.length < 12 || sub != chip || (UsbStandIn.s32(payload, 0) & 0xFFFFFF00) != 0x4F414D00) {
                    answer(START, 1, null);
                    break;
                }
                started = true;
                expected = UsbStandIn.s32(payload, 4) & 0xFFFFFFFFL;
                received = 0;
                sum = 0;
                blocks = 0;
                info.clear();
                answer(START, 0, null);
                break;
            }
            case END: {
                if (!started || payload.length < 8 || (UsbStandIn.s32(payload, 0) & 0xFFFFFFFFL) != received
                        || received != expected || (UsbStandIn.s32(payload, 4) & 0xFFFFFFFFL) != (sum & 0xFFFFFFFFL)) {
                    answer(END, 3, null);
                    break;
                }
                String version = infoText();
                if (version.isEmpty()) {
                    answer(END, 3, null);
                    break;
                }
                started = false;
                upgrades++;
                bootLoader = false;
                if (kt != null) {
                    kt.setVersion(version);
                } else {
                    bootVersion = version;
                }
                answer(END, 0, null);
                break;
            }
            default:
                answer(type, 0xFF, null);
                break;
        }
    }

    /** One data frame; false when the cable is pulled at it. */
    private boolean block(byte[] frame) {
        int size = UsbStandIn.s32(frame, 2);
        int checksum = UsbStandIn.u16(frame, 8);
        int address = UsbStandIn.s32(frame, 10);
        int bytesSum = 0;
        for (int i = 14; i < frame.length; i++) {
            bytesSum += frame[i] & 0xFF;
        }
        if (!started || size != frame.length - 14 || (bytesSum & 0xFFFF) != checksum) {
            answer(DATA, 2, null);
            return true;
        }
        blocks++;
        if (blocks == unplugAfter) {
            goAway();
            return false;
        }
        received += size;
        sum += bytesSum;
        if ((address >>> 24) == FirmwareRoutes.REGION_INFO) {
            info.put(address & 0xFFFFFF, Arrays.copyOfRange(frame, 14, frame.length));
        }
        answer(DATA, 0, null);
        return true;
    }

    private String infoText() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : info.values()) {
            all.write(b, 0, b.length);
        }
        byte[] bytes = all.toByteArray();
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return new String(bytes, 0, n, StandardCharsets.US_ASCII);
    }

    private void answer(int type, int status, byte[] payload) {
        int len = payload == null ? 0 : payload.length;
        byte[] r = new byte[4 + len];
        r[0] = HEAD;
        r[1] = (byte) type;
        r[2] = (byte) status;
        r[3] = (byte) len;
        if (len > 0) {
            System.arraycopy(payload, 0, r, 4, len);
        }
        replies.add(r);
    }

    // ===== Plugging =====

    private static OtaDevice plug(OtaDevice d) {
        synchronized (OtaDevice.class) {
            DEVICES.put(d.device.getDeviceName(), d);
        }
        manager().addOrUpdateUsbDevice(d.device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d.device));
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    private synchronized void goAway() {
        attached = false;
        replies.clear();
        notifyAll();
        if (kt != null) {
            kt.unplug();
        }
    }

    private static boolean isCdc(int interfaceId) {
        return interfaceId == COMM_ID || interfaceId == DATA_ID;
    }

    private static synchronized String nextName() {
        return String.format("/dev/bus/usb/002/%03d", nextAddress++);
    }

    private static ShadowUsbManager manager() {
        UsbManager m = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return Shadow.extract(m);
    }

    private static UsbInterface commInterface() {
        UsbInterface comm = new UsbInterface(COMM_ID, 0, "CDC Control", 0x02, 0x02, 0x01);
        comm.setEndpoints(new Parcelable[] {new UsbEndpoint(EP_NOTIFY, 3, 16, 16)});
        return comm;
    }

    private static UsbInterface dataInterface() {
        UsbInterface data = new UsbInterface(DATA_ID, 0, "CDC Data", 0x0A, 0, 0);
        // Attributes 2 = bulk transfer.
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(EP_DATA_IN, 2, 64, 0),
                new UsbEndpoint(EP_DATA_OUT, 2, 64, 0),
        });
        return data;
    }
}
