/*
 * Supplies a fixed list of tab entries to a fragment pager and draws each tab of a TabLayout as a
 * custom icon-and-label view. Each TabItem holds its fragment, its resolved strings and its icon
 * and color resources, and getCount, getItem and getPageTitle all read that one list. attachTo
 * must run once the TabLayout already has its tabs, because it installs the views from
 * createTabView, and updateTabView can only restyle tabs that carry such a view.
 */
package app.home.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.BaseApplication;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.veldalix.monst.R;

public class QuestTabAdapter extends FragmentPagerAdapter {
	/**
	 * The caller's list is kept as passed, so its order sets the tab positions and its size is the
	 * page count.
	 */
	private List tabs;
    private Context context;
	/**
	 * Held weakly so the adapter does not keep the TabLayout alive; the click handlers check it
	 * before each use.
	 */
	private WeakReference tabLayoutRef;
	
	public static class TabItem {
		String title;
		String label;
		int iconRes;
		int selectedIconRes;
        /**
         * Label colors default to gray when unselected and dark gray when selected; no setter is
         * shown, so these hold unless the fields are set directly from this package.
         */
        int colorRes = R.color.gray;
        int selectedColorRes = R.color.dark_gray;
		Fragment fragment;

        public Fragment getFragment() {
            return fragment;
        }

        public TabItem setFragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public TabItem setIcons(int icon, int selectedIcon) {
            this.iconRes = icon;
            this.selectedIconRes = selectedIcon;
            return this;
        }

        /**
         * The strings are resolved once, when this is called. label is shown in the tab view, and
         * title is returned by getPageTitle.
         */
        public TabItem setLabelRes(int labelRes, int titleRes) {
            this.label = BaseApplication.getAppContext().getString(labelRes);
            this.title = BaseApplication.getAppContext().getString(titleRes);
            return this;
        }

	}

	public QuestTabAdapter(FragmentManager fm, Context context, List tabs) {
	    super(fm);
        this.tabs = new ArrayList();
        this.context = context;
        this.tabs = tabs;
	}

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTabItem(position).title;
    }

    @Override
    public Fragment getItem(int position) {
        return getTabItem(position).getFragment();
    }

    /**
     * Builds the unselected look: the normal icon and the label, with no text color set here. A
     * click selects the tab at the same position, but only while the weakly held TabLayout is
     * still reachable, so before attachTo it does nothing.
     */
    public View createTabView(int position) {
        View root = LayoutInflater.from(context).inflate(R.layout.tab_items, null);
        TabItem tabItem = getTabItem(position);
        ImageView icon = root.findViewById(R.id.tab_item_icon);
        TextView title = root.findViewById(R.id.tab_item_text);
        icon.setImageResource(tabItem.iconRes);
        title.setText(tabItem.label);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabLayoutRef != null && tabLayoutRef.get() != null) {
                    ((TabLayout)tabLayoutRef.get()).getTabAt(position).select();
                }
            }
           });
        return root;
    }

    public TabItem getTabItem(int position) {
        return (TabItem)tabs.get(position);
    }

    /**
     * Tabs are read at call time, so tabs added later get no custom view. The reference is stored
     * first so the click handlers built in the loop can reach the layout.
     */
    public void attachTo(TabLayout tabLayout) {
        tabLayoutRef = new WeakReference(tabLayout);
        for(int i = 0; i < tabLayout.getTabCount(); ++i) {
            tabLayout.getTabAt(i).setCustomView(createTabView(i));
        }
    }

    /**
     * Needs a tab whose custom view came from attachTo, since the icon and text are looked up
     * inside it; the label is the same in both branches, and only the icon and color depend on
     * selected.
     */
    public void updateTabView(TabLayout.Tab tab, boolean selected) {
        View rootView = tab.getCustomView();
        ImageView icon = rootView.findViewById(R.id.tab_item_icon);
        TextView title = rootView.findViewById(R.id.tab_item_text);

        int position = tab.getPosition();
        TabItem item = (TabItem)tabs.get(position);
        if (selected) {
            icon.setImageResource(item.selectedIconRes);
            title.setText(item.label);
            title.setTextColor(ContextCompat.getColor(context, item.selectedColorRes));
        } else {
            icon.setImageResource(item.iconRes);
            title.setText(item.label);
            title.setTextColor(ContextCompat.getColor(context, item.colorRes));
        }
    }
}
