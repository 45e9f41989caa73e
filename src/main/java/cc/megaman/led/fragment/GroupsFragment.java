/*
 * Lists every stored group with controls for its Bluetooth connection, power and brightness, plus
 * buttons that open its scenes or its settings. The fragment registers with LightBulbManager's
 * event bus when its view is created and unregisters when the view is destroyed. Each
 * DeviceStateChanged event rebinds the whole list. getView derives each cell's visibility, enabled
 * and checked state from the group's state and from whether Model marks it as the group currently
 * being controlled. The cell's listeners save bulb state, send commands through LightBulbManager
 * and update that Model value. While the seek bar is dragged, brightness is sent at most about
 * once per 250 ms, with a final write when the drag ends.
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
import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.model.Model;
import cc.megaman.led.service.LightBulbManager;
import cc.megaman.led.view.FlashingCheckBox;
import cc.megaman.led.view.GroupCell;

import com.google.common.eventbus.Subscribe;

import java.util.List;

public class GroupsFragment extends Fragment {
    ListView listView;
    Adapter adapter;

    /**
     * Guava's event bus calls this for each posted DeviceStateChanged event while the fragment is
     * registered. It rebinds the visible cells so they show the new device states.
     */
    @Subscribe
    public void onDeviceStateChanged(LightBulbManager.Event.DeviceStateChanged event) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        // Registration happens here and is paired with the unregister in onDestroyView, so events
        // only arrive while the list view exists.
        LightBulbManager.getInstance().eventBus.register(this);

        return listView;
    }

    @Override
    public void onDestroyView() {
        LightBulbManager.getInstance().eventBus.unregister(this);
        super.onDestroyView();
    }

    private class Adapter extends BaseAdapter {
        // throttles brightness updates while the seek bar is dragged
        boolean triggered;

        /**
         * Posted 250 ms after a brightness send and clears the throttle, so the next progress
         * change sends again.
         */
        Runnable reTrigger = new Runnable() {
            @Override
            public void run() {
                triggered = false;
            }
        };

        /**
         * The group list is read once, when the adapter is built. notifyDataSetChanged rebinds
         * from this same list and does not reload it.
         */
        List<LBGroup> groups = LBGroup.getAll();

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupCell cell = (GroupCell) convertView;
            if (cell == null) {
                cell = new GroupCell(getActivity());
            } else {
                // Listeners are removed from a recycled cell before its checked and progress
                // values are reset below. Otherwise the old listeners would fire and send commands
                // to the bulbs of the group the cell showed before.
                cell.bluetooth.setOnCheckedChangeListener(null);
                cell.onOff.setOnCheckedChangeListener(null);
                cell.seekBar.setOnSeekBarChangeListener(null);
            }

            final LBGroup group = (LBGroup) getItem(position);
            cell.name.setText(group.name);
            cell.scene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScenesFragment fragment = ScenesFragment.newInstance(group);
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, fragment)
                            .addToBackStack(fragment.toString())
                            .commit();
                }
            });

            cell.setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupSettingFragment fragment = GroupSettingFragment.newInstance(group);
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, fragment)
                            .addToBackStack(fragment.toString())
                            .commit();
                }
            });

            final List<LightBulb> lightBulbs = group.lightBulbs();
            cell.markParitiallyConnected.setVisibility(View.GONE);
            // A group with no bulbs gets disabled controls, 0 progress and "0%", and the method
            // returns early. Its controls get no new listeners.
            if (lightBulbs.size() == 0) {
                cell.buttonsContainer.setVisibility(View.VISIBLE);
                cell.accessDeniedView.setVisibility(View.INVISIBLE);
                cell.seekBar.setProgress(0);
                cell.seekBarProgress.setText("0%");
                cell.bluetooth.setEnabled(false);
                cell.onOff.setEnabled(false);
                cell.seekBar.setEnabled(false);
                return cell;
            }

            // The first bulb stands in for the whole group's power state and brightness.
            LightBulb lightBulb = lightBulbs.get(0);

            int groupState = group.getState();

            // Access denied shows the access-denied view instead of the buttons.
            if (groupState == LightBulb.STATE_ACCESS_DENIED) {
                cell.buttonsContainer.setVisibility(View.INVISIBLE);
                cell.accessDeniedView.setVisibility(View.VISIBLE);
                cell.seekBar.setEnabled(false);
                return cell;
            }

            cell.buttonsContainer.setVisibility(View.VISIBLE);
            cell.accessDeniedView.setVisibility(View.INVISIBLE);
            // These are the first enable settings. The bluetoothButtonState checks below set
            // bluetooth, onOff and seekBar again.
            cell.bluetooth.setEnabled(groupState != LightBulb.STATE_UNKNOWN);
            cell.onOff.setEnabled(groupState == LightBulb.STATE_CONNECTED);
            cell.seekBar.setEnabled(groupState == LightBulb.STATE_CONNECTED);

            // Both ids are compared as long values. The bluetooth handler stores -1L when no group
            // is being controlled.
            boolean isSelectedGroup = Model.getInstance().currentControllingGroup.get(getActivity()).longValue()
                    == group.getId().longValue();

            FlashingCheckBox.State bluetoothButtonState = null;
            // Connected with this group selected is Checked, connecting selected is Flashing,
            // otherwise Unchecked; any other state leaves it null and disables the button.
            if (groupState == LightBulb.STATE_CONNECTED) {
                if (isSelectedGroup) {
                    bluetoothButtonState = FlashingCheckBox.State.Checked;
                } else {
                    bluetoothButtonState = FlashingCheckBox.State.Unchecked;
                }
            } else if (groupState == LightBulb.STATE_CONNECTING) {
                if (isSelectedGroup) {
                    bluetoothButtonState = FlashingCheckBox.State.Flashing;
                } else {
                    bluetoothButtonState = FlashingCheckBox.State.Unchecked;
                }
            } else if (groupState == LightBulb.STATE_SCANNED) {
                bluetoothButtonState = FlashingCheckBox.State.Unchecked;
            }

            // Power and brightness can be used only when this group is connected and selected. In
            // that case a mark is shown if not every bulb in the group is connected.
            if (bluetoothButtonState != null && bluetoothButtonState.equals(FlashingCheckBox.State.Checked)) {
                cell.markParitiallyConnected.setVisibility(group.isAllConnected() ? View.GONE : View.VISIBLE);
                cell.onOff.setEnabled(true);
                cell.onOff.setChecked(lightBulb.isOn);

                cell.seekBar.setEnabled(true);
            } else {
                cell.markParitiallyConnected.setVisibility(View.GONE);
                cell.onOff.setEnabled(false);

                cell.seekBar.setEnabled(false);
            }

            if (bluetoothButtonState == null) {
                cell.bluetooth.setEnabled(false);
            } else {
                cell.bluetooth.setEnabled(true);
                cell.bluetooth.setState(bluetoothButtonState);
            }

            // Progress is brightness minus one, so brightness 1 maps to progress 0. In the percent
            // formula, brightness 50 gives 50*90/98 = 45.918, minus 0.918 is 45, plus 10 is 55,
            // shown as 55%.
            cell.seekBar.setProgress(lightBulb.brightness - 1);
            // maps protocol brightness 1..99 to 10..100 percent
            cell.seekBarProgress.setText(String.format("%.0f%%",
                    lightBulb.brightness * 90.0F / 98.0F - 0.9183673F + 10.0F));

            // Applies the switch to every bulb in the group and saves isOn. Turning on sends each
            // bulb's own stored brightness, and turning off sends turnOff.
            cell.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for(LightBulb bulb : group.lightBulbs()) {
                        bulb.isOn = isChecked;
                        bulb.save();
                        if (isChecked) {
                            LightBulbManager.getInstance().setBrightness(bulb, bulb.brightness);
                        } else {
                            LightBulbManager.getInstance().turnOff(bulb);
                        }
                    }
                }
            });

            // Checking connects the group and records it as the controlled group. Unchecking
            // disconnects its bulbs and stores -1L. The list is then rebound so the other cells
            // update their selected state as well.
            cell.bluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        LightBulbManager.getInstance().connectLightBulbGroup(group);
                        Model.getInstance().currentControllingGroup.set(getActivity(), group.getId());
                    } else {
                        LightBulbManager.getInstance().disconnectLightBulbs(group.lightBulbs());
                        Model.getInstance().currentControllingGroup.set(getActivity(), -1L);
                    }
                    notifyDataSetChanged();
                }
            });

            // getView reassigns cell, so this final copy is what the anonymous listener captures.
            final GroupCell finalCell = cell;
            cell.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 49 gives brightness 50, shown as 55%.
                    int brightness = progress + 1;
                    finalCell.seekBarProgress.setText(String.format("%.0f%%",
                            brightness * 90.0F / 98.0F - 0.9183673F + 10.0F));

                    // The first change after the throttle clears sends the brightness, but only if
                    // the power switch is checked. Later changes within 250 ms only update the
                    // label. Nothing is saved here.
                    if (!triggered) {
                        if (finalCell.onOff.isChecked()) {
                            for (LightBulb bulb : group.lightBulbs()) {
                                LightBulbManager.getInstance().setBrightness(bulb, brightness);
                            }
                        }
                        triggered = true;
                        finalCell.postDelayed(reTrigger, 250);
                    }
                }

                // Clearing the flag at the start of a drag makes the first movement send at once,
                // even if the previous drag ended while the flag was still set.
                @Override public void onStartTrackingTouch(SeekBar seekBar) {triggered = false;}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Cancels the pending reset and writes the final brightness, progress plus
                    // one, to each bulb. The value is saved for every bulb but sent only to bulbs
                    // that are on. This loop uses the bulb list read at bind time, while the other
                    // listeners call group.lightBulbs() again.
                    finalCell.removeCallbacks(reTrigger);
                    int brightness = seekBar.getProgress() + 1;
                    for (LightBulb bulb : lightBulbs) {
                        bulb.brightness = brightness;
                        bulb.save();
                        if (bulb.isOn) {
                            LightBulbManager.getInstance().setBrightness(bulb, brightness);
                        }
                    }
                }
            });

            return cell;
        }
    }
}
