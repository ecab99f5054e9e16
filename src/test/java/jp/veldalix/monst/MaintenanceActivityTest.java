/*
 * Covers the maintenance screen. With the server answering that it is under maintenance, launching
 * makes MainActivity start MaintenanceActivity with FLAG_ACTIVITY_CLEAR_TASK. Robolectric only
 * records started activities, so the helper builds the screen from the recorded intent. The screen
 * shows its message, loads a bundled HTML page into its WebView, and its button opens the account
 * either in an app that handles the link or in the browser.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {
    private AppServer server;

    @Before
    public void setUp() {
        server = Launch.pointAppAtNewServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app while the server answers that it is under maintenance. */
    private Activity maintenanceScreen() throws Exception {
        server.setMaintenance(true);
        Activity main = Launch.launcher();
        // peekNextStartedActivity does not remove the intent, so polling it is safe to repeat.
        // getNextStartedActivity then takes it off the list.
        assertTrue(Launch.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The screen is built from the recorded intent itself, so it sees any extras MainActivity
        // put on it.
        return Robolectric.buildActivity(MaintenanceActivity.class, started).setup().get();
    }

    @Test
    public void aMaintenanceAnswerShowsTheMaintenanceScreenWithTheAccountPage() throws Exception {
        Activity activity = maintenanceScreen();

        assertTrue(Launch.visibleTexts(activity.getWindow().getDecorView()).contains(activity.getString(2131820687)));
        WebView account = activity.findViewById(R.id.web_view);
        // The shadow WebView records the address it was asked to load without rendering anything,
        // which lets the asset page be checked.
        assertEquals("file:///android_asset/twitter.html", shadowOf(account).getLastLoadedUrl());

        activity.findViewById(R.id.twitter_button).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // With nothing registered for the app-scheme link, the button falls back to a web
        // ACTION_VIEW intent.
        assertEquals("https://twitter.com/example_account", web.getDataString());
    }

    @Test
    public void theLinkOpensTheTwitterAppWhenOneIsInstalled() throws Exception {
        Activity activity = maintenanceScreen();
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_account"));
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.ProfileActivity";
        // Registering a ResolveInfo makes the app-scheme intent resolvable, so the click starts
        // that intent instead of the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, twitter);

        activity.findViewById(R.id.twitter_button).performClick();

        assertEquals("twitter://user?screen_name=example_account", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
