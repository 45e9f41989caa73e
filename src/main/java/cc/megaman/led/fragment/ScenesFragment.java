/*
 * Shows the scenes of one lamp group as a list, with the group name as a header. newInstance
 * stores only the group id in the arguments, onCreate reloads the group from it, and
 * onCreateSubView builds the list adapter from that group. Each row has a settings button that
 * opens that scene's settings, and a play button that saves every setting of the scene onto its
 * bulb and sends it to the bulb through LightBulbManager. The group must be loaded before the view
 * is created, because both the header and the adapter read it.
 */
package cc.megaman.led.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import cc.megaman.led.R;
import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.Scene;
import cc.megaman.led.database.SceneSetting;
import cc.megaman.led.service.LightBulbManager;
import cc.megaman.led.view.SceneCell;

import hk.teldato.util.ButterKnifeHelper;

import java.util.List;

public class ScenesFragment extends MainBaseFragment {
    private static final String BUNDLE_KEY_GROUP = "group";

    /**
     * Only the id is put in the bundle, so the group is reloaded from the database whenever the
     * fragment is created, including after being restored.
     */
    public static final ScenesFragment newInstance(LBGroup group) {
        ScenesFragment fragment = new ScenesFragment();
        Bundle bundle = new Bundle(1);
        bundle.putLong(BUNDLE_KEY_GROUP, group.getId());
        fragment.setArguments(bundle);
        return fragment;
    }

    class ViewHolder extends ButterKnifeHelper.ViewHolder {
        @InjectView(R.id.textview_name)
        TextView name;

        @InjectView(R.id.listview)
        ListView listView;
    }

    LBGroup group;
    ViewHolder viewHolder = new ViewHolder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Relies on arguments set by newInstance; if the key is absent, group stays null and
        // onCreateSubView would then fail on group.name.
        if (arguments.containsKey(BUNDLE_KEY_GROUP)) {
            group = LBGroup.load(LBGroup.class, arguments.getLong(BUNDLE_KEY_GROUP));
        }
    }

    @Override
    protected View onCreateSubView(LayoutInflater inflater, Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.scenes));

        View view = inflater.inflate(R.layout.fragment_scenes, null);
        // The holder must be injected before name and listView are read below; onDestroyView
        // resets it.
        viewHolder.inject(view);

        viewHolder.name.setText(group.name);

        // Constructing the adapter runs its field initializer, which reads group.scenes(), so this
        // must come after onCreate has loaded the group.
        adapter = new Adapter();
        viewHolder.listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // References are cleared before the base class tears the view down, so the holder never
        // outlives its views.
        viewHolder.reset();
        super.onDestroyView();
    }

    Adapter adapter;

    private class Adapter extends BaseAdapter {
        /**
         * A snapshot of the scenes taken at construction; it only changes when
         * notifyDataSetChanged reloads it from the group.
         */
        List<Scene> sceneList = group.scenes();

        @Override
        public void notifyDataSetChanged() {
            // Reloads the list before notifying, so scenes added or removed elsewhere show up when
            // the list redraws.
            sceneList = group.scenes();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sceneList.size();
        }

        @Override
        public Object getItem(int position) {
            return sceneList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. Both click listeners are set again on every call, so
            // a reused row acts on the scene now at its position and not the one it showed before.
            SceneCell cell = (SceneCell) convertView;
            if (cell == null) {
                cell = new SceneCell(parentActivity);
            }
            final Scene scene = (Scene) getItem(position);
            cell.name.setText(scene.name);
            cell.setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.replaceWithFragment(SceneSettingFragment.newInstance(scene));
                }
            });

            cell.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For each setting, the stored on/off state and brightness are copied onto its
                    // bulb and saved first, then sent to the device: an on bulb gets its
                    // brightness, an off bulb is turned off.
                    for (SceneSetting sceneSetting : scene.sceneSettings()) {
                        LightBulb lightBulb = sceneSetting.lightBulb;

                        lightBulb.isOn = sceneSetting.isOn;
                        lightBulb.brightness = sceneSetting.brightness;
                        lightBulb.save();

                        if (lightBulb.isOn) {
                            LightBulbManager.getInstance().setBrightness(lightBulb, lightBulb.brightness);
                        } else {
                            LightBulbManager.getInstance().turnOff(lightBulb);
                        }
                    }
                }
            });
            return cell;
        }
    }
}
