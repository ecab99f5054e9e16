// Stand-in for the embedded outside SDK's registry (app/sdk): starting it does nothing.
package util;

import android.content.Context;

public class Registry {
    public static void init(Context context) {
    }
}
