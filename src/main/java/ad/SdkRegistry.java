/*
 * A process-wide singleton whose sdk field is assigned from outside this class. Being volatile,
 * the assignment becomes visible to other threads reading it here.
 */
package ad;

import ad.cache.IntentContext;

import model.Ad;

/**
 * Holds the SDK's components once the host app has initialised the SDK.
 */
public class SdkRegistry {
    private static final SdkRegistry instance = new SdkRegistry();

    public volatile AdSdk sdk;

    public static SdkRegistry getInstance() {
        return instance;
    }

    /**
     * Sound is on unless the user turned it off.
     */
    public boolean isSoundEnabled() {
        AudioSettings settings = sdk.userConfig.get();
        // A missing user config also counts as sound on; only DISABLED turns it off.
        return settings == null || settings.soundMode != Ad.SoundMode.DISABLED;
    }

    /**
     * Opens a clicked ad's target from the context the ad was made with.
     */
    public void sendIntent(String url, IntentContext intentContext) {
        intentContext.context.startActivity(intentContext.intent);
    }
}
