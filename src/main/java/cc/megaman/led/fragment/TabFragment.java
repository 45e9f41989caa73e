/*
 * Main screen with three tabs (all lamps, group list and setup), each hosted as a child fragment
 * in a FragmentTabHost. Each tab's tag is its translated title, so onTabChanged maps the tag back
 * to an index to set the title and the right-hand button. It then slides an indicator view under
 * the matching reference view. currentTab remembers the last tab whose indicator was placed, so
 * the indicator is restored without animation when the view is rebuilt.
 */
package cc.megaman.led.fragment;

import android.os.Bundle;
import android.support.v13.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import cc.megaman.led.R;

import com.google.common.collect.Lists;

public class TabFragment extends MainBaseFragment implements TabHost.OnTabChangeListener {
    /**
     * Reference views for the indicator, in the same order as the tabs added in onCreateSubView.
     */
    private static final int[] ViewRefs = {R.id.view_ref1, R.id.view_ref2, R.id.view_ref3};

    private String[] TranslatedTitles;
    /**
     * Tab tags are the same localized strings as the titles, so a tag is also the text shown on
     * its tab.
     */
    private String[] TranslatedIDs;

    View view;

    View.OnClickListener onAddGroupClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GroupSettingFragment fragment = GroupSettingFragment.newInstanceForNewGroup();
            getActivity().getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(fragment.toString())
                    .commit();
        }
    };

    private TabHost.TabSpec createTabSpec(LayoutInflater inflater, TabHost tabHost, String tag) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);

        final View v = inflater.inflate(R.layout.tab_indicator, null);
        TextView tv = (TextView) v.findViewById(R.id.tab_title);
        // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.fragment_tab_item_textsize));
        tv.setText(tag);
        spec.setIndicator(v);
        return spec;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TranslatedTitles = new String[]{
                getResources().getString(R.string.all_lamps),
                getResources().getString(R.string.group_list),
                getResources().getString(R.string.setup)
        };
        TranslatedIDs = new String[]{
                getResources().getString(R.string.all_lamps),
                getResources().getString(R.string.group_list),
                getResources().getString(R.string.setup)
        };
        // Every new fragment instance starts with the indicator under the first tab.
        currentTab = 0;
    }

    @Override
    public View onCreateSubView(LayoutInflater inflater, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tab, null);
        FragmentTabHost tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // Child fragments go through getChildFragmentManager so the tab contents belong to this
        // fragment.
        tabHost.setup(parentActivity, getChildFragmentManager(), android.R.id.tabcontent);

        tabHost.addTab(createTabSpec(inflater, tabHost, TranslatedIDs[0]), AllLampsFragment.class, null);
        tabHost.addTab(createTabSpec(inflater, tabHost, TranslatedIDs[1]), GroupsFragment.class, null);
        tabHost.addTab(createTabSpec(inflater, tabHost, TranslatedIDs[2]), SetupFragment.class, null);
        tabHost.setOnTabChangedListener(this);
        setTitle(tabHost.getCurrentTabTag());
        // Posted so it runs after layout, when getX and getWidth are real values; a duration of 0
        // moves the indicator at once.
        tabHost.post(new Runnable() {
            @Override
            public void run() {
                animateIndicatorToTabID(TranslatedIDs[currentTab], 0);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        view = null;
        super.onDestroyView();
    }

    @Override
    public void onTabChanged(String tabId) {
        // The index comes from the translated tags; duplicates would map to the first match.
        int index = Lists.newArrayList(TranslatedIDs).indexOf(tabId);

        setTitle(TranslatedTitles[index]);

        if (tabId.equals(TranslatedIDs[1])) {
            // Only the group list tab gets a "+" button, which opens a new-group setting screen.
            setRightButton("+", onAddGroupClicked);
        } else {
            setRightButton("", null);
        }

        animateIndicatorToTabID(tabId, 300);
    }

    int currentTab;

    /**
     * Tags are compared ignoring case, and an unknown tag falls back to position 0. The view null
     * check skips calls that arrive after onDestroyView, such as the posted runnable.
     */
    void animateIndicatorToTabID(String tabId, long duration) {
        if (view != null) {
            int pos = 0;
            for (int i = 0; i < TranslatedIDs.length; i++) {
                if (TranslatedIDs[i].equalsIgnoreCase(tabId)) {
                    pos = i;
                    currentTab = i;
                    break;
                }
            }

            int ref = ViewRefs[pos];
            View indicator = view.findViewById(R.id.tab_indicator);
            View refView = view.findViewById(ref);

            // Centers the indicator under the reference view using integer halves. For example,
            // refView at x 100 with width 200 and an indicator 40 wide gives 100 + 100 - 20 = 180.
            float newX = refView.getX() + refView.getWidth() / 2 - indicator.getWidth() / 2;
            indicator.animate().translationX(newX).setDuration(duration).start();
        }
    }
}
