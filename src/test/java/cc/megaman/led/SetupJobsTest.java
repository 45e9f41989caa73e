/*
 * Tests the Setup tab: the version label, the help link, and export and import of the settings
 * database over Wi-Fi Direct with an OtherPhone peer. share() opens the Share Settings list and
 * picks Export or Import, and fillDatabase() writes a known set of rows. database() flattens every
 * table into sorted text so two databases compare as lists. Export tests read the zip the peer
 * received, while import tests hand the app a zip and compare database() before and after.
 */
package cc.megaman.led;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.Scene;
import cc.megaman.led.database.SceneSetting;
import cc.megaman.led.database.Setting;
import cc.megaman.led.host.AppHost;
import cc.megaman.led.host.OtherPhone;
import cc.megaman.led.host.WifiDirectStandIn;
import cc.megaman.led.service.ExportManager;

import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Setup tab: version, help, and sharing the settings with a stand-in other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    /**
     * The single peer that every sharing test finds, listed under the name given here.
     */
    private final OtherPhone phone = new OtherPhone("Other Phone", "02:00:00:00:00:01");

    private static AppHost openSetup() {
        AppHost host = AppHost.start();
        Ui.openTab(host, 2);
        return host;
    }

    /** Share settings, then Export (0) or Import (1). */
    private static void share(AppHost host, int item) {
        Ui.click(host, R.id.button_share);
        // Walks a copy, because clicking an item shows a new dialog, which would change the list
        // while it is being iterated.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if ("Share Settings".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                shadowOf((AlertDialog) dialog).clickOnItem(item);
            }
        }
        host.idle();
    }

    private static boolean shows(String message) {
        AlertDialog dialog = Ui.dialog();
        // String.valueOf turns a null message into "null", so a dialog without a message never
        // matches a real text.
        return dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** A database to share: two bulbs in a group, with a scene setting and a timer changed. */
    private static void fillDatabase(Context context) {
        LightBulb desk = LightBulb.lightBulbForAddress(Ui.address(1), context);
        desk.name = "Desk";
        desk.setPassword(new byte[]{1, 2, 3, 4, 5, 6});
        LightBulb hall = LightBulb.lightBulbForAddress(Ui.address(2), context);
        hall.name = "Hall";
        // The leading 0xFF byte shows up in the exported table as "FF0009080706".
        hall.setPassword(new byte[]{(byte) 0xFF, 0, 9, 8, 7, 6});
        hall.isOn = false;
        hall.brightness = 80;
        hall.save();
        LBGroup group = LBGroup.newGroup(context);
        group.name = "Kitchen";
        group.save();
        group.addLightBulbs(desk, hall);
        SceneSetting sceneSetting = hall.sceneSettingForScene(group.scenes().get(2));
        sceneSetting.brightness = 20;
        sceneSetting.isOn = false;
        sceneSetting.save();
        // get(3) picks one of the bulb's timer settings by list position. Changing its status and
        // duration gives the comparison a timer that differs from the rest.
        Setting timer = desk.settings().get(3);
        timer.status = Setting.Status.On;
        timer.duration = Setting.Duration.Fast;
        timer.save();
    }

    /** Every stored row, with its relations by name. */
    private static List<String> database() {
        List<String> rows = new ArrayList<>();
        for (LightBulb bulb : LightBulb.getAll()) {
            rows.add(bulb.name + " " + bulb.address + " " + bulb.password + " " + bulb.isOn + " " + bulb.brightness);
            for (LBGroup group : bulb.groups()) {
                rows.add(bulb.name + " in " + group.name);
            }
        }
        for (Scene scene : Scene.getAll()) {
            rows.add(scene.name + " of " + scene.LBGroup.name);
        }
        for (SceneSetting setting : SceneSetting.getAll()) {
            rows.add(setting.scene.name + " of " + setting.scene.LBGroup.name + " for " + setting.lightBulb.name
                    + " " + setting.isOn + " " + setting.brightness);
        }
        for (Setting timer : Setting.getAll()) {
            rows.add(timer.lightBulb.name + " " + timer.slot + " " + timer.date.getTime() + " " + timer.time.getTime() + " "
                    + timer.offtime.getTime() + " " + timer.status + " " + timer.offstatus + " " + timer.duration);
        }
        // Sorted, so the comparison ignores the order rows come back in. Relations are written by
        // name, so row ids play no part.
        java.util.Collections.sort(rows);
        return rows;
    }

    @Test
    public void setupShowsTheVersion() {
        AppHost host = openSetup();
        assertEquals("Version 1.05", ((TextView) host.activity.findViewById(R.id.versionName)).getText().toString());
    }

    @Test
    public void helpOpensTheHelpPageInABrowser() {
        AppHost host = openSetup();
        Ui.click(host, R.id.button_help);
        // Help starts a chooser wrapping an ACTION_VIEW intent for the help page, not a view
        // intent directly.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.lamp-vendor.example/app/help/index.html", view.getDataString());
    }

    @Test
    public void exportSendsEveryTableToTheChosenPhone() throws Exception {
        AppHost host = openSetup();
        fillDatabase(host.activity);
        share(host, 0);
        Dialog export = ShadowDialog.getLatestDialog();
        assertEquals("Finding devices, select a device",
                ((TextView) export.findViewById(R.id.textview_title)).getText().toString());
        ListView peers = export.findViewById(R.id.listview);
        assertEquals(1, peers.getAdapter().getCount());
        // Only one peer is found, and its row shows the device name.
        TextView peer = (TextView) peers.getAdapter().getView(0, null, peers);
        assertEquals("Other Phone", peer.getText().toString());
        // received.get() below blocks until the peer holds the whole sent file.
        Future<byte[]> received = phone.receive();
        Ui.click(host, peer);
        Ui.waitUntil(host, () -> shows("Finished"));
        assertFalse(export.isShowing());
        Map<String, String> tables = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(received.get()));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            tables.put(entry.getName(), new String(ByteStreams.toByteArray(zip), StandardCharsets.UTF_8));
        }
        // Each of the six entries is one table, stored as text under the table's name. The
        // password column is the hex string, not raw bytes.
        assertEquals(6, tables.size());
        assertTrue(tables.get("LightBulbs").contains("\"password\":\"FF0009080706\""));
        assertTrue(tables.get("LBGroups").contains("\"name\":\"Kitchen\""));
    }

    @Test
    public void exportFailsWithoutAChoiceInAMinuteAndAsksForWifiWhenItIsOff() {
        AppHost host = openSetup();
        share(host, 0);
        Dialog export = ShadowDialog.getLatestDialog();
        // Sixty seconds of main-looper time with no peer chosen closes the export dialog, shows
        // Failed and stops discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.idle();
        assertFalse(export.isShowing());
        assertTrue(shows("Failed"));
        assertFalse(WifiDirectStandIn.isDiscovering());

        ((WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi switched off just above, Export shows the Wi-Fi prompt.
        share(host, 0);
        assertTrue(shows("Please turn on Wi-Fi."));
    }

    @Test
    public void importReplacesTheDatabaseWithTheOtherPhonesTables() throws Exception {
        AppHost host = openSetup();
        fillDatabase(host.activity);
        List<String> shared = database();
        // Exports to a file and reads its bytes before the database changes, so the zip holds
        // exactly the rows in shared.
        ExportManager.exportCurrentDatabaseToZip(host.activity.getFilesDir(), "shared.zip");
        byte[] zip = Files.toByteArray(new File(host.activity.getFilesDir(), "shared.zip"));
        // Removing a bulb and adding a group makes the database differ, as the next line checks,
        // so the final equality shows the import replaced it.
        LightBulb.getAll().get(0).remove();
        LBGroup.newGroup(host.activity).save();
        assertFalse(shared.equals(database()));

        share(host, 1);
        // Import starts discovery at once and waits for the peer to send.
        assertTrue(WifiDirectStandIn.isDiscovering());
        Future<Void> sent = phone.send(zip);
        Ui.waitUntil(host, () -> shows("Finished"));
        sent.get();
        assertEquals(shared, database());
        // Answering the Finished dialog with the negative button finishes the activity.
        Ui.answer(host, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void closingTheAppStopsAnExport() {
        AppHost host = openSetup();
        share(host, 0);
        assertTrue(WifiDirectStandIn.isDiscovering());
        // Destroying the activity during an export stops Wi-Fi Direct discovery.
        host.controller.pause().stop().destroy();
        host.idle();
        assertFalse(WifiDirectStandIn.isDiscovering());
    }

    @Test
    public void importOfAnEmptyOrBrokenTableFailsAndKeepsTheDatabase() throws Exception {
        AppHost host = openSetup();
        fillDatabase(host.activity);
        List<String> kept = database();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // putNextEntry closes the previous entry, so LightBulbs is empty and LBGroups holds JSON
        // cut off after a key. Either one must fail the whole import and leave database() as kept.
        try (ZipOutputStream entries = new ZipOutputStream(zip)) {
            entries.putNextEntry(new ZipEntry("LightBulbs"));
            entries.putNextEntry(new ZipEntry("LBGroups"));
            entries.write("{\"LBGroups\":[{\"name\":".getBytes(StandardCharsets.UTF_8));
        }
        share(host, 1);
        phone.send(zip.toByteArray());
        Ui.waitUntil(host, () -> shows("Failed"));
        assertEquals(kept, database());
    }

    @Test
    public void importOfAFileThatIsNoZipFails() throws Exception {
        AppHost host = openSetup();
        share(host, 1);
        // Bytes that are not a zip at all also end in Failed.
        phone.send("no zip".getBytes(StandardCharsets.UTF_8));
        Ui.waitUntil(host, () -> shows("Failed"));
    }

    @Test
    public void cancellingTheWaitStopsTheImport() {
        AppHost host = openSetup();
        share(host, 1);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(WifiDirectStandIn.isDiscovering());
        // Cancelling the waiting dialog, rather than pressing a button, stops discovery and closes
        // the dialog.
        waiting.cancel();
        host.idle();
        assertFalse(WifiDirectStandIn.isDiscovering());
        assertFalse(waiting.isShowing());
    }
}
