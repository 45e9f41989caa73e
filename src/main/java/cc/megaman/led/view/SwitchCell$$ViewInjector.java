/*
 * Assigns SwitchCell's container, title and switch fields from views found by numeric id through
 * the given finder, and nulls them in reset. A missing view stops injection with
 * IllegalStateException, so the fields after it stay unset.
 */
package cc.megaman.led.view;

import android.view.View;

import butterknife.ButterKnife;

public class SwitchCell$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, cc.megaman.led.view.SwitchCell target, Object source) {
    View view;
    view = finder.findById(source, 2131296260);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296260' for field 'containerView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.containerView = (android.widget.FrameLayout) view;

    view = finder.findById(source, 2131296261);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296261' for field 'title' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.title = (android.widget.TextView) view;

    view = finder.findById(source, 2131296277);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296277' for field 'sSwitch' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The view found must be an android.widget.Switch, or this cast throws ClassCastException.
    target.sSwitch = (android.widget.Switch) view;
  }

  /**
   * Clears all three references; SwitchCell methods that use them would then throw
   * NullPointerException.
   */
  public static void reset(cc.megaman.led.view.SwitchCell target) {
    target.containerView = null;
    target.title = null;
    target.sSwitch = null;
  }
}
