/*
 * Binds SceneCell's three view fields to the views found by id in source, in the order name, play,
 * setting, and clears them in reset. At the first missing id it throws an IllegalStateException
 * naming that id and its field, leaving earlier fields set. A view of the wrong type fails its
 * cast.
 */
package cc.megaman.led.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import cc.megaman.led.R;

public class SceneCell$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cc.megaman.led.view.SceneCell target, Object source) {
    View view;
    view = finder.findById(source, R.id.textview_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.textview_name + "' for field 'name' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.name = (TextView) view;
    view = finder.findById(source, R.id.button_play);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.button_play + "' for field 'play' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.play = (ImageButton) view;
    view = finder.findById(source, R.id.button_setting);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.button_setting + "' for field 'setting' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.setting = (ImageButton) view;
  }

  public static void reset(cc.megaman.led.view.SceneCell target) {
    target.name = null;
    target.play = null;
    target.setting = null;
  }
}
