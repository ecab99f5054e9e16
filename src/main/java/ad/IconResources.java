package ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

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
     * Seek-bar icons: plain squares, one colour each.
     */
    public static final Bitmap customPause = solid(0xffffc107);
    public static final Bitmap customPlay = solid(0xff4caf50);
    public static final Bitmap customReplay = solid(0xff2196f3);
    public static final Bitmap customSoundOn = solid(0xffffffff);
    public static final Bitmap customSoundOff = solid(0xff9e9e9e);
    public static final Bitmap defaultReplay = solid(0xff03a9f4);
    public static final Bitmap defaultSoundOn = solid(0xffeeeeee);
    public static final Bitmap defaultSoundOff = solid(0xff757575);

    public static Bitmap solid(int color) {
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
        view.setTextColor(AdViewUtils.parseColorOrDefault(textColor));
        if (backgroundColor != null) {
            view.setBackgroundColor(AdViewUtils.parseColorOrDefault(backgroundColor));
        }
        view.setGravity(gravity);
        view.setTypeface(Typeface.defaultFromStyle(textStyle));
        if (maxLines > 0) {
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (noPadding) {
            view.setPadding(0, 0, 0, 0);
        }
        return view;
    }
}
