/*
 * Binds a GroupSettingFragment.ViewHolder to the views found in a source object through a
 * ButterKnife Finder. inject looks up five ids in a fixed order and throws IllegalStateException
 * at the first one that is missing. It stores three of the views in the holder's fields and gives
 * the timer, lamps and delete views click listeners that forward to the holder's handler methods.
 * reset only nulls the three fields.
 */
package cc.megaman.led.fragment;

import android.view.View;

import butterknife.ButterKnife;

public class GroupSettingFragment$ViewHolder$$ViewInjector {
  /**
   * If a later lookup fails, the fields assigned before the failure stay set, because each step
   * writes its field before the next lookup.
   */
  public static void inject(ButterKnife.Finder finder, final cc.megaman.led.fragment.GroupSettingFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, 2131296264);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296264' for field 'buttonContainer' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.buttonContainer = view;
    view = finder.findById(source, 2131296291);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296291' for field 'name' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The cast throws ClassCastException if the view found under this id is not a OneLineEditText.
    target.name = (cc.megaman.led.view.OneLineEditText) view;
    view = finder.findById(source, 2131296292);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296292' for field 'buttonTimer' and method 'onTimerClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.buttonTimer = (android.widget.Button) view;
    // The listener keeps a reference to the final target, so clicks still reach the holder after
    // reset has cleared its fields.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onTimerClicked((android.widget.Button) p0);
        }
      });
    // The lamps and delete ids only get click listeners; the holder has no field for them.
    view = finder.findById(source, 2131296293);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296293' for method 'onLampsClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onLampsClicked((android.widget.Button) p0);
        }
      });
    view = finder.findById(source, 2131296294);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296294' for method 'onDeleteClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onDeleteClicked((android.widget.Button) p0);
        }
      });
  }

  /**
   * Only the field references are cleared; the listeners set on the views by inject stay attached.
   */
  public static void reset(cc.megaman.led.fragment.GroupSettingFragment.ViewHolder target) {
    target.buttonContainer = null;
    target.name = null;
    target.buttonTimer = null;
  }

}
