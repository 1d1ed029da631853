/*
 * Plain data holder for one device's identity plus a status integer: the identity fields are
 * public, while status is reached only through getDeviceStatus and setDeviceStatus.
 */
package com.cynevan.musicbox.manager.device;

public class MBDevice {
    public String manufacturerName;
    public String productName;
    public String version;
    public int pid;
    public int vid;
    private int status;

    public MBDevice() {
    }

    /**
     * Sets only pid and vid; the name and version fields stay null and status stays 0 until they
     * are assigned.
     */
    public MBDevice(int pid, int vid) {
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
        return "manufacturerName: " + manufacturerName + ", productName: " + productName + ", version: " + version + ", pid: " + pid + ", vid: " + vid + ", status: " + status;
    }
}
