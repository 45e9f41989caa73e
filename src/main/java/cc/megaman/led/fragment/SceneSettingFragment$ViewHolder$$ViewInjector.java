/*
 * Binds the scene settings layout's name field and list to the holder, throwing
 * IllegalStateException at the first of the two ids that is missing. reset clears both references
 * when the view goes away.
 */
package cc.megaman.led.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import cc.megaman.led.R;
import cc.megaman.led.view.OneLineEditText;

public class SceneSettingFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cc.megaman.led.fragment.SceneSettingFragment.ViewHolder target, Object source) {
    View view = finder.findById(source, R.id.edittext_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296291' for field 'name' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The edittext_name id must be a OneLineEditText here, matching the field's type.
    target.name = (OneLineEditText) view;
    view = finder.findById(source, R.id.listview);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296287' for field 'listView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.listView = (ListView) view;
  }

  public static void reset(cc.megaman.led.fragment.SceneSettingFragment.ViewHolder target) {
    target.name = null;
    target.listView = null;
  }
}
