/*
 * Works through the Group List, group settings, group lamps, bulb settings and scene screens
 * against the real database. It then checks the LBGroup, LightBulb, Scene and SceneSetting rows
 * that the clicks leave behind. Most tests build data with knownBulb and Ui.group before
 * AppHost.start so the screens open on it; the connecting tests use bulbs in range instead. Checks
 * recur for a limit of four bulbs per group, four scenes per group, and edits reaching the
 * database only through a screen's save button.
 */
package cc.megaman.led;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.LightBulbGroup;
import cc.megaman.led.database.Scene;
import cc.megaman.led.database.SceneSetting;
import cc.megaman.led.host.AppHost;
import cc.megaman.led.host.StandInBulb;
import cc.megaman.led.model.Model;
import cc.megaman.led.view.FlashingCheckBox;
import cc.megaman.led.view.GroupCell;
import cc.megaman.led.view.LightBulbCell;
import cc.megaman.led.view.OneLineEditText;
import cc.megaman.led.view.SceneCell;
import cc.megaman.led.view.SceneSettingCell;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Groups, scenes and bulb settings, through the screens, on the real database.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /** A bulb that an earlier connect left with a password. */
    private static LightBulb knownBulb(String name) {
        LightBulb bulb = LightBulb.newLightBulb(name);
        bulb.setPassword(new byte[]{1, 2, 3, 4, 5, 6});
        return bulb;
    }

    /**
     * Maps each model to its name. Anything that is neither a LightBulb nor an LBGroup is cast to
     * Scene, so any other model type throws ClassCastException.
     */
    private static List<String> names(List<? extends com.activeandroid.Model> models) {
        List<String> names = new ArrayList<>();
        for (Object model : models) {
            names.add(model instanceof LightBulb ? ((LightBulb) model).name : model instanceof LBGroup
                    ? ((LBGroup) model).name : ((Scene) model).name);
        }
        return names;
    }

    private static OneLineEditText nameField(AppHost host) {
        return host.activity.findViewById(R.id.edittext_name);
    }

    private static CheckBox tick(AppHost host, String name) {
        return Ui.row(host, FrameLayout.class, name).findViewById(R.id.checkbox_tick);
    }

    private static void openGroupSettings(AppHost host, String group) {
        Ui.openTab(host, 1);
        Ui.click(host, Ui.row(host, GroupCell.class, group).setting);
    }

    /**
     * Finds bulb n by the address Ui gives it, so tests need not depend on the order of getAll.
     */
    private static LightBulb stored(int n) {
        return LightBulb.lightBulbForAddress(Ui.address(n), RuntimeEnvironment.getApplication());
    }

    @Test
    public void addGroupCreatesItWithFourScenesAndOpensItsLamps() {
        AppHost host = AppHost.start();
        Ui.openTab(host, 1);
        Ui.click(host, R.id.button_right);
        assertEquals("Add Group", Ui.title(host));
        Ui.enter(host, nameField(host), "Kitchen");
        LBGroup group = LBGroup.getAll().get(0);
        assertEquals("Kitchen", group.name);
        // A new group comes with four scenes named Mode 1 to Mode 4. Entering its name moves
        // straight to the group's screen, which has a visible left button.
        assertEquals(List.of("Mode 1", "Mode 2", "Mode 3", "Mode 4"), names(group.scenes()));
        assertEquals("Kitchen", Ui.title(host));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.button_left).getVisibility());
        // Going back from the new group's screen returns to Group List, where the group now has a
        // row.
        host.activity.onBackPressed();
        host.idle();
        assertEquals("Group List", Ui.title(host));
        Ui.row(host, GroupCell.class, "Kitchen");
    }

    @Test
    public void groupSettingsRenameAndDeleteWithItsMembershipsAndScenes() {
        Ui.group("Kitchen", knownBulb("Desk"));
        AppHost host = AppHost.start();
        openGroupSettings(host, "Kitchen");
        Ui.enter(host, nameField(host), "Hall");
        assertEquals("Hall", Ui.title(host));
        assertEquals("Hall", LBGroup.getAll().get(0).name);
        // The negative answer keeps the group. Only the positive one deletes it along with its
        // bulb links, scene settings and scenes, leaving all four tables empty.
        Ui.click(host, R.id.button_delete);
        Ui.answer(host, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, LBGroup.getAll().size());
        Ui.click(host, R.id.button_delete);
        Ui.answer(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(LBGroup.getAll().isEmpty());
        assertTrue(LightBulbGroup.getAll().isEmpty());
        assertTrue(SceneSetting.getAll().isEmpty());
        assertTrue(Scene.getAll().isEmpty());
        assertEquals("Group List", Ui.title(host));
    }

    @Test
    public void groupLampsSaveMembershipsCancelAndStopAtTheLimit() {
        LightBulb first = knownBulb("Bulb 1");
        for (int n = 2; n <= 5; n++) {
            knownBulb("Bulb " + n);
        }
        LBGroup group = Ui.group("Kitchen", first);
        AppHost host = AppHost.start();
        openGroupSettings(host, "Kitchen");
        Ui.click(host, R.id.button_lamps);
        // Leaving an unchanged lamp list with the left button asks nothing and returns to the
        // group settings buttons.
        Ui.click(host, R.id.button_left);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.container_buttons).getVisibility());

        Ui.click(host, R.id.button_lamps);
        Ui.click(host, tick(host, "Bulb 2"));
        Ui.click(host, tick(host, "Bulb 3"));
        assertTrue(tick(host, "Bulb 5").isEnabled());
        Ui.click(host, tick(host, "Bulb 4"));
        // With Bulb 1 already in the group, ticking Bulbs 2, 3 and 4 makes four and disables Bulb
        // 5's tick, so a group holds at most four bulbs. Unticking Bulb 1 then brings the
        // selection down to three.
        assertFalse(tick(host, "Bulb 5").isEnabled());
        Ui.click(host, tick(host, "Bulb 1"));
        Ui.click(host, R.id.button_left);
        // The left button asks before dropping unsaved ticks, and the negative answer stays on the
        // list, so the right button can still save it.
        assertEquals("Leave without saving the changes?", Ui.dialogMessage().toString());
        Ui.answer(host, DialogInterface.BUTTON_NEGATIVE);
        Ui.click(host, R.id.button_right);
        assertEquals(List.of("Bulb 2", "Bulb 3", "Bulb 4"), names(group.lightBulbs()));
        // 12 scene settings are three members times the group's four scenes, so Bulb 1's settings
        // left with its membership.
        assertEquals(12, SceneSetting.getAll().size());

        Ui.click(host, R.id.button_lamps);
        Ui.click(host, tick(host, "Bulb 5"));
        Ui.click(host, R.id.button_left);
        // Leaving with the positive answer drops the new tick on Bulb 5, so the group keeps three
        // members.
        Ui.answer(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, group.lightBulbs().size());
    }

    @Test
    public void bulbSettingsRenameSetGroupsAndDelete() {
        LightBulb desk = knownBulb("Desk");
        Ui.group("Full", knownBulb("A"), knownBulb("B"), knownBulb("C"), knownBulb("D"));
        LBGroup study = Ui.group("Study");
        AppHost host = AppHost.start();
        Ui.click(host, Ui.row(host, LightBulbCell.class, "Desk").setting);
        Ui.enter(host, nameField(host), "Desk Lamp");
        assertEquals("Desk Lamp", Ui.title(host));
        assertEquals("Desk Lamp", desk.name);

        Ui.click(host, R.id.button_setgroup);
        // Full already has four bulbs, so Desk cannot be ticked into it.
        assertFalse(tick(host, "Full").isEnabled());
        Ui.click(host, tick(host, "Study"));
        Ui.click(host, R.id.button_right);
        assertTrue(desk.isInGroup(study));
        Ui.click(host, R.id.button_setgroup);
        Ui.click(host, tick(host, "Study"));
        // Unticking Study and then leaving without saving keeps Desk in it.
        Ui.click(host, R.id.button_left);
        Ui.answer(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(desk.isInGroup(study));

        Ui.click(host, R.id.button_delete);
        Ui.answer(host, DialogInterface.BUTTON_POSITIVE);
        // Deleting the bulb removes its row and its group membership with it.
        assertNull(LightBulb.load(LightBulb.class, desk.getId()));
        assertTrue(study.lightBulbs().isEmpty());
    }

    @Test
    public void groupRowConnectsItsBulbsAndControlsThemAll() {
        StandInBulb one = Ui.bulb(1);
        StandInBulb two = Ui.bulb(2);
        StandInBulb outside = Ui.bulb(3);
        AppHost host = AppHost.start(one, two, outside);
        // Toggles rows 1, 2, 3, 1, 2 in that order, so bulbs 1 and 2 are toggled twice and bulb 3
        // once. Bulbs 1 and 2 then advertise again.
        Ui.toggleBluetooth(host, 1, 2, 3, 1, 2);
        one.advertise();
        two.advertise();
        host.idle();
        // Away is a member that is never in range, so the group can be only partly connected.
        LBGroup group = Ui.group("Kitchen", stored(1), stored(2), knownBulb("Away"));
        // dropsNextLink makes each bulb lose its next link. The row stays Flashing until the bulbs
        // advertise again and one second of main-looper time has passed.
        one.dropsNextLink = true;
        two.dropsNextLink = true;
        Ui.openTab(host, 1);
        Ui.click(host, Ui.row(host, GroupCell.class, "Kitchen").bluetooth);
        assertEquals(FlashingCheckBox.State.Flashing, Ui.row(host, GroupCell.class, "Kitchen").bluetooth.getState());
        assertEquals(group.getId(), Model.getInstance().currentControllingGroup.get(host.activity));
        // Connecting the group makes it Model's controlling group and leaves bulb 3, which is
        // outside the group, in STATE_UNKNOWN.
        assertEquals(LightBulb.STATE_UNKNOWN, stored(3).state);

        one.advertise();
        two.advertise();
        host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.idle();
        GroupCell row = Ui.row(host, GroupCell.class, "Kitchen");
        assertEquals(FlashingCheckBox.State.Checked, row.bluetooth.getState());
        assertEquals(View.VISIBLE, row.markParitiallyConnected.getVisibility());

        // Slider position 79 gives brightness 80 on both connected members, and the switch turns
        // both off. Every member's stored row, Away's included, takes the same brightness and off
        // state.
        Ui.slide(host, row.seekBar, 79);
        assertEquals(80, one.brightness);
        assertEquals(80, two.brightness);
        Ui.click(host, row.onOff);
        assertFalse(one.isOn);
        assertFalse(two.isOn);
        for (LightBulb bulb : group.lightBulbs()) {
            assertEquals(80, bulb.brightness);
            assertFalse(bulb.isOn);
        }

        Ui.click(host, row.bluetooth);
        assertEquals(LightBulb.STATE_UNKNOWN, stored(1).state);
        assertEquals(LightBulb.STATE_UNKNOWN, stored(2).state);
        // Unticking the group's Bluetooth box disconnects its bulbs and sets the controlling group
        // back to -1.
        assertEquals(-1L, (long) Model.getInstance().currentControllingGroup.get(host.activity));
    }

    @Test
    public void playingASceneSetsEachBulbToItsSceneSetting() {
        StandInBulb one = Ui.bulb(1);
        StandInBulb two = Ui.bulb(2);
        AppHost host = AppHost.start(one, two);
        Ui.toggleBluetooth(host, 1, 2);
        LightBulb first = LightBulb.getAll().get(0);
        LightBulb second = LightBulb.getAll().get(1);
        LBGroup group = Ui.group("Kitchen", first, second);
        // Index 1 of scenes() is the scene whose row is named Mode 2, the one played below.
        Scene scene = group.scenes().get(1);
        SceneSetting off = first.sceneSettingForScene(scene);
        off.isOn = false;
        off.save();
        SceneSetting dim = second.sceneSettingForScene(scene);
        dim.brightness = 20;
        dim.save();
        Ui.openTab(host, 1);
        Ui.click(host, Ui.row(host, GroupCell.class, "Kitchen").scene);
        assertEquals("Scenes", Ui.title(host));
        assertEquals(4, Ui.all(host.activity.getWindow().getDecorView(), SceneCell.class).size());
        // Playing Mode 2 applies each bulb's own setting: bulb one is switched off and bulb two
        // stays on at 20. Both stored bulbs take these values.
        Ui.click(host, Ui.row(host, SceneCell.class, "Mode 2").play);
        assertFalse(one.isOn);
        assertTrue(two.isOn);
        assertEquals(20, two.brightness);
        assertFalse(first.isOn);
        assertEquals(20, second.brightness);
    }

    @Test
    public void sceneSettingsAreStoredOnlyBySave() {
        LightBulb first = knownBulb("Bulb 1");
        LightBulb second = knownBulb("Bulb 2");
        LightBulb third = knownBulb("Bulb 3");
        LBGroup group = Ui.group("Kitchen", first, second, third);
        Scene scene = group.scenes().get(0);
        // Without a setting, Bulb 1 is outside Mode 1, so ticking its enable box below adds one.
        first.removeSceneSettingForScene(scene);
        AppHost host = AppHost.start();
        Ui.openTab(host, 1);
        Ui.click(host, Ui.row(host, GroupCell.class, "Kitchen").scene);
        Ui.click(host, Ui.row(host, SceneCell.class, "Mode 1").setting);
        assertEquals("Scene Settings", Ui.title(host));
        nameField(host).setText("Evening");
        Ui.click(host, Ui.row(host, SceneSettingCell.class, "Bulb 1").enable);
        Ui.click(host, Ui.row(host, SceneSettingCell.class, "Bulb 2").onOff);
        // The left button asks before discarding, and the negative answer stays. Back then asks
        // again, and the positive answer leaves without storing the name, the enabled Bulb 1 or
        // Bulb 2's switch.
        Ui.click(host, R.id.button_left);
        Ui.answer(host, DialogInterface.BUTTON_NEGATIVE);
        host.activity.onBackPressed();
        host.idle();
        Ui.answer(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Scenes", Ui.title(host));
        assertEquals("Mode 1", scene.name);
        assertNull(first.sceneSettingForScene(scene));
        assertTrue(second.sceneSettingForScene(scene).isOn);

        Ui.click(host, Ui.row(host, SceneCell.class, "Mode 1").setting);
        nameField(host).setText("Evening");
        Ui.click(host, Ui.row(host, SceneSettingCell.class, "Bulb 1").enable);
        // Slider position 29 stores brightness 30, the same one-step offset as the bulb rows.
        Ui.slide(host, Ui.row(host, SceneSettingCell.class, "Bulb 1").seekBar, 29);
        Ui.click(host, Ui.row(host, SceneSettingCell.class, "Bulb 2").onOff);
        // Clicking enable on Bulb 3, which had a setting, removes that setting on save.
        Ui.click(host, Ui.row(host, SceneSettingCell.class, "Bulb 3").enable);
        Ui.click(host, R.id.button_right);
        assertEquals("Evening", scene.name);
        assertEquals(30, first.sceneSettingForScene(scene).brightness);
        assertFalse(second.sceneSettingForScene(scene).isOn);
        assertNull(third.sceneSettingForScene(scene));
    }

    @Test
    public void aRecycledRowShowsAnEmptyGroupsOwnState() {
        LightBulb desk = knownBulb("Desk");
        LightBulb hall = knownBulb("Hall");
        LBGroup kitchen = Ui.group("Kitchen", desk, hall);
        Ui.group("Study");
        AppHost host = AppHost.start();
        Ui.openTab(host, 1);
        GroupCell row = Ui.row(host, GroupCell.class, "Kitchen");
        ListView list = (ListView) row.getParent();
        desk.state = LightBulb.STATE_CONNECTED;
        hall.state = LightBulb.STATE_SCANNED;
        Model.getInstance().currentControllingGroup.set(host.activity, kitchen.getId());
        // Reuses Kitchen's row view for position 0 and then position 1. With one member connected
        // and Kitchen controlling, the mark shows; for Study, which is empty, the same view must
        // hide it again.
        list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.markParitiallyConnected.getVisibility());
        list.getAdapter().getView(1, row, list);
        assertEquals(View.GONE, row.markParitiallyConnected.getVisibility());

        desk.state = LightBulb.STATE_ACCESS_DENIED;
        hall.state = LightBulb.STATE_ACCESS_DENIED;
        // When every member is denied, Kitchen's buttons go INVISIBLE. Study, with no members,
        // must get them back with the denied view hidden.
        list.getAdapter().getView(0, row, list);
        assertEquals(View.INVISIBLE, row.buttonsContainer.getVisibility());
        list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, row.buttonsContainer.getVisibility());
        assertEquals(View.INVISIBLE, row.accessDeniedView.getVisibility());
    }

    @Test
    public void simulateDatabaseFillsThreeGroupsAndTenBulbsEachInOneGroup() {
        AppHost.start();
        // The simulated data gives three groups and ten bulbs, each bulb in exactly one group and
        // four of them in Group 0.
        Model.getInstance().createSimulateDatabase(RuntimeEnvironment.getApplication());
        assertEquals(List.of("Group 0", "Group 1", "Group 2"), names(LBGroup.getAll()));
        assertEquals(10, LightBulb.getAll().size());
        for (LightBulb bulb : LightBulb.getAll()) {
            assertEquals(bulb.name, 1, bulb.groups().size());
        }
        assertEquals(4, LBGroup.getAll().get(0).lightBulbs().size());
    }
}
