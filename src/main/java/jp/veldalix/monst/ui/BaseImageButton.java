/*
 * Image button that applies TintHelper's tint when inflated and masks its image light gray while
 * disabled.
 */
package jp.veldalix.monst.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import util.TintHelper;

/**
 * ImageButton with Tint Color, grayed out while disabled
 */
public class BaseImageButton extends AppCompatImageButton {

  public BaseImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyTint();
  }

  /**
   * Apply Tint Color
   */
  private void applyTint() {
    TintHelper.apply(this);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (enabled) {
      clearColorFilter();
    } else {
      // SRC_IN keeps the image's alpha but paints every visible pixel light gray, so the icon's
      // shape stays readable. Enabling clears the filter again.
      setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
    }
  }
}
