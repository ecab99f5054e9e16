package app.sdk;

import android.content.Context;

/**
 * Facade class for SDK initialization
 */
public abstract class SdkFacade {

    /**
     * The initializer instance
     */
    private static Initializer initializer = new Initializer();

    /**
     * Initializes the sdk
     * @param appContext application's context
     * @return always true
     */
    public static boolean initialize(String cdn, Context appContext) {
        // A null appContext throws here, before Initializer's own null check. Only the
        // application-wide context is passed on.
        initializer.initialize(appContext.getApplicationContext());
        return true;
    }

    /**
     * Check initialization status
     * @return true if the sdk is already initialized, false otherwise
     */
    public static boolean isInitialized() {
        return initializer.isInitialized();
    }

    public static String getVersion(){
        return "1.2.16-Acmejp";
    }
}
