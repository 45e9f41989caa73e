package cc.megaman.led.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cc.megaman.led.Ui;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.host.AppHost;
import cc.megaman.led.host.StandInBulb;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The connection manager's retry rules; the fifth connect, refused while no slot is free, is in
 * ILBLEManagerServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LightBulbManagerTest {

    private final StandInBulb bulb = Ui.bulb(1);

    @Test
    public void connectTimeOutNeverRetries() {
        AppHost host = AppHost.start(bulb);
        bulb.silent = true;
        Ui.toggleBluetooth(host, 1);
        // Setting the running connect's start time to zero makes it look long expired, and the
        // dummy event makes the service check it, so the connect times out without waiting.
        Object connect = ReflectionHelpers.getField(host.service, "currentOperation");
        ReflectionHelpers.<Date>getField(connect, "startTime").setTime(0);
        host.service.requestDummyEvent();
        host.idle();
        assertEquals(LightBulb.STATE_UNKNOWN, LightBulb.getAll().get(0).state);
        bulb.silent = false;
        // The bulb answers again and advertises, and a second of main-looper time passes, yet it
        // only reaches scanned, so no new connect was made.
        bulb.advertise();
        host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.idle();
        assertEquals(LightBulb.STATE_SCANNED, LightBulb.getAll().get(0).state);
    }

    @Test
    public void otherFailuresRetryOnTheNextScanWhileASlotIsFree() {
        AppHost host = AppHost.start(bulb);
        // The first link drops and leaves the bulb connecting; its next advertisement must bring a
        // new connect that succeeds.
        bulb.dropsNextLink = true;
        Ui.toggleBluetooth(host, 1);
        assertEquals(LightBulb.STATE_CONNECTING, LightBulb.getAll().get(0).state);
        bulb.advertise();
        host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.idle();
        assertEquals(LightBulb.STATE_CONNECTED, LightBulb.getAll().get(0).state);
    }
}
