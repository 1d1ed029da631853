/*
 * Mutable holder for a device's identity fields and an integer status, with toString joining all
 * six into one line.
 */
package com.melnemex.sdk.cb.base.internal;

class WpCBBaseDevice {
    public String manufacturerName;
    public String productName;
    public String version;
    public int pid;
    public int vid;


    public WpCBBaseDevice(int pid, int vid) {
        this.pid = pid;
        this.vid = vid;
    }

    /**
     * Leaves pid, vid and status at 0 and the three strings null, which toString prints as "null".
     */
    public WpCBBaseDevice() {
    }


    private int status;

    public int getDeviceStatus() {
        return status;
    }

    public void setDeviceStatus(int status){
        this.status = status;
    }


    @Override
    public String toString(){
        return "manufacturerName: "+manufacturerName
                +", productName: "+productName
                +", version: "+version
                +", pid: "+pid
                +", vid: "+vid
                +", status: "+status;
    }

}
