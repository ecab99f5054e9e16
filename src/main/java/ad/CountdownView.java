/*
 * Shows a countdown as a circular progress view with a centered label of whole seconds remaining.
 * onDimensionsChanged takes a position and a duration in milliseconds, updates the label and the
 * progress view's progress and max, and redraws. onSizeChanged rescales the label text to the
 * view's height, using a factor chosen once from the duration at construction.
 */
package ad;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import layout.CountdownSpec;

public class CountdownView extends FrameLayout implements DimensionListener {
    public final CircleProgressView progressView;
    public final TextView label;
    public final float textScale;

    public CountdownView(Context context, CountdownSpec adTextDesign, int durationInMilliseconds) {
        super(context);
        progressView = new CircleProgressView(context, adTextDesign);
        addView(progressView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label = new TextView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * 0.80f);
        label.setTextColor(AdViewUtils.parseColorOrDefault(adTextDesign.textColor));
        label.setSingleLine();
        addView(label, layoutParams);

        // Smaller text for durations that show more digits.
        if (durationInMilliseconds >= 100000) {
            textScale = 0.50f;
        } else if (durationInMilliseconds >= 10000) {
            textScale = 0.65f;
        } else {
            textScale = 0.80f;
        }
    }

    @Override public void onDimensionsChanged(int position, int duration) {
        // Integer division truncates, so position 2500 of duration 10000 leaves 7500 ms and shows
        // 7.
        label.setText(String.format(Locale.ENGLISH, "%d", (duration - position) / 1000));
        progressView.progress = position;
        progressView.max = duration;
        progressView.invalidate();
        invalidate();
    }

    @Override public void onSizeChanged(int newW, int newH, int oldW, int oldH) {
        super.onSizeChanged(newW, newH, oldW, oldH);
        try {
            // Text height follows the view height: a 100 px tall view with scale 0.65 gets 65 px
            // text.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * textScale);
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }
}
