/*
 * Checks the debug server switch screen: the list of servers it offers, that the first tap stores
 * its choice, and that a later tap does not replace it. It does this by running App.onCreate again
 * and resolving an API path through ApiClient.
 */
package jp.veldalix.monst;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.core.ApiClient;
import jp.veldalix.monst.debug.ServerSwitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerSwitchActivityTest {
    /**
     * The switch restarts the process two seconds after the first tap; the main looper's clock is
     * not moved on here, so the test's process stays, and the restarted application is started
     * again by hand.
     */
    @Test
    public void theFirstChosenServerIsStoredAndUsedAfterTheRestart() throws Exception {
        ServerSwitchActivity activity = Robolectric.buildActivity(ServerSwitchActivity.class).setup().get();
        ListView list = activity.getListView();
        // Sixteen entries, with the default server first.
        assertEquals(16, list.getAdapter().getCount());
        assertEquals("https://app.example", ((TextView) list.getChildAt(0)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        // The toast starts with the chosen server's URL.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("http://dev-a.example"));
        // A second tap on another server; the resolve below shows the first choice is the one
        // kept.
        list.performItemClick(list.getChildAt(2), 2, 2);

        App app = (App) RuntimeEnvironment.getApplication();
        // Runs the application's startup again to stand in for the restart, so ApiClient reads the
        // stored server.
        app.onCreate();
        assertEquals("http://dev-a.example/api/v1/app/monst/home/table_contents",
                ApiClient.getInstance().resolveUrl("/api/v1/app/monst/home/table_contents"));
    }
}
