/*
 * Lays out a creative's elements as child views, scaling each from the content's design size to
 * the container's measured size. setup installs the touch handling and setContent swaps in a new
 * layout and drops cached views. onMeasure and onDimensionsChanged then call layoutElements, which
 * builds or reuses a view per element, detaches those whose conditions fail and places the rest by
 * proportional margins. Taps are hit-tested against the content's click areas with the same
 * scaling, and the highest zOrder wins. When nothing is hit, the tap goes to emptyClickListener.
 * Element visibility and taps depend on the player's position, completion, sound and playback
 * state.
 */
package ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ad.cache.ActiveCreative;
import html.HtmlContent;
import layout.Conditions;
import layout.CropRect;
import layout.ElementType;
import layout.IconStrip;
import layout.ImageSequence;
import layout.MovieElement;
import layout.TextDetails;
import model.AdFieldValue;
import render.FrameSize;
import render.RenderElement;
import render.RenderEvent;
import resource.CacheManager;
import resource.ImageLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ElementContainer extends FrameLayout implements DimensionListener
{
    /**
     * Holds the creative whose duration is handed to countdown views.
     */
    public ActiveCreative resources;
    /**
     * The movie view, which is also the source of position, completion, sound and playback state;
     * while null, every condition fails and taps are ignored.
     */
    public AdViewBase player;
    /**
     * The expected size of the layout
     */
    public FrameSize content;
    /**
     * Called when a tap lands on no click area that passes its conditions.
     */
    public LayoutHost emptyClickListener;
    public SwipeDismissListener.DismissCallback touchCallback;
    public HtmlInterstitialView.HtmlEventListener htmlClickCallback;
    /**
     * Last measure specs passed to onMeasure
     */
    public int lastHeightSpec, lastWidthSpec;
    /**
     * Views created for the elements, reused across layouts
     */
    public final HashMap viewCache = new HashMap();
    /**
     * Loader passed to HTML elements so their content can be loaded.
     */
    public final CacheManager mediaLoader;
    /**
     * Loads the image views for icon and icon strip elements and backs split screen views.
     */
    public final ImageLoader imageCache;
    public final Handler mainHandler;
    public final Context context;

    /**
     * Receives the tapped click area together with the player position at the moment of the tap.
     */
    interface ElementClickListener
    {
        void onElementClicked(RenderEvent element, int position);
    }

    public ElementContainer(Context ctx, AdSdk sdk)
    {
        super(ctx);
        context = ctx;
        mainHandler = new Handler(Looper.getMainLooper());
        mediaLoader = sdk.adCache;
        imageCache = sdk.imageLoader;
    }

    /**
     * Needs to be called before taps can be handled, since it installs the touch listener that
     * does the hit testing.
     */
    public void setup(
        AdViewBase player, ActiveCreative resources,
        HtmlInterstitialView.HtmlEventListener htmlClickCallback,
        final ElementClickListener clickListener,
        SwipeDismissListener.DismissCallback touchCallback)
    {
        getParent();
        this.player = player;
        this.resources = resources;
        this.htmlClickCallback = htmlClickCallback;
        this.touchCallback = touchCallback;
        // Makes the container clickable so it receives the click half of a touch.
        setClickable(true);
        SwipeDismissListener.SwipeListener swipeListener = new SwipeDismissListener.SwipeListener(){
            // Only the tap's position matters, which onClick is given.
            @Override public void onTap(Object o)
            {
            }
            // Uses the current coordinates reported at the tap, measured in this view's pixels,
            // for the hit test.
            @Override public void onClick(View v, Object o, float origX, float origY, float curX, float curY)
            {
                if (content != null && ElementContainer.this.player != null)
                {
                    int playerPosition = ElementContainer.this.player.getPlayerPosition();
                    // Hit-tests against the click areas and not the drawn elements, so only areas
                    // declared clickable react.
                    RenderEvent evt = findTappedElement(playerPosition, content.clickAreas, curX, curY);
                    if (evt != null)
                    {
                        clickListener.onElementClicked(evt, playerPosition);
                        return;
                    }
                    // A tap outside every active click area falls back to the empty click handler,
                    // if one is set.
                    if (emptyClickListener != null)
                    {
                        emptyClickListener.handleClick();
                    }
                }
            }
        };
        // The same listener handles swipe-to-dismiss through touchCallback and tap detection
        // through swipeListener.
        SwipeDismissListener dismissLstn = new SwipeDismissListener(this, null, swipeListener, this.touchCallback);
        setOnTouchListener(dismissLstn);
        // Fully transparent background, so whatever lies beneath shows through the gaps between
        // elements.
        setBackgroundColor(0x0);
    }

    public void setContent(FrameSize content)
    {
        isInLayout();
        this.content = content;
        if (player != null)
        {
            // Crops the player to the first movie element that has movie details; with no such
            // element the crop rect is null.
            player.setCropRect(findMovieSource(content));
        }
        // Detaches and forgets every cached view so the next layoutElements pass rebuilds views
        // for the new content.
        for (Iterator it = viewCache.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) it.next();
            AdViewUtils.removeFromParent((View) entry.getValue());
        }
        viewCache.clear();
    }

    /**
     * Returns the topmost click area that contains the given coordinates
     */
    public RenderEvent findTappedElement(int position, List<RenderEvent> sortedElements, float offsetX, float offsetY)
    {
        if (content == null || player == null)
        {
            return null;
        }
        double scaleWidth = getWidth() / (double)content.width;
        double scaleHeight = getHeight() / (double)content.height;
        RenderEvent bestTarget = null;
        for (Iterator it2 = sortedElements.iterator(); it2.hasNext(); )
        {
            RenderEvent evt = (RenderEvent) it2.next();
            if (evt.conditions != null && !passesConditions(position, evt.conditions))
            {
                continue;
            }
            if (scaleWidth * evt.x <= offsetX && offsetX <= (evt.x + evt.width) * scaleWidth &&
                scaleHeight * evt.y <= offsetY && offsetY <= (evt.y + evt.height) * scaleHeight)
            {
                if (bestTarget == null || bestTarget.zOrder < evt.zOrder)
                {
                    bestTarget = evt;
                }
            }
        }
        return bestTarget;
    }

    /**
     * Returns the crop rect of the first movie element that has one
     */
    public final CropRect findMovieSource(FrameSize content)
    {
        for (Iterator it2 = content.elements.iterator(); it2.hasNext(); )
        {
            RenderElement item = (RenderElement) it2.next();
            if (item.content.type == ElementType.MOVIE)
            {
                if (item.content.movie == null)
                {
                    continue;
                }
                MovieElement movie = item.content.movie;
                return movie.cropRect;
            }
        }
        return null;
    }

    /**
     * Returns early when there is no content or the size is still zero, as before the first
     * measure.
     */
    public final void layoutElements(int playerPosition, int parentWidth, int parentHeight)
    {
        if (content == null || parentWidth == 0 || parentHeight == 0)
        {
            return;
        }
        // Ascending zOrder, so views added later sit on top of earlier ones.
        Collections.sort(content.elements, new Comparator() {
            @Override public int compare(Object p1, Object p2)
            {
                RenderElement x = (RenderElement) p1;
                RenderElement y = (RenderElement) p2;
                return x.zOrder - y.zOrder;
            }
        });
        // elementNr counts only the views placed in this pass. Once a reused view's child index
        // differs from that count, it and every later reused view are brought to front, which
        // restores the sorted stacking order.
        boolean fixZorder = false;
        int elementNr = 0;
        for (Iterator it2 = content.elements.iterator(); it2.hasNext(); )
        {
            RenderElement element = (RenderElement) it2.next();
            // Views are cached per element object, so they survive between passes until setContent
            // clears the cache.
            View cachedView = (View) viewCache.get(element);
            if (element.conditions != null && !passesConditions(playerPosition, element.conditions))
            {
                // A failing element's view is detached but stays cached, so it can come back
                // without being rebuilt, and it does not count towards elementNr.
                AdViewUtils.removeFromParent(cachedView);
                continue;
            }
            if (cachedView == null)
            {
                // Selects the view by the enum ordinal, so the cases follow the declaration order
                // of ElementType noted beside each case.
                switch (element.content.type.ordinal())
                {
                    case 0: // text
                        if (element.content.text == null)
                        {
                            break;
                        }
                        TextDetails details = element.content.text;
                        String text = details.text;
                        text = text.replace("<br>", "\n");
                        int gravity;
                        // Alignment ordinal 0 centres, 1 starts and 2 ends; any other value
                        // throws.
                        switch (details.alignment.ordinal())
                        {
                            case 0:
                                gravity = Gravity.CENTER;
                                break;
                            case 1:
                                gravity = Gravity.START;
                                break;
                            case 2:
                                gravity = Gravity.END;
                                break;
                            default:
                                throw new RuntimeException("Unsupported gravity " + details.alignment);
                        }
                        cachedView = IconResources.createTextView(context,
                            text, details.textColor, details.backgroundColor,
                            gravity, details.textStyle, details.maxLines, details.padding == null);
                        break;
                    case 1: // icon
                        if (element.content.icon == null)
                        {
                            break;
                        }
                        AdFieldValue iconDetailsV = element.content.icon;
                        ImageView iconView = imageCache.load(context, iconDetailsV);
                        cachedView = iconView;
                        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                    case 2: // movie
                        // The player is reused as the movie's view only while it is already a
                        // child of this container; otherwise the element gets no view.
                        if (player == null || !(player.getParent() == this))
                        {
                            break;
                        }
                        cachedView = player;
                        break;
                    case 3: // html
                        if (element.content.html == null)
                        {
                            break;
                        }
                        HtmlContent info = element.content.html;
                        if (htmlClickCallback == null)
                        {
                            // The exception leaves layoutElements; when the call comes from
                            // onMeasure it is logged there.
                            throw new RuntimeException("mHtmlClickCallback must not be null");
                        }
                        final WebView webView = new WebView (context);
                        cachedView = webView;
                        HtmlInterstitialView.loadHtml(webView, mediaLoader, info, null, htmlClickCallback);
                        webView.setVerticalScrollBarEnabled(false);
                        webView.setHorizontalScrollBarEnabled(false);
                        webView.setVisibility(View.VISIBLE);
                        break;
                    case 4: // image sequence
                        if (element.content.imageSequence == null)
                        {
                            break;
                        }
                        final ImageSequence sequence = element.content.imageSequence;
                        // An empty sequence gets no view at all.
                        if (sequence.images.size() == 0)
                        {
                            break;
                        }
                        final FrameLayout sequenceContainer = new FrameLayout (context);
                        cachedView = sequenceContainer;
                        SlideshowRunnable slideshow = new SlideshowRunnable (this, sequence, sequenceContainer);
                        // Runs once right away with this container and the frame that becomes the
                        // element's view.
                        slideshow.run();
                        break;
                    case 5: // split screen
                        if (element.content.splitScreen == null)
                        {
                            break;
                        }
                        cachedView = new SplitImageView(context, imageCache, element.content.splitScreen);
                        break;
                    case 6: // countdown
                        if (element.content.countdown == null)
                        {
                            break;
                        }
                        // The countdown receives the creative's duration as well as its own spec.
                        cachedView = new CountdownView (context, element.content.countdown, resources.creative.duration);
                        break;
                    case 7: // icon strip
                        if (element.content.iconStrip == null)
                        {
                            break;
                        }
                        // A horizontally scrolling row of icons, each filling the full height at
                        // its own aspect ratio, with a 16 px gap before every icon but the first.
                        final HorizontalScrollView scroller = 
                            new HorizontalScrollView (context);
                        IconStrip strip = element.content.iconStrip;
                        cachedView = scroller;
                        String bgColor = strip.backgroundColor;
                        if (bgColor != null)
                        {
                            int bgColorParsed = AdViewUtils.parseColorOrDefault(bgColor);
                            cachedView.setBackgroundColor(bgColorParsed);
                        }
                        LinearLayout contentContainer = new LinearLayout (context);
                        contentContainer.setOrientation(LinearLayout.HORIZONTAL);
                        scroller.addView(contentContainer,
                                new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, 
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                        boolean first = true;
                        for (Iterator it3 = strip.icons.iterator(); it3.hasNext();)
                        {
                            AdFieldValue iconRes = (AdFieldValue) it3.next();
                            ImageView imageView = imageCache.load(context, iconRes);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageView.setAdjustViewBounds(true);
                            LinearLayout.LayoutParams lp =
                                    new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT);
                            if (first)
                            {
                                first = false;
                            }
                            else
                            {
                                lp.leftMargin = 16;
                            }
                            contentContainer.addView(imageView, lp);
                        }
                        break;
                    default:
                        break;
                }
                // The player is never cached, because it is not created here, so the movie case is
                // checked again on every pass.
                if (cachedView != null && element.content.type != ElementType.MOVIE)
                {
                    viewCache.put(element, cachedView);
                }
            }
            
            if (cachedView != null)
            {
                FrameLayout.LayoutParams layoutParams;
                
                // Integer scaling truncates: an element 100 wide in 320-wide content in a 640 px
                // parent gets 200 px, and one 33 wide gets 66.
                int lpWidth = (element.width * parentWidth) / content.width;
                int lpHeight = (element.height * parentHeight) / content.height;
                // Text padding and size scale by the width ratio alone, as floats, so text keeps
                // the same proportion to the width.
                if (element.content.type == ElementType.TEXT)
                {
                    TextView text = (TextView)cachedView;
                    TextDetails details = element.content.text;
                    if (details == null)
                    {
                        // This skips placement and elementNr, so the cached view keeps its earlier
                        // position.
                        continue;
                    }
                    Integer castedPadding = details.padding;
                    Float padding = castedPadding != null ? 
                        (float)castedPadding * parentWidth / content.width : null;
                    if (padding != null)
                    {
                        int paddingInt = padding.intValue();
                        text.setPadding(paddingInt, 0, paddingInt, 0);
                        int gravity;
                        switch (details.alignment.ordinal())
                        {
                            case 1:
                                gravity = Gravity.START;
                                break;
                            case 2:
                                gravity = Gravity.END;
                                break;
                            // Unlike creation, alignment values other than start or end fall back
                            // to centre here instead of throwing.
                            default:
                                gravity = Gravity.CENTER;
                        }
                        text.setGravity(gravity | Gravity.CENTER_VERTICAL);
                        // With padding the view wraps its text instead of taking the element's
                        // width, and the text is centred vertically.
                        lpWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    Integer castedTextSize = details.textSize;
                    Float textSize = castedTextSize != null ? 
                        (float)castedTextSize * parentWidth / content.width : null;
                    if (textSize != null)
                    {
                        // Sets the size in raw pixels so the already scaled value is not scaled
                        // again by screen density.
                        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }
                layoutParams = new FrameLayout.LayoutParams(lpWidth, lpHeight);
                layoutParams.leftMargin = (element.x * parentWidth) / content.width;
                layoutParams.topMargin = (element.y * parentHeight) / content.height;
                // New non-movie views are added with fresh params. The player and views already
                // attached here take the other branch, where they are only restacked when needed.
                if (element.content.type != ElementType.MOVIE &&
                    cachedView.getParent() != this)
                {
                    addView(cachedView, layoutParams);
                }
                else
                {
                    // only replace the layout params when they actually changed
                    FrameLayout.LayoutParams existingLP = 
                        (FrameLayout.LayoutParams) cachedView.getLayoutParams();
                    // Setting params requests a new layout, so this is skipped when nothing moved
                    // or resized.
                    if (layoutParams.width != existingLP.width ||
                        layoutParams.height != existingLP.height ||
                        layoutParams.leftMargin != existingLP.leftMargin ||
                        layoutParams.topMargin != existingLP.topMargin)
                    {
                        cachedView.setLayoutParams(layoutParams);
                    }
                    if (!fixZorder && indexOfChild(cachedView) != elementNr)
                    {
                        fixZorder = true;
                    }
                    if (fixZorder)
                    {
                        bringChildToFront(cachedView);
                    }
                }
                ++elementNr;
            }
        }
    }

    /**
     * @param playerPosition current position of the player
     * @param conditions conditions to check
     * @return true if all conditions are met, false otherwise
     */
    public final boolean passesConditions(int playerPosition, Conditions conditions)
    {
        if (player == null)
        {
            return false;
        }
        if (conditions.time != null)
        {
            switch (conditions.time.type.ordinal())
            {
                case 0:
                    break;
                case 1:
                    if (!player.isCompleted())
                    {
                        return false;
                    }
                    break;
                case 2:
                    if (player.isCompleted())
                    {
                        return false;
                    }
                    break;
                case 3:
                    if (conditions.time.start == null)
                    {
                        return false;
                    }
                    if (playerPosition < conditions.time.start)
                    {
                        return false;
                    }
                    if (conditions.time.end != null && conditions.time.end <= playerPosition)
                    {
                        return false;
                    }
                    break;
                case 4:
                    if (conditions.time.start == null)
                    {
                        return false;
                    }
                    if (playerPosition < conditions.time.start)
                    {
                        return false;
                    }
                    if (player.isCompleted())
                    {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
        }
        switch (conditions.sound.ordinal())
        {
            case 0:
                break;
            case 1:
                if (player.isSoundEnabled())
                {
                    return false;
                }
                break;
            case 2:
                if (!player.isSoundEnabled())
                {
                    return false;
                }
                break;
            default:
                return false;
        }
        switch (conditions.playback.ordinal())
        {
            case 0:
                break;
            case 1:
                if (!player.isPlaying())
                {
                    return false;
                }
                break;
            case 2:
                if (player.isPlaying())
                {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            // Without content or a player the touch goes to the children as usual.
            if (content == null || player == null)
            {
                return false;
            }
            int playerPosition = player.getPlayerPosition();
            RenderEvent evt = findTappedElement(playerPosition, content.clickAreas, ev.getX(), ev.getY());
            // assume it's interesting if it has a click handler
            return evt != null || touchCallback != null;
        }
        catch (Throwable all)
        {
            ErrorReporter.logException(all);
            // On error the touch is left to the children.
            return false;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try
        {
            // Layout runs again only when the measure specs change; a repeated measure with the
            // same specs keeps the current views.
            if (lastWidthSpec != widthMeasureSpec ||
                lastHeightSpec != heightMeasureSpec)
            {
                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;
                int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                // Without a player, conditions are checked at position 0, and passesConditions
                // then fails them all anyway.
                layoutElements(player != null ? player.getPlayerPosition() : 0, parentWidth, parentHeight);
            }
        }
        catch (Throwable th)
        {
            ErrorReporter.logException(th);
        }
        // Runs even if layout threw, so measurement always finishes; coming after layoutElements,
        // it also measures children added in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDimensionsChanged(int position, int max)
    {
        // Forwards the new values to every cached view that listens for them. The player is never
        // cached, so it is not among them.
        for (Iterator it = viewCache.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry next = (Map.Entry) it.next();
            if (next.getValue() instanceof DimensionListener)
            {
                ((DimensionListener)next.getValue()).onDimensionsChanged(position, max);
            }
        }
        // Lays out again so time conditions are checked against the new position; a view with no
        // size yet returns early.
        layoutElements(position, getWidth(), getHeight());
    }
}
