package hk.teldato.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import cc.megaman.led.R;
import cc.megaman.led.Ui;
import cc.megaman.led.host.AppHost;
import cc.megaman.led.host.StandInBulb;
import cc.megaman.led.service.LightBulbManager;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ILBLEManagerServiceTest {

    /** A client of the service that notes the code of each message it hears. */
    private static class Client {
        final List<Integer> heard = new ArrayList<>();
        /**
         * Messages arrive on the main looper, so they are only recorded when that looper runs; the
         * true that add returns marks each message as handled.
         */
        final Handler handler = new Handler(Looper.getMainLooper(), message -> heard.add(message.what));
    }

    @Test
    public void clientsHearFilteredScansAndOtherCallsWorkOnAConnectedBulb() {
        AppHost host = AppHost.start();
        ILBLEManagerService service = host.service;
        Client any = new Client();
        Client bulbService = new Client();
        Client heartRate = new Client();
        service.registerClient("any", any.handler);
        service.registerClient("bulbs", bulbService.handler, UUID.fromString(LightBulbManager.SERVICE_UUID));
        service.registerClient("heart rate", heartRate.handler, UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
        StandInBulb bulb = Ui.bulb(1);
        // Holding the event thread on a latch keeps the scan queued, which shows that the device
        // is only known once that thread handles the scan.
        CountDownLatch eventThreadBusy = new CountDownLatch(1);
        service.eventHandler.post(() -> Uninterruptibles.awaitUninterruptibly(eventThreadBusy));
        bulb.advertise();
        assertNull(service.getDevice(bulb.address));
        eventThreadBusy.countDown();
        host.idle();
        // The client without a filter and the one filtering on the bulb service both hear the
        // scan; the heart-rate filter matches nothing the bulb advertises.
        assertTrue(any.heard.contains(ILBLEMessages.MSG_DEVICE_SCANNED));
        assertTrue(bulbService.heard.contains(ILBLEMessages.MSG_DEVICE_SCANNED));
        assertTrue(heartRate.heard.isEmpty());

        // Toggling bulb 1 connects it and makes its services known, so the service and
        // characteristic queries below have data.
        Ui.toggleBluetooth(host, 1);
        assertEquals(ILBLEDevice.DeviceState.CONNECTED, service.getDevice(bulb.address).getDeviceState());
        assertEquals(1, service.getAllDevices().size());
        // The bulb's second characteristic is the read one, which the notification requests below
        // use.
        assertEquals(UUID.fromString(LightBulbManager.SERVICE_UUID), service.getServicesFromDevice(bulb.address).get(0).getUuid());
        String readUuid = host.activity.getString(R.string.characteristic_read);
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristicsOfService(bulb.address, LightBulbManager.SERVICE_UUID);
        assertEquals(2, characteristics.size());
        assertEquals(UUID.fromString(readUuid), characteristics.get(1).getUuid());

        service.requestSetNotificationState(bulb.address, LightBulbManager.SERVICE_UUID, readUuid, NotificationState.NOTIFICATION_ENABLED);
        host.idle();
        assertTrue(any.heard.contains(ILBLEMessages.MSG_SET_NOTIFICATION_STATE_COMPLETED));
        // The latest bytes written on the first link the app opened to the bulb must begin with
        // the enable-notification value.
        byte[] written = shadowOf(shadowOf(bulb.device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0], written[0]);

        // After it is unregistered the client hears nothing more, and a second unregister of the
        // same name throws.
        service.unregisterClient("any");
        any.heard.clear();
        service.requestSetNotificationState(bulb.address, LightBulbManager.SERVICE_UUID, readUuid, NotificationState.DISABLED);
        host.idle();
        assertTrue(any.heard.isEmpty());
        try {
            service.unregisterClient("any");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fifthConnectIsRefusedAsFull() {
        StandInBulb[] bulbs = {Ui.bulb(1), Ui.bulb(2), Ui.bulb(3), Ui.bulb(4), Ui.bulb(5)};
        AppHost host = AppHost.start(bulbs);
        Client client = new Client();
        host.service.registerClient("client", client.handler);
        // Each toggle asks for a connect; the fifth finds no free slot, so a toast appears and the
        // count of free slots reads zero with four held.
        for (int n = 1; n <= 5; n++) {
            Ui.toggleBluetooth(host, n);
        }
        assertTrue(client.heard.contains(ILBLEMessages.MSG_CONNECT_FULL));
        assertEquals("Device is currently connecting to too many peripherals", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.service.getCurrentConnectionSlot());
        assertEquals(ILBLEDevice.DeviceState.UNKNOWN, host.service.getDevice(bulbs[4].address).getDeviceState());
    }

    @Test
    public void disconnectingADeviceKnownToBeUnknownThrows() {
        StandInBulb bulb = Ui.bulb(1);
        AppHost host = AppHost.start(bulb);
        // The two toggles connect and then disconnect, which leaves the known device unknown; a
        // further disconnect throws at once, whereas a disconnect for an address never seen is
        // answered with a fail message.
        Ui.toggleBluetooth(host, 1);
        Ui.toggleBluetooth(host, 1);
        try {
            host.service.requestDisconnectDevice(bulb.address);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void operationsOlderThanTenSecondsAreReportedWithTheirTimeOut() {
        StandInBulb bulb = Ui.bulb(1);
        AppHost host = AppHost.start(bulb);
        Ui.toggleBluetooth(host, 1);
        ILBLEManagerService service = host.service;
        Client client = new Client();
        service.registerClient("client", client.handler);
        String writeUuid = host.activity.getString(R.string.characteristic_write);
        ILBLEOperation write = ILBLEOperation.createOperation(ILBLEOperation.OperationType.WRITE_CHARACTERISTIC,
                bulb.address, LightBulbManager.SERVICE_UUID, writeUuid, new byte[20]);
        ILBLEOperation read = ILBLEOperation.createOperation(ILBLEOperation.OperationType.READ_CHARACTERISTIC,
                bulb.address, LightBulbManager.SERVICE_UUID, writeUuid);
        // Moving both start times back 10001 ms puts them just past the ten-second limit.
        write.startTime.setTime(write.startTime.getTime() - 10001);
        read.startTime.setTime(read.startTime.getTime() - 10001);
        // The queue is filled on the event thread, which is the thread that handles it; the dummy
        // event then makes the service check the queue, so both time-outs are reported in queue
        // order.
        service.eventHandler.post(() -> {
            service.operationQueue.add(write);
            service.operationQueue.add(read);
        });
        service.requestDummyEvent();
        host.idle();
        // The client registered after the connect, so it hears only the time-outs.
        assertEquals(List.of(ILBLEMessages.MSG_WRITE_TIME_OUT, ILBLEMessages.MSG_READ_TIME_OUT), client.heard);
        assertTrue(service.operationQueue.isEmpty());
        assertFalse(service.isBusy);
    }

    @Test
    public void requestsForUnknownDevicesAndMissingCharacteristicsFailAndTheQueueGoesOn() {
        StandInBulb bulb = Ui.bulb(1);
        AppHost host = AppHost.start(bulb);
        ILBLEManagerService service = host.service;
        // Removing the app's own client keeps its reactions out of the requests and messages
        // checked here.
        service.unregisterClient("MegamanLED");
        Client client = new Client();
        service.registerClient("client", client.handler);
        // No bulb was made for address 9, so the service has never seen it.
        String unknown = Ui.address(9);
        String readUuid = host.activity.getString(R.string.characteristic_read);
        service.requestConnectDevice(unknown);
        service.requestDisconnectDevice(unknown);
        service.requestReadCharacteristic(unknown, LightBulbManager.SERVICE_UUID, readUuid);
        service.requestSetNotificationState(unknown, LightBulbManager.SERVICE_UUID, readUuid, NotificationState.NOTIFICATION_ENABLED);
        service.requestConnectDevice(bulb.address);
        host.idle();
        // Only the connect and the disconnect for that address are answered, both with fail
        // messages, before the real bulb connects.
        assertEquals(List.of(ILBLEMessages.MSG_CONNECT_FAIL, ILBLEMessages.MSG_DISCONNECT_FAIL,
                ILBLEMessages.MSG_CONNECTING, ILBLEMessages.MSG_CONNECTED), client.heard);

        client.heard.clear();
        String missing = "0000fff9-0000-1000-8000-00805f9b34fb";
        // Each of the first three requests names a service or characteristic the bulb lacks; each
        // fails alone, and the last valid write still completes with the link left connected.
        service.requestReadCharacteristic(bulb.address, LightBulbManager.SERVICE_UUID, missing);
        service.requestWriteCharacteristic(bulb.address, missing, missing, new byte[20]);
        service.requestSetNotificationState(bulb.address, LightBulbManager.SERVICE_UUID, missing, NotificationState.NOTIFICATION_ENABLED);
        service.requestWriteCharacteristic(bulb.address, LightBulbManager.SERVICE_UUID,
                host.activity.getString(R.string.characteristic_write), new byte[20]);
        host.idle();
        assertEquals(List.of(ILBLEMessages.MSG_READ_FAIL, ILBLEMessages.MSG_WRITE_FAIL,
                ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL, ILBLEMessages.MSG_WRITE_COMPLETED), client.heard);
        assertEquals(ILBLEDevice.PhysicalDeviceState.CONNECTED, service.getDevice(bulb.address).getPhysicalDeviceState());
    }

    @Test
    public void disconnectingAQueuedConnectLeavesTheRunningConnectAlone() {
        StandInBulb[] bulbs = {Ui.bulb(1), Ui.bulb(2), Ui.bulb(3)};
        // The silent first bulb never finishes its connect, so the connects for the other two stay
        // queued behind it.
        bulbs[0].silent = true;
        AppHost host = AppHost.start(bulbs);
        ILBLEManagerService service = host.service;
        service.unregisterClient("MegamanLED");
        for (StandInBulb bulb : bulbs) {
            service.requestConnectDevice(bulb.address);
        }
        host.idle();
        // Disconnecting the second bulb drops only its queued connect: the third bulb's connect
        // stays queued and the first keeps running.
        service.requestDisconnectDevice(bulbs[1].address);
        host.idle();
        assertEquals(ILBLEDevice.PhysicalDeviceState.UNKNOWN, service.getDevice(bulbs[1].address).getPhysicalDeviceState());
        assertEquals(ILBLEDevice.PhysicalDeviceState.TO_CONNECT, service.getDevice(bulbs[2].address).getPhysicalDeviceState());
        assertEquals(1, service.operationQueue.size());
        assertTrue(service.isBusy);
    }

    @Test
    public void aFailedDiscoveryAndTheServiceEndingReleaseTheirLinks() throws InterruptedException {
        StandInBulb silent = Ui.bulb(1);
        StandInBulb other = Ui.bulb(2);
        silent.silent = true;
        AppHost host = AppHost.start(silent, other);
        ILBLEManagerService service = host.service;
        service.unregisterClient("MegamanLED");
        service.requestConnectDevice(silent.address);
        host.idle();
        // With the first bulb silent, the test plays its link's callbacks by hand: first
        // connected, then a failed service discovery.
        BluetoothGatt gatt = shadowOf(silent.device).getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        host.idle();
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        host.idle();
        // The failed discovery closes the link and frees its slot, which brings the count back to
        // four free.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(4, service.getCurrentConnectionSlot());
        assertEquals(ILBLEDevice.PhysicalDeviceState.UNKNOWN, service.getDevice(silent.address).getPhysicalDeviceState());

        service.requestConnectDevice(other.address);
        host.idle();
        BluetoothGatt link = shadowOf(other.device).getBluetoothGatts().get(0);
        // Ending the service stops its handler thread, closes the open link and stops the LE scan.
        service.onDestroy();
        service.handlerThread.join(5000);
        assertFalse(service.handlerThread.isAlive());
        assertTrue(shadowOf(link).isClosed());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
