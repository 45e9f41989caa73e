package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the support library's FragmentTabHost (support-v13 is not served): a TabHost
 * whose tabs are fragments. Choosing a tab puts a new instance of its fragment into the container,
 * then tells the listener set with setOnTabChangedListener. The current tab outlives the view,
 * like the other views' state.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private static final String STATE_SUPER = "super";
    private static final String STATE_TAB = "tab";

    private final Map<String, Class<?>> fragmentClasses = new HashMap<>();
    private final Map<String, Bundle> fragmentArguments = new HashMap<>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private OnTabChangeListener onTabChangeListener;

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        super.setOnTabChangedListener(this);
    }

    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle arguments) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(context);
            }
        });
        fragmentClasses.put(tabSpec.getTag(), fragmentClass);
        fragmentArguments.put(tabSpec.getTag(), arguments);
        addTab(tabSpec);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        onTabChangeListener = listener;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Each tab change builds a new fragment and replaces the container's content with it,
        // whereas the support library's FragmentTabHost detaches the old tab's fragment and
        // re-attaches the one it already made for that tag.
        Fragment fragment = Fragment.instantiate(context, fragmentClasses.get(tabId).getName(), fragmentArguments.get(tabId));
        fragmentManager.beginTransaction().replace(containerId, fragment, tabId).commit();
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabChanged(tabId);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putString(STATE_TAB, getCurrentTabTag());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        setCurrentTabByTag(bundle.getString(STATE_TAB));
    }
}
