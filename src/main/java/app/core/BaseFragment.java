/*
 * Tells subclasses when the fragment becomes visible or hidden. setUserVisibleHint defers onShown
 * until the main message queue is idle, but calls onHidden at once, and tracks contentReady and an
 * interactive flag along the way. It also starts activities, optionally with a slide transition,
 * through the parent fragment when there is one.
 */
package app.core;

import android.content.Intent;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import jp.veldalix.monst.core.BaseAppCompatActivity;

public abstract class BaseFragment extends Fragment
{
    protected boolean contentReady;
    /**
     * Starts true and is cleared after the first deferred onShown; only setInteractive changes it.
     */
    private boolean interactive = true;

    static void setInteractive(BaseFragment fragment, boolean interactive)
    {
        fragment.interactive = interactive;
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        if (visible)
        {
            // wait until the main message queue is idle before reporting the fragment as shown
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
            {
                @Override
                public boolean queueIdle()
                {
                    // A fragment hidden again before the queue went idle is not reported as shown.
                    if (!getUserVisibleHint())
                    {
                        return false;
                    }

                    BaseFragment.this.onShown();
                    contentReady = true;

                    BaseFragment.setInteractive(BaseFragment.this, false);

                    // Returning false removes the idle handler after one run, so each visible hint
                    // triggers at most one onShown.
                    return false;
                }
            });
        }
        else
        {
            // Unlike showing, hiding is reported right away, and contentReady is cleared before
            // onHidden runs.
            contentReady = false;
            onHidden();
        }
    }

    protected abstract void onHidden();

    protected abstract void onShown();

    public boolean allowTouch(MotionEvent event)
    {
        return true;
    }

    public boolean isInteractive()
    {
        return interactive;
    }

    public void startActivityWithTransition(Intent intent, int requestCode, Integer transAnimType)
    {
        // With a null transAnimType, the activity starts with the default transition.
        if (transAnimType != null)
        {
            intent.putExtra(BaseAppCompatActivity.KEY_TRANS_ANIM_TYPE, transAnimType);
            Fragment parent = getParentFragment();
            // When getParentFragment() returns a fragment, that fragment starts the activity and
            // receives the result.
            if (parent != null)
            {
                parent.startActivityForResult(intent, requestCode);
            }
            else
            {
                startActivityForResult(intent, requestCode);
            }

            // The override runs after the start call, as overridePendingTransition requires. The
            // two known types pick fixed enter and exit animation ids; any other value keeps the
            // default animation.
            switch (transAnimType)
            {
                case BaseAppCompatActivity.ANIM_SLIDE_IN_RIGHT:
                    getActivity().overridePendingTransition(2130837543, 2130837546);
                    break;
                case BaseAppCompatActivity.ANIM_SLIDE_IN_BOTTOM:
                    getActivity().overridePendingTransition(2130837544, 2130837507);
                    break;
            }
        }
        else
        {
            Fragment parent = getParentFragment();
            (parent != null ? parent : this).startActivityForResult(intent, requestCode);
        }
    }
}
