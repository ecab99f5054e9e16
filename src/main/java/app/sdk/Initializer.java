/*
 * Runs SDK setup once, passing the context to config, logging, the registry and then components,
 * in that order. The flag is set before these calls, so if one of them throws, later calls skip
 * setup and only repeat the null check.
 */
package app.sdk;

import android.content.Context;

import manager.ComponentManager;
import manager.ConfigManager;
import manager.LogManager;

import util.Checks;
import util.Registry;

/**
 * Wraps the SDK's initialization logic
 */
public class Initializer {
    private boolean initialized;

    void initialize(final Context context) {
        Checks.checkNotNull(context, "Application Context cannot be null");
        if (!initialized) {
            initialized = true;
            ConfigManager.getInstance().init(context);
            LogManager.getInstance().init(context);
            Registry.init(context);
            ComponentManager.getInstance().init(context);
        }
    }

    boolean isInitialized() {
        return initialized;
    }
}
