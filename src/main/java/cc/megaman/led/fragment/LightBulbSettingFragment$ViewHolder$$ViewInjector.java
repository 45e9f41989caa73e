/*
 * Binds the light bulb settings layout to the holder's fields and wires the four buttons' clicks
 * to the holder's handler methods. inject looks up each id in source through the finder. It
 * assigns or wires each view as soon as it is found and throws IllegalStateException at the first
 * id that is missing. Views found before the failure stay assigned, and those after it are left
 * untouched. reset later clears the three stored view references.
 */
package cc.megaman.led.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import cc.megaman.led.R;
import cc.megaman.led.view.OneLineEditText;

public class LightBulbSettingFragment$ViewHolder$$ViewInjector {
  /**
   * The order of lookups is the order of failure: a missing container_buttons is reported before
   * any of the button ids are checked.
   */
  public static void inject(ButterKnife.Finder finder, final cc.megaman.led.fragment.LightBulbSettingFragment.ViewHolder target, Object source) {
    View view = finder.findById(source, R.id.container_buttons);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296264' for field 'buttonContainer' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.buttonContainer = view;
    view = finder.findById(source, R.id.button_resetaccesscode);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296296' for field 'buttonResetAccesscode' and method 'onResetAccesscodeClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.buttonResetAccesscode = (Button) view;
    // The clicked view is cast to Button before it is handed to the handler, so
    // button_resetaccesscode must really be a Button in the layout.
    view.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View clicked) {
        target.onResetAccesscodeClicked((Button) clicked);
      }
    });
    view = finder.findById(source, R.id.edittext_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296291' for field 'name' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.name = (OneLineEditText) view;
    // The set-group, timer and delete buttons only get a click listener and no field, so reset has
    // nothing of theirs to clear.
    View clickView = finder.findById(source, R.id.button_setgroup);
    if (clickView == null) {
      throw new IllegalStateException("Required view with id '2131296295' for method 'onSetgroupClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    clickView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        target.onSetgroupClicked((Button) clicked);
      }
    });
    clickView = finder.findById(source, R.id.button_timer);
    if (clickView == null) {
      throw new IllegalStateException("Required view with id '2131296292' for method 'onTimerClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    clickView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        target.onTimerClicked((Button) clicked);
      }
    });
    clickView = finder.findById(source, R.id.button_delete);
    if (clickView == null) {
      throw new IllegalStateException("Required view with id '2131296294' for method 'onDeleteClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    clickView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        target.onDeleteClicked((Button) clicked);
      }
    });
  }

  /**
   * Only the field references are cleared. The click listeners set by inject stay on the views and
   * keep a reference to target.
   */
  public static void reset(cc.megaman.led.fragment.LightBulbSettingFragment.ViewHolder target) {
    target.buttonContainer = null;
    target.buttonResetAccesscode = null;
    target.name = null;
  }
}
