/*
 * Parses a raw BLE advertisement payload into its local name, manufacturer-specific bytes and
 * advertised service UUIDs. The constructor first splits the bytes into structures keyed by type.
 * It then reads types 0x09, 0xff, 2, 3, 6 and 7 from that map, and the two retrieve helpers append
 * to services while the object is being built. services stays null when none of the four UUID
 * types is present.
 */
package hk.teldato.ble;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ILBLEBroadcast{

    private static final String TAG = "ILBLEBroadcast";

    public final byte[] manufacturerData;
    String localName = null;
    List<UUID> services;

    public ILBLEBroadcast(byte[] data){
        // Advertising data is a sequence of [length][type][payload] structures, terminated by a zero length
        Map<Integer, ByteBuffer> advertisementDataMap = new HashMap<>();
        // state 0 reads a length byte, 1 reads the type byte and 2 copies the payload. The length
        // counts the type byte, so the payload is advDataLength - 1 bytes: for {0x02, 0x01, 0x06}
        // the length 2 gives type 0x01 with the one-byte payload 0x06.
        int state = 0, advDataLength = 0, advDataType = 0;
        for(int i = 0; i < data.length; ){
            if(state == 0 ) {
                advDataLength = data[i++] & 255;
                if (advDataLength == 0) {
                    break;
                }else {
                    state = 1;
                }
            }
            else if(state == 1){
                advDataType = data[i++] & 255;
                state = 2;
            }
            else if(state == 2){
                // A payload that runs past the end of data stops parsing, and the structures
                // already read are kept; a repeated type overwrites the earlier map entry.
                if (advDataLength - 1 > data.length - i) {
                    break;
                }
                ByteBuffer byteBuffer = ByteBuffer.allocate(advDataLength-1).put(data, i, advDataLength-1);
                advertisementDataMap.put(advDataType, byteBuffer);
                i += advDataLength -1;
                state = 0;
            }
        }
        if (advertisementDataMap.get(0x09) != null) {
            localName = new String(advertisementDataMap.get(0x09).array());
        }
        if (advertisementDataMap.get(0xff) != null) {
            manufacturerData = advertisementDataMap.get(0xff).array();
        } else {
            manufacturerData = null;
        }
        retrieve16bitService(advertisementDataMap.get(2));
        retrieve16bitService(advertisementDataMap.get(3));
        retrieve128bitService(advertisementDataMap.get(6));
        retrieve128bitService(advertisementDataMap.get(7));
    }

    /**
     * Only the first two bytes are read, little-endian, into the Bluetooth base UUID: payload
     * {0x0d, 0x18} gives 0000180d-0000-1000-8000-00805f9b34fb. A payload shorter than two bytes
     * still makes services non-null but adds nothing.
     */
    private void retrieve16bitService(ByteBuffer byteBuffer) {
        if (byteBuffer != null) {
            if (services == null) {
                services = new ArrayList<>();
            }
            byte[] cbuuid = byteBuffer.array();
            if (cbuuid.length < 2) {
                return;
            }
            String uuidString = String.format("0000%02x%02x-0000-1000-8000-00805f9b34fb",cbuuid[1],cbuuid[0]);
            services.add(UUID.fromString(uuidString));
        }
    }

    /**
     * Works like the 16-bit case for a single 16-byte UUID, with the bytes written in reverse
     * order, byte 15 first.
     */
    private void retrieve128bitService(ByteBuffer byteBuffer) {
        if (byteBuffer != null) {
            if (services == null) {
                services = new ArrayList<>();
            }
            byte[] cbuuid = byteBuffer.array();
            if (cbuuid.length < 16) {
                return;
            }
            String uuidString = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",cbuuid[15],cbuuid[14],cbuuid[13],cbuuid[12],cbuuid[11],cbuuid[10],cbuuid[9],cbuuid[8],cbuuid[7],cbuuid[6],cbuuid[5],cbuuid[4],cbuuid[3],cbuuid[2],cbuuid[1],cbuuid[0]);
            services.add(UUID.fromString(uuidString));
        }
    }
}
