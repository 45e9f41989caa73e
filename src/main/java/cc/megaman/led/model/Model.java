/*
 * Keeps one app-wide instance holding a first-launch flag backed by a SharedPreferenceProperty and
 * the id of the group currently being controlled, which starts at -1L in a SimpleProperty. It can
 * also fill the database with sample data: three groups and ten bulbs linked to them.
 */
package cc.megaman.led.model;

import android.content.Context;

import cc.megaman.led.R;
import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;

import com.google.common.collect.Lists;

import hk.teldato.util.property.Property;
import hk.teldato.util.property.SharedPreferenceProperty;
import hk.teldato.util.property.SimpleProperty;

import java.util.List;

public class Model {
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance is the
     * only way to reach the model.
     */
    private static Model instance = new Model();
    public final boolean isSimulateDatabase;
    public Property<Boolean> appFirstLaunch;
    public Property<Long> currentControllingGroup;

    private Model() {
        isSimulateDatabase = false;
        appFirstLaunch = new SharedPreferenceProperty<>("AppFirstLaunch", true);
        currentControllingGroup = new SimpleProperty<>(-1L);
    }

    public static Model getInstance() {
        return instance;
    }

    public void createSimulateDatabase(Context context) {
        List<LBGroup> groups = Lists.newArrayList();
        for (int i = 0; i < 3; i++) {
            LBGroup group = LBGroup.newGroup(context);
            // Names are the localized group string plus the index, giving three groups named like
            // "<group> 0", "<group> 1" and "<group> 2".
            group.name = context.getResources().getString(R.string.group) + " " + i;
            // Each group is saved as it is made and kept in the list, so the bulb loop below can
            // pick groups by index 0, 1 and 2.
            group.save();
            groups.add(group);
        }

        for (int i = 0; i < 10; i++) {
            LightBulb lightBulb = LightBulb.newLightBulb(context.getResources().getString(R.string.Bulb) + " " + i);
            // Ten bulbs are spread round-robin over the three groups, so group 0 gets four bulbs
            // and groups 1 and 2 get three each.
            lightBulb.addGroups(groups.get(i%3));
        }
    }
}
