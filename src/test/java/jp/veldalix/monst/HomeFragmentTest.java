/*
 * Drives the home tab's list against a local server. The table is fetched with GET from TABLE and
 * shown as ad, title and item rows. Pulling down fetches it again, and tapping an item opens it in
 * WebViewActivity. The failure cases are a server that is down on the first load (one message
 * row), a 503 on reload (the rows stay and a toast shows), and no network (a toast instead of a
 * page). The last test puts a socket relay between app and server that holds answers back, so a
 * response arrives after the activity is destroyed, and it checks that no uncaught exception
 * follows.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.socdm.d.adgeneration.ADG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import app.core.ApiClient;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The tests look up lastRequest by this path, both to inspect the call and to see when a newer
     * call has replaced the one they held.
     */
    private static final String TABLE = "/api/v1/app/monst/home/table_contents";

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
     * Waits for more than one item because a failed load also leaves exactly one row, the message
     * row. A count above 1 therefore means the table itself arrived.
     */
    private RecyclerView loadedList(Activity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.home_recycler_view);
        assertTrue(Launch.idleUntil(() -> list.getAdapter().getItemCount() > 1));
        return list;
    }

    /** The row at position, scrolled into view and laid out. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        // A RecyclerView binds only rows near the visible range, and
        // findViewHolderForAdapterPosition returns null for any other row. The method therefore
        // scrolls first and then waits until a holder exists before reading its itemView.
        list.scrollToPosition(position);
        Launch.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsTheTableWithItsStylesImagesAndAdRows() throws Exception {
        Activity activity = Launch.launcher();
        RecyclerView list = loadedList(activity);
        Bitmap placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_placeholder);

        // lastRequest returns the most recent request to the path, which here is the initial load
        // made by launching.
        assertEquals("GET", server.lastRequest(TABLE).method);
        assertTrue(server.lastRequest(TABLE).header("User-Agent").startsWith("AndroidMonst/"));
        // header ad, then each section's title and items, the quest sections followed by their ad
        assertEquals(17, list.getAdapter().getItemCount());
        // visibleTexts reads only views that are on screen, so these strings must come from the
        // rows laid out at the top of the list.
        List<String> texts = Launch.visibleTexts(list);
        assertTrue(texts.containsAll(List.of("本日のクエスト", "紅蓮の塔 第一層", "12:00〜13:00")));
        assertTrue(((ViewGroup) row(list, 0)).getChildAt(0) instanceof ADG);
        // the quest's image from the server replaces the placeholder
        ImageView image = row(list, 2).findViewById(R.id.item_home_table_image);
        // The pixel test tells the downloaded bitmap apart from the placeholder decoded at 144.
        // The condition holds only once the drawn bitmap's top-left pixel differs from the
        // placeholder's.
        assertTrue(Launch.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) != placeholder.getPixel(0, 0)));

        // is_splitter shows the splitter; a special quest without difficulty shows the special mark
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.item_home_table_splitter).getVisibility());
        assertEquals(activity.getString(R.string.detail_status_special),
                ((TextView) row(list, 4).findViewById(R.id.item_home_table_abnormal)).getText().toString());
        // an ended quest shows its status and greys its title
        View ended = row(list, 6);
        assertEquals(activity.getString(R.string.detail_status_ended),
                ((TextView) ended.findViewById(R.id.item_home_table_status)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.text_hidden),
                ((TextView) ended.findViewById(R.id.item_home_table_title)).getCurrentTextColor());
        assertTrue(((ViewGroup) row(list, 7)).getChildAt(0) instanceof ADG);
        assertTrue(Launch.visibleTexts(row(list, 13)).contains("初心者向け 編成のコツ"));
        assertTrue(((ViewGroup) row(list, 16)).getChildAt(0) instanceof ADG);
    }

    @Test
    public void pullToRefreshLoadsTheTableAgain() throws Exception {
        Activity activity = Launch.launcher();
        loadedList(activity);
        // The Request object is held so that the reference comparison at 181 passes only when a
        // second fetch has been recorded.
        AppServer.Request first = server.lastRequest(TABLE);

        pullDown(activity.findViewById(R.id.swipe_refresh_layout));

        assertTrue(Launch.idleUntil(() -> server.lastRequest(TABLE) != first));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // Waiting for isRefreshing to turn false shows that the spinner was stopped once the
        // reload finished.
        assertTrue(Launch.idleUntil(() -> !swipe.isRefreshing()));
    }

    /**
     * Drags the list down past the refresh distance. The layout notifies its listener when its
     * spinner's view animation ends, which Robolectric does not run, so that end is called here.
     */
    private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        // Every event carries the same timestamp. The finger goes down at y 10, then 20 moves in
        // 30-pixel steps (30, 60, up to 600), and it lifts at 600.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // isRefreshing is true only if the drag passed the refresh distance. Asserting it here
        // stops the test early rather than waiting for a fetch that will not come.
        assertTrue(swipe.isRefreshing());
        // onAnimationEnd is not public on View, so reflection with setAccessible reaches it. It is
        // called on every ImageView child, which is where the layout keeps its spinner.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) {
                end.invoke(swipe.getChildAt(i));
            }
        }
    }

    @Test
    public void aFailedFirstLoadShowsTheMessageRow() throws Exception {
        // With the server stopped before launch, the first table request cannot connect.
        server.stop();
        Activity activity = Launch.launcher();
        RecyclerView list = activity.findViewById(R.id.home_recycler_view);

        // Exactly one row, the message row, is what a failed first load leaves.
        assertTrue(Launch.idleUntil(() -> list.getAdapter().getItemCount() == 1));
        assertEquals(List.of(activity.getString(R.string.info_cannot_load_try_again),
                activity.getString(R.string.info_cannot_load_try_again_detail)), Launch.visibleTexts(row(list, 0)));
    }

    @Test
    public void aNon2xxReloadKeepsTheRowsAndShowsAToast() throws Exception {
        Activity activity = Launch.launcher();
        RecyclerView list = loadedList(activity);
        // failNext affects only the next call to TABLE, and the first load has already succeeded,
        // so only the pulled reload gets the 503.
        server.failNext(TABLE, 503);

        pullDown(activity.findViewById(R.id.swipe_refresh_layout));

        assertTrue(Launch.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.info_cannot_load_try_again), ShadowToast.getTextOfLatestToast());
        // Still 17 rows: the reload failure keeps the earlier table, and the null at 229 shows no
        // page was opened.
        assertEquals(17, list.getAdapter().getItemCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingAQuestOpensItsPageOrSaysOffline() throws Exception {
        Activity activity = Launch.launcher();
        RecyclerView list = loadedList(activity);

        row(list, 2).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page address is built on server.baseUrl(), so it comes from the article data the
        // server sent for that row.
        assertEquals(server.baseUrl() + "/articles/101", page.getStringExtra("url"));

        row(list, 13).performClick();
        assertEquals(server.baseUrl() + "/articles/301", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app, so the tap at 247 yields
        // a toast and no started activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(list, 3).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_internet_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWikiActionOpensTheWikiInTheBrowser() throws Exception {
        Activity activity = Launch.launcher();
        // Runs the main looper once so the toolbar action is in place before it is searched.
        Launch.idleUntil(() -> true);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches the label's TextView. The size check makes sure exactly one
        // view carries that text, and its parent is taken because the click handler sits on the
        // enclosing action view.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(2131820734), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        View action = (View) found.get(0).getParent();

        action.performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://wiki.portal.example/", browser.getDataString());
    }

    @Test
    public void aResponseArrivingAfterTheScreenIsGoneIsDropped() throws Exception {
        List<Socket> sockets = new CopyOnWriteArrayList<>();
        CountDownLatch letGo = new CountDownLatch(1);
        ServerSocket relay = relayHoldingAnswers(sockets, letGo);
        // The app is pointed at the relay rather than the server. commit stores the value
        // synchronously, so onCreate at 275 reads the relay's address.
        RuntimeEnvironment.getApplication().getSharedPreferences("jp.veldalix.monst.debug", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://" + relay.getInetAddress().getHostAddress() + ":" + relay.getLocalPort()).commit();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads, such as network callbacks, go to this handler
        // and are collected instead of ending the run. The handler is restored in the finally
        // block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The request reaching the server means the answer is now held in the relay.
            // Destroying the activity at 282 then happens before any response is delivered.
            assertTrue(Launch.idleUntil(() -> server.lastRequest(TABLE) != null));
            controller.pause().stop().destroy();

            // Releasing the latch lets the held answers flow back to the already destroyed screen.
            letGo.countDown();
            // Waits until the client's dispatcher reports no running calls, which means every
            // delivered response has been handled.
            assertTrue(Launch.idleUntil(() -> ApiClient.buildDefaultClient().dispatcher().runningCallsCount() == 0));
            // a callback's exception reaches the handler just after its call counts as finished
            Thread.sleep(20);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            // Closing the relay ends its accept loop. Closing each socket ends the pipe threads
            // blocked in transferTo, so no thread keeps running into later tests.
            relay.close();
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    /** Passes each connection on to the server, and the server's answers back once let go. */
    private ServerSocket relayHoldingAnswers(List<Socket> sockets, CountDownLatch letGo) throws IOException {
        // Binds to port 0, meaning any free port, on the same host as the server, with a backlog
        // of 50. Each accepted connection opens its own connection to the server and adds both
        // sockets to the list for cleanup. The request direction uses a latch of 0 and flows at
        // once, while the response direction waits on letGo. An IOException from accept after the
        // relay closes ends the loop quietly.
        URI target = URI.create(server.baseUrl());
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getByName(target.getHost()));
        new Thread(() -> {
            try {
                while (true) {
                    Socket app = relay.accept();
                    Socket to = new Socket(target.getHost(), target.getPort());
                    sockets.addAll(List.of(app, to));
                    pipe(app.getInputStream(), to.getOutputStream(), new CountDownLatch(0));
                    pipe(to.getInputStream(), app.getOutputStream(), letGo);
                }
            } catch (IOException closed) {
            }
        }).start();
        return relay;
    }

    /**
     * The thread waits on the gate, then copies until the input ends. The exceptions caused by
     * closing the sockets end the thread without a trace.
     */
    private static void pipe(InputStream in, OutputStream out, CountDownLatch gate) {
        new Thread(() -> {
            try {
                gate.await();
                in.transferTo(out);
            } catch (IOException | InterruptedException closed) {
            }
        }).start();
    }
}
