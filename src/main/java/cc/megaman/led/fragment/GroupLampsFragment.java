/*
 * Edits which lamps belong to one LBGroup. The group id passed in the arguments is loaded in
 * onCreate. The adapter copies the group's lamps into lightBulbsInGroup, and checkboxes change
 * only that copy. Save compares the copy with the stored members, adds and removes the
 * differences, then leaves the screen. Cancel asks for confirmation only when hasChange finds a
 * difference. While the view exists, the fragment listens on LightBulbManager's event bus to
 * refresh the available lamps and flash buttons.
 */
package cc.megaman.led.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cc.megaman.led.R;
import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.service.LightBulbManager;
import cc.megaman.led.view.FlashingCheckBox;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class GroupLampsFragment extends MainBaseFragment {

    LBGroup group;
    Adapter adapter;
    private static final String BUNDLE_KEY_GROUP = "group";

    /**
     * Only the id goes into the arguments, so the group must already be saved. onCreate loads it
     * again, so a recreated fragment gets a fresh copy.
     */
    public static final GroupLampsFragment newInstance(LBGroup group) {
        GroupLampsFragment fragment = new GroupLampsFragment();
        Bundle bundle = new Bundle(1);
        bundle.putLong(BUNDLE_KEY_GROUP, group.getId());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Compares the two lists as sets in both directions using LightBulb.equals, ignoring order.
     * Example: stored {A,B} and edited {A,C} gives true, because C is not stored and B is not
     * edited.
     */
    private boolean hasChange() {
        final List<LightBulb> lightBulbs = group.lightBulbs();
        return Iterables.any(adapter.lightBulbsInGroup, new Predicate<LightBulb>() {
            @Override
            public boolean apply(LightBulb input) {
                return !lightBulbs.contains(input);
            }
        }) || Iterables.any(lightBulbs, new Predicate<LightBulb>() {
            @Override
            public boolean apply(LightBulb input) {
                return !adapter.lightBulbsInGroup.contains(input);
            }
        });
    }

    @Subscribe
    public void onDeviceStateChanged(LightBulbManager.Event.DeviceStateChanged deviceStateChanged) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive fragment recreation, so the id is always here.
        long id = getArguments().getLong(BUNDLE_KEY_GROUP);
        group = LBGroup.load(LBGroup.class, id);
    }

    @Override
    protected View onCreateSubView(LayoutInflater inflater, Bundle savedInstanceState) {

        LightBulbManager.getInstance().eventBus.register(this);
        // The title, Cancel and Save buttons come from MainBaseFragment's header.
        setTitle(group.name);
        setLeftButton(getResources().getString(R.string.cancel), onCancelClicked);
        setRightButton(getResources().getString(R.string.save), onSaveClicked);
        ListView listView = new ListView(parentActivity);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        return listView;
    }

    @Override
    public void onDestroyView() {
        LightBulbManager.getInstance().eventBus.unregister(this);

        super.onDestroyView();
    }

    View.OnClickListener onSaveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each list is the difference of two lists via removeAll. Example: old {A,B} and
            // edited {B,C} adds C, removes A and leaves B alone.
            List<LightBulb> oldList = group.lightBulbs();
            List<LightBulb> addList = Lists.newArrayList(adapter.lightBulbsInGroup);
            addList.removeAll(oldList);
            group.addLightBulbs(Iterables.toArray(addList, LightBulb.class));

            List<LightBulb> removeList = Lists.newArrayList(oldList);
            removeList.removeAll(adapter.lightBulbsInGroup);
            group.removeLightBulbs(Iterables.toArray(removeList, LightBulb.class));

            // Leaves the screen only after both writes.
            getFragmentManager().popBackStack();
        }
    };

    View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no difference, Cancel leaves at once without asking.
            if (hasChange()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.warning))
                        .setMessage(getResources().getString(R.string.cancel_confirmation))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getFragmentManager().popBackStack();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), null)
                        .show();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    };

    private class Adapter extends BaseAdapter {

        /**
         * Only available lamps are listed and refreshed. Group members that are not available stay
         * in lightBulbsInGroup, so Save does not remove them.
         */
        List<LightBulb> lightBulbList = LightBulb.getAllAvailableLightBulbs();
        /**
         * A copy, so edits stay local until Save and are not lost when the adapter refreshes.
         */
        List<LightBulb> lightBulbsInGroup = Lists.newArrayList(group.lightBulbs());

        @Override
        public void notifyDataSetChanged() {
            lightBulbList = LightBulb.getAllAvailableLightBulbs();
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Cell cell = (Cell) convertView;
            if (cell == null) {
                cell = new Cell(parentActivity);
            } else {
                // The listener is detached so setChecked below does not add or remove the lamp
                // from the edited list.
                cell.checkBox.setOnCheckedChangeListener(null);
            }

            final LightBulb lightBulb = (LightBulb) getItem(position);
            cell.name.setText(lightBulb.name);

            // Example: with a connection limit of 3 and three lamps checked, every unchecked row's
            // checkbox is disabled until one is unchecked.
            boolean hasLightBulb = lightBulbsInGroup.contains(lightBulb);
            cell.checkBox.setChecked(hasLightBulb);
            cell.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        lightBulbsInGroup.add(lightBulb);
                    } else {
                        lightBulbsInGroup.remove(lightBulb);
                    }
                    // Redraws all rows so each checkbox's enabled state reflects the new count
                    // against the limit. This also queries the available lamps again.
                    notifyDataSetChanged();
                }
            });

            //can be checked if in group, or if group not full
            cell.checkBox.setEnabled(hasLightBulb || lightBulbsInGroup.size() < LightBulbManager.getInstance().getConnectionLimit());

            final Cell finalCell = cell;
            // flashing is only possible while the lamp is connected
            cell.buttonFlash.setEnabled(lightBulb.state == LightBulb.STATE_CONNECTED);
            // Only checking starts a flash; unchecking does nothing. This listener is replaced on
            // every bind, so it is not cleared on reuse.
            cell.buttonFlash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        LightBulbManager.getInstance().flashLightBulb(lightBulb);
                        finalCell.buttonFlash.setState(FlashingCheckBox.State.Flashing);
                        // After 3 seconds the button goes back to unchecked. Any exception there
                        // is printed, not thrown.
                        finalCell.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finalCell.buttonFlash.setState(FlashingCheckBox.State.Unchecked);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 3000);
                    }
                }
            });

            return cell;
        }
    }

    private class Cell extends FrameLayout {

        TextView name;

        FlashingCheckBox buttonFlash;

        CheckBox checkBox;

        /**
         * Inflates the row layout into the cell itself and keeps references to its three child
         * views.
         */
        public Cell(Context context) {
            super(context);
            LayoutInflater.from(parentActivity).inflate(R.layout.cell_group_lamps, this);
            name = ButterKnife.findById(this, R.id.textview_name);
            buttonFlash = ButterKnife.findById(this, R.id.button_flash);
            checkBox = ButterKnife.findById(this, R.id.checkbox_tick);
        }
    }

}
