package cc.megaman.led.host;

import android.app.Activity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fixes, registered in robolectric.properties: where Robolectric's own shadows fake what a
 * phone does, these let the app meet Android's real behaviour.
 */
public class HostFixes {

    /**
     * Robolectric's TabHost shadow fakes the tabs (their indicators land outside the tab bar and
     * nothing selects the first tab); this empty one lets Android's real TabHost run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Robolectric's Activity shadow finishes the activity on Back; a phone first pops the
     * fragment back stack.
     */
    @Implements(Activity.class)
    public static class BackPress extends ShadowActivity {

        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            // Unlike Android's Activity, this does not first collapse an expanded action view.
            if (!activity.getFragmentManager().popBackStackImmediate()) {
                activity.finish();
            }
        }
    }
}
