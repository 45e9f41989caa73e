/*
 * Describes one BLE request for a target address: connect, disconnect, characteristic read or
 * write, or notification setup. Objects are built only through the static createOperation
 * overloads. Each overload fills in more of the optional fields and leaves the rest null. No
 * setters exist, so nothing changes after a factory returns, and startTime is stamped once at
 * construction for package code to read.
 */
package hk.teldato.ble;

import java.util.Date;

/**
 * One queued BLE operation on a remote device. Its start time is taken when it is created, and the
 * service's time-out counts from it.
 */
public class ILBLEOperation {

    public enum OperationType {
        CONNECT,
        DISCONNECT,
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        ENABLE_NOTIFICATION
    }

    private final OperationType type;
    private final String targetAddress;
    /**
     * Only the overloads that take UUIDs set this and uuid; an operation made from type and
     * address alone keeps both null.
     */
    private String serviceUuid;
    private String uuid;
    /**
     * Only the byte[] overload sets value and only the NotificationState overload sets state, so
     * at most one of the two is non-null.
     */
    private byte[] value;
    private NotificationState state;
    final Date startTime = new Date();

    /**
     * Private, so the createOperation overloads are the only way to build an operation.
     */
    private ILBLEOperation(OperationType type, String targetAddress) {
        this.type = type;
        this.targetAddress = targetAddress;
    }

    public static ILBLEOperation createOperation(OperationType type, String address) {
        return new ILBLEOperation(type, address);
    }

    public static ILBLEOperation createOperation(OperationType type, String address, String serviceUuid, String uuid) {
        ILBLEOperation operation = new ILBLEOperation(type, address);
        operation.serviceUuid = serviceUuid;
        operation.uuid = uuid;
        return operation;
    }

    public static ILBLEOperation createOperation(OperationType type, String address, String serviceUuid, String uuid,
            byte[] value) {
        ILBLEOperation operation = createOperation(type, address, serviceUuid, uuid);
        operation.value = value;
        return operation;
    }

    /**
     * A bare null as the fifth argument does not compile, since both this overload and the byte[]
     * one match; cast the null to choose one.
     */
    public static ILBLEOperation createOperation(OperationType type, String address, String serviceUuid, String uuid,
            NotificationState state) {
        ILBLEOperation operation = createOperation(type, address, serviceUuid, uuid);
        operation.state = state;
        return operation;
    }

    public OperationType getType() {
        return type;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getUuid() {
        return uuid;
    }

    public byte[] getValue() {
        return value;
    }

    public NotificationState getState() {
        return state;
    }
}
