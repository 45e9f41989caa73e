/*
 * Fills the six view fields of a TwoRowCheckBoxCell by numeric-id lookups through the given
 * finder, and nulls them in reset. The fields are a date label, a time button and a checkbox for
 * each of two rows. Lookups run in field order, and the first one that returns null throws
 * IllegalStateException naming the id and field, leaving that field and all later ones unassigned.
 */
package cc.megaman.led.view;

import android.view.View;

import butterknife.ButterKnife;

public class TwoRowCheckBoxCell$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, cc.megaman.led.view.TwoRowCheckBoxCell target, Object source) {
    View view;
    view = finder.findById(source, 2131296278);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296278' for field 'textview_date' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.textview_date = (android.widget.TextView) view;

    view = finder.findById(source, 2131296279);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296279' for field 'button_time' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The view found must be a Button, or this cast throws ClassCastException.
    target.button_time = (android.widget.Button) view;

    view = finder.findById(source, 2131296259);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296259' for field 'checkBox' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.checkBox = (android.widget.CheckBox) view;

    // From here the second row's fields are bound with the same check-then-cast pattern as the
    // first row's.
    view = finder.findById(source, 2131296284);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296284' for field 'textview_date2' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.textview_date2 = (android.widget.TextView) view;

    view = finder.findById(source, 2131296285);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296285' for field 'button_time2' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.button_time2 = (android.widget.Button) view;

    view = finder.findById(source, 2131296282);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296282' for field 'checkBox2' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.checkBox2 = (android.widget.CheckBox) view;
  }

  /**
   * Removes all six references; calls such as setDate on the cell would then hit null fields.
   */
  public static void reset(cc.megaman.led.view.TwoRowCheckBoxCell target) {
    target.textview_date = null;
    target.button_time = null;
    target.checkBox = null;
    target.textview_date2 = null;
    target.button_time2 = null;
    target.checkBox2 = null;
  }
}
