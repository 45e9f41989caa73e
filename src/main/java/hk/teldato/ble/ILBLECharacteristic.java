package hk.teldato.ble;

import java.io.Serializable;

/**
 * A characteristic of a remote device with the value last written to it or read from it, as
 * reported to clients.
 */
public class ILBLECharacteristic implements Serializable {

    public final String deviceAddress;
    public final String serviceUuid;
    public final String uuid;
    /**
     * Stored as passed, not copied, so later changes to the caller's array show through here.
     */
    public final byte[] value;

    public ILBLECharacteristic(String deviceAddress, String serviceUuid, String uuid, byte[] value) {
        this.deviceAddress = deviceAddress;
        this.serviceUuid = serviceUuid;
        this.uuid = uuid;
        this.value = value;
    }
}
