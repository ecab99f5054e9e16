/*
 * Turns a loaded creative into a displayed custom-layout ad. The constructor copies shared
 * collaborators from the SDK object and builds an AdPlayer around the same element container that
 * later renders the content. When onAdLoaded fires, the slot's layout config is looked up, an
 * AdViewBase is created, and HTML callbacks and element-click handlers are wired so user actions
 * reach the player. The renderer then receives the view, listeners and content, and the player
 * receives the view. scaleToAspect uses the content size held by the renderer to derive a height
 * for a given width.
 */
package ad;

import android.content.Context;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdState;
import config.AdConfig;
import infeed.InFeedBus;
import media.LooperPool;
import model.Ad;
import render.FrameSize;
import render.RenderEvent;
import resource.CacheManager;
import resource.ImageLoader;
import util.TimeSource;

public class AdSession implements AdLoadedListener
{

    public final EventDispatch eventDispatcher;
    public final CacheManager adCache;
    public final InFeedBus beaconBus;
    public final TimeSource timeSource;
    public final TickScheduler tickScheduler;
    public final ImageLoader imageLoader;
    public final AdConfig mediaConfig;
    public final Context context;
    public final LogDelegate logDelegate;
    public final LooperPool looperPool;
    public final boolean debug;
    public final AdPlayer session;
    public final ElementContainer renderer;
    /**
     * Assigned CUSTOM_LAYOUT in the static block, which runs before any constructor, so every
     * AdPlayer built here gets that format.
     */
    public static final FiveAdFormat DEFAULT_FORMAT;

    /**
     * The webView argument serves both as this session's renderer and as the AdPlayer's view
     * container, so both work on one ElementContainer.
     */
    public AdSession(final Context context, final String accountId, final ElementContainer webView, final AdSdk sdk,
                     boolean disconnected, final boolean debug)
    {
        this.context = context;
        this.logDelegate = sdk.logDelegate;
        this.renderer = webView;
        this.beaconBus = sdk.beaconBus;
        this.eventDispatcher = sdk.eventTracker;
        this.adCache = sdk.adCache;
        this.timeSource = sdk.timeSource;
        this.tickScheduler = sdk.tickScheduler;
        this.imageLoader = sdk.imageLoader;
        this.session = new AdPlayer(context, accountId, AdSession.DEFAULT_FORMAT, webView, disconnected, sdk);
        this.mediaConfig = sdk.adCacheManager.config;
        this.looperPool = sdk.looperPool;
        this.debug = debug;
    }

    @Override
    public void onAdLoaded(final ActiveCreative ad)
    {
        // The config is resolved for this player's slot. A missing config or missing content is
        // reported to the player as an error at position 0, and no view is built.
        final Ad.AdConfig adConfig = Ad.findAdConfig(ad.creative, this.session.slotId);
        if (adConfig == null || adConfig.content == null) {
            this.session.onCommand(new DetailedError(AdErrorCode.CUSTOM_LAYOUT_CONTROLLER_NO_CONFIG), 0);
            return;
        }
        // The view is created before the listeners because both anonymous listeners capture it to
        // read the current playback position.
        AdViewBase adView = AdViewBase.create(this.context, this.logDelegate, this.eventDispatcher, this.adCache, ad, this.beaconBus, this.session,
                this.timeSource, this.tickScheduler, this.imageLoader, this.mediaConfig, this.looperPool, this.debug);
        // An HTML listener is built only when the content contains HTML; otherwise null is passed
        // to the renderer's setup.
        final HtmlInterstitialView.HtmlEventListener callback = AdViewUtils.containsHtml(adConfig.content) ? new HtmlInterstitialView.HtmlEventListener()
        {
            @Override
            public void onChoiceSelected(int choiceIndex)
            {
                AdSession.this.session.onQuestionAnswered(adView.getPlayerPosition(), choiceIndex);
            }

            @Override
            public void onFailure(final Throwable e)
            {
                AdSession.this.session.onCommand(new DetailedError(AdErrorCode.CUSTOM_LAYOUT_CONTROLLER_HTML_ERROR, null, e), adView.getPlayerPosition());
            }

            @Override
            public void onClose()
            {
                AdPlayer controller = AdSession.this.session;
                // The current player view may be absent, in which case the close is reported at
                // position 0.
                AdViewBase current = (AdViewBase) controller.playerViewRef.get();
                controller.close(current != null ? current.getPlayerPosition() : 0);
            }

            @Override
            public void onClick()
            {
                AdSession.this.session.onClick(false);
            }

            @Override
            public void onReplay()
            {
                AdSession.this.session.replay();
            }
        } : null;
        final ElementContainer.ElementClickListener listener = new ElementContainer.ElementClickListener()
        {
            @Override
            public void onElementClicked(final RenderEvent item, final int actionId)
            {
                // Dispatch depends on the declaration order of the event type enum, so reordering
                // that enum changes which action runs. Ordinal 0 and ordinals above 7 do nothing.
                switch (item.type.ordinal()) {
                    case 1: {
                        adView.toggleHidden();
                        break;
                    }
                    case 3: {
                        // Full screen opens only when no full-screen dialog exists, so a second
                        // tap while one is open is ignored.
                        if (AdSession.this.session.fullScreenDialog == null) {
                            AdSession.this.session.showFullScreen(actionId);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        AdSession.this.session.onClick(false);
                        break;
                    }
                    case 5: {
                        AdSession.this.session.replay();
                        break;
                    }
                    case 4: {
                        // Sound is toggled by inverting the player's current soundEnabled flag.
                        AdSession.this.session.setSoundPreference(!AdSession.this.session.soundEnabled.get());
                        break;
                    }
                    case 6: {
                        AdSession.this.session.close(actionId);
                        break;
                    }
                    case 7: {
                        // Open-URL events without a URL are dropped.
                        if (item.url == null) {
                            break;
                        }
                        AdSession.this.session.openUrl(item.url);
                        break;
                    }
                }
            }
        };
        // The renderer receives its view and listeners before its content, and the player gets the
        // view last.
        renderer.setup(adView, ad, callback, listener, null);
        renderer.setContent(adConfig.content);
        session.attachPlayerView(adView);
    }

    /**
     * Returns 0 unless the player is LOADED and a content size is known. Example: width 1080 and
     * content 320x180 give 1080*180/320 = 607 after integer division; multiplying first keeps the
     * fraction from being lost.
     */
    public int scaleToAspect(final int screenWidth)
    {
        FrameSize contentSize = renderer.content;
        if (this.session.getState() == FiveAdState.LOADED && contentSize != null) {
            return screenWidth * contentSize.height / contentSize.width;
        }
        return 0;
    }

    static {
        DEFAULT_FORMAT = FiveAdFormat.CUSTOM_LAYOUT;
    }
}
