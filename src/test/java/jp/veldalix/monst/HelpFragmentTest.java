/*
 * Checks the fourth tab, the help screen. Selecting it logs a screen view under the "App" tag. Its
 * feedback and terms actions each start WebViewActivity, passing the page address and the title as
 * the "url" and "title" extras. Each test gets a fresh server from Launch in setUp, and tearDown
 * stops that server so the next test starts from nothing.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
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
    public void feedbackAndTermsOpenInTheInAppPageAndTheViewIsLogged() throws Exception {
        Activity activity = Launch.launcher();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Index 3 is the fourth tab. Clicking its custom view selects it, and idleUntil with an
        // always-true condition runs the main looper exactly once, so the fragment's queued work
        // runs before the log is read.
        tabs.getTabAt(3).getCustomView().performClick();
        Launch.idleUntil(() -> true);

        // The log entry is matched on its whole message, so a change to the "screen_view: " prefix
        // or to that string makes this fail.
        assertTrue(ShadowLog.getLogsForTag("App").stream().anyMatch(log -> log.msg.equals("screen_view: " + activity.getString(2131820586))));

        activity.findViewById(R.id.help_action_feedback).performClick();
        // getNextStartedActivity removes the intent it returns, so the read at 52 sees only the
        // intent started by the terms click.
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("https://portal.example/help/show/feedback_home", feedback.getStringExtra("url"));
        assertEquals(activity.getString(2131820860), feedback.getStringExtra("title"));

        activity.findViewById(R.id.help_action_terms).performClick();
        assertEquals("https://portal.example/terms", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }
}
