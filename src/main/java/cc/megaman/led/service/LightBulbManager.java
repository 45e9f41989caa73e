/*
 * Connects to lamp bulbs through a BLE manager service, turns that service's callback messages
 * into saved bulb states, and sends encrypted light and wake-up commands. Connect requests go
 * through ConnectionManager, which tracks pending addresses and schedules retries. Once a link is
 * up, a bulb with a stored password logs in directly; any other bulb first reads its ID reply and
 * logs in with the password in it. Each handshake packet is kept in a per-address map, so write
 * time-outs resend it and write or read completions lead to the next step. The public context
 * field must be set and bindILBLEManager called before any call that uses the manager or
 * resources.
 */
package cc.megaman.led.service;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cc.megaman.led.R;
import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;

import com.activeandroid.util.Log;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import hk.teldato.ble.ILBLECharacteristic;
import hk.teldato.ble.ILBLEDevice;
import hk.teldato.ble.ILBLEManagerService;
import hk.teldato.ble.ILBLEMessages;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class LightBulbManager {

    /**
     * Passed as the service UUID with every read and write; the two characteristic UUIDs come from
     * string resources.
     */
    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb" ;

    private static final String TAG = "LightBulbManager";

    /**
     * A command code ends up in byte 0 of every packet, written after encryption by encryptData;
     * replies carry it in the same place, which is how completions are routed.
     */
    public static final byte COMMAND_LEDOFF = 0;
    public static final byte COMMAND_LEDON = 1;
    public static final byte COMMAND_READID = 7;
    public static final byte COMMAND_LOGIN = 8;
    public static final byte COMMAND_RESETPASSWORD = 9;
    public static final byte COMMAND_DISCONNECT = 15;

    /**
     * 255 - 256 evaluates to -1, the signed Java byte for an all-ones byte, so the constant fits
     * the byte type.
     */
    public static final byte RESULT_FAILED = 255 - 256;
    public static final byte RESULT_SUCCESS = 1;

    /**
     * Created eagerly; with the private constructor this is the only instance, and callers share
     * its maps and state.
     */
    private static LightBulbManager instance = new LightBulbManager();

    /**
     * Subscribers receive Event.DeviceStateChanged and Event.ResetAccessFail; Guava EventBus
     * delivers synchronously on the posting thread, which is the main thread for callbacks but the
     * caller's thread for public methods.
     */
    public EventBus eventBus = new EventBus();

    public Context context;
    private String writeUUID;
    private String readUUID;

    public static LightBulbManager getInstance() {
        return instance;
    }

    public int getConnectionLimit() {
        return manager.getConnectionLimit();
    }

    /**
     * Cached on first use, so context must already be set when the first write happens.
     */
    private String getWriteUUID() {
        if (writeUUID == null) {
            writeUUID = context.getString(R.string.characteristic_write);
        }
        return writeUUID;
    }

    private String getReadUUID() {
        if (readUUID == null) {
            readUUID = context.getString(R.string.characteristic_read);
        }
        return readUUID;
    }

    private LightBulbManager() {
    }

    /**
     * Null until bindILBLEManager and again after unbindILBLEManager; the read, write and connect
     * helpers call it without checking.
     */
    private ILBLEManagerService manager;

    private ConnectionManager connectionManager = new ConnectionManager();

    /**
     * Runs on the main looper, so every map change and state change caused by service callbacks
     * happens on one thread. The branches are separate ifs, each tested for every message, and
     * returning true marks the message handled.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        // message codes that are handled as a failed connection
        private Set<Integer> connectionFailedMessages = Sets.newHashSet(
                ILBLEMessages.MSG_DISCONNECTING, ILBLEMessages.MSG_DISCONNECTED,
                ILBLEMessages.MSG_DISCONNECT_FAIL, ILBLEMessages.MSG_DISCONNECT_TIME_OUT,
                ILBLEMessages.MSG_CONNECT_FAIL, ILBLEMessages.MSG_CONNECT_TIME_OUT, ILBLEMessages.MSG_CONNECT_FULL);

        // Keeps the latest device object per address; ConnectionManager reads live link states
        // from this map when disconnecting or resetting.
        private void updateILBLEDeviceMap(ILBLEDevice device) {
            ilbleDeviceMap.put(device.getAddress(), device);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Done before the branches so the disconnect logic sees the newest device object;
            // characteristic messages carry no device and skip this.
            if (msg.obj != null && msg.obj instanceof ILBLEDevice) {
                updateILBLEDeviceMap((ILBLEDevice) msg.obj);
            }
            if (msg.what == ILBLEMessages.MSG_BT_ENABLED) {
                // Scanning restarts whenever Bluetooth comes back on.
                manager.requestStartScan(false);
            }
            if (msg.what == ILBLEMessages.MSG_BT_DISABLED) {
                postToast("Bluetooth disabled");
                // Drops every live link and pending retry, since none can survive Bluetooth going
                // off.
                connectionManager.reset();
            }
            if (msg.what == ILBLEMessages.MSG_DEVICE_SCANNED) {
                ILBLEDevice device = (ILBLEDevice) msg.obj;
                LightBulb lightBulb = lightBulbForILBLEDevice(device);
                // A scan result moves the bulb to scanned only if no reconnect was scheduled for
                // it.
                if (!connectionManager.onLightBulbScanned(lightBulb)) {
                    updateStateAndNotify(lightBulb, LightBulb.STATE_SCANNED);
                }
            }
            if (msg.what == ILBLEMessages.MSG_DEVICE_OUT_OF_RANGE) {
                ILBLEDevice device = (ILBLEDevice) msg.obj;
                LightBulb lightBulb = lightBulbForILBLEDevice(device);
                if (!connectionManager.onLightBulbOutOfRange(lightBulb)) {
                    updateStateAndNotify(lightBulb, LightBulb.STATE_UNKNOWN);
                }
            }
            if (msg.what == ILBLEMessages.MSG_CONNECTING) {
                ILBLEDevice device = (ILBLEDevice) msg.obj;
                updateStateAndNotify(lightBulbForILBLEDevice(device), LightBulb.STATE_CONNECTING);
            }
            if (msg.what == ILBLEMessages.MSG_CONNECTED) {
                ILBLEDevice device = (ILBLEDevice) msg.obj;
                LightBulb lightBulb = lightBulbForILBLEDevice(device);
                // A stored password skips the read-ID step; otherwise the read-ID reply supplies
                // the password for login.
                if (lightBulb.hasPassword()) {
                    login(lightBulb, lightBulb.getPassword());
                } else {
                    readID(lightBulbForILBLEDevice(device));
                }
            }
            // For these codes, if ConnectionManager schedules no retry, the bulb returns to unknown
            // and every pending read-ID, login and reset packet for the address is dropped, so later
            // responses for it are ignored.
            if (connectionFailedMessages.contains(msg.what)) {
                ILBLEDevice device = (ILBLEDevice) msg.obj;
                LightBulb lightBulb = lightBulbForILBLEDevice(device);
                if (!connectionManager.onLightBulbConnectionFailed(lightBulb, msg.what)) {
                    updateStateAndNotify(lightBulb, LightBulb.STATE_UNKNOWN);
                    readIDDevices.remove(device.getAddress());
                    loginDevices.remove(device.getAddress());
                    resetPasswordDevices.remove(device.getAddress());
                }
            }
            // The read is repeated only while some handshake step is still pending for this
            // address; a dropped connection clears those maps and ends the loop.
            if (msg.what == ILBLEMessages.MSG_READ_TIME_OUT) {
                ILBLECharacteristic characteristic = (ILBLECharacteristic) msg.obj;
                LightBulb lightBulb = LightBulb.lightBulbForAddress(characteristic.deviceAddress, context);
                if (readIDDevices.keySet().contains(lightBulb.address)
                        || loginDevices.keySet().contains(lightBulb.address)
                        || resetPasswordDevices.keySet().contains(lightBulb.address)) {
                    readResponse(lightBulb);
                }
            }
            // Resends the stored encrypted packet, looking in the read-ID map first, then login,
            // then reset, so at most one packet is resent per time-out.
            if (msg.what == ILBLEMessages.MSG_WRITE_TIME_OUT) {
                ILBLECharacteristic characteristic = (ILBLECharacteristic) msg.obj;
                LightBulb lightBulb = LightBulb.lightBulbForAddress(characteristic.deviceAddress, context);
                byte[] data = readIDDevices.get(lightBulb.address);
                if (data == null) {
                    data = loginDevices.get(lightBulb.address);
                    if (data == null) {
                        data = resetPasswordDevices.get(lightBulb.address);
                        if (data != null) {
                            manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, getWriteUUID(), data);
                        }
                    } else {
                        manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, getWriteUUID(), data);
                    }
                } else {
                    manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, getWriteUUID(), data);
                }
            }
            if (msg.what == ILBLEMessages.MSG_WRITE_COMPLETED) {
                ILBLECharacteristic characteristic = (ILBLECharacteristic) msg.obj;
                LightBulb lightBulb = LightBulb.lightBulbForAddress(characteristic.deviceAddress, context);
                // Byte 0 is the plain command byte set by encryptData, so it tells which handshake
                // write finished and whether a reply should now be read.
                byte value = characteristic.value[0];
                if (value == COMMAND_READID && readIDDevices.keySet().contains(lightBulb.address)) {
                    readResponse(lightBulb);
                } else if (value == COMMAND_LOGIN && loginDevices.keySet().contains(lightBulb.address)) {
                    readResponse(lightBulb);
                } else if (value == COMMAND_RESETPASSWORD && resetPasswordDevices.keySet().contains(lightBulb.address)) {
                    readResponse(lightBulb);
                }
            }
            // The reply goes to its handler only when its command byte matches a step still
            // pending for that address; stray or late replies are ignored.
            if (msg.what == ILBLEMessages.MSG_READ_COMPLETED) {
                ILBLECharacteristic characteristic = (ILBLECharacteristic) msg.obj;
                LightBulb lightBulb = LightBulb.lightBulbForAddress(characteristic.deviceAddress, context);
                byte value = characteristic.value[0];
                if (value == COMMAND_READID && readIDDevices.keySet().contains(lightBulb.address)) {
                    onReadID(lightBulb, characteristic.value);
                } else if (value == COMMAND_LOGIN && loginDevices.keySet().contains(lightBulb.address)) {
                    onLogin(lightBulb, characteristic.value);
                } else if (value == COMMAND_RESETPASSWORD && resetPasswordDevices.keySet().contains(lightBulb.address)) {
                    onResetPassword(lightBulb, characteristic.value);
                }
            }
            return true;
        }

    });

    private Map<String, ILBLEDevice> ilbleDeviceMap = Maps.newHashMap();

    /**
     * Password being tried in a login, by address, held until the reply decides whether it is
     * saved on the bulb.
     */
    private Map<String, byte[]> passwordMap = Maps.newHashMap();
    /**
     * Newly generated passwords waiting for the bulb to confirm a reset.
     */
    private Map<String, byte[]> unupdatedPasswordMap = Maps.newHashMap();
    /**
     * These three maps hold the encrypted packet for a pending handshake step; an address being
     * present is what marks that step as pending.
     */
    private Map<String, byte[]> readIDDevices = Maps.newHashMap();
    private Map<String, byte[]> loginDevices = Maps.newHashMap();
    private Map<String, byte[]> resetPasswordDevices = Maps.newHashMap();

    /**
     * Registers the main-thread callback handler with the target device names from resources, then
     * starts scanning; context must be set first.
     */
    public void bindILBLEManager(ILBLEManagerService manager) {
        this.manager = manager;
        manager.registerClient("MegamanLED", getInstance().callbackHandler,
                Lists.newArrayList(context.getResources().getStringArray(R.array.target_devices)));
        manager.requestStartScan(false);
    }

    /**
     * reset runs before the manager is cleared because it sends disconnect requests through it.
     */
    public void unbindILBLEManager(Context context, ServiceConnection connection) {
        connectionManager.reset();
        if (manager != null) {
            manager.requestStopScan();
            manager = null;
        }
        context.unbindService(connection);
    }

    private LightBulb lightBulbForILBLEDevice(ILBLEDevice device) {
        String address = device.getAddress();
        return LightBulb.lightBulbForAddress(address, context);
    }

    /**
     * Duplicate states cause no save and no event. Example: a bulb in access denied stays there
     * when a later disconnect asks for unknown.
     */
    private void updateStateAndNotify(LightBulb lightBulb, int newState) {
        // access denied (wrong password) is kept until changed elsewhere
        if ((lightBulb.state != newState) && (lightBulb.state != LightBulb.STATE_ACCESS_DENIED)) {
            lightBulb.state = newState;
            lightBulb.save();
            eventBus.post(new Event.DeviceStateChanged(lightBulb));
        }
    }

    public void connectLightBulb(LightBulb lightBulb) {
        connectionManager.connectLightBulb(lightBulb);
    }

    public void connectLightBulbGroup(LBGroup group) {
        connectionManager.connectLightBulbGroup(group);
    }

    public void disconnectLightBulbs(List<LightBulb> lightBulbs) {
        connectionManager.disconnectLightBulbs(lightBulbs);
    }

    public void turnOff(LightBulb lightBulb) {
        // Command 0 with an all-zero payload.
        setWRGB(lightBulb, COMMAND_LEDOFF, 0, 0, 0, 0, 0, 0);
    }

    public void setBrightness(LightBulb lightBulb, int brightness) {
        // Values outside 0 to 99 throw IllegalArgumentException. Both white channels get the same
        // level: 50 gives 1, 0, 0, 0, 50, 50, 0 before encryption.
        Preconditions.checkArgument(brightness >= 0 && brightness <= 99);
        setWRGB(lightBulb, COMMAND_LEDON, 0, 0, 0, brightness, brightness, 0);
    }

    public void flashLightBulb(LightBulb lightBulb) {
        // Queues twenty writes back to back, alternating 30 and 50 and ending on 50; there is no
        // delay here, so spacing depends on the manager.
        for (int i = 0; i < 20; i++) {
            int level = (i % 2 == 0) ? 30 : 50;
            setWRGB(lightBulb, COMMAND_LEDON, 0, 0, 0, level, level, 0);
        }
    }

    private void setWRGB(LightBulb lightBulb, byte command, int red, int green, int blue, int coolWhite, int warmWhite, int mode) {
        // Commands are sent only to connected bulbs. Calls for any other state are silently
        // ignored.
        if (lightBulb.state == LightBulb.STATE_CONNECTED) {
            // Layout: command, red, green, blue, cool white, warm white, mode; each int is cut to
            // its low 8 bits by the cast.
            byte[] data = new byte[7];
            data[0] = command;
            data[1] = (byte) red;
            data[2] = (byte) green;
            data[3] = (byte) blue;
            data[4] = (byte) coolWhite;
            data[5] = (byte) warmWhite;
            data[6] = (byte) mode;
            data = encryptData(command, data);
            manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, getWriteUUID(), data);
        }
    }

    /**
     * Only for connected bulbs, like setWRGB. The delay is split into clock parts: 3725 seconds
     * gives hour 1, minute 2, second 5. warmupTime is stored in tens, so 300 becomes 30.
     */
    public void setWakeUpMode(LightBulb lightBulb, int slot, int secondsAfter, int warmupTime, int onTime, int off, int brightness) {
        if (lightBulb.state == LightBulb.STATE_CONNECTED) {
            int hour = secondsAfter / 3600;
            int min = secondsAfter / 60 % 60;
            int sec = secondsAfter % 60;
            byte[] data = new byte[13];
            data[0] = 13;
            data[1] = (byte) slot;
            data[2] = (byte) hour;
            data[3] = (byte) min;
            data[4] = (byte) sec;
            data[5] = (byte) (warmupTime / 10);
            data[6] = 0;
            data[7] = 0;
            data[8] = 0;
            data[9] = (byte) brightness;
            data[10] = (byte) brightness;
            data[11] = (byte) onTime;
            data[12] = (byte) off;
            Log.d("LightbulbManager", Arrays.toString(data));
            data = encryptData((byte) 13, data);
            manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, getWriteUUID(), data);
        }
    }

    /**
     * Command 29 with the slot number, sent only to a connected bulb.
     */
    public void cancelWakeUpMode(LightBulb lightBulb, int slot) {
        if (lightBulb.state == LightBulb.STATE_CONNECTED) {
            byte[] data = new byte[2];
            data[0] = 29;
            data[1] = (byte) slot;
            Log.d("LightbulbManager", Arrays.toString(data));
            data = encryptData((byte) 29, data);
            manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, getWriteUUID(), data);
        }
    }

    /**
     * The result comes back to the handler as a read-completed or read time-out message for the
     * same address.
     */
    private void readResponse(LightBulb lightBulb) {
        manager.requestReadCharacteristic(lightBulb.address, SERVICE_UUID, getReadUUID());
    }

    /**
     * A zero payload encrypted with the read-ID command in byte 0; it is stored so a write
     * time-out can resend it.
     */
    private void readID(LightBulb lightBulb) {
        byte[] data = new byte[20];
        data = encryptData(COMMAND_READID, data);
        readIDDevices.put(lightBulb.address, data);
        manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, getWriteUUID(), data);
    }

    private void onReadID(LightBulb lightBulb, byte[] value) {
        // Replies are acted on only while the bulb is still connecting, so a late reply after a
        // disconnect or failure does nothing.
        if (lightBulb.state == LightBulb.STATE_CONNECTING) {
            readIDDevices.remove(lightBulb.address);
            // The password for login is taken from bytes 7 to 12 of the decrypted reply; bytes 1
            // to 6 are copied as the device ID.
            ByteBuffer buffer = LightBulbEncrypt.getInstance(context).decrypt(value);
            byte[] deviceID = new byte[6];
            byte[] bytes = buffer.array();
            for (int i = 0; i < deviceID.length; i++) {
                deviceID[i] = bytes[i + 1];
            }
            byte[] pwd = new byte[6];
            for (int i = 0; i < deviceID.length; i++) {
                pwd[i] = bytes[i + 7];
            }
            login(lightBulb, pwd);
        }
    }

    /**
     * The password is kept aside and saved on the bulb only after a successful reply. Its bytes
     * start at index 1, so a six-byte password fills 1 to 6 and byte 7 is zero.
     */
    private void login(LightBulb lightBulb, byte[] password) {
        passwordMap.put(lightBulb.address, password);
        byte[] data = new byte[20];
        for (int i = 0; i < password.length; i++) {
            data[i + 1] = password[i];
        }
        data[7] = 0;
        data = encryptData(COMMAND_LOGIN, data);
        // The encrypted packet is kept per address. A write time-out resends it, and
        // write-completed, read-completed and read time-out messages only act for addresses still
        // present in this map.
        loginDevices.put(lightBulb.address, data);
        manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, getWriteUUID(), data);
    }

    private void onLogin(LightBulb lightBulb, byte[] value) {
        if (lightBulb.state == LightBulb.STATE_CONNECTING) {
            loginDevices.remove(lightBulb.address);
            ByteBuffer buffer = LightBulbEncrypt.getInstance(context).decrypt(value);
            byte[] bytes = buffer.array();
            // Byte 1 of the decrypted reply carries the result code.
            byte response = bytes[1];
            // On success the bulb goes to connected, the only state in which setWRGB and the
            // wake-up commands send anything. On failure it goes to access denied and is
            // disconnected.
            if (response == RESULT_SUCCESS) {
                // remove returns the tried password and clears its entry in one step.
                lightBulb.setPassword(passwordMap.remove(lightBulb.address));
                updateStateAndNotify(lightBulb, LightBulb.STATE_CONNECTED);
                connectionManager.onLightBulbConnected(lightBulb);
            } else {
                lightBulb.setPassword(null);
                passwordMap.remove(lightBulb.address);
                updateStateAndNotify(lightBulb, LightBulb.STATE_ACCESS_DENIED);
                connectionManager.disconnectLightBulbs(Lists.newArrayList(lightBulb));
            }
        }
    }

    /**
     * Makes a random six-byte password in bytes 1 to 6 and keeps a copy until the bulb answers;
     * the bulb's saved password does not change until a success reply arrives. Unlike the other
     * commands, this does not check the bulb's state.
     */
    public void resetPassword(LightBulb lightBulb) {
        byte[] data = new byte[20];
        Random r = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            data[i + 1] = (byte) (r.nextInt() % 256);
        }
        byte[] pwd = new byte[6];
        for (int i = 0; i < 6; i++) {
            pwd[i] = data[i + 1];
        }
        unupdatedPasswordMap.put(lightBulb.address, pwd);
        data = encryptData(COMMAND_RESETPASSWORD, data);
        resetPasswordDevices.put(lightBulb.address, data);
        manager.requestWriteCharacteristic(lightBulb.address, SERVICE_UUID, writeUUID, data);
    }

    /**
     * On success the pending password becomes the bulb's saved one; on failure the saved password
     * is left as it was and ResetAccessFail is posted.
     */
    private void onResetPassword(LightBulb lightBulb, byte[] value) {
        resetPasswordDevices.remove(lightBulb.address);
        ByteBuffer buffer = LightBulbEncrypt.getInstance(context).decrypt(value);
        byte[] bytes = buffer.array();
        byte response = bytes[1];
        if (response == RESULT_SUCCESS) {
            lightBulb.setPassword(unupdatedPasswordMap.remove(lightBulb.address));
        } else {
            eventBus.post(new Event.ResetAccessFail());
        }
    }

    /**
     * Encrypts the whole payload, then overwrites byte 0 with the plain command, which the
     * completion handlers read back from the characteristic value.
     */
    private byte[] encryptData(byte command, byte[] data) {
        ByteBuffer buffer = LightBulbEncrypt.getInstance(context).encrypt(data);
        buffer.put(0, command);
        return buffer.array();
    }

    /**
     * Toasts need the main thread; from any other thread the call is reposted to the main looper
     * and re-enters, taking the else branch.
     */
    private void postToast(String msg) {
        Looper looper = Looper.myLooper();
        if (looper == null || !looper.equals(Looper.getMainLooper())) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postToast(msg);
                }
            });
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Event types posted on eventBus.
     */
    public static class Event {

        public static class DeviceStateChanged {

            public LightBulb lightBulb;

            public DeviceStateChanged(LightBulb device) {
                this.lightBulb = device;
            }

        }

        public static class ResetAccessFail {

        }

    }

    /**
     * Tracks addresses the app asked to connect. Those addresses get retries on scan results or
     * failures, and leave the list on connect success, out of range, disconnect or a failure with
     * no retry.
     */
    private class ConnectionManager {

        /**
         * Delay between a scan result and the reconnect it triggers.
         */
        private static final long RETRY_INTERVAL = 500; // in milliseconds
        /**
         * Lets callers return WILL_RETRY or its negation, which read as the retry decision.
         */
        private static final boolean WILL_RETRY = true;

        private List<String> connectingLightBulb = Lists.newArrayList();

        /**
         * Disconnects every known device the service reports as connecting or connected, then
         * forgets all pending retries.
         */
        private void reset() {
            for (ILBLEDevice device : ilbleDeviceMap.values()) {
                ILBLEDevice.DeviceState deviceState = device.getDeviceState();
                if (deviceState.equals(ILBLEDevice.DeviceState.CONNECTING) || deviceState.equals(ILBLEDevice.DeviceState.CONNECTED)) {
                    manager.requestDisconnectDevice(device.getAddress());
                }
            }
            connectingLightBulb.clear();
        }

        private void connectLightBulb(LightBulb lightBulb) {
            // This runs for a scanned bulb or one already pending. The pending case is what
            // lets the delayed retry from onLightBulbScanned reconnect it whatever its current
            // state.
            if (lightBulb.state == LightBulb.STATE_SCANNED || connectingLightBulb.contains(lightBulb.address)) {
                if (!connectingLightBulb.contains(lightBulb.address))
                    connectingLightBulb.add(lightBulb.address);
                updateStateAndNotify(lightBulb, LightBulb.STATE_CONNECTING);
                manager.requestConnectDevice(lightBulb.address);
            }
        }

        /**
         * Bulbs outside the group are disconnected first, which can free connection slots; each
         * group bulb is then passed to connectLightBulb, which only acts on scanned or pending
         * ones.
         */
        private void connectLightBulbGroup(LBGroup group) {
            for (LightBulb lightBulb : LightBulb.getAllAvailableLightBulbs()) {
                if (!lightBulb.isInGroup(group)) {
                    disconnectLightBulbs(Lists.newArrayList(lightBulb));
                }
            }
            for (final LightBulb lightBulb : group.lightBulbs()) {
                connectLightBulb(lightBulb);
            }
        }

        /**
         * A request goes out only when both the bulb's saved state and the service's live device
         * state show a link. The device object comes from the map filled by the callback handler.
         */
        private void disconnectLightBulbs(List<LightBulb> lightBulbs) {
            for (LightBulb lightBulb : lightBulbs) {
                if (lightBulb.state == LightBulb.STATE_CONNECTED
                        || lightBulb.state == LightBulb.STATE_CONNECTING
                        || lightBulb.state == LightBulb.STATE_ACCESS_DENIED) {
                    ILBLEDevice device = ilbleDeviceMap.get(lightBulb.address);
                    if (device.getDeviceState() == ILBLEDevice.DeviceState.CONNECTED
                            || device.getDeviceState() == ILBLEDevice.DeviceState.CONNECTING) {
                        connectingLightBulb.remove(lightBulb.address);
                        manager.requestDisconnectDevice(lightBulb.address);
                    }
                }
            }
        }

        /**
         * Returning true tells the handler not to mark the bulb scanned. The retry runs on the
         * main handler after 500 ms and reaches the device because the address is still pending.
         */
        private boolean onLightBulbScanned(final LightBulb lightBulb) {
            boolean willRetry = false;
            if (connectingLightBulb.contains(lightBulb.address)) {
                willRetry = true;
                callbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectLightBulb(lightBulb);
                    }
                }, RETRY_INTERVAL);
            }
            return willRetry;
        }

        /**
         * Out of range always ends any pending connect, and the false result lets the handler set
         * the bulb to unknown.
         */
        private boolean onLightBulbOutOfRange(LightBulb lightBulb) {
            connectingLightBulb.remove(lightBulb.address);
            return !WILL_RETRY;
        }

        private void onLightBulbConnected(LightBulb lightBulb) {
            Log.d("ILBLE", "LightBulbManager onLightBulbConnected - lightBulb: " + lightBulb);
            connectingLightBulb.remove(lightBulb.address);
        }

        /**
         * Example: a pending bulb gets a disconnect with 2 free slots, so it returns true; the
         * bulb stays pending and its next scan result schedules the reconnect. A connect time-out
         * returns false, which drops the address, and the handler sets unknown and clears the
         * handshake maps.
         */
        private boolean onLightBulbConnectionFailed(LightBulb lightBulb, int reason) {
            boolean willRetry = !WILL_RETRY;
            if (connectingLightBulb.contains(lightBulb.address)) {
                // A connect time-out never retries. Other failures retry only while the manager
                // reports a free connection slot.
                willRetry = (reason != ILBLEMessages.MSG_CONNECT_TIME_OUT);
                if (willRetry) {
                    int slots = manager.getCurrentConnectionSlot();
                    if (slots > 0) {
                        Log.d("ILBLEManagerService", "LightBulbManager onLightBulbConnectionFailed (will retry) - lightBulb: " + lightBulb);
                    } else {
                        Log.d("ILBLEManagerService", "LightBulbManager onLightBulbConnectionFailed - manager.getCurrentConnectionSlot(): " + slots);
                        Log.d("ILBLEManagerService", "LightBulbManager onLightBulbConnectionFailed (will NOT retry)- lightBulb: " + lightBulb);
                        postToast("Device is currently connecting to too many peripherals");
                        willRetry = !WILL_RETRY;
                    }
                }
            }
            if (!willRetry) {
                connectingLightBulb.remove(lightBulb.address);
            }
            return willRetry;
        }

    }
}
