/*
 * Static helpers that get Glide's request manager for a view, fragment or activity and cast it to
 * AppRequestManager; the cast throws ClassCastException unless Glide is set up to create
 * AppRequestManager instances.
 */
package app.glide;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public abstract class GlideRequests{

    public static AppRequestManager getRequestsFromView(View view) {
        return (AppRequestManager) Glide.with(view);
    }

    public static AppRequestManager getRequestsFromFragment(Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

    public static AppRequestManager getRequestsFromActivity(FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

}
