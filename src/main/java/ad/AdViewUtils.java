/*
 * Stateless helpers that ad views share: fade animations, per-preset dimensions, visibility tests,
 * detaching views from their parents, and building element views, backgrounds and layout params
 * from model configs. Every method is static and the class is abstract, so it is used through the
 * class name only. Several methods switch on enum ordinals, so reordering those enums changes
 * which branch a value takes.
 */
package ad;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.Map;

import ad.cache.ActiveCreative;
import layout.ElementType;
import render.FrameSize;
import render.RenderElement;
import resource.ImageLoader;
import model.AdFieldValue;
import model.ElementAnimation;
import model.ElementConfig;
import model.LayoutSizes;
import model.MovieSize;
import model.Position;
import model.TextElement;
import model.ViewMode;

public abstract class AdViewUtils {


    /**
     * Fades the view from opaque to transparent over 100 ms, optionally after holding it opaque
     * for delay ms. The main-looper handler is passed to both listeners so their follow-up work
     * runs on the UI thread.
     */
    public static void fadeOut(final View v, final int delay) {
        final int fadeOutDurationMs = 100;
        final Handler handler = new Handler(Looper.getMainLooper());

        // IconResources.reset runs on the view before any new animation is started on it.
        IconResources.reset(v);
        final AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(fadeOutDurationMs);
        fadeOut.setAnimationListener(new ViewAnimationListener(handler, v));
        // A zero delay starts the fade right away; any other value plays the opaque hold first.
        if (delay == 0) {
            v.startAnimation(fadeOut);
        } else {
            // keep the view fully visible for |delay| ms, then start the fade out
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 1f);
            alphaAnimation.setDuration(delay);
            // The hold's listener is handed fadeOut, the animation meant to follow once the hold
            // ends.
            alphaAnimation.setAnimationListener(new AnimationLoopListener(handler, v, fadeOut));
            v.startAnimation(alphaAnimation);
        }
    }

    /**
     * Divides the layout's margin width by the creative's movie width in double arithmetic, so 640
     * / 320 gives 2.0 rather than an integer quotient; a movie width of 0 yields infinity or NaN
     * rather than an exception.
     */
    public static double getAspectRatio(final ActiveCreative adSize, final AdLayout adLayout) {
        return (double) adLayout.margins.width / adSize.creative.movieSize.width;
    }

    /**
     * Presets at ordinals 0 and 2 get 50, those at 1 and 3 get 100; any other preset throws
     * IllegalArgumentException, so callers must pass only these four presets.
     */
    public static int getSkipButtonSize(final MovieSize movieSize) {
        switch (movieSize.preset.ordinal()) {
            case 0:
            case 2:
                return 50;
            case 1:
            case 3:
                return 100;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
        }
    }

    /**
     * Same ordinal grouping as getSkipButtonSize: 10 for ordinals 0 and 2, 20 for 1 and 3, and an
     * IllegalArgumentException for the rest.
     */
    public static int getTopMargin(final MovieSize movieSize) {
        switch (movieSize.preset.ordinal()) {
            case 0:
            case 2:
                return 10;
            case 1:
            case 3:
                return 20;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
        }
    }

    /**
     * Same grouping again: 15 for ordinals 0 and 2, 30 for 1 and 3, and an exception for any other
     * preset.
     */
    public static int getProgressBarHeight(final MovieSize movieSize) {
        switch (movieSize.preset.ordinal()) {
            case 0:
            case 2:
                return 15;
            case 1:
            case 3:
                return 30;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
        }
    }

    /**
     * True as soon as one element's content type is HTML; an empty element list gives false.
     */
    public static boolean containsHtml(FrameSize frame) {
        for (RenderElement item: frame.elements) {
            if (item.content.type == ElementType.HTML)
                return true;
        }
        return false;
    }

    /**
     * A threshold of zero or below means any visible part counts. Otherwise the threshold is
     * capped at 0.99, so a threshold of 1.0 is met by a ratio of 0.99, while 0.5 needs a ratio of
     * at least 0.5.
     */
    public static boolean isVisibleEnough(double visibilityRatio, double threshold) {
        if (threshold <= 0)
            return visibilityRatio > 0;
        else
            return visibilityRatio >= Math.min(threshold, 0.99);
    }

    /**
     * Null views and views whose parent is absent or not a ViewGroup are ignored, so the call can
     * be repeated on an already detached view.
     */
    public static void removeFromParent(final View view) {
        if (view == null)
            return;
        final ViewParent parent = view.getParent();
        if (parent == null || !(parent instanceof ViewGroup))
            return;

        final ViewGroup parentViewGroup = (ViewGroup) parent;
        parentViewGroup.removeView(view);
    }

    /**
     * Each view is reset and detached first; the collection is cleared only after the loop, so it
     * is not changed while being iterated, and it must be a mutable collection.
     */
    public static void detachAll(final Collection<View> views) {
        for (View view : views) {
            IconResources.reset(view);
            removeFromParent(view);
        }

        views.clear();
    }

    /**
     * Only the view mode at ordinal 1 does anything beyond the IconResources reset; a view missing
     * from viewModes, or in any other mode, is left as it is.
     */
    public static void showView(final Map<View, ViewMode> viewModes, final View view, final FrameLayout layout, final ElementAnimation elementAnimation) {
        if (view == null) return;
        IconResources.reset(view);
        final ViewMode viewMode = viewModes.get(view);
        if (viewMode == null)
            return;

        switch (viewMode.ordinal()) {
            case 1:
                // The view is added and faded in over 100 ms only if it has no parent yet, so
                // repeated calls do not add it twice.
                if (view.getParent() == null) {
                    layout.addView(view);
                    final Animation fadeIn = IconResources.fadeInAnimation(100L);
                    view.startAnimation(fadeIn);
                }
                // A set animation duration is passed to fadeOut as its delay, so the element stays
                // opaque for that many milliseconds and then fades.
                if (elementAnimation != null && elementAnimation.duration != null) {
                    AdViewUtils.fadeOut(
                            view,
                            elementAnimation.duration);
                }
                break;
        }
    }

    /**
     * Width times height in pixels; a rectangle with right < left or bottom < top gives a negative
     * area.
     */
    public static int getArea(final Rect rect) {
        return (rect.right - rect.left) * (rect.bottom - rect.top);
    }

    /**
     * View.getZ is the view's elevation plus its translationZ.
     */
    public static float getElevation(final View button) {
        return button.getZ();
    }

    /**
     * Position ordinals 1 to 9 map to the corner, edge-centre and centre gravities; ordinal 0 and
     * any other ordinal leave params.gravity untouched.
     */
    public static void setGravityFromPosition(final FrameLayout.LayoutParams params, final Position position) {
        switch (position.ordinal()) {
            case 1:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case 2:
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
            case 3:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 4:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case 5:
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            case 6:
                params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case 7:
                params.gravity = Gravity.CENTER;
                break;
            case 8:
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case 9:
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                break;
        }
    }

    /**
     * Solid fill in the given color with a 5-pixel corner radius.
     */
    public static GradientDrawable createRoundedBackground(final int backgroundColor) {
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(backgroundColor);
        gradientDrawable.setCornerRadius(5);
        return gradientDrawable;
    }

    // returns null if the element has no content for its type
    public static View createViewForElement(final Context context, final ImageLoader imageLoader, final ElementConfig element) {
        // Type ordinal 0 builds a text view, ordinal 1 an image view through the image loader, and
        // any other type gives null.
        switch (element.type.ordinal()) {
            case 0: {
                final TextElement text = element.text;
                if (text == null)
                    return null;
                final TextView textView = new TextView(context);
                textView.setText(text.text);
                textView.setTextColor(parseColorOrDefault(text.textColor));
                final GradientDrawable gradientDrawable = createRoundedBackground(parseColorOrDefault(text.backgroundColor));
                // The 1-pixel border reuses the text color, so the text and its outline always
                // match.
                gradientDrawable.setStroke(1, parseColorOrDefault(text.textColor));
                textView.setBackgroundDrawable(gradientDrawable);
                textView.setGravity(Gravity.CENTER);
                return textView;
            }

            case 1: {
                final AdFieldValue image = element.image;
                if (image == null)
                    return null;
                // The returned view is whatever the loader produces for the image field value.
                return imageLoader.load(context, image);
            }

            default:
                return null;
        }
    }

    /**
     * Width is a fraction of the screen width, truncated to int; height is that truncated width
     * times the orientation's height ratio. For example portraitWidth 0.5 on a 1080-pixel screen
     * gives 540, and a height ratio of 0.5625 gives 303.75, truncated to 303.
     */
    public static FrameLayout.LayoutParams createLayoutParams(final Orientation orientation, final LayoutSizes layoutSizes, final int screenWidth) {
        final int width;
        final double widthRatio;
        final double heightRatio;
        // Any orientation other than PORTRAIT uses the landscape sizes.
        if (orientation == Orientation.PORTRAIT) {
            // portrait orientation
            width = (int) (layoutSizes.portraitWidth * screenWidth);
            widthRatio = width;
            heightRatio = layoutSizes.portraitHeightRatio;
        } else {
            // landscape orientation
            width = (int) (layoutSizes.landscapeWidth * screenWidth);
            widthRatio = width;
            heightRatio = layoutSizes.landscapeHeightRatio;
        }
        final int height = (int) (widthRatio * heightRatio);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        return params;
    }

    /**
     * A leading '#' is added when missing, so "FF0000" and "#FF0000" parse the same; any failure,
     * including an unparsable or null string, falls back to black.
     */
    public static int parseColorOrDefault(final String colorString) {
        try {
            return Color.parseColor(colorString.startsWith("#") ? colorString : "#" + colorString);
        } catch (Throwable e) {
            return Color.BLACK;
        }
    }

    public static boolean isViewVisible(final Context context, final View view) {
        // all necessary conditions for visibility:
        // - not invisible or gone
        // - screen is on
        // - is not locked
        // - ancestors are not hidden
        // - alpha of the view and all of its ancestors is > 0

        if (!view.isShown())
            return false;

        // The cheap view check runs first; the screen and keyguard queries to system services
        // follow.
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn())
            return false;

        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode())
            return false;

        // The window check catches a view whose own flags are visible while its window is hidden.
        if (view.getWindowVisibility() != View.VISIBLE)
            return false;

        // The walk climbs parents while they are Views and stops at the first parent that is not,
        // so only alphas inside the view hierarchy are checked; a zero alpha anywhere up the chain
        // makes the view count as invisible.
        Object current = view;
        while (current != null && (current instanceof View)) {
            final View v = (View) current;
            if (v.getAlpha() <= 0)
                return false;
            current = v.getParent();
        }
        return true;
    }
}
