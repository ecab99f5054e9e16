/*
 * Radio button that shifts the canvas so that its left compound drawable and its text are centered
 * together.
 */
package jp.veldalix.monst.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * RadioButton with center align
 */
public class CenterRadioButton extends AppCompatRadioButton {
  public CenterRadioButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Drawable[] drawables = getCompoundDrawables();
    if (drawables != null && drawables.length > 0) {
      Drawable drawable = drawables[0];
      if (drawable != null) {
        // Example: width 300, text 100, drawable 48 and padding 12 give a total of 160, which
        // shifts the drawing by (300 - 160) / 2 = 70 px.
        float bodyWidth = getPaint().measureText(getText().toString());
        int padding = getCompoundDrawablePadding();
        float totalWidth = bodyWidth + drawable.getIntrinsicWidth() + padding;
        float translateLeft = (getWidth() - totalWidth) / 2f;
        canvas.translate(translateLeft, 0f);
      }
    }
    // The translation is applied before the superclass draws, so everything it paints moves. With
    // no left drawable, nothing is shifted.
    super.onDraw(canvas);
  }
}
