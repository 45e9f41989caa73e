/*
 * Checks LBGroup membership rules against the database: a group's state comes from its
 * highest-ranked bulb, each bulb is a member at most once, and removing a bulb deletes its rows.
 * Bulbs are saved with a chosen state before they join, so the group reads that state back.
 */
package cc.megaman.led.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {

    private static LightBulb bulb(String name, int state) {
        LightBulb bulb = LightBulb.newLightBulb(name);
        bulb.state = state;
        bulb.save();
        return bulb;
    }

    @Test
    public void groupStateIsTheBestOfItsBulbsAndDeniedWhenEmpty() {
        LBGroup group = LBGroup.newGroup(RuntimeEnvironment.getApplication());
        // An empty group reports access denied, yet counts as all connected because no member is
        // unconnected.
        assertEquals(LightBulb.STATE_ACCESS_DENIED, group.getState());
        assertTrue(group.isAllConnected());
        group.addLightBulbs(bulb("A", LightBulb.STATE_ACCESS_DENIED), bulb("B", LightBulb.STATE_UNKNOWN));
        // Denied plus unknown gives unknown; adding a scanned and a connected bulb gives
        // connected, while the scanned bulb makes isAllConnected false.
        assertEquals(LightBulb.STATE_UNKNOWN, group.getState());
        LightBulb scanned = bulb("C", LightBulb.STATE_SCANNED);
        group.addLightBulbs(scanned, bulb("D", LightBulb.STATE_CONNECTED));
        assertEquals(LightBulb.STATE_CONNECTED, group.getState());
        assertFalse(group.isAllConnected());
    }

    @Test
    public void membershipsAreKeptSingleAndRemovingANonMemberChangesNothing() {
        LBGroup group = LBGroup.newGroup(RuntimeEnvironment.getApplication());
        LightBulb member = bulb("A", LightBulb.STATE_UNKNOWN);
        group.addLightBulbs(member);
        // Adding the same bulb twice leaves one membership row, and removing bulb B, which never
        // joined, deletes nothing.
        group.addLightBulbs(member);
        assertEquals(1, LightBulbGroup.getAll().size());
        group.removeLightBulbs(bulb("B", LightBulb.STATE_UNKNOWN));
        assertEquals(1, LightBulbGroup.getAll().size());
        assertTrue(member.isInGroup(group));
    }

    @Test
    public void removingABulbTakesItsMembershipsSceneSettingsAndTimers() {
        LBGroup group = LBGroup.newGroup(RuntimeEnvironment.getApplication());
        LightBulb bulb = bulb("A", LightBulb.STATE_UNKNOWN);
        LightBulb other = bulb("B", LightBulb.STATE_UNKNOWN);
        group.addLightBulbs(bulb, other);
        bulb.remove();
        // After the removal, the other bulb's single membership, seven day settings and one bulb
        // row remain, along with four scene settings.
        assertEquals(1, LightBulbGroup.getAll().size());
        assertEquals(4, SceneSetting.getAll().size());
        assertEquals(7, Setting.getAll().size());
        assertEquals(1, LightBulb.getAll().size());
    }
}
