/*
 * Starts the app through AppHost and checks what a fresh launch shows: the three tabs and their
 * titles, the bound BLE service and its running scan, and switching between tabs. It also checks
 * how a LightBulb stores its password. Each test starts its own host, so no screen state carries
 * from one test to the next.
 */
package cc.megaman.led;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import cc.megaman.led.database.LightBulb;
import cc.megaman.led.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsThreeTabsWithTheServiceBoundAndScanning() {
        AppHost host = AppHost.start();
        TabWidget tabs = host.activity.findViewById(android.R.id.tabs);
        String[] names = new String[tabs.getTabCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText().toString();
        }
        assertArrayEquals(new String[]{"All Lamps", "Group List", "Setup"}, names);
        assertEquals("All Lamps", Ui.title(host));
        // Exactly one bound service connection and one LE scan callback must exist right after
        // start, so a second bind or a second scan would fail these counts.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void eachTabOpensItsScreen() {
        AppHost host = AppHost.start();
        Button add = host.activity.findViewById(R.id.button_right);
        Ui.openTab(host, 1);
        assertEquals("Group List", Ui.title(host));
        // The right header button serves every tab: on Group List it is visible and shows "+", and
        // on Setup its text is empty.
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals("+", add.getText().toString());
        assertTrue(Ui.all(host.activity.findViewById(android.R.id.tabcontent), ListView.class).size() == 1);
        Ui.openTab(host, 2);
        assertEquals("Setup", Ui.title(host));
        assertEquals("", add.getText().toString());
        assertEquals(1, Ui.all(host.activity.findViewById(android.R.id.tabcontent), Button.class).stream()
                .filter(b -> b.getId() == R.id.button_share).count());
        Ui.openTab(host, 0);
        assertEquals("All Lamps", Ui.title(host));
    }

    @Test
    public void passwordIsStoredAsTwelveHexDigitsOrDash() {
        AppHost.start();
        LightBulb bulb = LightBulb.newLightBulb("Desk");
        assertNull(bulb.getPassword());
        // Six bytes are stored as twelve uppercase hex digits, two per byte. So 0xAA, 0xBB, 0xCC,
        // 0x66, 0x69, 0x99 is read back from the database by id as "AABBCC666999" and decodes to
        // the same bytes.
        bulb.setPassword(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x66, 0x69, (byte) 0x99});
        assertEquals("AABBCC666999", LightBulb.load(LightBulb.class, bulb.getId()).password);
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x66, 0x69, (byte) 0x99}, bulb.getPassword());
        // Any length but six (here five) stores "-". Null also stores "-" and makes getPassword
        // return null, so setting null overwrites a valid password set just before it.
        bulb.setPassword(new byte[5]);
        assertEquals("-", bulb.password);
        bulb.setPassword(new byte[]{0, 1, 2, 3, 4, 5});
        bulb.setPassword(null);
        assertEquals("-", bulb.password);
        assertNull(bulb.getPassword());
    }
}
