/*
 * Tests the recruit list tab of the main screen, reached as a user would through RecruitTab.open,
 * against a stub server started fresh for each test. The tests cover rows under a leading ad row,
 * article links, the category and tag spinners, the failure and offline rows with their retry, how
 * the main screen handles the result of the recruit screen, and the list adapter's filter on its
 * own. The tall screen qualifier gives room for all rows to be laid out as RecyclerView children,
 * which are the only rows the RecruitTab helpers look at.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.socdm.d.adgeneration.ADG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.home.table.RecruitListAdapter;
import jp.veldalix.monst.bean.RecruitListBean;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class RecruitListFragmentTest {
    private AppServer server;

    @Before
    public void setUp() {
        server = Launch.pointAppAtNewServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The first child is the ad row only when it holds an ad view whose first child is an ADG.
     */
    private static boolean adRowFirst(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recruit_recycler_view);
        ViewGroup ad = list.getChildAt(0).findViewById(R.id.ad);
        return ad != null && ad.getChildAt(0) instanceof ADG;
    }

    private static List<Object> choices(Spinner spinner) {
        List<Object> choices = new ArrayList<>();
        // Reads the spinner's adapter items in order, including the leading all-entry.
        for (int i = 0; i < spinner.getCount(); i++) {
            choices.add(spinner.getItemAtPosition(i));
        }
        return choices;
    }

    @Test
    public void showsOpenRecruitmentsUnderTheAdRowAndOpensTheirArticles() throws Exception {
        MainActivity activity = RecruitTab.open();
        // Waits for both the last row and the ad row, since they can appear at different times.
        assertTrue(Launch.idleUntil(() -> RecruitTab.shows(activity, "星降る神殿") && adRowFirst(activity)));

        // Each row's visible texts come in order: article button, quest name, category, tags
        // joined by ", ", wanted persons, and a second number.
        assertEquals(Arrays.asList("記事", "紅蓮の塔 第一層", "クエスト", "初心者・野良OK", "3", "0"),
                Launch.visibleTexts(RecruitTab.row(activity, "紅蓮の塔 第一層")));
        assertEquals(Arrays.asList("記事", "星降る神殿", "試練", "通常, 初心者・野良OK", "3", "2"),
                Launch.visibleTexts(RecruitTab.row(activity, "星降る神殿")));

        RecruitTab.row(activity, "蒼氷の迷宮").findViewById(R.id.btn_article).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The article page URL is the server's base URL plus /articles/ and the quest's article
        // id.
        assertEquals(server.baseUrl() + "/articles/102", page.getStringExtra("url"));
    }

    @Test
    public void filtersByQuestCategoryAndTag() throws Exception {
        MainActivity activity = RecruitTab.open();
        assertTrue(Launch.idleUntil(() -> RecruitTab.shows(activity, "星降る神殿")));
        Spinner categories = activity.findViewById(R.id.category_spinner);
        Spinner tags = activity.findViewById(R.id.tag_spinner);
        assertEquals(Arrays.asList("全カテゴリ", "クエスト", "レイド", "試練"), choices(categories));
        assertEquals(Arrays.asList("全タグ", "初心者・野良OK", "通常", "高難度"), choices(tags));
        // Only the first quest row, right under the ad row, goes without a divider.
        assertEquals(View.GONE, RecruitTab.row(activity, "紅蓮の塔 第一層").findViewById(R.id.divider).getVisibility());
        assertEquals(View.VISIBLE, RecruitTab.row(activity, "蒼氷の迷宮").findViewById(R.id.divider).getVisibility());

        // Rows without the chosen tag drop out, while rows carrying it alongside others stay.
        tags.setSelection(1);
        assertTrue(Launch.idleUntil(() -> !RecruitTab.shows(activity, "蒼氷の迷宮")));
        assertTrue(RecruitTab.shows(activity, "紅蓮の塔 第一層") && RecruitTab.shows(activity, "星降る神殿"));

        // The category filter combines with the tag filter that is already set.
        categories.setSelection(3);
        assertTrue(Launch.idleUntil(() -> !RecruitTab.shows(activity, "紅蓮の塔 第一層")));
        assertTrue(RecruitTab.shows(activity, "星降る神殿"));

        tags.setSelection(3);
        // When no row matches, a single message row is shown instead.
        assertTrue(Launch.idleUntil(() -> RecruitTab.shows(activity, "募集中のクエストはありません")));
    }

    @Test
    public void aFailedLoadShowsTheRetryRowAndRetryLoadsAgain() throws Exception {
        // A 500 on the list load gives a row with two messages and a retry.
        server.failNext("/api/v1/recruit_list", 500);
        MainActivity activity = RecruitTab.open();
        assertTrue(Launch.idleUntil(() -> RecruitTab.shows(activity, "通信に失敗しました")));
        RecyclerView list = activity.findViewById(R.id.recruit_recycler_view);
        assertEquals(Arrays.asList("通信に失敗しました", "データを取得できませんでした", "再試行"), Launch.visibleTexts(list));

        // The badge container is the retry target; a successful load brings back the ad row and
        // the quests.
        list.getChildAt(0).findViewById(R.id.badge_container_LinearLayout).performClick();
        assertTrue(Launch.idleUntil(() -> RecruitTab.shows(activity, "星降る神殿")));
        assertFalse(RecruitTab.shows(activity, "通信に失敗しました"));
        assertTrue(adRowFirst(activity));
    }

    @Test
    public void withoutAConnectionShowsTheOfflineRowAndReloadLoads() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        // Kept so it can be restored before the retry.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadow.setActiveNetworkInfo(null);
        MainActivity activity = RecruitTab.open();
        assertTrue(Launch.idleUntil(() -> RecruitTab.shows(activity, "表示するデータがありません")));
        // With no active network, the offline row is shown and no list request is sent at all.
        assertNull(server.lastRequest("/api/v1/recruit_list"));

        shadow.setActiveNetworkInfo(connected);
        RecyclerView list = activity.findViewById(R.id.recruit_recycler_view);
        list.getChildAt(0).findViewById(R.id.badge_container_LinearLayout).performClick();
        assertTrue(Launch.idleUntil(() -> RecruitTab.shows(activity, "星降る神殿")));
    }

    @Test
    public void theRecruitButtonOpensTheRecruitScreenWhoseCloseSelectsTheHomeTab() throws Exception {
        MainActivity activity = RecruitTab.open();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        View recruitButton = activity.findViewById(R.id.btn_recruit);
        recruitButton.performClick();
        Intent recruit = shadowOf(activity).getNextStartedActivity();
        assertEquals(MatchingRecruitActivity.class.getName(), recruit.getComponent().getClassName());
        // A plain cancel with no extra leaves the recruit tab, position 2, selected.
        shadowOf(activity).receiveResult(recruit, Activity.RESULT_CANCELED, new Intent());
        assertEquals(2, tabs.getSelectedTabPosition());

        recruitButton.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED,
                new Intent().putExtra(MatchingRecruitActivity.INTENT_KEY_SHOULD_GO_TO_HOME, true));
        Launch.idleUntil(() -> true);
        // With the go-home extra set, the home tab at position 0 is selected and the title becomes
        // the home title.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(activity.getString(R.string.title_home), activity.getTitle().toString());
    }

    @Test
    public void startingAScreenWithoutATransitionTypeStartsIt() throws Exception {
        MainActivity activity = RecruitTab.open();
        RecruitListFragment fragment = (RecruitListFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecruitListFragment).findFirst().get();

        // With a null third argument, the screen is started without any transAnimType extra.
        fragment.startActivityWithTransition(new Intent(activity, WebViewActivity.class), 1, null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("transAnimType"));
    }

    @Test
    public void aTagFilterPassesOverAQuestWithoutConditions() {
        // The quest has no conditions at all, so it carries no tags.
        RecruitListBean list = new Gson().fromJson("{\"wanted_list\":[{\"quest_info\":{\"quest_name\":\"紅蓮の塔 第一層\",\"category\":\"クエスト\"}}]}", RecruitListBean.class);
        RecruitListAdapter adapter = new RecruitListAdapter(null, "全カテゴリ", "全タグ");
        adapter.setFilter("全カテゴリ", "通常");

        adapter.setRecruitList(list);

        // A tag filter skips a quest that has no conditions rather than counting it.
        assertEquals(0, adapter.getQuestCount());
    }
}
