/*
 * Hosts the main screen: four tab pages in a swipe pager, with the touch gate and the action-bar
 * title following whichever tab is selected. onCreate ties the ad view model to this activity's
 * lifecycle and opens any URL passed in the launching intent. It then builds the tab list and
 * hands that same list to the adapter, so tab positions index it directly. currentFragment is the
 * state shared between tab selection and dispatchTouchEvent, and it must be set before any touch
 * arrives, which onCreate does by defaulting it to the first tab.
 */
package jp.veldalix.monst;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.home.table.QuestTabAdapter;
import app.core.BaseFragment;
import jp.veldalix.monst.core.BaseAppCompatActivity;
import jp.veldalix.monst.ui.BaseImageButton;
import jp.veldalix.monst.ui.BaseViewPager;
import app.core.ApiClient;

public class MainActivity extends BaseAppCompatActivity implements HomeFragment.OnHomeInteractionListener, RecruitListFragment.HomeTabSelector, HelpFragment.OnHelpInteractionListener {

    BaseViewPager viewPager;
    TabLayout tabLayout;
    QuestTabAdapter tabAdapter;
    BaseImageButton storeButton;
    private BaseFragment currentFragment;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment is asked first; when it refuses, the event is dropped and false returned
        // without reaching any view, so the order of the && operands matters.
        return currentFragment.allowTouch(ev) && super.dispatchTouchEvent(ev);
    }

    @Override
    public Integer getActionbarType() {
        return ACTION_BAR_TYPE_NORMAL;
    }

    @Override
    protected void onIdle() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this activity and also observes its lifecycle, so pause and
        // destroy reach the ads; initAds must run before any load or release call on it.
        MainViewModel model = ViewModelProviders.of(this).get(MainViewModel.class);
        getLifecycle().addObserver(model);
        model.initAds(this);

        setContentView(2131427357);

        // Runs on every creation, so a launch carrying a non-empty url extra opens that page
        // straight away, before the tabs are built.
        openUrlFromIntent(getIntent());

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setElevation(0);
        }

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        List<QuestTabAdapter.TabItem> tabItems = new ArrayList<>();
        tabItems.add(new QuestTabAdapter.TabItem()
                .setLabelRes(2131820853, 2131820857)
                .setFragment(new HomeFragment())
                .setIcons(2131165547, 2131165546));
        tabItems.add(new QuestTabAdapter.TabItem()
                .setLabelRes(2131820855, 2131820859)
                .setFragment(new WebViewFragment())
                .setIcons(2131165545, 2131165544));
        tabItems.add(new QuestTabAdapter.TabItem()
                .setLabelRes(2131820854, 2131820858)
                .setFragment(new RecruitListFragment())
                .setIcons(2131165549, 2131165548));
		tabItems.add(new QuestTabAdapter.TabItem()
				.setLabelRes(2131820856, 2131820860)
				.setFragment(new HelpFragment())
				.setIcons(2131165551, 2131165550));

        tabAdapter = new QuestTabAdapter(getSupportFragmentManager(), this, tabItems);
        viewPager.setAdapter(tabAdapter);
        viewPager.setStopChangeAnimation(true);
        tabLayout.setupWithViewPager(viewPager);
        // With four pages and a limit of three on each side, every page stays alive, so the
        // fragment instances held in tabItems stay the ones the pager shows.
        viewPager.setOffscreenPageLimit(3);
        tabAdapter.attachTo(tabLayout);
        // Adding the listener below does not report the tab that is already selected, so the first
        // tab is set up by hand here and again just before the rating call.
        currentFragment = (BaseFragment) tabItems.get(0).getFragment();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // no need to do anything
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Looks up by position in the same list given to the adapter; e.g. selecting the
                // third tab, position 2, routes touches through the recruit list fragment.
                currentFragment = (BaseFragment) tabItems.get(tab.getPosition()).getFragment();
                tabAdapter.updateTabView(tab, true);
                setTitle(tabAdapter.getPageTitle(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tabAdapter.updateTabView(tab, false);
            }
        });

        storeButton = findViewById(R.id.btn_to_store);
        // Hidden from the start; when clicked, it opens the store page only if
        // ApiClient.checkPackage returns true for that package name.
        storeButton.setVisibility(View.GONE);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApiClient.checkPackage(MainActivity.this, "jp.co.mixi.monsterstrike")) {
                    String openUrl = "https://play.google.com/store/apps/details?id=jp.co.mixi.monsterstrike";
                    ApiClient.openUrl(MainActivity.this, openUrl);
                }
            }
        });

        tabAdapter.updateTabView(tabLayout.getTabAt(0), true);
        setTitle(tabAdapter.getPageTitle(0));

        AppRatingHelper.countLaunch(this);
        AnnouncementDialog.fetchAnnouncements(this);
    }

    @Override
    public void selectHomeTab() {
        // Selecting the tab fires onTabSelected, which updates currentFragment and the title; if
        // the first tab is already selected, this goes to onTabReselected and does nothing.
        tabLayout.getTabAt(0).select();
    }

    public void onFragmentInteraction(Uri uri) {
        // no need for implementation
    }

    private void openUrlFromIntent(Intent intent) {
        // Returns early when there are no extras or the url extra is null or empty; otherwise the
        // page opens with an empty string as the middle argument.
        if (intent.getExtras() == null) {
            return;
        }
        String url = intent.getExtras().getString("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ApiClient.openPage(this, "", url);
    }

}
