/*
 * One static call sends a GET for the announcement list with an empty query map. The OkHttp
 * callback parses the body with Gson into the nested beans and, only when at least one
 * announcement came back, posts to the UI thread. There show joins them into one message and opens
 * an AlertDialog with an OK button. No state is kept between calls.
 */
package jp.veldalix.monst;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import app.core.ApiClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Fetches the announcements from the app server and shows them in one dialog. Failures are silent.
 */
public abstract class AnnouncementDialog {

    /**
     * Gson fills these fields by name, so the body must be an object whose "announcements" array
     * holds objects with "title" and "message".
     */
    private static class AnnouncementsBean {
        private List<AnnouncementBean> announcements;
    }

    private static class AnnouncementBean {
        private String title;
        private String message;
    }

    public static void fetchAnnouncements(final Activity activity) {
        ApiClient.getInstance().get("/api/v1/app/monst/announcements", new HashMap(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status ends the call with no dialog.
                if (!response.isSuccessful()) {
                    return;
                }
                try {
                    // Gson returns null for an empty body, which the null check below covers.
                    final AnnouncementsBean bean = new Gson().fromJson(response.body().string(), AnnouncementsBean.class);
                    if (bean != null && bean.announcements != null && !bean.announcements.isEmpty()) {
                        // The callback runs on an OkHttp worker thread, and the dialog must be
                        // built on the UI thread.
                        activity.runOnUiThread(() -> show(activity, bean.announcements));
                    }
                } catch (JsonParseException e) {
                    // an unreadable body shows nothing
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    // Each announcement is its title, then its message, separated from the next by a blank line.
    private static void show(Activity activity, List<AnnouncementBean> announcements) {
        // The request may finish after the user has left the activity, and a dialog cannot be
        // shown on a finishing or destroyed one.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (AnnouncementBean announcement : announcements) {
            // The separator is added only once text is non-empty, so two announcements give
            // "T1\nM1\n\nT2\nM2"; a null title or message is appended as "null".
            text.append(text.length() > 0 ? "\n\n" : "").append(announcement.title).append("\n").append(announcement.message);
        }
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
