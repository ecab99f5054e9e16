/*
 * Covers joining a recruitment from the recruit tab. Tapping a row builds an intent carrying the
 * row as JSON. The join screen sends the participate request 3 s after its banner shows, and a
 * match opens the game link and returns a report object to MainActivity. When the recruitment is
 * already full, the screen polls waiting until a match or the server's timeout, and both cancel
 * and destroy stop the requests. Reports go to abuse_report with the chosen reason. setUp and tap
 * fill in main, joinIntent and joinController for the helpers that follow.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.veldalix.monst.bean.AbuseReportBean;
import jp.veldalix.monst.bean.RecruitListBean;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a 411 by 1000 dp screen, so the rows the tests look for can be laid out
 * together.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class MatchingParticipateActivityTest {
    private AppServer server;
    private MainActivity main;
    private Intent joinIntent;
    private ActivityController<MatchingParticipateActivity> joinController;

    @Before
    public void setUp() throws Exception {
        server = Launch.pointAppAtNewServer();
        main = RecruitTab.open();
        // The list is loaded once the recruitment named here is shown.
        assertTrue(Launch.idleUntil(() -> RecruitTab.shows(main, "星降る神殿")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the recruitment in the list and starts the join screen with the intent the tap built. */
    private MatchingParticipateActivity tap(String questName) {
        RecruitTab.row(main, questName).findViewById(R.id.container).performClick();
        // Robolectric only records the started intent, so the join screen is built by hand from
        // it. The controller is kept so a test can take it through pause, stop and destroy.
        joinIntent = shadowOf(main).getNextStartedActivity();
        joinController = Robolectric.buildActivity(MatchingParticipateActivity.class, joinIntent).setup();
        return joinController.get();
    }

    /** Joins the recruitment: the request goes 3 s after the banner shows, and a match ends the screen. */
    private MatchingParticipateActivity join(String questName) throws Exception {
        MatchingParticipateActivity join = tap(questName);
        RecruitTab.advance(3000);
        // isFinishing turns true only when the join ends in a match.
        assertTrue(Launch.idleUntil(join::isFinishing));
        return join;
    }

    /** Fills the recruitment, then taps it again in the list, so this join waits for a match. */
    private MatchingParticipateActivity joinAndWait(String questName) throws Exception {
        join(questName);
        // The request of the first join is held, so the wait at 787 passes only for the second
        // join's request.
        AppServer.Request filled = server.lastRequest("/api/v1/participate");
        MatchingParticipateActivity join = tap(questName);
        RecruitTab.advance(3000);
        assertTrue(Launch.idleUntil(() -> server.lastRequest("/api/v1/participate") != filled));
        // Time moves on another 50 ms, and the test then waits for the first call to waiting.
        RecruitTab.advance(50);
        assertTrue(Launch.idleUntil(() -> server.lastRequest("/api/v1/waiting") != null));
        return join;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the join screen's result back to the recruit tab, which offers the report's reasons. */
    private ListView reportReasons(MatchingParticipateActivity join) {
        // receiveResult hands the join screen's result code and intent to MainActivity as if the
        // screen had returned. The latest dialog must then be the reasons list.
        shadowOf(main).receiveResult(joinIntent, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((AlertDialog) dialog).getListView();
    }

    @Test
    public void joiningOpensTheGameAndReturnsTheReportOnTheJoinedPlayer() throws Exception {
        MatchingParticipateActivity join = tap("紅蓮の塔 第一層");
        // The "itemJsonString" extra holds the tapped row, which Gson reads back as a
        // WantedListBean.
        RecruitListBean.WantedListBean item = new Gson().fromJson(joinIntent.getStringExtra("itemJsonString"), RecruitListBean.WantedListBean.class);
        assertEquals("紅蓮の塔 第一層", item.getQuest_info().getQuest_name());
        Launch.idleUntil(() -> true);
        assertEquals(View.VISIBLE, join.findViewById(R.id.banner_layout).getVisibility());
        // Nothing has been sent yet, because the 3 s delay has not passed.
        assertNull(server.lastRequest("/api/v1/participate"));

        RecruitTab.advance(3000);
        assertTrue(Launch.idleUntil(join::isFinishing));
        JsonObject sent = JsonParser.parseString(server.lastRequest("/api/v1/participate").body).getAsJsonObject();
        assertEquals("紅蓮の塔 第一層", sent.getAsJsonObject("quest_info").get("quest_name").getAsString());
        assertEquals("初心者・野良OK", sent.getAsJsonObject("conditions").getAsJsonArray("tags").get(0).getAsString());
        assertEquals("partnergame://join?room=101001", shadowOf(join).getNextStartedActivity().getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        // The report travels under INTENT_KEY_LAST_PLAYED_REPORT. Its uid must equal the uid sent
        // in the participate request.
        AbuseReportBean report = (AbuseReportBean) shadowOf(join).getResultIntent().getSerializableExtra(MatchingParticipateActivity.INTENT_KEY_LAST_PLAYED_REPORT);
        assertEquals("partnergame://join?room=101001", report.getViolatorLaunchUrl());
        assertEquals(sent.get("uid").getAsString(), report.getUid());

        // Shown again, the tab counts the new participant.
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Selecting another tab and then coming back reloads the list, which now counts one
        // participant.
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        assertTrue(Launch.idleUntil(() -> Launch.visibleTexts(RecruitTab.row(main, "紅蓮の塔 第一層")).contains("1")));
    }

    @Test
    public void withNoOpenRecruitmentItShowsTheWaitingCountAndCountdownThenTheResult() throws Exception {
        // A 2 s server timeout is why the countdown reads 2 seconds left.
        server.setMatchingTimeout(2);
        MatchingParticipateActivity join = joinAndWait("蒼氷の迷宮");
        assertTrue(Launch.idleUntil(() -> "1".equals(text(join, R.id.waiting_number_text))));
        RecruitTab.advance(100);
        assertEquals("残り2秒", text(join, R.id.countdown_text));

        assertTrue(Launch.idleUntil(() -> join.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE));
        assertTrue(Launch.visibleTexts(join.findViewById(R.id.result_layout)).contains("参加先が見つかりませんでした。"));
        join.findViewById(R.id.close_button).performClick();
        assertTrue(join.isFinishing());
        // A close with no match does not return RESULT_OK, so MainActivity gets no report to
        // offer.
        assertNotEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
    }

    @Test
    public void cancelWhileWaitingStopsThePolling() throws Exception {
        server.setMatchingTimeout(5);
        MatchingParticipateActivity join = joinAndWait("蒼氷の迷宮");
        join.findViewById(R.id.toolbar_cancel_button).performClick();
        assertTrue(join.isFinishing());

        AppServer.Request lastPoll = server.lastRequest("/api/v1/waiting");
        // This moves time 11 s, well past the 5 s timeout, and the 300 ms real sleep gives a
        // network thread time to send. A same reference means no poll went out after cancel.
        RecruitTab.advance(11000);
        Thread.sleep(300);
        assertSame(lastPoll, server.lastRequest("/api/v1/waiting"));
    }

    @Test
    public void aJoinScreenDestroyedBeforeItsRequestSendsNothing() throws Exception {
        tap("紅蓮の塔 第一層");
        Launch.idleUntil(() -> true);
        joinController.pause().stop().destroy();
        // 10 s is past the 3 s delay, so a request would have gone had the destroyed screen not
        // stopped it.
        RecruitTab.advance(10000);
        Thread.sleep(300);
        assertNull(server.lastRequest("/api/v1/participate"));
        assertNull(server.lastRequest("/api/v1/waiting"));
    }

    @Test
    public void theJoinedPlayerCanBeReportedForAReason() throws Exception {
        ListView reasons = reportReasons(join("紅蓮の塔 第一層"));
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < reasons.getCount(); i++) {
            labels.add(reasons.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("キャラクターを横取りされた", "途中で抜けることが多い", "虚偽の募集内容だった", "スタンプを連打された"), labels);

        // Position 1, the second reason, must be sent as reason_id 2.
        reasons.performItemClick(null, 1, 1);
        assertTrue(Launch.idleUntil(() -> "通報を送信しました".equals(ShadowToast.getTextOfLatestToast())));
        JsonObject sent = JsonParser.parseString(server.lastRequest("/api/v1/abuse_report").body).getAsJsonObject();
        assertEquals(2, sent.get("reason_id").getAsInt());
        assertEquals("partnergame://join?room=101001", sent.get("violator_launch_url").getAsString());
        assertEquals("紅蓮の塔 第一層", sent.getAsJsonObject("quest_info").get("quest_name").getAsString());
        assertEquals("初心者・野良OK", sent.getAsJsonObject("conditions").getAsJsonArray("tags").get(0).getAsString());
    }

    @Test
    public void aFailedReportShowsNoSuccess() throws Exception {
        ListView reasons = reportReasons(join("紅蓮の塔 第一層"));
        server.failNext("/api/v1/abuse_report", 500);
        reasons.performItemClick(null, 0, 0);
        assertTrue(Launch.idleUntil(() -> server.lastRequest("/api/v1/abuse_report") != null));
        Thread.sleep(300);
        // The sleep lets the failed response arrive, and the idle then runs anything it posted. A
        // null latest toast means no toast was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
