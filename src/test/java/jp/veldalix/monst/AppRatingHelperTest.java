/*
 * Checks the launch-count rating prompt end to end. Each test writes a launch count and version
 * into the helper's preferences, launches the app against a fresh AppServer and looks for the
 * rating dialog by its message. Nine earlier launches under version 1.1.51 make this launch the
 * tenth, which shows the dialog. Its positive, neutral and negative buttons are then checked for
 * opening the store page, opening the feedback page, and closing without asking again. A stored
 * 1.1.50 restarts the count, so even twenty earlier launches show nothing.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRatingHelperTest {
    private AppServer server;

    @Before
    public void setUp() {
        // Every test gets a new server, and tearDown stops it.
        server = Launch.pointAppAtNewServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The launches counted so far, as the helper keeps them. */
    private static void launchedBefore(long count, String version) {
        // Writes to the preferences file and keys that the helper reads; commit is synchronous, so
        // the values are stored before the activity launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("jp.veldalix.monst.rater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", count).putString("version", version).commit();
    }

    /** The rating dialog shown on the home tab's first show, or null. */
    private static AlertDialog rateDialog(Activity activity) throws InterruptedException {
        // Runs pending main-thread work first, so a dialog shown at start is already showing.
        Launch.idleUntil(() -> true);
        // Other dialogs may be showing too, so the rating dialog is picked by its message text,
        // taken from the app's string resource.
        String message = activity.getString(2131820823);
        for (Object dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).isShowing()) {
                TextView text = ((AlertDialog) dialog).findViewById(android.R.id.message);
                if (message.equals(text.getText().toString())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    @Test
    public void theTenthLaunchAsksForARatingAndRateOpensTheStore() throws Exception {
        launchedBefore(9, "1.1.51");
        Activity activity = Launch.launcher();
        AlertDialog dialog = rateDialog(activity);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idleUntil(() -> true);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.veldalix.monst", store.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackOpensTheFeedbackPage() throws Exception {
        launchedBefore(9, "1.1.51");
        Activity activity = Launch.launcher();

        rateDialog(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Launch.idleUntil(() -> true);

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://portal.example/help/show/feedback_home", page.getStringExtra("url"));
    }

    @Test
    public void laterClosesTheDialogAndItIsNotAskedAgain() throws Exception {
        launchedBefore(9, "1.1.51");
        Activity activity = Launch.launcher();
        AlertDialog dialog = rateDialog(activity);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.idleUntil(() -> true);

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A second launch on the same preferences must not bring the dialog back.
        assertNull(rateDialog(Launch.launcher()));
    }

    @Test
    public void aNewVersionStartsTheCountAgain() throws Exception {
        launchedBefore(20, "1.1.50");

        // Twenty earlier launches is past ten, yet the older stored version keeps the dialog from
        // showing.
        assertNull(rateDialog(Launch.launcher()));
    }
}
