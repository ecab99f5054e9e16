/*
 * Consumes every long click by returning true, so no further long-click handling runs.
 */
package ad;

import android.view.View;

import com.five_corp.ad.FiveAdInFeed;

public class FeedLongClickBlocker implements View.OnLongClickListener {
    public FeedLongClickBlocker(FiveAdInFeed fiveAdInFeed) {
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
