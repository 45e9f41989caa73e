/*
 * Binds the base fragment layout's title text, left and right buttons and content frame to the
 * holder's fields. inject checks the four ids in order and throws IllegalStateException at the
 * first one missing, leaving the fields after it unset. reset sets all four fields back to null.
 */
package cc.megaman.led.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cc.megaman.led.R;

public class MainBaseFragment$ViewHolder$$ViewInjector {
  /**
   * Each view is cast to the field's type, so the layout must use a TextView, Buttons and a
   * FrameLayout for these ids.
   */
  public static void inject(ButterKnife.Finder finder, final cc.megaman.led.fragment.MainBaseFragment.ViewHolder target, Object source) {
    View view = finder.findById(source, R.id.textview_title);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296261' for field 'title' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.title = (TextView) view;
    view = finder.findById(source, R.id.button_left);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296289' for field 'leftButton' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.leftButton = (Button) view;
    view = finder.findById(source, R.id.button_right);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296290' for field 'rightButton' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.rightButton = (Button) view;
    view = finder.findById(source, R.id.container);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296257' for field 'subView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.subView = (FrameLayout) view;
  }

  /**
   * Called when the view is destroyed, so the holder no longer keeps the old view tree.
   */
  public static void reset(cc.megaman.led.fragment.MainBaseFragment.ViewHolder target) {
    target.title = null;
    target.leftButton = null;
    target.rightButton = null;
    target.subView = null;
  }
}
