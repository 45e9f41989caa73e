/*
 * Lets one listener take the back key: its onBackPressed returning true consumes the press,
 * otherwise the default back behavior runs.
 */
package cc.megaman.led.activity;

import android.app.Activity;

public class BaseActivity extends Activity {

    public OnBackPressListener onBackPressListener;

    @Override
    public void onBackPressed() {
        if (onBackPressListener == null || !onBackPressListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public interface OnBackPressListener {
        public boolean onBackPressed();
    }
}
