package jp.veldalix.monst;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Tab labels and titles in tab order: home, article, recruit, help.
    private static final int[] LABELS = {2131820853, 2131820855, 2131820854, 2131820856};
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
            TextView label = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_item_text);
            assertEquals(activity.getString(LABELS[i]), label.getText().toString());
        }
        assertEquals(activity.getString(TITLES[0]), activity.getTitle().toString());
    }

    @Test
    public void selectingATabChangesTheTitle() throws Exception {
        Activity activity = Launch.launcher();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);

        for (int i : new int[] {3, 2, 1, 0}) {
            tabs.getTabAt(i).getCustomView().performClick();
            Launch.idleUntil(() -> true);
            assertEquals(i, tabs.getSelectedTabPosition());
            assertEquals(activity.getString(TITLES[i]), activity.getTitle().toString());
        }
    }
}
