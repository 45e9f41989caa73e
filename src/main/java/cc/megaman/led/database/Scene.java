/*
 * Stores a named scene owned by one group through its LBGroup column. LBGroup.newGroup creates
 * four per group, and sceneSettings returns the per-bulb rows whose Scene column points here.
 */
package cc.megaman.led.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import hk.teldato.util.DatabaseJsonizer;
import hk.teldato.util.ModelJsonizer;

import java.util.List;

public class Scene extends Model {

    @Column(name = "Name")
    @ModelJsonizer.Jsonable
    public String name;

    @Column(name = "LBGroup")
    @ModelJsonizer.Jsonable(migrateField = "lbGroupId")
    public LBGroup LBGroup;

    public long lbGroupId;

    @ModelJsonizer.MigrateIdentifer
    public long sId;

    @DatabaseJsonizer.JsonDataSource(objectName = "Scenes")
    public static List<Scene> getAll() {
        return new Select().from(Scene.class).execute();
    }

    public List<SceneSetting> sceneSettings() {
        return getMany(SceneSetting.class, "Scene");
    }
}
