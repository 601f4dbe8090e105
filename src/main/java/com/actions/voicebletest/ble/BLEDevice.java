package com.actions.voicebletest.ble;

import java.io.Serializable;

/**
 * A BLE device found by scanning. Two devices are equal when their MAC addresses are equal.
 */
public class BLEDevice implements Serializable {

    private String bleName;
    private String bleMacAddr;
    private int rssi;
    private String id;
    private boolean connected;

    public BLEDevice() {
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public String getBleMacAddr() {
        return bleMacAddr;
    }

    public void setBleMacAddr(String bleMacAddr) {
        this.bleMacAddr = bleMacAddr;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BLEDevice)) {
            return false;
        }
        BLEDevice other = (BLEDevice) o;
        return bleMacAddr == null ? other.bleMacAddr == null : bleMacAddr.equals(other.bleMacAddr);
    }

    @Override
    public int hashCode() {
        return bleMacAddr == null ? 0 : bleMacAddr.hashCode();
    }
}
