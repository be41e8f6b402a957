/*
 * Places every visible child inside one sub-rectangle given in percent of this layout's size.
 * setPosition stores the four percentages and asks for a new layout. onMeasure offers each child
 * at most the sub-rectangle's size, and onLayout centres each measured child inside it, so all the
 * children overlap.
 */
package com.bravevio.apprtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out inside the rectangle given by setPosition, in percent of its own size,
 * each centred in it.
 */
public class PercentFrameLayout extends ViewGroup {
  /**
   * The defaults cover the whole layout: origin at 0,0 and 100 percent in both directions.
   */
  private int xPercent = 0;
  private int yPercent = 0;
  private int widthPercent = 100;
  private int heightPercent = 100;

  public PercentFrameLayout(Context context) {
    super(context);
  }

  public PercentFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
    this.xPercent = xPercent;
    this.yPercent = yPercent;
    this.widthPercent = widthPercent;
    this.heightPercent = heightPercent;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // The layout takes all the space it is offered, whatever its children need.
    setMeasuredDimension(width, height);
    int childWidthMeasureSpec =
        MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
    int childHeightMeasureSpec =
        MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int height = bottom - top;
    int subLeft = width * xPercent / 100;
    int subTop = height * yPercent / 100;
    int subWidth = width * widthPercent / 100;
    int subHeight = height * heightPercent / 100;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        // A child narrower than the area sits in its middle, e.g. an area from 0 to 270 and a
        // child width of 200 give a left edge of 35.
        int childLeft = subLeft + (subWidth - child.getMeasuredWidth()) / 2;
        int childTop = subTop + (subHeight - child.getMeasuredHeight()) / 2;
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
            childTop + child.getMeasuredHeight());
      }
    }
  }
}
