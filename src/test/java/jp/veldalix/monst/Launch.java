/*
 * Holds the helpers the tests share. They point the app at a new local server, start the launcher
 * activity named in the manifest, run the main looper until a condition holds, and collect the
 * texts on screen. pointAppAtNewServer must run before launcher, because the application reads the
 * server setting in onCreate.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, against the app server stand-in: the debug server setting
 * is saved, and the application starts again to read it, as after the debug server switch.
 */
public final class Launch {
    private Launch() {
    }

    public static AppServer pointAppAtNewServer() {
        AppServer server = AppServer.start();
        App app = (App) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before onCreate on the next line
        // reads it.
        app.getSharedPreferences("jp.veldalix.monst.debug", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl()).commit();
        // onCreate is called a second time on the existing application instance, so it picks up
        // the new server address.
        app.onCreate();
        return server;
    }

    /** Resolves the manifest's launcher activity and takes it through create, start and resume. */
    public static Activity launcher() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager's view of the manifest. asSubclass throws if
        // the named class is not an Activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, letting other threads work between runs, until done or 10 s. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 000 ms of wall-clock time from the call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs everything that is due on the main looper. The condition is then checked
            // once per pass, so an always-true supplier returns after a single pass, which is how
            // the tests run the queue once.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                // Timing out returns false instead of throwing, and callers that need the
                // condition wrap the call in assertTrue.
                return false;
            }
            // The 20 ms sleep gives network and worker threads time to post their results before
            // the next pass.
            Thread.sleep(20);
        }
    }

    /** The texts of the views that are shown on the screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown, or is wholly clipped off screen, is skipped together with all
        // its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out. The walk is depth first with a parent before its children,
        // which gives the layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
