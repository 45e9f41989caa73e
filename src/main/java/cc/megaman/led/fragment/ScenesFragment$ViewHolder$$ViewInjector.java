/*
 * Binds the name text view and list view of a ScenesFragment.ViewHolder from a source view, and
 * clears them again. inject looks up each id through the finder and throws as soon as one is
 * missing, so the holder is either fully bound or the call fails. reset sets both fields back to
 * null.
 */
package cc.megaman.led.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cc.megaman.led.R;

public class ScenesFragment$ViewHolder$$ViewInjector {
  /**
   * Lookups run in field order, so a missing name view throws before the list view is searched
   * for.
   */
  public static void inject(ButterKnife.Finder finder, final ScenesFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.textview_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296262' for field 'name' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.name = (TextView) view;
    view = finder.findById(source, R.id.listview);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131296287' for field 'listView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.listView = (ListView) view;
  }

  /**
   * Only the two references are cleared; nothing is done to the views themselves.
   */
  public static void reset(ScenesFragment.ViewHolder target) {
    target.name = null;
    target.listView = null;
  }
}
