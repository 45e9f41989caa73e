/*
 * Wraps one scan result: the platform device, its signal strength, the raw advertisement bytes and
 * the time it was seen. It also holds a parsed broadcast and two state fields. The constructor
 * does not parse the scan record; an ILBLEBroadcast is attached afterwards through setBroadcast.
 * DeviceState is public, while the finer PhysicalDeviceState can only be reached inside the
 * package, and both setters log the device address together with the new state.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

public class ILBLEDevice implements Serializable {

    final BluetoothDevice device;
    public final int rssi;
    public ILBLEBroadcast broadcast;
    public final byte[] advertisementData;
    public Date scanTime;
    private DeviceState deviceState = DeviceState.UNKNOWN;
    private PhysicalDeviceState physicalDeviceState = PhysicalDeviceState.UNKNOWN;

    public ILBLEDevice(BluetoothDevice device, int rssi, byte[] scanRecord, Date scanTime) {
        this.device = device;
        this.rssi = rssi;
        // The scan record is stored as given and is not parsed here.
        advertisementData = scanRecord;
        this.scanTime = scanTime;
    }

    public Date getScanTime() {
        return scanTime;
    }

    public void setScanTime(Date scanTime) {
        this.scanTime = scanTime;
    }

    public enum DeviceState {
        UNKNOWN,
        DISCOVERED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(DeviceState deviceState) {
        Log.d("ILBLEDevice", this.device.getAddress() + " - setDeviceState : " + deviceState);
        this.deviceState = deviceState;
    }


    PhysicalDeviceState getPhysicalDeviceState() {
        return physicalDeviceState;
    }

    void setPhysicalDeviceState(PhysicalDeviceState physicalDeviceState) {
        Log.d("ILBLEDevice", this.device.getAddress() + " - setPhysicalDeviceState : " + physicalDeviceState);
        this.physicalDeviceState = physicalDeviceState;
    }

    public ILBLEBroadcast getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(ILBLEBroadcast broadcast) {
        this.broadcast = broadcast;
    }

    public enum PhysicalDeviceState {
        UNKNOWN,
        DISCOVERED,
        TO_CONNECT,
        CONNECTING,
        DISCOVERING_SERVICE,
        CONNECTED,
        DISCONNECTING,
        TO_SEND,
        SENDING,
        TO_DISCONNECT
    }

    /**
     * Uses the name the platform device reports and falls back to the advertised local name when
     * that is null, so broadcast must already be set in that case.
     */
    public String getName() {
        return device.getName() == null ? broadcast.localName : device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * rssi, scanTime and the advertisement bytes are left out of the text.
     */
    @Override
    public String toString() {
        return "ILBLEDevice{" +
                "device=" + device +
                ", deviceState=" + deviceState +
                ", physicalDeviceState=" + physicalDeviceState +
                '}';
    }
}
