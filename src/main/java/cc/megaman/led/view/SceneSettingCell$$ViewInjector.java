/*
 * Binds the five view fields of a SceneSettingCell by looking each one up by numeric id through
 * the supplied finder, and clears them again in reset. inject only works once the views holding
 * those ids exist under source. Any lookup that returns null throws IllegalStateException, leaving
 * that field and all later ones unassigned.
 */
package cc.megaman.led.view;

import android.view.View;

import butterknife.ButterKnife;

public class SceneSettingCell$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, cc.megaman.led.view.SceneSettingCell target, Object source) {
    View view;
    // Each lookup searches source through the finder. The cast below throws ClassCastException if
    // the view found is not of the field's type.
    view = finder.findById(source, 2131296262);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296262' for field 'name' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.name = (android.widget.TextView) view;

    view = finder.findById(source, 2131296276);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296276' for field 'enable' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.enable = (android.widget.CheckBox) view;

    view = finder.findById(source, 2131296271);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296271' for field 'seekBarProgress' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.seekBarProgress = (android.widget.TextView) view;

    view = finder.findById(source, 2131296272);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296272' for field 'seekBar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.seekBar = (android.widget.SeekBar) view;

    view = finder.findById(source, 2131296267);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296267' for field 'onOff' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.onOff = (android.widget.CheckBox) view;
  }

  /**
   * Drops every reference so target no longer holds the views; the fields read as null afterwards.
   */
  public static void reset(cc.megaman.led.view.SceneSettingCell target) {
    target.name = null;
    target.enable = null;
    target.seekBarProgress = null;
    target.seekBar = null;
    target.onOff = null;
  }
}
