package hk.teldato.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import cc.megaman.led.R;
import cc.megaman.led.Ui;
import cc.megaman.led.host.AppHost;
import cc.megaman.led.host.StandInBulb;
import cc.megaman.led.service.LightBulbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ILBLEManagerServiceTest {

    /** A client of the service that notes the code of each message it hears. */
    private static class Client {
        final List<Integer> heard = new ArrayList<>();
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
        bulb.advertise();
        host.idle();
        assertTrue(any.heard.contains(ILBLEMessages.MSG_DEVICE_SCANNED));
        assertTrue(bulbService.heard.contains(ILBLEMessages.MSG_DEVICE_SCANNED));
        assertTrue(heartRate.heard.isEmpty());

        Ui.toggleBluetooth(host, 1);
        assertEquals(ILBLEDevice.DeviceState.CONNECTED, service.getDevice(bulb.address).getDeviceState());
        assertEquals(1, service.getAllDevices().size());
        assertEquals(UUID.fromString(LightBulbManager.SERVICE_UUID), service.getServicesFromDevice(bulb.address).get(0).getUuid());
        String readUuid = host.activity.getString(R.string.characteristic_read);
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristicsOfService(bulb.address, LightBulbManager.SERVICE_UUID);
        assertEquals(2, characteristics.size());
        assertEquals(UUID.fromString(readUuid), characteristics.get(1).getUuid());

        service.requestSetNotificationState(bulb.address, LightBulbManager.SERVICE_UUID, readUuid, NotificationState.NOTIFICATION_ENABLED);
        host.idle();
        assertTrue(any.heard.contains(ILBLEMessages.MSG_SET_NOTIFICATION_STATE_COMPLETED));
        byte[] written = shadowOf(shadowOf(bulb.device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0], written[0]);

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
        write.startTime.setTime(write.startTime.getTime() - 10001);
        read.startTime.setTime(read.startTime.getTime() - 10001);
        service.eventHandler.post(() -> {
            service.operationQueue.add(write);
            service.operationQueue.add(read);
        });
        service.requestDummyEvent();
        host.idle();
        assertEquals(List.of(ILBLEMessages.MSG_WRITE_TIME_OUT, ILBLEMessages.MSG_READ_TIME_OUT), client.heard);
        assertTrue(service.operationQueue.isEmpty());
        assertFalse(service.isBusy);
    }
}
