/*
 * Checks how BLE advertising records are parsed into a name, manufacturer data and service UUIDs,
 * that a record overrunning the data stops the parse, and how message names are looked up by code.
 */
package hk.teldato.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

public class ILBLEBroadcastTest {

    @Test
    public void parsesLocalNameManufacturerDataAndServiceLists() {
        // Each record is a length byte that counts the type and the data, then the type: 0x09
        // name, 0xFF manufacturer data, 0x03 and 0x07 UUID lists; the trailing zeros end the data.
        byte[] record = {
                5, 0x09, 'L', 'a', 'm', 'p',
                3, (byte) 0xFF, 0x12, 0x34,
                5, 0x03, 0x0D, 0x18, 0x0F, 0x18,
                17, 0x07, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
                0, 0, 0};
        ILBLEBroadcast broadcast = new ILBLEBroadcast(record);
        assertEquals("Lamp", broadcast.localName);
        assertArrayEquals(new byte[]{0x12, 0x34}, broadcast.manufacturerData);
        // A 16-bit UUID is widened with the Bluetooth base UUID, and a 128-bit one is stored
        // byte-reversed, so 00 11 … FF reads as ffeeddcc-…-221100.
        assertEquals(Arrays.asList(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("ffeeddcc-bbaa-9988-7766-554433221100")), broadcast.services);
    }

    @Test
    public void aRecordClaimingMoreBytesThanItHasStopsTheParse() {
        // The 0x02 record gives 0xFFF0 from F0 FF; the next record claims 9 bytes with only 4
        // left, so no name is read.
        ILBLEBroadcast broadcast = new ILBLEBroadcast(new byte[]{3, 0x02, (byte) 0xF0, (byte) 0xFF, 9, 0x09, 'L', 'E', 'D'});
        assertNull(broadcast.localName);
        assertEquals(Arrays.asList(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")), broadcast.services);
        // A UUID list that claims 20 bytes with 3 left leaves services null.
        assertNull(new ILBLEBroadcast(new byte[]{20, 0x07, 1, 2}).services);
    }

    @Test
    public void describesAMessageByItsConstantName() {
        assertEquals("MSG_CONNECTED", ILBLEMessages.getMessageDescription(21));
        assertEquals("MSG_CONNECT_FULL", ILBLEMessages.getMessageDescription(109));
        assertTrue(Arrays.asList("MSG_RSSI_READ", "MSG_SET_NOTIFICATION_STATE_COMPLETED")
                .contains(ILBLEMessages.getMessageDescription(34)));
        assertEquals("", ILBLEMessages.getMessageDescription(999));
    }
}
