/*
 * Drives the recruit screen end to end under Robolectric, against a stub app server started fresh
 * for each test. Clipboard text is pasted and the server checks it, which shows the quest. The
 * start button then asks the server about congestion, may show a confirmation, recruits, and opens
 * the invite link after a delay. Tests act only through views, dialogs and toasts, then read back
 * the requests the server recorded. The paste, click and recruit helpers chain these steps.
 * recruit() leaves the labyrinth invite held on the server, which later tests use to make refusals
 * and cancellations happen.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;
import com.socdm.d.adgeneration.ADG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.core.ApiClient;

import jp.veldalix.monst.ui.FlowRadioGroup;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchingRecruitActivityTest {
    // Invites for quests of stubs/server/data/quests.json: the tower has no recruitment held (low
    // congestion), the labyrinth has one held with the tag 通常 (middle congestion).
    private static final String TOWER = "【マルチ募集】紅蓮の塔 第一層\nhttps://invite.example/join?code=T1";
    private static final String LABYRINTH = "蒼氷の迷宮 究極 一緒に https://invite.example/join?code=L1";

    /**
     * Created anew for each test; its lastRequest and requestCount records are what the asserts
     * read, and tearDown stops it.
     */
    private AppServer server;
    /**
     * Tests that first recruit on one screen replace this with a second screen from open(), so
     * later helpers act on the new one.
     */
    private MatchingRecruitActivity activity;

    @Before
    public void setUp() {
        // Runs before open() so the activity is built with the app already aimed at this test's
        // server.
        server = Launch.pointAppAtNewServer();
        // The field is static, so setting it before each screen is built makes every test start
        // from a count of 3, which the "3人" label and the wanted_persons 3 in the recruit body
        // expect.
        MatchingRecruitActivity.selectedNumber = 3;
        activity = open();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pasteChecksTheInviteAndShowsTheQuest() throws Exception {
        paste(TOWER);

        assertEquals("紅蓮の塔", text(R.id.quest_name));
        assertEquals("第一層", text(R.id.subquest_name));
        FlowRadioGroup tags = activity.findViewById(R.id.tag_radio_group);
        // The tower gets three tag choices, and the first is checked by default; that default is
        // the tag the congestion and recruit requests carry later.
        assertEquals(3, tags.getChildCount());
        assertEquals("初心者・野良OK", ((RadioButton) tags.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) tags.getChildAt(0)).isChecked());
        assertEquals("募集人数: 3人", text(R.id.person_count_text));
        assertEquals("締め切りまで60秒", text(R.id.expire_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_layout).getVisibility());
        // The check request sends the whole clipboard text unchanged, title line and newline
        // included, as the JSON field "body".
        assertEquals(TOWER, JsonParser.parseString(server.lastRequest("/api/v1/check").body).getAsJsonObject().get("body").getAsString());
    }

    @Test
    public void aFailedCheckShowsTheServerMessageOrTheConnectionError() throws Exception {
        // Text with no invite in it gets a message back from the server, which is shown as a toast
        // while the result area stays hidden.
        paste("今日はいい天気");
        assertTrue(Launch.idleUntil(() -> "招待メッセージではありません".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, activity.findViewById(R.id.result_layout).getVisibility());

        // A 500 from check shows the app's own connection_failed string rather than any server
        // text, and the result area stays hidden as well.
        server.failNext("/api/v1/check", 500);
        paste(TOWER);
        String connectionFailed = activity.getString(R.string.connection_failed);
        assertTrue(Launch.idleUntil(() -> connectionFailed.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, activity.findViewById(R.id.result_layout).getVisibility());
    }

    @Test
    public void personCountLabelOffersThreeTwoOne() throws Exception {
        paste(TOWER);
        // Tapping the label opens a single-choice dialog whose list reads 3, 2, 1, with the
        // current count of 3 checked at position 0.
        activity.findViewById(R.id.person_count_text).performClick();

        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("3,2,1", list.getAdapter().getItem(0) + "," + list.getAdapter().getItem(1) + "," + list.getAdapter().getItem(2));
        assertEquals(0, list.getCheckedItemPosition());
        // Position 2 holds the value 1; the always-true wait only lets queued main-looper work run
        // before the label and dialog are checked.
        list.performItemClick(null, 2, 2);
        Launch.idleUntil(() -> true);

        assertEquals("募集人数: 1人", text(R.id.person_count_text));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startOnLowCongestionConfirmsThenRecruitsAndOpensTheGame() throws Exception {
        paste(TOWER);
        // The click opens a loading dialog while congestion is asked; a newer dialog replacing it
        // marks the answer as arrived.
        Dialog loading = click(R.id.congestion_button);
        Launch.idleUntil(() -> ShadowDialog.getLatestDialog() != loading);

        assertFalse(loading.isShowing());
        // The tower has no held recruitment, so congestion is low and the screen asks for
        // confirmation before recruiting.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.congestion_message), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The congestion request is form-encoded, so it is URL-decoded before looking for the
        // checked tag.
        assertTrue(URLDecoder.decode(server.lastRequest("/api/v1/congestion").body, "UTF-8").contains("conditions[tags][]=初心者・野良OK"));
        // The negative button is the one that goes on to recruit, as the overlay appearing next
        // shows.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Launch.idleUntil(() -> activity.findViewById(R.id.overlay_layout).getVisibility() == View.VISIBLE));

        // The overlay countdown starts at 60, matching the 60 seconds the check showed.
        assertEquals("60", text(R.id.countdown_text));
        ImageView backdrop = activity.findViewById(R.id.loading_image);
        // The backdrop image is set asynchronously, hence the wait for a BitmapDrawable.
        assertTrue(Launch.idleUntil(() -> backdrop.getDrawable() instanceof BitmapDrawable));
        assertTrue(server.lastRequest("/api/v1/recruit").body.contains("\"conditions\":{\"wanted_persons\":3,\"tags\":[\"初心者・野良OK\"]}"));
        // The game is not opened at once; it opens only after two seconds of main-looper time have
        // passed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        // The started ACTION_VIEW carries only the URL taken from the invite, without the title
        // line before it.
        assertEquals("https://invite.example/join?code=T1", launch.getDataString());
    }

    @Test
    public void startSendsNothingWithoutPasteAndToastsARefusedCongestion() throws Exception {
        // With nothing pasted, the start button sends no congestion request at all.
        click(R.id.congestion_button);
        Launch.idleUntil(() -> true);
        assertEquals(0, server.requestCount("/api/v1/congestion"));

        // The first screen holds the labyrinth recruitment; a second screen pasting the same
        // invite is refused with a toast, and no second recruit request is sent.
        recruit(LABYRINTH);
        activity = open();
        paste(LABYRINTH);
        Dialog loading = click(R.id.congestion_button);
        assertTrue(Launch.idleUntil(() -> !loading.isShowing()
                && "この招待メッセージはすでに募集中です".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_layout).getVisibility());
        assertEquals(1, server.requestCount("/api/v1/recruit"));
    }

    @Test
    public void overlayCancelWithdrawsTheRecruitment() throws Exception {
        recruit(LABYRINTH);
        // The server's data already lists one 究極 recruitment, so the one made here brings the
        // count to two.
        assertEquals(2, listed("究極"));
        click(R.id.recruit_button);
        // Waits until the app's HTTP client has nothing running, so the cancel request has
        // completed before its record is read.
        Launch.idleUntil(MatchingRecruitActivityTest::nothingInFlight);

        assertEquals(View.GONE, activity.findViewById(R.id.overlay_layout).getVisibility());
        assertTrue(server.lastRequest("/api/v1/cancel").body.contains("\"tags\":[\"通常\"]"));
        // Back to one entry: only the recruitment made here was withdrawn.
        assertEquals(1, listed("究極"));
        // Cancelling also drops the delayed launch of the game, so two seconds on, nothing has
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Withdrawn on the server: the same invite can be recruited again.
        click(R.id.congestion_button);
        assertTrue(Launch.idleUntil(() -> activity.findViewById(R.id.overlay_layout).getVisibility() == View.VISIBLE));
    }

    @Test
    public void toolbarBackCancelsOnceAndLeaves() throws Exception {
        recruit(LABYRINTH);
        click(R.id.toolbar_back_button);
        // Two seconds pass so the delayed game launch would have fired if it were still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Launch.idleUntil(MatchingRecruitActivityTest::nothingInFlight);

        // Exactly one cancel is sent, the screen finishes, and the game is not opened.
        assertEquals(1, server.requestCount("/api/v1/cancel"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDetailedErrorShowsThePanelWhoseCloseGoesHome() throws Exception {
        // With the labyrinth recruitment still held, a second screen recruits the tower; after
        // confirming, the recruit answer brings up the error panel in place of the content.
        recruit(LABYRINTH);
        activity = open();
        paste(TOWER);
        click(R.id.congestion_button);
        Launch.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Launch.idleUntil(() -> activity.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE));

        assertEquals("募集できません", text(R.id.error_title_text));
        assertEquals(View.GONE, activity.findViewById(R.id.content_layout).getVisibility());
        click(R.id.close_button);
        assertTrue(activity.isFinishing());
        // Closing the panel finishes with RESULT_CANCELED plus the go-home extra, which the main
        // screen reads to switch to its home tab.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(MatchingRecruitActivity.INTENT_KEY_SHOULD_GO_TO_HOME, false));
    }

    @Test
    public void showsTheBannerAd() throws Exception {
        // The banner is added only after queued main-looper work runs, so that work is let run
        // before the ad area is counted.
        Launch.idleUntil(() -> true);

        ViewGroup ads = activity.findViewById(R.id.ad_layout);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof ADG);
    }

    private static MatchingRecruitActivity open() {
        // setup() runs the whole create-start-resume sequence, so the screen is interactive when
        // returned.
        return Robolectric.buildActivity(MatchingRecruitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MatchingRecruitActivity.class)).setup().get();
    }

    /** How many recruitments of the sub-quest the server's recruit list holds. */
    private int listed(String subquest) throws Exception {
        // Reads the list straight from the server over HTTP, not through the app, to see what the
        // server holds.
        String list = new String(new URL(server.baseUrl() + "/api/v1/recruit_list").openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Counts matches by splitting; the -1 limit keeps trailing empty pieces so a match at the
        // very end still counts. For example, "aXbX" split on "X" gives 3 pieces, hence 2 matches.
        return list.split("\"subquest_name\":\"" + subquest + "\"", -1).length - 1;
    }

    private static boolean nothingInFlight() {
        // Counts running calls on the dispatcher of the client from
        // ApiClient.buildDefaultClient(); zero means no request the screen sent is still in
        // flight.
        return ApiClient.buildDefaultClient().dispatcher().runningCallsCount() == 0;
    }

    /** Pastes an invite and starts recruiting it; its quest has middle congestion, so no confirm. */
    private void recruit(String invite) throws Exception {
        paste(invite);
        click(R.id.congestion_button);
        // The overlay showing is the sign that recruiting has started.
        assertTrue(Launch.idleUntil(() -> activity.findViewById(R.id.overlay_layout).getVisibility() == View.VISIBLE));
    }

    private void paste(String text) throws Exception {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("invite", text));
        Dialog loading = click(R.id.copy_paste_button);
        // The loading dialog closes once check has answered, whether it succeeded or failed, so
        // the asserts that follow see the settled screen.
        assertTrue(Launch.idleUntil(() -> !loading.isShowing()));
    }

    /** Clicks the view and returns the latest dialog, the loading dialog where the click opens one. */
    private Dialog click(int id) {
        View view = activity.findViewById(id);
        // performClick runs the view's listener synchronously on the test thread.
        view.performClick();
        // If the click opened no dialog, this is whatever dialog was shown last, or null if none
        // was.
        return ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
