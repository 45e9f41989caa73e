/*
 * Binds CheckBoxCell's three view fields to the views found by id in source, in the order
 * container, title, checkbox, and clears them again in reset. inject stops at the first missing id
 * with an IllegalStateException naming that id and its field, and leaves earlier fields set. A
 * view of the wrong type fails its cast with ClassCastException.
 */
package cc.megaman.led.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cc.megaman.led.R;

public class CheckBoxCell$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cc.megaman.led.view.CheckBoxCell target, Object source) {
    View view;
    view = finder.findById(source, R.id.container_view);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.container_view + "' for field 'containerView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.containerView = (FrameLayout) view;
    view = finder.findById(source, R.id.textview_title);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.textview_title + "' for field 'title' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.title = (TextView) view;
    view = finder.findById(source, R.id.checkbox);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.checkbox + "' for field 'checkBox' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.checkBox = (CheckBox) view;
  }

  /**
   * Drops the references set by inject, so the cell no longer holds its inflated children.
   */
  public static void reset(cc.megaman.led.view.CheckBoxCell target) {
    target.containerView = null;
    target.title = null;
    target.checkBox = null;
  }
}
