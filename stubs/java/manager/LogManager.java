// Stand-in for the embedded outside SDK's log manager (app/sdk): starting it does nothing.
package manager;

import android.content.Context;

public class LogManager {
    private static final LogManager INSTANCE = new LogManager();

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
