/*
 * Join table linking bulbs to groups, one row per pair, with the pair unique and conflicting
 * inserts ignored. Adding or deleting a link also adds or deletes the bulb's SceneSetting rows for
 * every scene of the group. LBGroup and LightBulb call these package-private helpers for
 * membership.
 */
package cc.megaman.led.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import hk.teldato.util.DatabaseJsonizer;
import hk.teldato.util.ModelJsonizer;

import java.util.List;

public class LightBulbGroup extends Model {

    @Column(name = "LightBulb", onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = {"lightbulb_lbgroup"}, indexGroups = {"lightbulb_lbgroup"})
    @ModelJsonizer.Jsonable(migrateField = "lightBulbId")
    public LightBulb lightBulb;

    public long lightBulbId;

    @Column(name = "LBGroup", onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = {"lightbulb_lbgroup"}, indexGroups = {"lightbulb_lbgroup"})
    @ModelJsonizer.Jsonable(migrateField = "lbGroupId")
    public LBGroup lbGroup;

    public long lbGroupId;

    @DatabaseJsonizer.JsonDataSource(objectName = "LightBulbGroups")
    public static List<LightBulbGroup> getAll() {
        return new Select().from(LightBulbGroup.class).execute();
    }

    /**
     * Inner join returns the bulbs that have a link row for this group. The group id is
     * concatenated into the where clause, so the group must already be saved.
     */
    static List<LightBulb> getLightBulbsByGroup(LBGroup group) {
        return new Select("LightBulb.*")
                .from(LightBulb.class)
                .innerJoin(LightBulbGroup.class).on("LightBulbGroup.LightBulb = LightBulb.Id")
                .where("LightBulbGroup.LBGroup = " + group.getId())
                .execute();
    }

    static List<LBGroup> getGroupsByLightBulb(LightBulb lightBulb) {
        return new Select("LBGroup.*")
                .from(LBGroup.class)
                .innerJoin(LightBulbGroup.class).on("LightBulbGroup.LBGroup = LBGroup.Id")
                .where("LightBulbGroup.LightBulb = " + lightBulb.getId())
                .execute();
    }

    static void addLightBulbGroup(LightBulb lightBulb, LBGroup group) {
        LightBulbGroup lbg = new LightBulbGroup();
        lbg.lightBulb = lightBulb;
        lbg.lbGroup = group;
        // The link row is saved first, then one default SceneSetting per scene of the group is
        // created for this bulb.
        lbg.save();
        List<Scene> scenes = group.scenes();
        for (Scene scene : scenes)
            lightBulb.addSceneSettingForScene(scene);
    }

    static LightBulbGroup getLightBulbGroup(LightBulb lightBulb, LBGroup group) {
        From from = new Select().from(LightBulbGroup.class).where("LightBulb = " + lightBulb.getId() + " and LBGroup = " + group.getId());
        // Counted first so an absent pair returns null instead of reaching executeSingle.
        if (from.count() == 0)
            return null;
        return from.executeSingle();
    }

    static boolean deleteLightBulbGroup(LightBulb lightBulb, LBGroup group) {
        LightBulbGroup lbg = getLightBulbGroup(lightBulb, group);
        // Returns false and changes nothing when the pair isn't linked. Otherwise the bulb's scene
        // settings for the group's scenes are removed before the link row.
        if (lbg == null)
            return false;
        List<Scene> scenes = group.scenes();
        for (Scene scene : scenes)
            lightBulb.removeSceneSettingForScene(scene);
        lbg.delete();
        return true;
    }
}
