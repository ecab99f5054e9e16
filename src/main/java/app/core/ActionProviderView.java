/*
 * Supplies a custom action view for a menu item. Callers set the icon, title, click listener and
 * compact flag through chained setters. Then onCreateActionView inflates a layout, fills it from
 * those fields, and dims the icon and title while a touch is held. The setters only store values,
 * so they must run before the view is created; later changes do not reach a view that is already
 * inflated.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ActionProvider;

import jp.veldalix.monst.R;

public class ActionProviderView extends ActionProvider
{
    /**
     * Zero from the constructor and never changed by any setter here, so onCreateActionView falls
     * back to one of its two built-in layouts.
     */
    int layoutResId;
    boolean compact;
    int iconRes;
    String title;
    int titleRes;

    LinearLayout container;
    ImageView iconView;
    TextView titleView;
    View.OnClickListener clickListener;

    public ActionProviderView(Context context)
    {
        super(context);
        layoutResId = 0;
        compact = true;
    }

    @Override
    public View onCreateActionView()
    {

        int layout = getLayoutResId();
        // A non-positive id means no custom layout; compact picks the first fixed layout id,
        // otherwise the second.
        if (layout <= 0)
        {
            if (isCompact())
            {
                layout = 2131427426;
            }
            else
            {
                layout = 2131427427;
            }
        }

        // getContext() must be an Activity here, or the cast throws ClassCastException.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        container = (LinearLayout) inflater.inflate(layout, null);

        container.setClickable(true);

        // The layout must contain a title view, since it is used without a null check; the icon
        // view is optional.
        titleView = container.findViewById(R.id.title);
        titleView.setText(title);

        iconView = container.findViewById(R.id.icon);
        if (iconView != null)
        {
            iconView.setImageResource(iconRes);
        }

        container.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (iconView != null)
                    {
                        iconView.setAlpha(0.2f);
                    }
                    titleView.setAlpha(0.2f);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    if (iconView != null)
                    {
                        iconView.setAlpha(1f);
                    }
                    titleView.setAlpha(1f);
                }
                // Returning false leaves the event unconsumed, so the click listener set below
                // still fires.
                return false;
            }
        });
        container.setOnClickListener(clickListener);

        return container;
    }

    @Override
    public boolean onPerformDefaultAction() {
        return super.onPerformDefaultAction();
    }

    public int getLayoutResId()
    {
        return layoutResId;
    }

    public boolean isCompact()
    {
        return compact;
    }

    public ActionProviderView setIconResource(int resource)
    {
        iconRes = resource;
        return this;
    }

    public ActionProviderView setTitleResource(int res)
    {
        titleRes = res;
        title = getContext().getString(titleRes);
        return this;
    }

    public ActionProviderView setClickListener(View.OnClickListener listener)
    {
        clickListener = listener;
        return this;
    }

    public ActionProviderView setCompact(boolean compact)
    {
        this.compact = compact;
        return this;
    }
}
