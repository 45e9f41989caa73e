/*
 * Base holder whose subclasses bind annotated views to a View with inject and unbind them with
 * reset.
 */
package hk.teldato.util;

import android.view.View;

import butterknife.ButterKnife;

public class ButterKnifeHelper {

    public static class ViewHolder {
        public void inject(View view) {
            ButterKnife.inject(this, view);
        }

        public void reset() {
            ButterKnife.reset(this);
        }
    }

}
