/*
 * A blank view whose measured size comes only from its suggested minimum width and height,
 * resolved against the parent's measure specs for each axis.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class Space extends View
{
  public Space(Context paramContext)
  {
    this(paramContext, null);
  }

  public Space(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
  }

  public Space(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  /**
   * EXACTLY takes the spec size, AT_MOST caps the minimum at the spec size, and UNSPECIFIED keeps
   * the minimum. For example, a minimum of 0 under AT_MOST 300 gives 0, and under EXACTLY 48 gives
   * 48.
   */
  private static int resolveDimension(int paramInt1, int paramInt2)
  {
    switch (View.MeasureSpec.getMode(paramInt2))
    {
      case MeasureSpec.AT_MOST:
        paramInt1 = Math.min(paramInt1, View.MeasureSpec.getSize(paramInt2));
        break;
      case MeasureSpec.EXACTLY:
        paramInt1 = View.MeasureSpec.getSize(paramInt2);
    }
    return paramInt1;
  }

  protected void onMeasure(int paramInt1, int paramInt2)
  {
    setMeasuredDimension(resolveDimension(getSuggestedMinimumWidth(), paramInt1),
        resolveDimension(getSuggestedMinimumHeight(), paramInt2));
  }
}
