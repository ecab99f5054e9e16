/*
 * Radio group that sizes each visible child to an equal column width and places the children left
 * to right. It wraps to a new row when the next child would pass the group's width. onMeasure and
 * onLayout both walk the children through placeChild with a fresh Cursor, so the same wrap
 * decisions give the measured height and the final positions. The cursor marks the bottom-right
 * corner of the last placed child. Spacing starts at 10 dp and the column count at 3.
 */
package jp.veldalix.monst.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import util.DisplayUtil;

/**
 * RadioGroup that lays out its children in rows of a fixed column count.
 */
public class FlowRadioGroup extends RadioGroup {
  private int colCount;
  private int colSpaceWidth;
  private int rowSpaceHeight;
  /**
   * Number of gaps between columns, kept equal to colCount - 1 by setColCount.
   */
  private int lastColIndex;

  public FlowRadioGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    initSpacing();
  }

  private void initSpacing() {
    setRowSpaceHeight(DisplayUtil.dpToPx(10, getContext()));
    setColSpaceWidth(DisplayUtil.dpToPx(10, getContext()));
    setColCount(3);
  }

  public int getColCount() {
    return colCount;
  }

  public int getColSpaceWidth() {
    return colSpaceWidth;
  }

  public int getRowSpaceHeight() {
    return rowSpaceHeight;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int count = getChildCount();
    int width = r - l;
    Cursor cursor = new Cursor();
    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);
      if (view.getVisibility() == View.GONE)
        continue;
      int w = view.getMeasuredWidth();
      int h = view.getMeasuredHeight();
      cursor = placeChild(cursor, w, h, width);
      // placeChild leaves the cursor at the child's bottom-right corner, so the child's bounds are
      // measured back from it.
      view.layout(cursor.x - w, cursor.y - h, cursor.x, cursor.y);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
    int count = getChildCount();
    Cursor cursor = new Cursor();
    // Example: width 1000 px, 3 columns and a 30 px gap give (1000 - 60) / 3 = 313 px per column;
    // integer division drops the remainder.
    int childWidth = (selfWidth - (colSpaceWidth * lastColIndex)) / colCount;
    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);
      if (view.getVisibility() == View.GONE)
        continue;
      LayoutParams params = (LayoutParams) view.getLayoutParams();
      int marginsWidth = params.leftMargin + params.rightMargin;
      // Passing the column width as the child dimension gives each child an exact width spec of
      // childWidth.
      int spec = getChildMeasureSpec(widthMeasureSpec, marginsWidth, childWidth);
      // With an unspecified height spec, each child takes its own natural height.
      view.measure(spec, MeasureSpec.UNSPECIFIED);
      int w = view.getMeasuredWidth();
      int h = view.getMeasuredHeight();
      cursor = placeChild(cursor, w, h, selfWidth);
    }
    // The bottom of the last row becomes the height, or zero when no child is visible.
    int resultHeight = cursor.y;
    setMeasuredDimension(selfWidth, resultHeight);
  }

  public void setColCount(int colCount) {
    this.colCount = colCount;
    lastColIndex = colCount - 1;
  }

  public void setColSpaceWidth(int colSpaceWidth) {
    this.colSpaceWidth = colSpaceWidth;
  }

  public void setRowSpaceHeight(int rowSpaceHeight) {
    this.rowSpaceHeight = rowSpaceHeight;
  }

  private Cursor placeChild(Cursor cursor, int w, int h, int limit) {
    cursor = advanceCursor(cursor, w, h);
    // col only decides whether a gap comes before the next child. Wrapping depends on width alone,
    // not on colCount.
    cursor.col++;

    // wrap to the next row when the child does not fit
    if (cursor.x > limit) {
      cursor.col = 0;
      cursor.x = 0;
      cursor.row++;
      cursor = advanceCursor(cursor, w, h);
      cursor.col++;
    }
    return cursor;
  }

  private Cursor advanceCursor(Cursor cursor, int width, int height) {
    // The first child in a row gets no leading gap.
    if (cursor.col == 0) {
      cursor.x += width;
    } else {
      cursor.x += colSpaceWidth + width;
    }
    if (cursor.row == 0) {
      cursor.y = height + cursor.row * height;
    } else {
      // The row bottom is derived from the current child's height; for example, height 100 on row
      // 2 with a 30 px gap gives y = 100 + 200 + 60 = 360.
      cursor.y = height + cursor.row * height + cursor.row * rowSpaceHeight;
    }
    return cursor;
  }

  /**
   * A single mutable instance per pass; placeChild and advanceCursor change it and return the same
   * object.
   */
  public static class Cursor {
    public int x = 0;
    public int y = 0;
    public int col = 0;
    public int row = 0;
  }
}
