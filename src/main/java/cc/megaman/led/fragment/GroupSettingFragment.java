/*
 * Screen for creating a new lamp group or editing an existing one. onCreate chooses the mode from
 * whether the arguments carry a group id. onCreateSubView inflates the layout, binds the
 * ViewHolder and sets up the title, name editor and buttons for that mode. Pressing enter in the
 * name field either creates and saves a group and then moves on to its lamps, or renames and saves
 * the loaded group. The ViewHolder's click handlers open the timer or lamps screen for the group,
 * or confirm and delete it.
 */
package cc.megaman.led.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import butterknife.InjectView;
import butterknife.OnClick;

import cc.megaman.led.R;
import cc.megaman.led.database.LBGroup;
import cc.megaman.led.view.OneLineEditText;

import hk.teldato.util.ButterKnifeHelper;

public class GroupSettingFragment extends MainBaseFragment implements OneLineEditText.OnEnterPressedListener {
    private static final String BUNDLE_KEY_GROUP = "group";
    /**
     * Stays null in create mode until onEnterPressed saves a new group.
     */
    LBGroup group;
    ViewHolder viewHolder = new ViewHolder();
    boolean isCreatingNewGroup = true;

    /**
     * No arguments are set, so onCreate takes the create-mode branch.
     */
    public static final GroupSettingFragment newInstanceForNewGroup() {
        return new GroupSettingFragment();
    }

    public static final GroupSettingFragment newInstance(LBGroup group) {
        GroupSettingFragment fragment = new GroupSettingFragment();
        Bundle bundle = new Bundle(1);
        // Only the id is stored. onCreate reloads the group from the database, so unsaved changes
        // on the passed instance are not carried over.
        bundle.putLong(BUNDLE_KEY_GROUP, group.getId());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_GROUP)) {
            isCreatingNewGroup = false;
            group = LBGroup.load(LBGroup.class, bundle.getLong(BUNDLE_KEY_GROUP));
        } else {
            isCreatingNewGroup = true;
        }
    }

    @Override
    protected View onCreateSubView(LayoutInflater inflater, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group_setting, null);
        viewHolder.inject(v);
        if (isCreatingNewGroup) {
            setTitle(getResources().getString(R.string.add_group));
            viewHolder.name.setIsEditing(true);
            // The button row is hidden in create mode because group is still null, and the timer,
            // lamps and delete handlers all dereference it. INVISIBLE keeps the row's layout
            // space.
            viewHolder.buttonContainer.setVisibility(View.INVISIBLE);
        } else {
            setTitle(group.name);
            viewHolder.name.setText(group.name);
            // The timer button is disabled when the group has no bulbs.
            if (group.lightBulbs().size() == 0) {
                viewHolder.buttonTimer.setEnabled(false);
            }
        }
        viewHolder.name.setOnEnterPressedListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Clears the holder's view references before the base class tears down the view.
        viewHolder.reset();
        super.onDestroyView();
    }

    private void gotoLampsFragment() {
        parentActivity.replaceWithFragment(GroupLampsFragment.newInstance(group));
    }

    @Override
    public void onEnterPressed(OneLineEditText editText) {
        String newName = editText.getText().toString();
        editText.setIsEditing(false);
        if (isCreatingNewGroup) {
            // After this assignment group is non-null, so gotoLampsFragment has a saved group to
            // pass on.
            group = LBGroup.newGroup(getActivity());
            group.name = newName;
            group.save();
            // Pops the back stack and then opens the lamps screen for the newly saved group.
            getActivity().getFragmentManager().popBackStack();
            gotoLampsFragment();
        } else {
            group.name = newName;
            group.save();
            setTitle(newName);
        }
    }

    /**
     * The class is non-static, so its handlers can use the fragment's group, parentActivity and
     * resources.
     */
    class ViewHolder extends ButterKnifeHelper.ViewHolder {

        @InjectView(R.id.container_buttons) View buttonContainer;
        @InjectView(R.id.edittext_name) OneLineEditText name;
        @InjectView(R.id.button_timer) Button buttonTimer;

        @OnClick(R.id.button_timer)
        public void onTimerClicked(Button button) {
            parentActivity.replaceWithFragment(TimerFragment.newInstance(group));
        }

        @OnClick(R.id.button_lamps)
        public void onLampsClicked(Button button) {
            gotoLampsFragment();
        }

        @OnClick(R.id.button_delete)
        public void onDeleteClicked(Button button) {
            // The title is the delete_group string followed by the group name in quotes and a
            // question mark. For a group named Kitchen it ends with "Kitchen"?.
            new AlertDialog.Builder(parentActivity)
                    .setTitle(getResources().getString(R.string.delete_group) + "\"" + group.name + "\"?")
                    .setPositiveButton(getResources().getString(R.string.yes_cap), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The group is removed before the back stack is popped, so this screen
                            // is closed once the group is gone.
                            group.remove();
                            dialog.dismiss();
                            getActivity().getFragmentManager().popBackStack();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no_cap), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }
    }
}
