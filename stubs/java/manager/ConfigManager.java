// Stand-in for the embedded outside SDK's config manager (app/sdk): starting it does nothing.
package manager;

import android.content.Context;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
