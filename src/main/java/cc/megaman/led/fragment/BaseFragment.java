package cc.megaman.led.fragment;

import android.app.Fragment;

/**
 * Base of the app's full-screen fragments.
 */
public class BaseFragment extends Fragment {
}
