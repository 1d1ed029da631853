/*
 * Holds UUID strings built on the Bluetooth base UUID for advertising, service and characteristic
 * lookup, each turned into a java.util.UUID on request.
 */
package com.melnemex.sdk.dah8972;

import java.util.UUID;

public final class WpDah8972BleUuids {
    /**
     * ADVERTISE_UUID is the same string as NOTIFY_CHARACTERISTIC_UUID.
     */
    public static final String ADVERTISE_UUID = "0000ff18-0000-1000-8000-00805f9b34fb";
    public static final String ADVERTISE_UUID_V101 = "000018ff-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_UUID = "0000fdb3-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_UUID_LEGACY = "0000ffb3-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHARACTERISTIC_UUID = "0000ff16-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_CHARACTERISTIC_UUID = "0000ff18-0000-1000-8000-00805f9b34fb";

    /**
     * Each accessor parses its constant again and returns a new UUID on every call.
     */
    public static UUID advertiseUuid() {
        return UUID.fromString(ADVERTISE_UUID);
    }

    public static UUID advertiseUuidV101() {
        return UUID.fromString(ADVERTISE_UUID_V101);
    }

    public static UUID serviceUuid() {
        return UUID.fromString(SERVICE_UUID);
    }

    public static UUID serviceUuidLegacy() {
        return UUID.fromString(SERVICE_UUID_LEGACY);
    }

    public static UUID writeCharacteristicUuid() {
        return UUID.fromString(WRITE_CHARACTERISTIC_UUID);
    }

    public static UUID notifyCharacteristicUuid() {
        return UUID.fromString(NOTIFY_CHARACTERISTIC_UUID);
    }
}
