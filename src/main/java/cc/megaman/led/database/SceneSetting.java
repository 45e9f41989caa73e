/*
 * Stores one bulb's on/off, soft-change flag and brightness for one scene, linking a LightBulb and
 * a Scene. LightBulbGroup creates one for each of a group's scenes when a bulb joins that group.
 */
package cc.megaman.led.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import hk.teldato.util.DatabaseJsonizer;
import hk.teldato.util.ModelJsonizer;

import java.util.List;

public class SceneSetting extends Model {

    @Column(name = "IsOn")
    @ModelJsonizer.Jsonable
    public boolean isOn;

    @Column(name = "IsSoft")
    @ModelJsonizer.Jsonable
    public boolean isSoft;

    @Column(name = "Brightness")
    @ModelJsonizer.Jsonable
    public int brightness;

    @Column(name = "Scene")
    @ModelJsonizer.Jsonable(migrateField = "sceneId")
    public Scene scene;

    public long sceneId;

    @Column(name = "LightBulb")
    @ModelJsonizer.Jsonable(migrateField = "lightBulbId")
    public LightBulb lightBulb;

    public long lightBulbId;

    @ModelJsonizer.MigrateIdentifer
    public long ssId;

    @DatabaseJsonizer.JsonDataSource(objectName = "SceneSettings")
    public static List<SceneSetting> getAll() {
        return new Select().from(SceneSetting.class).execute();
    }

    /**
     * Returns an unsaved instance that is on, at brightness 50, with isSoft left false. Callers
     * such as LightBulb.addSceneSettingForScene save it.
     */
    public static SceneSetting newSceneSetting(LightBulb lightBulb, Scene scene) {
        SceneSetting sceneSetting = new SceneSetting();
        sceneSetting.lightBulb = lightBulb;
        sceneSetting.scene = scene;
        sceneSetting.isOn = true;
        sceneSetting.brightness = 50;
        return sceneSetting;
    }
}
