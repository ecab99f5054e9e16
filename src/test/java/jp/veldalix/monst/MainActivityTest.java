/*
 * Covers MainActivity: its four tabs with their labels and titles, the announcements dialog
 * fetched at start, a "url" launch extra that opens a page, the store button, and loading-dialog
 * calls from a worker thread. The bottom wipe is tracked by the child count of the content frame:
 * 2 while it shows and 1 when it is gone. The wipe shows on the home tab and goes away on other
 * tabs, when closed, on pause and on destroy.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import dialog.LoadingDialog;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Tab labels and titles in tab order: home, article, recruit, help.
    private static final int[] LABELS = {2131820853, 2131820855, 2131820854, 2131820856};
    /**
     * TITLES[3] is the same string resource the help test expects as the feedback page's title.
     */
    private static final int[] TITLES = {2131820857, 2131820859, 2131820858, 2131820860};

    private AppServer server;

    @Before
    public void setUp() {
        server = Launch.pointAppAtNewServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsFromManifestWithFourTabs() throws Exception {
        Activity activity = Launch.launcher();
        Launch.idleUntil(() -> true);

        assertTrue(activity instanceof MainActivity);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            // The label is read from the tab's custom view, not from Tab.getText.
            TextView label = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_item_text);
            assertEquals(activity.getString(LABELS[i]), label.getText().toString());
        }
        // After launch, tab 0 is selected, so the activity title is its title.
        assertEquals(activity.getString(TITLES[0]), activity.getTitle().toString());
    }

    @Test
    public void selectingATabChangesTheTitle() throws Exception {
        Activity activity = Launch.launcher();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);

        // The tabs are visited in reverse starting from 3, so every click changes the selection
        // away from the default home tab.
        for (int i : new int[] {3, 2, 1, 0}) {
            tabs.getTabAt(i).getCustomView().performClick();
            Launch.idleUntil(() -> true);
            assertEquals(i, tabs.getSelectedTabPosition());
            assertEquals(activity.getString(TITLES[i]), activity.getTitle().toString());
        }
    }

    @Test
    public void showsTheServersAnnouncementsInADialog() throws Exception {
        Launch.launcher();

        // The announcements arrive from the server asynchronously, so the test waits. Dialogs are
        // filtered by AlertDialog because other dialog types can also be in the shown list.
        assertTrue(Launch.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Each announcement's title and body are joined by a newline in the dialog's message.
        assertTrue(text.contains("メンテナンスのお知らせ\n次回の定期メンテナンス中は募集一覧を利用できません。"));
        assertTrue(text.contains("新機能のお知らせ"));
        assertEquals("GET", server.lastRequest("/api/v1/app/monst/announcements").method);
    }

    @Test
    public void aUrlInTheLaunchIntentOpensThatPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("url", server.baseUrl() + "/articles/102");

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The page starts during setup itself, with no looper pass, so the extra is handled while
        // the activity is being created.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/articles/102", page.getStringExtra("url"));
    }

    @Test
    public void theStoreButtonOpensTheGamesStorePageOnlyWhenTheGameIsInstalled() throws Exception {
        Activity activity = Launch.launcher();
        View store = activity.findViewById(R.id.btn_to_store);

        store.performClick();
        // Without the game's package installed, the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo game = new PackageInfo();
        game.packageName = "jp.co.mixi.monsterstrike";
        // Installing a PackageInfo with that package name makes the package manager report the
        // game as present, so the next click opens its store page.
        shadowOf(activity.getPackageManager()).installPackage(game);
        store.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.mixi.monsterstrike", page.getDataString());
    }

    @Test
    public void theBottomWipeShowsOnTheHomeTabUntilClosed() throws Exception {
        Activity activity = Launch.launcher();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewGroup content = activity.findViewById(android.R.id.content);
        Launch.idleUntil(() -> true);
        // Two children are the activity's own layout plus the wipe view.
        assertEquals(2, content.getChildCount());

        tabs.getTabAt(3).getCustomView().performClick();
        Launch.idleUntil(() -> true);
        assertEquals(1, content.getChildCount());

        tabs.getTabAt(0).getCustomView().performClick();
        Launch.idleUntil(() -> true);
        assertEquals(2, content.getChildCount());
        // Clicking the wipe itself closes it at once, with no looper pass needed.
        content.getChildAt(1).performClick();
        assertEquals(1, content.getChildCount());

        tabs.getTabAt(3).getCustomView().performClick();
        Launch.idleUntil(() -> true);
        tabs.getTabAt(0).getCustomView().performClick();
        Launch.idleUntil(() -> true);
        // Once closed, the wipe stays away even when the home tab is selected again.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void theBottomWipeIsReleasedOnPauseAndDestroy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        Launch.idleUntil(() -> true);
        assertEquals(2, content.getChildCount());

        controller.pause();
        // Pause removes the wipe right away. Resume adds it back only after the queue is run at
        // 575.
        assertEquals(1, content.getChildCount());
        controller.resume();
        Launch.idleUntil(() -> true);
        assertEquals(2, content.getChildCount());

        controller.pause().stop().destroy();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void aTabShownAndLeftBeforeTheQueueIdlesShowsNothingOfItsOwn() throws Exception {
        Activity activity = Launch.launcher();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewGroup content = activity.findViewById(android.R.id.content);
        Launch.idleUntil(() -> true);
        assertEquals(2, content.getChildCount());

        // the recruit tab is passed over on the way back home; its top wipe must not show
        tabs.getTabAt(2).select();
        tabs.getTabAt(0).select();
        Launch.idleUntil(() -> true);
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void startingAScreenWithoutATransitionTypeStartsIt() throws Exception {
        MainActivity activity = (MainActivity) Launch.launcher();

        // The null is cast to Integer to pick the overload that takes a transition type, and that
        // call must still start the screen.
        activity.startActivity(new Intent(activity, WebViewActivity.class), (Integer) null);

        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoadingDialogShownAndClosedFromAnotherThreadEndsClosed() throws Exception {
        MainActivity activity = (MainActivity) Launch.launcher();
        // The condition holds when no LoadingDialog is showing, whether none was ever shown or all
        // were dismissed.
        BooleanSupplier noLoading = () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing());
        assertTrue(Launch.idleUntil(noLoading));

        Thread worker = new Thread(() -> {
            activity.showLoadingDialog();
            activity.closeLoadingDialog();
        });
        worker.start();
        // join ensures both calls were made before the looper runs. Anything they posted to the
        // main thread then runs at 618, and the dialog must end up closed whatever the order.
        worker.join();
        Launch.idleUntil(() -> true);

        assertTrue(noLoading.getAsBoolean());
    }
}
