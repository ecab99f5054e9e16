/*
 * Test helper for reaching the recruit list tab and reading its rows. open launches the app
 * through Launch.launcher and taps the third tab. shows and row see only rows the RecyclerView has
 * laid out, and advance moves the main looper's clock on.
 */
package jp.veldalix.monst;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The recruit list tab as a user reaches it: the app from its launcher, then the tab. */
final class RecruitTab {
    private RecruitTab() {
    }

    static MainActivity open() throws Exception {
        MainActivity activity = (MainActivity) Launch.launcher();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).getCustomView().performClick();
        return activity;
    }

    static boolean shows(MainActivity activity, String text) {
        return Launch.visibleTexts(activity.findViewById(R.id.recruit_recycler_view)).contains(text);
    }

    /** The shown row of the recruitment for the quest, or null. */
    static View row(MainActivity activity, String questName) {
        RecyclerView list = activity.findViewById(R.id.recruit_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.quest_name);
            // Rows without a quest_name view, such as the ad or message rows, are skipped;
            // contentEquals compares against the CharSequence directly.
            if (name != null && questName.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
