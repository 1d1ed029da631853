// Stand-in for one USB audio device on the bus: the UsbDevice the app sees in UsbManager's list
// (an audio-control interface plus a HID interface with an interrupt IN and OUT endpoint), and
// the device side of its transfers. UsbConnectionShadow hands it every frame the app writes
// (bulk/interrupt OUT, HID SET_REPORT) and asks it for every read (bulk/interrupt IN, HID
// GET_REPORT). A subclass per protocol family reads the frames, keeps what they set and queues
// the replies and acknowledgements its protocol sends, answered from that state. Attach one with
// UsbDevices.attach(scheme); read back what the app set through the subclass's public methods.
package hosts;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public abstract class UsbStandIn {

    /** A parametric EQ band as the device keeps it. */
    public static final class Band {
        public final int freq;
        public final double gain;
        public final double q;
        public final int type;

        public Band(int freq, double gain, double q, int type) {
            this.freq = freq;
            this.gain = gain;
            this.q = q;
            this.type = type;
        }

        @Override
        public String toString() {
            return "Band{freq=" + freq + ", gain=" + gain + ", q=" + q + ", type=" + type + "}";
        }
    }

    public static final int EP_IN = 0x81;
    public static final int EP_OUT = 0x02;

    private final int scheme;
    private final int vid;
    private final int pid;
    private final UsbDevice device;
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private final List<byte[]> frames = new ArrayList<>();
    private boolean attached = true;
    private int opens;
    private boolean open;

    protected UsbStandIn(int scheme, int vid, int pid, String deviceName, String productName) {
        this.scheme = scheme;
        this.vid = vid;
        this.pid = pid;
        this.device = buildDevice(deviceName, vid, pid, productName);
    }

    // ===== What tests read =====

    public int scheme() {
        return scheme;
    }

    public int vendorId() {
        return vid;
    }

    public int productId() {
        return pid;
    }

    /** The UsbDevice the app sees in UsbManager's device list. */
    public UsbDevice usbDevice() {
        return device;
    }

    /** Whether the app holds the device open (claimed, not closed). */
    public synchronized boolean isOpen() {
        return open;
    }

    /** How many times the app claimed the device's interface. */
    public synchronized int opens() {
        return opens;
    }

    /** Every frame the app wrote to the device, oldest first (OUT transfers and SET_REPORTs). */
    public synchronized List<byte[]> frames() {
        List<byte[]> out = new ArrayList<>();
        for (byte[] f : frames) {
            out.add(f.clone());
        }
        return out;
    }

    // ===== The wire, called by UsbConnectionShadow =====

    synchronized boolean claim() {
        if (!attached) {
            return false;
        }
        opens++;
        open = true;
        return true;
    }

    synchronized void close() {
        open = false;
    }

    synchronized void unplug() {
        attached = false;
        open = false;
        replies.clear();
    }

    /** A frame from the host (interrupt/bulk OUT). Returns the bytes taken, -1 when unplugged. */
    synchronized int out(byte[] buffer, int offset, int length) {
        if (!attached || buffer == null || length < 0) {
            return -1;
        }
        byte[] frame = Arrays.copyOfRange(buffer, offset, offset + length);
        frames.add(frame);
        onFrame(frame);
        return length;
    }

    /** A read by the host (interrupt/bulk IN, GET_REPORT): the next queued reply, -1 when none. */
    synchronized int in(byte[] buffer, int offset, int length) {
        byte[] reply = attached ? replies.poll() : null;
        if (reply == null || buffer == null) {
            return -1;
        }
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, offset, n);
        return n;
    }

    /** A HID class control transfer. Families that talk over bulk/interrupt answer none. */
    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        return -1;
    }

    // ===== For the protocol families =====

    /** Reads one frame the app wrote and acts on it; queues replies with reply(). */
    protected abstract void onFrame(byte[] frame);

    /** Queues the answer to the frame being read. A frame that is answered drops stale answers. */
    protected void reply(byte[]... answers) {
        replies.clear();
        for (byte[] a : answers) {
            replies.add(a);
        }
    }

    /** Records a SET_REPORT as a written frame (control-transfer families). */
    protected void recordFrame(byte[] frame) {
        frames.add(frame.clone());
    }

    protected byte[] nextReply() {
        return replies.poll();
    }

    protected boolean attached() {
        return attached;
    }

    // ===== The UsbDevice =====

    private static UsbDevice buildDevice(String name, int vid, int pid, String productName) {
        UsbInterface audio = new UsbInterface(0, 0, "Audio Control", 1, 1, 0);
        audio.setEndpoints(new Parcelable[0]);
        UsbInterface hid = new UsbInterface(3, 0, "HID", 3, 0, 0);
        // Attributes 3 = interrupt transfer; 64-byte reports.
        hid.setEndpoints(new Parcelable[] {
                new UsbEndpoint(EP_IN, 3, 64, 1),
                new UsbEndpoint(EP_OUT, 3, 64, 1),
        });
        UsbConfiguration config = new UsbConfiguration(1, "Default", 0x80, 100);
        config.setInterfaces(new Parcelable[] {audio, hid});
        return usbDevice(name, vid, pid, 0, productName, "1.00", String.format("SN%04X%04X", vid, pid), true, config);
    }

    /** A UsbDevice as the system builds one, through its hidden constructor (the OTA boot loader's too). */
    static UsbDevice usbDevice(String name, int vid, int pid, int deviceClass, String productName, String version,
            String serialNumber, boolean hasAudioPlayback, UsbConfiguration config) {
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serialNumber;
            }
        };
        try {
            Constructor<UsbDevice> c = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
                    int.class, int.class, int.class, String.class, String.class, String.class,
                    UsbConfiguration[].class, IUsbSerialReader.class,
                    boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
            c.setAccessible(true);
            return c.newInstance(name, vid, pid, deviceClass, 0, 0, "ExampleVendor", productName, version,
                    new UsbConfiguration[] {config}, serial, hasAudioPlayback, false, false, false, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build UsbDevice", e);
        }
    }

    // ===== Little-endian helpers =====

    protected static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    protected static int s16(byte[] b, int off) {
        return (short) u16(b, off);
    }

    protected static int s32(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    protected static void put16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    protected static void put32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
