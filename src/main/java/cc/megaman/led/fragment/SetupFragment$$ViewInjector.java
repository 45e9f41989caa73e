/*
 * Wires a SetupFragment to its layout. The version label is stored in a field, and the share and
 * help buttons get click listeners that call the fragment's onShareClicked and onHelpClicked
 * methods. Any of the three views missing makes inject throw. reset clears only the label field.
 */
package cc.megaman.led.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import cc.megaman.led.R;

public class SetupFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SetupFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.versionName);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296299' for field 'versionName' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.versionName = (TextView) view;
    view = finder.findById(source, R.id.button_share);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296297' for method 'onShareClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The listener casts the clicked view to Button, so the view with this id must be a Button or
    // the click throws ClassCastException.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onShareClicked((Button) p0
          );
        }
      }
    );
    view = finder.findById(source, R.id.button_help);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296298' for method 'onHelpClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onHelpClicked((Button) p0
          );
        }
      }
    );
  }

  /**
   * The buttons are not held in fields, so only versionName needs clearing; the listeners stay
   * attached to the views.
   */
  public static void reset(SetupFragment target) {
    target.versionName = null;
  }
}
