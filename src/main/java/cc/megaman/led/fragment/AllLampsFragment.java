/*
 * Lists every stored lamp in rows that connect or disconnect it, switch it on or off, set its
 * brightness and open its settings screen. The fragment registers on LightBulbManager's event bus
 * when its view is created and unregisters when the view is destroyed. Each device state change
 * makes the adapter query the database again and redraw. Row listeners send commands through
 * LightBulbManager and save isOn and brightness on the LightBulb row. Brightness commands sent
 * during a drag are throttled by one flag shared by all rows.
 */
package cc.megaman.led.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import cc.megaman.led.R;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.service.LightBulbManager;
import cc.megaman.led.view.FlashingCheckBox;
import cc.megaman.led.view.LightBulbCell;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class AllLampsFragment extends Fragment {

    ListView listView;
    Adapter adapter;

    /**
     * Event bus callback. It works only between onCreateView and onDestroyView, because adapter is
     * set in onCreateView.
     */
    @Subscribe
    public void onDeviceStateChanged(LightBulbManager.Event.DeviceStateChanged deviceStateChanged) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The list is built in code, so there is no layout resource for this screen.
        listView = new ListView(getActivity());
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        // Registration comes after the adapter is created, because onDeviceStateChanged
        // dereferences adapter.
        LightBulbManager.getInstance().eventBus.register(this);

        return listView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super stops events from reaching a list whose view is gone.
        LightBulbManager.getInstance().eventBus.unregister(this);
        super.onDestroyView();
    }

    private class Adapter extends BaseAdapter {

        List<LightBulb> lightBulbList = LightBulb.getAll();

        /**
         * Reloads from the database before super, so getCount and getView see the new list. Every
         * notify, including those from state events, runs a new query.
         */
        @Override
        public void notifyDataSetChanged() {
            lightBulbList = LightBulb.getAll();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return lightBulbList.size();
        }

        @Override
        public Object getItem(int position) {
            return lightBulbList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row returns id 0, so nothing may rely on item ids.
            return 0;
        }

        /**
         * One flag for the whole adapter, so a drag on any row throttles brightness sends for all
         * rows. reTrigger clears it.
         */
        boolean triggered;
        Runnable reTrigger = new Runnable() {
            @Override
            public void run() {
                triggered = false;
            }
        };

        /**
         * Maps lamp.state to the look of the bluetooth toggle.
         */
        FlashingCheckBox.State stateForLightBulb(LightBulb lightBulb) {
            FlashingCheckBox.State s;
            // Connecting and connected map to flashing and checked. Every other state, including
            // unknown and access denied, shows as unchecked.
            switch (lightBulb.state) {
                case LightBulb.STATE_CONNECTING:
                    s = FlashingCheckBox.State.Flashing;
                    break;
                case LightBulb.STATE_CONNECTED:
                    s = FlashingCheckBox.State.Checked;
                    break;
                default:
                    s = FlashingCheckBox.State.Unchecked;
                    break;
            }

            return s;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView only ever comes from this adapter, so the cast holds.
            LightBulbCell cell = (LightBulbCell) convertView;
            if (cell == null) {
                cell = new LightBulbCell(getActivity());
            } else {
                // Listeners are detached before the reused cell is rebound. Otherwise setChecked
                // or setProgress below would fire the previous lamp's listeners and send commands
                // or saves for the wrong lamp.
                cell.bluetooth.setOnCheckedChangeListener(null);
                cell.onOff.setOnCheckedChangeListener(null);
                cell.seekBar.setOnSeekBarChangeListener(null);
                cell.setting.setOnClickListener(null);
            }

            final LightBulb lightBulb = (LightBulb) getItem(position);
            cell.name.setText(lightBulb.name);

            // access to this lamp is denied
            if (lightBulb.state == LightBulb.STATE_ACCESS_DENIED) {
                cell.buttonsContainer.setVisibility(View.INVISIBLE);
                cell.accessDeniedView.setVisibility(View.VISIBLE);
                cell.seekBar.setEnabled(false);
                return cell;
            } else {
                // Visibility is reset because the reused cell may last have shown a denied lamp.
                cell.buttonsContainer.setVisibility(View.VISIBLE);
                cell.accessDeniedView.setVisibility(View.INVISIBLE);
            }

            // controls are only usable while the lamp is connected
            cell.bluetooth.setEnabled(lightBulb.state != LightBulb.STATE_UNKNOWN);
            // On/off and brightness can only be used while connected. The bluetooth toggle is
            // enabled in every state except unknown.
            cell.onOff.setEnabled(lightBulb.state == LightBulb.STATE_CONNECTED);
            cell.seekBar.setEnabled(lightBulb.state == LightBulb.STATE_CONNECTED);
            // The state is set while no listener is attached, so showing it sends no connect or
            // disconnect.
            cell.bluetooth.setState(stateForLightBulb(lightBulb));
            cell.bluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking connects just this lamp; unchecking sends a one-element list to the
                    // bulk disconnect call.
                    if (isChecked) {
                        LightBulbManager.getInstance().connectLightBulb(lightBulb);
                    } else {
                        LightBulbManager.getInstance().disconnectLightBulbs(Lists.newArrayList(lightBulb));
                    }
                }
            });

            cell.setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LightBulbSettingFragment settingFragment = LightBulbSettingFragment.newInstance(lightBulb);
                    // The settings screen replaces the container and goes on the back stack, so
                    // Back returns to this list.
                    getActivity().getFragmentManager().beginTransaction()
                            .replace(R.id.container, settingFragment).addToBackStack(settingFragment.toString())
                            .commit();
                }
            });

            cell.onOff.setChecked(lightBulb.isOn);
            cell.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag is saved before the command. Switching on sends the saved
                    // brightness rather than a fixed level.
                    lightBulb.isOn = isChecked;
                    lightBulb.save();
                    if (isChecked) {
                        LightBulbManager.getInstance().setBrightness(lightBulb, lightBulb.brightness);
                    } else {
                        LightBulbManager.getInstance().turnOff(lightBulb);
                    }
                }
            });

            // The seek bar is zero-based and brightness starts at 1, so brightness 1 shows as
            // progress 0. The listener adds the 1 back.
            cell.seekBar.setProgress(lightBulb.brightness - 1);
            final LightBulbCell finalCell = cell;
            cell.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progress++;

                    // Maps 1..99 linearly onto 10%..100%, since 0.9183673 equals 90/98. Example: 1
                    // gives 0.918 - 0.918 + 10 = 10%, and 99 gives 90.918 - 0.918 + 10 = 100%.
                    finalCell.seekBarProgress.setText(String.format("%.0f%%", progress * 90f / 98 - 0.9183673f + 10f));

                    // During a drag at most one brightness command goes out per 250 ms; values in
                    // between only update the label. Nothing is sent while the lamp is off.
                    if (!triggered) {
                        if (lightBulb.isOn) {
                            LightBulbManager.getInstance().setBrightness(lightBulb, progress);
                        }
                        triggered = true;
                        finalCell.postDelayed(reTrigger, 250);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Clearing the flag at touch start makes the first movement send at once, even
                    // if an earlier reset is still pending.
                    triggered = false;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Cancels the pending reset and always sends the final value, so the lamp ends
                    // at the released position whatever the throttle dropped.
                    finalCell.removeCallbacks(reTrigger);
                    int progress = seekBar.getProgress();
                    int brightness = ++progress;
                    if (lightBulb.isOn) {
                        LightBulbManager.getInstance().setBrightness(lightBulb, brightness);
                    }
                    // Brightness is saved even when the lamp is off, so the next switch-on uses
                    // it.
                    lightBulb.brightness = brightness;
                    lightBulb.save();
                }
            });
            // brightness is already 1-based here, so it goes into the formula without adding 1.
            cell.seekBarProgress.setText(String.format("%.0f%%", lightBulb.brightness * 90f / 98 - 0.9183673f + 10f));

            return cell;
        }
    }

}
