/*
 * Binds GroupCell's ten view fields to the views found by id in source and clears them again in
 * reset. Lookups run in a fixed order: name, partial-connection mark, bluetooth, on/off, setting,
 * scene, progress text, seek bar, button container, access-denied view. At the first missing id it
 * throws an IllegalStateException naming that id and its field. Fields before the failing lookup
 * stay set, and later ones are left untouched. A view whose class does not match its field fails
 * the cast with ClassCastException.
 */
package cc.megaman.led.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import cc.megaman.led.R;

public class GroupCell$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cc.megaman.led.view.GroupCell target, Object source) {
    View view;
    view = finder.findById(source, R.id.textview_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.textview_name + "' for field 'name' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.name = (TextView) view;
    view = finder.findById(source, R.id.mark_partiallyconnected);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.mark_partiallyconnected + "' for field 'markParitiallyConnected' was not found. If this view is optional add '@Optional' annotation.");
    }
    // Stored without a cast, so any view type under this id is accepted.
    target.markParitiallyConnected = view;
    view = finder.findById(source, R.id.checkbox_bluetooth);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.checkbox_bluetooth + "' for field 'bluetooth' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The layout must declare this id as a FlashingCheckBox, or the cast throws before the
    // remaining fields are set.
    target.bluetooth = (FlashingCheckBox) view;
    view = finder.findById(source, R.id.checkbox_onoff);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.checkbox_onoff + "' for field 'onOff' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.onOff = (CheckBox) view;
    view = finder.findById(source, R.id.button_setting);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.button_setting + "' for field 'setting' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.setting = (ImageButton) view;
    view = finder.findById(source, R.id.button_scene);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.button_scene + "' for field 'scene' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.scene = (ImageButton) view;
    view = finder.findById(source, R.id.textview_progress);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.textview_progress + "' for field 'seekBarProgress' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.seekBarProgress = (TextView) view;
    view = finder.findById(source, R.id.seekbar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.seekbar + "' for field 'seekBar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.seekBar = (SeekBar) view;
    // Both container fields are plain Views, so the layout may use any view class for them.
    view = finder.findById(source, R.id.container_buttons);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.container_buttons + "' for field 'buttonsContainer' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.buttonsContainer = view;
    view = finder.findById(source, R.id.container_accessdenied);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.container_accessdenied + "' for field 'accessDeniedView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.accessDeniedView = view;
  }

  /**
   * Nulls each of the ten fields that inject set, so the cell no longer holds its inflated
   * children.
   */
  public static void reset(cc.megaman.led.view.GroupCell target) {
    target.name = null;
    target.markParitiallyConnected = null;
    target.bluetooth = null;
    target.onOff = null;
    target.setting = null;
    target.scene = null;
    target.seekBarProgress = null;
    target.seekBar = null;
    target.buttonsContainer = null;
    target.accessDeniedView = null;
  }
}
