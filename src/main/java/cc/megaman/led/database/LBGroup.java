/*
 * Stores a named group of bulbs and manages what hangs off it: four scenes created with the group,
 * the bulb links kept in LightBulbGroup, and a summary connection state. Linking and unlinking go
 * through LightBulbGroup, which also adds or deletes each bulb's SceneSetting rows for this
 * group's scenes, so membership and scene settings change together. remove tears these down before
 * deleting the group row.
 */
package cc.megaman.led.database;

import android.content.Context;

import cc.megaman.led.R;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import hk.teldato.util.DatabaseJsonizer;
import hk.teldato.util.ModelJsonizer;

import java.util.List;

public class LBGroup extends Model implements SettingHolder {

    /**
     * Scenes made for every new group, each named from the mode string plus 1 to 4.
     */
    private static final int NUM_SCENE = 4;

    @Column(name = "Name")
    @ModelJsonizer.Jsonable
    public String name;

    @ModelJsonizer.MigrateIdentifer
    public long groupId;

    public static LBGroup newGroup(Context context) {
        LBGroup group = new LBGroup();
        // Saved first so the scenes have a stored group to point at.
        group.save();
        for (int i = 0; i < NUM_SCENE; i++) {
            Scene scene = new Scene();
            scene.name = context.getResources().getString(R.string.mode) + " " + (i + 1);
            scene.LBGroup = group;
            scene.save();
        }
        return group;
    }

    @DatabaseJsonizer.JsonDataSource(objectName = "LBGroups")
    public static List<LBGroup> getAll() {
        return new Select()
                .from(LBGroup.class)
                .orderBy("Name ASC")
                .execute();
    }

    public List<LightBulb> lightBulbs() {
        return LightBulbGroup.getLightBulbsByGroup(this);
    }

    // Return the best state of light bulbs inside this group.
    public int getState() {
        // Ranks by priority, not by count: one connected bulb makes the group connected. Example:
        // bulbs that are scanned and access denied give STATE_SCANNED. lightBulbs() is queried
        // again for each rank.
        for (int state : new int[] { LightBulb.STATE_CONNECTED,
                LightBulb.STATE_CONNECTING,
                LightBulb.STATE_SCANNED,
                LightBulb.STATE_UNKNOWN })
            for (LightBulb lightBulb : lightBulbs()) {
                if (lightBulb.state == state)
                    return state;
            }
        // All light bulbs are access denied, or the group is empty.
        return LightBulb.STATE_ACCESS_DENIED;
    }

    /**
     * An empty group counts as all connected.
     */
    public boolean isAllConnected() {
        for (LightBulb lightBulb : lightBulbs()) {
            if (lightBulb.state != LightBulb.STATE_CONNECTED)
                return false;
        }
        return true;
    }

    public boolean hasLightBulb(LightBulb lightBulb) {
        return LightBulbGroup.getLightBulbGroup(lightBulb, this) != null;
    }

    public void addLightBulbs(LightBulb... lightBulbs) {
        for (LightBulb lightBulb : lightBulbs)
            LightBulbGroup.addLightBulbGroup(lightBulb, this);
    }

    public void removeLightBulbs(LightBulb... lightBulbs) {
        for (LightBulb lightBulb : lightBulbs)
            LightBulbGroup.deleteLightBulbGroup(lightBulb, this);
    }

    private void removeAllScenes() {
        for (Scene scene : scenes()) {
            scene.delete();
        }
    }

    public List<Scene> scenes() {
        return getMany(Scene.class, "LBGroup");
    }

    public void remove() {
        // Unlinking first also deletes each bulb's scene settings for this group's scenes, then
        // the scenes and finally the group row go.
        removeLightBulbs(lightBulbs().toArray(new LightBulb[0]));
        removeAllScenes();
        delete();
    }
}
