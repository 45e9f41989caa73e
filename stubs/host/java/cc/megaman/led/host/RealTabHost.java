package cc.megaman.led.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: Robolectric's own TabHost shadow fakes the tabs (their indicators land outside the
 * tab bar and nothing selects the first tab), so these empty shadows, registered in
 * robolectric.properties, let Android's real TabHost and TabSpec run, as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
