/*
 * Runs under native graphics with a fixed 411 by 731 dp screen, so the saved picture has real
 * pixels and the same size each run. The server is stopped in finally even if launching or drawing
 * fails.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.AppServer;

/**
 * The README's start command: launches the app from its manifest against the app server
 * stand-in, waits for the home screen to load, prints its texts and writes its picture.
 * Run with `mvn -q test -Dtest=AppStarter` (its name keeps it out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStarter {
    @Test
    public void start() throws Exception {
        AppServer server = Launch.pointAppAtNewServer();
        try {
            System.out.println("App server stand-in: " + server.baseUrl());
            Activity activity = Launch.launcher();
            RecyclerView list = activity.findViewById(R.id.home_recycler_view);
            // An adapter alone is not enough; more than one item shows that the list has been
            // filled before its texts are read.
            Launch.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getTitle());
            for (String text : Launch.visibleTexts(root)) {
                System.out.println("  " + text);
            }
            // The bitmap takes the decor view's laid-out size, so drawing the decor view captures
            // the whole window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/home.png").getAbsoluteFile();
            // mkdirs creates the output folder on the first run; the absolute path is printed so
            // the file can be found.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png);
        } finally {
            server.stop();
        }
    }
}
