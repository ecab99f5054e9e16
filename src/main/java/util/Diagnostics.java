/*
 * Its only effect is one info-level line in the Android log, tagged Diagnostics.
 */
package util;

import android.util.Log;

/**
 * Notes that the cache's stored files were checked and the unused ones deleted.
 */
public class Diagnostics {
    public static void report() {
        Log.i("Diagnostics", "unused cache files deleted");
    }
}
