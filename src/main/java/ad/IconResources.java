/*
 * Static helpers that build the ad's overlay views: replay, close and sound buttons wired to an
 * AdController, corner layout parameters, styled text views and solid-colour bitmaps. Every button
 * comes from createButton, which sets a system drawable and a content description. The sound
 * button lives inside its own FrameLayout, and addIcons can rebuild it in place.
 */
package ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import model.Ad;

/**
 * Helpers for the ad's icons and overlays.
 */
public abstract class IconResources {
    /**
     * Stops the view's animation before it is shown or removed again.
     */
    public static void reset(View view) {
        view.clearAnimation();
    }

    public static Animation fadeInAnimation(long durationMs) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(durationMs);
        return animation;
    }

    /**
     * The replay button.
     */
    public static ImageView createTopLeftIcon(Context context, final VideoOverlayView view, final AdController controller) {
        // The tap reads the overlay's player position when it happens, not when the button is
        // made.
        ImageView icon = createButton(context, android.R.drawable.ic_menu_rotate, "Replay");
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.replayAd(view.getPlayerPosition());
            }
        });
        return icon;
    }

    /**
     * The close button.
     */
    public static ImageView createTopRightIcon(Context context, final VideoOverlayView view, final AdController controller) {
        ImageView icon = createButton(context, android.R.drawable.ic_menu_close_clear_cancel, "Close");
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.closeAd(view.getPlayerPosition());
            }
        });
        return icon;
    }

    public static FrameLayout createBottomRightIcon(Context context, AdController controller) {
        FrameLayout layout = new FrameLayout(context);
        addIcons(context, layout, controller);
        return layout;
    }

    /**
     * Puts the sound button for the controller's sound state in the layout: sound on turns it off,
     * sound off turns it on.
     */
    public static void addIcons(Context context, FrameLayout layout, AdController controller) {
        // Clearing first means a repeat call replaces the button rather than stacking a second one
        // on top.
        layout.removeAllViews();
        ImageView icon;
        // The sound state is read once, so the button shows the state as of this call until
        // addIcons runs again.
        if (controller.soundEnabled.get()) {
            icon = createButton(context, android.R.drawable.ic_lock_silent_mode_off, "Sound off");
            icon.setOnClickListener(new ClickListener(controller, layout));
        } else {
            icon = createButton(context, android.R.drawable.ic_lock_silent_mode, "Sound on");
            icon.setOnClickListener(new ControlClickListener(controller, layout));
        }
        // The button fills its FrameLayout, so the layout's own size sets the size of the button.
        layout.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * A square of size in the corner of a width by height area, slot squares in from the corner
     * along the edge.
     */
    public static FrameLayout.LayoutParams createCornerParams(Ad.AdConfig.AdCorner corner, int size, int slot, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        boolean right = corner == Ad.AdConfig.AdCorner.TOP_RIGHT || corner == Ad.AdConfig.AdCorner.BOTTOM_RIGHT;
        boolean bottom = corner == Ad.AdConfig.AdCorner.BOTTOM_LEFT || corner == Ad.AdConfig.AdCorner.BOTTOM_RIGHT;
        // For example, TOP_RIGHT with size 50, slot 1 and width 400 gives 400 - 2*50 = 300;
        // TOP_LEFT with slot 1 gives 50.
        params.leftMargin = right ? width - (slot + 1) * size : slot * size;
        // Bottom corners sit flush with the bottom edge; slot moves a square only along the
        // horizontal edge.
        params.topMargin = bottom ? height - size : 0;
        return params;
    }

    /**
     * The size of an overlay icon for a width by height area.
     */
    public static int scaleToFit(int width, int height) {
        // Integer division of the shorter side; for example, 600 by 300 gives 50, and any side
        // under 6 gives 0.
        return Math.min(width, height) / 6;
    }

    /**
     * The ad mark shown in the creative's image corner.
     */
    public static ImageView createIconView(Context context) {
        return createButton(context, android.R.drawable.ic_dialog_info, "Ad");
    }

    public static float getScale(WebView webView) {
        return webView.getScale();
    }

    private static ImageView createButton(Context context, int drawable, String label) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        icon.setContentDescription(label);
        return icon;
    }

    /**
     * Seek-bar icons: plain squares, one colour each.
     */
    public static final Bitmap customPause = solid(0xffffc107);
    /**
     * These fields are set when the class loads, and each call to solid makes a new 48 by 48
     * bitmap.
     */
    public static final Bitmap customPlay = solid(0xff4caf50);
    public static final Bitmap customReplay = solid(0xff2196f3);
    public static final Bitmap customSoundOn = solid(0xffffffff);
    public static final Bitmap customSoundOff = solid(0xff9e9e9e);
    public static final Bitmap defaultReplay = solid(0xff03a9f4);
    public static final Bitmap defaultSoundOn = solid(0xffeeeeee);
    public static final Bitmap defaultSoundOff = solid(0xff757575);

    public static Bitmap solid(int color) {
        // ARGB_8888 keeps all four channels of the colour int, alpha included.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static void applyBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * A text element's view; colours as "#RRGGBB", maxLines 0 for no limit.
     */
    public static TextView createTextView(Context context, String text, String textColor, String backgroundColor,
                                          int gravity, int textStyle, int maxLines, boolean noPadding) {
        TextView view = new TextView(context);
        view.setText(text);
        // textColor is always parsed; backgroundColor only when it is given, so null keeps the
        // view's default background.
        view.setTextColor(AdViewUtils.parseColorOrDefault(textColor));
        if (backgroundColor != null) {
            view.setBackgroundColor(AdViewUtils.parseColorOrDefault(backgroundColor));
        }
        view.setGravity(gravity);
        // textStyle is a Typeface style constant, such as Typeface.BOLD.
        view.setTypeface(Typeface.defaultFromStyle(textStyle));
        // For example, maxLines 2 cuts the text after two lines and ends it with an ellipsis; zero
        // or a negative number leaves it unlimited.
        if (maxLines > 0) {
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (noPadding) {
            // Without noPadding, the TextView keeps its default padding.
            view.setPadding(0, 0, 0, 0);
        }
        return view;
    }
}
