package jp.veldalix.monst;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.core.BaseFragment;

/**
 * Recruit list tab. For now it shows an empty page.
 */
public class RecruitListFragment extends BaseFragment {
    /**
     * Implemented by the host activity, so this tab can send the user back to the home tab.
     */
    public interface HomeTabSelector {
        void selectHomeTab();
    }

    @Override
    protected void onHidden() {
    }

    @Override
    protected void onShown() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
