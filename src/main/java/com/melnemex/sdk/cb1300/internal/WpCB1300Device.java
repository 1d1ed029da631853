/*
 * Mutable record of a device's name strings, pid/vid pair and an int status; only status is
 * private, behind a getter and setter.
 */
package com.melnemex.sdk.cb1300.internal;

class WpCB1300Device {
    private int status;
    public String manufacturerName;
    public String productName;
    public String version;
    public int pid;
    public int vid;

    public WpCB1300Device() {
    }

    /**
     * The status keeps its default of 0 until setDeviceStatus is called.
     */
    public WpCB1300Device(int pid, int vid) {
        this.pid = pid;
        this.vid = vid;
    }

    public int getDeviceStatus() {
        return status;
    }

    public void setDeviceStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Null string fields print as "null"; status comes last.
        return "manufacturerName: " + manufacturerName + ", productName: " + productName + ", version: " + version
                + ", pid: " + pid + ", vid: " + vid + ", status: " + status;
    }
}
