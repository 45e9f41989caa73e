/*
 * Shows the settings for one stored light bulb, where the user can rename it, reset its access
 * code, open its group or timer screen, or delete it. newInstance stores only the bulb id, and
 * onCreate reloads the bulb from the database with that id. onCreateSubView is called by the base
 * class while it builds its frame. It registers this fragment on the LightBulbManager event bus,
 * binds the views and fills them from the bulb. onDestroyView unregisters and clears the bindings,
 * so the event handlers, which read viewHolder fields, are only reached while the view exists.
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
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.service.LightBulbManager;
import cc.megaman.led.view.OneLineEditText;

import com.google.common.eventbus.Subscribe;

import hk.teldato.util.ButterKnifeHelper;

public class LightBulbSettingFragment extends MainBaseFragment implements OneLineEditText.OnEnterPressedListener {

  private static final String BUNDLE_KEY_LIGHTBULB = "lightbulb";

  /**
   * Created once per fragment, bound in onCreateSubView and cleared in onDestroyView.
   */
  ViewHolder viewHolder = new ViewHolder();
  /**
   * Loaded in onCreate and shared by the event handlers and the holder's click methods.
   */
  LightBulb lightBulb;

  /**
   * Only getId() goes into the arguments, so the bulb must already have an id. The fragment works
   * on the copy reloaded in onCreate, not on this object.
   */
  public static final LightBulbSettingFragment newInstance(LightBulb lightBulb) {
    LightBulbSettingFragment fragment = new LightBulbSettingFragment();

    Bundle args = new Bundle(1);
    args.putLong(BUNDLE_KEY_LIGHTBULB, lightBulb.getId());
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Events for other bulbs are filtered out by comparing addresses. The enabled state is then read
   * from this fragment's own lightBulb field.
   */
  @Subscribe public void onDeviceStateChanged(LightBulbManager.Event.DeviceStateChanged event) {
    if (!event.lightBulb.address.equals(this.lightBulb.address)) return;

    // Resetting the access code is only possible while connected
    viewHolder.buttonResetAccesscode.setEnabled(this.lightBulb.state == LightBulb.STATE_CONNECTED);
  }

  /**
   * Every reset failure posted on the bus shows this dialog, whichever bulb it came from.
   */
  @Subscribe public void onResetAccessFailed(LightBulbManager.Event.ResetAccessFail event) {
    new AlertDialog.Builder(getActivity())
        .setMessage(R.string.fail_to_reset_access)
        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .show();
  }

  /**
   * Expects the arguments written by newInstance.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final long lightBulbId = getArguments().getLong(BUNDLE_KEY_LIGHTBULB);
    this.lightBulb = LightBulb.load(LightBulb.class, lightBulbId);
  }

  @Override protected View onCreateSubView(final LayoutInflater inflater, Bundle savedInstanceState) {
    // Registration happens together with view creation so that it pairs with the unregister call
    // in onDestroyView.
    LightBulbManager.getInstance().eventBus.register(this);
    View view = inflater.inflate(R.layout.fragment_lightbulb_setting, null);
    // Must run before the lines below, which all use the bound fields.
    viewHolder.inject(view);
    setTitle(this.lightBulb.name);
    viewHolder.name.setText(this.lightBulb.name);
    viewHolder.name.setOnEnterPressedListener(this);
    viewHolder.buttonResetAccesscode.setEnabled(this.lightBulb.state == LightBulb.STATE_CONNECTED);

    return view;
  }

  /**
   * Unregisters before resetting the holder, so later posts no longer reach handlers that would
   * use the cleared fields.
   */
  @Override public void onDestroyView() {
    LightBulbManager.getInstance().eventBus.unregister(this);
    viewHolder.reset();
    super.onDestroyView();
  }

  /**
   * The new name is saved as soon as Enter is pressed and also becomes the title. No check is
   * made, so an empty name is saved as it is.
   */
  @Override public void onEnterPressed(OneLineEditText view) {
    view.setIsEditing(false);
    String newName = view.getText().toString();
    lightBulb.name = newName;
    lightBulb.save();
    setTitle(newName);
  }

  /**
   * An inner class, so its click handlers can reach lightBulb, getActivity() and parentActivity of
   * the enclosing fragment.
   */
  class ViewHolder extends ButterKnifeHelper.ViewHolder{

    @InjectView(R.id.container_buttons) View buttonContainer;
    @InjectView(R.id.button_resetaccesscode) Button buttonResetAccesscode;
    @InjectView(R.id.edittext_name) OneLineEditText name;

    /**
     * Replaces the content of R.id.container and adds the transaction to the back stack under the
     * class name, so going back returns to this screen.
     */
    @OnClick(R.id.button_setgroup) public void onSetgroupClicked(Button view) {
      LightBulbSetGroupFragment fragment = LightBulbSetGroupFragment.newInstance(lightBulb);
      getActivity()
          .getFragmentManager()
          .beginTransaction()
          .replace(R.id.container, fragment)
          .addToBackStack(fragment.getClass().toString())
          .commit();
    }

    @OnClick(R.id.button_timer) public void onTimerClicked(Button view) {
      TimerFragment fragment = TimerFragment.newInstance(lightBulb);
      getActivity()
          .getFragmentManager()
          .beginTransaction()
          .replace(R.id.container, fragment)
          .addToBackStack(fragment.getClass().toString())
          .commit();
    }

    /**
     * resetPassword runs only when the user confirms. A failure comes back later as a
     * ResetAccessFail event, which is handled by onResetAccessFailed.
     */
    @OnClick(R.id.button_resetaccesscode)
    public void onResetAccesscodeClicked(Button v) {
      new AlertDialog.Builder(parentActivity)
          .setTitle(getResources().getString(R.string.reset_access_alert))
          .setPositiveButton(getResources().getString(R.string.yes_cap), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              LightBulbManager.getInstance().resetPassword(lightBulb);
              dialog.dismiss();
            }
          })
          .setNegativeButton(getResources().getString(R.string.no_cap), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .show();
    }

    /**
     * The title is the delete_lamp text followed by the bulb name in quotes and a question mark.
     * On confirm the bulb is removed and the back stack popped, because this screen's bulb no
     * longer exists.
     */
    @OnClick(R.id.button_delete) public void onDeleteClicked(Button view) {
      new AlertDialog.Builder(parentActivity)
          .setTitle(getResources().getString(R.string.delete_lamp) + "\"" + lightBulb.name + "\"?")
          .setPositiveButton(getResources().getString(R.string.yes_cap), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              lightBulb.remove();
              dialog.dismiss();
              getActivity().getFragmentManager().popBackStack();
            }
          })
          .setNegativeButton(getResources().getString(R.string.no_cap), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .show();
    }
  }
}
