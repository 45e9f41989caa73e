/*
 * Lets the user pick which groups one light bulb belongs to. Ticking a checkbox only edits the
 * adapter's working list groupsHasLightBulb, which starts as a copy of the bulb's stored groups.
 * Save compares that list with the stored groups and applies the additions and removals. Cancel
 * asks for confirmation when hasChange finds any difference. A group's checkbox is disabled when
 * adding this bulb would bring the group's bulb count to the manager's connection limit.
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

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class LightBulbSetGroupFragment extends MainBaseFragment {
    private static final String BUNDLE_KEY_LIGHTBULB = "lightbulb";
    /**
     * Created in onCreateSubView. The save and cancel handlers and hasChange all read its working
     * list.
     */
    Adapter adapter;

    LightBulb lightBulb;

    /**
     * Example: if the stored groups are {A, B} and the working list is {B, C}, C is added and A is
     * removed. Groups present in both lists are left alone.
     */
    View.OnClickListener onSaveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //get groups to add lightbulb to
            ArrayList<LBGroup> oldList = Lists.newArrayList(lightBulb.groups());
            List<LBGroup> addList = Lists.newArrayList(adapter.groupsHasLightBulb);
            // removeAll matches groups with equals, so which groups count as unchanged depends on
            // how LBGroup defines equality.
            addList.removeAll(oldList);
            lightBulb.addGroups(Iterables.toArray(addList, LBGroup.class));

            //get groups to remove lightbulb from
            List<LBGroup> removeList = Lists.newArrayList(oldList);
            removeList.removeAll(adapter.groupsHasLightBulb);
            lightBulb.removeGroups(Iterables.toArray(removeList, LBGroup.class));

            getFragmentManager().popBackStack();
        }
    };

    View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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

    /**
     * Returns true if either list holds a group that the other list lacks. Order does not matter,
     * so ticking and then unticking the same group counts as no change.
     */
    private boolean hasChange() {
        final List<LBGroup> groups = lightBulb.groups();
        return Iterables.any(adapter.groupsHasLightBulb, new Predicate<LBGroup>() {
            @Override
            public boolean apply(LBGroup input) {
                return !groups.contains(input);
            }
        }) || Iterables.any(groups, new Predicate<LBGroup>() {
            @Override
            public boolean apply(LBGroup input) {
                return !adapter.groupsHasLightBulb.contains(input);
            }
        });
    }

    public static final LightBulbSetGroupFragment newInstance(LightBulb lightBulb) {
        LightBulbSetGroupFragment fragment = new LightBulbSetGroupFragment();
        Bundle bundle = new Bundle(1);
        bundle.putLong(BUNDLE_KEY_LIGHTBULB, lightBulb.getId());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the id argument that newInstance stores; the bulb is reloaded from the database
        // by that id.
        lightBulb = LightBulb.load(LightBulb.class, getArguments().getLong(BUNDLE_KEY_LIGHTBULB));
    }

    @Override
    protected View onCreateSubView(LayoutInflater inflater, Bundle savedInstanceState) {
        setTitle(lightBulb.name);
        setRightButton(getResources().getString(R.string.save), onSaveClicked);
        setLeftButton(getResources().getString(R.string.cancel), onCancelClicked);

        ListView listView = new ListView(parentActivity);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        return listView;
    }

    /**
     * Inflates cell_set_group into itself and keeps its name label and tick checkbox for the
     * adapter to fill in.
     */
    private class Cell extends FrameLayout {
        TextView name;
        CheckBox checkBox;

        public Cell(Context context) {
            super(context);

            inflate(context, R.layout.cell_set_group, this);
            name = ButterKnife.findById(this, R.id.textview_name);
            checkBox = ButterKnife.findById(this, R.id.checkbox_tick);
        }
    }

    private class Adapter extends BaseAdapter {
        List<LBGroup> groupList = LBGroup.getAll();
        /**
         * Working copy of the bulb's memberships. It is built when the adapter is created, after
         * onCreate has loaded lightBulb.
         */
        List<LBGroup> groupsHasLightBulb = Lists.newArrayList(lightBulb.groups());

        /**
         * Reloads all groups before rebinding, so the bulb counts used for enabling are read
         * fresh. The working list is kept as it is.
         */
        @Override
        public void notifyDataSetChanged() {
            groupList = LBGroup.getAll();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = (Cell) convertView;
            if (cell == null) {
                cell = new Cell(getActivity());
            } else {
                // The old listener is removed before setChecked so that rebinding a recycled cell
                // does not edit the working list.
                cell.checkBox.setOnCheckedChangeListener(null);
            }

            final LBGroup group = (LBGroup) getItem(position);
            cell.name.setText(group.name);

            // wasInGroup is the stored membership and isInGroup is the pending one; the two differ
            // only when the user has changed this row.
            boolean wasInGroup = lightBulb.isInGroup(group);
            boolean isInGroup = groupsHasLightBulb.contains(group);
            cell.checkBox.setChecked(isInGroup);

            cell.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        groupsHasLightBulb.add(group);
                    } else {
                        groupsHasLightBulb.remove(group);
                    }
                    // Rebinding updates every row's enabled state after the pending membership
                    // changes.
                    notifyDataSetChanged();
                }
            });

            // countChange corrects the stored bulb count of the group by this bulb's pending
            // change: +1 for a pending add, -1 for a pending removal.
            int countChange = 0;
            if (wasInGroup != isInGroup) {
                if (isInGroup) {
                    countChange = 1;
                } else {
                    countChange = -1;
                }
            }
            // A ticked row stays enabled so it can be unticked. Otherwise, with a limit of 5, a
            // group holding 4 bulbs gives 4 + 0 < 5 and is enabled, and one holding 5 is disabled.
            // A group that held the bulb and now has it unticked gives 5 - 1 = 4 and stays
            // enabled.
            cell.checkBox.setEnabled(isInGroup || (group.lightBulbs().size() + countChange < LightBulbManager.getInstance().getConnectionLimit()));
            return cell;
        }
    }
}
