/*
 * Drives one bulb at address 1 through its All Lamps row and its settings screen: connecting,
 * logging in, disconnecting, switching, dimming, flashing and resetting the access code. Most
 * tests begin with connected(), which starts the app with the bulb in range and ticks the row's
 * Bluetooth box. Assertions look at three places at once: the row's widgets, the stored LightBulb
 * row, and the fields and received commands of the bulb object. Commands are byte arrays told
 * apart by their leading byte.
 */
package cc.megaman.led;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import cc.megaman.led.database.LightBulb;
import cc.megaman.led.host.AppHost;
import cc.megaman.led.host.StandInBulb;
import cc.megaman.led.service.LightBulbManager;
import cc.megaman.led.view.FlashingCheckBox;
import cc.megaman.led.view.GroupCell;
import cc.megaman.led.view.LightBulbCell;

import hk.teldato.ble.ILBLECharacteristic;
import hk.teldato.ble.ILBLEDevice;
import hk.teldato.ble.ILBLEMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The bulb jobs of All Lamps and the bulb settings screen, with stand-in bulbs.
 */
@RunWith(RobolectricTestRunner.class)
public class BulbJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh bulb with
     * an empty command list.
     */
    private final StandInBulb bulb = Ui.bulb(1);

    private LightBulbCell row(AppHost host) {
        return Ui.row(host, LightBulbCell.class, Ui.name(1));
    }

    private AppHost connected() {
        AppHost host = AppHost.start(bulb);
        Ui.click(host, row(host).bluetooth);
        return host;
    }

    private static LightBulb stored() {
        return LightBulb.getAll().get(0);
    }

    @Test
    public void scannedBulbIsListedReadyToConnect() {
        AppHost host = AppHost.start(bulb);
        LightBulbCell row = row(host);
        assertTrue(row.bluetooth.isEnabled());
        assertFalse(row.bluetooth.isChecked());
        assertFalse(row.onOff.isEnabled());
        assertFalse(row.seekBar.isEnabled());
        // A bulb that has only been scanned can be connected, but its switch and slider stay
        // disabled until a connect completes.
        assertEquals(LightBulb.STATE_SCANNED, stored().state);
    }

    @Test
    public void firstConnectReadsTheIdAndLogsInWithTheReturnedPassword() {
        AppHost host = connected();
        LightBulbCell row = row(host);
        assertEquals(FlashingCheckBox.State.Checked, row.bluetooth.getState());
        assertTrue(row.onOff.isEnabled());
        assertTrue(row.seekBar.isEnabled());
        assertArrayEquals(bulb.password, stored().getPassword());
        // On a first connect the bulb receives a command starting with 7 before one starting with
        // 8, and the password it answers with is the one stored. In the next test, a bulb that
        // already has a stored password gets the 8 command first.
        assertEquals(7, bulb.commands.get(0)[0]);
        assertEquals(8, bulb.commands.get(1)[0]);
    }

    @Test
    public void laterConnectLogsInWithTheStoredPasswordAndAWrongOneIsDenied() {
        AppHost host = connected();
        Ui.click(host, row(host).bluetooth);
        // Every reconnect in these tests comes after advertise and idle, so the scan has seen the
        // bulb again since the disconnect.
        bulb.advertise();
        host.idle();
        bulb.commands.clear();
        Ui.click(host, row(host).bluetooth);
        assertEquals(LightBulb.STATE_CONNECTED, stored().state);
        assertEquals(8, bulb.commands.get(0)[0]);

        Ui.click(host, row(host).bluetooth);
        bulb.advertise();
        host.idle();
        // Changing the bulb's own password makes the stored one wrong. The login is then denied,
        // the row swaps its buttons for the denied view, the stored password is cleared, and the
        // service puts the device back to UNKNOWN.
        bulb.password = new byte[]{9, 9, 9, 9, 9, 9};
        Ui.click(host, row(host).bluetooth);
        assertEquals(View.VISIBLE, row(host).accessDeniedView.getVisibility());
        assertEquals(View.INVISIBLE, row(host).buttonsContainer.getVisibility());
        assertFalse(stored().hasPassword());
        assertEquals(ILBLEDevice.DeviceState.UNKNOWN, host.service.getDevice(bulb.address).getDeviceState());
    }

    @Test
    public void disconnectsByToggleInTheBackgroundAndWhenBluetoothGoesOff() {
        AppHost host = connected();
        Ui.click(host, row(host).bluetooth);
        assertEquals(LightBulb.STATE_UNKNOWN, stored().state);
        assertEquals(ILBLEDevice.DeviceState.UNKNOWN, host.service.getDevice(bulb.address).getDeviceState());

        bulb.advertise();
        host.idle();
        Ui.click(host, row(host).bluetooth);
        // Pausing and stopping the activity while connected disconnects the bulb. The activity is
        // started and resumed again for the rest of the test.
        host.controller.pause().stop();
        host.idle();
        assertEquals(LightBulb.STATE_UNKNOWN, stored().state);
        host.controller.start().resume();

        bulb.advertise();
        host.idle();
        Ui.click(host, row(host).bluetooth);
        // Turning Bluetooth off shows a toast and drops the connection. The row's Bluetooth box
        // stays disabled until Bluetooth is back on and the bulb is scanned again.
        host.setBluetoothEnabled(false);
        assertEquals("Bluetooth disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(LightBulb.STATE_UNKNOWN, stored().state);
        assertFalse(row(host).bluetooth.isEnabled());
        host.setBluetoothEnabled(true);
        bulb.advertise();
        host.idle();
        Ui.click(host, row(host).bluetooth);
        assertEquals(LightBulb.STATE_CONNECTED, stored().state);
    }

    @Test
    public void onOffSwitchesTheBulbWithTheSavedBrightness() {
        AppHost host = connected();
        Ui.click(host, row(host).onOff);
        assertFalse(bulb.isOn);
        assertFalse(stored().isOn);
        // After the switch is turned back on, the bulb reports brightness 50, the level it had
        // before being switched off.
        Ui.click(host, row(host).onOff);
        assertTrue(bulb.isOn);
        assertEquals(50, bulb.brightness);
    }

    @Test
    public void sliderEndPositionReachesTheBulbAndIsSaved() {
        AppHost host = connected();
        // Slider position and brightness differ by one. Position 98, the end of the bar, gives
        // brightness 99 on the bulb and in the database with the label "100%". Position 0 gives
        // brightness 1 with the label "10%".
        Ui.slide(host, row(host).seekBar, 98);
        assertEquals("100%", row(host).seekBarProgress.getText().toString());
        assertEquals(99, bulb.brightness);
        assertEquals(99, stored().brightness);
        Ui.slide(host, row(host).seekBar, 0);
        assertEquals("10%", row(host).seekBarProgress.getText().toString());
        assertEquals(1, bulb.brightness);
    }

    @Test
    public void flashOnTheGroupLampsScreenSendsTwentyAlternatingBrightnesses() {
        AppHost host = connected();
        Ui.group("Kitchen");
        Ui.openTab(host, 1);
        Ui.click(host, Ui.row(host, GroupCell.class, "Kitchen").setting);
        Ui.click(host, R.id.button_lamps);
        // Clearing here leaves only the flash commands in the list, without the connect ones.
        bulb.commands.clear();
        // The flash button on the group's lamp list writes exactly 20 commands, each starting with
        // 1. Their byte at index 4 alternates 30, 50, 30, ..., with 30 at even indexes.
        Ui.click(host, Ui.row(host, FrameLayout.class, Ui.name(1)).findViewById(R.id.button_flash));
        assertEquals(20, bulb.commands.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(1, bulb.commands.get(i)[0]);
            assertEquals(i % 2 == 0 ? 30 : 50, bulb.commands.get(i)[4]);
        }
    }

    @Test
    public void resetAccessCodeGivesTheBulbAndTheAppTheSameNewPassword() {
        AppHost host = connected();
        byte[] old = bulb.password.clone();
        Ui.click(host, row(host).setting);
        Ui.click(host, R.id.button_resetaccesscode);
        Ui.answer(host, DialogInterface.BUTTON_POSITIVE);
        assertFalse(java.util.Arrays.equals(old, bulb.password));
        assertArrayEquals(bulb.password, stored().getPassword());
        // Reads the manager's callbackHandler field by reflection and posts a write time-out for
        // the bulb's write characteristic with a 20-byte value. The password stored by the reset
        // must survive this time-out.
        Handler manager = ReflectionHelpers.getField(LightBulbManager.getInstance(), "callbackHandler");
        manager.obtainMessage(ILBLEMessages.MSG_WRITE_TIME_OUT, new ILBLECharacteristic(bulb.address,
                LightBulbManager.SERVICE_UUID, host.activity.getString(R.string.characteristic_write), new byte[20])).sendToTarget();
        host.idle();
        assertArrayEquals(bulb.password, stored().getPassword());

        // With refusesReset set, the bulb rejects the reset, and the app shows the failure message
        // and keeps a password that still matches the bulb.
        bulb.refusesReset = true;
        Ui.click(host, R.id.button_resetaccesscode);
        Ui.answer(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Failed to reset the access code.", Ui.dialogMessage().toString());
        assertArrayEquals(bulb.password, stored().getPassword());
    }

    @Test
    public void aRecycledRowShowsADeniedLampsOwnNameAndOpensNoOtherLampsSettings() {
        LightBulb.newLightBulb("Desk");
        LightBulb.newLightBulb("Hall");
        AppHost host = AppHost.start();
        LightBulbCell desk = Ui.row(host, LightBulbCell.class, "Desk");
        ListView list = (ListView) desk.getParent();
        LightBulb hall = LightBulb.getAll().get(1);
        hall.state = LightBulb.STATE_ACCESS_DENIED;
        // Asks the adapter for Hall's row while handing it Desk's view to reuse. The reused view
        // must show Hall's name, and its settings button must not open a screen for the denied
        // lamp, so the title stays All Lamps.
        LightBulbCell recycled = (LightBulbCell) list.getAdapter().getView(1, desk, list);
        assertEquals("Hall", recycled.name.getText().toString());
        Ui.click(host, recycled.setting);
        assertEquals("All Lamps", Ui.title(host));
    }
}
