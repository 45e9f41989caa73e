/*
 * Integer codes for BLE events and outcomes, grouped by range: 5–6 and 21–22 for connection
 * changes, 11–12 for scanning, 31–34 for data operations, 40–41 for the adapter, 101–105 for
 * failures, 109 for a full connection and 111–115 for time-outs. getMessageDescription turns a
 * code back into its constant name.
 */
package hk.teldato.ble;

import java.lang.reflect.Field;

public class ILBLEMessages {
    public static final int MSG_ILLEGAL_STATE = -1;
    public static final int MSG_CONNECTING = 5;
    public static final int MSG_DISCONNECTING = 6;

    public static final int MSG_CONNECTED = 21;
    public static final int MSG_DISCONNECTED = 22;

    public static final int MSG_DEVICE_SCANNED = 11;
    public static final int MSG_DEVICE_OUT_OF_RANGE = 12;
    public static final int MSG_WRITE_COMPLETED = 31;
    public static final int MSG_CHARACTERISTIC_CHANGED = 33;
    public static final int MSG_READ_COMPLETED = 32;
    public static final int MSG_RSSI_READ = 34;
    /**
     * Shares the value 34 with MSG_RSSI_READ, so the two cannot be told apart by value.
     */
    public static final int MSG_SET_NOTIFICATION_STATE_COMPLETED= 34;

    public static final int MSG_BT_ENABLED = 40;
    public static final int MSG_BT_DISABLED = 41;

    public static final int MSG_CONNECT_FAIL = 101;
    public static final int MSG_READ_FAIL = 102;
    public static final int MSG_WRITE_FAIL = 103;
    public static final int MSG_DISCONNECT_FAIL = 104;
    public static final int MSG_SET_NOTIFICATION_STATE_FAIL = 105;

    public static final int MSG_CONNECT_TIME_OUT = 111;
    public static final int MSG_READ_TIME_OUT = 112;
    public static final int MSG_WRITE_TIME_OUT = 113;
    public static final int MSG_DISCONNECT_TIME_OUT = 114;
    public static final int MSG_SET_NOTIFICATION_STATE_TIME_OUT = 115;

    public static final int MSG_CONNECT_FULL = 109;

    /**
     * Compares msg with every public static field by reflection. An unknown code gives the empty
     * string, and when several constants share a value, such as 34, the last one visited wins.
     */
    public static String getMessageDescription(int msg){
        String msgDescription = "";
        for(Field field: ILBLEMessages.class.getFields()){
            try {
                if (field.get(null).equals(msg)) {
                    msgDescription = field.getName();
                }
            }catch (IllegalAccessException e){
                e.printStackTrace();
            }
        }
        return msgDescription;
    }
}
