/*
 * Draws a circular progress indicator: a filled disc, then a track arc for the unfilled part and a
 * progress arc growing clockwise from the top. Each new progress and max value goes through
 * onDimensionsChanged and triggers a redraw.
 */
package ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import layout.CountdownSpec;

public class CircleProgressView extends View implements DimensionListener
{
    public final Paint progressPaint;
    public final Paint trackPaint;

    public final Paint fillPaint;
    /**
     * progress and max both start at 1, so the ring draws full and avoids dividing by zero until
     * the first update arrives.
     */
    public int progress = 1;
    
    public int max = 1;
    
    /**
     * Oval bounds, inset 5 px on every side; onSizeChanged rebuilds it from the real size.
     */
    public RectF bounds;

    public CircleProgressView(Context ctx, CountdownSpec spec)
    {
        super(ctx);
        trackPaint = new Paint();
        trackPaint.setColor(AdViewUtils.parseColorOrDefault(spec.trackColor));
        trackPaint.setStyle(Paint.Style.STROKE);
        progressPaint = new Paint();
        progressPaint.setColor(AdViewUtils.parseColorOrDefault(spec.progressColor));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(5);
        
        fillPaint = new Paint();
        fillPaint.setColor(AdViewUtils.parseColorOrDefault(spec.fillColor));
        
        bounds = new RectF(5, 5, getWidth() - 5f, getHeight() - 5f);
    }

    @Override
    public void onDimensionsChanged(int newProgress, int newMax)
    {
        progress = newProgress;
        max = newMax;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawOval(bounds, fillPaint);
        // Integer math: progress 1 of max 4 gives 90, so the track starts at the top and sweeps
        // -270 degrees counterclockwise over the part the progress arc leaves uncovered.
        canvas.drawArc(bounds, 270, -(360 - progress * 360 / max), false, trackPaint);
        // Starts at -90 (the top) and sweeps clockwise by the same share, e.g. 90 degrees for one
        // quarter.
        canvas.drawArc(bounds, -90, progress * 360 / max, false, progressPaint);
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        try
        {
            bounds = new RectF(5, 5, w - 5f, h - 5f);
            invalidate();
        }
        catch (Throwable t)
        {
            ErrorReporter.logException(t);
        }
    }
}
