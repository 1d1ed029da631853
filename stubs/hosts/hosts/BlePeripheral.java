// Stand-in for a BLE peripheral, on Robolectric's Bluetooth shadows: a plain device that advertises
// its name and service UUIDs to the phone's active LE scans, takes GATT connections made with
// BluetoothDevice.connectGatt, exposes its services and characteristics, turns notifications on
// through the CCCD, and hands every characteristic write to the chip's stand-in (Bp1532Peripheral,
// Dah8972Peripheral, Cube01Peripheral), which answers with notifications. GATT callbacks reach the
// app one after another on the peripheral's own thread, the way a phone's Bluetooth stack delivers
// them on a binder thread; scan results arrive on the main looper. A connected peripheral stops
// advertising; switched off it drops its link and answers no connection request.
package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BlePeripheral {

    /** Bluetooth base UUID with a 16-bit id. */
    public static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    public static final UUID CCCD = uuid16(0x2902);

    /** How often the device sends an advertisement. */
    private static final long ADVERTISING_INTERVAL_MS = 100;
    /** The largest ATT MTU the device accepts. */
    private static final int MAX_MTU = 247;
    private static final int RSSI = -52;

    public final String address;
    public final String name;
    private final int[] advertisedServices;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService radio;
    private final List<BluetoothGatt> links = new CopyOnWriteArrayList<>();
    /** Characteristics whose notifications the central turned on, per link. */
    private final Map<BluetoothGatt, Set<UUID>> notifying = new ConcurrentHashMap<>();
    private final Map<BluetoothGatt, BluetoothGattCallback> centrals = new ConcurrentHashMap<>();
    private final List<byte[]> written = new CopyOnWriteArrayList<>();

    private volatile boolean powered;
    private volatile boolean advertisingLoop;
    private BluetoothDevice device;

    protected BlePeripheral(String address, String name, int... advertisedServices) {
        this.address = address;
        this.name = name;
        this.advertisedServices = advertisedServices;
        this.radio = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ble-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    /** The device's GATT table, built anew for each connection. */
    protected abstract List<BluetoothGattService> services();

    /** The central wrote value to the characteristic; runs on the peripheral's thread. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** The device starts up: it reloads what it keeps in flash. */
    protected void onPowerOn() {
    }

    // ===== Power and advertising =====

    /** Switches the device on: it advertises until a central connects. Call on the main thread. */
    public void powerOn() {
        onPowerOn();
        powered = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectionRequest);
        if (!advertisingLoop) {
            advertisingLoop = true;
            main.post(advertiser);
        }
    }

    /** Switches the device off: the link drops and nothing answers until powerOn. */
    public void powerOff() {
        powered = false;
        for (BluetoothGatt gatt : links) {
            dropLink(gatt);
        }
    }

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!powered) {
                advertisingLoop = false;
                return;
            }
            if (!isConnected()) {
                advertiseOnce();
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private void advertiseOnce() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), RSSI,
                SystemClock.elapsedRealtimeNanos());
        List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(shadowOf(scanner).getActiveScans());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the complete list of 16-bit service UUIDs and the complete local name. */
    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(1 + 2 * advertisedServices.length);
        out.write(0x03);
        for (int id : advertisedServices) {
            out.write(id & 0xFF);
            out.write((id >> 8) & 0xFF);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(1 + nameBytes.length);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    // ===== Links =====

    /** True while a central holds an open connection. */
    public boolean isConnected() {
        for (BluetoothGatt gatt : links) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isConnected() && !shadow.isClosed()) {
                return true;
            }
        }
        return false;
    }

    /** Every frame the central wrote to any characteristic, in order. */
    public List<byte[]> written() {
        return Collections.unmodifiableList(written);
    }

    /** The link is lost (the device went out of range); the central sees a disconnection. */
    public void dropLink() {
        for (BluetoothGatt gatt : links) {
            dropLink(gatt);
        }
    }

    private void dropLink(BluetoothGatt gatt) {
        links.remove(gatt);
        notifying.remove(gatt);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (shadow.isConnected() && !shadow.isClosed()) {
            shadow.notifyDisconnection(address);
        }
    }

    /** Called by connectGatt before it returns the new BluetoothGatt to the app. */
    private void onConnectionRequest(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback central = shadow.getGattCallback();
        if (central == null || !powered) {
            return;
        }
        centrals.put(gatt, central);
        shadow.setGattCallback(new Relay(gatt));
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(ch);
            }
        }
        // The link comes up a moment later, once the app holds the new BluetoothGatt.
        main.post(() -> radio.execute(() -> {
            if (powered && !shadow.isClosed()) {
                links.add(gatt);
                notifying.put(gatt, ConcurrentHashMap.newKeySet());
                shadow.notifyConnection(address);
            }
        }));
    }

    /** Sends a notification on the characteristic to every central that turned it on. */
    protected void notify(UUID characteristic, byte[] value) {
        byte[] copy = Arrays.copyOf(value, value.length);
        for (BluetoothGatt gatt : links) {
            Set<UUID> on = notifying.get(gatt);
            BluetoothGattCharacteristic ch = characteristic(gatt, characteristic);
            BluetoothGattCallback central = centrals.get(gatt);
            if (on == null || !on.contains(characteristic) || ch == null || central == null) {
                continue;
            }
            radio.execute(() -> {
                if (links.contains(gatt)) {
                    central.onCharacteristicChanged(gatt, ch, copy);
                }
            });
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(uuid);
            if (ch != null) {
                return ch;
            }
        }
        return null;
    }

    // ===== GATT table helpers for the chips =====

    protected static BluetoothGattService service(int id, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid16(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic ch : characteristics) {
            service.addCharacteristic(ch);
        }
        return service;
    }

    protected static BluetoothGattCharacteristic characteristic(int id, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid16(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return ch;
    }

    /**
     * The shadow BluetoothGatt answers each request of the app at once and in the app's thread; this
     * callback takes those answers and delivers them to the app's callback on the peripheral's thread.
     */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGatt gatt;

        Relay(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        private BluetoothGattCallback central() {
            return centrals.get(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                links.remove(gatt);
                notifying.remove(gatt);
            }
            radio.execute(() -> central().onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            radio.execute(() -> central().onMtuChanged(g, Math.min(mtu, MAX_MTU), status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> central().onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (CCCD.equals(descriptor.getUuid()) && value != null && value.length > 0) {
                Set<UUID> on = notifying.get(gatt);
                if (on != null) {
                    if ((value[0] & 0x03) != 0) {
                        on.add(descriptor.getCharacteristic().getUuid());
                    } else {
                        on.remove(descriptor.getCharacteristic().getUuid());
                    }
                }
            }
            radio.execute(() -> central().onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue() == null ? new byte[0] : Arrays.copyOf(ch.getValue(), ch.getValue().length);
            UUID uuid = ch.getUuid();
            radio.execute(() -> {
                central().onCharacteristicWrite(g, ch, status);
                if (links.contains(gatt)) {
                    written.add(value);
                    onWrite(uuid, value);
                }
            });
        }
    }
}
