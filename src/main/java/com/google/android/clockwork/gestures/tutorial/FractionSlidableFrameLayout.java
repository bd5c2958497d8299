/*
 * Lets callers place this layout by fractions of its own size rather than by pixels. onSizeChanged
 * keeps the latest width and height, and the fraction getters and setters divide or multiply the
 * view's X and Y by those cached values.
 */
package com.google.android.clockwork.gestures.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that implements properties for X and Y positions as a fraction of total
 * layout width and height.
 */
public class FractionSlidableFrameLayout extends FrameLayout {

  /**
   * Stays 0 until the first onSizeChanged call, and the fraction methods treat a value of 0 or
   * less as an unknown size.
   */
  private int mCachedWidth = 0;
  private int mCachedHeight = 0;

  public FractionSlidableFrameLayout(Context context) {
    super(context);
  }

  public FractionSlidableFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FractionSlidableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public FractionSlidableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mCachedWidth = w;
    mCachedHeight = h;
  }

  public float getXFraction() {
    if (mCachedWidth <= 0) {
      // Until a size is known, the getter reports a full fraction of 1.0.
      return 1.0f;
    }
    // Example: with a width of 320 and an X of 160, this returns 0.5.
    return getX() / mCachedWidth;
  }

  public void setXFraction(float xFraction) {
    if (mCachedWidth <= 0) {
      // Fall back to a big number that makes us invisible.
      setX(9999f);
    } else {
      // Example: with a width of 320, an xFraction of -1 puts X at -320, one full width to the
      // left.
      setX(mCachedWidth * xFraction);
    }
  }

  public float getYFraction() {
    if (mCachedHeight <= 0) {
      return 1.0f;
    }
    return getY() / mCachedHeight;
  }

  public void setYFraction(float yFraction) {
    if (mCachedHeight <= 0) {
      // Fall back to a big number that makes us invisible.
      setY(9999f);
    } else {
      setY(mCachedHeight * yFraction);
    }
  }
}
