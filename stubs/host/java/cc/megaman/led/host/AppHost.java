package cc.megaman.led.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cc.megaman.led.activity.MainActivity;
import cc.megaman.led.service.LightBulbManager;

import hk.teldato.ble.ILBLEManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part, on Robolectric as the Android host: starts the app as a launcher does, with
 * Bluetooth on, the BLE service running and bound, and the given stand-in bulbs in range.
 */
public class AppHost {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ILBLEManagerService service;
    private final Looper eventLooper;

    private AppHost(StandInBulb... bulbs) {
        // A new process starts with a new manager: Robolectric keeps static fields between runs.
        ReflectionHelpers.setStaticField(LightBulbManager.class, "instance",
                ReflectionHelpers.callConstructor(LightBulbManager.class));
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(ILBLEManagerService.class).create().get();
        eventLooper = ReflectionHelpers.<Handler>getField(service, "eventHandler").getLooper();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ILBLEManagerService.class),
                service.onBind(new Intent(application, ILBLEManagerService.class)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        for (StandInBulb bulb : bulbs) {
            bulb.advertise();
        }
        idle();
    }

    public static AppHost start(StandInBulb... bulbs) {
        return new AppHost(bulbs);
    }

    /**
     * Runs the main looper and the BLE service's event queue until neither has work left that is
     * due now.
     */
    public void idle() {
        Looper main = Looper.getMainLooper();
        do {
            shadowOf(eventLooper).idle();
            shadowOf(main).idle();
        } while (!shadowOf(eventLooper).isIdle() || !shadowOf(main).isIdle());
    }

    /**
     * Switches Bluetooth off or on, with the broadcast the system sends for it.
     */
    public void setBluetoothEnabled(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }
}
