package cc.megaman.led.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.res.Resources;

import cc.megaman.led.R;
import cc.megaman.led.service.LightBulbManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for one Bluetooth LED bulb, on Robolectric's Bluetooth shadows. It advertises its name,
 * offers the bulb service with a write and a read characteristic when the app connects, and
 * answers the app's commands the way a bulb does: each command comes encrypted with the shared key
 * (added as one 20-byte big-endian number, then xored) with its plain command in byte 0, and each
 * reply goes back the same way through the read characteristic. It keeps what it was told.
 */
public class StandInBulb {

    private static final BigInteger MODULUS = BigInteger.ONE.shiftLeft(160);
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A wake-up timer as the bulb holds it in one slot: when it starts, from the moment it was
     * set, its warm-up in tens of seconds, its brightness and its on and off values.
     */
    public static class Timer {
        public final int hour, minute, second, warmUp, brightness, on, off;

        Timer(byte[] command) {
            hour = command[2] & 0xFF;
            minute = command[3] & 0xFF;
            second = command[4] & 0xFF;
            warmUp = command[5] & 0xFF;
            brightness = command[9] & 0xFF;
            on = command[11] & 0xFF;
            off = command[12] & 0xFF;
        }
    }

    public final String address;
    public final String name;
    public final byte[] id;
    public volatile byte[] password;
    public volatile boolean isOn;
    public volatile int brightness;
    public volatile boolean refusesReset;
    /** The bulb gives no answer when the app connects. */
    public volatile boolean silent;
    /** The bulb drops the next link with an error status as soon as it comes up. */
    public volatile boolean dropsNextLink;
    public final Map<Integer, Timer> timers = new ConcurrentHashMap<>();
    /** Every command the bulb took, in order, decrypted, with the plain command in byte 0. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    public final BluetoothDevice device;
    private final BigInteger additionKey;
    private final byte[] xorKey;
    private BluetoothGattCharacteristic readCharacteristic;

    public StandInBulb(String address, String name, byte[] id, byte[] password) {
        this.address = address;
        this.name = name;
        this.id = id;
        this.password = password;
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        additionKey = new BigInteger(1, bytes(resources.getIntArray(R.array.encryption_key_addition)));
        xorKey = bytes(resources.getIntArray(R.array.encryption_key_xor));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::acceptConnection);
    }

    /**
     * Hands every running scan this bulb's advertisement: its name as the local name (type 0x09)
     * and its service as the complete list of 16-bit service UUIDs (type 0x03).
     */
    public void advertise() {
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[localName.length + 6];
        record[0] = (byte) (localName.length + 1);
        record[1] = 0x09;
        System.arraycopy(localName, 0, record, 2, localName.length);
        byte[] service = {3, 0x03, (byte) 0xF0, (byte) 0xFF};
        System.arraycopy(service, 0, record, localName.length + 2, 4);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
            callback.onLeScan(device, -60, record);
        }
    }

    private void acceptConnection(BluetoothGatt gatt) {
        if (silent) {
            return;
        }
        if (dropsNextLink) {
            dropsNextLink = false;
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(LightBulbManager.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString(resources.getString(R.string.characteristic_write)),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean isSet = super.setValue(value);
                receive(value);
                return isSet;
            }
        };
        readCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(resources.getString(R.string.characteristic_read)),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        readCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(readCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
    }

    private void receive(byte[] value) {
        byte command = value[0];
        byte[] plain = decrypt(value);
        plain[0] = command;
        commands.add(plain);
        switch (command) {
            case 0:
                isOn = false;
                break;
            case 1:
                isOn = true;
                brightness = plain[4];
                break;
            case 7:
                byte[] identity = Arrays.copyOf(id, 12);
                System.arraycopy(password, 0, identity, 6, 6);
                reply(command, identity);
                break;
            case 8:
                reply(command, Arrays.equals(Arrays.copyOfRange(plain, 1, 7), password) ? 1 : 0xFF);
                break;
            case 9:
                if (refusesReset) {
                    reply(command, 0xFF);
                } else {
                    password = Arrays.copyOfRange(plain, 1, 7);
                    reply(command, 1);
                }
                break;
            case 13:
                timers.put((int) plain[1], new Timer(plain));
                break;
            case 29:
                timers.remove((int) plain[1]);
                break;
            default:
                break;
        }
    }

    private void reply(byte command, int result) {
        reply(command, new byte[]{(byte) result});
    }

    private void reply(byte command, byte[] payload) {
        byte[] plain = new byte[20];
        plain[0] = command;
        System.arraycopy(payload, 0, plain, 1, payload.length);
        byte[] encrypted = encrypt(plain);
        encrypted[0] = command;
        readCharacteristic.setValue(encrypted);
    }

    byte[] encrypt(byte[] plain) {
        return xor(twentyBytes(new BigInteger(1, plain).add(additionKey).mod(MODULUS)));
    }

    byte[] decrypt(byte[] encrypted) {
        return twentyBytes(new BigInteger(1, xor(encrypted)).subtract(additionKey).mod(MODULUS));
    }

    private byte[] xor(byte[] value) {
        byte[] result = new byte[20];
        for (int i = 0; i < 20; i++) {
            result[i] = (byte) (value[i] ^ xorKey[i]);
        }
        return result;
    }

    private static byte[] twentyBytes(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] result = new byte[20];
        int length = Math.min(raw.length, 20);
        System.arraycopy(raw, raw.length - length, result, 20 - length, length);
        return result;
    }

    private static byte[] bytes(int[] values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
