/*
 * Looks up the five views of TimerFragment.ViewHolder by layout id through the ButterKnife finder
 * and stores them in the holder's fields, and clears those fields again. inject must run before
 * the holder's views are used, and reset undoes it when the view hierarchy goes away. A lookup
 * that returns null throws IllegalStateException naming the id and the field, so a layout missing
 * any of these ids fails on the first inject.
 */
package cc.megaman.led.fragment;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import cc.megaman.led.R;
import cc.megaman.led.view.CheckBoxCell;
import cc.megaman.led.view.SwitchCell;

public class TimerFragment$ViewHolder$$ViewInjector {
  /**
   * Lookups run in field order and stop at the first missing id, leaving the fields bound before
   * it set; a view of the wrong class under a cast id throws ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final TimerFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.image_disabled_large);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.image_disabled_large + "' for field 'imageDisabledLarge' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.imageDisabledLarge = view;
    view = finder.findById(source, R.id.image_disabled_small);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.image_disabled_small + "' for field 'imageDisabledSmall' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.imageDisabledSmall = view;
    view = finder.findById(source, R.id.switchcell_speed);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.switchcell_speed + "' for field 'switchCellSpeed' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.switchCellSpeed = (SwitchCell) view;
    view = finder.findById(source, R.id.switchcell_enable);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.switchcell_enable + "' for field 'switchCellEnabled' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.switchCellEnabled = (CheckBoxCell) view;
    view = finder.findById(source, R.id.schedules);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.schedules + "' for field 'schedules' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.schedules = (LinearLayout) view;
  }

  /**
   * Nulls every field inject sets, so any later use of these views throws NullPointerException
   * until inject runs again.
   */
  public static void reset(TimerFragment.ViewHolder target) {
    target.imageDisabledLarge = null;
    target.imageDisabledSmall = null;
    target.switchCellSpeed = null;
    target.switchCellEnabled = null;
    target.schedules = null;
  }
}
