/*
 * Keeps a small private preferences file that counts app launches and shows a rate-this-app dialog
 * once enough launches have happened. countLaunch must be called on each launch: it bumps
 * launch_count and, whenever the stored version string differs from the one hard-coded there,
 * clears the read flag and restarts the count. maybeShowRateDialog reads the same keys and calls
 * showRateDialog once the count reaches 10. showRateDialog then sets read, so the prompt stays
 * hidden until the next version change.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import app.core.ApiClient;

// 評価表示ヘルパー
public abstract class AppRatingHelper {
    /**
     * Builds a three-button dialog. The neutral button opens the feedback page in WebViewActivity,
     * the positive one hands this app's package name to ApiClient.openStore, and the negative one
     * only dismisses.
     */
    private static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        final Resources resources = activity.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 2131886082);
        builder.setTitle(resources.getString(2131820825));
        builder.setMessage(resources.getString(2131820823));

        builder.setNeutralButton(activity.getResources().getString(2131820824), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "https://portal.example/help/show/feedback_home");
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(activity.getResources().getString(2131820821), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiClient.openStore(activity, "jp.veldalix.monst");

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(2131820822), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

        // The read flag is written as soon as the dialog is shown, not on a button press, so
        // closing it in any way still suppresses it; commit writes synchronously before returning.
        if (editor != null) {
            editor.putBoolean("read", true);
            editor.commit();
        }
    }

    public static void maybeShowRateDialog(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("jp.veldalix.monst.rater", Context.MODE_PRIVATE);

        boolean flagReaded = prefs.getBoolean("read", false);
        if (flagReaded) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Nothing here increments the count; with no countLaunch calls it stays at its default 0
        // and the dialog never appears.
        long launch_count = prefs.getLong("launch_count", 0);

        if (launch_count >= 10) {
            showRateDialog(activity, editor);
        }
    }

    public static void countLaunch(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("jp.veldalix.monst.rater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0);

        String ver = prefs.getString("version", "");
        String newver = "1.1.51";
        // An empty stored version on first run also counts as a change. Example: after 25 launches
        // on an older version the count is reset here, so this launch stores 1 and the dialog
        // becomes eligible again on the tenth launch of the new version.
        if (!newver.equals(ver))
        {
            editor.putBoolean("read", false);
            editor.putString("version", newver);
            launch_count = 0;
        }

        editor.putLong("launch_count", launch_count + 1);
        editor.commit();
    }
}
