/*
 * ViewPager with a flag that, while set, blocks swiping and makes setCurrentItem jump straight to
 * the page without the slide animation.
 */
package jp.veldalix.monst.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager with stopping slide animation
 */

public class BaseViewPager extends ViewPager {
  private boolean stopChangeAnimation = false;

  public BaseViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setStopChangeAnimation(boolean isStopChangeAnimation) {
    this.stopChangeAnimation = isStopChangeAnimation;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning false leaves touches to the children instead of letting the pager start a drag.
    if (this.stopChangeAnimation) return false;
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // The event is consumed without reaching ViewPager, so the page cannot be dragged.
    if (this.stopChangeAnimation) return true;
    return super.onTouchEvent(ev);
  }

  @Override
  public void setCurrentItem(int item) {
    if (this.stopChangeAnimation) {
      super.setCurrentItem(item, false);
    } else {
      super.setCurrentItem(item);
    }
  }
}
