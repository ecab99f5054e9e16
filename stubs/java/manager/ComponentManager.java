// Stand-in for the embedded outside SDK's component manager (app/sdk): starting it does nothing.
package manager;

import android.content.Context;

public class ComponentManager {
    private static final ComponentManager INSTANCE = new ComponentManager();

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
